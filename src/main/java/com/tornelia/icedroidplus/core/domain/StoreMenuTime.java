package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opening hours of a menu: period is "DAILY" or a DayOfWeek name, the times read like "7:00 AM".
 */
public class StoreMenuTime implements Parcelable
{
	public String period;
	public String startTime;
	public String endTime;

	public StoreMenuTime()
	{ }

	/**
	 * Reads the fields in the order writeToParcel writes them; keep the two in step.
	 */
	protected StoreMenuTime(Parcel in)
	{
		period = in.readString();
		startTime = in.readString();
		endTime = in.readString();
	}

	/**
	 * Never returns null. On a JSON error the failure is only logged, and the times parsed before
	 * the bad entry are kept, so the list may be short rather than empty.
	 */
	public static List<StoreMenuTime> parseJsonList(String jsonStr)
	{
		List<StoreMenuTime> times = new ArrayList<StoreMenuTime>();
		try
		{
			JSONArray array = new JSONArray(jsonStr);
			for (int i = 0; i < array.length(); i += 1)
			{
				JSONObject json = array.getJSONObject(i);
				StoreMenuTime time = new StoreMenuTime();
				// Upper-cased so the period compares with "DAILY" and with DayOfWeek names, which
				// are all upper case. A missing Period, StartTime or EndTime ends the parse.
				time.period = json.getString("Period").toUpperCase();
				time.startTime = json.getString("StartTime");
				time.endTime = json.getString("EndTime");
				times.add(time);
			}
		}
		catch (JSONException e)
		{ IceLogger.e("StoreMenuTime", "Parsing failure", e); }
		return times;
	}

	/**
	 * Clone.
	 *
	 * @param keepSelection	unused: a menu time holds no selection (same form as the other store clones)
	 * @return clone of the menu time
	 */
	public StoreMenuTime clone(boolean keepSelection)
	{
		// Strings are immutable, so sharing them with the clone is enough.
		StoreMenuTime time = new StoreMenuTime();
		time.period = period;
		time.startTime = startTime;
		time.endTime = endTime;
		return time;
	}

	public int describeContents()
	{ return 0; }

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(period);
		out.writeString(startTime);
		out.writeString(endTime);
	}

	public static final Parcelable.Creator<StoreMenuTime> CREATOR = new Parcelable.Creator<StoreMenuTime>()
	{
		public StoreMenuTime createFromParcel(Parcel in)
		{ return new StoreMenuTime(in); }

		public StoreMenuTime[] newArray(int size)
		{ return new StoreMenuTime[size]; }
	};
}
