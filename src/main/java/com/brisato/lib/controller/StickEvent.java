/*
 * Copies the six gamepad axes out of a MotionEvent into a fixed array ordered as AXES. Two static
 * helpers go the other way: one rebuilds a joystick MotionEvent from axis values, and the other
 * makes touchscreen events at a cursor point.
 */
package com.brisato.lib.controller;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * The six stick axes of a gamepad motion: 0 and 1 the left stick, 2 and 3 the right stick, 4 and 5
 * the left and right triggers.
 */
public class StickEvent extends BaseEvent {
    static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};
    /**
     * Static, so all touches share one down time, and only one touch gesture is tracked at a time.
     */
    private static long touchDownTime = 0;
    final float[] axisValues = new float[AXES.length];

    public StickEvent(MotionEvent event, int playerOrder) {
        super(playerOrder);
        for (int i = 0; i < AXES.length; i++)
            axisValues[i] = event.getAxisValue(AXES[i]);
    }

    /**
     * Returns 0 for an index outside 0 to 5.
     */
    public float getAxisValue(int index) {
        // For example, getAxisValue(6) or getAxisValue(-1) returns 0 instead of throwing.
        return (index >= 0 && index < axisValues.length) ? axisValues[index] : 0;
    }

    /**
     * Rebuilds a joystick motion from the six axis values; missing values read as 0.
     */
    public static MotionEvent getMotionEvent(int deviceId, int action, float[] axes) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Stops at the shorter of the two arrays. An array of two values sets only the left
        // stick's X and Y, and a null array leaves every axis at 0.
        for (int i = 0; axes != null && i < axes.length && i < AXES.length; i++)
            coords.setAxisValue(AXES[i], axes[i]);
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now. The event has one pointer, no meta or button
        // state, precision 1, edge flags and flags 0, and the joystick source.
        return MotionEvent.obtain(now, now, action, 1,
                new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, deviceId, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * A touch at the cursor point; null while there is no point (x or y below 0). Moves and the
     * release share the down time of the last press.
     */
    public static MotionEvent translateTouch(int x, int y, int action, int metaState) {
        if (x < 0 || y < 0)
            return null;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            touchDownTime = now;
        MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, x, y, metaState);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }
}
