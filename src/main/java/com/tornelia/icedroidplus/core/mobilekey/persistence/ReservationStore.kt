package com.tornelia.icedroidplus.core.mobilekey.persistence

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's reservation store: the guest's reservations (with their keys) as JSON in preferences,
 * so the offline screen can offer the keys without a network.
 */
class ReservationStore(context: Context) {
    /**
     * Uses the application context, so the store can be built from any screen without holding it.
     */
    private val prefs = context.applicationContext.getSharedPreferences("mobile_key_reservations", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A store never written yet reads as "[]", which is an empty list.
     */
    fun getAll(): List<Reservation> =
        gson.fromJson(prefs.getString(KEY, "[]"), object : TypeToken<List<Reservation>>() {}.type)

    /**
     * Keeps the stored order, so the menu lists reservations in that order.
     */
    fun getReservationsWithKeys(): List<Reservation> = getAll().filter { it.hasKey }

    /** Adds the reservation, or replaces the one with its id. */
    fun save(reservation: Reservation) {
        // Any entry with the same id is dropped and the new one appended. A replaced reservation
        // therefore moves to the end of the list.
        val all = getAll().filter { it.reservationId != reservation.reservationId } + reservation
        prefs.edit().putString(KEY, gson.toJson(all)).apply()
    }

    fun remove(reservationId: String) {
        // An unknown id leaves the list unchanged, but it is still rewritten.
        prefs.edit().putString(KEY, gson.toJson(getAll().filter { it.reservationId != reservationId })).apply()
    }

    private companion object {
        const val KEY = "reservations"
    }
}
