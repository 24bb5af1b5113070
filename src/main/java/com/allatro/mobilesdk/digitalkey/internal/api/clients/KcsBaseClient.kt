/*
 * Declares the KCS operations as Rx types: app install lifecycle, current user, reservations and
 * their import, keys, check-in and check-out tasks, and folio lookup. Callers compose them;
 * SdkBuilderImpl chains getCurrentLoggedInUser into createAppInstall.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.TaskDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Interface containing all the fundamental method calls to the KCS
 */
interface KcsBaseClient {
    /**
     * SdkBuilderImpl passes the userId obtained from getCurrentLoggedInUser here.
     */
    fun createAppInstall(
        userId: String,
        fcmToken: String,
        applicationId: String
    ): Single<AllatroAppInstall>

    fun getCurrentLoggedInUser(): Single<AllatroUser>

    fun getReservations(): Single<List<AllatroReservationWithDetails>>

    fun getReservation(reservationId: String): Single<AllatroReservation>

    fun getAppInstall(appInstall: AllatroAppInstall): Single<AllatroAppInstall>

    fun updateAppInstall(
        currentAppInstall: AllatroAppInstall,
        newFcmToken: String
    ): Single<AllatroAppInstall>

    fun createKey(
        reservationId: String,
        locationId: String,
        appInstall: AllatroAppInstall
    ): Single<AllatroKeyCreationInfo>

    /**
     * This and deleteAppInstall emit no value, only completion or an error.
     */
    fun activateKey(
        reservationId: String,
        keyId: String
    ): Completable

    fun deleteAppInstall(appInstall: AllatroAppInstall): Completable

    fun getTaskStatus(taskId: String): Single<TaskDetails>

    /**
     * Check-in and check-out return TaskDetails, the same type getTaskStatus returns for a task
     * id.
     */
    fun startMobileCheckIn(reservationId: String): Single<TaskDetails>

    fun startMobileCheckOut(reservationId: String): Single<TaskDetails>

    fun getActiveKeyIds(reservationId: String, appInstall: AllatroAppInstall): Single<List<String>>

    /**
     * Maybe lets this complete without a URL, unlike the Single calls, which must emit a value or
     * fail.
     */
    fun getFolioUrl(reservationId: String): Maybe<String>

    fun importReservation(
        confirmationNumber: String,
        lastName: String
    ): Single<AllatroMobileSdkWithRx.ImportReservationResult>

    fun importReservationByLoyaltyNumber(
        loyaltyNumber: String,
        lastName: String
    ): Single<AllatroMobileSdkWithRx.LoyaltyImportReservationResult>
}
