package com.allatro.mobilesdk.digitalkey.internal.api.models

/**
 * The persisted app install: either known ([AllatroAppInstall]) or not created yet.
 */
sealed class SdkInternalAppInstall

/**
 * Single instance meaning no install is persisted yet. It holds no data, so test for it with `is`
 * or `==`.
 */
object AbsentAppInstall : SdkInternalAppInstall()
