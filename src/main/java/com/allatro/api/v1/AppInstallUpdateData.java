package com.allatro.api.v1;

/**
 * The app install resource of an update request.
 */
public class AppInstallUpdateData extends ResourceObject<AppInstallUpdate> {
}
