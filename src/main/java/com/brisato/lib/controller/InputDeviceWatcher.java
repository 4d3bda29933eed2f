/*
 * Listens for input devices being added or removed and asks the DeviceListManager to refresh its
 * list each time; change events are ignored. Callbacks are delivered on the service handler's
 * thread.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.hardware.input.InputManager;

public final class InputDeviceWatcher implements InputManager.InputDeviceListener {
    private ControllerServiceImpl service = null;
    private Context mContext = null;
    private DeviceListManager callback = null;
    private InputManager inputManager = null;

    /**
     * Nothing is registered when the service has no context.
     */
    public InputDeviceWatcher(ControllerServiceImpl service, DeviceListManager callback) {
        this.service = service;
        this.mContext = service.getContext();
        this.callback = callback;
        if (mContext != null) {
            inputManager = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
            if (inputManager != null)
                inputManager.registerInputDeviceListener(this, this.service.getHandler());
        }
    }

    /**
     * After exit the listener is unregistered and service is null, so any callback still in flight
     * skips the refresh.
     */
    public final void exit() {
        if (inputManager != null)
            inputManager.unregisterInputDeviceListener(this);
        inputManager = null;
        mContext = null;
        service = null;
    }

    public final void onInputDeviceAdded(int deviceId) {
        if (callback != null && service != null)
            callback.refreshDevices();
    }

    public final void onInputDeviceChanged(int deviceId) {
    }

    public final void onInputDeviceRemoved(int deviceId) {
        if (callback != null && service != null)
            callback.refreshDevices();
    }
}
