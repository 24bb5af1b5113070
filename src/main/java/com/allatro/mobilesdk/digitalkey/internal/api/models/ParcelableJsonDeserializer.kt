/*
 * Routes a JSON object to a concrete Parcelable class by its "type" string, then lets Gson's
 * context parse that same object as the class.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

import android.os.Parcelable

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.allatro.api.v1.AffiliateData
import com.allatro.api.v1.KeyData
import com.allatro.api.v1.LocationData
import com.allatro.api.v1.LocationTypeData

import java.lang.reflect.Type

class ParcelableJsonDeserializer : JsonDeserializer<Parcelable> {

    override fun deserialize(
        json : JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Parcelable? = try {
        // Non-object input, or a missing or non-primitive "type", reaches else and gives null;
        // e.g. {"type":"key"} becomes KeyData.
        when (json?.takeIf { it.isJsonObject }?.asJsonObject?.get("type")?.takeIf { it.isJsonPrimitive }?.asString) {
            "location_type" -> context?.deserialize(json, LocationTypeData::class.java)
            "key" -> context?.deserialize(json, KeyData::class.java)
            "affiliate" -> context?.deserialize(json, AffiliateData::class.java)
            "location" -> context?.deserialize(json, LocationData::class.java)
            else -> null
        }
    } catch (e: JsonParseException) {
        // Only JsonParseException is caught here, and it too yields null.
        null
    }

}
