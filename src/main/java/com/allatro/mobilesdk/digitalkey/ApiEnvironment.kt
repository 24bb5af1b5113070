package com.allatro.mobilesdk.digitalkey

/**
 * Class for declaring custom API Environment
 *
 * @property baseApi String representing BASE api for custom env
 * @property accountApi String representing ACCOUNT api for custom env
 */
sealed class ApiEnvironment(
    val baseApi: String,
    val accountApi: String
)
