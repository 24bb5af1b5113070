/*
 * Enumerates lock kinds; each constant's SerializedName supplies the lowercase JSON string Gson
 * reads and writes instead of the constant name.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

public enum LockType {
    @SerializedName("kilt_lock")
    KILT_LOCK,

    @SerializedName("assa_abloy_lock")
    ASSA_ABLOY_LOCK,

    @SerializedName("salto_lock")
    SALTO_LOCK,

    @SerializedName("haefele_lock")
    HAEFELE_LOCK,

    @SerializedName("dormakaba_lock")
    DORMAKABA_LOCK,

    @SerializedName("miwa_lock")
    MIWA_LOCK
}
