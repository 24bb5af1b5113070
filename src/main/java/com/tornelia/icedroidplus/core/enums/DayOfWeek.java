package com.tornelia.icedroidplus.core.enums;

/**
 * Days in Joda's order (1 = Monday ... 7 = Sunday); the name is what a StoreMenuTime period holds.
 */
public enum DayOfWeek
{
	MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

	/**
	 * Expects 1 to 7, e.g. 7 gives SUNDAY. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static DayOfWeek fromValue(int jodaDayOfWeek)
	{ return values()[jodaDayOfWeek - 1]; }

	public String getName()
	{ return name(); }
}
