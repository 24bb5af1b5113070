package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Single
import retrofit.RetrofitError
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Runs a blocking request on subscription. Retrofit reports a failed connection as a RetrofitError
 * of kind NETWORK; it is handed on as an IOException so callers tell network failures apart.
 */
internal fun <T> safeSingleFromRunnable(logger: Logger, runnable: () -> T): Single<T> =
    Single.fromCallable(runnable).onErrorResumeNext { error: Throwable ->
        logger.error("Request failed: '${error.message}'", error)
        Single.error(
            if (error is RetrofitError && error.kind == RetrofitError.Kind.NETWORK) {
                // The cause is used when it already is an IOException. Otherwise a new IOException
                // wraps the Retrofit error. Other errors pass on unchanged and are only logged.
                error.cause as? IOException ?: IOException(error.message, error)
            } else error
        )
    }

/**
 * A 401 means the host's token is no longer accepted; it is logged and the error handed on, as the
 * credentials provider offers no refresh.
 */
internal fun <T> Single<T>.handleOutdatedToken(
    logger: Logger,
    credentialsProvider: AllatroSdkCredentialsProvider
): Single<T> = doOnError { error ->
    if (error is RetrofitError && error.response?.status == 401) {
        // error.response is null when there was no response, so only a real 401 logs. The error
        // always passes on.
        logger.warning("The API token of ${credentialsProvider.javaClass.simpleName} is outdated")
    }
}

/**
 * External reservation ids of some lock systems are limited in length and characters: the id is
 * replaced by the hex SHA-256 of its trimmed, upper-case form (32 characters).
 */
@Throws(NoSuchAlgorithmException::class)
internal fun normalizeReservationExternalId(externalReservationId: String, logger: Logger): String {
    // Trimmed and upper-cased first, so " ab-12 " and "AB-12" give the same id.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(externalReservationId.trim().uppercase().toByteArray(Charsets.UTF_8))
    // Keeps the first 16 of the 32 digest bytes, each as two lowercase hex digits: 0x0A gives
    // "0a", and the byte -1 gives "ff".
    val normalized = digest.take(16).joinToString("") { "%02x".format(it) }
    logger.debug("External reservation id '$externalReservationId' normalized to '$normalized'")
    return normalized
}
