package com.allatro.android.logger

import com.allatro.android.archivarius.Archivarius
import java.util.concurrent.Future

/**
 * Hands the lines to Archivarius, which keeps them in files and uploads them.
 */
class ArchivariusLogWriter(private val archivarius: Archivarius) : LogWriter {
    override fun write(line: String) {
        // Returns at once; the file write happens on Archivarius's own thread.
        archivarius.log(line)
    }

    /**
     * Completes when the rotation and the enqueue are done, not when the upload finishes.
     */
    override fun upload(): Future<Any> = archivarius.upload()
}
