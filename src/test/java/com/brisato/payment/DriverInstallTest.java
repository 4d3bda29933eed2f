/*
 * Tests the prompt to install the platform app when it is missing, the download behind that
 * prompt, and re-registration when the app is added. checkBrisatoInstall returns false without the
 * platform app and shows a prompt on the installer's own thread. The positive button downloads
 * driverUrl from a local FileServer and hands the file to the installer with an ACTION_VIEW
 * intent, or shows a toast if the download fails. With com.brisato installed, the check returns
 * true, and each ACTION_PACKAGE_ADDED for that package makes the SDK register again. Registration
 * attempts are counted from log lines.
 */
package com.brisato.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.brisato.payment.gen.util.BrisatoSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.host.HostSession;
import stubs.server.FileServer;
import stubs.server.PaymentServer;

/** The platform app's install prompt and its download, and registering again once it is added. */
@RunWith(RobolectricTestRunner.class)
public class DriverInstallTest {

    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final BrisatoPaymentService service = BrisatoPayment.getPaymentService();
    /**
     * The value is taken when the instance is built, so close can restore the static field after
     * the test changes it.
     */
    private final String defaultUrl = BrisatoSettings.driverUrl;

    @Before
    public void device() throws Exception {
        PaymentDevice.signApp(game);
        PaymentDevice.noSdkService();
        BrisatoSettings.driverUrl = FileServer.start() + "download/driver/driver.apk";
    }

    @After
    public void close() {
        service.unregisterService();
        FileServer.stop();
        BrisatoSettings.driverUrl = defaultUrl;
    }

    @Test
    public void missingPlatformAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The last byte is nonzero, so a file of the right length filled with zeros still fails
        // the comparison.
        byte[] apk = new byte[5000];
        apk[4999] = 3;
        FileServer.put("download/driver/driver.apk", apk);

        assertFalse(service.checkBrisatoInstall(game, true));
        AlertDialog prompt = awaitPrompt();
        assertEquals("This game requires Vantora Pay Plugin to pay your game goods, install now?",
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = null;
        // Polls up to 500 times with a 10 ms sleep. The download runs off the main thread, and the
        // idle lets its posted start reach the game.
        for (int i = 0; i < 500 && install == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(game).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file named by the intent's data holds exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void failedDownloadTellsTheUserAndInstallsNothing() throws Exception {
        // No file was put on the server, so the download fails.
        assertFalse(service.checkBrisatoInstall(game, true));
        awaitPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals("Getting plugin failed, you can install the app from www.player-portal.example",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void addedPlatformAppMakesTheSdkRegisterAgain() throws Exception {
        PackageInfo platform = new PackageInfo();
        platform.packageName = "com.brisato";
        shadowOf(game.getPackageManager()).installPackage(platform);
        // The package manager now lists a package named com.brisato, so the check passes.
        assertTrue(service.checkBrisatoInstall(game, true));

        // with the platform app the SDK binds to its service (which is not here), and listens for
        // the app being installed again
        service.registerService(PaymentServer.PUBLIC_KEY, game);
        // The first registration logs one failed signature check.
        assertEquals(1, attempts());
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.brisato.other")));
        shadowOf(Looper.getMainLooper()).idle();
        // An added package with a different name does not trigger registration; only com.brisato
        // does.
        assertEquals(1, attempts());
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.brisato")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, attempts());
        // With the app installed, no install prompt was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Registrations with the platform app: each checks the app's signature, which only its maker's passes. */
    private static long attempts() {
        // Counts the log lines under the service's tag whose message is exactly "INVALID PAYMENT
        // SERVICE!", one per registration.
        return ShadowLog.getLogsForTag("BrisatoPaymentServiceImpl").stream()
                .filter(log -> log.msg.equals("INVALID PAYMENT SERVICE!")).count();
    }

    /** Closes the prompts on the installer's thread, before the test's device goes away under it. */
    public static void closePrompts() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        // The dismissals run on the installer's thread, so its looper is idled to carry them out.
        shadowOf(HostSession.installPromptThread()).idle();
    }

    /** The install prompt, once the installer's thread has shown it. */
    public static AlertDialog awaitPrompt() throws InterruptedException {
        // the prompt is shown from the installer's own thread
        AlertDialog prompt = null;
        // Polls up to 500 times, idling the installer's looper each round so it can show the
        // dialog and sleeping 10 ms between failed looks.
        for (int i = 0; i < 500 && prompt == null; i++) {
            shadowOf(HostSession.installPromptThread()).idle();
            prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt == null)
                Thread.sleep(10);
        }
        assertTrue(prompt.isShowing());
        return prompt;
    }
}
