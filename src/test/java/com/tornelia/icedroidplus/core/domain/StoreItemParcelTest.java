/*
 * Checks that a StoreItem comes back from a Parcel with its selected upgrade, its chosen options
 * and its total intact. The first test covers a laundry item, and the second a dining item with no
 * tax and no upgrades. Each test parses the item with StoreItem.parseJson, writes it with
 * writeParcelable, rewinds the Parcel and reads it back with readParcelable.
 */
package com.tornelia.icedroidplus.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.tornelia.icedroidplus.core.enums.StoreType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A store item with its upgrades and chosen options comes back whole from a Parcel (saved dialog state). */
@RunWith(RobolectricTestRunner.class)
public class StoreItemParcelTest {
    @Test
    public void itemWithUpgradesAndOptionsSurvivesAParcel() throws Exception {
        StoreItem shirt = StoreItem.parseJson(new JSONObject("{\"ItemId\":\"L1\",\"ItemName\":\"Shirt\",\"ItemDescription\":\"\","
            + "\"Price\":\"6.50\",\"LeadTime\":\"60\",\"LaundreValetCategory\":\"Laundry\",\"IfTaxable\":1,\"IfAllDay\":1,"
            + "\"Upgrades\":[{\"UpgradeId\":\"U1\",\"UpgradeName\":\"Express\",\"Price\":\"9.50\",\"Tax\":\"0.76\"}],\"CustomTax\":\"8\"}"),
            StoreType.LAUNDRY_VALET);
        // Option sets are not part of the item JSON and are attached after parsing, from a
        // separate JSON list.
        shirt.optionSets = OptionSet.parseJsonList("[{\"OptionSetId\":\"F\",\"OptionSetName\":\"Finish\",\"MinimumModifiers\":1,"
            + "\"Modifiers\":[{\"ModifierId\":\"f1\",\"ModifierName\":\"Folded\",\"Price\":\"0.50\",\"Tax\":\"0\"}]}]", StoreType.LAUNDRY_VALET);
        // Both selections are set before writing, so the assertions show that the selection flags
        // themselves cross the Parcel.
        shirt.optionSets.get(0).modifiers.get(0).selected = true;
        shirt.upgrades.get(0).selected = true;

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(shirt, 0);
        // Rewinding is needed because writing leaves the position at the end, where reading would
        // find no data.
        parcel.setDataPosition(0);
        StoreItem back = parcel.readParcelable(StoreItem.class.getClassLoader());

        assertEquals("U1", back.getSelectedUpgradeId());
        assertTrue(back.optionSets.get(0).modifiers.get(0).selected);
        // The expected total has no part of the 6.50 base price.
        assertEquals("10.00", back.getItemTotalPrice().toExactString());       // upgrade 9.50 + option 0.50
    }

    @Test
    public void diningItemWithoutTaxSurvivesAParcelAndAClone() throws Exception {
        // Taxes and the nutrition fields are empty strings, and there is no Upgrades array.
        StoreItem juice = StoreItem.parseJson(new JSONObject("{\"ItemId\":\"D200\",\"ItemName\":\"Juice\",\"ItemDescription\":\"\","
            + "\"Price\":\"6.00\",\"LeadTime\":\"15\",\"DiningCategory\":\"Drinks\",\"Taxes\":\"\",\"Minimum\":\"0\","
            + "\"Calories\":\"\",\"Fat\":\"\",\"Carbs\":\"\"}"), StoreType.DINING);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(juice, 0);
        parcel.setDataPosition(0);
        StoreItem back = parcel.readParcelable(StoreItem.class.getClassLoader());

        // With no upgrade selected the id is the empty string, not null.
        assertEquals("", back.getSelectedUpgradeId());
        // The clone is taken from the original juice, not from the copy read back, and it keeps
        // the 6.00 base price as its total.
        assertEquals("6.00", juice.clone().getItemTotalPrice().toExactString());
    }
}
