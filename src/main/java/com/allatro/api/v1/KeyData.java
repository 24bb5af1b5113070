package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A digital key resource, JSON type "key".
 */
public class KeyData extends ResourceData {
    @SerializedName("attributes")
    private Attributes attributes;

    public KeyData() {
    }

    KeyData(Parcel in) {
        super(in);
        if (in.readInt() == 1) {
            attributes = new Attributes();
            attributes.status = readEnum(in, KeyStatus.values());
            attributes.keyRetrievalUrl = in.readString();
        }
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(attributes == null ? 0 : 1);
        if (attributes != null) {
            writeEnum(out, attributes.status);
            out.writeString(attributes.keyRetrievalUrl);
        }
    }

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
