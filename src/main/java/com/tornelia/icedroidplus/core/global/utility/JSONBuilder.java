package com.tornelia.icedroidplus.core.global.utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of a web service call, field by field.
 */
public class JSONBuilder {
    private final JSONObject json = new JSONObject();

    public JSONBuilder addField(String key, Object value) {
        try {
            // null is written as JSON null, so the key stays in the body; JSONObject.put with null
            // would drop it.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // A value JSONObject rejects, such as a NaN double, is logged and left out; the chain
            // goes on.
            IceLogger.e("JSONBuilder", "Cannot add " + key, e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
