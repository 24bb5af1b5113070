package com.allatro.mobilesdk.digitalkey

/**
 * Supplies the host's OAuth access token; read on every request.
 */
interface AllatroSdkCredentialsProvider {
    /**
     * Read each time, so a refreshed token applies to the next request.
     */
    val apiToken: String
}
