package com.allatro.android.archivarius.uploaders;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.allatro.android.archivarius.Archivarius;
import com.allatro.android.archivarius.ArchivariusAnalytics;
import com.allatro.android.archivarius.ArchivariusStrategy;

import java.io.File;
import java.util.Arrays;

/**
 * Sends every file waiting in Archivarius's upload folder through the strategy's LogUploader,
 * oldest first, under the strategy's path in the bucket, and deletes each file once it is sent.
 * A failed upload keeps the file and asks WorkManager to retry later.
 */
public class LogUploadWorker extends Worker {

    public LogUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ArchivariusStrategy.ArchivariusStrategyImpl strategy = ArchivariusStrategy.get();
        // listFiles returns null when the folder does not exist or cannot be read; there is
        // nothing to send then. An empty array runs no iterations and also succeeds.
        File[] files = Archivarius.getUploadDir().listFiles();
        if (files == null) {
            return Result.success();
        }
        // File order compares path names. Rotated names share a prefix and differ in the
        // millisecond stamp, so this is oldest first while the stamps have the same number of
        // digits.
        Arrays.sort(files);
        String path = strategy.getPathInBucket(strategy.getLogName());
        for (File file : files) {
            try {
                // The object key is the bucket path, a slash and the file name, e.g. "logs/app" +
                // "/" + "app-r-123.log.gz".
                strategy.getLogUploader().uploadLog(path + "/" + file.getName(), file);
            } catch (RuntimeException e) {
                Log.w("Archivarius", "Upload of " + file.getName() + " failed", e);
                ArchivariusAnalytics.get().reportToCrashlytics("LogUploadWorker", e);
                // This stops at the first failure. Files already sent have been deleted, and the
                // rest stay for the retry.
                return Result.retry();
            }
            // A file that cannot be deleted is sent again on the next run.
            if (!file.delete()) {
                Log.w("Archivarius", "Cannot delete uploaded " + file);
            }
        }
        return Result.success();
    }
}
