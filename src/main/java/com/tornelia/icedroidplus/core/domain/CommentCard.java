package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotel's comment card: a title, a subtitle and the questions the guest answers.
 */
public class CommentCard {

    public String title;
    public String subtitle;
    /**
     * Never null; it stays empty when the array is empty.
     */
    public List<CommentCardQuestion> questions = new ArrayList<>();

    /** The card of the JSON object, or null if it is not one. */
    public static CommentCard parseJson(String json) {
        // Title and subtitle are optional ("" when missing); the questions array and each id are
        // required, and any JSON error gives null.
        try {
            JSONObject o = new JSONObject(json);
            CommentCard card = new CommentCard();
            card.title = o.optString("title");
            card.subtitle = o.optString("subtitle");
            JSONArray questions = o.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                CommentCardQuestion question = new CommentCardQuestion();
                question.id = q.getString("id");
                question.question = q.optString("question");
                question.type = q.optString("type");
                card.questions.add(question);
            }
            return card;
        } catch (JSONException e) {
            IceLogger.e("CommentCard", "Bad comment card", e);
            return null;
        }
    }
}
