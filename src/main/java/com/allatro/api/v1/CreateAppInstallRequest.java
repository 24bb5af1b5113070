package com.allatro.api.v1;

/**
 * Body of the app install creation.
 */
public class CreateAppInstallRequest extends Document<AppInstallRequestData> {
}
