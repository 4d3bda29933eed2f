/*
 * Checks that gamepads plugged in and pulled out while the controller service is registered reach
 * its state listener in order. Each heard entry has the form "player state name connected".
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotPlugTest {
    @Test
    public void pluggedAndUnpluggedGamepadsReachTheStateListener() throws Exception {
        final List<String> heard = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IControllerInternalService service = (IControllerInternalService) Controller
                .getControllerService(activity);
        // Turned off so that only the plugged pads drive the listener.
        service.setAutoDriverCheck(false);
        service.setStateListener(new OnStateListener() {
            @Override
            public void onControllerStateChanged(int player, int state, ControllerDevice device) {
                heard.add(player + " " + state + " " + device.getDeviceName() + " " + device.isConnected());
            }

            @Override
            public void onBluetoothStateChanged(int state) {
            }
        });
        service.register();
        Gamepads.plug(11, "left pad");
        Gamepads.plug(12, "right pad");
        // Delivers the device messages that plug posted to the listener handlers.
        shadowOf(Looper.getMainLooper()).idle();
        Gamepads.unplug(11);
        shadowOf(Looper.getMainLooper()).idle();
        // Pad 11 becomes player 1 and pad 12 becomes player 2, both in state 1 and connected;
        // unplugging 11 reports player 1 in state 0 and not connected.
        assertEquals("[1 1 left pad true, 2 1 right pad true, 1 0 left pad false]", heard.toString());
        service.unregister();
        // Pad 12 is removed after unregistering, so the process-wide device list does not carry it
        // into later tests.
        Gamepads.unplug(12);
    }
}
