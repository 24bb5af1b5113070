/*
 * Models a reservation as Gson reads it from a JSON:API response. The id, type and attributes come
 * from ResourceObject and Entity, and this class adds the relationships and meta objects.
 * Attributes carries the state, the external and confirmation ids, the check-in and check-out
 * instants, and the guest's names and e-mail. Relationships references the locations as a to-many
 * link and the affiliate as a to-one link. Every field is a plain mutable property that stays null
 * when the JSON lacks its key.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;
import org.threeten.bp.Instant;

/**
 * A reservation resource with its relationships and meta data.
 */
public class ReservationData extends ResourceObject<ReservationData.Attributes> {
    @SerializedName("relationships")
    private Relationships relationships;

    /**
     * Typed as ReservationMeta rather than the base Meta, so Gson reads the reservation-specific
     * meta fields; null when the resource has no meta object.
     */
    @SerializedName("meta")
    private ReservationMeta meta;

    public Relationships getRelationships() {
        return relationships;
    }

    public void setRelationships(Relationships relationships) {
        this.relationships = relationships;
    }

    public ReservationMeta getMeta() {
        return meta;
    }

    public void setMeta(ReservationMeta meta) {
        this.meta = meta;
    }

    /** The reservation's state, numbers, dates and guest. */
    public static class Attributes {
        /**
         * Gson maps the state string through ReservationState's SerializedName values, for example
         * pre_checked_in to PRE_CHECKED_IN; its default enum handling leaves the field null for a
         * string not listed there.
         */
        @SerializedName("state")
        private ReservationState state;

        @SerializedName("external_id")
        private String externalId;

        @SerializedName("confirmation_id")
        private String confirmationId;

        /**
         * Gson has no built-in adapter for ThreeTenBP's Instant, so the Gson instance that reads
         * these dates must have one registered.
         */
        @SerializedName("checkin_date")
        private Instant checkinDate;

        @SerializedName("checkout_date")
        private Instant checkoutDate;

        @SerializedName("first_name")
        private String firstName;

        @SerializedName("last_name")
        private String lastName;

        @SerializedName("middle_name")
        private String middleName;

        @SerializedName("email")
        private String email;

        public ReservationState getState() {
            return state;
        }

        public void setState(ReservationState state) {
            this.state = state;
        }

        public String getExternalId() {
            return externalId;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        public String getConfirmationId() {
            return confirmationId;
        }

        public void setConfirmationId(String confirmationId) {
            this.confirmationId = confirmationId;
        }

        public Instant getCheckinDate() {
            return checkinDate;
        }

        public void setCheckinDate(Instant checkinDate) {
            this.checkinDate = checkinDate;
        }

        public Instant getCheckoutDate() {
            return checkoutDate;
        }

        public void setCheckoutDate(Instant checkoutDate) {
            this.checkoutDate = checkoutDate;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getMiddleName() {
            return middleName;
        }

        public void setMiddleName(String middleName) {
            this.middleName = middleName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /** The locations and the affiliate the reservation belongs to. */
    public static class Relationships {
        /**
         * A to-many reference, so one reservation can point at several locations, while the
         * affiliate below is a single to-one reference.
         */
        @SerializedName("locations")
        private Entity.ToMany locations;

        @SerializedName("affiliate")
        private Entity.ToOne affiliate;

        public Entity.ToMany getLocations() {
            return locations;
        }

        public void setLocations(Entity.ToMany locations) {
            this.locations = locations;
        }

        public Entity.ToOne getAffiliate() {
            return affiliate;
        }

        public void setAffiliate(Entity.ToOne affiliate) {
            this.affiliate = affiliate;
        }
    }
}
