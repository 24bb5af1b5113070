package com.telmerex.mobile.sdk.shared.plugin.api;

import com.telmerex.mobile.sdk.common.plugin.exception.PluginException;
import org.json.JSONObject;

/** The plugin as the SDK side (PluginBridge) calls it. */
public interface Plugin {
    /**
     * All three methods report failure by throwing PluginException.
     */
    void initialize() throws PluginException;

    JSONObject sendRequest(JSONObject request) throws PluginException;

    String exchangeData(String data) throws PluginException;
}
