/*
 * Tests JustinBleOpener against StandInJustinLock devices advertised through Robolectric's
 * Bluetooth shadows. The callback stores a success code in `code` and a failure's error code in
 * `error`, and `open` starts an opening and advances the main looper by 11 seconds so it can
 * finish. Because `error` keeps the last failure, a step that succeeds after a failure is checked
 * through lock counters, not codes. The tests cover the success code 0 and the error codes 401,
 * 402, 404, 405, 406, 408, 409, 410 and 412, each set up by one lock or key condition.
 */
package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stub.locks.StandInJustinLock;

@RunWith(RobolectricTestRunner.class)
public class LocksOblevexTest {
    private static final String KEY = "00112233445566778899AABBCCDDEEFF0123456789";
    private Application app;
    /**
     * Stays null until a success arrives, while `error` stays 0 until a failure.
     */
    private Integer code;
    private int error;

    private final IJustinBleResultCallback callback = new IJustinBleResultCallback() {
        @Override
        public void onSuccess(int resultCode) {
            code = resultCode;
        }

        @Override
        public void onFailure(JustinException exception) {
            error = exception.getErrorCode();
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
    }

    private void bluetooth(boolean on) {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    private void open(String key) throws JustinException {
        new JustinBleOpener(app).startLockOpening(new MobileKey(key), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void rightKeyOpensLockOverIsoExchange() throws Exception {
        StandInJustinLock lock = new StandInJustinLock("00:11:22:33:44:55", "0200", KEY).advertise(app, "Room 101", -45);
        open(KEY);
        // A successful opening reports result code 0, and the lock counts one opening.
        assertEquals(Integer.valueOf(0), code);
        assertEquals(1, lock.getOpenings());
    }

    @Test
    public void legacyLockOpensThroughOlderFlow() throws Exception {
        StandInJustinLock lock = new StandInJustinLock("00:11:22:33:44:50", "0100", KEY).advertise(app, "Room 100", -45, null);
        // Opening mode 2 is passed through LockOpeningParams, and the lock records it as its last
        // mode.
        new JustinBleOpener(app).startLockOpening(new MobileKey(KEY), callback, new LockOpeningParams.Builder().setOpeningMode(2).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Integer.valueOf(0), code);
        assertEquals(2, lock.getLastMode());
    }

    @Test
    public void farLockOpensAfterFallbackButFarProximityLockIsIgnored() throws Exception {
        // At the same weak signal of -80, this lock (advertised with the extra argument 1) is not
        // opened, and the attempt ends with 410.
        new StandInJustinLock("00:11:22:33:44:5A", "0100", KEY).advertise(app, "Room 106", -80, 1);
        open(KEY);
        assertEquals(410, error);
        StandInJustinLock far = new StandInJustinLock("00:11:22:33:44:5B", "0100", KEY).advertise(app, "Room 107", -80);
        // `error` still holds 410 from the step above, so this step checks the lock's opening
        // count.
        open(KEY);
        assertEquals(1, far.getOpenings());
    }

    @Test
    public void theNearestOfTwoLocksIsOpened() throws Exception {
        // Both locks match the key; the one at -45 is stronger than the one at -55, so only it is
        // opened.
        StandInJustinLock farther = new StandInJustinLock("00:11:22:33:44:60", "0200", KEY).advertise(app, "Room 110", -55);
        StandInJustinLock nearest = new StandInJustinLock("00:11:22:33:44:61", "0200", KEY).advertise(app, "Room 111", -45);
        open(KEY);
        assertEquals(0, farther.getOpenings());
        assertEquals(1, nearest.getOpenings());
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        StandInJustinLock lock = new StandInJustinLock("00:11:22:33:44:56", "0100", KEY).advertise(app, "Room 102", -45);
        // A key that does not match gives 408, and the lock records no opening.
        open("DEADBEEF");
        assertEquals(408, error);
        assertEquals(0, lock.getOpenings());
    }

    @Test
    public void unusableLocksAndKeysFailWithTheirCodes() throws Exception {
        // A lock advertised with "0300" gives 412.
        new StandInJustinLock("00:11:22:33:44:57", "0300", KEY).advertise(app, "Room 103", -45);
        open(KEY);
        assertEquals(412, error);
        new StandInJustinLock("00:11:22:33:44:58", "0100", KEY).advertise(app, "Room 104", -45);
        // A key string that is not hex gives 402.
        open("not hex");
        assertEquals(402, error);
    }

    @Test
    public void badServiceLayoutIsRetriedButLinkLostAfterKeyIsNot() throws Exception {
        // With an extra service on the lock, the opener connects three times before reporting 409.
        StandInJustinLock odd = new StandInJustinLock("00:11:22:33:44:5C", "0100", KEY).withSecondService()
                .advertise(app, "Room 108", -45);
        open(KEY);
        assertEquals(409, error);
        assertEquals(3, odd.getConnections());
        // A link lost after the key is sent gives 406 after a single connection, with no retry.
        StandInJustinLock dropping = new StandInJustinLock("00:11:22:33:44:5D", "0100", KEY).dropOnKey()
                .advertise(app, "Room 007", -45);
        open(KEY);
        assertEquals(406, error);
        assertEquals(1, dropping.getConnections());
    }

    @Test
    public void noLockInRangeTimesOut() throws Exception {
        // With Bluetooth on and no lock advertised, the scan ends with 410.
        bluetooth(true);
        open(KEY);
        assertEquals(410, error);
    }

    @Test
    public void bluetoothOffAndMissingPermissionAreReported() throws Exception {
        bluetooth(false);
        new JustinBleOpener(app).startLockOpening(new MobileKey(KEY), callback);
        // Idling with no time advance is enough for the Bluetooth-off failure, 405, to reach the
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(405, error);
        // Without BLUETOOTH_ADMIN, the constructor itself throws with code 404, before any opening
        // starts.
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH_ADMIN");
        try {
            new JustinBleOpener(app);
            fail();
        } catch (JustinException e) {
            assertEquals(404, e.getErrorCode());
        }
    }

    @Test
    public void secondStartWhileRunningIsRejected() throws Exception {
        new StandInJustinLock("00:11:22:33:44:59", "0100", KEY).advertise(app, "Room 105", -45);
        JustinBleOpener opener = new JustinBleOpener(app);
        opener.startLockOpening(new MobileKey(KEY), callback);
        // A second start on the same opener while the first is running is refused with 401.
        opener.startLockOpening(new MobileKey(KEY), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(401, error);
    }

    @Test
    public void aStartRejectedWhileRunningLeavesTheRunningOpeningItsResult() throws Exception {
        StandInJustinLock lock = new StandInJustinLock("00:11:22:33:44:62", "0200", KEY).advertise(app, "Room 112", -45);
        // Two separate openers: the second start is refused with 401 even though it is another
        // instance, while the first opening still reports 0 and opens the lock once.
        new JustinBleOpener(app).startLockOpening(new MobileKey(KEY), callback);
        new JustinBleOpener(app).startLockOpening(new MobileKey(KEY), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(401, error);
        assertEquals(Integer.valueOf(0), code);
        assertEquals(1, lock.getOpenings());
    }
}
