/*
 * parseJson fills the settings from JSON. Missing signs default to "$", missing flags to false,
 * and each charge goes through charge(), which scales percent rates. Gratuity and service fee
 * follow their own signs, while tax is always treated as a rate. On failure, fields read so far
 * keep their values and the rest keep their defaults.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store's settings: charges, their signs ("%" for a rate of the subtotal, anything else for a
 * flat amount) and the checkout options. Rates are sent as integer percents and kept as
 * fractions (18 becomes 0.18), so they multiply amounts directly.
 */
public class StoreInfo
{
	public boolean integrated;
	public boolean isGuestPhoneActive;
	public boolean isGuestPhoneRequired;
	public boolean hideIfZero;
	public String gratuitySign = "$";
	public Money gratuity = new Money();
	public boolean gratuityTaxable;
	public String serviceFeeSign = "$";
	public Money serviceFee = new Money();
	public boolean serviceFeeTaxable;
	public Money tax = new Money();
	public String termsAndConditions = "";

	public static StoreInfo parseJson(String jsonStr)
	{
		StoreInfo info = new StoreInfo();
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			info.integrated = json.optBoolean("Integrated");
			info.isGuestPhoneActive = json.optBoolean("GuestPhoneActive");
			info.isGuestPhoneRequired = json.optBoolean("GuestPhoneRequired");
			info.hideIfZero = json.optBoolean("HideIfZero");
			info.gratuitySign = json.optString("GratuitySign", "$");
			// The sign is read before its amount because charge() depends on it.
			info.gratuity = charge(json.optString("Gratuity"), info.gratuitySign);
			info.gratuityTaxable = json.optBoolean("GratuityTaxable");
			info.serviceFeeSign = json.optString("ServiceFeeSign", "$");
			info.serviceFee = charge(json.optString("ServiceFee"), info.serviceFeeSign);
			info.serviceFeeTaxable = json.optBoolean("ServiceFeeTaxable");
			// Tax is always passed "%", so for example "8" is stored as 0.08.
			info.tax = charge(json.optString("Tax"), "%");
			info.termsAndConditions = json.optString("TermsAndConditions");
		}
		catch (JSONException | NumberFormatException e)
		{ IceLogger.e("StoreInfo", "Parsing failure", e); }
		return info;
	}

	private static Money charge(String amount, String sign)
	{
		Money money = new Money(amount);
		if ("%".equals(sign))
			money.value = money.value.movePointLeft(2);
		return money;
	}
}
