package com.tornelia.icedroidplus.core.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture the guest can send as an electronic post card: its thumbnail and its full-size image.
 */
public class PostCard {
    public String id;
    public String smallImageUrl;
    public String largeImageUrl;

    /** The cards of the server's answer; an empty list when it holds none. */
    public static List<PostCard> parseJsonList(String json) {
        List<PostCard> cards = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                PostCard card = new PostCard();
                card.id = o.optString("Id");
                card.smallImageUrl = o.optString("SmallImageUrl");
                card.largeImageUrl = o.optString("LargeImageUrl");
                cards.add(card);
            }
        } catch (JSONException | NullPointerException e) {
            cards.clear();
        }
        return cards;
    }
}
