/*
 * Registers fake gamepads with the Robolectric shadow InputManager and builds key and stick events
 * that appear to come from them. plug adds the device and then posts the "device added" message to
 * every listener handler held by the platform's InputManagerGlobal, so code that registered an
 * InputDeviceListener hears about it when that handler's looper is run. unplug reverses both steps
 * and also refreshes DeviceListManager's process-wide list. Every device and event carries the
 * same SOURCES bits, so the devices and their events match each other.
 */
package com.brisato.lib.controller;

import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plugs gamepads into the Robolectric device and makes the events they send.
 */
final class Gamepads {
    /**
     * Both the gamepad and joystick bits are set, so code that filters on either source accepts
     * these devices and their events.
     */
    static final int SOURCES = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    static int plug(int id, String name) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
                .addInputDevice(new InputDevice.Builder().setId(id).setName(name)
                        .setSources(SOURCES).build());
        // The listeners are told only after the device is added, so a listener that looks the id
        // up finds it.
        tellInputDeviceListeners("MSG_DEVICE_ADDED", id);
        return id;
    }

    static void unplug(int id) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
                .removeInputDevice(id);
        // The removal message follows the removal, so a listener that looks the id up no longer
        // finds the device.
        tellInputDeviceListeners("MSG_DEVICE_REMOVED", id);
        // the device list lives as long as the process, that is across tests
        DeviceListManager.getInstance().refreshDevices();
    }

    /**
     * Sends the message the system sends to each registered InputDeviceListener.
     */
    private static void tellInputDeviceListeners(String what, int id) {
        // Reads InputManagerGlobal's private list of listener delegates, each of which is a
        // Handler. The message code comes from the delegate class's own static field named by
        // what, so the strings passed in must match that class's field names. The device id
        // travels as arg1.
        try {
            Class<?> global = Class.forName("android.hardware.input.InputManagerGlobal");
            List<Handler> delegates = ReflectionHelpers.getField(
                    ReflectionHelpers.callStaticMethod(global, "getInstance"), "mInputDeviceListeners");
            for (Handler delegate : delegates) {
                int code = ReflectionHelpers.getStaticField(delegate.getClass(), what);
                delegate.sendMessage(delegate.obtainMessage(code, id, 0));
            }
        } catch (ClassNotFoundException e) {
            // Without InputManagerGlobal in the runtime no listener could be told, so the caller
            // fails at once instead of silently hearing nothing.
            throw new IllegalStateException(e);
        }
    }

    static KeyEvent key(int deviceId, int action, int keyCode, int repeat) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both the current uptime, and meta state, scan code and
        // flags are zero; repeat is passed through unchanged.
        return new KeyEvent(now, now, action, keyCode, repeat, 0, deviceId, 0, 0, SOURCES);
    }

    static MotionEvent stick(int deviceId, float... axes) {
        MotionEvent event = StickEvent.getMotionEvent(deviceId, MotionEvent.ACTION_MOVE, axes);
        // Overwrites whatever source StickEvent set, so the move event carries SOURCES like the
        // key events.
        event.setSource(SOURCES);
        return event;
    }
}
