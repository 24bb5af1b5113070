package com.tornelia.icedroidplus.core.global.utility;

/**
 * Numbers shown to the guest. Counts are read back with Integer.parseInt, so they stay plain digits.
 */
public class IceNumberManager
{
	public static String formatNumber(long number)
	{ return Long.toString(number); }

	public static String formatNumber(int number, String pattern)
	{ return new java.text.DecimalFormat(pattern).format(number); }

	/**
	 * Throws NumberFormatException for text that is not a plain whole number, e.g. "1,000" or "".
	 */
	public static String formatNumber(String number)
	{ return formatNumber(Long.parseLong(number)); }

	/** A number as shown (in any script's digits) back to plain digits. */
	public static String convertToInternal(String number)
	{
		// Character.digit reads any Unicode decimal digit, so Arabic-Indic "٣" becomes "3". Other
		// characters are copied unchanged.
		StringBuilder digits = new StringBuilder();
		for (char c : number.toCharArray())
			digits.append(Character.isDigit(c) ? Character.forDigit(Character.digit(c, 10), 10) : c);
		return digits.toString();
	}

	public static int convertFahrenheitToCelsius(int fahrenheit)
	{ return (int) Math.round((fahrenheit - 32) * 5 / 9.0); }

	public static int convertCelsiusToFahrenheit(int celsius)
	{ return (int) Math.round(celsius * 9 / 5.0 + 32); }
}
