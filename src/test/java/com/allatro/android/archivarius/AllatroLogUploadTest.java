/*
 * Checks end to end that a line logged through the SDK's Logger arrives as a gzipped object in the
 * local S3Server, and that a failed upload keeps the file for WorkManager's retry. setUp starts
 * WorkManagerHost and builds the logger through AllatroSdkBuilderModule. It also records an app
 * install whose install id ends up in the object key. Each test logs, forces an upload, waits for
 * it and drains the main looper before checking anything.
 */
package com.allatro.android.archivarius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.allatro.android.archivarius.uploaders.LogUploadWorker;
import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.CustomEnvironment;
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall;
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkBuilderModule;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.stubs.S3Server;
import com.allatro.stubs.WorkManagerHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The SDK's logger, as its module builds it, writes a file that is gzipped on upload and reaches S3 (the
 * stand-in) through WorkManager, under the app install's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AllatroLogUploadTest {
    private static final String BUCKET = "allatro-incoming-logs-v2-staging";
    private final Context context = RuntimeEnvironment.getApplication();
    private S3Server s3;
    private Logger logger;

    @Before
    public void setUp() throws Exception {
        s3 = new S3Server();
        WorkManagerHost.start(context);
        AllatroSdkBuilderModule module = new AllatroSdkBuilderModule(context, () -> "token",
                new CustomEnvironment("https://127.0.0.1", "https://127.0.0.1"), "com.example.app", false, null);
        AppInstallPersister persister = module.provideAppInstallPersistence(
                PreferenceManager.getDefaultSharedPreferences(context), module.provideGson());
        // The install id install-1 becomes a path segment of the uploaded key, as the regex in the
        // first test checks.
        persister.setAppInstall(new AllatroAppInstall("user-1", "install-1"));
        logger = module.provideLogger(module.provideLogWriter(module.provideArchivarius(context, persister)));
    }

    @After
    public void tearDown() {
        s3.stop();
    }

    @Test
    public void loggedLinesReachTheBucket() throws Exception {
        logger.extendContext(Map.of("reservation_id", "r-7")).info("door opened");
        logger.forceLogUpload().get();
        // Runs whatever is still queued on Robolectric's main looper, so the upload's effects are
        // visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, byte[]> objects = s3.objects();
        assertEquals(1, objects.size());
        String key = objects.keySet().iterator().next();
        // The key is the bucket, then guestapp/android, the install id and a file name
        // main-<number>.log.gz. Passing key as the message shows the actual key when the match
        // fails.
        assertTrue(key, key.matches(BUCKET + "/guestapp/android/install-1/main-\\d+\\.log\\.gz"));
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(objects.get(key))).readAllBytes(),
                StandardCharsets.UTF_8);
        // A line carries the level, then the bracketed context (the module's app_id plus the
        // extended reservation_id), then the message.
        assertTrue(text, text.contains("INFO [app_id=com.example.app, reservation_id=r-7] door opened"));
        // A successful upload leaves the upload directory empty.
        assertEquals(0, Archivarius.getUploadDir().list().length);
    }

    @Test
    public void failedUploadKeepsTheFileForTheRetry() throws Exception {
        // With the server stopped before anything is logged, the forced upload cannot succeed.
        s3.stop();
        logger.error("first", new RuntimeException("boom"));
        logger.forceLogUpload().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag(LogUploadWorker.class.getName()).get();
        // After one failed attempt the work is ENQUEUED again with a run count of 1, and the log
        // file stays for the next try.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(1, work.get(0).getRunAttemptCount());
        assertEquals(1, Archivarius.getUploadDir().list().length);
    }
}
