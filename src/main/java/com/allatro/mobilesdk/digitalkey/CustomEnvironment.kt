package com.allatro.mobilesdk.digitalkey

/**
 * Entity for declaring custom API Environment
 */
class CustomEnvironment(
        /** String representing BASE api for custom env */
        baseApi: String,
        /** String representing ACCOUNT api for custom env */
        accountApi: String
) : ApiEnvironment(baseApi, accountApi)
