/*
 * Sends orientation readings through SensorTiltListener to a GradienterView and checks the
 * bubble's iconLeft and iconTop fields and the view's visibility.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GradienterViewTest {

    @Test
    public void orientationReadingsMoveTheBubbleAndHideTheLevelWhenFlat() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The sensor is added before startListening, so the listener has a sensor to register
        // with.
        sensors.addSensor(orientation);
        GradienterView level = new GradienterView(context);
        new SensorTiltListener(context, level).startListening();

        // pitch 12.5 moves the bubble down, roll -12.5 moves it left, each by half its travel
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{0, 12.5f, -12.5f}).build());
        // The tilted reading shows the level; the expected bubble position for it is 60 from the
        // left and 180 from the top.
        assertEquals(View.VISIBLE, level.getVisibility());
        assertEquals(60, level.iconLeft);
        assertEquals(180, level.iconTop);

        // Pitch 1 and roll -1 fall inside what the view treats as flat, so the level is hidden.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{0, 1, -1}).build());
        assertEquals(View.GONE, level.getVisibility());
    }
}
