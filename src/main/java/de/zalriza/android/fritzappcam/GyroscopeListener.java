/*
 * Receives sensor events, ignores all but gyroscope readings and copies the latest three axis
 * values into a reused array. stopListening unregisters it from the sensor manager, but only when
 * a manager is set.
 */
package de.zalriza.android.fritzappcam;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GyroscopeListener implements SensorEventListener {

    private SensorManager sensorManager;
    private float[] gyroValues = new float[3];


    public void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroValues[0] = event.values[0];
            gyroValues[1] = event.values[1];
            gyroValues[2] = event.values[2];

            // Squared magnitude of the angular rate, so no square root is needed; for example,
            // (0.1, 0.2, 0) gives 0.01 + 0.04 = 0.05.
            float sum = gyroValues[0] * gyroValues[0] + gyroValues[1] * gyroValues[1] + gyroValues[2] * gyroValues[2];
            if (sum > 0.05f) {
            }
        }
    }

}
