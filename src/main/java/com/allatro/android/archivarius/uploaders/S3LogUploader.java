/*
 * Uploads a log file to an S3 bucket as a text/plain, gzip-encoded object under a caller-supplied
 * key, with bucket and credentials taken from a LogBucketMeta. Each upload builds its own client
 * and shuts it down afterwards. Logcat messages appear only when ArchivariusStrategy reports both
 * debug mode and logcat output enabled.
 */
package com.allatro.android.archivarius.uploaders;

import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.allatro.android.archivarius.ArchivariusStrategy;

import java.io.File;

// Class that handles the upload of the different logs that are created in the file system
public class S3LogUploader implements LogUploader {

    private final LogBucketMeta logBucketMeta;

    public S3LogUploader(LogBucketMeta logMetaData) {
        this.logBucketMeta = logMetaData;
    }

    @Override
    public void uploadLog(final String key, final File logFile) {
        // A fresh client per call; the finally block shuts it down whether putObject returns or
        // throws.
        AmazonS3Client s3 = createAmazonS3Client(logBucketMeta.getKeyId(),logBucketMeta.getSecret());

        try {
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentType("text/plain");
            // The file's bytes are sent unchanged, so this header only tells readers to treat them
            // as gzip-compressed.
            objectMetadata.setContentEncoding("gzip");

            if (ArchivariusStrategy.get().isInDebugMode() && ArchivariusStrategy.get().logMessagesToLogcat()) {
                Log.i("Archivarius", "*************************************************");
                Log.i("Archivarius", "[S3] Start uploading " + logFile.getName() + " (" +
                        logFile.length() + " bytes) to " + key);
            }
            // The body is read from the file; S3 overwrites any existing object with the same key.
            PutObjectRequest putObjectRequest = new PutObjectRequest(this.logBucketMeta.getBucketName(), key, logFile);
            putObjectRequest.withMetadata(objectMetadata);
            // Exceptions from putObject reach the caller; the eTag is used only for debug logging.
            PutObjectResult result = s3.putObject(putObjectRequest);
            if (ArchivariusStrategy.get().isInDebugMode() && ArchivariusStrategy.get().logMessagesToLogcat()) {
                Log.d("Archivarius", "[S3] New object created with: key = " + key +
                        "; eTag = " + result.getETag());
                Log.i("Archivarius", "*************************************************");
            }
        } finally {
            s3.shutdown();
        }

    }

    private static AmazonS3Client createAmazonS3Client(String keyID, String secret) {
        BasicAWSCredentials credential = new BasicAWSCredentials(keyID, secret);

        return new AmazonS3Client(credential);
    }


    /**
     * Immutable holder of the bucket name and access key pair; the package-private getters limit
     * reads to this package.
     */
    public static class LogBucketMeta {
        // S3 specific configuration
        private final String bucketName;
        private final String keyId;
        private final String secret;


        public LogBucketMeta(String bucketName, final String keyId, final String secret) {
            this.bucketName = bucketName;
            this.keyId = keyId;
            this.secret = secret;
        }

        String getBucketName() {
            return bucketName;
        }

        String getKeyId() {
            return keyId;
        }

        String getSecret() {
            return secret;
        }
    }
}
