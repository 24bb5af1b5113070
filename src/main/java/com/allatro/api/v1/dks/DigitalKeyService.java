package com.allatro.api.v1.dks;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Retrofit 1 interface of the digital-key service (DKS). Each call registers an app install with a
 * lock vendor's endpoint and answers with what the vendor's SDK needs to start.
 */
public interface DigitalKeyService {

    /**
     * Form-encoded, not JSON: the install id goes as app_install_id in the POST body. These
     * synchronous Retrofit 1 calls block the calling thread.
     */
    @FormUrlEncoded
    @POST("/assa_abloy/endpoints")
    AssaAbloyEndpointResponse registerAssaAbloyEndpoint(@Field("app_install_id") String appInstallId);

    @FormUrlEncoded
    @POST("/dormakaba/endpoints")
    DormakabaEndpointResponse registerDormakabaEndpoint(@Field("app_install_id") String appInstallId);
}
