/*
 * Forwards each log call to two Logger instances, an internally built BaseLogger and a
 * caller-supplied one, always the internal one first; extending context returns a new wrapper with
 * both sides extended.
 */
package com.allatro.logging.internal

import com.allatro.android.logger.BaseLogger
import com.allatro.android.logger.LogWriter
import com.allatro.android.logger.Logger
import java.util.concurrent.Future

internal class BaseLoggerWrapper private constructor(
    private val internalBaseLogger: Logger,
    private val externalBaseLogger: Logger,
) : Logger {

    /**
     * Builds the internal side as a BaseLogger from the application id and writer.
     */
    constructor(
        externalBaseLogger: Logger,
        applicationId: String,
        logWriter: LogWriter
    ) : this(
        BaseLogger(applicationId, logWriter),
        externalBaseLogger
    )

    override fun debug(message: String) {
        internalBaseLogger.debug(message)
        externalBaseLogger.debug(message)
    }

    override fun info(message: String) {
        internalBaseLogger.info(message)
        externalBaseLogger.info(message)
    }

    override fun warning(message: String) {
        internalBaseLogger.warning(message)
        externalBaseLogger.warning(message)
    }

    override fun error(message: String) {
        internalBaseLogger.error(message)
        externalBaseLogger.error(message)
    }

    override fun error(message: String, throwable: Throwable?) {
        internalBaseLogger.error(message, throwable)
        externalBaseLogger.error(message, throwable)
    }

    /**
     * Wraps both extended loggers again, so later calls still reach both sides with the added
     * context.
     */
    override fun extendContext(addedLogContext: Map<String, String>): Logger =
        BaseLoggerWrapper(
            internalBaseLogger.extendContext(addedLogContext),
            externalBaseLogger.extendContext(addedLogContext)
        )

    /**
     * Triggers both uploads but returns only the external logger's Future; the internal one's
     * result is not returned.
     */
    override fun forceLogUpload(): Future<Any> {
        internalBaseLogger.forceLogUpload()
        return externalBaseLogger.forceLogUpload()
    }
}
