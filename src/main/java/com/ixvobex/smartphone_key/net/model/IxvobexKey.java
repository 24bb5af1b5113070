/*
 * Holds one lock key record and carries it between Android components as a Parcelable. Fields are
 * filled by the constructors or by the parcel constructor. getSpecialAreas lazily turns the
 * comma-separated specialAreas text into a cached list of integers, and getDecodedKey turns the
 * Base64 key text into raw bytes. writeToParcel and the parcel constructor must use the same field
 * order, and that order includes the cached list.
 */
package com.ixvobex.smartphone_key.net.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IxvobexKey implements Parcelable {
    private int id;
    private String name;
    private String key;
    private String specialAreas;
    private int reservationId;
    private Date creationDate;

    /**
     * Cache filled by getSpecialAreas. It stays null or empty until then, and an empty cache is
     * rebuilt on every call.
     */
    private List<Integer> specialAreasList;

    public IxvobexKey() {
    }

    public IxvobexKey(int id, String name, String key, String specialAreas, int reservationId, Date
            creationDate) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.specialAreas = specialAreas;
        this.reservationId = reservationId;
        this.creationDate = creationDate;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with key before name; changing
     * the order on either side shifts every later value.
     */
    protected IxvobexKey(Parcel in) {
        id = in.readInt();
        key = in.readString();
        name = in.readString();
        specialAreas = in.readString();
        reservationId = in.readInt();
        creationDate = new Date(in.readLong());

        // readList appends into the list it is given, so the list is created first.
        specialAreasList = new ArrayList<>();
        in.readList(specialAreasList, Integer.class.getClassLoader());
    }

    public static final Creator<IxvobexKey> CREATOR = new Creator<IxvobexKey>() {
        @Override
        public IxvobexKey createFromParcel(Parcel in) {
            return new IxvobexKey(in);
        }

        @Override
        public IxvobexKey[] newArray(int size) {
            return new IxvobexKey[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getLockName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public List<Integer> getSpecialAreas() {

        if (specialAreasList == null || specialAreasList.size() == 0) {
            specialAreasList = new ArrayList<>();
            if (specialAreas != null && !specialAreas.isEmpty()) {
                // For example " 3, 7,x" gives [3, 7] and logs an error for "x"; entries that fail
                // to parse are dropped and do not stop the loop.
                String[] splitPermissions = specialAreas.split(",");
                for (String id : splitPermissions) {
                    try {
                        int permissionValue = Integer.parseInt(id.trim());
                        specialAreasList.add(permissionValue);
                    } catch (NumberFormatException e) {
                        Log.e("IxvobexKey", "Invalid param in special areas: " + id);
                    }
                }
            }
        }

        return specialAreasList;
    }

    public int getReservationId () {
        return reservationId;
    }

    public Date getCreationDate () {
        return creationDate;
    }

    public byte[] getDecodedKey() {
        // Base64.decode throws IllegalArgumentException when key is not valid Base64.
        return Base64.decode(key, Base64.DEFAULT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(specialAreas);
        dest.writeInt(reservationId);
        // creationDate must be non-null here, because its millisecond time is written and rebuilt
        // into a Date on read.
        dest.writeLong(creationDate.getTime());

        dest.writeList(specialAreasList);
    }
}
