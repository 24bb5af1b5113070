/*
 * Produces the SdkBuilder that the root component exposes through sdkBuilder(). It passes the
 * module a builder for the per-SDK subcomponent, along with the KcsBaseClient, the
 * AppInstallPersister and a Logger. That builder must receive an AllatroSdkModule before build()
 * returns an AllatroSdkComponent, whose allatroMobileSdkWithRx() gives the SDK.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkBuilderModule.provideRxSdkBuilder, written by hand in the style of the generated ones. */
public final class AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory implements Factory<AllatroMobileSdkWithRx.Companion.SdkBuilder> {
    private final AllatroSdkBuilderModule module;
    /**
     * Yields AllatroSdkComponent.Builder instances; the subcomponent's bindings exist only once
     * its builder is given a module and built.
     */
    private final Provider<AllatroSdkComponent.Builder> sdkComponentBuilderProvider;
    private final Provider<KcsBaseClient> kcsBaseClientProvider;
    /**
     * The same persister type also feeds the key manager factory in the per-SDK graph.
     */
    private final Provider<AppInstallPersister> appInstallPersisterProvider;
    private final Provider<Logger> loggerProvider;

    public AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory(AllatroSdkBuilderModule module, Provider<AllatroSdkComponent.Builder> sdkComponentBuilderProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<Logger> loggerProvider) {
        this.module = module;
        this.sdkComponentBuilderProvider = sdkComponentBuilderProvider;
        this.kcsBaseClientProvider = kcsBaseClientProvider;
        this.appInstallPersisterProvider = appInstallPersisterProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public AllatroMobileSdkWithRx.Companion.SdkBuilder get() {
        // The four providers are called in argument order before the module, and this repeats on
        // every get(). A null builder throws NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideRxSdkBuilder(sdkComponentBuilderProvider.get(), kcsBaseClientProvider.get(), appInstallPersisterProvider.get(), loggerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory create(AllatroSdkBuilderModule module, Provider<AllatroSdkComponent.Builder> sdkComponentBuilderProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<Logger> loggerProvider) {
        return new AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory(module, sdkComponentBuilderProvider, kcsBaseClientProvider, appInstallPersisterProvider, loggerProvider);
    }
}
