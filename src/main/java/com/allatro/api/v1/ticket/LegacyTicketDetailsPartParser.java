/*
 * TicketDetailsPart arrays are deserialized from either a JSON array or an object map. An object
 * is first rebuilt, in its entry order, as an array of {"key": name, "value": member} objects, so
 * both shapes go through the same per-element step. JSON null gives a null array, not an empty
 * one.
 */
package com.allatro.api.v1.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Map;

public class LegacyTicketDetailsPartParser implements JsonDeserializer<TicketDetailsPart[]> {
    @Override
    public TicketDetailsPart[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }

        JsonArray array;
        if (json.isJsonArray()) {
            array = json.getAsJsonArray();
        } else if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            array = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonObject subObject = new JsonObject();
                subObject.add("key", new JsonPrimitive(entry.getKey()));
                subObject.add("value", entry.getValue());
                array.add(subObject);
            }
        } else {
            // Primitives such as a bare string or number are rejected.
            throw new IllegalStateException("Invalid json element: " + json);
        }
        TicketDetailsPart[] parts = new TicketDetailsPart[array.size()];
        for (int i = 0; i < parts.length; i++) {
            // Each element goes back through the context, so whichever adapter Gson has for
            // TicketDetailsPart handles it.
            TicketDetailsPart part = context.deserialize(array.get(i), TicketDetailsPart.class);
            parts[i] = part;
        }
        return parts;
    }
}
