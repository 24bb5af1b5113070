/*
 * Parses the spa's availability answer and can be parceled. The Parcel form is the reservation id
 * followed by one long array of epoch milliseconds, read back in that order. A parse failure keeps
 * the id and any times read before it.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The spa's answer to an availability check: the reservation id when the slot was booked,
 * otherwise the free times it offers instead (ISO-8601 instants).
 */
public class StoreItemAvailability implements Parcelable
{
	public String reservationId;
	public List<DateTime> availableTimes = new ArrayList<DateTime>();

	public StoreItemAvailability()
	{ }

	protected StoreItemAvailability(Parcel in)
	{
		reservationId = in.readString();
		// Times are rebuilt from milliseconds with new DateTime(long), which uses the default time
		// zone; the instant is kept but not the original zone.
		long[] times = in.createLongArray();
		for (long each : times)
		{ availableTimes.add(new DateTime(each)); }
	}

	public static StoreItemAvailability parseJson(String jsonStr)
	{
		StoreItemAvailability availability = new StoreItemAvailability();
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			// optString returns "" rather than null when the key is absent.
			availability.reservationId = json.optString("ReservationId");
			JSONArray times = json.optJSONArray("AvailableTimes");
			// The null test lets a missing AvailableTimes key act as an empty list.
			for (int i = 0; times != null && i < times.length(); i += 1)
			{ availability.availableTimes.add(new DateTime(DateTime.parse(times.getString(i)).getMillis())); }
		}
		catch (JSONException | IllegalArgumentException e)
		{ IceLogger.e("StoreItemAvailability", "Parsing failure", e); }
		return availability;
	}

	public int describeContents()
	{ return 0; }

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(reservationId);
		// DateTimes are flattened to epoch milliseconds because a Parcel writes long arrays but
		// not DateTime objects.
		long[] times = new long[availableTimes.size()];
		for (int i = 0; i < times.length; i += 1)
		{ times[i] = availableTimes.get(i).getMillis(); }
		out.writeLongArray(times);
	}

	public static final Parcelable.Creator<StoreItemAvailability> CREATOR = new Parcelable.Creator<StoreItemAvailability>()
	{
		public StoreItemAvailability createFromParcel(Parcel in)
		{ return new StoreItemAvailability(in); }

		public StoreItemAvailability[] newArray(int size)
		{ return new StoreItemAvailability[size]; }
	};
}
