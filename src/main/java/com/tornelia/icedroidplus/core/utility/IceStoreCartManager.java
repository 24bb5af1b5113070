/*
 * Keeps the shopping cart for one store type: its items, the requested order date and time, the
 * longest item lead time in minutes, the menu hours and the chosen delivery option. Adding an item
 * sets or adjusts the order time. On the first item it may ask the user through a date/time picker
 * or a remote delivery dialog, and in those paths the item joins the list only once a time is
 * known. Menu-time lookups check the order time against the store's hours. The price methods build
 * the subtotal, gratuity, service fee, tax and total from the items and the static store settings.
 * submitOrder turns the cart into an XML request for the store type and posts it, and every add,
 * remove or clear is reported to the registered listeners.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuAvailability;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.DayOfWeek;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.StoreDateTimeDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationRememberedDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryOptionDialogFragment;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.listeners.OnDateTimeSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class IceStoreCartManager {

	public static final String TAG = "IceStoreCartManager";
	/**
	 * Items in the order they were added. getItems returns this same list, so callers that change
	 * it skip the listeners and the order-time bookkeeping.
	 */
	private List<StoreItem> items;
	private StoreType type;
	/**
	 * Used to build dialogs, reach the fragment manager, read the cache and look up the language
	 * id.
	 */
	private Activity context;
	private List<OnItemsChangedListener> onItemsChangedListeners = new ArrayList<>();
	/**
	 * Requested order time. Null means none is chosen yet, which is what makes addItemStandard set
	 * up a time instead of adjusting one.
	 */
	public DateTime orderDateTime;
	public int numPeopleServed = 1;
	/**
	 * Filled in from outside. The getMenuTime overloads, getNextMenuAvailability and the
	 * order-time shift in addItemStandard read it.
	 */
	public List<StoreMenuTime> currentMenuTimes;
	/**
	 * Largest lead time, in minutes, among items added so far. Order times are kept at least this
	 * far past the current time. removeItem and clearCart leave it unchanged.
	 */
	public int leadTime = 0;
	/**
	 * Both are written elsewhere through the static cart. submitOrder reads deliverLocation from
	 * StoreIceActivity.CART.
	 */
	public String deliveryOption = "";
	public String deliverLocation = "";

	public IceStoreCartManager(Activity context, StoreType type) {
		super();
		this.context = context;
		this.type = type;
        items = new ArrayList<>();
	}

	/**
	 * Counts units, not entries, so two items with quantity 3 and 2 give 5.
	 */
	public int getItemCount() {
		int count = 0;
        for (StoreItem storeItem : items) {
            count += storeItem.quantity;
        }
		return count;
	}

	public List<StoreItem> getItems(){

		return items;
	}

	public void addItem(StoreItem item, boolean isUpsell) {
        IceLogger.d(TAG, "adding " + item.quantity + " item(s) to the "
                + type.name() + " store: " + item.name
                + " lead time: " + item.leadTime + " isUpsell: " + isUpsell);

		// The branch is chosen by the size of the static StoreIceActivity.CART, not by this
		// instance's list. The remote delivery flow is tried only for the first item and only when
		// delivery info is loaded.
		if (StoreIceActivity.CART.getItems().size() == 0) {
			if (StoreIceActivity.STORE_DELIVERY_INFO != null) {
				addItemRemoteDelivery(item);
			} else {
				addItemStandard(item, isUpsell);
			}
		} else {
			addItemStandard(item, isUpsell);
		}

        // Runs as soon as the add is started, even when the item will only be added later from a
        // dialog callback.
        ActivityAccess.getInstance().onItemAdded(item);
	}

    /**
     * Three paths add the item. A SPA cart with no time gets one at once. Other stores with no
     * time either schedule automatically or show a picker. A cart that already has a time has that
     * time pushed later if this item needs more lead time.
     */
    public void addItemStandard(final StoreItem item, final boolean isUpsell) {
        if (orderDateTime == null) {
            if (type.equals(StoreType.SPA)) {
                // SPA needs no picker: the first time is simply the current time plus the cart
                // lead time.
                orderDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);

                if (item.leadTime > leadTime) {
                    // Shifts the time by the difference between the two lead times. With a cart
                    // lead time of 0 and an item lead time of 30, the order time becomes now plus
                    // 30.
                    orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
                    leadTime = item.leadTime;
                }
                items.add(item);
                notifyItemsChanged(item, true, !isUpsell);
            } else {
                Bundle bundle = new Bundle();
                // The larger of the item and cart lead times is passed on, so the picker and the
                // automatic calculation both respect the longest wait.
                bundle.putInt("leadTime", item.leadTime > leadTime ? item.leadTime : leadTime);
                switch (type) {
                    case DINING:
                        // Dining takes its allowed window from today's menu hours, while the other
                        // types use the item's own start and end times. If no menu time matches,
                        // no window keys are set.
                        StoreMenuTime menuTime = getMenuTime(IceCalendarManager
                                .getTrimmedInstance());
                        if (menuTime != null) {
                            bundle.putString("startTime", menuTime.startTime);
                            bundle.putString("endTime", menuTime.endTime);
                        }
                        break;
                    case CUSTOM:
                    case LAUNDRY_VALET:
                    case REQUEST_ITEM:
                    case SPA:
                        bundle.putString("startTime", item.startTime);
                        bundle.putString("endTime", item.endTime);
                        break;
                }

                // if order scheduling is automatic, populate default time
                if (GlobalSettings.getInstance().scheduleOrdersAutomatically) {

                    StoreDateTimeDialogFragment.DateTimeDeliveryUtils timeDeliveryUtils =
                            new StoreDateTimeDialogFragment.DateTimeDeliveryUtils(bundle);
                    DateTime dateTime = timeDeliveryUtils.calculateFirstAvailableDateTime();
                    // When no valid slot is found, the item is not added and the cart time stays
                    // null. The user only sees a message they can dismiss.
                    if (timeDeliveryUtils.isValid()) {
                        this.orderDateTime = dateTime;
                        if (item.leadTime > leadTime) {
                            leadTime = item.leadTime;
                        }
                        items.add(item);
                        notifyItemsChanged(item, true, !isUpsell);

                    } else {
                        final IceDialog dialog = new IceDialog(context);
                        dialog.setMessage(IceDescriptions.get("stores", "noAvailabilityText"));
                        dialog.setGrayButton(IceDescriptions.get("stores", "dismissLabel"));
                        dialog.setGrayButtonClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                } else {

                    // otherwise, present picker
                    StoreDateTimeDialogFragment dialog = new StoreDateTimeDialogFragment();
                    dialog.setArguments(bundle);

                    dialog.setOnDateTimeSelectedListener(new OnDateTimeSelectedListener() {
                        @Override
                        public void onDateTimeSelected(DateTime orderDateTime) {

                            // The qualified this is needed because the callback parameter has the
                            // same name as the field.
                            IceStoreCartManager.this.orderDateTime = orderDateTime;

                            // keep the longest lead time of the cart
                            if (item.leadTime > leadTime) {
                                leadTime = item.leadTime;
                            }
                            items.add(item);
                            notifyItemsChanged(item, true, !isUpsell);
                        }
                    });
                    // show returns at once, so the notification below runs before the user picks
                    // anything and reports the time held at that moment, which is null for a first
                    // item.
                    dialog.show(context.getFragmentManager(), dialog.getTag());
                }
            }

        } else {
            // The time is only adjusted when this item raises the cart lead time. Items needing no
            // more lead time keep the current order time.
            if (item.leadTime > leadTime) {
                // The time moves only if it is now too early. Example: cart lead 15, item lead 45,
                // order at now plus 20, which is before now plus 45, so the order becomes now plus
                // 50.
                if (orderDateTime.isBefore(IceCalendarManager.getTrimmedInstance().plusMinutes(item.leadTime))) {
                    orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
                }

                StoreMenuTime menuTime = getMenuTime(orderDateTime);
                if (menuTime != null) {
                    if (!checkMenuTimeValid(orderDateTime, menuTime)) {
                        // If the adjusted time falls outside that day's menu hours, it moves to
                        // the menu start on the following day. The time of day comes from the
                        // parsed start string, and the year and day-of-year come from the order
                        // time. An order at 11:00 PM with a start of "7:00 AM" becomes 7:00 AM the
                        // next day, and so does one at 5:00 AM.
                        orderDateTime = IceCalendarManager.getDateTimeFormat("h:m a")
                                .parseDateTime(menuTime.startTime)
                                .withYear(orderDateTime.getYear())
                                .withDayOfYear(orderDateTime.getDayOfYear())
                                .plusDays(1);
                    }
                }

                leadTime = item.leadTime;
            }
            items.add(item);
            notifyItemsChanged(item, true, !isUpsell);
        }

        // Runs on every path, including the ones where the item was not added yet or at all.
        ActivityAccess.getInstance().onDeliveryTimeSelected(orderDateTime);
    }

	/**
	 * Handles the first item when remote delivery info exists. The cart may be filled here before
	 * the user finishes any delivery dialog.
	 */
	private void addItemRemoteDelivery(StoreItem item) {
		// more than one option?  need to present a choice to user
		if (StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.size() > 1) {

			// Several delivery options: the time starts at now plus the cart lead time, rounded up
			// to the next five-minute mark before the item lead time is applied.
			orderDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
			int mins = orderDateTime.getMinuteOfHour();
			// Always moves forward, even from an exact mark. Minute 12 gives (10 + 5) - 12 = 3, so
			// it lands on :15, and minute 15 gives 5, so it lands on :20.
			mins = ((mins / 5) * 5 + 5) - mins;
			orderDateTime = orderDateTime.plusMinutes(mins);
			if (item.leadTime > leadTime) {
				orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
				leadTime = item.leadTime;
			}
			items.add(item);
			// The original flag is false here, while addItemStandard passes the negated upsell
			// flag.
			notifyItemsChanged(item, true, false);
			// present remote delivery option choices
			StoreRemoteDeliveryOptionDialogFragment remoteDeliveryOptionDialog = new StoreRemoteDeliveryOptionDialogFragment();
			// The item and time are already set. Picking the delivery option is left to the
			// dialog.
			remoteDeliveryOptionDialog.show(context.getFragmentManager(), remoteDeliveryOptionDialog.getTag());
			IceLogger.d(TAG, "After launching choice fragment");

		} else if (StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.size() == 1
				&& StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id.equalsIgnoreCase("poolside")) {

			// select first option and set delivery time
			orderDateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);
			if (item.leadTime > leadTime) {
				orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
				leadTime = item.leadTime;
			}
			items.add(item);
			notifyItemsChanged(item, true, false);
			// Written on the static cart, not through this, which matters when this instance is a
			// different cart.
			StoreIceActivity.CART.deliveryOption = StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id;

			// ask for location, if needed
			if (Utility.isStringNullOrEmpty(IceCache.get(context, "deliveryLocation", ""))
					|| !DateTime.parse(IceCache.get(context, "deliveryExpiration", "")).isAfterNow()) {

				// present delivery location entry
				StoreRemoteDeliveryLocationDialogFragment remoteDeliveryLocationDialog = new StoreRemoteDeliveryLocationDialogFragment();
				remoteDeliveryLocationDialog.show(context.getFragmentManager(), remoteDeliveryLocationDialog.getTag());

			} else {

				// confirm previous location is okay
				StoreRemoteDeliveryLocationRememberedDialogFragment remoteDeliveryLocationRememberedDialog = new StoreRemoteDeliveryLocationRememberedDialogFragment();
				remoteDeliveryLocationRememberedDialog.show(context.getFragmentManager(), remoteDeliveryLocationRememberedDialog.getTag());
			}

		} else {
			// default behavior
			addItemStandard(item, false);
		}
	}

	public void removeItem(StoreItem item) {
		IceLogger.d(TAG, "removing item from the " + type.name() + " store: " + item.name);

		// List.remove drops only the first element equal to the item.
		items.remove(item);

		// Only an empty cart loses its time. Removing one of several items keeps the current time
		// and lead time.
		if (items.size() == 0) {
			orderDateTime = null;
		}

        ActivityAccess.getInstance().onItemRemoved(item);
		// ActivityAccess is told before the listeners, and the listeners get false for both added
		// and original.
		notifyItemsChanged(item, false, false);
	}

	/**
	 * Resets the items, the people count and the time, then notifies with a null item. Lead time
	 * and the delivery fields keep their values.
	 */
	public void clearCart() {
        items.clear();
		numPeopleServed = 1;
		orderDateTime = null;
		notifyItemsChanged(null, false, false);
	}

	// get the menu time for the order date/time, or today if none is set (assumes one menu time per day)
	public StoreMenuTime getMenuTime() {
		// Weekday is taken from the order time when set, else from now. A period equal to the
		// weekday name returns at once, wherever it sits in the list. Otherwise the last "DAILY"
		// entry seen is returned, or null if there is none.
		StoreMenuTime dailyMenuTime = null;

		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {
			DateTime currentTime = IceCalendarManager.getTrimmedInstance();
			DayOfWeek currentDay = DayOfWeek.fromValue(orderDateTime != null ? orderDateTime.getDayOfWeek() : currentTime.getDayOfWeek());

            for (StoreMenuTime menuTime : currentMenuTimes) {

                if (menuTime.period.equals("DAILY")) {
                    dailyMenuTime = menuTime;
                }

                if (currentDay.getName().equals(menuTime.period)) {
                    return menuTime;
                }
            }
		}
		return dailyMenuTime;
	}

	/**
	 * Same lookup as the no-argument overload, but over the given list instead of
	 * currentMenuTimes.
	 */
	public StoreMenuTime getMenuTime(List<StoreMenuTime> menuTimes) {
		StoreMenuTime dailyMenuTime = null;

		if (menuTimes != null && menuTimes.size() > 0) {
			DateTime currentTime = IceCalendarManager.getTrimmedInstance();
			DayOfWeek currentDay = DayOfWeek.fromValue(orderDateTime != null ? orderDateTime.getDayOfWeek() : currentTime.getDayOfWeek());

            for (StoreMenuTime menuTime : menuTimes) {

                if (menuTime.period.equals("DAILY")) {
                    dailyMenuTime = menuTime;
                }

                if (currentDay.getName().equals(menuTime.period)) {
                    return menuTime;
                }
            }
		}
		return dailyMenuTime;
	}

	// get the menu time for the given date/time (assumes one menu time per day)
	public StoreMenuTime getMenuTime(DateTime date) {
		// Weekday comes from the given date, so date must be non-null whenever currentMenuTimes
		// has entries.
		StoreMenuTime dailyMenuTime = null;

		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {
			DayOfWeek currentDay = DayOfWeek.fromValue(date.getDayOfWeek());

            for (StoreMenuTime menuTime : currentMenuTimes) {

                if (menuTime.period.equals("DAILY")) {
                    dailyMenuTime = menuTime;
                }

                if (currentDay.getName().equals(menuTime.period)) {
                    return menuTime;
                }
            }
		}
		return dailyMenuTime;
	}

	// get the first menu time in the next 7 days from the given date/time
	public StoreMenuAvailability getNextMenuAvailability(DateTime date) {
		// Looks at the given day and the six after it, each at the same time of day. The first
		// list entry that is "DAILY" or names that weekday wins, in list order, so an earlier
		// "DAILY" entry beats a weekday entry. With an empty or null list, or no match in seven
		// days, it returns null.
		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {

			// check next seven days
			for (int i = 0; i < 7; ++i) {
				DayOfWeek currentDay = DayOfWeek.fromValue(date.getDayOfWeek());

                for (StoreMenuTime menuTime : currentMenuTimes) {

                    // make sure period is for day of week or all days of week
                    if (menuTime.period.equals("DAILY") || currentDay.getName().equals(menuTime.period)) {
                        return new StoreMenuAvailability(menuTime, date);
                    }
                }

				// increment date by a single day
				date = date.plusDays(1);
			}
		}
		return null;
	}

	/**
	 * Only dining carts are checked against menu hours. Every other store type always passes.
	 */
	public boolean isMenuAvailableAtOrderTime(List<StoreMenuTime> menuTimes) {
		if (type.equals(StoreType.DINING)) {
			return checkMenuTimesValid(orderDateTime, menuTimes);
		}
		return true;
	}

	/**
	 * A null date counts as valid, but a null list with a date does not. A valid "DAILY" entry
	 * returns true at once. The first entry whose period equals the weekday name decides the
	 * result, valid or not. Reaching the end of the list gives false.
	 */
	public boolean checkMenuTimesValid(DateTime date, List<StoreMenuTime> menuTimes) {
		if (date != null) {
			DayOfWeek currentDay = DayOfWeek.fromValue(date.getDayOfWeek());

			if (menuTimes != null) {
                for (StoreMenuTime menuTime : menuTimes) {
                    if (menuTime.period.equals("DAILY") && checkMenuTimeValid(date, menuTime)) {
                        return true;
                    } else if (currentDay.getName().equals(menuTime.period)) {
                        return checkMenuTimeValid(date, menuTime);
                    }
                }
			}
			return false;
		}
		return true;

	}

	// checks the menu time to see if it is valid for the order date/time
	public boolean checkMenuTimeValid(StoreMenuTime menuTime) {
		// Passing null makes the overload below use the cart's order time, so orderDateTime must
		// be set before calling.
		return checkMenuTimeValid(null, menuTime);
	}

	// checks the menu time to see if it is valid for the given date/time
	public boolean checkMenuTimeValid(DateTime date, StoreMenuTime menuTime) {
		if (date == null) {
			date = orderDateTime;
		}
		IceLogger.d(TAG, "current date: " + IceCalendarManager.printDateTime(date));
		// Start and end are parsed with pattern "h:m a", for example "7:30 PM", and placed on the
		// same day and zone as the date being checked.
		DateTime startDate = date.withTime(IceCalendarManager.getDateTimeFormat("h:m a").parseLocalTime(menuTime.startTime));
		IceLogger.d(TAG, "start date: " + IceCalendarManager.printDateTime(startDate));
		DateTime endDate = date.withTime(IceCalendarManager.getDateTimeFormat("h:m a").parseLocalTime(menuTime.endTime));
		IceLogger.d(TAG, "end date: " + IceCalendarManager.printDateTime(endDate));
		// Both ends are inclusive: an order exactly at the start or at the end time counts as
		// inside the window.
		if (date.isEqual(startDate)) {
			return true;
		} else if (date.isAfter(startDate) && date.isBefore(endDate)) {
			return true;
		} else if (date.isEqual(endDate)) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the order time forward to now plus the cart lead time if it is now too early, and
	 * never moves it back. With a lead time of 30 and an order at now plus 10, it becomes now plus
	 * 30. A null time stays null.
	 */
	public void updateOrderDateTime() {
		if (orderDateTime != null) {
			DateTime time = IceCalendarManager.getTrimmedInstance().plusMinutes(leadTime);

			if (time.isAfter(orderDateTime)) {
				orderDateTime = time;
			}
		}
	}

	/**
	 * Total is item totals plus gratuity plus tax plus service fee. Each helper is recomputed on
	 * each call, and each add result is written back into value.
	 */
	public Money getCartTotal() {
        Money cartTotal = new Money();
        for (StoreItem item : items) {
            cartTotal.value = cartTotal.add(item.getItemTotalPrice());
        }
        cartTotal.value = cartTotal.add(getCartGratuity());
        cartTotal.value = cartTotal.add(getCartTax());
        cartTotal.value = cartTotal.add(getCartServiceFee());
		return cartTotal;
	}

	public Money getCartSubtotal() {
        Money cartSubtotal = new Money();
        for (StoreItem item : items) {
            cartSubtotal.value = cartSubtotal.add(item.getItemTotalPrice());
        }
		return cartSubtotal;
	}

	/**
	 * Tax is the sum of item taxes, plus the store tax applied to the gratuity and to the service
	 * fee when the store settings mark them taxable. Those two parts call getCartGratuity and
	 * getCartServiceFee again.
	 */
	public Money getCartTax() {
        Money cartTax = new Money();
        for (StoreItem item : items) {
            cartTax.value = cartTax.add(item.getItemTotalTax());
        }
		if (StoreIceActivity.STORE_INFO.gratuityTaxable) {
			cartTax.value = cartTax.add(getCartGratuity().multiply(StoreIceActivity.STORE_INFO.tax));
		}
		if (StoreIceActivity.STORE_INFO.serviceFeeTaxable) {
            cartTax.value = cartTax.add(getCartServiceFee().multiply(StoreIceActivity.STORE_INFO.tax));
        }
		return cartTax;
	}

	public Money getCartGratuity() {
        Money cartGratuity = new Money();
		// With sign "%", gratuity is the item total times the store gratuity. Any other sign uses
		// the store gratuity amount as a flat value, whatever the cart holds.
		if (StoreIceActivity.STORE_INFO.gratuitySign.equals("%")) {
            for (StoreItem item : items) {
                cartGratuity.value = cartGratuity.add(item.getItemTotalPrice());
            }
            cartGratuity.value = cartGratuity.multiply(StoreIceActivity.STORE_INFO.gratuity);
		} else {
			cartGratuity.value = StoreIceActivity.STORE_INFO.gratuity.value;
		}
		return cartGratuity;
	}

	public Money getCartServiceFee() {
        Money cartGratuity = new Money();
		// Same rule as gratuity: "%" multiplies the store fee by the subtotal, and any other sign
		// adds the flat fee to zero.
		if (StoreIceActivity.STORE_INFO.serviceFeeSign.equals("%")) {
			cartGratuity.value = StoreIceActivity.STORE_INFO.serviceFee.multiply(getCartSubtotal());
		} else {
			cartGratuity.value = cartGratuity.add(StoreIceActivity.STORE_INFO.serviceFee);
		}
		return cartGratuity;
	}

	/**
	 * Listeners are called in the order they were registered. changedItem is null after clearCart.
	 */
	public void notifyItemsChanged(StoreItem changedItem, boolean added, boolean original) {
        for (OnItemsChangedListener listener : onItemsChangedListeners) {
            listener.onItemsChanged(changedItem, added, original);
        }
	}

	/**
	 * Sends guest name and room from GuestUserInfo, with empty SMS phone, SMS provider and guest
	 * phone. That makes IfSmsRequest "0".
	 */
	public boolean submitOrder() {
		return submitOrder(GuestUserInfo.getInstance().guestName,
				GuestUserInfo.getInstance().roomNo,
				"",
				"",
				"");
	}

	public boolean submitOrder(String guestName, String roomNumber, String smsPhoneNumber, String smsProvider, String guestPhone) {
		// Request time is printed in UTC, for example "Tue Mar 5 14:30:00 ... UTC" in shape,
		// matching the given pattern.
		DateTimeFormatter dateTimeFormat = IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss yyyy z").withZoneUTC();

		XMLBuilder xmlBuilder = new XMLBuilder();
		// add basic information
		xmlBuilder.addField("GuestId", GuestUserInfo.getInstance().guestUserId);
		xmlBuilder.addField("GuestName", guestName);
		xmlBuilder.addField("RoomNumber", roomNumber);
		xmlBuilder.addField("Location", StoreIceActivity.CART.deliverLocation);
		// SMS is flagged "1" only when a phone number was given.
		xmlBuilder.addField("IfSmsRequest", Utility.isStringNullOrEmpty(smsPhoneNumber) ? "0" : "1");
		xmlBuilder.addField("SmsPhone", smsPhoneNumber);
		xmlBuilder.addField("SmsProvider", smsProvider);
		xmlBuilder.addField("IfPreRequest", "");
		xmlBuilder.addField("LanguageId", PropertyLanguage.getInstance().getLanguageId(context));

		// pricing and tax information
		xmlBuilder.addField("SubTotal", getCartSubtotal().toExactString());
		xmlBuilder.addField("Gratuity", getCartGratuity().toExactString());
		xmlBuilder.addField("DeliveryFee", getCartServiceFee().toExactString());
		xmlBuilder.addField("Tax", getCartTax().toExactString());
		xmlBuilder.addField("TotalPrice", getCartTotal().toExactString());



		// Each store type writes its own list element. A type with no case here sends only the
		// common fields and the request time.
		switch (type) {
			case DINING:
				xmlBuilder.addField("NumPeople", Integer.toString(numPeopleServed));
				xmlBuilder.openNestedField("diningList");
                for (StoreItem item : items) {
                    xmlBuilder.openNestedField("selectedItemData");
                    xmlBuilder.addField("ItemId", item.id);
                    xmlBuilder.addField("ItemName", item.name);
                    xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
                    xmlBuilder.addField("Price", item.price.toExactString());
                    xmlBuilder.addField("Tax", item.taxes.toExactString());
                    xmlBuilder.addField("subMenuId", item.subMenuId);
                    xmlBuilder.addField("topMenuId", item.topMenuId);
                    xmlBuilder.addField("instruction", item.buildFullInstructions());
                    xmlBuilder.addField("Upsell", item.upsell ? "true" : "false");
                    // Dining always sends empty upgrade fields and describes options through the
                    // nested modifier tree built below.
                    xmlBuilder.addField("selectedUpgradeId", "");
                    xmlBuilder.addField("selectedUpgradeName", "");
                    xmlBuilder.addField("selectedUpgradePrice", "");

                    // build modifiers XML
                    buildOptionSetXML(item.optionSets, xmlBuilder);

                    xmlBuilder.closeNestedField("selectedItemData");
                }
                xmlBuilder.closeNestedField("diningList");
				break;
			case SPA:
				// "1" means the store info is marked integrated.
				xmlBuilder.addField("Integrate", !StoreIceActivity.STORE_INFO.integrated ? "0" : "1");
				xmlBuilder.addField("GuestPhone", guestPhone);
				xmlBuilder.openNestedField("spaList");

                for (StoreItem item : items) {
                    xmlBuilder.openNestedField("selectedItemData");
                    xmlBuilder.addField("ItemId", item.id);
                    xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
                    xmlBuilder.addField("instruction", item.buildFullInstructions());
                    // SPA items carry their own date and time from itemDateTime, alongside the
                    // cart-wide RequestDateTime.
                    xmlBuilder.addField("spaDate", IceCalendarManager.printDateTime(item.itemDateTime, "MMM dd, yyyy"));
                    xmlBuilder.addField("spaTime", IceCalendarManager.printDateTime(item.itemDateTime, "h:m a"));
                    xmlBuilder.addField("subMenuId", item.subMenuId);
                    xmlBuilder.addField("topMenuId", item.topMenuId);
                    xmlBuilder.addField("ReservationId", item.reservationId);
                    xmlBuilder.addField("selectedUpgradeId", item.getSelectedUpgradeId());

                    xmlBuilder.openNestedField("OptionSetList");
                    // For each option set only the first selected modifier is written, because of
                    // the break. Deeper modifier sets are not included here.
                    for (OptionSet choice : item.optionSets) {
                        for (OptionSetModifier option : choice.modifiers) {
                            if (option.selected) {
                                xmlBuilder.openNestedField("selectedOptionData");
                                xmlBuilder.addField("selectedOption", choice.name);
                                xmlBuilder.addField("selectedContent", option.name);
                                xmlBuilder.addField("selectedOptionPrice", option.price.toExactString());
                                xmlBuilder.closeNestedField("selectedOptionData");
                                break;
                            }
                        }
                    }
                    xmlBuilder.closeNestedField("OptionSetList");

                    xmlBuilder.closeNestedField("selectedItemData");
                }

                xmlBuilder.closeNestedField("spaList");
                break;
            case LAUNDRY_VALET:
                xmlBuilder.openNestedField("laundryList");
                for (StoreItem item : items) {
                    xmlBuilder.openNestedField("selectedItemData");
                    xmlBuilder.addField("ItemId", item.id);
                    xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
                    xmlBuilder.addField("instruction", item.buildFullInstructions());
                    xmlBuilder.addField("selectedUpgradeId", item.getSelectedUpgradeId());

                    xmlBuilder.openNestedField("OptionSetList");
                    for (OptionSet choice : item.optionSets) {
                        for (OptionSetModifier option : choice.modifiers) {
                            if (option.selected) {
                                xmlBuilder.openNestedField("selectedOptionData");
                                xmlBuilder.addField("selectedOption", choice.name);
                                xmlBuilder.addField("selectedContent", option.name);
                                xmlBuilder.addField("selectedOptionPrice", option.price.toExactString());
                                xmlBuilder.closeNestedField("selectedOptionData");
                                break;
                            }
                        }
                    }
                    xmlBuilder.closeNestedField("OptionSetList");

                    xmlBuilder.closeNestedField("selectedItemData");
                }
                xmlBuilder.closeNestedField("laundryList");

                break;
            case REQUEST_ITEM:
                xmlBuilder.openNestedField("reqItemList");
                for (StoreItem item : items) {
                    xmlBuilder.openNestedField("selectedItemData");
                    xmlBuilder.addField("ItemId", item.id);
                    xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
                    xmlBuilder.addField("instruction", item.buildFullInstructions());
                    xmlBuilder.closeNestedField("selectedItemData");
                }
                xmlBuilder.closeNestedField("reqItemList");
                break;
            case CUSTOM:
                // Custom orders name their menu through the static CUSTOM_STORE_MENU_ID.
                xmlBuilder.addField("MainMenuId", StoreIceActivity.CUSTOM_STORE_MENU_ID);
                xmlBuilder.openNestedField("StoreList");

                for (StoreItem item : items) {
                    xmlBuilder.openNestedField("selectedItemData");
                    xmlBuilder.addField("ItemId", item.id);
                    xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
                    xmlBuilder.addField("instruction", item.buildFullInstructions());
                    xmlBuilder.addField("selectedUpgradeId", item.getSelectedUpgradeId());

                    xmlBuilder.openNestedField("OptionSetList");
                    for (OptionSet choice : item.optionSets) {
                        for (OptionSetModifier option : choice.modifiers) {
                            if (option.selected) {
                                xmlBuilder.openNestedField("selectedOptionData");
                                xmlBuilder.addField("selectedOption", choice.name);
                                xmlBuilder.addField("selectedContent", option.name);
                                xmlBuilder.addField("selectedOptionPrice", option.price.toExactString());
                                xmlBuilder.closeNestedField("selectedOptionData");
                                break;
                            }
                        }
                    }
                    xmlBuilder.closeNestedField("OptionSetList");

                    xmlBuilder.closeNestedField("selectedItemData");
                }

                xmlBuilder.closeNestedField("StoreList");
                break;
        }

		xmlBuilder.addField("RequestDateTime", dateTimeFormat.print(orderDateTime));

        String method = type.getStoreSaveOrder();
        // Posts the XML to the service URL plus the type's save-order method and returns the
        // response's result flag.
        return Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + method, xmlBuilder.toString()).mXmlResponse.getResult();
    }

    /**
     * Writes every selected modifier, not just the first, and recurses into each modifier's own
     * option sets. A set with no selected modifier gets no ModifierGroup. A set with two selected
     * modifiers gets one group holding two ModifierInfo entries, each with its own nested
     * ModifierList.
     */
    private void buildOptionSetXML(List<OptionSet> optionSets, XMLBuilder xmlBuilder) {
        xmlBuilder.openNestedField("ModifierList");

        for (OptionSet set : optionSets) {
            boolean openGroup = false;

            for (OptionSetModifier option : set.modifiers) {
                if (option.selected) {

                    // The group is opened lazily on the first selected modifier, and openGroup
                    // makes sure it is closed once after the loop.
                    if (!openGroup) {
                        xmlBuilder.openNestedField("ModifierGroup");
                        xmlBuilder.addField("ModGrpId", set.id);
                        xmlBuilder.addField("Title", set.name);
                        xmlBuilder.openNestedField("Modifiers");
                        openGroup = true;
                    }

                    xmlBuilder.openNestedField("ModifierInfo");
                    xmlBuilder.addField("ItemId", option.id);
                    xmlBuilder.addField("ItemName", option.name);
                    xmlBuilder.addField("Price", option.price.toExactString());
                    xmlBuilder.addField("Tax", option.tax.toExactString());

                    buildOptionSetXML(option.modifierOptionSets, xmlBuilder);

                    xmlBuilder.closeNestedField("ModifierInfo");
                }
            }
            if (openGroup) {
                xmlBuilder.closeNestedField("Modifiers");
                xmlBuilder.closeNestedField("ModifierGroup");
            }
        }
        xmlBuilder.closeNestedField("ModifierList");
    }

	/**
	 * The same listener can be added twice and will then be called twice per change.
	 */
	public void addOnItemsChangedListeners(OnItemsChangedListener listener) {
		onItemsChangedListeners.add(listener);
	}

	/**
	 * Removes only one registration of the listener.
	 */
	public void removeOnItemsChangedListeners(OnItemsChangedListener listener) {
		onItemsChangedListeners.remove(listener);
	}

	public interface OnItemsChangedListener {
		/**
		 * added is true for additions. original is passed as false for upsell additions,
		 * remote-delivery additions, removals and clears.
		 */
		void onItemsChanged(StoreItem changedItem, boolean added, boolean original);
	}
}
