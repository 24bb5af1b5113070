/*
 * Declares a callback-based form of the SDK, in which each operation takes success and error
 * callbacks instead of returning a stream. The companion's build method is the entry point that
 * creates an instance. It assembles a Dagger component from the context, credentials provider,
 * environment, application id, debug flag and logger. It then runs buildSdk on an IO thread and
 * delivers the outcome on the Android main thread. A successful result is wrapped in
 * AllatroMobileSdkWithListenersImpl before it reaches onSuccess, and a failure is reduced to an
 * AllatroSdkCreationError.
 */
package com.allatro.mobilesdk.digitalkey.listeners

import android.content.Context

import com.allatro.android.logger.Logger
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.api.CheckInState
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.internal.AllatroMobileSdkWithListenersImpl
import com.allatro.mobilesdk.digitalkey.internal.di.DaggerAllatroSdkBuilderComponent
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkBuilderModule
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import kotlin.jvm.JvmStatic

/**
 * Most operations report failure as a Throwable; the key operations use the narrower enums below,
 * and hasDigitalKey and removeDigitalKey declare no error callback at all.
 */
interface AllatroMobileSdkWithListeners {

    fun getActiveReservationsList(
        onSuccess: Consumer<List<AllatroReservationWithDetails>>,
        onError: Consumer<Throwable>
    )

    fun getMostRecentCheckedInReservation(
        onSuccess: Consumer<AllatroReservationWithDetails>,
        onError: Consumer<Throwable>
    )

    fun getReservationById(
        reservationId: String,
        onSuccess: Consumer<AllatroReservationWithDetails>,
        onError: Consumer<Throwable>
    )

    fun getUserInfo(
        onSuccess: Consumer<AllatroUser>,
        onError: Consumer<Throwable>
    )

    fun getFolio(reservationId: String, onSuccess: Consumer<Folio>, onError: Consumer<Throwable>)

    @Deprecated(message = "To be removed in 2.0, use startMobileCheckOut, observeMobileCheckOutState")
    fun requestMobileCheckIn(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    )

    @Deprecated(message = "To be removed in 2.0, use startMobileCheckOut, observeMobileCheckOutState")
    fun requestMobileCheckOut(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    )

    /**
     * Signals only that check-in began, through a bare Runnable; CheckInState values arrive
     * through the matching observe method.
     */
    fun startMobileCheckIn(
        reservationId: String,
        onCheckInStarted: Runnable,
        onError: Consumer<Throwable>
    )

    fun startMobileCheckOut(
        reservationId: String,
        onCheckInStarted: Runnable,
        onError: Consumer<Throwable>
    )

    fun observeMobileCheckInState(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    )

    fun observeMobileCheckOutState(
        reservationId: String,
        onStateUpdate: Consumer<CheckInState>,
        onError: Consumer<Throwable>
    )

    fun requestExpeditedCheckIn(
        reservationId: String,
        notes: String,
        timeOfCheckIn: Long,
        onSuccess: Consumer<TicketDetailsResponse>,
        onError: Consumer<Throwable>
    )

    fun tryToImportReservation(
        confirmationNumber: String,
        lastName: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.ImportReservationResult>,
        onError: Consumer<Throwable>
    )

    fun tryToImportReservationByLoyaltyNumber(
        loyaltyNumber: String,
        lastName: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.LoyaltyImportReservationResult>,
        onError: Consumer<Throwable>
    )

    fun destroy(
        onSuccess: Runnable,
        onError: Consumer<Throwable>
    )

    /**
     * Failure is reported as a KeyCreationError value rather than a Throwable, so callers receive
     * no exception detail.
     */
    fun getDigitalKey(
        reservationId: String,
        onSuccess: Consumer<DigitalKeyWithListeners>,
        onError: Consumer<KeyCreationError>
    )

    fun synchronizeKeyStatus(
        reservationId: String,
        onSuccess: Runnable,
        onError: Consumer<KeyStatusUpdateError>
    )

    /**
     * With no error callback, the Boolean is the only outcome a caller can receive from this
     * method.
     */
    fun hasDigitalKey(
        reservationId: String,
        onHasDigitalKeyResult: Consumer<Boolean>
    )

    fun removeDigitalKey(
        reservationId: String,
        onKeyRemoved: Runnable
    )

    fun getAppInstall(
        onSuccess: Consumer<String>,
        onError: Consumer<Throwable>
    )

    fun updateFcmToken(
        fcmToken: String,
        onSuccess: Runnable,
        onError: Consumer<Throwable>
    )

    /**
     * The build method maps an IOException to NETWORK_ERROR and every other throwable to
     * INTERNAL_ERROR, so these two values cover all creation failures.
     */
    enum class AllatroSdkCreationError {
        NETWORK_ERROR,
        INTERNAL_ERROR
    }

    /**
     * Adds NOT_SUPPORTED_KEY_TYPE to the two creation-style cases, for getDigitalKey only.
     */
    enum class KeyCreationError {
        NETWORK_ERROR,
        INTERNAL_ERROR,
        NOT_SUPPORTED_KEY_TYPE
    }

    /**
     * Has a single value, so synchronizeKeyStatus can signal only a network failure through its
     * error callback.
     */
    enum class KeyStatusUpdateError {
        NETWORK_ERROR
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun build(
            context: Context,
            apiEnvironment: ApiEnvironment,
            tokenProvider: AllatroSdkCredentialsProvider,
            applicationId: String,
            keyCreatorFabrics: List<KeyCreatorFactory>,
            onSuccess: Consumer<AllatroMobileSdkWithListeners>,
            onError: Consumer<AllatroSdkCreationError>,
            debugModeIsEnabled: Boolean = false,
            fcmToken: String = "",
            logger: Logger
        ) {

            // A new component is built on every call, and applicationId is passed both to the
            // module and to buildSdk.
            DaggerAllatroSdkBuilderComponent.builder()
                .allatroSdkBuilderModule(
                    AllatroSdkBuilderModule(
                        context,
                        tokenProvider,
                        apiEnvironment,
                        applicationId,
                        debugModeIsEnabled,
                        logger
                    )
                )
                .build()
                .sdkBuilder()
                .buildSdk(fcmToken, applicationId, keyCreatorFabrics)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Runs on the main thread because of observeOn, and wraps the value
                        // emitted by buildSdk in the listener adapter.
                        onSuccess.accept(
                            AllatroMobileSdkWithListenersImpl(it)
                        )
                    },
                    {
                        // Any IOException subclass counts as a network error; anything else
                        // becomes INTERNAL_ERROR, and the original throwable is not passed on.
                        onError.accept(
                            if (it is IOException) AllatroSdkCreationError.NETWORK_ERROR
                            else AllatroSdkCreationError.INTERNAL_ERROR
                        )
                    }
                )
        }
    }
}
