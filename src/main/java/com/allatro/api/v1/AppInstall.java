/*
 * Holds the fields of an app install under the server's JSON names, and serves as the attributes
 * of both the creation request and the server's reply.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Attributes of an app install: the device, its push registration and its signing request.
 */
public class AppInstall {
    /**
     * With AppInstallPlatform's one constant this field is written as "android".
     */
    @SerializedName("device_type")
    private AppInstallPlatform deviceType;

    @SerializedName("application_id")
    private String applicationId;

    @SerializedName("certificate_signing_request")
    private String certificateSigningRequest;

    @SerializedName("message_platform")
    private PushMessagePlatform messagePlatform;

    /**
     * The device's registration id on messagePlatform; AppInstallUpdate sends the same JSON name
     * to change it.
     */
    @SerializedName("message_platform_id")
    private String messagePlatformId;

    /**
     * Boxed, so a missing is_hidden stays null, unlike false.
     */
    @SerializedName("is_hidden")
    private Boolean isHidden;

    public AppInstallPlatform getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(AppInstallPlatform deviceType) {
        this.deviceType = deviceType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getCertificateSigningRequest() {
        return certificateSigningRequest;
    }

    public void setCertificateSigningRequest(String certificateSigningRequest) {
        this.certificateSigningRequest = certificateSigningRequest;
    }

    public PushMessagePlatform getMessagePlatform() {
        return messagePlatform;
    }

    public void setMessagePlatform(PushMessagePlatform messagePlatform) {
        this.messagePlatform = messagePlatform;
    }

    public String getMessagePlatformId() {
        return messagePlatformId;
    }

    public void setMessagePlatformId(String messagePlatformId) {
        this.messagePlatformId = messagePlatformId;
    }

    /**
     * Returns the boxed value; unboxing a null into a boolean throws NullPointerException, so
     * callers check for null first.
     */
    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }
}
