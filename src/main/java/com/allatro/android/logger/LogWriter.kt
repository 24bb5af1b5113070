package com.allatro.android.logger

import java.util.concurrent.Future

/**
 * Where a BaseLogger's lines go.
 */
interface LogWriter {
    /**
     * The line comes without a trailing newline. It may span several lines when it carries a stack
     * trace.
     */
    fun write(line: String)

    /**
     * The Future completes when the upload has been handed on, not when it ends.
     */
    fun upload(): Future<Any>
}
