package com.allatro.android.logger

/**
 * Loggers whose lines name the reservation, app install or user they are about.
 */
object LoggerWrapper {
    /**
     * JvmStatic lets Java call LoggerWrapper.withReservationId directly, without going through
     * INSTANCE.
     */
    @JvmStatic
    fun withReservationId(logger: Logger, reservationId: String): Logger =
        logger.extendContext(mapOf("reservation_id" to reservationId))
}

/**
 * Java sees these as static methods of LoggerWrapperKt. Calling one again with the same key
 * replaces the earlier value.
 */
fun Logger.withAppInstallId(appInstallId: String): Logger = extendContext(mapOf("app_install_id" to appInstallId))

fun Logger.withUserId(userId: String): Logger = extendContext(mapOf("user_id" to userId))
