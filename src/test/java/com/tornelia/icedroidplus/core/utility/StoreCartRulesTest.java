/*
 * Checks the dining cart's money and menu-hour rules under Robolectric. Before each test, the
 * store type, delivery info and store info are written into static fields of StoreIceActivity. The
 * store info sets a 10% taxable gratuity, a $2.00 untaxed service fee and 5% tax. A fresh
 * IceStoreCartManager is then built and published as StoreIceActivity.CART. One test adds and
 * removes items and follows the subtotal, gratuity, tax and total through each step; the other
 * checks menu periods against given times.
 */
package com.tornelia.icedroidplus.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.StoreInfo;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.StoreType;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The cart's price, tax and menu-hour rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreCartRulesTest {
    private IceStoreCartManager cart;

    /**
     * Static fields keep their values across tests in the same JVM, so each test resets every one
     * of them here before the cart is created.
     */
    @Before
    public void openDiningCart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StoreIceActivity.STORE_TYPE = StoreType.DINING;
        StoreIceActivity.STORE_DELIVERY_INFO = null;
        StoreIceActivity.STORE_INFO = StoreInfo.parseJson("{\"GratuitySign\":\"%\",\"Gratuity\":\"10\",\"GratuityTaxable\":true,"
            + "\"ServiceFeeSign\":\"$\",\"ServiceFee\":\"2.00\",\"ServiceFeeTaxable\":false,\"Tax\":\"5\"}");
        cart = new IceStoreCartManager(activity, StoreType.DINING);
        StoreIceActivity.CART = cart;
        // Monday noon; the first test expects the cart to set this back to null once its last item
        // is removed.
        cart.orderDateTime = new DateTime(2026, 12, 14, 12, 0);
    }

    /**
     * In the format string, the ordinary %s specifiers take their own sequence and ignore the
     * explicit %1$s, so id fills both ItemId and ItemName, and price, taxes and minimum fill the
     * next three fields. Quantity is set after parsing and is not part of the JSON.
     */
    private static StoreItem item(String id, String price, String taxes, String minimum, int quantity) throws Exception {
        StoreItem item = StoreItem.parseJson(new JSONObject(String.format("{\"ItemId\":\"%s\",\"ItemName\":\"%1$s\","
            + "\"ItemDescription\":\"\",\"Price\":\"%s\",\"LeadTime\":\"0\",\"DiningCategory\":\"\",\"Taxes\":\"%s\","
            + "\"Minimum\":\"%s\",\"Calories\":\"\",\"Fat\":\"\",\"Carbs\":\"\"}", id, price, taxes, minimum)), StoreType.DINING);
        item.quantity = quantity;
        return item;
    }

    @Test
    public void totalsFollowTheItemsAndRemovingAnItemUpdatesThem() throws Exception {
        StoreItem soup = item("soup", "8.00", "0.40", "0", 2);
        StoreItem water = item("water", "3.00", "0.15", "5.00", 1);          // under the minimum: not taxed
        // Selecting the Rye modifier adds 1.00 in price and 0.05 in tax to each soup unit, giving
        // 9.00 and 0.45.
        OptionSet bread = OptionSet.parseJsonList("[{\"OptionSetId\":\"B\",\"OptionSetName\":\"Bread\",\"Modifiers\":["
            + "{\"ModifierId\":\"b1\",\"ModifierName\":\"Rye\",\"Price\":\"1.00\",\"Tax\":\"0.05\"}]}]", StoreType.DINING).get(0);
        bread.modifiers.get(0).selected = true;
        soup.optionSets.add(bread);
        cart.addItem(soup, false);
        cart.addItem(water, false);

        // subtotal 2 x 9.00 + 3.00 = 21.00; gratuity 10% = 2.10; tax 2 x 0.45 + 5% of the gratuity = 1.005; fee 2.00
        assertEquals("21.00", cart.getCartSubtotal().toExactString());
        assertEquals("2.10", cart.getCartGratuity().toExactString());
        assertEquals("1.005", cart.getCartTax().toExactString());
        // The first total is 21.00 + 2.10 + 1.005 + 2.00. The water's own 0.15 tax is left out
        // even though the cart subtotal of 21.00 is above its 5.00 minimum.
        assertEquals("26.105", cart.getCartTotal().toExactString());

        // With only water left, the gratuity is 10% of 3.00 = 0.30 and the tax is 5% of 0.30 =
        // 0.015. Water is still below its minimum and adds no tax. The total is 3.00 + 0.30 +
        // 0.015 + 2.00 = 5.315.
        cart.removeItem(soup);
        assertEquals("3.00", cart.getCartSubtotal().toExactString());
        assertEquals("0.015", cart.getCartTax().toExactString());
        assertEquals("5.315", cart.getCartTotal().toExactString());
        cart.removeItem(water);
        assertEquals("2.00", cart.getCartTotal().toExactString());          // the flat fee stays
        assertNull(cart.orderDateTime);
    }

    @Test
    public void ordersOutsideTheMenuHoursAreRefused() {
        StoreMenuTime daily = new StoreMenuTime();
        daily.period = "DAILY";
        daily.startTime = "6:30 AM";
        daily.endTime = "10:30 PM";
        StoreMenuTime saturday = new StoreMenuTime();
        saturday.period = "SATURDAY";
        saturday.startTime = "8:00 AM";
        saturday.endTime = "11:00 AM";
        // Saturday comes before DAILY in the list.
        java.util.List<StoreMenuTime> times = Arrays.asList(saturday, daily);

        // This date is a Monday, so only the DAILY period applies to it.
        DateTime monday = new DateTime(2026, 12, 14, 0, 0);
        // Both ends of the period count as inside: 6:30 AM and 10:30 PM are accepted, while 10:45
        // PM and 6:00 AM are refused.
        assertTrue(cart.checkMenuTimesValid(monday.withTime(6, 30, 0, 0), times));
        assertTrue(cart.checkMenuTimesValid(monday.withTime(22, 30, 0, 0), times));
        assertFalse(cart.checkMenuTimesValid(monday.withTime(22, 45, 0, 0), times));
        assertFalse(cart.checkMenuTimesValid(monday.withTime(6, 0, 0, 0), times));
        DateTime saturdayNoon = new DateTime(2026, 12, 19, 12, 0);          // Saturday's own hours decide
        // Noon falls within DAILY hours but outside Saturday's 8:00 to 11:00 AM, and the result is
        // refused.
        assertFalse(cart.checkMenuTimesValid(saturdayNoon, times));
        assertTrue(cart.checkMenuTimesValid(saturdayNoon.withHourOfDay(9), times));

        // getMenuTime reads currentMenuTimes rather than taking a list argument, so it is set
        // before the next asserts.
        cart.currentMenuTimes = times;
        assertEquals(saturday, cart.getMenuTime(saturdayNoon));
        assertEquals(daily, cart.getMenuTime(monday));
        // isMenuAvailableAtOrderTime checks the cart's orderDateTime, here 11:00 PM on Monday,
        // which is past DAILY's end.
        cart.orderDateTime = monday.withTime(23, 0, 0, 0);
        assertFalse(cart.isMenuAvailableAtOrderTime(times));
    }
}
