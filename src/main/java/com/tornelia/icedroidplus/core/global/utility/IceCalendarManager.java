package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Dates and times of the app. The plain formats use English names, as the hotel server writes and
 * reads them (e.g. "7:00 AM"); the "WithLocale" ones are for what the guest reads.
 */
public class IceCalendarManager
{
	/**
	 * Locale.US keeps "AM"/"PM" and month names in English on any device language, so text from
	 * the server parses.
	 */
	public static DateTimeFormatter getDateTimeFormat(String pattern)
	{ return DateTimeFormat.forPattern(pattern).withLocale(Locale.US); }

	/**
	 * The default locale is read at each call, so a language change reaches formatters made
	 * afterwards.
	 */
	public static DateTimeFormatter getDateTimeFormatWithLocale(String pattern)
	{ return DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault()); }

	/**
	 * A new instance on each call, since SimpleDateFormat is not thread-safe.
	 */
	public static SimpleDateFormat getSimpleDateFormat(String pattern)
	{ return new SimpleDateFormat(pattern, Locale.US); }

	/** Now, to the minute. */
	public static DateTime getTrimmedInstance()
	{ return DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0); }

	/**
	 * Four-digit year and 24-hour clock in English, e.g. "14:05" rather than "2:05 PM".
	 */
	public static String printDateTime(DateTime dateTime)
	{ return printDateTime(dateTime, "yyyy-MM-dd HH:mm"); }

	/**
	 * null prints as "".
	 */
	public static String printDateTime(DateTime dateTime, String pattern)
	{ return dateTime == null ? "" : getDateTimeFormat(pattern).print(dateTime); }

	public static String printDateWithLocale(DateTime dateTime)
	{ return dateTime == null ? "" : DateTimeFormat.mediumDate().withLocale(Locale.getDefault()).print(dateTime); }

	public static String printTimeWithLocale(Context context, DateTime dateTime)
	{
		if (dateTime == null)
			return "";
		// Follows the device setting, not GlobalSettings.is24Hour: "H:mm" prints 19:05, "h:mm a"
		// prints 7:05 PM.
		return getDateTimeFormatWithLocale(DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a").print(dateTime);
	}

	public static String printDateTimeForDisplay(DateTime dateTime, SimpleDateFormat format)
	{ return dateTime == null ? "" : format.format(dateTime.toDate()); }

	public static org.joda.time.DateTimeZone getDateTimeZone()
	{ return org.joda.time.DateTimeZone.getDefault(); }

	/** The locale's name of "AM" or "PM". */
	public static String printAmPmForDisplay(String amPm)
	{ return java.text.DateFormatSymbols.getInstance().getAmPmStrings()["PM".equalsIgnoreCase(amPm) ? 1 : 0]; }
}
