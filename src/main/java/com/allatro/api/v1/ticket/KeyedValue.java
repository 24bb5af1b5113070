/*
 * Holds one key and quantity pair of a keyed form value, read by Gson from key and quantity and
 * passed between Android components as a Parcelable. The Parcel constructor reads the key and then
 * the quantity, the same order writeToParcel writes them, so changing one side without the other
 * mismatches the fields. A quantity missing from the JSON stays at the int default of 0.
 */
package com.allatro.api.v1.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a keyed form value: an option's key and how many of it are asked for.
 */
public class KeyedValue implements Parcelable {
    @SerializedName("key")
    private String key;

    @SerializedName("quantity")
    private int quantity;

    public KeyedValue() {
    }

    KeyedValue(Parcel in) {
        key = in.readString();
        quantity = in.readInt();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        // For key "a" and quantity 2 this gives a=2, and a null key prints as null=2.
        return key + "=" + quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(quantity);
    }

    public static final Creator<KeyedValue> CREATOR = new Creator<KeyedValue>() {
        @Override
        public KeyedValue createFromParcel(Parcel in) {
            return new KeyedValue(in);
        }

        @Override
        public KeyedValue[] newArray(int size) {
            return new KeyedValue[size];
        }
    };
}
