package com.allatro.api.v1;

import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

/**
 * A JSON:API document with the related resources named by the include parameter.
 */
public class CompoundDocument<T> extends Document<T> {
    /**
     * Typed only as Parcelable, so Gson cannot build the elements by itself; a type adapter has to
     * choose each element's class.
     */
    @SerializedName("included")
    private Parcelable[] included;

    public Parcelable[] getIncluded() {
        return included;
    }

    public void setIncluded(Parcelable[] included) {
        this.included = included;
    }
}
