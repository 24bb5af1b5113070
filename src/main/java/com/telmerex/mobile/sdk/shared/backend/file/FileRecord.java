/*
 * Immutable view of one file entry from a backend sync. fromJson builds it from the required
 * descriptor object, an optional properties array and an optional protocol name.
 */
package com.telmerex.mobile.sdk.shared.backend.file;

import com.telmerex.mobile.sdk.file.FileIdException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A file as the backend reports it on a sync: descriptor, metadata, protocol. */
public class FileRecord {
    private final FileDescriptor descriptor;
    private final List<PropertyEntry> properties;
    private final boolean propertiesIncluded;
    private final ProtocolLevel protocol;

    public FileRecord(FileDescriptor descriptor, List<PropertyEntry> properties, boolean propertiesIncluded, ProtocolLevel protocol) {
        this.descriptor = descriptor;
        this.properties = properties;
        this.propertiesIncluded = propertiesIncluded;
        this.protocol = protocol;
    }

    public FileDescriptor getDescriptor() {
        return descriptor;
    }

    public List<PropertyEntry> getProperties() {
        return properties;
    }

    public boolean arePropertiesIncluded() {
        return propertiesIncluded;
    }

    public ProtocolLevel getProtocol() {
        return protocol;
    }

    /** {"descriptor":{..},"properties":[..] (present when included),"protocol":"PL1"} */
    public static FileRecord fromJson(JSONObject json) throws JSONException, FileIdException {
        List<PropertyEntry> props = new ArrayList<>();
        JSONArray array = json.optJSONArray("properties");
        // optJSONArray returns null when the key is missing. An empty but present array therefore
        // yields propertiesIncluded true, while an absent one yields false, and in both cases the
        // list is empty rather than null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                props.add(PropertyEntry.fromJson(array.getJSONObject(i)));
            }
        }
        // A missing protocol falls back to PL1; any other name the enum does not list makes
        // valueOf throw IllegalArgumentException.
        return new FileRecord(FileDescriptor.fromJson(json.getJSONObject("descriptor")), props, array != null,
                ProtocolLevel.valueOf(json.optString("protocol", "PL1")));
    }
}
