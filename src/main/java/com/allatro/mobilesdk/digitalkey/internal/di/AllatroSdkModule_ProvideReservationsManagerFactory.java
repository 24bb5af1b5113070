/*
 * Dagger factory for the ReservationManager: on each get it fetches the database and the
 * KcsBaseClient from their providers and passes them, in that order, to the module's
 * provideReservationsManager. No instance is kept between calls.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/** Dagger factory for AllatroSdkModule.provideReservationsManager, written by hand in the style of the generated ones. */
public final class AllatroSdkModule_ProvideReservationsManagerFactory implements Factory<ReservationManager> {
    private final AllatroSdkModule module;
    /**
     * Resolved only during get, so neither the database nor the client is requested until a
     * manager is.
     */
    private final Provider<MobileSdkDatabase> mobileSdkDatabaseProvider;
    private final Provider<KcsBaseClient> kcsBaseClientProvider;

    public AllatroSdkModule_ProvideReservationsManagerFactory(AllatroSdkModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<KcsBaseClient> kcsBaseClientProvider) {
        this.module = module;
        this.mobileSdkDatabaseProvider = mobileSdkDatabaseProvider;
        this.kcsBaseClientProvider = kcsBaseClientProvider;
    }

    @Override
    public ReservationManager get() {
        // The database is resolved before the client; a null manager from the module throws
        // NullPointerException with the message below.
        return Preconditions.checkNotNull(module.provideReservationsManager(mobileSdkDatabaseProvider.get(), kcsBaseClientProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Forwards its three arguments to the constructor unchanged.
     */
    public static AllatroSdkModule_ProvideReservationsManagerFactory create(AllatroSdkModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<KcsBaseClient> kcsBaseClientProvider) {
        return new AllatroSdkModule_ProvideReservationsManagerFactory(module, mobileSdkDatabaseProvider, kcsBaseClientProvider);
    }
}
