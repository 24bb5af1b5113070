/*
 * Each callback method forwards to the matching AllatroMobileSdkWithRx call and hands the result
 * to one of the three private deliver extensions. Key-related methods turn failures into listener
 * error enums or default values instead of passing the Throwable on. The deprecated check-in and
 * check-out requests chain a start call and a state observation into one stream.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.api.CheckInState
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.KeyCreationError
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.KeyStatusUpdateError
import com.allatro.mobilesdk.digitalkey.listeners.Consumer
import com.allatro.mobilesdk.digitalkey.listeners.DigitalKeyWithListeners
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * Listener facade over the Rx SDK: work runs on the io scheduler, callbacks come on the main thread.
 */
internal class AllatroMobileSdkWithListenersImpl(private val rxSdk: AllatroMobileSdkWithRx) :
    AllatroMobileSdkWithListeners {

    /**
     * Subscribes at once and keeps no Disposable, so the request cannot be cancelled from here;
     * exactly one of the two consumers is called.
     */
    private fun <T : Any> Single<T>.deliver(onSuccess: Consumer<T>, onError: Consumer<Throwable>) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess.accept(it) }, { onError.accept(it) })
    }

    /**
     * onComplete runs once with no value, or onError gets the failure.
     */
    private fun Completable.deliver(onComplete: Runnable, onError: Consumer<Throwable>) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onComplete.run() }, { onError.accept(it) })
    }

    /**
     * onNext can be called many times, until the source completes or fails; completion itself is
     * not reported to the caller.
     */
    private fun <T : Any> Observable<T>.deliver(onNext: Consumer<T>, onError: Consumer<Throwable>) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onNext.accept(it) }, { onError.accept(it) })
    }

    override fun getActiveReservationsList(
        onSuccess: Consumer<List<AllatroReservationWithDetails>>,
        onError: Consumer<Throwable>
    ) = rxSdk.getActiveReservationsList().deliver(onSuccess, onError)

    override fun getMostRecentCheckedInReservation(
        onSuccess: Consumer<AllatroReservationWithDetails>,
        onError: Consumer<Throwable>
    ) = rxSdk.getMostRecentCheckedInReservation().deliver(onSuccess, onError)

    override fun getReservationById(
        reservationId: String,
        onSuccess: Consumer<AllatroReservationWithDetails>,
        onError: Consumer<Throwable>
    ) = rxSdk.getReservationById(reservationId).deliver(onSuccess, onError)

    override fun getUserInfo(onSuccess: Consumer<AllatroUser>, onError: Consumer<Throwable>) =
        rxSdk.getUserInfo().deliver(onSuccess, onError)

    override fun getFolio(reservationId: String, onSuccess: Consumer<Folio>, onError: Consumer<Throwable>) =
        rxSdk.getFolio(reservationId).deliver(onSuccess, onError)

    /**
     * andThen subscribes to the state observation only after the start request completes, so a
     * failed start reaches onError and no state is ever delivered.
     */
    @Deprecated("To be removed in 2.0, use startMobileCheckIn, observeMobileCheckInState")
    override fun requestMobileCheckIn(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    ) = rxSdk.startMobileCheckIn(reservationId)
        .andThen(rxSdk.observeMobileCheckInState(reservationId))
        .deliver(onStateUpdate, onError)

    /**
     * Same chaining as requestMobileCheckIn, using the check-out start and check-out state.
     */
    @Deprecated("To be removed in 2.0, use startMobileCheckOut, observeMobileCheckOutState")
    override fun requestMobileCheckOut(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    ) = rxSdk.startMobileCheckOut(reservationId)
        .andThen(rxSdk.observeMobileCheckOutState(reservationId))
        .deliver(onStateUpdate, onError)

    /**
     * onCheckInStarted runs once the backend has accepted the start; the state itself has to be
     * followed with observeMobileCheckInState.
     */
    override fun startMobileCheckIn(reservationId: String, onCheckInStarted: Runnable, onError: Consumer<Throwable>) =
        rxSdk.startMobileCheckIn(reservationId).deliver(onCheckInStarted, onError)

    /**
     * The callback is named onCheckInStarted here too, but it signals that check-out has started.
     */
    override fun startMobileCheckOut(reservationId: String, onCheckInStarted: Runnable, onError: Consumer<Throwable>) =
        rxSdk.startMobileCheckOut(reservationId).deliver(onCheckInStarted, onError)

    /**
     * Because deliver keeps no subscription handle, state updates keep arriving until the Rx
     * stream itself ends.
     */
    override fun observeMobileCheckInState(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    ) = rxSdk.observeMobileCheckInState(reservationId).deliver(onStateUpdate, onError)

    override fun observeMobileCheckOutState(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    ) = rxSdk.observeMobileCheckOutState(reservationId).deliver(onStateUpdate, onError)

    override fun requestExpeditedCheckIn(
        reservationId: String,
        notes: String,
        timeOfCheckIn: Long,
        onSuccess: Consumer<TicketDetailsResponse>,
        onError: Consumer<Throwable>
    ) = rxSdk.requestExpeditedCheckIn(reservationId, notes, timeOfCheckIn).deliver(onSuccess, onError)

    override fun tryToImportReservation(
        confirmationNumber: String,
        lastName: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.ImportReservationResult>,
        onError: Consumer<Throwable>
    ) = rxSdk.tryToImportReservation(confirmationNumber, lastName).deliver(onSuccess, onError)

    override fun tryToImportReservationByLoyaltyNumber(
        loyaltyNumber: String,
        lastName: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.LoyaltyImportReservationResult>,
        onError: Consumer<Throwable>
    ) = rxSdk.tryToImportReservationByLoyaltyNumber(loyaltyNumber, lastName).deliver(onSuccess, onError)

    /**
     * Runs the whole logout chain of the Rx SDK; onError gets the failure of the first step that
     * fails.
     */
    override fun destroy(onSuccess: Runnable, onError: Consumer<Throwable>) =
        rxSdk.destroy().deliver(onSuccess, onError)

    /**
     * The Rx key is wrapped in DigitalKeyWithListenersImpl inside the chain, so the wrapper is
     * built off the main thread and only the wrapped key reaches onSuccess.
     */
    override fun getDigitalKey(
        reservationId: String,
        onSuccess: Consumer<DigitalKeyWithListeners>,
        onError: Consumer<KeyCreationError>
    ) = rxSdk.getDigitalKey(reservationId)
        .map<DigitalKeyWithListeners> { DigitalKeyWithListenersImpl(it) }
        .deliver(onSuccess) {
            // Failures fall into three kinds: NotSupportedKeyType when no key creator serves the
            // reservation's lock type, IOException for network failures (safeSingleFromRunnable
            // produces these from Retrofit network errors), and INTERNAL_ERROR for everything
            // else. The original Throwable is not passed on.
            onError.accept(
                when (it) {
                    is NotSupportedKeyType -> KeyCreationError.NOT_SUPPORTED_KEY_TYPE
                    is IOException -> KeyCreationError.NETWORK_ERROR
                    else -> KeyCreationError.INTERNAL_ERROR
                }
            )
        }

    /**
     * The only error kind is NETWORK_ERROR, so every failure is reported as one.
     */
    override fun synchronizeKeyStatus(
        reservationId: String,
        onSuccess: Runnable,
        onError: Consumer<KeyStatusUpdateError>
    ) = rxSdk.synchronizeKeyStatus(reservationId).deliver(onSuccess) { onError.accept(KeyStatusUpdateError.NETWORK_ERROR) }

    /**
     * A failure is reported as false through the same consumer, so false can mean either no key or
     * a failed lookup; as an Observable it may report more than once.
     */
    override fun hasDigitalKey(reservationId: String, onHasDigitalKeyResult: Consumer<Boolean>) =
        rxSdk.hasDigitalKey(reservationId).deliver(onHasDigitalKeyResult) { onHasDigitalKeyResult.accept(false) }

    /**
     * The empty handler swallows errors, so onKeyRemoved is not called when removal fails.
     */
    override fun removeDigitalKey(reservationId: String, onKeyRemoved: Runnable) =
        rxSdk.removeDigitalKey(reservationId).deliver(onKeyRemoved) { }

    override fun getAppInstall(onSuccess: Consumer<String>, onError: Consumer<Throwable>) =
        rxSdk.getAppInstall().deliver(onSuccess, onError)

    override fun updateFcmToken(fcmToken: String, onSuccess: Runnable, onError: Consumer<Throwable>) =
        rxSdk.updateFcmToken(fcmToken).deliver(onSuccess, onError)
}
