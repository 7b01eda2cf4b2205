/*
 * Wraps OrientationEventListener, snapping raw degrees to 0, 90, 180 or 270 and calling the
 * abstract onRotationChanged only when the snapped value changes. enable() resets the tracked
 * value to 0 and reports 0 at once. disable() stops the listener and sets the tracked value to
 * ORIENTATION_UNKNOWN.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

abstract class OrientationListener {
    private int lastOrientation = 0;
    private final OrientationEventListener listener;

    public OrientationListener(Context context) {
        listener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;

                // Round to the nearest multiple of 90 degrees.
                int newOrientation = ((orientation + 45) / 90 * 90) % 360;

                if (lastOrientation != newOrientation) {
                    lastOrientation = newOrientation;
                    OrientationListener.this.onRotationChanged(lastOrientation);
                }
            }
        };
    }

    public void enable() {
        lastOrientation = 0;
        listener.enable();
        // Reporting 0 at once gives subclasses a starting rotation before any reading arrives; a
        // later reading that snaps to 0 is not reported again.
        onRotationChanged(lastOrientation);
    }

    public void disable() {
        listener.disable();
        lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    }

    public abstract void onRotationChanged(int newRotationDegree);
}
