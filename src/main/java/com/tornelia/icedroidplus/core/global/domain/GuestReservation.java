/*
 * Carries a reservation number and a last name across a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, and Android uses CREATOR to rebuild the object.
 */
package com.tornelia.icedroidplus.core.global.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reservation handed to the app at its start (extra "guestReservation"); the session is then
 * opened for that guest.
 */
public class GuestReservation implements Parcelable {
    public String reservationNumber;
    public String lastName;

    public GuestReservation(String reservationNumber, String lastName) {
        this.reservationNumber = reservationNumber;
        this.lastName = lastName;
    }

    /**
     * Reads in the order writeToParcel writes, reservation number then last name; changing only
     * one side would swap the fields.
     */
    protected GuestReservation(Parcel in) {
        reservationNumber = in.readString();
        lastName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reservationNumber);
        dest.writeString(lastName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so 0.
        return 0;
    }

    public static final Creator<GuestReservation> CREATOR = new Creator<GuestReservation>() {
        @Override
        public GuestReservation createFromParcel(Parcel in) {
            return new GuestReservation(in);
        }

        @Override
        public GuestReservation[] newArray(int size) {
            return new GuestReservation[size];
        }
    };
}
