/*
 * Implements KcsBaseClient by running synchronous Kcsbase calls inside prepareApiRequest blocks
 * and turning the responses into SDK model types, returned as Single, Maybe or Completable.
 * Reservation responses carry an included array of Parcelables. getLocationData and
 * getAffiliateData split that array by type, the parts are matched to each reservation through
 * relationship ids, and createReservationWithDetails builds the result, converting lock type and
 * state with two when mappings. Both import methods turn HTTP 404 and 400 from a RetrofitError
 * into result types and rethrow any other failure. App install, key, check-in, check-out and task
 * calls fill request objects field by field and return ids or task details.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import android.os.Parcelable

import com.allatro.android.logger.Logger
import com.allatro.api.v1.AffiliateData
import com.allatro.api.v1.AppInstall
import com.allatro.api.v1.AppInstallPlatform
import com.allatro.api.v1.AppInstallRequestData
import com.allatro.api.v1.AppInstallUpdate
import com.allatro.api.v1.AppInstallUpdateData
import com.allatro.api.v1.AppInstallUpdateRequest
import com.allatro.api.v1.AsyncCheckOutRequest
import com.allatro.api.v1.CreateAppInstallRequest
import com.allatro.api.v1.CreateKeyData
import com.allatro.api.v1.CreateNewKeyRequest
import com.allatro.api.v1.Entity
import com.allatro.api.v1.ImportReservationRequest
import com.allatro.api.v1.ImportReservationRequestAttrs
import com.allatro.api.v1.ImportReservationRequestData
import com.allatro.api.v1.Kcsbase
import com.allatro.api.v1.KeyCreate
import com.allatro.api.v1.KeyStatus
import com.allatro.api.v1.LocationData
import com.allatro.api.v1.LockType
import com.allatro.api.v1.LoyaltyImportReservationRequest
import com.allatro.api.v1.LoyaltyImportReservationRequestAttrs
import com.allatro.api.v1.LoyaltyImportReservationRequestData
import com.allatro.api.v1.PushMessagePlatform
import com.allatro.api.v1.ReservationData
import com.allatro.api.v1.ReservationListWithGenericInformation
import com.allatro.api.v1.ReservationState
import com.allatro.api.v1.TaskDetails
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.api.Guest
import com.allatro.mobilesdk.digitalkey.api.Hotel
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ImportReservationResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ImportResultType
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyImportReservationResult

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import java.security.NoSuchAlgorithmException

import retrofit.RetrofitError

/**
 * Holds no mutable state beyond the three constructor fields. Every remote call goes through
 * prepareApiRequest, so all calls share the same logger and outdated-token handling.
 */
internal class KcsBaseClientImpl(private val kcsbase: Kcsbase,
                                 private val credentialsProvider: AllatroSdkCredentialsProvider,
                                 private val logger: Logger) :
    KcsBaseClient {
    /**
     * Asks for the reservation with locations included and uses only the first LocationData. Its
     * lock type is mapped to AllatroLockType, and the externalId is normalised only for DORMAKABA.
     * For example, a location with HAEFELE_LOCK gives a reservation whose lock type is IXVOBEX and
     * whose externalId is passed through unchanged.
     */
    override fun getReservation(reservationId: String): Single<AllatroReservation> {
        return prepareApiRequest {
            val userReservation = this.kcsbase.getUserReservation(reservationId, INCLUDE_LOCATIONS)
            val locationDatas = this.getLocationData(userReservation.included)
            // error throws IllegalStateException inside the request block, so no reservation is
            // built when the response includes no location.
            if (locationDatas.isEmpty()) {
                error("Reservation doesn't include location info. Make sure that the reservation is in 'checked-in' state.")
            } else {
                val locationData = locationDatas[0]
                val lockType: LockType? = locationData.attributes.lockType
                // This mapping is separate from convertLockType. Here null and KILT_LOCK become
                // null and fail the request, while convertLockType turns them into NONE and
                // UNSUPPORTED so that list entries survive.
                val unwrappedLockType: AllatroLockType? = when(lockType) {
                    LockType.ASSA_ABLOY_LOCK -> AllatroLockType.ASSA_ABLOY
                    LockType.DORMAKABA_LOCK -> AllatroLockType.DORMAKABA
                    LockType.SALTO_LOCK -> AllatroLockType.SALTO
                    LockType.HAEFELE_LOCK -> AllatroLockType.IXVOBEX
                    LockType.MIWA_LOCK -> AllatroLockType.MIWA
                    else -> null
                }
                // A null lock type, or one with no AllatroLockType counterpart such as KILT_LOCK,
                // fails the request instead of producing a reservation.
                if (lockType != null && unwrappedLockType != null) {
                    // The location id stored here is the id of the first included location, not
                    // one taken from the reservation's relationships.
                    return@prepareApiRequest AllatroReservation(
                            reservationId,
                            normalizeExternalReservationIdIfNeeded(
                                userReservation.data.attributes.externalId,
                                unwrappedLockType),
                            locationData.id,
                            unwrappedLockType
                        )
                } else {
                    error("Key `$lockType` is not supported by SDK")
                }
            }
        }
    }

    /**
     * Lists active reservations with locations and affiliates included and indexes both by id.
     * Reservations without a state are dropped and logged, and each remaining one is mapped. A
     * missing location is tolerated, but a missing affiliate makes getValue throw
     * NoSuchElementException, which fails the whole list.
     */
    override fun getReservations(): Single<List<AllatroReservationWithDetails>> {
        return prepareApiRequest {
            val reservationList: ReservationListWithGenericInformation = this.kcsbase.listActiveReservations(INCLUDE_LOCATIONS_AFFILIATE)
            val locationDatas = this.getLocationData(reservationList.included).associateBy { locationData -> locationData.id }
            val affiliateDatas = this.getAffiliateData(reservationList.included).associateBy { affiliateData -> affiliateData.id }
            // Filtering first is required because createReservationWithDetails reads state with
            // !!, so one stateless reservation would otherwise throw NullPointerException for the
            // entire call.
            reservationList.data.filter { data ->
                data.attributes?.state?: let {
                    logger.error("Reservation '${data.id}' doesn't have status - we are skipping it")
                    return@filter false
                }
                return@filter true
            }.map { reservationData ->
                val locationIdRelationship = reservationData.relationships?.locations?.data
                // Only the first linked location counts. With no relationship, an empty list or a
                // null first entry, locationId is null and the lookup below yields null.
                val locationId = if(locationIdRelationship != null && locationIdRelationship.isNotEmpty()) locationIdRelationship[0]?.id else null
                val locationData = locationDatas[locationId]
                // An affiliate id that is absent from the included data throws
                // NoSuchElementException here.
                val affiliateData = affiliateDatas.getValue(reservationData.relationships.affiliate.data.id)
                return@map createReservationWithDetails(locationData, reservationData, affiliateData)
            }
        }
    }

    /**
     * Precondition: attributes.state is non-null, because the !! below throws otherwise. The
     * method itself makes no network call and only combines the three inputs into one
     * AllatroReservationWithDetails.
     */
    private fun createReservationWithDetails(locationData: LocationData?,
                                             reservationData: ReservationData,
                                             affiliateData: AffiliateData): AllatroReservationWithDetails {
        val attributes = reservationData.attributes
        val reservationState = attributes.state!!
        val reservationId = reservationData.id
        // The second constructor argument takes attributes.externalId and the third takes
        // attributes.confirmationId, in that order.
        val confirmationNumber = attributes.externalId
        val location = attributes.confirmationId
        // With no location, keyTypeRaw is null, which convertLockType turns into NONE, and
        // locationName below falls back to an empty string.
        val keyTypeRaw = locationData?.attributes?.lockType
        val keyType = convertLockType(keyTypeRaw)
        val checkinDate = attributes.checkinDate
        val checkoutDate = attributes.checkoutDate
        val isMobileCheckinSupported = reservationData.meta.canCheckIn
        val isMobileCheckoutSupported = reservationData.meta.canCheckOut
        val locationName = locationData?.attributes?.name ?: ""
        val reservationState1 = convertReservationState(reservationState)
        val guestDetails = Guest(attributes.firstName,
                attributes.lastName,
                attributes.middleName,
                attributes.email)
        // Hotel details come only from the affiliate: its id, name and city.
        val hotelDetails = Hotel(affiliateData.id, affiliateData.attributes.name, affiliateData.attributes.city)
        return AllatroReservationWithDetails(
                reservationId,
                confirmationNumber,
                location,
                keyType,
                checkinDate,
                checkoutDate,
                isMobileCheckinSupported,
                isMobileCheckoutSupported,
                locationName,
                reservationState1,
                guestDetails,
                hotelDetails
            )
    }

    /**
     * One-to-one mapping by name. Because the when has no else branch, adding a ReservationState
     * constant stops this from compiling until a branch is added.
     */
    private fun convertReservationState(state: ReservationState) : AllatroReservationState {
        return when (state) {
            ReservationState.PENDING -> AllatroReservationState.PENDING
            ReservationState.RESERVED -> AllatroReservationState.RESERVED
            ReservationState.PRE_CHECKED_IN -> AllatroReservationState.PRE_CHECKED_IN
            ReservationState.CHECKED_IN -> AllatroReservationState.CHECKED_IN
            ReservationState.CHECKED_OUT -> AllatroReservationState.CHECKED_OUT
            ReservationState.ARCHIVED -> AllatroReservationState.ARCHIVED
            ReservationState.CANCELED -> AllatroReservationState.CANCELED
        }
    }

    /**
     * An anonymous fun is used instead of a lambda, so each plain return leaves the request block
     * with a result. The request carries the confirmation number as importCode together with the
     * last name.
     */
    override fun importReservation(confirmationNumber: String,
                                   lastName: String): Single<ImportReservationResult> {
        return this.prepareApiRequest(fun(): ImportReservationResult {
            val importReservationRequest = ImportReservationRequest()
            importReservationRequest.data = ImportReservationRequestData()
            importReservationRequest.data.type = "reservation"
            importReservationRequest.data.attributes = ImportReservationRequestAttrs()
            importReservationRequest.data.attributes.importCode = confirmationNumber
            importReservationRequest.data.attributes.lastName = lastName

            try {
                val reservation = this.kcsbase.importReservation(importReservationRequest)
                val locationDatas = this.getLocationData(reservation.included)
                // Only the first included location is used, and a response with none gives a
                // reservation with NONE key type.
                val locationData = if(locationDatas.isEmpty()) null else locationDatas[0]
                val affiliateDatas = getAffiliateData(reservation.included).associateBy { affiliateData -> affiliateData.id }
                val affiliateData = affiliateDatas.getValue(reservation.data.relationships.affiliate.data.id)
                return ImportReservationResult(ImportResultType.SUCCESS, this.createReservationWithDetails(locationData, reservation.data, affiliateData))
            } catch (e: Throwable) {
                if (e !is RetrofitError) {
                    throw e
                } else {
                    // response is null when no HTTP response was received, and that case is
                    // rethrown. Status 404 gives NOT_FOUND, 400 gives LAST_NAME_NOT_MATCH, and any
                    // other status, such as 500, is rethrown.
                    val responseStatus: Int? = e.response?.status
                    if (responseStatus != null && responseStatus == 404) {
                        return ImportReservationResult(ImportResultType.NOT_FOUND)
                    } else if (responseStatus != null && responseStatus == 400) {
                        return ImportReservationResult(ImportResultType.LAST_NAME_NOT_MATCH)
                    } else {
                        throw e
                    }
                }
            }
        })
    }

    /**
     * Same flow as importReservation, but the response holds a list of reservations, and each one
     * is matched to its own first linked location and its affiliate by id.
     */
    override fun importReservationByLoyaltyNumber(loyaltyNumber: String, lastName: String): Single<LoyaltyImportReservationResult> {
        return this.prepareApiRequest(fun(): LoyaltyImportReservationResult {
            val importReservationRequest = LoyaltyImportReservationRequest()
            importReservationRequest.data = LoyaltyImportReservationRequestData()
            importReservationRequest.data.type = "reservation"
            importReservationRequest.data.attributes = LoyaltyImportReservationRequestAttrs()
            importReservationRequest.data.attributes.loyaltyNumber = loyaltyNumber
            importReservationRequest.data.attributes.lastName = lastName

            try {
                val reservation = this.kcsbase.importReservationByLoyaltyNumber(importReservationRequest)
                val locationDatas = this.getLocationData(reservation.included).associateBy { locationData -> locationData.id }
                val affiliateDatas = this.getAffiliateData(reservation.included).associateBy { affiliateData -> affiliateData.id }
                val reservationWithDetails = reservation.data.map { data ->
                    val locationIds = data.relationships?.locations?.data
                    // When no location at all is included or linked, locationData is null. Otherwise the
                    // first linked location id is looked up, and that lookup can still give null
                    // if the id is absent.
                    val locationData = if(!locationDatas.isEmpty() && locationIds != null && locationIds.isNotEmpty()) locationDatas[locationIds[0]?.id] else null
                    // Unlike getReservations, a missing affiliate here throws
                    // IllegalStateException with a message. It is still rethrown by the catch
                    // below because it is not a RetrofitError.
                    val affiliateData = affiliateDatas[data.relationships.affiliate.data.id] ?: error("There is no affiliate data")
                    return@map this.createReservationWithDetails(locationData, data, affiliateData)
                }.toList()
                return LoyaltyImportReservationResult(ImportResultType.SUCCESS, reservationWithDetails)
            } catch (e: Throwable) {
                if (e !is RetrofitError) {
                    throw e
                } else {
                    // The status mapping is identical to importReservation: 404 gives NOT_FOUND,
                    // 400 gives LAST_NAME_NOT_MATCH, and all other failures are rethrown.
                    val responseStatus: Int? = e.response?.status
                    if (responseStatus != null && responseStatus == 404) {
                        return LoyaltyImportReservationResult(ImportResultType.NOT_FOUND)
                    } else if (responseStatus != null && responseStatus == 400) {
                        return LoyaltyImportReservationResult(ImportResultType.LAST_NAME_NOT_MATCH)
                    } else {
                        throw e
                    }
                }
            }
        })
    }
    /**
     * Total over null and every LockType constant, so it never throws. For example, KILT_LOCK
     * gives UNSUPPORTED and a missing location gives NONE.
     */
    private fun convertLockType(rawLockType: LockType?): AllatroReservationKeyType {
        return when(rawLockType) {
            null -> AllatroReservationKeyType.NONE
            LockType.KILT_LOCK -> AllatroReservationKeyType.UNSUPPORTED
            LockType.ASSA_ABLOY_LOCK -> AllatroReservationKeyType.ASSA_ABLOY
            LockType.SALTO_LOCK -> AllatroReservationKeyType.SALTO
            LockType.HAEFELE_LOCK -> AllatroReservationKeyType.IXVOBEX
            LockType.DORMAKABA_LOCK -> AllatroReservationKeyType.DORMAKABA
            LockType.MIWA_LOCK -> AllatroReservationKeyType.MIWA
        }
    }

    /**
     * map runs after handleOutdatedToken, so failures while building AllatroUser are not seen by
     * that operator.
     */
    override fun getCurrentLoggedInUser(): Single<AllatroUser> {
        return prepareApiRequest { this.kcsbase.me() }
            .map { user ->
                AllatroUser(user.data.id,
                    user.data.attributes.firstName,
                    user.data.attributes.lastName,
                    user.data.attributes.email)
            }
    }

    /**
     * Registers this device as an ANDROID install with the FCM token as the GCM messagePlatformId,
     * visible rather than hidden, and sends the fixed certificate request. The result keeps the
     * userId that was passed in and takes the install id from the response.
     */
    override fun createAppInstall(userId: String, fcmToken: String, applicationId: String): Single<AllatroAppInstall> {
        return prepareApiRequest {
            val appInstallData = CreateAppInstallRequest()
            val data = AppInstallRequestData()
            val attributes = AppInstall()
            attributes.deviceType = AppInstallPlatform.ANDROID
            attributes.applicationId = applicationId
            attributes.certificateSigningRequest = CERTIFICATE_SIGNING_REQUEST
            attributes.messagePlatform = PushMessagePlatform.GCM
            attributes.isHidden = false
            attributes.messagePlatformId = fcmToken
            data.attributes = attributes
            data.type = "app_install"
            appInstallData.data = data
            return@prepareApiRequest this.kcsbase.createAppInstall(userId, appInstallData)
        }.map { appInstall -> AllatroAppInstall(userId, appInstall.data.id) }
    }

    /**
     * Sends only the visibility flag and the new token. The install id appears both in the path
     * and in the body's data.id, while the returned install id comes from the response.
     */
    override fun updateAppInstall(currentAppInstall: AllatroAppInstall, newFcmToken: String): Single<AllatroAppInstall> {
        return prepareApiRequest {
            val userId = currentAppInstall.userId
            val appInstallId = currentAppInstall.appInstallId
            val appInstallUpdateRequest = AppInstallUpdateRequest()
            val data = AppInstallUpdateData()
            val attributes = AppInstallUpdate()
            attributes.isHidden = false
            attributes.messagePlatformId = newFcmToken
            data.attributes = attributes
            data.type = "app_install"
            data.id = currentAppInstall.appInstallId
            appInstallUpdateRequest.data = data
            return@prepareApiRequest this.kcsbase.updateAppInstall(userId, appInstallId, appInstallUpdateRequest)
        }.map { appInstall -> AllatroAppInstall(currentAppInstall.userId, appInstall.data.id) }
    }

    /**
     * Re-reads the install from the server. The userId is kept from the argument, and only the id
     * is taken from the response.
     */
    override fun getAppInstall(appInstall: AllatroAppInstall): Single<AllatroAppInstall> {
        return prepareApiRequest { kcsbase.getAppInstall(appInstall.userId, appInstall.appInstallId)
        }.map{ appInstallResponse -> AllatroAppInstall(appInstall.userId, appInstallResponse.data.id)}
    }

    /**
     * The result keeps the server key id, the reservationId that was passed in and the
     * keyRetrievalUrl from the response attributes.
     */
    override fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo> {
        return prepareApiRequest {
            kcsbase.createNewKey(reservationId, createNewKeyRequest(appInstall, reservationId, locationId))
        }.map { keyResponse ->
            AllatroKeyCreationInfo(keyResponse.data.id, reservationId, keyResponse.data.attributes.keyRetrievalUrl)
        }
    }

    /**
     * ignoreElement drops the response, so the Completable only signals success or the error.
     */
    override fun activateKey(reservationId: String, keyId: String): Completable {
        return prepareApiRequest { this.kcsbase.activateKey(reservationId, keyId, "") }.ignoreElement()
    }

    /**
     * Builds a key request that links the app install id, one reservation Entity and a one-element
     * location array, each typed by its string.
     */
    private fun createNewKeyRequest(appInstall: AllatroAppInstall, reservationId: String, locationId: String): CreateNewKeyRequest {
        val createNewKeyRequest = CreateNewKeyRequest()
        val data = CreateKeyData().also {
            it.type = "key"
        }
        val attributes = KeyCreate().also {
            it.appInstallId = appInstall.appInstallId
            it.reservation = Entity().also { entity ->
                entity.id = reservationId
                entity.type = "reservation"
            }
            it.locations = arrayOf(Entity().also { entity ->
                entity.id = locationId
                entity.type = "location"
            })
        }
        data.attributes = attributes
        createNewKeyRequest.data = data

        return createNewKeyRequest
    }

    /**
     * Lists the user's keys for this reservation and install, keeps only those with status ACTIVE
     * or PENDING, and returns their ids. The result is an empty list when no key matches.
     */
    override fun getActiveKeyIds(reservationId: String, appInstall: AllatroAppInstall): Single<List<String>> {
        return prepareApiRequest {
            val keyList = kcsbase.listUserKeys(reservationId, appInstall.appInstallId, null, "")
            keyList.data
                .filter {
                    it.attributes.status == KeyStatus.ACTIVE || it.attributes.status == KeyStatus.PENDING
                }
                .map { it.id }
                .toList()
        }
    }

    /**
     * Errors from the delete call reach the Completable, and any response body is ignored.
     */
    override fun deleteAppInstall(appInstall: AllatroAppInstall): Completable {
        return prepareApiRequest { this.kcsbase.deleteAppInstall(appInstall.userId, appInstall.appInstallId) }.ignoreElement()
    }

    /**
     * Fetches the reservation with an empty include string. The Maybe emits folioDetailsUrl when
     * it is present and completes empty when it is null, while request errors still fail it.
     */
    override fun getFolioUrl(reservationId: String): Maybe<String> {
        return prepareApiRequest { this.kcsbase.getUserReservation(reservationId, "") }.flatMapMaybe { reservationResponse ->
            val folioUrl = reservationResponse.data.meta.folioDetailsUrl
            if(folioUrl != null) Maybe.just(folioUrl) else Maybe.empty()
        }
    }

    /**
     * Returns the TaskDetails from the server, and getTaskStatus can later be called with its task
     * id.
     */
    override fun startMobileCheckIn(reservationId: String): Single<TaskDetails> {
        return prepareApiRequest { return@prepareApiRequest this.kcsbase.checkinReservationByGuestAsynchronously(reservationId, "") }
    }

    /**
     * The check-out request is sent with no fields set.
     */
    override fun startMobileCheckOut(reservationId: String): Single<TaskDetails> {
        return prepareApiRequest {
            val request = AsyncCheckOutRequest()
            return@prepareApiRequest this.kcsbase.checkoutReservationByGuestAsynchronously(reservationId, request)
        }
    }

    /**
     * Logs each call so that repeated task polls can be followed in the log before the status is
     * fetched.
     */
    override fun getTaskStatus(taskId: String): Single<TaskDetails> {
        return prepareApiRequest {
            logger.info("Task $taskId state polling")
            return@prepareApiRequest this.kcsbase.getTaskStatus(taskId)
        }
    }

    /**
     * A null array gives an empty array. Otherwise only LocationData items are kept in their
     * original order, so "first location" elsewhere means the first one in the included array.
     */
    private fun getLocationData(list: Array<Parcelable>?): Array<LocationData> {
        return if(list == null) {
            arrayOf()
        } else {
            list.filterIsInstance<LocationData>().toTypedArray()
        }
    }

    /**
     * Same filtering as getLocationData, but for AffiliateData, with a null array giving an empty
     * array.
     */
    private fun getAffiliateData(list: Array<Parcelable>?): Array<AffiliateData> {
        return if(list == null) {
            arrayOf()
        } else {
            list.filterIsInstance<AffiliateData>().toTypedArray()
        }
    }

    /**
     * Passes the block and logger to safeSingleFromRunnable, then applies handleOutdatedToken with
     * the credentials provider. Every public method that reaches kcsbase goes through this path.
     */
    private fun <T> prepareApiRequest(runnable: () -> T): Single<T> {
        return safeSingleFromRunnable(logger, runnable)
            .handleOutdatedToken(logger, credentialsProvider)
    }

    /**
     * Only DORMAKABA ids go through normalizeReservationExternalId, and every other lock type
     * returns the id as is.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun normalizeExternalReservationIdIfNeeded(externalReservationId: String, lockType: AllatroLockType) : String {
        return if(lockType == AllatroLockType.DORMAKABA) {
            normalizeReservationExternalId(externalReservationId, logger)
        } else {
            externalReservationId
        }
    }

    /**
     * The include strings are passed as the include argument of the reservation calls.
     * getReservation uses only locations, while getReservations asks for locations and affiliate
     * together.
     */
    companion object {
        /**
         * PEM certificate request sent unchanged as certificateSigningRequest in every
         * createAppInstall call.
         */
        private const val CERTIFICATE_SIGNING_REQUEST = "-----BEGIN CERTIFICATE REQUEST-----\nMIICyTCCAbECAQAwgYMxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRQwEgYDVQQHEwtMb3MgQW5nZWxlczEOMAwGA1UEChMFS0VZUFIxHjAcBgNVBAsTFURldmljZSBBdXRoZW50aWNhdGlvbjEZMBcGA1UEAxMQMDBlMzgwNmM2NGI0MjA0ZDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMQKK9YO1KdJ6x+XD4i8lM5lRRYPBnPrSDDIhRw4gzVvnDtc/+kFgivzUYBbhBAC79A0HqvSIh2VmF1zNhJSjxnT40HPBqijpcnV2T7De/VoDzYVz6AM2ArpPBngol7ugHaN5+y7rPYV3Lm/twwsUD16GBjEAi22Jx+QFWasSHh4w+PQa0xheUJxaePW/w8oEepIFVrsDhCvS0ZTb81ZvTzlQb9gDLTfjOanU7kd49n1gvH+zQZShsXuOGtKgSFJBxbKOOBDKzcUwiqnVwu8eOKOkRX0Fl6YWTZ6LE8L46KREHUX2qs+R09U9xM/3DkTSw2fj+qBZmFx6IZ27Lc4YMECAwEAAaAAMA0GCSqGSIb3DQEBBQUAA4IBAQAG19dyoy5SmguzKyKcfWmGAwoNUucgGbZwtMpBTSqzwBF0r8ky2fKPeKAmcKRb6cggsdq++hFEQFXLxMN3QL0of/0z6mqJr++K1IsuHuwnjwSAjOiEr6qeqMHjhnq3BSHsiU2JOW2vsojtbN7j1e6WXYCvixb0bGXuAJ9mRYXnqIVQ79WHrfk+DNjachdeqYnaIrFiOIim6utQnCmLOtnRFtCRuDxKRaPoHsNF6C9MOxkq+eKvbTvvpfUcunHbB1F+6helgYlOcOvqxl1oSeugVv0V/0QV7CTcs20CrNtEg4PXJFjFB4XhxzNN6tpq/KnIxvzgW0iTpT+hnPDxQ8Oa\n-----END CERTIFICATE REQUEST-----"
        private const val INCLUDE_LOCATIONS = "locations"
        private const val INCLUDE_LOCATIONS_AFFILIATE = "locations,affiliate"
    }
}
