/*
 * Dagger module that builds the SDK's singleton object graph: the Room database, the keystore, the
 * key and reservation managers, and the Rx SDK facade that wraps them. The key creator factories
 * and the logger come from the module's constructor rather than from the graph, and are passed
 * straight into the objects built here. Context, the API clients, the persisters and the
 * environment are requested as parameters but not provided in this module. Both managers take
 * their DAOs from the one singleton database, so they read and write the same store.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import android.content.Context
import androidx.room.Room
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.AllatroMobileSdkWithRxImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManagerImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeystoreImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManagerImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * The constructor takes arguments, so Dagger cannot create this module on its own and it has to be
 * passed to the component; the single logger is then shared by every object these providers build.
 */
@Module
internal class AllatroSdkModule(
        private val keyCreatorFabrics: List<KeyCreatorFactory>,
        private val logger: Logger
) {

    /**
     * The argument order differs from the parameter order: the reservation manager comes before
     * the key manager and key store, and that order must follow the AllatroMobileSdkWithRxImpl
     * constructor.
     */
    @Provides
    @Singleton
    fun provideMobileSdkWithRx(
            context: Context,
            kcsBaseClient: KcsBaseClient,
            dksClient: DksClient,
            kcsTicketClient: KcsTicketClient,
            keyManager: KeyManager,
            keyStore: Keystore,
            reservationsManager: ReservationManager,
            appInstallPersister: AppInstallPersister,
            mobileCheckInCheckOutStatePersister: MobileCheckInCheckOutStatePersister,
            folioDownloader: FolioDownloader,
            environment: ApiEnvironment
    ): AllatroMobileSdkWithRx = AllatroMobileSdkWithRxImpl(
            context,
            kcsBaseClient,
            dksClient,
            kcsTicketClient,
            reservationsManager,
            keyManager,
            keyStore,
            appInstallPersister,
            mobileCheckInCheckOutStatePersister,
            folioDownloader,
            environment,
            keyCreatorFabrics,
            logger
    )

    /**
     * The reservation DAO comes from the singleton database, the same instance whose reservation
     * DAO is also handed to the key manager.
     */
    @Provides
    @Singleton
    fun provideReservationsManager(mobileSdkDatabase: MobileSdkDatabase, kcsBaseClient: KcsBaseClient): ReservationManager =
            ReservationManagerImpl(mobileSdkDatabase.reservationDao(), kcsBaseClient, logger)

    /**
     * The key manager gets both the key DAO and the reservation DAO, plus the singleton keystore
     * from provideKeystore, so keys and reservations are tracked in one database.
     */
    @Provides
    @Singleton
    fun provideKeyManager(mobileSdkDatabase: MobileSdkDatabase,
                          keyStore: Keystore,
                          kcsBaseClient: KcsBaseClient,
                          appInstallPersister: AppInstallPersister): KeyManager =
            KeyManagerImpl(mobileSdkDatabase.keyDao(), mobileSdkDatabase.reservationDao(), keyStore, kcsBaseClient,
                    appInstallPersister, logger)

    /**
     * Uses the context and the module's logger only; being a singleton, one keystore is shared by
     * the key manager and the SDK facade.
     */
    @Provides
    @Singleton
    fun provideKeystore(context: Context): Keystore =
            KeystoreImpl(context, logger)

    /**
     * The return type is inferred as MobileSdkDatabase; the fixed name "mobileSdkDB" means every
     * component opens the same database file.
     */
    @Provides
    @Singleton
    fun provideMobileSdkDatabase(context: Context) =
            Room.databaseBuilder(context, MobileSdkDatabase::class.java, "mobileSdkDB").build()
}
