/*
 * Builds the KeyManager for the per-SDK graph from the MobileSdkDatabase, Keystore, KcsBaseClient
 * and AppInstallPersister, each fetched from its provider when get() runs. The module here is
 * AllatroSdkModule, the subcomponent's module. The KcsBaseClient and AppInstallPersister types are
 * also produced by the root module's factories.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkModule.provideKeyManager, written by hand in the style of the generated ones. */
public final class AllatroSdkModule_ProvideKeyManagerFactory implements Factory<KeyManager> {
    private final AllatroSdkModule module;
    private final Provider<MobileSdkDatabase> mobileSdkDatabaseProvider;
    /**
     * Provides the Keystore; its provider is not called until get().
     */
    private final Provider<Keystore> keyStoreProvider;
    private final Provider<KcsBaseClient> kcsBaseClientProvider;
    /**
     * The same type that the root module supplies to the SDK builder factory.
     */
    private final Provider<AppInstallPersister> appInstallPersisterProvider;

    public AllatroSdkModule_ProvideKeyManagerFactory(AllatroSdkModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<Keystore> keyStoreProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider) {
        this.module = module;
        this.mobileSdkDatabaseProvider = mobileSdkDatabaseProvider;
        this.keyStoreProvider = keyStoreProvider;
        this.kcsBaseClientProvider = kcsBaseClientProvider;
        this.appInstallPersisterProvider = appInstallPersisterProvider;
    }

    @Override
    public KeyManager get() {
        // Providers run in argument order: database, keystore, base client, then persister,
        // followed by the module. Every get() repeats this, and a null KeyManager throws
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideKeyManager(mobileSdkDatabaseProvider.get(), keyStoreProvider.get(), kcsBaseClientProvider.get(), appInstallPersisterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static form of the constructor, with identical argument order.
     */
    public static AllatroSdkModule_ProvideKeyManagerFactory create(AllatroSdkModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<Keystore> keyStoreProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider) {
        return new AllatroSdkModule_ProvideKeyManagerFactory(module, mobileSdkDatabaseProvider, keyStoreProvider, kcsBaseClientProvider, appInstallPersisterProvider);
    }
}
