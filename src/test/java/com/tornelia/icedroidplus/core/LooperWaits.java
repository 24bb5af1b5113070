package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, giving the app's background threads time. */
public final class LooperWaits {
    private LooperWaits() {
    }

    /** Idles the looper every 20 ms; fails after about 500 rounds. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds returns without
        // idling.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Fails once i reaches 501, after 501 idles and about 10 s of sleeping.
            if (i > 500) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Moves the looper's clock with the real one until the condition holds or the time is up; does not fail. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The timeout is measured in real time, not on the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The device's clock moves with the real one, so delayed retries run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(50);
        }
    }

    /** As the timed waitFor, then fails if the condition still does not hold. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        waitFor(condition, timeoutMs);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
