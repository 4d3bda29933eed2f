/*
 * Runs a game activity built on SimplePaymentActivity through its lifecycle under Robolectric,
 * with a registered gamepad and no driver app, and checks which readiness callbacks and key events
 * reach the game. Game records each callback as a string in heard, and the assertions compare
 * against that list. The device setup must come before buildActivity, because the activity starts
 * both services during setup.
 */
package com.brisato.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.brisato.lib.controller.ControllerKeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimplePaymentActivityTest {

    /** A game's activity, built on the SDK's base class. */
    public static class Game extends SimplePaymentActivity {
        /**
         * Callbacks are appended in arrival order; the exact-list assertion on keys depends on
         * that order.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent event) {
            heard.add("key " + keyCode);
        }

        @Override
        public void onControllerServiceReady(boolean isSucc) {
            // The base class is called first, so its own handling of the readiness result still
            // runs before the result is recorded.
            super.onControllerServiceReady(isSucc);
            heard.add("gamepad ready " + isSucc);
        }

        @Override
        public void onPaymentServiceReady(boolean isSucc) {
            heard.add("payment ready " + isSucc);
        }
    }

    @Test
    public void gameGetsGamepadKeysAndKeylessPaymentWhileItRuns() throws Exception {
        PaymentDevice.signApp(RuntimeEnvironment.getApplication());
        PaymentDevice.serverDown();
        PaymentDevice.noSdkService();
        ShadowInputManager input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        // Device id 7 is the id that padKey stamps on every event, so the events come from a known
        // gamepad and hasDeviceConnected can find it.
        input.addInputDevice(new InputDevice.Builder().setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        // Runs the callbacks the SDK posted to the main thread; without this, the readiness
        // entries are not yet in heard.
        shadowOf(Looper.getMainLooper()).idle();
        // no driver app here: the gamepad service runs unregistered, and the payment SDK in-process
        assertTrue(game.heard.toString(), game.heard.contains("payment ready true"));
        assertTrue(game.heard.toString(), game.heard.contains("gamepad ready false"));
        assertFalse(game.isControllerServiceEnable());
        assertTrue(game.isServiceEnable());

        game.heard.clear();
        // KEYCODE_BUTTON_A (96) and KEYCODE_BUTTON_X (99) are sent while the activity is resumed.
        // BUTTON_B is sent while paused, is refused and is never recorded, so the list ends as
        // [key 96, key 99].
        assertTrue(game.dispatchKeyEvent(padKey(KeyEvent.KEYCODE_BUTTON_A)));
        controller.pause();
        assertFalse(game.dispatchKeyEvent(padKey(KeyEvent.KEYCODE_BUTTON_B)));
        controller.resume();
        assertTrue(game.dispatchKeyEvent(padKey(KeyEvent.KEYCODE_BUTTON_X)));
        assertEquals("[key 96, key 99]", game.heard.toString());
        assertTrue(game.hasDeviceConnected());

        controller.pause().stop().destroy();
        // After destroy, the controller service is gone and key events are no longer taken.
        assertNull(game.getControllerService());
        assertFalse(game.dispatchKeyEvent(padKey(KeyEvent.KEYCODE_BUTTON_Y)));
        // Takes back the pad this test added.
        input.removeInputDevice(7);
    }

    private static KeyEvent padKey(int keyCode) {
        // Down time and event time are the same instant. After the key code come repeat 0, meta
        // state 0, device id 7, scan code 0, flags 0 and the gamepad source.
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }
}
