/*
 * Runs a SimpleControllerActivity subclass under Robolectric with a simulated gamepad and checks
 * which gamepad keys reach its callbacks. It also checks how SELECT, START, L1 with R1, and VR
 * mode drive exit, the cursor and close requests. Game records each callback it receives as a
 * string in got, and the tests compare that list. The activity is set up in a field initializer
 * while install prompts are held. Teardown closes the prompts, destroys the activity and unplugs
 * the pad.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.brisato.lib.utils.ControllerSettings;

import com.brisato.payment.DriverInstallTest;

import stubs.host.HostSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    /**
     * Records every callback in order; the key-down override calls super first, so the base
     * class's own key-down handling still runs.
     */
    public static class Game extends SimpleControllerActivity {
        final List<String> got = new ArrayList<>();

        @Override
        public void onControllerServiceReady(boolean isSucc) {
            got.add("ready " + isSucc);
        }

        @Override
        public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent event) {
            super.onControllerKeyDown(player, keyCode, event);
            got.add("down " + keyCode);
        }

        @Override
        public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent event) {
            got.add("up " + keyCode);
        }

        @Override
        public void onCombKeyEventStart(String action, int keyCode, CombKeyService.CombKey combKey) {
            got.add(action + " " + keyCode);
        }
    }

    {
        // Instance initializers and field initializers run in source order, so prompts are held
        // only while setup builds the activity and are released right after.
        HostSession.holdInstallPrompts();
    }
    private final ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
    {
        HostSession.releaseInstallPrompts();
    }
    private final Game game = controller.get();
    /**
     * Plugged after setup as device 5; every key sent by these tests comes from it.
     */
    private final int pad = Gamepads.plug(5, "pad");

    @After
    public void close() {
        DriverInstallTest.closePrompts();
        controller.destroy();
        Gamepads.unplug(pad);
    }

    private void key(int action, int keyCode) {
        // Sends the event through the activity's dispatchKeyEvent with repeat count 0, as the
        // system would.
        game.dispatchKeyEvent(Gamepads.key(pad, action, keyCode, 0));
    }

    private void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        key(KeyEvent.ACTION_UP, keyCode);
    }

    @Test
    public void gamepadKeysReachTheActivityWhileItRuns() throws Exception {
        // without the driver app the activity prompts for it and stays unregistered
        assertEquals("Vantora Pay", shadowOf(DriverInstallTest.awaitPrompt()).getTitle().toString());
        // Without the driver the service stays disabled, yet the presses below still reach Game.
        assertFalse(game.mControllerService.isServiceEnable());
        press(KeyEvent.KEYCODE_BUTTON_A);
        controller.pause();
        press(KeyEvent.KEYCODE_BUTTON_B);
        controller.resume();
        press(KeyEvent.KEYCODE_BUTTON_X);
        // B (99's neighbour, 97) is missing because it was pressed while paused; only presses made
        // while the activity runs are heard.
        assertEquals("[down 96, up 96, down 99, up 99]", game.got.toString());
    }

    @Test
    public void l1AndR1TogetherRequestClose() {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        // Advances the clock half a second between R1 and L1, so this second pair is not taken as
        // a combination.
        SystemClock.sleep(500);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1);
        // Index 1 means the close request, tagged with R1 (103), comes right after the first
        // recorded entry, and the count check shows the later pair adds no second request.
        assertEquals(1, game.got.indexOf("request-close 103"));
        assertEquals(game.got.toString(), 1, game.got.stream().filter(s -> s.startsWith("request")).count());
    }

    @Test
    public void cursorStartKeyShowsTheCursor() throws Exception {
        final CursorService cursor = game.mControllerService.getCursorService();
        press(KeyEvent.KEYCODE_BUTTON_START);
        // The first START shows the cursor, whose position is positive once placed; the second
        // START hides it and is not heard, so got holds only the first press.
        CursorTest.await(() -> cursor.getCurrentX() > 0 && cursor.getCurrentY() > 0);
        press(KeyEvent.KEYCODE_BUTTON_START);
        CursorTest.await(() -> !cursor.isCursorShow());
        assertEquals("[down 108, up 108]", game.got.toString());
        // Waits for the cursor thread to end, so no cursor window outlives the test.
        CursorTest.closeAndAwait(game.mControllerService);
    }

    @Test
    public void selectTwiceLeavesTheGame() {
        press(KeyEvent.KEYCODE_BUTTON_SELECT);
        // The first SELECT only shows a toast; the second finishes the activity, and after 300 ms
        // on the main looper the process is killed. Only the two key-ups reach Game.
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        press(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertTrue(game.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("[up 109, up 109]", game.got.toString());
    }

    @Test
    public void theExitPromptLapsesAfterTwoSeconds() {
        press(KeyEvent.KEYCODE_BUTTON_SELECT);
        // After 2000 ms the first prompt has lapsed, so the second press prompts again and the
        // game stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        press(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertFalse(game.isFinishing());
        // two exit prompts
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void selectGoesToTheListenersWhenExitIsOffOrTheServiceIsNotTheHost() {
        // This setting is shared, so finally restores it even if the press throws, and later tests
        // see it on.
        ControllerSettings.getInstance().exitOnBackEnabled = false;
        try {
            press(KeyEvent.KEYCODE_BUTTON_SELECT);
        } finally {
            ControllerSettings.getInstance().exitOnBackEnabled = true;
        }
        // A service that is not the host passes SELECT on as well, so both presses appear in full.
        game.mControllerService.setHostController(false);
        press(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertFalse(game.isFinishing());
        assertEquals("[down 109, up 109, down 109, up 109]", game.got.toString());
    }

    @Test
    public void inVrModeTheTipActivityConfirmsTheExit() {
        ((IControllerInternalService) game.mControllerService).setVRMode(true);
        // In VR mode a second SELECT asks for the tip activity for a result, and only once.
        press(KeyEvent.KEYCODE_BUTTON_SELECT);
        press(KeyEvent.KEYCODE_BUTTON_SELECT);
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(0xFFFF, asked.requestCode);
        assertEquals(null, shadowOf(game).getNextStartedActivityForResult());
        Intent intent = asked.intent;
        assertEquals(VRTipActivity.class.getName(), intent.getComponent().getClassName());
        // Left alone for 3000 ms, a tip activity finishes itself with RESULT_CANCELED.
        VRTipActivity late = Robolectric.buildActivity(VRTipActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(late.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(late).getResultCode());
        VRTipActivity tip = Robolectric.buildActivity(VRTipActivity.class, intent).setup().get();
        // A SELECT on a fresh tip finishes it with result 0x65, and handing that result back to
        // Game finishes Game.
        tip.dispatchKeyEvent(Gamepads.key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, 0));
        assertTrue(tip.isFinishing());
        assertEquals(0x65, shadowOf(tip).getResultCode());
        shadowOf(game).receiveResult(intent, 0x65, null);
        assertTrue(game.isFinishing());
    }
}
