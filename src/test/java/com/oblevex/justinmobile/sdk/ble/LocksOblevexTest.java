package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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

    private void open(String key) throws JustinException {
        new JustinBleOpener(app).startLockOpening(new MobileKey(key), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void rightKeyOpensLockOverIsoExchange() throws Exception {
        StandInJustinLock lock = new StandInJustinLock("00:11:22:33:44:55", "0200", KEY).advertise(app, "Room 101", -45);
        open(KEY);
        assertEquals(Integer.valueOf(0), code);
        assertEquals(1, lock.getOpenings());
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        StandInJustinLock lock = new StandInJustinLock("00:11:22:33:44:56", "0100", KEY).advertise(app, "Room 102", -45);
        open("DEADBEEF");
        assertEquals(408, error);
        assertEquals(0, lock.getOpenings());
    }
}
