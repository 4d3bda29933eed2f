/*
 * Tests the updater's choice between no update, an optional update and a forced update, and what
 * happens when an update is refused or its download fails. setUp points UnityPlayer.out at a
 * buffer to capture the messages sent to Unity, and starts a local file server whose base URL the
 * update URLs extend; tearDown restores both. update() calls StartUpdate with the current, minimum
 * and latest versions, then idles the main looper so any dialog is up before the test looks for
 * it.
 */
package com.belrolia.shanhai.Brisato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.brisato.payment.PaymentConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubs.server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ClientMultiUpdateTest {

    /**
     * Collects every message the updater sends through UnityPlayer.out, such as
     * Updater.OnUpdateState(cancel).
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private Activity activity;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Autoflush puts each message into the buffer as soon as it is printed.
        UnityPlayer.out = new PrintStream(unity, true);
        activity = Robolectric.setupActivity(Activity.class);
        base = FileServer.start();
    }

    @After
    public void tearDown() {
        FileServer.stop();
        UnityPlayer.out = System.out;
    }

    @Test
    public void currentVersionDownloadsNothing() {
        // The current version equals the latest, 1.2, so there is no dialog, no started activity
        // and the state no_update.
        update(1.2f, 1.0f, 1.2f, base + "update/shanhai.apk");
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(unity.toString().contains("Updater.OnUpdateState(no_update)"));
    }

    @Test
    public void belowTheMinimumVersionTheUpdateCannotBeRefused() {
        // 0.9 is below the minimum 1.0, so the dialog hides its refuse button and cannot be
        // cancelled.
        update(0.9f, 1.0f, 1.2f, base + "update/shanhai.apk");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, view(dialog, "negativeButton").getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(unity.toString().contains("Updater.OnUpdateState(force_update)"));
    }

    @Test
    public void refusedOrFailedUpdatesInstallNothing() throws Exception {
        // 1.0 meets the minimum but is below 1.2, so a refusal is offered; the URL names a file
        // the server never has.
        update(1.0f, 1.0f, 1.2f, base + "update/missing.apk");
        view(ShadowDialog.getLatestDialog(), "negativeButton").performClick();
        assertTrue(unity.toString().contains("Updater.OnUpdateState(cancel)"));

        update(1.0f, 1.0f, 1.2f, base + "update/missing.apk");
        view(ShadowDialog.getLatestDialog(), "positiveButton").performClick();
        // The download runs off the main thread, so the buffer is polled for up to 500 tries of 10
        // ms before the looper is idled to run what the failure posted.
        for (int i = 0; i < 500 && !unity.toString().contains("download_failed"); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.toString().contains("Updater.OnUpdateState(download_failed)"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void update(float current, float min, float version, String url) {
        new ClientMultiUpdate(activity).StartUpdate("Updater", current, min, version, url, "com.belrolia.shanhai.Brisato");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(Dialog dialog, String id) {
        // Dialog views are found through the id that PaymentConfig.getViewId gives for their name.
        return dialog.findViewById(PaymentConfig.getViewId(id, activity));
    }
}
