/*
 * Maps the JSON field key_material of a download response to keyMaterial.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.models

import com.google.gson.annotations.SerializedName

data class NoWalletKeyResponse(
    @SerializedName("key_material")
    val keyMaterial: String
)
