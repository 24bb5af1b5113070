package com.allatro.api.v1;

/**
 * An app install as the server returns it.
 */
public class AppInstallResponse extends Document<AppInstallResponse.Data> {
    /** The app install resource. */
    public static class Data extends ResourceObject<AppInstall> {
    }
}
