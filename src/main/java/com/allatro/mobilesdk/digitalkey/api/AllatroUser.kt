package com.allatro.mobilesdk.digitalkey.api

/**
 * User information
 *
 * @property userId - identifier of user
 * @property firstName - first name of user
 * @property lastName - last name of user
 * @property email - email of user
 */
data class AllatroUser(
    val userId: String,
    val firstName: String,
    val lastName: String,
    val email: String,
)
