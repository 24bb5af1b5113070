/*
 * Declares the SDK's reactive API: reservation lookups and imports, check-in and check-out, the
 * folio, digital keys and push-token registration. Each call returns an RxJava Single, Completable
 * or Observable, so nothing runs until the caller subscribes. SdkBuilder yields the SDK
 * asynchronously from an FCM token, an application id and a list of key creator factories.
 */
package com.allatro.mobilesdk.digitalkey.rx

import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.api.CheckInState
import com.allatro.mobilesdk.digitalkey.api.Folio
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The SDK with Rx results; AllatroMobileSdkWithListeners wraps it.
 */
interface AllatroMobileSdkWithRx {

    fun getActiveReservationsList(): Single<List<AllatroReservationWithDetails>>

    fun getMostRecentCheckedInReservation(): Single<AllatroReservationWithDetails>

    fun getReservationById(reservationId: String): Single<AllatroReservationWithDetails>

    fun getUserInfo(): Single<AllatroUser>

    fun getFolio(reservationId: String): Single<Folio>

    fun startMobileCheckIn(reservationId: String): Completable

    fun startMobileCheckOut(reservationId: String): Completable

    /**
     * An Observable, so it can emit several states over time, where the lookups above emit one
     * value.
     */
    fun observeMobileCheckInState(reservationId: String): Observable<CheckInState>

    /**
     * Check-out progress is reported with the same CheckInState type as check-in.
     */
    fun observeMobileCheckOutState(reservationId: String): Observable<CheckInState>

    fun requestExpeditedCheckIn(reservationId: String, notes: String, timeOfCheckIn: Long): Single<TicketDetailsResponse>

    /**
     * Not finding the reservation is a normal result here, told by the type of the result, not an
     * error of the Single.
     */
    fun tryToImportReservation(confirmationNumber: String, lastName: String): Single<ImportReservationResult>

    /**
     * A loyalty number can match several reservations, so this result carries a list.
     */
    fun tryToImportReservationByLoyaltyNumber(loyaltyNumber: String, lastName: String): Single<LoyaltyImportReservationResult>

    fun destroy(): Completable

    fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx>

    fun synchronizeKeyStatus(reservationId: String): Completable

    /**
     * An Observable, so it can report more than one Boolean over time.
     */
    fun hasDigitalKey(reservationId: String): Observable<Boolean>

    fun removeDigitalKey(reservationId: String): Completable

    fun getAppInstall(): Single<String>

    fun updateFcmToken(fcmToken: String): Completable

    /**
     * Outcome of an import attempt, shared by both import calls.
     */
    enum class ImportResultType {
        SUCCESS,
        NOT_FOUND,
        LAST_NAME_NOT_MATCH
    }

    /**
     * reservation defaults to null, so read type before using it.
     */
    class ImportReservationResult(
        val type: ImportResultType,
        val reservation: AllatroReservationWithDetails? = null
    )

    /**
     * reservations defaults to an empty list, never null.
     */
    class LoyaltyImportReservationResult(
        val type: ImportResultType,
        val reservations: List<AllatroReservationWithDetails> = emptyList()
    )

    companion object {
        interface SdkBuilder {
            fun buildSdk(
                fcmToken: String,
                applicationId: String,
                keyCreatorFabrics: List<KeyCreatorFactory>
            ): Single<AllatroMobileSdkWithRx>
        }
    }
}
