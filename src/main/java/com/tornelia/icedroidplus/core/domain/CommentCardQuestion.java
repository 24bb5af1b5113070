package com.tornelia.icedroidplus.core.domain;

/**
 * A question of the comment card. A "Free Form" question takes a written answer, the others a rating.
 */
public class CommentCardQuestion {
    public String id;
    public String question;
    public String type;
    /**
     * Not read from JSON; answer and rating stay null until set on this object.
     */
    public String answer;
    public String rating;
}
