package com.allatro.android.archivarius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Worker;

import com.allatro.android.archivarius.uploaders.LogUploadWorker;
import com.allatro.android.archivarius.uploaders.LogUploader;
import com.allatro.android.archivarius.uploaders.S3LogUploader;
import com.allatro.android.logger.ArchivariusLogWriter;
import com.allatro.android.logger.BaseLogger;
import com.allatro.android.logger.Logger;
import com.allatro.stubs.S3Server;
import com.allatro.stubs.WorkManagerHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** B13: the SDK's log lines go to a file, are gzipped on upload and reach S3 (the stand-in) through WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class AllatroLogUploadTest {
    private static final String BUCKET = "allatro-incoming-logs-v2-staging";
    private final List<String> reports = new ArrayList<>();
    private S3Server s3;
    private LogUploader uploader = new S3LogUploader(new S3LogUploader.LogBucketMeta(BUCKET, "test-key-id", "test-secret"));
    private Logger logger;

    @Before
    public void setUp() throws Exception {
        s3 = new S3Server();
        final Context context = RuntimeEnvironment.getApplication();
        WorkManagerHost.start(context);
        ArchivariusAnalytics.init((tag, throwable) -> reports.add(tag + ": " + throwable.getMessage()));
        ArchivariusStrategy.init(new ArchivariusStrategy.ArchivariusStrategyImpl() {
            @Override public File getParentLogDir() { return context.getFilesDir(); }
            @Override public Class<? extends Worker> getLogUploadWorker() { return LogUploadWorker.class; }
            @Override public boolean logMessagesToLogcat() { return false; }
            @Override public LogUploader getLogUploader() { return uploader; }
            @Override public String getLogName() { return "main"; }
            @Override public String getRotateFilePostfix() { return ""; }
            @Override public String getPathInBucket(String logType) { return "guestapp/android/install-1"; }
            @Override public boolean isInDebugMode() { return false; }
            @Override public String getAuthority() { return "com.allatro.logging.mobilesdk"; }
        });
        logger = new BaseLogger("com.example.app", new ArchivariusLogWriter(new Archivarius.Builder(context).build()));
    }

    @After
    public void tearDown() {
        s3.stop();
    }

    @Test
    public void loggedLinesReachTheBucket() throws Exception {
        logger.extendContext(Map.of("reservation_id", "r-7")).info("door opened");
        logger.forceLogUpload().get();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, byte[]> objects = s3.objects();
        assertEquals(1, objects.size());
        String key = objects.keySet().iterator().next();
        assertTrue(key, key.matches(BUCKET + "/guestapp/android/install-1/main-\\d+\\.log\\.gz"));
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(objects.get(key))).readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(text, text.contains("INFO [app_id=com.example.app, reservation_id=r-7] door opened"));
        assertEquals(0, Archivarius.getUploadDir().list().length);
    }

    @Test
    public void failedUploadKeepsTheFileForTheRetry() throws Exception {
        uploader = (key, file) -> {
            throw new IllegalStateException("offline");
        };
        logger.error("first", new RuntimeException("boom"));
        logger.forceLogUpload().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("LogUploadWorker: offline"), reports);
        assertEquals(1, Archivarius.getUploadDir().list().length);
        assertTrue(s3.objects().isEmpty());
    }
}
