/*
 * Gives the key resource the JSON names of its attributes and a Parcelable form; status goes
 * through the inherited enum helpers, the retrieval URL as a plain string.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A digital key resource, JSON type "key".
 */
public class KeyData extends ResourceData<KeyData.Attributes> {

    public KeyData() {
    }

    KeyData(Parcel in) {
        super(in);
    }

    /**
     * Reads status before the URL, the order writeAttributes uses, since a Parcel is read in
     * sequence.
     */
    @Override
    Attributes readAttributes(Parcel in) {
        Attributes attributes = new Attributes();
        // KeyStatus.values() gives readEnum the constants it may return.
        attributes.status = readEnum(in, KeyStatus.values());
        attributes.keyRetrievalUrl = in.readString();
        return attributes;
    }

    @Override
    void writeAttributes(Parcel out, Attributes attributes) {
        writeEnum(out, attributes.status);
        out.writeString(attributes.keyRetrievalUrl);
    }

    /**
     * Android looks up this field by name when it unparcels a KeyData.
     */
    public static final Parcelable.Creator<KeyData> CREATOR = new Parcelable.Creator<KeyData>() {
        public KeyData createFromParcel(Parcel in) {
            return new KeyData(in);
        }

        public KeyData[] newArray(int size) {
            return new KeyData[size];
        }
    };

    /** The key's status and where its key material is fetched from. */
    public static class Attributes {
        /**
         * Gson maps "pending", "active" and "revoked" to the KeyStatus constants.
         */
        @SerializedName("status")
        private KeyStatus status;

        @SerializedName("key_retrieval_url")
        private String keyRetrievalUrl;

        public KeyStatus getStatus() {
            return status;
        }

        public void setStatus(KeyStatus status) {
            this.status = status;
        }

        public String getKeyRetrievalUrl() {
            return keyRetrievalUrl;
        }

        public void setKeyRetrievalUrl(String keyRetrievalUrl) {
            this.keyRetrievalUrl = keyRetrievalUrl;
        }
    }
}
