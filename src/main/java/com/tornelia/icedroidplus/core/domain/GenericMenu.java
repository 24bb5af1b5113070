package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu item from the hotel server: its systemFunction decides where a click leads.
 */
public class GenericMenu implements Parcelable {

    public String id;
    public String name;
    public String title;
    public String systemFunction;
    public String pin;
    public String link;
    public String linksMenuId;
    public String video;
    public String imageLarge;
    public String imageXLarge;
    public boolean isPremium;
    public boolean overrideAuthentication;

    public GenericMenu() {
    }

    /** Whether the item opens only after its PIN is entered. */
    public boolean requiresPin() {
        return pin != null && !pin.isEmpty();
    }

    /**
     * Loads a menu from ICS (blocking): the items of the menu service at {@code path} (relative to icsUrl) for the
     * guest, the language and the given parent menu ids; null if the call fails.
     */
    public static List<GenericMenu> load(Context context, String path, String menuId, String mainMenuId) {
        JSONBuilder json = new JSONBuilder();
        json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
        json.addField("guestUserId", GuestUserInfo.getInstance().guestUserId);
        json.addField("menuId", menuId);
        json.addField("mainMenuId", mainMenuId);
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + path, json.toString());
        try {
            return response.success() ? parseJsonList(response.mResponse) : null;
        } catch (JSONException e) {
            IceLogger.e("GenericMenu", "Bad menu from " + path, e);
            return null;
        }
    }

    /** The items of a JSON array; an item with a "passBoardingDetail" array is a {@link PassBoardingInfo}. */
    public static List<GenericMenu> parseJsonList(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<GenericMenu> menus = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            GenericMenu menu = o.has("passBoardingDetail") ? new PassBoardingInfo(o) : new GenericMenu();
            menu.read(o);
            menus.add(menu);
        }
        return menus;
    }

    protected void read(JSONObject o) {
        id = o.optString("id", null);
        name = o.optString("name", null);
        title = o.optString("title", null);
        systemFunction = o.optString("systemFunction", "");
        pin = o.optString("pin", null);
        link = o.optString("link", null);
        linksMenuId = o.optString("linksMenuId", null);
        video = o.optString("video", null);
        imageLarge = o.optString("imageLarge", null);
        imageXLarge = o.optString("imageXLarge", null);
        isPremium = o.optBoolean("isPremium");
        overrideAuthentication = o.optBoolean("overrideAuthentication");
    }

    protected GenericMenu(Parcel in) {
        String[] s = in.createStringArray();
        id = s[0];
        name = s[1];
        title = s[2];
        systemFunction = s[3];
        pin = s[4];
        link = s[5];
        linksMenuId = s[6];
        video = s[7];
        imageLarge = s[8];
        imageXLarge = s[9];
        isPremium = in.readInt() != 0;
        overrideAuthentication = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{id, name, title, systemFunction, pin, link, linksMenuId, video, imageLarge, imageXLarge});
        out.writeInt(isPremium ? 1 : 0);
        out.writeInt(overrideAuthentication ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return title;
    }

    public static final Creator<GenericMenu> CREATOR = new Creator<GenericMenu>() {
        public GenericMenu createFromParcel(Parcel in) {
            return new GenericMenu(in);
        }

        public GenericMenu[] newArray(int size) {
            return new GenericMenu[size];
        }
    };
}
