/*
 * A GenericMenu entry whose boarding details form a nested list of GenericMenu items. It is built
 * from the "passBoardingDetail" array. When parceled, the base fields are written first and then
 * the list, and the Parcel constructor reads them back in that same order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The "Airline Information" item of the transportation menu: its boarding details are a sub-menu of their own.
 */
public class PassBoardingInfo extends GenericMenu {

    public List<GenericMenu> passBoardingDetail;

    PassBoardingInfo(JSONObject o) throws JSONException {
        // The array is turned back into text so that parseJsonList can be reused; a missing key
        // throws JSONException to the caller.
        passBoardingDetail = parseJsonList(o.getJSONArray("passBoardingDetail").toString());
    }

    protected PassBoardingInfo(Parcel in) {
        super(in);
        passBoardingDetail = in.createTypedArrayList(GenericMenu.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeTypedList(passBoardingDetail);
    }

    public static final Creator<PassBoardingInfo> CREATOR = new Creator<PassBoardingInfo>() {
        public PassBoardingInfo createFromParcel(Parcel in) {
            return new PassBoardingInfo(in);
        }

        public PassBoardingInfo[] newArray(int size) {
            return new PassBoardingInfo[size];
        }
    };
}
