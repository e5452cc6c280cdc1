package com.ixvevel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/**
 * Waits for answers that arrive on the paused main looper (Volley's, the stand-in server's).
 */
final class TestSupport {
    private TestSupport() {
    }

    static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
