package com.allatro.restapi.v1;

import com.google.gson.GsonBuilder;

/**
 * A caller's addition to the Gson that an AllatroClient reads and writes JSON with.
 */
public interface AllatroGsonConfig {
    /**
     * Called after the default date and time adapters are registered, so it can add adapters or
     * replace those.
     */
    void onCreateGson(GsonBuilder builder);
}
