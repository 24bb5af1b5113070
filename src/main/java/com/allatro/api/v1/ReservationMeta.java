/*
 * Holds reservation meta fields that Gson fills from JSON by their SerializedName keys, and moves
 * them across Android Parcels. The parcel constructor first lets Meta read its part, then reads
 * the local fields. writeToParcel writes them in that same sequence, and the two must stay in step
 * because a Parcel is read strictly in order. The flags are boxed Booleans written with
 * writeValue, so a missing flag stays null after a round trip instead of turning false.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * <h3>The reservation (<strong>reservation</strong>) meta data.</h3>
 */
public class ReservationMeta extends Meta implements Parcelable {

    /**
     * Filled from folio_details_url; null when the JSON lacks the key.
     */
    @SerializedName("folio_details_url")
    private String folioDetailsUrl;

    @SerializedName("reservation_details_url")
    private String reservationDetailsUrl;

    /**
     * A Boolean wrapper, so null means the server did not send the flag. This is distinct from
     * false, and callers must check for null before unboxing.
     */
    @SerializedName("can_check_in")
    private Boolean canCheckIn;

    @SerializedName("can_check_out")
    private Boolean canCheckOut;

    @SerializedName("is_due_in")
    private Boolean isDueIn;

    @SerializedName("is_due_out")
    private Boolean isDueOut;

    @SerializedName("is_assigned")
    private Boolean isAssigned;

    @SerializedName("folio_api_enabled")
    private Boolean folioApiEnabled;

    /**
     * Gson can build instances through this no-args constructor, leaving every field null until a
     * matching key is read.
     */
    public ReservationMeta() {
        super();
    }

    /**
     * Package-private and reached through CREATOR. super(in) must run first because Meta's values
     * sit at the front of the parcel.
     */
    ReservationMeta(Parcel in) {
        super(in);
        // Reads the two strings, then the six flags, matching the write order in writeToParcel.
        this.folioDetailsUrl = in.readString();
        this.reservationDetailsUrl = in.readString();
        // readValue restores the boxed Boolean or null; the class loader argument is needed by the
        // readValue signature.
        this.canCheckIn = (Boolean) in.readValue(getClass().getClassLoader());
        this.canCheckOut = (Boolean) in.readValue(getClass().getClassLoader());
        this.isDueIn = (Boolean) in.readValue(getClass().getClassLoader());
        this.isDueOut = (Boolean) in.readValue(getClass().getClassLoader());
        this.isAssigned = (Boolean) in.readValue(getClass().getClassLoader());
        this.folioApiEnabled = (Boolean) in.readValue(getClass().getClassLoader());
    }

    public String getFolioDetailsUrl() {
        return folioDetailsUrl;
    }

    public void setFolioDetailsUrl(String folioDetailsUrl) {
        this.folioDetailsUrl = folioDetailsUrl;
    }

    public String getReservationDetailsUrl() {
        return reservationDetailsUrl;
    }

    public void setReservationDetailsUrl(String reservationDetailsUrl) {
        this.reservationDetailsUrl = reservationDetailsUrl;
    }

    public Boolean getCanCheckIn() {
        return canCheckIn;
    }

    public void setCanCheckIn(Boolean canCheckIn) {
        this.canCheckIn = canCheckIn;
    }

    public Boolean getCanCheckOut() {
        return canCheckOut;
    }

    public void setCanCheckOut(Boolean canCheckOut) {
        this.canCheckOut = canCheckOut;
    }

    public Boolean getIsDueIn() {
        return isDueIn;
    }

    public void setIsDueIn(Boolean isDueIn) {
        this.isDueIn = isDueIn;
    }

    public Boolean getIsDueOut() {
        return isDueOut;
    }

    public void setIsDueOut(Boolean isDueOut) {
        this.isDueOut = isDueOut;
    }

    public Boolean getIsAssigned() {
        return isAssigned;
    }

    public void setIsAssigned(Boolean isAssigned) {
        this.isAssigned = isAssigned;
    }

    public Boolean getFolioApiEnabled() {
        return folioApiEnabled;
    }

    public void setFolioApiEnabled(Boolean folioApiEnabled) {
        this.folioApiEnabled = folioApiEnabled;
    }

    @Override
    public String toString() {
        // Prints each field quoted, then nests Meta's own toString under @parent.
        return "ReservationMeta: {\n  folioDetailsUrl=\"" + folioDetailsUrl + "\",\n  reservationDetailsUrl=\"" + reservationDetailsUrl
                + "\",\n  canCheckIn=\"" + canCheckIn + "\",\n  canCheckOut=\"" + canCheckOut + "\",\n  isDueIn=\"" + isDueIn
                + "\",\n  isDueOut=\"" + isDueOut + "\",\n  isAssigned=\"" + isAssigned + "\",\n  folioApiEnabled=\"" + folioApiEnabled
                + "\",\n  @parent = " + super.toString() + "\n}";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Meta's fields are written first, matching the super(in) call at the start of the parcel
        // constructor.
        super.writeToParcel(out, flags);
        out.writeString(folioDetailsUrl);
        out.writeString(reservationDetailsUrl);
        // writeValue tags each value with its type, so a null flag is written and later read back
        // as null.
        out.writeValue(canCheckIn);
        out.writeValue(canCheckOut);
        out.writeValue(isDueIn);
        out.writeValue(isDueOut);
        out.writeValue(isAssigned);
        out.writeValue(folioApiEnabled);
    }

    /**
     * Android locates this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ReservationMeta> CREATOR = new Parcelable.Creator<ReservationMeta>() {
        public ReservationMeta createFromParcel(Parcel in) {
            return new ReservationMeta(in);
        }

        public ReservationMeta[] newArray(int size) {
            return new ReservationMeta[size];
        }
    };
}
