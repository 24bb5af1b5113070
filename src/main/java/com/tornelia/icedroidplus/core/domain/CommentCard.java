package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The property's comment card: its title, subtitle and the questions the guest answers.
 */
public class CommentCard {
    public String title;
    public String subtitle;
    public List<CommentCardQuestion> questions = new ArrayList<>();

    /** The card of the server's answer, or null when the answer is not a card. */
    public static CommentCard parseJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            CommentCard card = new CommentCard();
            card.title = o.optString("Title");
            card.subtitle = o.optString("SubTitle");
            JSONArray items = o.optJSONArray("Questions");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                CommentCardQuestion question = new CommentCardQuestion();
                question.id = item.optString("Id");
                question.question = item.optString("Question");
                question.type = item.optString("Type");
                card.questions.add(question);
            }
            return card;
        } catch (JSONException | NullPointerException e) {
            IceLogger.e("CommentCard", "Bad comment card", e);
            return null;
        }
    }
}
