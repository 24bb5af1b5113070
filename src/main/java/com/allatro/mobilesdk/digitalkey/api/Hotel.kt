/*
 * Plain value holder identifying a hotel by id, with its name and city.
 */
package com.allatro.mobilesdk.digitalkey.api

data class Hotel(
    val id: String,
    val hotelName: String,
    val city: String,
)
