package com.tornelia.icedroidplus.core.global.utility;

/**
 * Numbers shown to the guest. Counts are read back with Integer.parseInt, so they stay plain digits.
 */
public class IceNumberManager
{
	public static String formatNumber(long number)
	{ return Long.toString(number); }
}
