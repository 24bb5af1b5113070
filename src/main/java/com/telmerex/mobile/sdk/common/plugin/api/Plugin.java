package com.telmerex.mobile.sdk.common.plugin.api;

import com.telmerex.mobile.sdk.common.plugin.exception.PluginException;
import org.json.JSONObject;

/** A plugin that holds files and answers commands. */
public interface Plugin {
    /**
     * Failures come back as PluginException, which carries an SdkError.
     */
    void initialize() throws PluginException;

    /** An LC command (BinaryCodec text) in, its answer out. */
    String processCommand(String command) throws PluginException;

    /** An SDK request (JSON) in, its answer with "sdkStatus" out. */
    JSONObject processJson(JSONObject command) throws PluginException;
}
