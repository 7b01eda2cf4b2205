/*
 * Forwards readings from the device's orientation sensor to a ValuesListener. startListening
 * registers for updates at the UI rate and stopListening unregisters, so each start needs a
 * matching stop to end delivery. Each orientation event passes its whole values array to the
 * listener.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorTiltListener implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;

    public interface ValuesListener {
        public abstract void onValues(float[] values);
    }

    private ValuesListener listener;

    public SensorTiltListener(Context context, ValuesListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no orientation sensor.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.listener = listener;
    }

    void startListening() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    void stopListening() {
        sensorManager.unregisterListener(this, sensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }

        // For this sensor type the array holds azimuth, pitch and roll in degrees.
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float x = values[1];
            float y = values[2];
            if (listener != null) {
                listener.onValues(values);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
