package com.brisato.lib.controller;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControllerServiceTest {
    private final List<String> heard = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ControllerService service = Controller.getControllerService(activity);

    private OnKeyListener keys(final String who) {
        return new OnKeyListener() {
            @Override
            public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent event) {
                heard.add(who + " down " + player + "=" + keyCode);
            }

            @Override
            public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent event) {
                heard.add(who + " up " + player + "=" + keyCode);
            }
        };
    }

    @After
    public void close() {
        service.unregister();
    }

    @Test
    public void gamepadKeysAndSticksReachListenersAndState() {
        int pad = Gamepads.plug(7, "pad one");
        service.setKeyListener(keys("game"));
        service.setStickListener(new OnStickListener() {
            @Override
            public void onControllerStickEvent(int player, StickEvent event) {
                heard.add("stick " + player + "=" + event.getAxisValue(0) + "," + event.getAxisValue(5));
            }
        });
        assertTrue(service.hasDeviceConnected());
        assertTrue(service.handleExternalInput(Gamepads.key(pad, KeyEvent.ACTION_DOWN, 96, 0)));
        assertEquals(1, service.getKeyState(1, 96));
        assertEquals(1, service.getKeyStateMap(1)[96]);
        assertTrue(service.handleExternalInput(Gamepads.key(pad, KeyEvent.ACTION_UP, 96, 0)));
        assertEquals(0, service.getKeyState(1, 96));
        assertTrue(service.handleExternalInput(Gamepads.stick(pad, 0.5f, 0, 0, 0, 0, 1f)));
        assertEquals(0.5f, service.getStickState(1, 0), 0);
        assertEquals("[game down 1=96, game up 1=96, stick 1=0.5,1.0]", heard.toString());
        Gamepads.unplug(pad);
    }
}
