/*
 * Gives the affiliate resource the JSON names of its attributes and a Parcelable form, so a parsed
 * hotel can be passed through a Parcel.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An affiliate (hotel) resource, JSON type "affiliate".
 */
public class AffiliateData extends ResourceData<AffiliateData.Attributes> {

    public AffiliateData() {
    }

    AffiliateData(Parcel in) {
        super(in);
    }

    /**
     * Reads name, then city: a Parcel is read in the order it was written, so this must follow
     * writeAttributes or the two values swap.
     */
    @Override
    Attributes readAttributes(Parcel in) {
        Attributes attributes = new Attributes();
        attributes.name = in.readString();
        attributes.city = in.readString();
        return attributes;
    }

    @Override
    void writeAttributes(Parcel out, Attributes attributes) {
        out.writeString(attributes.name);
        out.writeString(attributes.city);
    }

    /**
     * Android looks up this static field by name to rebuild an AffiliateData; newArray only sizes
     * an array of nulls.
     */
    public static final Parcelable.Creator<AffiliateData> CREATOR = new Parcelable.Creator<AffiliateData>() {
        public AffiliateData createFromParcel(Parcel in) {
            return new AffiliateData(in);
        }

        public AffiliateData[] newArray(int size) {
            return new AffiliateData[size];
        }
    };

    /** The hotel's name and city. */
    public static class Attributes {
        @SerializedName("name")
        private String name;

        @SerializedName("city")
        private String city;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }
}
