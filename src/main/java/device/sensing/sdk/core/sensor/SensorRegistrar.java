/*
 * Wraps a SensorManager so listeners can be attached to and detached from a sensor type rather
 * than a Sensor object; both paths look up the type's first listed sensor each time.
 */
package device.sensing.sdk.core.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import device.sensing.sdk.core.base.SensorLog;

import java.util.List;

public class SensorRegistrar implements SensorRegistry {
    public final SensorManager sensorManager;

    public SensorRegistrar(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    // Only the first sensor reported for the given type is used.
    @Override
    public boolean registerSensor(SensorEventListener listener, int type, int period, Handler handler) {
        List<Sensor> sensorList = this.sensorManager.getSensorList(type);
        // With no sensor of this type, false is returned and registerListener is never called.
        if (sensorList.isEmpty()) {
            return false;
        }
        // The returned flag is registerListener's own result; events reach the listener through
        // the given handler.
        return this.sensorManager.registerListener(listener, sensorList.get(0), period, handler);
    }

    @Override
    public void unregisterSensor(SensorEventListener listener, int type) {
        List<Sensor> sensorList = this.sensorManager.getSensorList(type);
        if (sensorList.isEmpty()) {
            return;
        }
        // Any Throwable is logged with the sensor name and swallowed, so unregistering never
        // throws to the caller.
        try {
            this.sensorManager.unregisterListener(listener, sensorList.get(0));
        } catch (Throwable th) {
            SensorLog.e("Failed to unregister device sensor " + sensorList.get(0).getName());
        }
    }
}
