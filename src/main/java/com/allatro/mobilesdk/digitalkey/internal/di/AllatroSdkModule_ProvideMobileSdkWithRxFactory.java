/*
 * Dagger factory for the Rx entry object of the SDK: it stores the module and eleven dependency
 * providers, and on every get pulls one value from each provider and hands them all to the
 * module's provideMobileSdkWithRx. It keeps no built instance, so each get asks the module again
 * and resolves every provider again. The constructor, create and get all list the dependencies in
 * the same order, which is the parameter order of the module method.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.mobilesdk.digitalkey.ApiEnvironment;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkModule.provideMobileSdkWithRx, written by hand in the style of the generated ones. */
public final class AllatroSdkModule_ProvideMobileSdkWithRxFactory implements Factory<AllatroMobileSdkWithRx> {
    /**
     * The module instance whose provideMobileSdkWithRx does the actual construction.
     */
    private final AllatroSdkModule module;
    /**
     * Each provider below is unwrapped only inside get, so dependencies are resolved when the SDK
     * object is requested rather than when the factory is made.
     */
    private final Provider<Context> contextProvider;
    private final Provider<KcsBaseClient> kcsBaseClientProvider;
    private final Provider<DksClient> dksClientProvider;
    private final Provider<KcsTicketClient> kcsTicketClientProvider;
    private final Provider<KeyManager> keyManagerProvider;
    /**
     * Named keyStoreProvider, and it feeds the sixth module argument, right after the KeyManager.
     */
    private final Provider<Keystore> keyStoreProvider;
    /**
     * Holds ReservationManager values; the name follows the module's provideReservationsManager.
     */
    private final Provider<ReservationManager> reservationsManagerProvider;
    private final Provider<AppInstallPersister> appInstallPersisterProvider;
    private final Provider<MobileCheckInCheckOutStatePersister> mobileCheckInCheckOutStatePersisterProvider;
    private final Provider<FolioDownloader> folioDownloaderProvider;
    private final Provider<ApiEnvironment> environmentProvider;

    /**
     * Stores the providers as given with no null checks, so a null provider only shows up as a
     * NullPointerException at the first get.
     */
    public AllatroSdkModule_ProvideMobileSdkWithRxFactory(AllatroSdkModule module, Provider<Context> contextProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<DksClient> dksClientProvider, Provider<KcsTicketClient> kcsTicketClientProvider, Provider<KeyManager> keyManagerProvider, Provider<Keystore> keyStoreProvider, Provider<ReservationManager> reservationsManagerProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<MobileCheckInCheckOutStatePersister> mobileCheckInCheckOutStatePersisterProvider, Provider<FolioDownloader> folioDownloaderProvider, Provider<ApiEnvironment> environmentProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.kcsBaseClientProvider = kcsBaseClientProvider;
        this.dksClientProvider = dksClientProvider;
        this.kcsTicketClientProvider = kcsTicketClientProvider;
        this.keyManagerProvider = keyManagerProvider;
        this.keyStoreProvider = keyStoreProvider;
        this.reservationsManagerProvider = reservationsManagerProvider;
        this.appInstallPersisterProvider = appInstallPersisterProvider;
        this.mobileCheckInCheckOutStatePersisterProvider = mobileCheckInCheckOutStatePersisterProvider;
        this.folioDownloaderProvider = folioDownloaderProvider;
        this.environmentProvider = environmentProvider;
    }

    @Override
    public AllatroMobileSdkWithRx get() {
        // Java evaluates the arguments left to right, so the Context is resolved first and the
        // ApiEnvironment last; if any provider throws, the module is never called. A null result
        // throws NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideMobileSdkWithRx(contextProvider.get(), kcsBaseClientProvider.get(), dksClientProvider.get(), kcsTicketClientProvider.get(), keyManagerProvider.get(), keyStoreProvider.get(), reservationsManagerProvider.get(), appInstallPersisterProvider.get(), mobileCheckInCheckOutStatePersisterProvider.get(), folioDownloaderProvider.get(), environmentProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Same parameter list and order as the constructor, forwarded unchanged.
     */
    public static AllatroSdkModule_ProvideMobileSdkWithRxFactory create(AllatroSdkModule module, Provider<Context> contextProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<DksClient> dksClientProvider, Provider<KcsTicketClient> kcsTicketClientProvider, Provider<KeyManager> keyManagerProvider, Provider<Keystore> keyStoreProvider, Provider<ReservationManager> reservationsManagerProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<MobileCheckInCheckOutStatePersister> mobileCheckInCheckOutStatePersisterProvider, Provider<FolioDownloader> folioDownloaderProvider, Provider<ApiEnvironment> environmentProvider) {
        return new AllatroSdkModule_ProvideMobileSdkWithRxFactory(module, contextProvider, kcsBaseClientProvider, dksClientProvider, kcsTicketClientProvider, keyManagerProvider, keyStoreProvider, reservationsManagerProvider, appInstallPersisterProvider, mobileCheckInCheckOutStatePersisterProvider, folioDownloaderProvider, environmentProvider);
    }
}
