package com.tornelia.icedroidplus.core.utility;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The property's texts in the guest's language, by section and key, loaded with the session.
 */
public final class IceDescriptions {
    private static final Map<String, Map<String, String>> SECTIONS = new HashMap<>();

    private IceDescriptions() {
    }

    /**
     * Synchronized with get, so a reader never sees a half-loaded set of sections.
     */
    public static synchronized void load(JSONObject descriptions) {
        // Each load replaces every section. Sections missing from the new JSON are gone.
        SECTIONS.clear();
        for (Iterator<String> s = descriptions.keys(); s.hasNext(); ) {
            String section = s.next();
            // Each section's value must be an object of key to text.
            JSONObject texts = descriptions.optJSONObject(section);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> k = texts.keys(); k.hasNext(); ) {
                String key = k.next();
                // Non-string values are stored in their string form.
                map.put(key, texts.optString(key));
            }
            SECTIONS.put(section, map);
        }
    }

    /**
     * The text, or an empty one when the property has none.
     */
    public static synchronized String get(String section, String key) {
        Map<String, String> texts = SECTIONS.get(section);
        String text = texts == null ? null : texts.get(key);
        // A missing section and a missing key both give "".
        return text == null ? "" : text;
    }
}
