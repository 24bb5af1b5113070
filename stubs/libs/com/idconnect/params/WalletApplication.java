package com.idconnect.params;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside package com.idconnect.params (no registry serves it), which the mobile SDK's legacy
 * storage migration reads: a credential application of the legacy wallet database, as that wallet stored it.
 */
public class WalletApplication implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Life cycle of a legacy application. */
    public enum AppStatus { DEPLOYED, AVAILABLE, REMOVED, DEPLOY_IN_PROGRESS, REMOVE_IN_PROGRESS, REJECTED, REQUEST_ADD, REQUEST_REMOVE }

    private String parentId;
    private AppStatus appStatus;
    private String walletAppId;
    private int qualifier;
    private String metadataVersion;
    private WalletMetadata metadata;
    private boolean mediaDefinition;

    public String getParentId() {
        return parentId;
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    /** "name#name10#projectId". */
    public String getWalletAppId() {
        return walletAppId;
    }

    public int getQualifier() {
        return qualifier;
    }

    public String getMetadataVersion() {
        return metadataVersion;
    }

    public WalletMetadata getMetadata() {
        return metadata;
    }

    public boolean isMediaDefinition() {
        return mediaDefinition;
    }

    /**
     * Reads the wallet's record format: UTF-8 JSON {"parentId", "appStatus", "walletAppId", "qualifier",
     * "metadataVersion", "mediaDefinition", "metadata": {"name", "icon", "description", "customParameters": {..}}}.
     */
    public static WalletApplication deserialise(byte[] data) throws JSONException {
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        WalletApplication app = new WalletApplication();
        app.parentId = json.optString("parentId", null);
        app.appStatus = AppStatus.valueOf(json.getString("appStatus"));
        app.walletAppId = json.getString("walletAppId");
        app.qualifier = json.optInt("qualifier");
        app.metadataVersion = json.optString("metadataVersion", "0");
        app.mediaDefinition = json.optBoolean("mediaDefinition");
        JSONObject meta = json.optJSONObject("metadata");
        meta = meta != null ? meta : new JSONObject();
        Map<String, Object> custom = new HashMap<>();
        JSONObject params = meta.optJSONObject("customParameters");
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                custom.put(key, params.get(key));
            }
        }
        app.metadata = new WalletMetadata(meta.optString("name", null), meta.optString("icon", null),
                meta.optString("description", null), custom);
        return app;
    }
}
