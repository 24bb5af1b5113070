package com.allatro.stubs;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * Does under Robolectric what work-runtime's startup provider (declared in the manifest) does on a device, which
 * Robolectric does not create: it gives the app a WorkManager, here with an in-memory database and running its work
 * on the calling thread (a worker's start is posted to the main looper, as on a device). The app's process is the
 * package's (Robolectric leaves ApplicationInfo.processName unset for the app's Application class).
 */
public final class WorkManagerHost {
    private WorkManagerHost() {
    }

    public static void start(Context context) {
        Configuration config = new Configuration.Builder()
                .setExecutor(Runnable::run)
                .setTaskExecutor(Runnable::run)
                .setDefaultProcessName(context.getPackageName())
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }
}
