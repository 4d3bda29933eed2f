/*
 * Tests the gamepad cursor over a Screen activity that records every touch and key event
 * dispatched to it. The cursor runs on its own thread, so run moves the main looper on in 10 ms
 * steps with short real sleeps. await polls a condition for up to ten seconds of real time.
 * closeAndAwait unregisters and waits for the cursor thread to end; ControllerActivityTest uses it
 * too. Tests cover stick movement, clicks, back, auto-hide, dpad mode and the VR mirror.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CursorTest {
    /**
     * Takes every event and records it as action, then key code or integer position, so tests can
     * compare what the cursor dispatched.
     */
    public static class Screen extends Activity {
        final List<String> got = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            got.add("touch " + ev.getAction() + " " + (int) ev.getX() + "," + (int) ev.getY());
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            got.add("key " + event.getAction() + " " + event.getKeyCode());
            return true;
        }
    }

    private final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    private final ControllerService service = Controller.getControllerService(screen);
    /**
     * Plugged as device 3 after the service exists; every press and stick event here comes from
     * it.
     */
    private final int pad = Gamepads.plug(3, "pad");

    @After
    public void close() throws Exception {
        closeAndAwait(service);
        Gamepads.unplug(pad);
    }

    /**
     * Unregisters, and waits for the cursor thread to end, so that no cursor window outlives the
     * test.
     */
    static void closeAndAwait(ControllerService service) throws Exception {
        // The cursor is fetched before unregistering, so its thread field can still be watched
        // afterwards.
        final WindowCursorImpl cursor = (WindowCursorImpl) service.getCursorService();
        service.unregister();
        await(() -> cursor.cursorThread == null);
    }

    /**
     * Lets the clock run on, for the main thread and the cursor thread.
     */
    static void run(long millis) throws InterruptedException {
        // Each 10 ms step is followed by a 2 ms real sleep so the cursor thread gets time to run;
        // run(50) makes five steps, and run(0) makes none.
        for (long i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end)
            run(10);
        // Checked once more after the loop, so a condition still false at the ten-second deadline
        // fails the test.
        assertTrue(condition.call());
    }

    private void press(int keyCode) {
        service.handleExternalInput(Gamepads.key(pad, KeyEvent.ACTION_DOWN, keyCode, 0));
        service.handleExternalInput(Gamepads.key(pad, KeyEvent.ACTION_UP, keyCode, 0));
    }

    @Test
    public void cursorShowsMovesClicksGoesBackAndHides() throws Exception {
        final CursorService cursor = service.getCursorService();
        cursor.createCursor();
        // The cursor counts as placed once both coordinates are positive.
        await(() -> cursor.getCurrentX() > 0 && cursor.getCurrentY() > 0);
        final int x = cursor.getCurrentX();
        final int y = cursor.getCurrentY();
        // The third stick value pushes the cursor right; once it is back at zero the cursor must
        // hold still across two 50 ms runs.
        service.handleExternalInput(Gamepads.stick(pad, 0, 0, 1f, 0, 0, 0));
        await(() -> cursor.getCurrentX() > x + 20);
        service.handleExternalInput(Gamepads.stick(pad, 0, 0, 0, 0, 0, 0));
        run(50);
        int stopped = cursor.getCurrentX();
        run(50);
        assertEquals(stopped, cursor.getCurrentX());
        assertEquals(y, cursor.getCurrentY());
        // L1 sends a touch down and up at the cursor position, and R1 sends a back key down and up
        // (key code 4).
        press(KeyEvent.KEYCODE_BUTTON_L1);
        press(KeyEvent.KEYCODE_BUTTON_R1);
        // Idled so the events posted to the screen are dispatched before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[touch 0 " + stopped + "," + y + ", touch 1 " + stopped + "," + y
                + ", key 0 4, key 1 4]", screen.got.toString());
        press(KeyEvent.KEYCODE_BUTTON_START);
        await(() -> !cursor.isCursorShow());
    }

    private static Callable<Boolean> placed(CursorService cursor) {
        return () -> cursor.getCurrentX() > 0 && cursor.getCurrentY() > 0;
    }

    @Test
    public void movesQueuedWhileTheCursorThreadIsBusyAllRun() throws Exception {
        // Runs once normally and once in VR mode, with the same service.
        movesAllRun((WindowCursorImpl) service.getCursorService());
        ((IControllerInternalService) service).setVRMode(true);
        movesAllRun((WindowCursorImpl) service.getCursorService());
    }

    private static void movesAllRun(final WindowCursorImpl cursor) throws Exception {
        cursor.createCursor();
        await(() -> cursor.cursorView != null && cursor.getCursorX() > 0);
        final CountDownLatch busy = new CountDownLatch(1);
        // Blocks the cursor handler until the latch opens, so the three moves below queue up
        // behind it.
        cursor.handler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        // One absolute move and two relative moves must all run in order: 100 + 10 + 10 = 120 and
        // 50 + 5 + 5 = 60.
        cursor.updateLocation(100, 50, false);
        cursor.updateLocation(10, 5, true);
        cursor.updateLocation(10, 5, true);
        busy.countDown();
        await(() -> cursor.getCursorX() == 120 && cursor.getCursorY() == 60);
    }

    @Test
    public void autoCursorComesWithInputAndHidesAfterTheDelay() throws Exception {
        final CursorService cursor = service.getCursorService();
        cursor.setAutoCursorDelayTime(300);
        cursor.startAutoCursorMode(((WindowCursorImpl) cursor).cursorResId);
        press(KeyEvent.KEYCODE_BUTTON_A);
        await(placed(cursor));
        // The stick input after 200 ms restarts the 300 ms delay, so 200 ms later the cursor still
        // shows; only after that does it hide.
        run(200);
        service.handleExternalInput(Gamepads.stick(pad, 0, 0, 0.5f, 0, 0, 0));
        service.handleExternalInput(Gamepads.stick(pad, 0, 0, 0, 0, 0, 0));
        run(200);
        assertTrue(cursor.isCursorShow());
        await(() -> !cursor.isCursorShow());
    }

    @Test
    public void dpadModeTurnsButtonsIntoNavigationKeysUntilTheCursorHides() throws Exception {
        final List<String> heard = new ArrayList<>();
        service.setKeyListener(new OnKeyListener() {
            @Override
            public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent event) {
                heard.add("down " + keyCode);
            }

            @Override
            public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent event) {
            }
        });
        final CursorService cursor = service.getCursorService();
        cursor.createCursor();
        await(placed(cursor));
        // In dpad mode B reaches the screen as a centre key (23) and the left arrow as left (21),
        // and neither reaches the listener.
        cursor.enableDpad();
        press(KeyEvent.KEYCODE_BUTTON_B);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[key 0 23, key 1 23, key 0 21, key 1 21]", screen.got.toString());
        // Hiding the cursor leaves dpad mode, so B is again heard by the listener as 97.
        cursor.hideCursor();
        assertFalse(cursor.isDpadMode());
        press(KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("[down 97]", heard.toString());
    }

    @Test
    public void vrCursorDrawsAMirrorThatMovesAlong() throws Exception {
        ((IControllerInternalService) service).setVRMode(true);
        final CursorServiceImpl cursor = (CursorServiceImpl) service.getCursorService();
        cursor.createCursor();
        await(() -> cursor.mirrorView != null && cursor.getCurrentX() > 0);
        service.handleExternalInput(Gamepads.stick(pad, 0, 0, 1f, 0.5f, 0, 0));
        // The stick pushes the cursor past half the screen width plus 20, and the mirror must
        // follow it.
        await(() -> cursor.layoutParams.x > cursor.screenWidth / 2 + 20);
        service.handleExternalInput(Gamepads.stick(pad, 0, 0, 0, 0, 0, 0));
        run(50);
        // The mirror sits screenWidth * (1 + 4 * scale) to the right of the cursor, at the same y.
        assertEquals((int) (cursor.layoutParams.x + cursor.screenWidth * (1 + 4 * cursor.scale)),
                cursor.mirrorParams.x);
        assertEquals(cursor.layoutParams.y, cursor.mirrorParams.y);
        // after an exit, a new cursor keeps its thread when it is hidden
        cursor.exit();
        await(() -> cursor.cursorThread == null);
        run(50); // the exit that the removal posted runs before the new cursor
        cursor.lastCreateTime = 0;
        cursor.createCursor();
        await(() -> cursor.mirrorView != null);
        cursor.hideCursor();
        await(() -> !cursor.isCursorShow());
        run(50);
        assertTrue(cursor.cursorThread != null && cursor.cursorThread.isAlive());
    }
}
