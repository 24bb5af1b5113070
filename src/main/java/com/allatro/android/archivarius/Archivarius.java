package com.allatro.android.archivarius;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.allatro.android.archivarius.tasks.BaseTask;
import com.allatro.android.archivarius.tasks.WriteTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps log lines in a file under the strategy's folder. When the file grows past MAX_LOG_SIZE, or
 * when an upload is asked for, it is gzipped into the upload folder and the strategy's worker is
 * enqueued to send the waiting files. All file work runs on one thread, in the order asked.
 */
public class Archivarius {

    /**
     * 512 KiB, i.e. 524,288 bytes. It is checked only after a line is written, so a file can pass
     * this by up to one line before it is rotated.
     */
    static final long MAX_LOG_SIZE = 512 * 1024;
    private static final String TAG = "Archivarius";
    private static final String UPLOAD_WORK = "archivarius-upload";

    private final Context context;
    /**
     * One thread runs every write, rotation and upload request in the order they were submitted,
     * so the log file is never touched by two tasks at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Archivarius(Context context) {
        // Keeps the application context, so an Activity passed in is not held for the life of this
        // object.
        this.context = context.getApplicationContext();
    }

    /** The folder of the gzipped files that wait for upload. */
    public static File getUploadDir() {
        return new File(new File(ArchivariusStrategy.get().getParentLogDir(), "archivarius"), "upload");
    }

    public File getLogFile() {
        ArchivariusStrategy.ArchivariusStrategyImpl strategy = ArchivariusStrategy.get();
        return new File(new File(strategy.getParentLogDir(), "archivarius"), strategy.getLogName() + ".log");
    }

    public void log(final String line) {
        if (ArchivariusStrategy.get().logMessagesToLogcat()) {
            Log.d(TAG, line);
        }
        // The file is resolved when log is called, not when the task runs, so a strategy change
        // affects only lines logged after it.
        executor.submit(new WriteTask(context, getLogFile()) {
            @Override
            protected void execute() throws IOException {
                // FileOutputStream cannot create missing parent folders, so they are made first.
                logFile.getParentFile().mkdirs();
                // Opened in append mode. The writer is closed before the size check, so length()
                // includes this line.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
                    writer.write(line);
                    writer.write('\n');
                }
                // Rotation happens after the write, so the line that pushed the file over the
                // limit goes into the gzipped copy.
                if (logFile.length() > MAX_LOG_SIZE) {
                    rotate(logFile);
                }
            }
        });
    }

    /**
     * Rotates the current file, if it holds anything, and enqueues the upload of every waiting
     * file.
     */
    @SuppressWarnings("unchecked")
    public Future<Object> upload() {
        // The casts change only the Future's static type. The Future completes once the rotation
        // and enqueue are done, not when the upload finishes.
        return (Future<Object>) (Future<?>) executor.submit(new WriteTask(context, getLogFile()) {
            @Override
            protected void execute() throws IOException {
                // Both branches enqueue exactly one upload, because rotate enqueues one itself. An
                // empty file still triggers an upload, which sends files left over from an earlier
                // failed run.
                if (logFile.length() > 0) {
                    rotate(logFile);
                } else {
                    enqueueUpload();
                }
            }
        });
    }

    private void rotate(File logFile) throws IOException {
        ArchivariusStrategy.ArchivariusStrategyImpl strategy = ArchivariusStrategy.get();
        File uploadDir = getUploadDir();
        uploadDir.mkdirs();
        // For example, log name "app" and postfix "-r" give "app-r-123.log.gz". Only the time
        // stamp differs between these names, which the worker relies on when it sorts them.
        File rotated = new File(uploadDir, strategy.getLogName() + strategy.getRotateFilePostfix()
                + "-" + System.currentTimeMillis() + ".log.gz");
        try (InputStream in = new FileInputStream(logFile);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(rotated))) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The source is deleted only after the gzip stream has been closed. If the copy fails, the
        // lines stay in place and later writes keep appending to them.
        if (!logFile.delete()) {
            throw new IOException("Cannot delete " + logFile);
        }
        enqueueUpload();
    }

    /** One upload at a time: a new one runs after the pending or running one, and sends what is left. */
    private void enqueueUpload() {
        // APPEND_OR_REPLACE chains this request after a pending or running upload. A failed or
        // cancelled previous request is replaced instead of passing its failure on.
        WorkManager.getInstance(context).enqueueUniqueWork(UPLOAD_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(ArchivariusStrategy.get().getLogUploadWorker()).build());
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Archivarius build() {
            // Each build makes a new instance with its own thread, so the one-thread ordering
            // holds only within one instance.
            return new Archivarius(context);
        }
    }
}
