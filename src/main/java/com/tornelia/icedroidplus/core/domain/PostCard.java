package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture the guest can send as a postcard: its thumbnail and its full size.
 */
public class PostCard {

    public String smallImageUrl;
    public String largeImageUrl;

    /** The postcards of the JSON array (none if it is not one). */
    public static List<PostCard> parseJsonList(String json) {
        List<PostCard> cards = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                PostCard card = new PostCard();
                // A missing URL becomes "", and the card is still added.
                card.smallImageUrl = o.optString("smallImageUrl");
                card.largeImageUrl = o.optString("largeImageUrl");
                cards.add(card);
            }
        } catch (JSONException e) {
            // A non-object element stops the loop; the cards read before it are still returned.
            IceLogger.e("PostCard", "Bad postcards", e);
        }
        return cards;
    }
}
