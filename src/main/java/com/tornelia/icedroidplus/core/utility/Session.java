/*
 * Opens a guest session on the property server and tells the registered listeners whether it
 * worked. init runs open on the caller's executor. open posts StartSession and fills the
 * GuestUserInfo, HotelInformation and PropertyLanguage singletons from the answer. It then posts
 * getDescriptions for the language that PropertyLanguage picks and loads the returned texts into
 * IceDescriptions. The listener list is static and shared by all callers, and any failure along
 * the way yields false.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;

import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The guest session on the property's server: opens it (guest, hotel, languages), then loads the
 * texts in the guest's language, and tells the listeners.
 */
public final class Session {
    private static final String TAG = "Session";
    /**
     * A copy-on-write list lets listeners add or remove themselves while init's loop runs on the
     * executor thread, because the loop iterates over a snapshot.
     */
    private static final List<OnSessionCreatedListener> LISTENERS = new CopyOnWriteArrayList<>();

    private Session() {
    }

    public static void addOnSessionCreatedListener(OnSessionCreatedListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeOnSessionCreatedListener(OnSessionCreatedListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Opens the session on the executor. With a reservation, the session belongs to its guest.
     *
     * @param notifyListeners whether the listeners hear of the result
     */
    public static void init(Context context, boolean notifyListeners, Executor executor, GuestReservation reservation) {
        executor.execute(() -> {
            // Listeners are called on the executor's thread, not necessarily the main thread.
            boolean success = open(context, reservation);
            if (notifyListeners) {
                for (OnSessionCreatedListener listener : LISTENERS) {
                    listener.onSessionCreated(success);
                }
            }
        });
    }

    private static boolean open(Context context, GuestReservation reservation) {
        // The ICS URL is joined directly to the service path, so it has to end with a slash.
        String icsUrl = GlobalSettings.getInstance().icsUrl;
        try {
            JSONBuilder request = new JSONBuilder()
                .addField("device", GlobalSettings.getInstance().deviceId)
                .addField("reservationNumber", reservation == null ? null : reservation.reservationNumber)
                .addField("lastName", reservation == null ? null : reservation.lastName);
            ServiceResponse response = Utility.post(icsUrl + "IceService.asmx/StartSession", request.toString());
            if (!response.success()) {
                return false;
            }
            JSONObject session = new JSONObject(response.mResponse);
            GuestUserInfo guest = GuestUserInfo.getInstance();
            // getString throws when guestUserId is absent, which fails the whole session. The opt
            // getters below fall back to an empty string or false.
            guest.guestUserId = session.getString("guestUserId");
            guest.guestName = session.optString("guestName");
            guest.roomNo = session.optString("roomNo");
            String checkOut = session.optString("checkOutDate");
            // An absent checkOutDate becomes an empty string and is stored as null. A present
            // value goes to Joda's ISO parser.
            guest.checkOutDate = checkOut.isEmpty() ? null : DateTime.parse(checkOut);
            guest.premiumAllowed = session.optBoolean("premiumAllowed");
            JSONObject hotel = session.getJSONObject("hotel");
            HotelInformation.getInstance().name = hotel.optString("name");
            // A missing latitude or longitude throws and returns false, but the guest fields
            // written above stay set.
            HotelInformation.getInstance().setLocation(hotel.getDouble("latitude"), hotel.getDouble("longitude"));
            PropertyLanguage.getInstance().setLanguages(session.getJSONArray("languages"));

            // The language can only be chosen after setLanguages has run, which is why the texts
            // need a second request.
            String languageId = PropertyLanguage.getInstance().getLanguageId(context);
            response = Utility.post(icsUrl + "IceService.asmx/getDescriptions", new JSONBuilder().addField("languageId", languageId).toString());
            if (!response.success()) {
                return false;
            }
            IceDescriptions.load(new JSONObject(response.mResponse));
            return true;
        } catch (Exception e) {
            IceLogger.e(TAG, "Session failed", e);
            return false;
        }
    }
}
