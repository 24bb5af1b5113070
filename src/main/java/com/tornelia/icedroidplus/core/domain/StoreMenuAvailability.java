package com.tornelia.icedroidplus.core.domain;

import org.joda.time.DateTime;

/**
 * A menu time together with the day it applies to.
 */
public class StoreMenuAvailability
{
	public StoreMenuTime mStoreMenuTime;
	public DateTime mDay;

	/**
	 * Keeps both values as given, with no checks.
	 */
	public StoreMenuAvailability(StoreMenuTime storeMenuTime, DateTime day)
	{
		mStoreMenuTime = storeMenuTime;
		mDay = day;
	}
}
