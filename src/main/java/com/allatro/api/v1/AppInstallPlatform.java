package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The platform an app install runs on.
 */
public enum AppInstallPlatform {
    /**
     * Written to and read from JSON as "android", not as the constant's name.
     */
    @SerializedName("android")
    ANDROID
}
