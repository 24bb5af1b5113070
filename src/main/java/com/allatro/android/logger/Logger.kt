package com.allatro.android.logger

import java.util.concurrent.Future

/**
 * The SDK's logger: four levels, a context of key/value pairs that every line carries, and an
 * upload of what was written so far.
 */
interface Logger {
    fun debug(message: String)

    fun info(message: String)

    fun warning(message: String)

    fun error(message: String)

    /**
     * A null throwable gives the same line as error(message).
     */
    fun error(message: String, throwable: Throwable?)

    /** A logger that adds these pairs to the context; this one is unchanged. */
    fun extendContext(addedLogContext: Map<String, String>): Logger

    /** Starts the upload of the logs written so far; the Future completes when it is handed on. */
    fun forceLogUpload(): Future<Any>
}
