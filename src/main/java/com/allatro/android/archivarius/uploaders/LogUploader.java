package com.allatro.android.archivarius.uploaders;

import java.io.File;

// This interface defines the method that uploads logs to any repository on the cloud
public interface LogUploader {

    /**
     * The key names the uploaded object; the file is sent as it is.
     */
    void uploadLog(final String objectKey, final File log);

}
