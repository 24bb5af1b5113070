/*
 * Declares a Retrofit 1 REST interface for the v1 API, covering affiliates, locations,
 * reservations, keys, app installs and devices. A RestAdapter turns each method into a blocking
 * HTTP call. The verb and relative path come from the annotation, and @Path arguments fill the
 * braces. @Query arguments are appended to the query string and @Body arguments are serialized by
 * the adapter's converter. The reply is converted to the return type, and a network failure or
 * non-2xx status surfaces as a RetrofitError. The methods share no state, but some flows span
 * calls, such as an asynchronous check-in or check-out followed by polling the task endpoint.
 */
package com.allatro.api.v1;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface Kcsbase {
    /**
     * Base address; each annotated path below is relative to it, so the paths start with a slash
     * and leave out the version segment this value already carries.
     */
    String DEFAULT_URL = "https://api.green.sample-host.example/v1";

    @GET("/me")
    UserResponse me();

    // Affiliates
    @GET("/affiliates")
    AffiliateList listOfAffiliates(
            @Query("order") String sorting,
            @Query("count") Integer count,
            @Query("page") String page,
            @Query("short_name") String shortName,
            @Query("account_code") String accountCode
    );

    /**
     * Creates an affiliate. The same AffiliateDetails type is used for the request body and the
     * converted reply.
     */
    @POST("/affiliates")
    AffiliateDetails createNewAffiliate(@Body() AffiliateDetails affiliateDetails);

    @GET("/affiliates/{id}")
    AffiliateDetails affiliateDetails(@Path("id") String id);

    /**
     * PATCH sends the whole serialized object. Whether fields left null are written depends on the
     * converter's settings, not on this interface.
     */
    @PATCH("/affiliates/{id}")
    AffiliateDetails updateAffiliate(@Path("id") String id, @Body() AffiliateDetails affiliateDetails);

    /**
     * Returns the raw retrofit Response, so no converter runs on the reply body; callers read the
     * status and headers from it.
     */
    @DELETE("/affiliates/{id}")
    Response deleteAffiliate(@Path("id") String id);

    /**
     * The include parameter is written into the path template, so every call asks for permission
     * groups and callers cannot turn that off.
     */
    @GET("/affiliates/{id}/user_permissions?include=permission_group")
    AffiliatePermissionsResponse getAffiliatePermissions(@Path("id") String id);

    /**
     * Events are only addressable under an affiliate here; the method takes no paging parameters,
     * unlike the affiliate and device lists.
     */
    @GET("/affiliates/{id}/events")
    EventsList getEvents(@Path("id") String id);

    /**
     * The Boolean is sent as "true" or "false" through String.valueOf. Like the other query
     * arguments, a null value is left out of the URL.
     */
    @GET("/affiliates/{id}/devices")
    DeviceList getAffiliateDevices(
            @Path("id") String id,
            @Query("count") Integer count,
            @Query("page") String page,
            @Query("show_hidden") Boolean hidden,
            @Query("device_type") String deviceType);


    // Locations

    @GET("/affiliates/{id}/locations")
    LocationList listLocations(@Path("id") String id, @Query("name") String name);

    /**
     * Same path as listLocations, but it filters on external_id instead of name, so a lookup by an
     * outside reference needs no name.
     */
    @GET("/affiliates/{affiliate_id}/locations")
    LocationList findLocationsByExternalId(@Path("affiliate_id") String affiliateId, @Query("external_id") String externalId);

    /**
     * The path names the location inside its affiliate, so both ids must match on the server side.
     */
    @GET("/affiliates/{id}/locations/{location}")
    LocationDetails locationDetails(@Path("id") String id, @Path("location") String location);

    /**
     * Creates a location under the affiliate given in the path.
     */
    @POST("/affiliates/{id}/locations")
    LocationDetails createLocation(@Path("id") String id, @Body() LocationDetails locationDetails);

    /**
     * Updates the location named in the path; both ids are path segments.
     */
    @PATCH("/affiliates/{id}/locations/{location}")
    LocationDetails updateLocation(@Path("id") String id, @Path("location") String location, @Body() LocationDetails locationDetails);

    /**
     * Deletes the location and returns the raw Response, with no converted body.
     */
    @DELETE("/affiliates/{id}/locations/{location}")
    Response deleteLocation(@Path("id") String id, @Path("location") String location);

    // Location Types

    @GET("/affiliates/{id}/location_types")
    LocationTypesListResponse getLocationTypes(@Path("id") String id);

    /**
     * Creation takes a LocationTypeCreate body but returns the same details type as
     * getLocationType.
     */
    @POST("/affiliates/{id}/location_types")
    LocationTypeDetailsResponse createLocationType(@Path("id") String id, @Body LocationTypeCreate newLocationType);

    /**
     * The location path segment here carries a location type id, not a location id.
     */
    @GET("/affiliates/{id}/location_types/{location}")
    LocationTypeDetailsResponse getLocationType(@Path("id") String id, @Path("location") String locationTypeId);

    /**
     * Same resource as getLocationType, with include=affiliate fixed in the template; it is a
     * separate method because the reply converts to a different type.
     */
    @GET("/affiliates/{id}/location_types/{location}?include=affiliate")
    LocationTypeWithAffiliateResponse getLocationTypeIncludingAffiliate(@Path("id") String id, @Path("location") String locationTypeId);

    // Reservations

    @POST("/affiliates/{affiliate_id}/reservations")
    ReservationDetails createReservation(@Path("affiliate_id") String affiliateId, @Body() ReservationDetails reservationDetails);

    /**
     * The include string is passed through as given. For example, a null include drops the
     * parameter entirely, and the reply then carries no side-loaded data.
     */
    @GET("/affiliates/{affiliate_id}/reservations/{reservation_id}")
    ReservationDetails reservationDetails(
            @Path("affiliate_id") String affiliateId,
            @Path("reservation_id") String reservationId,
            @Query("include") String include
    );

    /**
     * Updates a reservation in place with a PATCH of the serialized ReservationDetails.
     */
    @PATCH("/affiliates/{affiliate_id}/reservations/{reservation_id}")
    ReservationDetails updateReservation(@Path("affiliate_id") String affiliateId, @Path("reservation_id") String reservationId, @Body() ReservationDetails reservationDetails);

    /**
     * Deletes the reservation; the reply is the raw Response.
     */
    @DELETE("/affiliates/{affiliate_id}/reservations/{reservation_id}")
    Response deleteReservation(@Path("affiliate_id") String affiliateId, @Path("reservation_id") String reservationId);

    /**
     * The state query value is produced by String.valueOf on the enum, not by any Gson name
     * mapping, so its toString decides the text sent.
     */
    @GET("/affiliates/{affiliate_id}/reservations")
    ReservationList listAffiliateReservations(
            @Path("affiliate_id") String affiliateId,
            @Query("external_id") String externalId,
            @Query("state") ReservationState reservationStates,
            @Query("include") String include
    );

    /**
     * The action is chosen by the last path segment. Callers still pass a String, which the
     * converter serializes as the request body.
     */
    @PUT("/affiliates/{affiliate_id}/reservations/{reservation_id}/reserve")
    ReservationDetails reserveReservation(
            @Path("affiliate_id") String affiliateId,
            @Path("reservation_id") String reservationId,
            @Body() String notUsed
    );

    /**
     * Same shape as reserveReservation, with check_in as the action segment.
     */
    @PUT("/affiliates/{affiliate_id}/reservations/{reservation_id}/check_in")
    ReservationDetails checkinReservation(
            @Path("affiliate_id") String affiliateId,
            @Path("reservation_id") String reservationId,
            @Body() String notUsed
    );

    /**
     * Same shape as reserveReservation, with check_out as the action segment.
     */
    @PUT("/affiliates/{affiliate_id}/reservations/{reservation_id}/check_out")
    ReservationDetails checkoutReservation(
            @Path("affiliate_id") String affiliateId,
            @Path("reservation_id") String reservationId,
            @Body() String notUsed
    );

    /**
     * Same shape as reserveReservation, with cancel as the action segment.
     */
    @PUT("/affiliates/{affiliate_id}/reservations/{reservation_id}/cancel")
    ReservationDetails cancelReservation(
            @Path("affiliate_id") String affiliateId,
            @Path("reservation_id") String reservationId,
            @Body() String notUsed
    );

    /**
     * Same shape as reserveReservation, with archive as the action segment.
     */
    @PUT("/affiliates/{affiliate_id}/reservations/{reservation_id}/archive")
    ReservationDetails archiveReservation(
            @Path("affiliate_id") String affiliateId,
            @Path("reservation_id") String reservationId,
            @Body() String notUsed
    );

    // Permission groups

    @POST("/affiliates/{id}/permission_groups")
    PermissionGroupResponse createPermissionGroup(@Path("id") String affiliateId, @Body() PermissionGroupResponse permissionGroupResponse);

    // Invitations

    @POST("/affiliates/{affiliate_id}/reservations/{reservation_id}/invitations")
    InvitationDetails inviteGuest(
            @Path("affiliate_id") String affiliateId,
            @Path("reservation_id") String reservationId,
            @Body() InvitationDetails invitationDetails
    );

    /**
     * Sits at the API root instead of under an affiliate or user, so the request body alone
     * identifies the invitation.
     */
    @POST("/accept_invitation")
    AcceptInvitationResponse acceptInvitationCode(@Body() AcceptInvitationRequest acceptInvitationRequest);

    // App Installs

    @GET("/users/{user_id}/app_installs/{app_install_id}")
    AppInstallResponse getAppInstall(@Path("user_id") String userId, @Path("app_install_id") String appInstallId);

    /**
     * Creation and update use different request types, CreateAppInstallRequest and
     * AppInstallUpdateRequest, but both return AppInstallResponse.
     */
    @POST("/users/{user_id}/app_installs")
    AppInstallResponse createAppInstall(@Path("user_id") String userId, @Body() CreateAppInstallRequest appInstallRequest);

    /**
     * Updates the app install named by both the user id and the app install id.
     */
    @PATCH("/users/{user_id}/app_installs/{app_install_id}")
    AppInstallResponse updateAppInstall(@Path("user_id") String userId, @Path("app_install_id") String appInstallId, @Body() AppInstallUpdateRequest appInstallRequest);

    /**
     * Deletes the app install and returns the raw Response.
     */
    @DELETE("/users/{user_id}/app_installs/{app_install_id}")
    Response deleteAppInstall(@Path("user_id") String userId, @Path("app_install_id") String appInstallId);

    // User Reservations

    @GET("/reservations/{reservation_id}")
    ReservationDetailsWithGenericInformation getUserReservation(
            @Path("reservation_id") String reservationId,
            @Query("include") String include
    );

    /**
     * Lists all of the caller's reservations. The active and archived variants below use the same
     * reply type and include handling.
     */
    @GET("/reservations")
    ReservationListWithGenericInformation listUserReservations(
            @Query("include") String include
    );

    /**
     * Lists only the reservations under the active path.
     */
    @GET("/reservations/active")
    ReservationListWithGenericInformation listActiveReservations(
            @Query("include") String include
    );

    /**
     * Lists only the reservations under the archived path.
     */
    @GET("/reservations/archived")
    ReservationListWithGenericInformation listArchivedReservations(
            @Query("include") String include
    );

    /**
     * Guest-side action without an affiliate in the path; the String argument is still sent as the
     * body.
     */
    @PUT("/reservations/{reservation_id}/check_in")
    ReservationDetails checkinReservationByGuest(@Path("reservation_id") String reservationId, @Body() String notUsed);

    /**
     * The pre_check_in segment is a separate action from check_in; the reply is the same
     * ReservationDetails.
     */
    @PUT("/reservations/{reservation_id}/pre_check_in")
    ReservationDetails precheckinReservationByGuest(@Path("reservation_id") String reservationId, @Body() String notUsed);

    /**
     * Returns TaskDetails instead of the reservation. The outcome is read later through
     * getTaskStatus, for example until the task reports ready.
     */
    @PUT("/reservations/{reservation_id}/async_check_in")
    TaskDetails checkinReservationByGuestAsynchronously(@Path("reservation_id") String reservationId, @Body() String notUsed);

    /**
     * Guest-side synchronous check-out; the reply is the updated reservation.
     */
    @PUT("/reservations/{reservation_id}/check_out")
    ReservationDetails checkoutReservationByGuest(@Path("reservation_id") String reservationId, @Body() String notUsed);

    /**
     * Unlike the other guest actions, the body is a typed AsyncCheckOutRequest. The reply is a
     * task to poll, as with the asynchronous check-in.
     */
    @PUT("/reservations/{reservation_id}/async_check_out")
    TaskDetails checkoutReservationByGuestAsynchronously(@Path("reservation_id") String reservationId, @Body() AsyncCheckOutRequest notUsed);

    /**
     * The include list is fixed in the template, so the imported reservation always comes back
     * with those related records attached.
     */
    @POST("/reservations/import?include=affiliate,locations,locations.location_type,keys")
    ReservationDetailsWithGenericInformation importReservation(@Body() ImportReservationRequest importReservationRequest);

    /**
     * Uses the same fixed include list as importReservation, but the reply converts to
     * LoyaltyImportResult instead of a single reservation.
     */
    @POST("/reservations/loyalty_import?include=affiliate,locations,locations.location_type,keys")
    LoyaltyImportResult importReservationByLoyaltyNumber(@Body() LoyaltyImportReservationRequest importReservationRequest);

    // Task

    @GET("/tasks/{task_id}")
    TaskDetails getTaskStatus(@Path("task_id") String taskId);

    // Keys

    @GET("/reservations/{reservation_id}/keys")
    KeyList listUserKeys(
            @Path("reservation_id") String reservationId,
            @Query("app_install_id") String appInstallId,
            @Query("status") KeyStatus status,
            @Query("include") String include
    );

    /**
     * Sends both an include query parameter and a KeysCreationRequest body, and returns a KeyList.
     * createNewKey below returns a single key instead.
     */
    @POST("/reservations/{reservation_id}/create_keys")
    KeyList createReservationKeys(
            @Path("reservation_id") String reservationId,
            @Query("include") String include,
            @Body() KeysCreationRequest keysCreationRequest
    );

    /**
     * Creates one key from a CreateNewKeyRequest body and returns it as a KeyResponse.
     */
    @POST("/reservations/{reservation_id}/keys")
    KeyResponse createNewKey(@Path("reservation_id") String reservationId, @Body() CreateNewKeyRequest newKeyRequest);

    /**
     * Key actions follow the reservation action pattern: the final segment picks activate, rotate
     * or revoke, and a String body is required.
     */
    @PUT("/reservations/{reservation_id}/keys/{key_id}/activate")
    KeyResponse activateKey(
            @Path("reservation_id") String reservationId,
            @Path("key_id") String keyId,
            @Body() String notUsed
    );

    /**
     * Same shape as activateKey, with rotate as the action segment.
     */
    @PUT("/reservations/{reservation_id}/keys/{key_id}/rotate")
    KeyResponse rotateKey(
            @Path("reservation_id") String reservationId,
            @Path("key_id") String keyId,
            @Body() String notUsed
    );

    /**
     * Same shape as activateKey, with revoke as the action segment.
     */
    @PUT("/reservations/{reservation_id}/keys/{key_id}/revoke")
    KeyResponse revokeKey(
            @Path("reservation_id") String reservationId,
            @Path("key_id") String keyId,
            @Body() String notUsed
    );

    // Devices

    @GET("/devices")
    DeviceList filterDevices(
            @Query("serial") String serial,
            @Query("device_type") String deviceType,
            @Query("show_hidden") Boolean hidden
    );

    @GET("/devices/search/{query}")
    DeviceList searchDevices(
            @Path("query") String query,
            @Query("show_hidden") Boolean hidden
    );

    /**
     * Fetches a single device by id.
     */
    @GET("/devices/{id}")
    DeviceDetails deviceDetails(@Path("id") String id);

    /**
     * Same device as deviceDetails, with include=location fixed, so the reply converts to
     * DeviceWithLocation.
     */
    @GET("/devices/{id}?include=location")
    DeviceWithLocation deviceDetailsWithLocation(@Path("id") String id);

    /**
     * Creates a device from a CreateDeviceRequest body.
     */
    @POST("/devices")
    DeviceDetails createDevice(@Body() CreateDeviceRequest createDeviceRequest);

    /**
     * PATCH reuses CreateDeviceRequest, so updates and creation share one body type.
     */
    @PATCH("/devices/{id}")
    DeviceDetails updateDevice(@Path("id") String id, @Body() CreateDeviceRequest createDeviceRequest);

    /**
     * Deletes the device and returns the raw Response.
     */
    @DELETE("/devices/{id}")
    Response deleteDevice(@Path("id") String id);

    /**
     * bind and assign both take an UpdateDeviceBinding body, while their reverses unbind and
     * unassign take only a String body.
     */
    @PUT("/devices/{id}/bind")
    MetaResponse bindDevice(@Path("id") String id, @Body() UpdateDeviceBinding updateDeviceBinding);

    /**
     * Reverse of bindDevice; the String argument is still sent as the body.
     */
    @PUT("/devices/{id}/unbind")
    MetaResponse unbindDevice(@Path("id") String id, @Body() String notUsed);

    /**
     * Takes the same UpdateDeviceBinding body as bindDevice but targets the assign action segment.
     */
    @PUT("/devices/{id}/assign")
    MetaResponse assignDevice(@Path("id") String id, @Body() UpdateDeviceBinding updateDeviceBinding);

    /**
     * Reverse of assignDevice; the String argument is still sent as the body.
     */
    @PUT("/devices/{id}/unassign")
    MetaResponse unassignDevice(@Path("id") String id, @Body() String notUsed);

    /**
     * A null service type omits the query parameter; with a value, it is sent under
     * service_credential_type.
     */
    @GET("/devices/{id}/service_credentials")
    ServiceCredentialsList serviceCredentials(@Path("id") String id, @Query("service_credential_type") String service);

    /**
     * Registers credentials for the device from a ServiceCredentialsRequest body.
     */
    @POST("/devices/{id}/service_credentials")
    ServiceCredentialsDetails registerCredentials(@Path("id") String id, @Body() ServiceCredentialsRequest serviceCredentialsRequest);

    /**
     * Deletes one credential by its id under the device path and returns the raw Response.
     */
    @DELETE("/devices/{id}/service_credentials/{credentials}")
    Response removeServiceCredentials(@Path("id") String id, @Path("credentials") String credentialsId);
}
