/*
 * Reports guest activity through one process-wide instance. recordActivity builds a JSON body from
 * the device id, guest, menu and title, then posts it to the server's recordActivity endpoint on a
 * background thread. Every on... method only writes a debug log line through event, naming the
 * event and its subject. All posts share the one worker thread held by the instance.
 */
package com.tornelia.icedroidplus.core.utility;

import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the guest's activity: menu clicks go to the hotel server (ICS); the other events (store, request and
 * radio usage) are analytics hooks, written to the log here.
 */
public class ActivityAccess {

    private static final String TAG = "ActivityAccess";
    private static final ActivityAccess INSTANCE = new ActivityAccess();
    /**
     * One worker thread runs the posts one at a time, in the order they were queued, so a slow
     * post delays the later ones but never runs beside them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ActivityAccess getInstance() {
        return INSTANCE;
    }

    /** Reports a menu click to ICS, off the calling thread. */
    public void recordActivity(String icsUrl, String title, String menuId, String guestUserId) {
        JSONBuilder json = new JSONBuilder();
        // The device id is read when the click is recorded, not when the post later runs.
        json.addField("device", GlobalSettings.getInstance().deviceId);
        json.addField("guestUserId", guestUserId);
        json.addField("menuId", menuId);
        json.addField("title", title);
        // The body is serialised here on the caller's thread, so the queued task carries only a
        // finished string.
        String body = json.toString();
        // The endpoint path is appended directly, so icsUrl must end with a slash: a base ending
        // in /ics/ yields .../ics/WSGuestService.asmx/recordActivity.
        executor.execute(() -> Utility.post(icsUrl + "WSGuestService.asmx/recordActivity", body));
    }

    private void event(String name, Object subject) {
        // String concatenation prints a null subject as "null", so onPlayRadio logs "playRadio:
        // null".
        IceLogger.d(TAG, name + ": " + subject);
    }

    public void onMenuSelected(GenericMenu menu) {
        // Reads menu.systemFunction, so a null menu throws here instead of being logged.
        event("menuSelected", menu.systemFunction);
    }

    public void onItemSelected(Object storeItem) {
        event("itemSelected", storeItem);
    }

    public void onItemClosed(Object storeItem) {
        event("itemClosed", storeItem);
    }

    public void onItemAdded(Object storeItem) {
        event("itemAdded", storeItem);
    }

    public void onItemRemoved(Object storeItem) {
        event("itemRemoved", storeItem);
    }

    public void onNotesChanged(Object storeItem, Object notes) {
        event("notesChanged", notes);
    }

    public void onDeliveryTimeSelected(Object dateTime) {
        event("deliveryTimeSelected", dateTime);
    }

    public void onOrderInitiated(Object cart) {
        event("orderInitiated", cart);
    }

    public void onOrderSubmitted(Object cart) {
        event("orderSubmitted", cart);
    }

    public void onOrderError(Object cart) {
        event("orderError", cart);
    }

    public void onRequestInitiated(Object type) {
        event("requestInitiated", type);
    }

    public void onRequestSubmitted(Object type) {
        event("requestSubmitted", type);
    }

    public void onRequestError(Object type) {
        event("requestError", type);
    }

    public void onRequestCanceled(Object type) {
        event("requestCanceled", type);
    }

    public void onPlayRadio() {
        event("playRadio", null);
    }
}
