/*
 * Key material, room number and common-door list, read from JSON under the field names shown in
 * the annotations.
 */
package com.allatro.mobilesdk.digitalkey.ixvobex.internal.models

import com.google.gson.annotations.SerializedName

internal data class IxvobexKeyInfo(
        @SerializedName("keyMaterial")
        val key: String,
        @SerializedName("roomNumber")
        val roomNumber: String,
        @SerializedName("commonDoors")
        val commonDoors: List<String>
)
