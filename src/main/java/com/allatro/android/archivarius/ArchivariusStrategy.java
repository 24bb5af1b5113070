package com.allatro.android.archivarius;

import androidx.work.Worker;

import com.allatro.android.archivarius.uploaders.LogUploader;

import java.io.File;

/**
 * Holds the process-wide settings of Archivarius: where the log files live, how they are named,
 * and who uploads them. Set it with init() before an Archivarius is built.
 */
public final class ArchivariusStrategy {

    /**
     * The host's settings. Every method is called when it is needed, not once, so an answer may
     * change over time (e.g. the path in the bucket once an id is known).
     */
    public abstract static class ArchivariusStrategyImpl {

        public ArchivariusStrategyImpl() {
        }

        /** The folder under which Archivarius keeps its files. */
        public abstract File getParentLogDir();

        /** The WorkManager worker that uploads the rotated files. */
        public abstract Class<? extends Worker> getLogUploadWorker();

        /** Whether each line is also written to logcat. */
        public abstract boolean logMessagesToLogcat();

        /**
         * The worker calls this once for every file it sends.
         */
        public abstract LogUploader getLogUploader();

        /** The name of the current log file, without extension; it is also the log type. */
        public abstract String getLogName();

        /** Put between the log name and the time stamp in a rotated file's name. */
        public abstract String getRotateFilePostfix();

        /** The folder in the bucket that the files of this log type go to. */
        public abstract String getPathInBucket(String logType);

        public abstract boolean isInDebugMode();

        /** The authority under which the host shares the log files. */
        public abstract String getAuthority();
    }

    /**
     * There is one strategy per process. Paths and names are read through get() each time they are
     * used, so init with a new strategy redirects later lines and rotations.
     */
    private static ArchivariusStrategyImpl strategy;

    private ArchivariusStrategy() {
    }

    /**
     * This may be called again to replace the strategy. Passing null makes get() throw again.
     */
    public static void init(ArchivariusStrategyImpl strategyImpl) {
        strategy = strategyImpl;
    }

    public static ArchivariusStrategyImpl get() {
        // This throws instead of returning null, so a use before init fails at the call. That
        // includes calls on the write thread and in the upload worker.
        if (strategy == null) {
            throw new IllegalStateException("You must init ArchivariusStrategy with 'ArchivariusStrategy.init(...)' method before usage");
        }
        return strategy;
    }
}
