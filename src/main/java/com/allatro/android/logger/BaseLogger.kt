/*
 * Turns each log call into one text line and hands it to a LogWriter. Instances never change;
 * extendContext builds a new logger with the same application id and writer, so every derived
 * logger writes through one writer.
 */
package com.allatro.android.logger

import android.util.Log
import com.allatro.android.archivarius.utils.DateTimeUtils
import java.util.concurrent.Future

/**
 * Writes one line per call: time, level, application id, the context pairs and the message, with
 * the stack trace of an error's throwable.
 */
class BaseLogger private constructor(
    private val applicationId: String,
    private val logWriter: LogWriter,
    private val logContext: Map<String, String>,
) : Logger {

    constructor(applicationId: String, logWriter: LogWriter) : this(applicationId, logWriter, emptyMap())

    override fun debug(message: String) = write("DEBUG", message, null)

    override fun info(message: String) = write("INFO", message, null)

    override fun warning(message: String) = write("WARNING", message, null)

    override fun error(message: String) = write("ERROR", message, null)

    override fun error(message: String, throwable: Throwable?) = write("ERROR", message, throwable)

    /**
     * Kotlin's map plus lets an added key that already exists take the new value: {user_id=a} +
     * {user_id=b} gives {user_id=b}.
     */
    override fun extendContext(addedLogContext: Map<String, String>): Logger =
        BaseLogger(applicationId, logWriter, logContext + addedLogContext)

    override fun forceLogUpload(): Future<Any> = logWriter.upload()

    /**
     * For context {user_id=u} this gives "<time> INFO [app_id=a, user_id=u] Hello".
     */
    private fun write(level: String, message: String, throwable: Throwable?) {
        val line = StringBuilder()
            .append(DateTimeUtils.format(System.currentTimeMillis())).append(' ')
            .append(level).append(" [app_id=").append(applicationId)
        logContext.forEach { (key, value) -> line.append(", ").append(key).append('=').append(value) }
        line.append("] ").append(message)
        // The trace follows on new lines inside the same write, so it stays with its message.
        if (throwable != null) line.append('\n').append(Log.getStackTraceString(throwable))
        logWriter.write(line.toString())
    }
}
