/*
 * Serializes write tasks that target the same log file: each instance fetches a shared lock object
 * keyed by the file's absolute path, and call() runs the base task's work while holding it, so
 * tasks for one path never overlap.
 */
package com.allatro.android.archivarius.tasks;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class WriteTask extends BaseTask {

    protected static final int MAX_ENTRIES = 1000;

    // Holds the known locks for each log file
    private static final Map<String, Object> LOCKS = new LinkedHashMap<String, Object>() {
        // Default LinkedHashMap order is insertion order, so once a put brings the map to 1001
        // entries the earliest-added path is removed.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > MAX_ENTRIES;
        }
    };


    public final File logFile;
    private final Object lock;

    public WriteTask(Context context, File logFile) {
        super(context);
        this.logFile = logFile;
        lock = getLock(this.logFile.getAbsolutePath());
    }

    @Override
    public final Void call() throws Exception {
        synchronized (lock) {
            return super.call();
        }
    };

    /**
     * Static synchronized, so the check-then-put is atomic and concurrent callers asking for the
     * same path receive one shared object.
     */
    private static synchronized Object getLock(final String filePath) {
        if (!LOCKS.containsKey(filePath)) {
            LOCKS.put(filePath, new Object());
        }
        return LOCKS.get(filePath);
    }
}
