/*
 * Holds one store entry built from server JSON by parseJson or parseJsonList, where the StoreType
 * picks which keys are read and how taxes are computed. Once filled, getItemTotalPrice and
 * getItemTotalTax combine the base values with the first selected upgrade, every option set's
 * modifiers and the quantity, and buildFullInstructions joins the free-text fields into one
 * string. The item moves between Android components as a Parcelable: the Parcel constructor must
 * read fields in exactly the order and type that writeToParcel writes them, so a field added to
 * one must be added to the other at the same position. clone gives a copy whose Money values and
 * option, availability and upgrade lists are new objects.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem implements Parcelable
{
	// Information
	public String id;
	public String name;
	public String category;
	public String description;
	public String imageOriginal;
	public String imageXLarge;
	public String imageLarge;
	public String imageMedium;
	public String imageSmall;
	/**
	 * Either "h:mm AM"-style text built by getStartTime/getEndTime, or the fixed "12:00 AM" to
	 * "11:59 PM" span for all-day items; parseJson leaves both null for dining items.
	 */
	public String startTime;
	public String endTime;
	/**
	 * Stays null when the JSON Price string is empty, because the no-arg constructor defaults only
	 * taxes and minimum.
	 */
	public Money price;
	/**
	 * For dining, the amount sent by the server; for the other parsed store types with a
	 * CustomTax, a per-unit amount derived from a percentage and the price; otherwise zero.
	 */
	public Money taxes;
	/**
	 * Per-unit price threshold: getItemTotalTax returns zero tax when the unit price is at or
	 * below it.
	 */
	public Money minimum;
	public String calories;
	public String fat;
	public String carbs;
	public String chargeCode;
	public DateTime itemDateTime;
	public String selectedSpaGender;
	// Settings
	public int leadTime;
	/**
	 * Set by parseJson only for SPA items.
	 */
	public int serviceLength;
	public boolean taxable;
	public boolean allDay;
	public boolean nutritional;
	/**
	 * Defaults to true; only SPA parsing changes it, keeping true only when "ifItem" is exactly
	 * "Y".
	 */
	public boolean isItem = true;
	public boolean upsell;
	// Details
	public int quantity = 1;
	/**
	 * Kept private behind the setter and getter; buildFullInstructions puts it first in the
	 * combined text.
	 */
	private String userSpecialInstructions;
	public String extraReservationInfo;	// Saved separately so it is not modifiable by the user
	public String topMenuId = "";
	public String topMenuName = "";
	public String subMenuId = "";
	public String subMenuName = "";
	// Options
	public List<StoreItemUpgrade> upgrades;
	/**
	 * Starts as an empty list so the Parcel constructor can fill it with readTypedList, which
	 * writes into an existing list.
	 */
	public List<OptionSet> optionSets = new ArrayList<OptionSet>();
	public List<StoreMenuTime> itemAvailability = new ArrayList<StoreMenuTime>();
	// Cart specific
	public String reservationId;
	
	/**
	 * Only taxes and minimum get zero defaults, so getItemTotalTax has values to add and compare
	 * even when the JSON never sets them.
	 */
	public StoreItem()
	{
		taxes = new Money(0);
		minimum = new Money(0);
	}
	
	/**
	 * Each read must match writeToParcel's order and type; one skipped or swapped read shifts
	 * every later field.
	 */
	public StoreItem(Parcel in)
	{
		// Information
		id = in.readString();
		name = in.readString();
		category = in.readString();
		description = in.readString();
		imageOriginal = in.readString();
		imageXLarge = in.readString();
		imageLarge = in.readString();
		imageMedium = in.readString();
		imageSmall = in.readString();
		startTime = in.readString();
		endTime = in.readString();
		// Money values travel as exact strings from toExactString and are rebuilt with the String
		// constructor.
		price = new Money(in.readString());
		taxes = new Money(in.readString());
		minimum = new Money(in.readString());
		calories = in.readString();
		fat = in.readString();
		carbs = in.readString();
		chargeCode = in.readString();
		itemDateTime = (DateTime)in.readSerializable();
		selectedSpaGender = in.readString();
		// Settings
		leadTime = in.readInt();
		serviceLength = in.readInt();
		upgrades = in.createTypedArrayList(StoreItemUpgrade.CREATOR);
		// The five flags travel as one array in the fixed order taxable, allDay, nutritional,
		// isItem, upsell, and this size must match the written array length.
		boolean[] boolStore = new boolean[5];
		in.readBooleanArray(boolStore);
		taxable = boolStore[0];
		allDay = boolStore[1];
		nutritional = boolStore[2];
		isItem = boolStore[3];
		upsell = boolStore[4];
		// Details
		quantity = in.readInt();
		userSpecialInstructions = in.readString();
		extraReservationInfo = in.readString();
		topMenuId = in.readString();
		subMenuId = in.readString();
		subMenuName = in.readString();
		reservationId = in.readString();
		// Options, read in the same order they are written
		in.readTypedList(optionSets, OptionSet.CREATOR);
		in.readTypedList(itemAvailability, StoreMenuTime.CREATOR);
	}
	
	/**
	 * Parse JSON array into a StoreItem object list.
	 * 
	 * @param jsonStr			JSON string object
	 * @param storeType		Store type
	 * @return	StoreItem list 
	 */
	public static List<StoreItem> parseJsonList(String jsonStr, StoreType storeType)
	{
		// Each array element goes through parseJson; if the string is not a JSON array or an
		// element is not an object, the error is logged and the items parsed before it are
		// returned, so the list may be empty or partial but is never null.
		List<StoreItem> items = new ArrayList<StoreItem>();
		try
		{
			JSONArray jArray = new JSONArray(jsonStr);
			JSONObject object; StoreItem newItem;
			
			for (int eachItem = 0; eachItem < jArray.length(); eachItem += 1)
			{
				object = jArray.getJSONObject(eachItem);
				newItem = StoreItem.parseJson(object, storeType);
				items.add(newItem);
			}
		}
		catch(JSONException e)
		{ IceLogger.e("StoreItem", "Parsing failure", e); }
		
		return items;
	}
	
	/**
	 * Parse JSON object into a StoreItem object.
	 * 
	 * @param json				JSON object
	 * @param storeType		Store type
	 * @return StoreItem
	 */
	public static StoreItem parseJson(JSONObject json, StoreType storeType)
	{
		StoreItem item = new StoreItem();
		
		// Any missing key or wrong type throws JSONException, caught at the end: the item is still
		// returned, with fields assigned before the failure set and the rest at their defaults.
		try
		{
			item.id = json.getString("ItemId");
			item.name = json.getString("ItemName");
			item.description = json.getString("ItemDescription");
			String priceStr = json.getString("Price");
			String leadStr = json.getString("LeadTime");
			
			// An empty Price leaves price null, and an empty LeadTime leaves leadTime at 0.
			if (priceStr != null && !priceStr.isEmpty())
				item.price = new Money(priceStr);
			if (leadStr != null && !leadStr.isEmpty())
				item.leadTime = Integer.parseInt(leadStr);
			
			String taxStr; String minStr; JSONObject images;
			
			// The store type chooses the category key and which of taxes, minimum, nutrition,
			// upgrades, times and service length are read; the default branch reads none of them.
			switch (storeType)
			{
				case DINING:
					// Dining taxes and minimum are used as sent amounts, with no percentage
					// conversion.
					item.category = json.getString("DiningCategory");
					taxStr = json.getString("Taxes");
					minStr = json.getString("Minimum");
					if (taxStr != null && !taxStr.isEmpty())
						item.taxes = new Money(taxStr);
					if (minStr != null && !minStr.isEmpty())
						item.minimum = new Money(minStr);
					// optString makes the flag false when the key is missing, while Calories, Fat
					// and Carbs are read with getString and throw if absent.
					item.nutritional = "1".equals(json.optString("IfNutritional"));
					item.calories = json.getString("Calories");
					item.fat = json.getString("Fat");
					item.carbs = json.getString("Carbs");
					break;
					
				case LAUNDRY_VALET:
					item.category = json.getString("LaundreValetCategory");
					// These flags arrive as integers, and only exactly 1 counts as true.
					item.taxable = json.getInt("IfTaxable") == 1;
					item.allDay = json.getInt("IfAllDay") == 1;
					item.upgrades = StoreItemUpgrade.parseJsonList(json.getJSONArray("Upgrades"));
					
					// All-day items get a fixed full-day span instead of reading the
					// StartHour/EndHour keys.
					if (!item.allDay)
					{
						item.startTime = getStartTime(json);
						item.endTime = getEndTime(json);
					}
					else
					{
						item.startTime = "12:00 AM";
						item.endTime = "11:59 PM";
					}
					
					taxStr = json.getString("CustomTax");
					if (taxStr != null && !taxStr.isEmpty())
					{
						// CustomTax turns from a rate into a per-unit amount: "8" becomes 0.08
						// and, with price 20.00, taxes ends as 0.08 × 20.00 = 1.60.
						item.taxes = new Money(taxStr);
						item.taxes.value = item.taxes.value.movePointRight(-2);	// Tax is sent in integer percent format
						item.taxes.value = item.taxes.multiply(item.price);
					}
					break;
					
				case SPA:
					item.category = json.getString("SpaCategory");
					item.taxable = json.getInt("IfTaxable") == 1;
					item.allDay = json.getInt("IfAllDay") == 1;
					item.serviceLength = json.getInt("ServiceLength");
					item.chargeCode = json.getString("ChargeCode");
					// Only the exact string "Y" marks a SPA entry as an item; any other value,
					// including "y", makes it false.
					item.isItem = json.getString("ifItem").equals("Y");
					item.upgrades = StoreItemUpgrade.parseJsonList(json.getJSONArray("Upgrades"));
					
					if (!item.allDay)
					{
						item.startTime = getStartTime(json);
						item.endTime = getEndTime(json);
					}
					else
					{
						item.startTime = "12:00 AM";
						item.endTime = "11:59 PM";
					}
					
					taxStr = json.getString("CustomTax");
					if (taxStr != null && !taxStr.isEmpty())
					{
						item.taxes = new Money(taxStr);
						item.taxes.value = item.taxes.value.movePointRight(-2);	// Tax is sent in integer percent format
						item.taxes.value = item.taxes.multiply(item.price);
					}
					break;
					
				case REQUEST_ITEM:
					// Request items combine the non-dining tax handling with the dining-style
					// nutrition fields.
					item.category = json.getString("RequestCategory");
					item.taxable = json.getInt("IfTaxable") == 1;
					item.allDay = json.getInt("IfAllDay") == 1;
					item.upgrades = StoreItemUpgrade.parseJsonList(json.getJSONArray("Upgrades"));
					
					if (!item.allDay)
					{
						item.startTime = getStartTime(json);
						item.endTime = getEndTime(json);
					}
					else
					{
						item.startTime = "12:00 AM";
						item.endTime = "11:59 PM";
					}
					
					taxStr = json.getString("CustomTax");
					if (taxStr != null && !taxStr.isEmpty())
					{
						item.taxes = new Money(taxStr);
						item.taxes.value = item.taxes.value.movePointRight(-2);	// Tax is sent in integer percent format
						item.taxes.value = item.taxes.multiply(item.price);
					}
					
					item.nutritional = "1".equals(json.optString("IfNutritional"));
					item.calories = json.getString("Calories");
					item.fat = json.getString("Fat");
					item.carbs = json.getString("Carbs");
					break;
					
				case CUSTOM:
					// Custom stores read the same keys as laundry/valet except for the category
					// key.
					item.category = json.getString("StoreCategory");
					item.taxable = json.getInt("IfTaxable") == 1;
					item.allDay = json.getInt("IfAllDay") == 1;
					item.upgrades = StoreItemUpgrade.parseJsonList(json.getJSONArray("Upgrades"));
					
					if (!item.allDay)
					{
						item.startTime = getStartTime(json);
						item.endTime = getEndTime(json);
					}
					else
					{
						item.startTime = "12:00 AM";
						item.endTime = "11:59 PM";
					}
					
					taxStr = json.getString("CustomTax");
					if (taxStr != null && !taxStr.isEmpty())
					{
						item.taxes = new Money(taxStr);
						item.taxes.value = item.taxes.value.movePointRight(-2);	// Tax is sent in integer percent format
						item.taxes.value = item.taxes.multiply(item.price);
					}
					break;
					
				default:
					break;
			}
			
			// Images is optional; when it is present all five size keys are required, and a
			// missing one stops parsing with the earlier sizes already set.
			if ( (images = json.optJSONObject("Images")) != null)
			{
				item.imageOriginal = images.getString("original");
				item.imageXLarge = images.getString("x_large");
				item.imageLarge = images.getString("large");
				item.imageMedium = images.getString("medium");
				item.imageSmall = images.getString("small");
			}
		}
		catch(JSONException e) { IceLogger.e("StoreItem", "Parsing failure", e); }
		
		return item;
	}
	
	public Money getItemTotalPrice()
	{
		// The unit price is the base price, replaced (not increased) by the first selected
		// upgrade's price, plus every option set's modifier total; that sum is then multiplied by
		// quantity. Example: price 10, selected upgrade 12, modifiers 2, quantity 3 gives (12 + 2)
		// × 3 = 42.
		Money total = new Money();
		total.value = total.add(price.value);
		
		if (upgrades != null)
		{
			for (StoreItemUpgrade each : upgrades)
			{
				if (each.selected)
				{
					// Starting a new Money discards the base price so the upgrade price stands in
					// for it; the break ignores any further selected upgrades.
					total = new Money();
					total.value = total.add(each.price);
					break;
				}
			}
		}
		
		if (optionSets != null)
		{
			for (OptionSet eachSet : optionSets)
			{ total.value = total.add(eachSet.getModifierTotalPrice().value); }
		}
		
		return new Money(total.multiply(new Money(quantity)));
	}
	
	public Money getItemTotalTax()
	{
		// Tax is built the same way as the price: the item's taxes, replaced by the first selected
		// upgrade's tax, plus every option set's modifier tax, all times quantity.
		Money total = new Money();
		total.value = total.add(taxes);
		
		if (upgrades != null)
		{
			for (StoreItemUpgrade each : upgrades)
			{
				if (each.selected)
				{
					total = new Money();
					total.value = total.add(each.tax);
					break;
				}
			}
		}
		
		if (optionSets != null)
		{
			for (OptionSet eachSet : optionSets)
			{ total.value = total.add(eachSet.getModifierTotalTax()); }
		}
		
		// There is a minimum, see if the item has to be taxed
		Money priceWithTaxes = new Money(getItemTotalPrice().divide(new Money(quantity)));
		// The unit price is recovered by dividing the quantity-scaled total price by quantity; at
		// or below minimum all tax is dropped, e.g. with minimum 5.00 a unit price of 4.00 or 5.00
		// gives zero tax, while 5.01 keeps it.
		if (priceWithTaxes.value.compareTo(minimum.value) <= 0)
		{ total = new Money(0); }
		
		return new Money(total.multiply(new Money(quantity)));
	}
	
	public String getSelectedUpgradeId()
	{
		// Returns the id of the first selected upgrade, or an empty string when upgrades is null
		// or none is selected.
		if (upgrades == null)
		{ return ""; }
		
		for (StoreItemUpgrade each : upgrades)
		{
			if (each.selected)
			{ return each.id; }
		}
		
		return "";
	}
	
	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents()
	{ return 0; }

	/**
	 * Writes in the exact order the Parcel constructor reads; price, taxes and minimum are written
	 * through toExactString, so all three must be non-null here.
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		// Information
		out.writeString(id);
		out.writeString(name);
		out.writeString(category);
		out.writeString(description);
		out.writeString(imageOriginal);
		out.writeString(imageXLarge);
		out.writeString(imageLarge);
		out.writeString(imageMedium);
		out.writeString(imageSmall);
		out.writeString(startTime);
		out.writeString(endTime);
		out.writeString(price.toExactString());
		out.writeString(taxes.toExactString());
		out.writeString(minimum.toExactString());
		out.writeString(calories);
		out.writeString(fat);
		out.writeString(carbs);
		out.writeString(chargeCode);
		out.writeSerializable(itemDateTime);
		out.writeString(selectedSpaGender);
		// Settings
		out.writeInt(leadTime);
		out.writeInt(serviceLength);
		// writeTypedList writes a null list as a marker that createTypedArrayList turns back into
		// null on the reading side.
		out.writeTypedList(upgrades);
		// This order must match the indexes the constructor reads back out of boolStore.
		boolean[] boolStore = {taxable, allDay, nutritional, isItem, upsell};
		out.writeBooleanArray(boolStore);
		// Details
		out.writeInt(quantity);
		out.writeString(userSpecialInstructions);
		out.writeString(extraReservationInfo);
		out.writeString(topMenuId);
		out.writeString(subMenuId);
		out.writeString(subMenuName);
		out.writeString(reservationId);
		// Options
		out.writeTypedList(optionSets);
		out.writeTypedList(itemAvailability);
	}
	
	/**
	 * Clone.
	 * 
	 * @return clone of StoreItem
	 */
	public StoreItem clone()
	{
		// The constructor's zero taxes and minimum are overwritten below; each Money field gets a
		// new instance built from the source's value, while strings and itemDateTime, an immutable
		// Joda DateTime, are shared.
		StoreItem item = new StoreItem();
		
		item.id = id;
		item.name = name;
		item.category = category;
		item.description = description;
		item.imageOriginal = imageOriginal;
		item.imageXLarge = imageXLarge;
		item.imageLarge = imageLarge;
		item.imageMedium = imageMedium;
		item.imageSmall = imageSmall;
		item.startTime = startTime;
		item.endTime = endTime;
		item.price = new Money(price.value);
		item.taxes = new Money(taxes.value);
		item.minimum = new Money(minimum.value);
		item.calories = calories;
		item.fat = fat;
		item.carbs = carbs;
		item.leadTime = leadTime;
		item.serviceLength = serviceLength;
		item.chargeCode = chargeCode;
		item.itemDateTime = itemDateTime;
		item.selectedSpaGender = selectedSpaGender;
		item.taxable = taxable;
		item.allDay = allDay;
		item.nutritional = nutritional;
		item.isItem = isItem;
		item.quantity = quantity;
		item.userSpecialInstructions = userSpecialInstructions;
		item.extraReservationInfo = extraReservationInfo;
		item.topMenuId = topMenuId;
		item.subMenuId = subMenuId;
		item.subMenuName = subMenuName;
		item.reservationId = reservationId;
		item.upsell = upsell;
		
		// Lists are rebuilt element by element from each element's own clone; when a source list
		// is null, the copy keeps its field default, an empty list for optionSets and
		// itemAvailability and null for upgrades.
		if (optionSets != null)
		{
			item.optionSets = new ArrayList<OptionSet>();
			for (OptionSet each : optionSets)
			{ item.optionSets.add(each.clone(false)); }
		}
		if (itemAvailability != null)
		{
			item.itemAvailability = new ArrayList<StoreMenuTime>();
			for (StoreMenuTime each : itemAvailability)
			{ item.itemAvailability.add(each.clone(false)); }
		}
		if (upgrades != null)
		{
			item.upgrades = new ArrayList<StoreItemUpgrade>();
			for (StoreItemUpgrade each : upgrades)
			{ item.upgrades.add(each.clone()); }
		}
		
		return item;
	}
	
	public boolean equals(Object o)
	{
		// Equality uses only id, so two items with the same id but different quantity, options or
		// upgrades are equal, for example in List.contains or remove.
		if (this == o)
			return true;
		
		if (!(o instanceof StoreItem))
			return false;
		
		return id.equals(((StoreItem)o).id);
	}
	
	public String buildFullInstructions()
	{
		// Prepare the special instructions
		StringBuilder instructions = new StringBuilder();
		
		// Parts go in a fixed order, user instructions, extra reservation info, then a gender
		// line, each followed by a newline; empty parts are skipped, so with nothing set the
		// result is "". Example: "Extra towels" with gender "F" gives "Extra towels\n", then the
		// gender label, ": ", the female label and "\n".
		if (!TextUtils.isEmpty(userSpecialInstructions))
		{
			instructions.append(userSpecialInstructions);
			instructions.append('\n');
		}
		
		if (!TextUtils.isEmpty(extraReservationInfo))
		{
			instructions.append(extraReservationInfo);
			instructions.append('\n');
		}
		
		if (!TextUtils.isEmpty(selectedSpaGender))
		{
			// Only "M", "F" and "N" add a line, with labels looked up in the "stores" descriptions
			// group; any other value adds nothing.
			switch (selectedSpaGender)
			{
				case "M":
					instructions.append(IceDescriptions.get("stores", "genderLabel"));
					instructions.append(": ");
					instructions.append(IceDescriptions.get("stores", "genderMaleLabel"));
					instructions.append('\n');
					break;
					
				case "F":
					instructions.append(IceDescriptions.get("stores", "genderLabel"));
					instructions.append(": ");
					instructions.append(IceDescriptions.get("stores", "genderFemaleLabel"));
					instructions.append('\n');
					break;
					
				case "N":
					instructions.append(IceDescriptions.get("stores", "genderLabel"));
					instructions.append(": ");
					instructions.append(IceDescriptions.get("stores", "genderNoPreferenceLabel"));
					instructions.append('\n');
					break;
			}
		}
		
		return instructions.toString();
	}
	
	/**
	 * Set user specific instructions.
	 * 
	 * @param instructions user specific instructions
	 */
	public void setUserInstructions(String instructions)
	{ userSpecialInstructions = instructions; }
	
	/**
	 * Get user specific instructions.
	 * 
	 * @return user specific instructions
	 */
	public String getUserInstructions()
	{ return userSpecialInstructions; }
	
	/**
	 * Joins the hour, minute and AM/PM keys as "h:mm AM"; only the exact hour "00" is shown as
	 * "12", so "00", "30", "AM" gives "12:30 AM" while "07", "05", "PM" gives "07:05 PM".
	 */
	private static String getStartTime(JSONObject object) throws JSONException
	{ return (object.getString("StartHour").equals("00") ? "12" : object.getString("StartHour")) + ":" + object.getString("StartMinute") + " " + object.getString("StartAMPM"); }
	
	/**
	 * Same as getStartTime but reads the End keys.
	 */
	private static String getEndTime(JSONObject object) throws JSONException
	{ return (object.getString("EndHour").equals("00") ? "12" : object.getString("EndHour")) + ":" + object.getString("EndMinute") + " " + object.getString("EndAMPM"); }
	
	/**
	 * Android uses this creator to rebuild items and arrays from a Parcel; createFromParcel
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<StoreItem> CREATOR = new Parcelable.Creator<StoreItem>()
	{
		public StoreItem createFromParcel(Parcel in)
		{ return new StoreItem(in); }
		
		public StoreItem[] newArray(int size)
		{ return new StoreItem[size]; }
	};
}
