/*
 * Holds the state of a server task, as returned for asynchronous check-in and check-out, and moves
 * it across Android Parcels. The status enum is parcelled as its ordinal, with -1 marking null,
 * and the three flags as ints 1 or 0. The constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Task implements Parcelable {

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private TaskState status;

    /**
     * A primitive boolean, so a response without this key leaves it false rather than null.
     */
    @SerializedName("ready")
    private boolean ready;

    @SerializedName("successful")
    private boolean successful;

    @SerializedName("failed")
    private boolean failed;

    /**
     * Filled from status_url; null when the JSON lacks the key.
     */
    @SerializedName("status_url")
    private String statusUrl;

    public Task() {
        super();
    }

    Task(Parcel in) {
        this.name = in.readString();
        int statusOrdinal = in.readInt();
        // Maps the ordinal back to a constant. For example, 0 gives TaskState.values()[0], and -1
        // gives null. Reordering TaskState constants changes what a written ordinal means.
        this.status = statusOrdinal != -1 ? TaskState.values()[statusOrdinal] : null;
        // Only 1 reads as true, matching the 1 or 0 written in writeToParcel.
        this.ready = in.readInt() == 1;
        this.successful = in.readInt() == 1;
        this.failed = in.readInt() == 1;
        this.statusUrl = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaskState getStatus() {
        return status;
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean getSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    @Override
    public String toString() {
        // Quotes every field, including the booleans and the status enum's toString.
        return "Task: {\n" +
                "  name=\"" + name + "\",\n"
                + "  status=\"" + status + "\",\n"
                + "  ready=\"" + ready + "\",\n"
                + "  successful=\"" + successful + "\",\n"
                + "  failed=\"" + failed + "\",\n"
                + "  statusUrl=\"" + statusUrl + "\"\n}";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        // Writes -1 for a null status so the reader can tell it from a real ordinal, which is
        // never negative.
        out.writeInt(this.status != null ? this.status.ordinal() : -1);
        out.writeInt(this.ready ? 1 : 0);
        out.writeInt(this.successful ? 1 : 0);
        out.writeInt(this.failed ? 1 : 0);
        out.writeString(this.statusUrl);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild a Task from a Parcel.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
