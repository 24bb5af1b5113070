package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The push service that reaches an app install.
 */
public enum PushMessagePlatform {
    /**
     * Gson writes and reads this constant as "gcm", not by its name.
     */
    @SerializedName("gcm")
    GCM
}
