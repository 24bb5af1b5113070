/*
 * Holds a work order's text, read by Gson from the text key and parceled as a single string so it
 * can pass between Android components. Only Gson and the Parcel constructor set the text, because
 * the class has no setter.
 */
package com.allatro.api.v1.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The text of a work order.
 */
public class WorkOrderBody implements Parcelable {
    @SerializedName("text")
    private String text;

    public WorkOrderBody() {
    }

    WorkOrderBody(Parcel in) {
        text = in.readString();
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // String concatenation turns a null text into text="null" here.
        return "WorkOrderBody: {text=\"" + text + "\"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Creator<WorkOrderBody> CREATOR = new Creator<WorkOrderBody>() {
        @Override
        public WorkOrderBody createFromParcel(Parcel in) {
            return new WorkOrderBody(in);
        }

        @Override
        public WorkOrderBody[] newArray(int size) {
            return new WorkOrderBody[size];
        }
    };
}
