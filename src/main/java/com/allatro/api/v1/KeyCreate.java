/*
 * Forms the attributes of CreateKeyData; the app install goes as a bare id string, while the
 * reservation and locations go as Entity identifiers.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * What a new key is for: the app install, the reservation and the locations it opens.
 */
public class KeyCreate {
    @SerializedName("app_install_id")
    private String appInstallId;

    /**
     * An Entity sends only id and type, e.g. {"id": ..., "type": ...}, not the full reservation.
     */
    @SerializedName("reservation")
    private Entity reservation;

    /**
     * An array, so one key may list several locations.
     */
    @SerializedName("locations")
    private Entity[] locations;

    public String getAppInstallId() {
        return appInstallId;
    }

    public void setAppInstallId(String appInstallId) {
        this.appInstallId = appInstallId;
    }

    public Entity getReservation() {
        return reservation;
    }

    public void setReservation(Entity reservation) {
        this.reservation = reservation;
    }

    public Entity[] getLocations() {
        return locations;
    }

    public void setLocations(Entity[] locations) {
        this.locations = locations;
    }
}
