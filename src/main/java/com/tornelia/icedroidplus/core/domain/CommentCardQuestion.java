package com.tornelia.icedroidplus.core.domain;

/**
 * One question of a comment card. A "Free Form" question takes a typed answer, every other type a rating.
 */
public class CommentCardQuestion {
    public String id;
    public String question;
    public String type;
    public String answer;
    public String rating;
}
