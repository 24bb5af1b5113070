package com.allatro.android.archivarius.tasks;

import android.content.Context;

import com.allatro.android.archivarius.ArchivariusAnalytics;

import java.util.concurrent.Callable;

/**
 * A unit of Archivarius's work, run on its executor. A failure is reported through
 * ArchivariusAnalytics and then handed to the caller's Future.
 */
public abstract class BaseTask implements Callable<Void> {

    protected final Context context;

    public BaseTask(Context context) {
        this.context = context;
    }

    protected abstract void execute() throws Exception;

    @Override
    public Void call() throws Exception {
        // The failure is reported and then rethrown, so the executor stores it in the Future. For
        // log(), whose Future is dropped, the report is the only trace.
        try {
            execute();
            return null;
        } catch (Exception e) {
            ArchivariusAnalytics.get().reportToCrashlytics(getClass().getSimpleName(), e);
            throw e;
        }
    }
}
