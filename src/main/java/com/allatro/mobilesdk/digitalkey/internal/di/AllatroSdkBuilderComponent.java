/*
 * Singleton-scoped root graph over AllatroSdkBuilderModule whose one entry point returns the
 * SdkBuilder made by the rx SDK builder factory.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Root graph; DaggerAllatroSdkBuilderComponent implements it.
 */
@Singleton
@Component(modules = AllatroSdkBuilderModule.class)
public interface AllatroSdkBuilderComponent {
    AllatroMobileSdkWithRx.Companion.SdkBuilder sdkBuilder();
}
