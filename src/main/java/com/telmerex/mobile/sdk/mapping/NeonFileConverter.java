/*
 * Turns an SdkFile into the public TelmerexNeonFile. convert flattens each property into a
 * name-to-text map, takes the project id from the file identifier or else from the definition id,
 * and maps the file state through toState.
 */
package com.telmerex.mobile.sdk.mapping;

import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.b.device.file.FileProperty;
import com.telmerex.mobile.sdk.b.device.file.FileState;
import com.telmerex.mobile.sdk.b.device.file.MetaValue;
import com.telmerex.mobile.sdk.b.device.file.MetaValueType;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import java.util.LinkedHashMap;
import java.util.Map;

/** Converts the SDK files to the public type. */
public final class NeonFileConverter {
    private NeonFileConverter() {
    }

    public static TelmerexNeonFile convert(SdkFile file) {
        Map<String, String> props = new LinkedHashMap<>();
        for (FileProperty p : file.getProperties()) {
            MetaValue v = p.getValue();
            // A value becomes text by its type: a long is printed in decimal (42 gives "42"),
            // Base64 data stays as its Base64 text, and any other type uses the string value.
            String value = v.getType() == MetaValueType.longValue ? String.valueOf(v.getLongValue())
                    : v.getType() == MetaValueType.base64Value ? v.getBase64Value() : v.getStringValue();
            // A long name is keyed by its enum constant name; a repeated key overwrites the
            // earlier value but keeps its first position in the ordered map.
            props.put(p.hasLongName() ? p.getLongName().name() : p.getStringName(), value);
        }
        // A file without an identifier needs a definition id here, or this line throws
        // NullPointerException.
        long project = file.hasIdentifier() ? file.getIdentifier().getProjectId() : file.getDefinitionId().getProjectId();
        byte[] fileId = file.hasIdentifier() ? file.getIdentifier().getFileId() : null;
        // The definition name is null when there is no definition id.
        String definition = file.getDefinitionId() != null ? file.getDefinitionId().getFileDefinitionName() : null;
        return new TelmerexNeonFile(project, fileId, definition, toState(file.getState()), props);
    }

    static TelmerexNeonFileState toState(FileState state) {
        switch (state) {
            case deploy_in_progress:
                return TelmerexNeonFileState.DEPLOY_IN_PROGRESS;
            case deployed:
                return TelmerexNeonFileState.DEPLOYED;
            case remove_in_progress:
                return TelmerexNeonFileState.REMOVE_IN_PROGRESS;
            case removed:
                return TelmerexNeonFileState.REMOVED;
            case request_add:
                return TelmerexNeonFileState.REQUEST_ADD;
            case request_remove:
                return TelmerexNeonFileState.REQUEST_REMOVE;
            case rejected:
                return TelmerexNeonFileState.REJECTED;
            // Any other FileState value maps to AVAILABLE; a null state throws
            // NullPointerException at the switch.
            default:
                return TelmerexNeonFileState.AVAILABLE;
        }
    }
}
