package com.telmerex.mobile.sdk.plugin;

import android.content.Context;
import com.telmerex.mobile.sdk.common.plugin.exception.PluginException;
import com.telmerex.mobile.sdk.core.plugin.bridge.callback.PluginCallbacks;
import com.telmerex.mobile.sdk.impl.plugin.FileStoragePlugin;
import com.telmerex.mobile.sdk.shared.plugin.api.Plugin;
import org.json.JSONObject;

/** The plugin of the SDK: the file-storage plugin, reached through the request and exchange calls of the plugin bridge. */
public class TelmerexPlugin extends FileStoragePlugin implements Plugin {
    public TelmerexPlugin(Context context, PluginCallbacks callbacks) {
        super(context, callbacks);
    }

    @Override
    public JSONObject sendRequest(JSONObject request) throws PluginException {
        // JSON requests go unchanged to processJson of FileStoragePlugin.
        return processJson(request);
    }

    @Override
    public String exchangeData(String data) throws PluginException {
        // Command strings go to processCommand; this class adds no handling of its own.
        return processCommand(data);
    }
}
