/*
 * Immutable metadata property holding a name and up to three typed values, each null when not
 * given, exposed through the MetaRecord getters.
 */
package com.telmerex.mobile.sdk.shared.backend.file;

import com.telmerex.mobile.sdk.common.messages.meta.MetaRecord;
import org.json.JSONException;
import org.json.JSONObject;

/** A metadata property of a file record from the backend. */
public class PropertyEntry implements MetaRecord {
    private final String name;
    private final String stringValue;
    private final Long longValue;
    private final String base64Value;

    public PropertyEntry(String name, String stringValue, Long longValue, String base64Value) {
        this.name = name;
        this.stringValue = stringValue;
        this.longValue = longValue;
        this.base64Value = base64Value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getStringValue() {
        return stringValue;
    }

    @Override
    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String getBase64Value() {
        return base64Value;
    }

    /** {"name":..,"stringValue"|"longValue"|"base64BinaryValue":..}; no value means an empty (removed) property. */
    public static PropertyEntry fromJson(JSONObject json) throws JSONException {
        // Each value key is checked on its own, so an entry with none of them yields three nulls.
        // The long is boxed so that null can mean absent. A missing name throws JSONException.
        return new PropertyEntry(json.getString("name"),
                json.has("stringValue") ? json.getString("stringValue") : null,
                json.has("longValue") ? json.getLong("longValue") : null,
                json.has("base64BinaryValue") ? json.getString("base64BinaryValue") : null);
    }
}
