/*
 * Pairs a user ID with an app install ID as an SdkInternalAppInstall.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

data class AllatroAppInstall(
    val userId: String,
    val appInstallId: String,
    ) : SdkInternalAppInstall()
