/*
 * Immutable set of four flags about one file, converted to and from JSON with the field isDefault
 * stored under the key default.
 */
package com.telmerex.mobile.sdk.shared.plugin.state;

import org.json.JSONException;
import org.json.JSONObject;

/** What the plugin knows of one file: held or not, and its active/default flags. */
public class FileStateInfo {
    private final boolean present;
    private final boolean active;
    private final boolean isDefault;
    private final boolean projectDefault;

    public FileStateInfo(boolean present, boolean active, boolean isDefault, boolean projectDefault) {
        this.present = present;
        this.active = active;
        this.isDefault = isDefault;
        this.projectDefault = projectDefault;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isProjectDefault() {
        return projectDefault;
    }

    public static JSONObject toJson(FileStateInfo info) throws JSONException {
        // put returns the same JSONObject, so the chain writes all four keys into one object.
        return new JSONObject().put("present", info.present).put("active", info.active).put("default", info.isDefault).put("projectDefault", info.projectDefault);
    }

    public static FileStateInfo fromJson(JSONObject json) throws JSONException {
        // Only present is required and throws JSONException when missing; the other three flags
        // read as false when absent, so partial objects still parse.
        return new FileStateInfo(json.getBoolean("present"), json.optBoolean("active"), json.optBoolean("default"), json.optBoolean("projectDefault"));
    }
}
