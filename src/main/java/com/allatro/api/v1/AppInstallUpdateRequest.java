package com.allatro.api.v1;

/**
 * Body of an app install update.
 */
public class AppInstallUpdateRequest extends Document<AppInstallUpdateData> {
}
