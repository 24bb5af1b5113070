/*
 * Lets an rx-preferences Preference hold any object of type clazz by turning it into a JSON string
 * with the given Gson and parsing it back.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.f2prateek.rx.preferences2.Preference
import com.google.gson.Gson

class GsonPreferenceConverter<T : Any>(
    private val gson: Gson,
    private val clazz: Class<T>
) : Preference.Converter<T> {

    override fun serialize(value: T): String = gson.toJson(value)

    override fun deserialize(serialized: String): T = gson.fromJson(serialized, clazz)
}
