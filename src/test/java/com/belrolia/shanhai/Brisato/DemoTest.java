/*
 * Drives the Demo activity through a scripted host session and checks the transcript it prints.
 * Each test feeds text commands such as Unity calls, key and stick input, clicks and waits to
 * HostSession. The session writes everything the app shows or sends to Unity into one captured
 * stream. The run helper resets that capture before each batch, so a test sees only the output of
 * its own commands. The session is built in start, so the first capture holds the launch itself;
 * teardown releases the payment service that Demo holds before it closes the session.
 */
package com.belrolia.shanhai.Brisato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;

import com.brisato.payment.BrisatoPaymentService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import stubs.host.HostSession;
import stubs.server.FileServer;

/** What Demo does for Unity, run through the start's host session as Unity and the device drive it. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    /**
     * Gives each test a fresh destination folder for unzipping, and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds only the latest batch's output, because run resets it; before the first run call it
     * holds what the launch printed.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private HostSession host;

    private Demo demo;

    @Before
    public void start() throws Exception {
        // Autoflush is on, so each printed line is already in the buffer when run reads it back.
        host = new HostSession(new PrintStream(printed, true));
        // The session has launched Demo as Unity's current activity, so the test reaches it
        // through UnityPlayer instead of building it.
        demo = (Demo) UnityPlayer.currentActivity;
    }

    @After
    public void close() {
        // the process ends: the payment SDK's shared service goes with it
        ReflectionHelpers.<BrisatoPaymentService>getField(demo, "mPaymentService").unregisterService();
        // Closed after the payment service is unregistered, so the session is torn down last.
        host.close();
    }

    @Test
    public void startUpAndLifecycleFollowDemo() throws Exception {
        // Reads the capture filled during start: Demo must launch and show the install dialog
        // before any command is sent.
        assertTrue(printed.toString().startsWith("started android.intent.action.MAIN: Demo\nscreen dialog\n"
                + "  \"Vantora Pay\"\n  \"This game requires Vantora Pay Plugin to pay your game goods, install now?\"\n"));
        assertTrue(run("click Cancel").endsWith("screen Demo\n  \"Shanhai\"\n"));
        // Over these three commands Pad must hear onDeviceNotConnected exactly twice: two matches
        // split the text into three pieces, and 3 - 1 = 2.
        String said = run("StartKeyAndStickListener Pad", "key down 1 96", "home");
        assertEquals(said, 2, said.split("unity Pad.onDeviceNotConnected\\(\\)").length - 1);
        // While Demo runs, its controller service takes a gamepad A press; after back finishes
        // Demo, the same press is refused.
        assertTrue(demo.mControllerService.handleExternalInput(padKey()));
        assertTrue(run("back").contains("finished Demo\nscreen: none"));
        assertFalse(demo.mControllerService.handleExternalInput(padKey()));
    }

    @Test
    public void gamepadKeysAndSticksReachUnity() throws Exception {
        // Device 5 is reported to Unity as player 1, and the six stick values arrive in the order
        // they were sent, as floats.
        String said = run("StartKeyAndStickListener Pad", "key down 5 96", "key up 5 96", "stick 5 0.5 -0.5 0 0 0.25 1");
        assertTrue(said, said.contains("unity Pad.onKeyDown(1=96)\n"));
        assertTrue(said, said.contains("unity Pad.onKeyUp(1=96)\n"));
        assertTrue(said, said.contains("unity Pad.onStickEvent(1=0.5,-0.5,0.0,0.0,0.25,1.0)\n"));
    }

    @Test
    public void queriesAnswerFromTheInputSoFar() throws Exception {
        // CheckStick is false until a gamepad has sent input, and true after the key and stick
        // events from device 5.
        assertTrue(run("CheckStick").contains("= false"));
        run("key down 5 96", "stick 5 0.5 -0.5 0 0 0 0");  // a gamepad plugged in as player 1
        assertTrue(run("CheckStick").contains("= true"));
        // Key 96 reads 1 because the key down sent above was never released.
        assertTrue(run("getKeyState 1 96").contains("= 1\n"));
        assertTrue(run("getKeyStateMap 1").contains(", 1, "));
        // Axis 1 of player 1 holds -0.5, the second stick value sent.
        assertTrue(run("getStickState 1 1").contains("= -0.5\n"));
        assertFalse(run("showGameGuide true").contains("error"));
    }

    @Test
    public void unZipAtAssetsUnpacksTheArchiveAndReportsProgress() throws Exception {
        File destination = folder.getRoot();
        // Unzipping runs in the background, so the loop polls in 20 ms waits, at most 100 times,
        // until a final progress of 1.0 appears.
        String said = run("unZipAtAssets levels.zip " + destination);
        for (int i = 0; i < 100 && !said.contains("UnzipProgress(1.0"); i++) {
            said += run("wait 20");
        }
        assertTrue(said, said.contains("unity AndroidZipper.UnzipProgress(0.0,0,"));
        // The back-reference makes the two counts in the last report equal, as in
        // UnzipProgress(1.0,3,3).
        assertTrue(said, said.matches("(?s).*unity AndroidZipper.UnzipProgress\\(1.0,(\\d+),\\1\\)\n.*"));
        assertEquals("level 2\nstart 0 9\ngoal 9 0\n",
                new String(Files.readAllBytes(new File(destination, "levels/2/map.txt").toPath())));
        assertTrue(new File(destination, "levels/1/map.txt").isFile());
    }

    @Test
    public void payStartsThePaymentScreen() throws Exception {
        String said = run("pay Shop \"Gold pack\" gold01 6.0");
        assertTrue(said, said.startsWith("> pay Shop \"Gold pack\" gold01 6.0\nstarted com.brisato.paymentui.nodriver"));
    }

    @Test
    public void startUpdateDownloadsTheNewVersionAndOpensTheInstaller() throws Exception {
        // 20000 bytes with a non-zero last byte, so a download cut short cannot compare equal to
        // the served file.
        byte[] apk = new byte[20000];
        apk[19999] = 7;
        FileServer.put("update/shanhai.apk", apk);
        // The file is served by a local FileServer; the Update click in the dialog starts the
        // download, and the loop polls until the installer intent starts.
        String said = run("StartUpdate Updater 1.0 1.0 1.2 " + FileServer.start() + "update/shanhai.apk com.belrolia.shanhai.Brisato",
                "click Update");
        for (int i = 0; i < 100 && !said.contains("started android.intent.action.VIEW"); i++) {
            said += run("wait 20");
        }
        assertTrue(said, said.contains("unity Updater.OnUpdateState(update)\nscreen dialog\n"));
        // Progress must reach the full 20000 of 20000 bytes before the downloaded state is
        // reported.
        assertTrue(said, said.contains("unity Updater.OnUpdateProgress(20000,20000)\n"));
        assertTrue(said, said.contains("unity Updater.OnUpdateState(downloaded)\n"));
        assertTrue(said, said.contains("started android.intent.action.VIEW"));
        assertArrayEquals(apk, Files.readAllBytes(new File(demo.getExternalFilesDir(null), "com.belrolia.shanhai.Brisato.apk").toPath()));
    }

    private static KeyEvent padKey() {
        // A-button press from device 1 with source SOURCE_GAMEPAD; arguments are down time, event
        // time, action, key code, repeat, meta state, device id, scan code, flags and source.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private String run(String... lines) throws InterruptedException {
        // Cleared first, so the returned text holds only what these lines printed; an empty call
        // returns an empty string.
        printed.reset();
        for (String line : lines) {
            host.run(line);
        }
        return printed.toString();
    }
}
