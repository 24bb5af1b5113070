package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the JSON:API resources that a response may include (locations, affiliates, keys and
 * location types): the id and type, parcelled before the subclass's attributes.
 */
public abstract class ResourceData implements Parcelable {
    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    protected ResourceData() {
    }

    protected ResourceData(Parcel in) {
        id = in.readString();
        type = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(type);
    }

    /** Reads an enum that writeEnum wrote; -1 stands for null. */
    static <E extends Enum<E>> E readEnum(Parcel in, E[] values) {
        int ordinal = in.readInt();
        return ordinal == -1 ? null : values[ordinal];
    }

    static void writeEnum(Parcel out, Enum<?> value) {
        out.writeInt(value == null ? -1 : value.ordinal());
    }
}
