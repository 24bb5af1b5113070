package com.tornelia.icedroidplus.core.global.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import io.reactivex.Single;

/**
 * The property's settings: the device's own (from init) and the remote settings JSON (from
 * parsePropertyJson).
 */
public class GlobalSettings {
    /**
     * The one shared instance. init and parsePropertyJson fill it in place.
     */
    private static final GlobalSettings INSTANCE = new GlobalSettings();

    /**
     * Application context, so the shared instance holds no activity. It is null until init, which
     * is why is24Hour and isCelsius check it.
     */
    private Context context;
    private Locale locale;
    /**
     * All empty until the settings hold a mobileKey object, so isNotEmpty() is false by default.
     */
    private AllatroSdkParams allatroSdkParams = new AllatroSdkParams("", "", "", "", "");

    public boolean isInRoomDevice;
    public String deviceId;
    public String icsUrl;
    public String feedsUrl;
    public String roomControlsUrl;
    public String roomControlsRoom;
    public String bingMapsKey;
    public String rsPrinterOnApiKey;
    public String printerOnSearchRadius;
    public boolean useAccessCodeAuthentication;
    public boolean useNameAuthentication;
    public boolean isGlobalUser;
    public boolean useSMSNotification;
    public boolean useSMSProvider;
    public boolean scheduleOrdersAutomatically;
    public boolean radioEnabled;
    public boolean dashboardEnabled;
    /**
     * 3 until the remote settings give another value.
     */
    public int maxWebServiceRetries = 3;
    public boolean appLoaded;
    public boolean appAlive;

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the device's own settings: its id and whether it is an in-room device (set in the
     * hidden settings).
     */
    @SuppressLint("HardwareIds")
    public GlobalSettings init(Context context) {
        this.context = context.getApplicationContext();
        // False when the hidden settings never stored a value.
        isInRoomDevice = IceCache.get(context, "isInRoomDevice", false);
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return this;
    }

    /**
     * Reads the remote settings JSON of the property.
     */
    public void parsePropertyJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // icsUrl is the only required key. Its getString throws before any field is changed; every
        // later key is optional.
        icsUrl = o.getString("icsUrl");
        feedsUrl = o.optString("feedsUrl", null);
        roomControlsUrl = o.optString("roomControlsUrl", null);
        roomControlsRoom = o.optString("roomControlsRoom", null);
        bingMapsKey = o.optString("bingMapsKey", null);
        rsPrinterOnApiKey = o.optString("rsPrinterOnApiKey", null);
        printerOnSearchRadius = o.optString("printerOnSearchRadius", null);
        // optBoolean gives false when the key is absent or not a boolean.
        useAccessCodeAuthentication = o.optBoolean("useAccessCodeAuthentication");
        useNameAuthentication = o.optBoolean("useNameAuthentication");
        isGlobalUser = o.optBoolean("isGlobalUser");
        useSMSNotification = o.optBoolean("useSMSNotification");
        useSMSProvider = o.optBoolean("useSMSProvider");
        scheduleOrdersAutomatically = o.optBoolean("scheduleOrdersAutomatically");
        radioEnabled = o.optBoolean("radioEnabled");
        dashboardEnabled = o.optBoolean("dashboardEnabled");
        maxWebServiceRetries = o.optInt("maxWebServiceRetries", 3);
        // A tag such as "de-CH" becomes that Locale. An absent key gives null, not the device
        // locale.
        locale = o.has("locale") ? Locale.forLanguageTag(o.getString("locale")) : null;
        JSONObject mk = o.optJSONObject("mobileKey");
        // Keys missing inside mobileKey read as "", and an absent mobileKey resets every field to
        // "".
        allatroSdkParams = mk == null ? new AllatroSdkParams("", "", "", "", "") : new AllatroSdkParams(
            mk.optString("oAuthRedirectUrl"), mk.optString("kcsBaseUrl"), mk.optString("kcsAccountBaseUrl"),
            mk.optString("oAuthClientId"), mk.optString("oAuthClientSecret"));
    }

    /**
     * The property's locale, or null when the settings name none.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Single.just captures the params at call time. A later parsePropertyJson does not change a
     * Single already handed out.
     */
    public Single<AllatroSdkParams> getAllatroSdkParams() {
        return Single.just(allatroSdkParams);
    }

    /**
     * Whether clocks show 24 hours: the guest's choice in the alarm settings, else as the device is set.
     */
    public boolean is24Hour() {
        // False before init. After it, the device's format is the default, read again at each
        // call.
        return context != null && IceCache.get(context, "is24Hour", DateFormat.is24HourFormat(context));
    }

    /**
     * Needs init first, since the preferences are reached through the stored context.
     */
    public void set24Hour(boolean is24Hour) {
        IceCache.put(context, "is24Hour", is24Hour);
    }

    /**
     * The weather unit that the start set from the country, true for Celsius.
     */
    public boolean isCelsius() {
        // Celsius before init, and when nothing was stored.
        return context == null || IceCache.get(context, "weatherUnit", true);
    }
}
