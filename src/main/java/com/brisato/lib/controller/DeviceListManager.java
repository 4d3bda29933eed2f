/*
 * Keeps one process-wide list of gamepads and gives each a player order. refreshDevices compares
 * the list with Android's current input devices while holding this object's lock. After releasing
 * the lock, it reports removed devices as disconnected and new ones as connected through
 * ControllerServiceImpl.notifyState. getDevice refreshes once on a miss, so a gamepad plugged in
 * since the last refresh is found on its first event.
 */
package com.brisato.lib.controller;

import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The gamepads of this process, each with a player order from 1 up, the lowest free one first.
 */
final class DeviceListManager {
    /**
     * Built eagerly when the class loads, so every caller shares this one list.
     */
    private static final DeviceListManager instance = new DeviceListManager();
    /**
     * Guarded by this object's monitor; every read and write happens in a synchronized method or
     * block.
     */
    private final List<ControllerDevice> devices = new ArrayList<>();

    static DeviceListManager getInstance() {
        return instance;
    }

    static boolean isGamepadSource(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Compares the list with the input devices Android has now, and tells the services of each
     * gamepad that went or came.
     */
    void refreshDevices() {
        List<ControllerDevice> gone = new ArrayList<>();
        List<ControllerDevice> added = new ArrayList<>();
        synchronized (this) {
            for (ControllerDevice device : devices) {
                InputDevice input = InputDevice.getDevice(device.deviceId);
                if (input == null || !isGamepadSource(input.getSources()))
                    gone.add(device);
            }
            // Removing the gone devices first frees their player orders, so a gamepad added in the
            // same pass can take the lowest one.
            devices.removeAll(gone);
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice input = InputDevice.getDevice(id);
                // Virtual devices are skipped, and the find check keeps a device id from being
                // listed twice.
                if (input != null && !input.isVirtual() && isGamepadSource(input.getSources())
                        && find(id) == null) {
                    ControllerDevice device = new ControllerDevice(id, freePlayerOrder(),
                            input.getName());
                    devices.add(device);
                    added.add(device);
                }
            }
        }
        // These notices are sent after the synchronized block, so listener code runs without this
        // lock held; connected is cleared before the disconnect notice goes out.
        for (ControllerDevice device : gone) {
            device.connected = false;
            ControllerServiceImpl.notifyState(device, ControllerDevice.STATE_DISCONNECTED);
        }
        for (ControllerDevice device : added)
            ControllerServiceImpl.notifyState(device, ControllerDevice.STATE_CONNECTED);
    }

    /**
     * The gamepad an event came from, or null when Android lists no gamepad with that id.
     */
    ControllerDevice getDevice(int deviceId) {
        ControllerDevice device = find(deviceId);
        if (device == null) {
            refreshDevices();
            device = find(deviceId);
        }
        return device;
    }

    synchronized ControllerDevice getDeviceByPlayerOrder(int playerOrder) {
        for (ControllerDevice device : devices)
            if (device.playerOrder == playerOrder)
                return device;
        return null;
    }

    synchronized boolean isEmpty() {
        return devices.isEmpty();
    }

    private synchronized ControllerDevice find(int deviceId) {
        for (ControllerDevice device : devices)
            if (device.deviceId == deviceId)
                return device;
        return null;
    }

    /**
     * Counts up from 1 to the first order no device holds: with orders 1 and 3 taken, it returns
     * 2. It runs inside refreshDevices' lock, which getDeviceByPlayerOrder re-enters.
     */
    private int freePlayerOrder() {
        int order = 1;
        while (getDeviceByPlayerOrder(order) != null)
            order++;
        return order;
    }
}
