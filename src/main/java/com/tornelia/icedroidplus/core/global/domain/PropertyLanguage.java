package com.tornelia.icedroidplus.core.global.domain;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The property's languages (code to id, from the session); picks the one of the device.
 */
public class PropertyLanguage {
    private static final PropertyLanguage INSTANCE = new PropertyLanguage();
    /**
     * The LinkedHashMap keeps the session's order, so the fallback language is the first one
     * listed.
     */
    private final Map<String, String> idsByCode = new LinkedHashMap<>();

    public static PropertyLanguage getInstance() {
        return INSTANCE;
    }

    public synchronized void setLanguages(JSONArray languages) {
        idsByCode.clear();
        for (int i = 0; i < languages.length(); i++) {
            // Every entry must be a JSON object. If a code repeats, the later id wins but the code
            // keeps its first position.
            JSONObject language = languages.optJSONObject(i);
            idsByCode.put(language.optString("code"), language.optString("id"));
        }
    }

    /**
     * The id of the device's language, else of the property's first language, else "1".
     */
    public synchronized String getLanguageId(Context context) {
        // Only the language part of the first locale is used, for example "en" from en-US.
        String code = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        if (idsByCode.containsKey(code)) {
            return idsByCode.get(code);
        }
        return idsByCode.isEmpty() ? "1" : idsByCode.values().iterator().next();
    }
}
