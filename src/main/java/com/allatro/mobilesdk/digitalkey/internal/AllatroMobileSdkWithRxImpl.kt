/*
 * Implements the Rx SDK on top of the backend clients and local persisters. Reservation, user,
 * folio, import and ticket calls mostly pass straight to the clients. Check-in and check-out are
 * split in two: a start that saves a task id and start time in the state store, and an observation
 * that turns the stored state into CheckInState, polling the backend while a task runs. Keys come
 * from the key creator chosen by the reservation's lock type, and every call that needs the app
 * install reads it from AppInstallPersister at subscription.
 */
package com.allatro.mobilesdk.digitalkey.internal

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.api.v1.TaskDetails
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.api.CheckInState
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.api.LONG_TIMEOUT_IN_SECONDS
import com.allatro.mobilesdk.digitalkey.api.MAX_DURATION_IN_SECONDS
import com.allatro.mobilesdk.digitalkey.api.POLLING_INTERVAL_IN_SECONDS
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AbsentAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.OperationType
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ImportReservationResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyImportReservationResult
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The SDK of one app install: reservations, check-in/out, import, folio and keys.
 */
internal class AllatroMobileSdkWithRxImpl(
    private val context: Context,
    private val kcsBaseClient: KcsBaseClient,
    dksClient: DksClient,
    private val kcsTicketClient: KcsTicketClient,
    private val reservationManager: ReservationManager,
    private val keyManager: KeyManager,
    private val keystore: Keystore,
    private val appInstallPersister: AppInstallPersister,
    private val stateStore: MobileCheckInCheckOutStatePersister,
    private val folioDownloader: FolioDownloader,
    private val environment: ApiEnvironment,
    private val keyCreatorFactories: List<KeyCreatorFactory>,
    private val logger: Logger,
    private val timerScheduler: Scheduler = Schedulers.computation()
) : AllatroMobileSdkWithRx {

    /**
     * Built once per SDK and passed to every createKey call, giving key creators both the base
     * client and the digital key service.
     */
    private val apiClient = KeyCreatorApiClientImpl(kcsBaseClient, dksClient)

    /** One key creator per lock type, made on first use. */
    private val keyCreators: Map<AllatroLockType, KeyCreator> by lazy {
        // The factories run on the first read of keyCreators, in destroy or getDigitalKey; if two
        // factories report the same lock type, the later one in the list wins.
        keyCreatorFactories.associate { it.lockType to it.create(context, keystore, logger) }
    }

    /**
     * fromCallable reads the persister anew on each subscription, so a value stored by
     * updateFcmToken or cleared by destroy is seen by the next call. Any value that is not an
     * AllatroAppInstall, such as AbsentAppInstall, fails the Single.
     */
    private fun appInstall(): Single<AllatroAppInstall> = Single.fromCallable {
        appInstallPersister.appInstall as? AllatroAppInstall
            ?: throw IllegalStateException("There is no app install")
    }

    override fun getActiveReservationsList(): Single<List<AllatroReservationWithDetails>> =
        kcsBaseClient.getReservations()

    /**
     * Among checked-in reservations the latest checkInTime wins, and on a tie the first in the
     * list; with none checked in, the Single fails with NoSuchElementException.
     */
    override fun getMostRecentCheckedInReservation(): Single<AllatroReservationWithDetails> =
        getActiveReservationsList().map { reservations ->
            reservations.filter { it.state == AllatroReservationState.CHECKED_IN }
                .maxByOrNull { it.checkInTime }
                ?: throw NoSuchElementException("There is no checked-in reservation")
        }

    /**
     * Only active reservations are searched, so a known but inactive id also fails with
     * NoSuchElementException; if an id appears twice, the first match is returned.
     */
    override fun getReservationById(reservationId: String): Single<AllatroReservationWithDetails> =
        getActiveReservationsList().map { reservations ->
            reservations.firstOrNull { it.id == reservationId }
                ?: throw NoSuchElementException("There is no active reservation '$reservationId'")
        }

    override fun getUserInfo(): Single<AllatroUser> = kcsBaseClient.getCurrentLoggedInUser()

    /**
     * An empty folio URL lookup becomes a NoSuchElementException, so the downloader is only ever
     * called with a URL.
     */
    override fun getFolio(reservationId: String): Single<Folio> =
        kcsBaseClient.getFolioUrl(reservationId)
            .switchIfEmpty(Single.error(NoSuchElementException("Reservation '$reservationId' has no folio")))
            .flatMap { folioDownloader.downloadFolio(it) }

    override fun startMobileCheckIn(reservationId: String): Completable =
        startTask(reservationId, OperationType.CHECK_IN, kcsBaseClient.startMobileCheckIn(reservationId))

    override fun startMobileCheckOut(reservationId: String): Completable =
        startTask(reservationId, OperationType.CHECK_OUT, kcsBaseClient.startMobileCheckOut(reservationId))

    override fun observeMobileCheckInState(reservationId: String): Observable<CheckInState> =
        observeTask(reservationId, OperationType.CHECK_IN)

    override fun observeMobileCheckOutState(reservationId: String): Observable<CheckInState> =
        observeTask(reservationId, OperationType.CHECK_OUT)

    /**
     * The backend runs check-in and check-out as tasks; the task id is saved so that the state can be
     * polled by whoever observes it.
     */
    private fun startTask(reservationId: String, type: OperationType, request: Single<TaskDetails>): Completable =
        request.doOnSuccess { task ->
            logger.info("$type of '$reservationId' started as task '${task.data.id}'")
            // Any earlier task of the same reservation and type is removed before the new one is
            // saved, so the stored start time belongs to the latest task.
            stateStore.removeTaskState(reservationId, type)
            // pollTask measures elapsed time from the start time saved here, whenever observation
            // begins.
            stateStore.saveTaskState(reservationId, PersistedState.Started(System.currentTimeMillis(), task.data.id), type)
        }.ignoreElement()

    /**
     * switchMap drops the polling of a previous state whenever the store emits a new one.
     * distinctUntilChanged passes a state on only when it differs from the last, so an IN_PROGRESS
     * returned on every poll is delivered once.
     */
    private fun observeTask(reservationId: String, type: OperationType): Observable<CheckInState> =
        stateStore.observeTaskState(reservationId, type)
            .switchMap { state ->
                when (state) {
                    is PersistedState.Started -> pollTask(reservationId, type, state)
                    is PersistedState.Completed -> Observable.just(CheckInState.SUCCESS)
                    is PersistedState.Error -> Observable.just(CheckInState.ERROR)
                    is PersistedState.NotStarted -> Observable.just(CheckInState.NOT_STARTED)
                }
            }
            .distinctUntilChanged()

    /**
     * Polls the task every POLLING_INTERVAL_IN_SECONDS; after LONG_TIMEOUT_IN_SECONDS it counts as
     * long-running, after MAX_DURATION_IN_SECONDS as failed. The final state is saved.
     */
    private fun pollTask(reservationId: String, type: OperationType, started: PersistedState.Started): Observable<CheckInState> =
        Observable.interval(0, POLLING_INTERVAL_IN_SECONDS, TimeUnit.SECONDS, timerScheduler)
            .concatMapSingle { kcsBaseClient.getTaskStatus(started.taskId) }
            .map { details ->
                val task = details.data.attributes
                // The first poll runs immediately (initial delay 0), and concatMapSingle keeps
                // polls from overlapping, so a slow status request delays the next one and a
                // failed one ends the stream with its error. Elapsed time counts from the
                // persisted start, in truncated whole seconds: 2999 ms gives 2.
                val elapsedSeconds = (System.currentTimeMillis() - started.startTime) / 1000
                // The checks run in order, so a task reported successful is SUCCESS even past
                // MAX_DURATION_IN_SECONDS, and ERROR from a timeout takes precedence over the
                // long-running state.
                when {
                    task.successful -> CheckInState.SUCCESS
                    task.failed || elapsedSeconds >= MAX_DURATION_IN_SECONDS -> CheckInState.ERROR
                    elapsedSeconds >= LONG_TIMEOUT_IN_SECONDS -> CheckInState.IN_PROGRESS_FOR_LONG_TIME
                    else -> CheckInState.IN_PROGRESS
                }
            }
            .takeUntil { it == CheckInState.SUCCESS || it == CheckInState.ERROR }
            .doOnNext {
                // takeUntil passes the terminal state on before completing, so this branch runs
                // once per polling run and nothing is polled afterwards.
                if (it == CheckInState.SUCCESS || it == CheckInState.ERROR) {
                    logger.info("$type of '$reservationId' ended: $it")
                    // Saving the final state lets a later observer get SUCCESS or ERROR from the
                    // store without polling again.
                    stateStore.saveTaskState(
                        reservationId,
                        if (it == CheckInState.SUCCESS) PersistedState.Completed else PersistedState.Error,
                        type
                    )
                }
            }

    override fun requestExpeditedCheckIn(
        reservationId: String,
        notes: String,
        timeOfCheckIn: Long
    ): Single<TicketDetailsResponse> =
        kcsTicketClient.postExpeditedCheckInRequest(reservationId, notes, timeOfCheckIn)

    override fun tryToImportReservation(confirmationNumber: String, lastName: String): Single<ImportReservationResult> =
        kcsBaseClient.importReservation(confirmationNumber, lastName)

    override fun tryToImportReservationByLoyaltyNumber(
        loyaltyNumber: String,
        lastName: String
    ): Single<LoyaltyImportReservationResult> =
        kcsBaseClient.importReservationByLoyaltyNumber(loyaltyNumber, lastName)

    /**
     * Logs out: the lock vendors' SDKs are destroyed, the app install is deleted on the backend,
     * then everything stored locally is cleared.
     */
    override fun destroy(): Completable =
        Completable.defer { Completable.concat(keyCreators.values.map { it.destroy() }) }
            .andThen(appInstall().flatMapCompletable { kcsBaseClient.deleteAppInstall(it) })
            .andThen(keyManager.removeAllKeys())
            .andThen(reservationManager.removeAllReservations())
            .andThen(stateStore.clear())
            .andThen(Completable.fromAction {
                // This step runs last, and only after every earlier step has completed. defer and
                // concat destroy the vendor SDKs one after another, then the backend app install
                // is deleted, then keys, reservations and task states are removed. The first
                // failure ends the chain before any later step, so without a stored app install
                // local data stays.
                keystore.clear()
                // With AbsentAppInstall stored, every later call that goes through appInstall
                // fails until a new install is persisted.
                appInstallPersister.appInstall = AbsentAppInstall
                logger.info("SDK destroyed")
            })

    /**
     * The reservation comes from ReservationManager rather than the backend. Its lock type picks
     * the key creator, and a type with no creator fails the Single with NotSupportedKeyType, which
     * the listener facade reports as NOT_SUPPORTED_KEY_TYPE.
     */
    override fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx> =
        reservationManager.getReservation(reservationId).flatMap { reservation ->
            val keyCreator = keyCreators[reservation.lockType] ?: throw NotSupportedKeyType(reservation.lockType)
            // The app install is read only after the reservation is found; key creation is left
            // wholly to the key creator.
            appInstall().flatMap { keyCreator.createKey(reservation, apiClient, it, keyManager, logger) }
        }

    /**
     * defer calls updateKeyStatus on each subscription rather than at the time
     * synchronizeKeyStatus is called.
     */
    override fun synchronizeKeyStatus(reservationId: String): Completable =
        Completable.defer { keyManager.updateKeyStatus(reservationId) }

    override fun hasDigitalKey(reservationId: String): Observable<Boolean> = keyManager.hasKey(reservationId)

    override fun removeDigitalKey(reservationId: String): Completable = keyManager.removeKey(reservationId)

    /**
     * The app install is fetched from the backend, not taken from the local copy, and only its id
     * is returned.
     */
    override fun getAppInstall(): Single<String> =
        appInstall().flatMap { kcsBaseClient.getAppInstall(it) }.map { it.appInstallId }

    /**
     * The install returned by the backend replaces the persisted one only when the update
     * succeeds; on failure the stored value stays as it was.
     */
    override fun updateFcmToken(fcmToken: String): Completable =
        appInstall().flatMap { kcsBaseClient.updateAppInstall(it, fcmToken) }
            .doOnSuccess { appInstallPersister.appInstall = it }
            .ignoreElement()
}
