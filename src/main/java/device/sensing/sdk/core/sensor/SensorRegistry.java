/*
 * Lets sensor listeners be added with a sensor type, period and Handler, and removed by type.
 */
package device.sensing.sdk.core.sensor;

import android.hardware.SensorEventListener;
import android.os.Handler;

public interface SensorRegistry {
    boolean registerSensor(SensorEventListener listener, int type, int period, Handler handler);

    void unregisterSensor(SensorEventListener listener, int type);
}
