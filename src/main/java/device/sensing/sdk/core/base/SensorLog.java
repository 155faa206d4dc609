/*
 * A static helper that writes error messages to Logcat under one fixed tag.
 */
package device.sensing.sdk.core.base;

import android.util.Log;

public final class SensorLog {
    private static final String TAG = "SensorLog";

    private SensorLog() {
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
