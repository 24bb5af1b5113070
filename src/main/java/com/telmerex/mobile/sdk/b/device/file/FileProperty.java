/*
 * Wraps one file metadata value under either a PropertyName constant or a free-text custom name,
 * and each constructor sets exactly one of the two. Properties come in from backend entries
 * through fromRecord and go through JSON with toJson and fromJson. The JSON stores the name under
 * the key name or customName, so the reader can tell the two kinds apart.
 */
package com.telmerex.mobile.sdk.b.device.file;

import com.telmerex.mobile.sdk.shared.backend.file.PropertyEntry;
import org.json.JSONException;
import org.json.JSONObject;

/** A metadata property of a file: a well-known or custom name and its value. */
public class FileProperty {
    private final PropertyName longName;
    private final String stringName;
    private final MetaValue value;

    public FileProperty(PropertyName name, MetaValue value) {
        this.longName = name;
        this.stringName = null;
        this.value = value;
    }

    public FileProperty(String name, MetaValue value) {
        this.longName = null;
        this.stringName = name;
        this.value = value;
    }

    public MetaValue getValue() {
        return value;
    }

    public boolean hasStringName() {
        return stringName != null;
    }

    public String getStringName() {
        return stringName;
    }

    public boolean hasLongName() {
        return longName != null;
    }

    public PropertyName getLongName() {
        return longName;
    }

    public boolean isValid() {
        // A custom name of "" with a value is invalid, while any enum name with a value is enough.
        return value != null && (longName != null || (stringName != null && !stringName.isEmpty()));
    }

    /** A backend entry: a well-known name becomes a PropertyName, any other a custom (string) name. */
    public static FileProperty fromRecord(PropertyEntry entry) {
        MetaValue value = MetaValue.fromRecord(entry);
        for (PropertyName name : PropertyName.values()) {
            // Matching is exact and case-sensitive against the enum constant names: displayName
            // becomes PropertyName.displayName, but DisplayName stays a custom name.
            if (name.name().equals(entry.getName())) {
                return new FileProperty(name, value);
            }
        }
        return new FileProperty(entry.getName(), value);
    }

    public static JSONObject toJson(FileProperty property) throws JSONException {
        JSONObject json = new JSONObject();
        if (property.hasLongName()) {
            json.put("name", property.longName.name());
        } else {
            json.put("customName", property.stringName);
        }
        json.put("value", MetaValue.toJson(property.value));
        return json;
    }

    public static FileProperty fromJson(JSONObject json) throws JSONException {
        MetaValue value = MetaValue.fromJson(json.getJSONObject("value"));
        if (json.has("name")) {
            // An unknown enum name here throws IllegalArgumentException from valueOf rather than
            // falling back to a custom name.
            return new FileProperty(PropertyName.valueOf(json.getString("name")), value);
        }
        return new FileProperty(json.getString("customName"), value);
    }
}
