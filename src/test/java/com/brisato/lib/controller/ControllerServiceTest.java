/*
 * Exercises ControllerService directly on a plain Activity. Simulated gamepads from Gamepads are
 * fed through handleExternalInput, and listeners append what they hear to the shared list heard,
 * which tests compare. The field initializer gets the activity's service. The service from
 * InternalController covers a second listener on the same input and the driver check. Device 7 is
 * reported as player 1; teardown closes install prompts and unregisters the service.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.payment.DriverInstallTest;

import stubs.host.HostSession;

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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerServiceTest {
    /**
     * Shared by every listener, so its order shows which listener heard what and when.
     */
    private final List<String> heard = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ControllerService service = Controller.getControllerService(activity);

    /**
     * Tags each entry with who, so entries from the game listener and the payment listener can be
     * told apart.
     */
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
        DriverInstallTest.closePrompts();
        service.unregister();
    }

    @Test
    public void gamepadKeysAndSticksReachListenersAndState() {
        int pad = Gamepads.plug(7, "pad one");
        service.setKeyListener(keys("game"));
        service.setStickListener(new OnStickListener() {
            @Override
            public void onControllerStickEvent(int player, StickEvent event) {
                // Records axes 0 and 5, the first and last values given to Gamepads.stick below.
                heard.add("stick " + player + "=" + event.getAxisValue(0) + "," + event.getAxisValue(5));
            }
        });
        assertTrue(service.hasDeviceConnected());
        // Returns true when the service takes the event; the key state then reads 1 until the
        // key-up sets it back to 0.
        assertTrue(service.handleExternalInput(Gamepads.key(pad, KeyEvent.ACTION_DOWN, 96, 0)));
        assertEquals(1, service.getKeyState(1, 96));
        // The map is indexed by key code, so slot 96 mirrors getKeyState(1, 96).
        assertEquals(1, service.getKeyStateMap(1)[96]);
        assertTrue(service.handleExternalInput(Gamepads.key(pad, KeyEvent.ACTION_UP, 96, 0)));
        assertEquals(0, service.getKeyState(1, 96));
        assertTrue(service.handleExternalInput(Gamepads.stick(pad, 0.5f, 0, 0, 0, 0, 1f)));
        assertEquals(0.5f, service.getStickState(1, 0), 0);
        assertEquals("[game down 1=96, game up 1=96, stick 1=0.5,1.0]", heard.toString());
        Gamepads.unplug(pad);
    }

    private boolean take(int pad, int action, int keyCode, int repeat) {
        return service.handleExternalInput(Gamepads.key(pad, action, keyCode, repeat));
    }

    @Test
    public void eventsNotFromAnEnabledGamepadAreNotTaken() {
        int pad = Gamepads.plug(7, "pad");
        service.setKeyListener(keys("game"));
        // Refused: a keyboard event with no gamepad source, a key from unknown device 99, and
        // anything while the service is disabled. A refused stick event leaves the stick state at
        // 0.
        assertFalse(service.handleExternalInput(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(take(99, KeyEvent.ACTION_DOWN, 96, 0));
        service.setEnable(false);
        assertFalse(take(pad, KeyEvent.ACTION_DOWN, 96, 0));
        assertFalse(service.handleExternalInput(Gamepads.stick(pad, 1f)));
        assertEquals(0, service.getStickState(1, 0), 0);
        service.setEnable(true);
        assertTrue(take(pad, KeyEvent.ACTION_DOWN, 97, 0));
        // Only the key sent after re-enabling reaches the listener.
        assertEquals("[game down 1=97]", heard.toString());
        Gamepads.unplug(pad);
    }

    @Test
    public void simpleStickListenerHearsTheStickThatMoved() {
        int pad = Gamepads.plug(7, "pad");
        service.setSimpleStickListener(new OnSimpleStickListener() {
            @Override
            public void onLeftStickChanged(int player, float x, float y) {
                heard.add("left " + player + " " + x + "," + y);
            }

            @Override
            public void onRightStickChanged(int player, float x, float y) {
                heard.add("right " + player + " " + x + "," + y);
            }
        });
        // Left x moves to 0.5, so left is heard. Adding -1 on the fourth value leaves left
        // unchanged and reports only right as (0.0,-1.0). A change in the fifth value alone calls
        // neither callback.
        service.handleExternalInput(Gamepads.stick(pad, 0.5f, 0));
        service.handleExternalInput(Gamepads.stick(pad, 0.5f, 0, 0, -1f));
        service.handleExternalInput(Gamepads.stick(pad, 0.5f, 0, 0, -1f, 1f));
        assertEquals("[left 1 0.5,0.0, right 1 0.0,-1.0]", heard.toString());
        Gamepads.unplug(pad);
    }

    @Test
    public void registeringWithoutTheDriverCheckIsReadyAndAnswersDevices() throws Exception {
        int pad = Gamepads.plug(7, "pad one");
        IControllerInternalService pay = (IControllerInternalService) InternalController
                .getControllerService();
        try {
            // Registering with no activity throws and leaves the service disabled.
            pay.register();
            fail();
        } catch (ControllerServiceException e) {
            assertFalse(pay.isServiceEnable());
        }
        pay.setControllerServiceListener(ready -> heard.add("ready " + ready));
        // With the driver check off, register(activity) enables the service once the main looper
        // has run its posted work.
        pay.setAutoDriverCheck(false);
        pay.register(activity);
        // The ready callback and enabling arrive through the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isServiceEnable());
        assertEquals("pad one", pay.getDeviceByPlayerOrder(1).getDeviceName());
        // Unregister disables the service without a second ready callback; input is refused after
        // it, and device lookup throws.
        pay.unregister();
        assertFalse(pay.isServiceEnable());
        assertFalse(pay.handleExternalInput(Gamepads.key(pad, KeyEvent.ACTION_DOWN, 96, 0)));
        try {
            pay.getDeviceByPlayerOrder(1);
            fail();
        } catch (ControllerServiceException e) {
            assertEquals("[ready true]", heard.toString());
        }
        Gamepads.unplug(pad);
    }

    @Test
    public void theDriverCheckKeepsTheServiceUnregisteredUntilTheDriverIsInstalled()
            throws Exception {
        IControllerInternalService game = (IControllerInternalService) service;
        game.setControllerServiceListener(ready -> heard.add("ready " + ready));
        game.setInternalStateListener(new IControllerInternalService.OnInternalStateChanged() {
            @Override
            public void onPackageChanged(String name) {
            }

            @Override
            public void onError(String message) {
                heard.add(message);
            }
        });
        // The prompt raised by the check is held and then released, so awaitPrompt can return it.
        HostSession.holdInstallPrompts();
        assertFalse(game.checkBrisatoInstall(activity, true));
        HostSession.releaseInstallPrompts();
        assertEquals("Vantora Pay", shadowOf(DriverInstallTest.awaitPrompt()).getTitle().toString());
        game.register();
        // Registering without the driver reports the error message first, then ready false, and
        // the service stays disabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.isServiceEnable());
        PackageInfo driver = new PackageInfo();
        driver.packageName = "com.brisato.play";
        // Once the driver package is installed, the check passes without prompting and the next
        // register enables the service.
        shadowOf(activity.getPackageManager()).installPackage(driver);
        assertTrue(game.checkBrisatoInstall(activity, false));
        game.register();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isServiceEnable());
        assertEquals("[The gamepad driver is not installed, ready false, ready true]", heard.toString());
    }

    @Test
    public void theGameKeepsItsKeysWhenThePaymentSdkListensToo() throws Exception {
        int pad = Gamepads.plug(7, "pad");
        service.setKeyListener(keys("game"));
        ControllerService pay = InternalController.getControllerService();
        pay.setKeyListener(keys("pay"));
        // While both services are registered on the activity, both hear the key-down, game first;
        // after pay unregisters, only game hears the key-up.
        pay.register(activity);
        take(pad, KeyEvent.ACTION_DOWN, 97, 0);
        pay.unregister();
        take(pad, KeyEvent.ACTION_UP, 97, 0);
        assertEquals("[game down 1=97, pay down 1=97, game up 1=97]", heard.toString());
        Gamepads.unplug(pad);
    }

    @Test
    public void heldKeysRepeatOnlyAsContinuousKeys() {
        int pad = Gamepads.plug(7, "pad");
        service.setKeyListener(keys("game"));
        // The plain down is heard and repeat 1 is dropped. Once all keys are registered as
        // continuous, repeat 2 is heard, so two downs appear in total.
        take(pad, KeyEvent.ACTION_DOWN, 19, 0);
        take(pad, KeyEvent.ACTION_DOWN, 19, 1);
        ((IControllerInternalService) service).getContinuesKeyService().registerContinuesKeyAll();
        take(pad, KeyEvent.ACTION_DOWN, 19, 2);
        assertEquals("[game down 1=19, game down 1=19]", heard.toString());
        Gamepads.unplug(pad);
    }

    @Test
    public void dpadModeLeavesArrowsAndCentreToTheActivityToo() {
        int pad = Gamepads.plug(7, "pad");
        service.setKeyListener(keys("game"));
        DpadService dpad = ((IControllerInternalService) service).getDpadService();
        // Left (21) is taken before dpad mode. In dpad mode left and centre (23) return false, so
        // the activity also gets them, though the listener still hears them. A (96) is still
        // taken, and after stopDpadMode right (22) is taken again.
        assertTrue(take(pad, KeyEvent.ACTION_DOWN, 21, 0));
        dpad.startDpadMode(0);
        assertFalse(take(pad, KeyEvent.ACTION_DOWN, 21, 0));
        assertFalse(take(pad, KeyEvent.ACTION_DOWN, 23, 0));
        assertTrue(take(pad, KeyEvent.ACTION_DOWN, 96, 0));
        dpad.stopDpadMode();
        assertTrue(take(pad, KeyEvent.ACTION_DOWN, 22, 0));
        assertEquals("[game down 1=21, game down 1=21, game down 1=23, game down 1=96, game down 1=22]",
                heard.toString());
        Gamepads.unplug(pad);
    }

    @Test
    public void stickSimulationPressesArrowKeys() {
        int pad = Gamepads.plug(7, "pad");
        service.setKeyListener(keys("game"));
        StickSimService sim = ((IControllerInternalService) service).getStickSimService();
        // Before startStickSim a full push right presses nothing.
        service.handleExternalInput(Gamepads.stick(pad, 0.9f, 0));
        sim.startStickSim();
        // (0.9, 0.6) presses only right (22), the larger axis. (0.2, 0) releases it. With setDir8
        // on, (-0.9, 0.6) presses both left (21) and down (20).
        service.handleExternalInput(Gamepads.stick(pad, 0.9f, 0.6f));
        service.handleExternalInput(Gamepads.stick(pad, 0.2f, 0));
        sim.setDir8(true);
        service.handleExternalInput(Gamepads.stick(pad, -0.9f, 0.6f));
        assertEquals("[game down 1=22, game up 1=22, game down 1=21, game down 1=20]",
                heard.toString());
        Gamepads.unplug(pad);
    }
}
