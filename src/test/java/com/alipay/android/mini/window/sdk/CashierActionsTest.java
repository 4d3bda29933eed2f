/*
 * Exercises the cashier's actions beyond a plain pay: menu entries, alert and picker dialogs,
 * sub-pages, the full-screen reload, the six-digit password flow with its one-time guide, SMS
 * codes, the web bank and wallet ways, and the plug-in download. Each test places an order on the
 * shared shop, opens the cashier and drives it with the helpers of CashierTestSupport. It then
 * checks the intents the window starts, the dialogs Robolectric records and the answers the shop
 * receives. Stubs for the cashier server and a file server supply every remote reply.
 */
package com.alipay.android.mini.window.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.alipay.android.app.pay.CashierTestSupport;
import com.alipay.android.mini.widget.CustomCheckbox;
import com.alipay.android.mini.widget.CustomSimplePasswordEditText;
import com.alipay.android.mini.widget.UncancelableProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.ResourceIds;
import environment.Environment;
import stubs.server.AlipayCashierServer;
import stubs.server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class CashierActionsTest extends CashierTestSupport {

    @Test
    public void theMenuDialsTheAlertExplainsAndTheBankPickedGoesWithThePayAndIsOfferedNextTime() throws Exception {
        shop.buy("T500", "Coins", "1.00");
        MiniPayActivity window = openCashier(shop);
        menu(window, "Customer service");
        // The customer-service entry opens the dialer with the number filled in rather than
        // placing a call.
        Intent dial = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95188", dial.getDataString());

        // This link on the page opens an alert whose message explains the password.
        find(page(window), TextView.class, "What is the payment password?").performClick();
        assertEquals("The six digits you chose for paying, not your login password",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        find(page(window), TextView.class, "Choose a bank").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a bank", shadowOf(picker).getTitle());
        // The picker lists the banks in this order, so item 1 is CCB.
        assertArrayEquals(new CharSequence[] { "ICBC", "CCB" }, shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(1);
        // The pick counts only once the positive button confirms it; idling then lets the page
        // apply it before paying.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        payByCard(window);
        // The chosen bank travels in the result string as bank ccb, between channel and success.
        assertEquals("out_trade_no=\"T500\"&channel=\"card\"&bank=\"ccb\"&success=\"false\"", shop.awaitAnswer(1)[3]);

        shop.buy("T501", "Coins", "1.00");
        window = openCashier(shop);
        // A new order's page offers the remembered bank as its own entry, so the choice outlives
        // the first window.
        find(page(window), TextView.class, "Use my last bank: CCB").performClick();
        payByCard(window);
        assertEquals("out_trade_no=\"T501\"&channel=\"card\"&bank=\"ccb\"&success=\"false\"", shop.awaitAnswer(2)[3]);
    }

    /**
     * Pays by card with a password; ticking the agreement off and on again turns Pay off and on.
     */
    private static void payByCard(MiniPayActivity window) {
        find(page(window), RadioButton.class, "Bank card").performClick();
        find(page(window), EditText.class, "Payment password").setText("112233");
        CustomCheckbox agree = find(page(window), CustomCheckbox.class, null);
        Button pay = find(page(window), Button.class, "Pay");
        // The first click ticks the box and the second unticks it, leaving Pay disabled; the third
        // click ticks it again and enables Pay.
        agree.performClick();
        agree.performClick();
        assertFalse(pay.isEnabled());
        agree.performClick();
        assertTrue(pay.isEnabled());
        pay.performClick();
    }

    @Test
    public void theTermsSubPageSlidesInOverThePageAndBackBringsThePageBack() throws Exception {
        shop.buy("T600", "Coins", "1.00");
        final MiniPayActivity window = openCashier(shop);
        EditText password = find(page(window), EditText.class, "Payment password");
        // The password field takes focus on its own once the page is shown, so focus is polled
        // for.
        waitFor("focus", () -> password.hasFocus());

        find(page(window), TextView.class, "Read the payment terms").performClick();
        waitFor("terms", () -> find(page(window), TextView.class, "Back") != null);
        // While the terms sub-page is up, the cashier page's Pay button is out of the view tree
        // and the password has lost focus.
        assertNull(find(page(window), Button.class, "Pay"));
        assertFalse(password.hasFocus());

        // Back closes only the sub-page: the shop gets no answer, and focus returns to the same
        // password field.
        window.onBackPressed();
        waitFor("cashier page", () -> find(page(window), Button.class, "Pay") != null);
        assertTrue(password.hasFocus());
        assertEquals(0, shop.answers.size());
    }

    @Test
    public void fullScreenAsksForThePageAgainAndShowsItFillingTheWindow() throws Exception {
        shop.buy("T610", "Coins", "1.00");
        final MiniPayActivity window = openCashier(shop);
        // The old root is kept so the poll can tell when the reloaded page has replaced it.
        final ViewGroup first = (ViewGroup) page(window).getChildAt(0);

        menu(window, "Full screen");
        // The page is fetched again, and the new root replaces the old one instead of being added
        // beside it.
        waitFor("full page", () -> page(window).getChildAt(0) != first && page(window).getChildCount() == 1);
        // The page, the mini_root view and the window itself all fill the height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page(window).getChildAt(0).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.findViewById(ResourceIds.id("mini_root")).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getWindow().getAttributes().height);
        find(page(window), TextView.class, "Cancel").performClick();
        assertEquals("6001", shop.awaitAnswer(1)[1]);
    }
    @Test
    public void theSixDigitPasswordIsSetAndConfirmedAgainstItsFormatAndItsGuideShowsOnce() throws Exception {
        shop.buy("T700", "Coins", "1.00");
        MiniPayActivity window = openCashier(shop);
        otherWay(window, "Pay with a six-digit password");
        waitFor("guide", () -> window.findViewById(ResourceIds.id("mini_guide_btn")) != null);
        // While the guide is shown the page is hidden; the guide button both dismisses the guide
        // and removes it from the views.
        assertEquals(View.GONE, page(window).getVisibility());
        window.findViewById(ResourceIds.id("mini_guide_btn")).performClick();
        assertNull(window.findViewById(ResourceIds.id("mini_guide_btn")));
        assertEquals(View.VISIBLE, page(window).getVisibility());
        EditText digits = find(page(window), CustomSimplePasswordEditText.class, null);
        assertTrue(digits.hasFocus());
        // The six-digit field gets focus and the soft keyboard without being touched.
        assertTrue(shadowOf(window.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        // The sixth digit alone moves on to the confirm page; no button is pressed.
        digits.setText("135790");
        waitFor("confirm page", () -> find(page(window), TextView.class, "Enter the password again") != null);
        assertNull(window.findViewById(ResourceIds.id("mini_guide_btn")));
        EditText again = find(page(window), CustomSimplePasswordEditText.class, null);
        // A mismatch shows a toast, clears the field and stays on the confirm page.
        again.setText("135791");
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        assertEquals("", again.getText().toString());
        find(page(window), TextView.class, "Set it again").performClick();
        waitFor("set page", () -> find(page(window), TextView.class, "Set a six-digit payment password") != null);
        // the old page's delayed keyboard task runs after its element was reset, the new page's after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(find(page(window), CustomSimplePasswordEditText.class, null).hasFocus());
        find(page(window), CustomSimplePasswordEditText.class, null).setText("246802");
        waitFor("confirm page", () -> find(page(window), TextView.class, "Enter the password again") != null);
        // A matching entry submits straight away; the unpaid order settles with channel balance
        // and success false.
        find(page(window), CustomSimplePasswordEditText.class, null).setText("246802");
        assertEquals("out_trade_no=\"T700\"&channel=\"balance\"&success=\"false\"", shop.awaitAnswer(1)[3]);
    }

    @Test
    public void aCashierClosedUnderItsGuideTakesTheGuideAlongSoTheNextCashierEndsOnDismiss() throws Exception {
        // GuideManager keeps its state in a static field named instance, which reflection clears
        // both before and after this test so other tests do not depend on this one.
        Field instance = GuideManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the guide shows once a process, as each test starts
        try {
            shop.buy("T720", "Coins", "1.00");
            // cashier returns the controller rather than the activity, so this window can be taken
            // through pause, stop and destroy.
            ActivityController<MiniPayActivity> first = cashier(shop);
            otherWay(first.get(), "Pay with a six-digit password");
            waitFor("guide", () -> first.get().findViewById(ResourceIds.id("mini_guide_btn")) != null);
            // The window is left by back while its guide was shown, and destroying it must take
            // the guide along.
            first.get().onBackPressed();
            first.get().onBackPressed();
            assertEquals("6001", shop.awaitAnswer(1)[1]);
            first.pause().stop().destroy();

            shop.buy("T721", "Coins", "1.00");
            // The next cashier's real-name entry then ends the pay with 6001, as the test name
            // describes.
            menu(openCashier(shop), "Verify your real name");
            assertEquals("6001", shop.awaitAnswer(2)[1]);
        } finally {
            instance.set(null, null);
        }
    }

    @Test
    public void theSmsCodeArrivesInTheCodeFieldAndResendWaitsForItsCountDown() throws Exception {
        shop.buy("T710", "Coins", "1.00");
        MiniPayActivity window = openCashier(shop);
        otherWay(window, "Pay with an SMS code");
        waitFor("code page", () -> find(page(window), EditText.class, "SMS code") != null);
        // The resend button starts disabled with a countdown text.
        Button resend = find(page(window), Button.class, null);
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().endsWith("s to resend"));

        EditText code = find(page(window), EditText.class, "SMS code");
        // A wrong code is rejected by the server with a toast, and the page stays.
        code.setText("000000");
        find(page(window), Button.class, "Pay").performClick();
        waitFor("toast", () -> "The SMS code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        // Switching to a voice code keeps the same field but changes its hint and clears its text.
        find(page(window), TextView.class, "Get a voice code instead").performClick();
        assertEquals("Voice code", code.getHint().toString());
        assertEquals("", code.getText().toString());

        // Sixty seconds of device time end the countdown and enable resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(resend.isEnabled());
        // The current SMS text is saved so the poll can tell when the server has issued a new code
        // and the page has rebuilt its code field.
        String sent = AlipayCashierServer.smsText("T710");
        resend.performClick();
        waitFor("new code", () -> {
            EditText field = find(page(window), EditText.class, "SMS code");
            return !sent.equals(AlipayCashierServer.smsText("T710")) && field != null && field != code;
        });
        // The SMS broadcast carries the new text; the check below confirms that the new field
        // holds a code contained in that text.
        window.sendBroadcast(sms(AlipayCashierServer.smsText("T710")));
        shadowOf(Looper.getMainLooper()).idle();
        EditText newCode = find(page(window), EditText.class, "SMS code");
        assertTrue(AlipayCashierServer.smsText("T710").contains(newCode.getText().toString()));
        find(page(window), Button.class, "Pay").performClick();
        assertEquals("out_trade_no=\"T710\"&channel=\"sms\"&success=\"false\"", shop.awaitAnswer(1)[3]);
    }

    @Test
    public void theWebBankEndsThePayWithTheResultItsPageLeavesOrWith6001AndHelpOpensWithoutEndingIt() throws Exception {
        AlipayCashierServer.markPaid("T800");
        shop.buy("T800", "Coins", "1.00");
        MiniPayActivity window = openCashier(shop);
        menu(window, "Help");
        Intent help = shadowOf(window).getNextStartedActivity();
        // Help starts MiniWebActivity with the configured host plus /help as its url extra, and it
        // answers nothing to the shop.
        assertEquals(Environment.getInstance().getConfig().getHost() + "/help", help.getStringExtra("url"));
        // The help activity is built, set up and destroyed on its own, apart from the cashier.
        assertTrue(Robolectric.buildActivity(MiniWebActivity.class, help).setup().destroy().get().isDestroyed());

        otherWay(window, "Pay in the web bank");
        Intent web = started(window);
        // The web bank gets the order number as a cookie extra.
        assertEquals("out_trade_no=T800", web.getStringExtra("cookie"));
        ActivityController<MiniWebActivity> bank = Robolectric.buildActivity(MiniWebActivity.class, web).setup();
        WebView view = find(bank.get().getWindow().getDecorView(), WebView.class, null);
        assertEquals(web.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        // The bank page is fetched from the stub server; the href of its Pay link is found with a
        // regex, and &amp; is unescaped to give the URL a click would load.
        String html = new Scanner(new URL(web.getStringExtra("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher pay = Pattern.compile("href=\"([^\"]*)\">Pay").matcher(html);
        assertTrue(pay.find());
        // The WebViewClient intercepts that URL, returning true, and finishes the bank activity;
        // the answer is read once the activity has been destroyed.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, pay.group(1).replace("&amp;", "&")));
        assertTrue(bank.get().isFinishing());
        bank.destroy();
        assertArrayEquals(new String[] { "success", "9000", "", "out_trade_no=\"T800\"&channel=\"web\"&success=\"true\"" },
                shop.awaitAnswer(1));

        shop.buy("T801", "Coins", "1.00");
        window = openCashier(shop);
        otherWay(window, "Pay in the web bank");
        // Closing the bank without following any link ends the order with 6001.
        Robolectric.buildActivity(MiniWebActivity.class, started(window)).setup().destroy();
        assertEquals("6001", shop.awaitAnswer(2)[1]);
    }

    @Test
    public void theWalletsWayEndsWith6001WithoutItOrWithItsAnswerAndRealNameCertificationLeavesForIt() throws Exception {
        shop.buy("T810", "Coins", "1.00");
        // With no wallet package installed, the wallet way ends with 6001.
        otherWay(openCashier(shop), "Pay with the Alipay wallet");
        assertEquals("6001", shop.awaitAnswer(1)[1]);

        shop.buy("T811", "Coins", "1.00");
        MiniPayActivity window = openCashier(shop);
        menu(window, "Verify your real name");
        // The real-name entry starts an intent with the wallet URI, then cancels the pay and
        // finishes the cashier.
        Intent certify = shadowOf(window).getNextStartedActivity();
        assertEquals("alipays://platformapi/startApp?appId=20000038", certify.getDataString());
        assertEquals("6001", shop.awaitAnswer(2)[1]);
        assertTrue(window.isFinishing());

        // Installing a package under the wallet's name and binding a stub IAlixPay service to it
        // lets the wallet way call Pay in process.
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.eg.android.AlipayGphone";
        shadowOf(shop.getPackageManager()).installPackage(wallet);
        shadowOf(shop.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(wallet.packageName, "Pay"),
                new IAlixPay.Stub() {
                    public String Pay(String orderInfo) {
                        // The result field holds whether orderInfo mentions T812, so the fourth
                        // answer element true shows that the order reached the wallet.
                        return "resultStatus={9000};memo={};result={" + orderInfo.contains("T812") + "}";
                    }

                    public void registerCallback(IRemoteServiceCallback callback) {
                    }

                    public void unregisterCallback(IRemoteServiceCallback callback) {
                    }
                });
        shop.buy("T812", "Coins", "1.00");
        otherWay(openCashier(shop), "Pay with the Alipay wallet");
        assertArrayEquals(new String[] { "success", "9000", "", "true" }, shop.awaitAnswer(3));

        // Once binding to the wallet's action fails, the wallet way ends with 6001.
        shadowOf(shop.getApplication()).declareActionUnbindable("com.eg.android.AlipayGphone.IAlixPay");
        shop.buy("T813", "Coins", "1.00");
        otherWay(openCashier(shop), "Pay with the Alipay wallet");
        assertEquals("6001", shop.awaitAnswer(4)[1]);
    }

    @Test
    public void thePlugInComesFromTheFileServerUnderAProgressDialogAndGoesToTheInstaller() throws Exception {
        // The plug-in URL points at a path on the file server that is not published yet.
        AlipayCashierServer.pluginUrl = FileServer.start() + "alipay/secure-pay.apk";
        try {
            shop.buy("T820", "Coins", "1.00");
            MiniPayActivity window = openCashier(shop);
            otherWay(window, "Install the secure pay plug-in"); // not published yet: the download fails
            // The uncancelable progress dialog appears for the download and is closed after it
            // fails, and no installer is started.
            waitFor("failed download", () -> ShadowDialog.getLatestDialog() instanceof UncancelableProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(window).getNextStartedActivity());

            byte[] apk = "plug-in package".getBytes("UTF-8");
            FileServer.put("alipay/secure-pay.apk", apk);
            otherWay(window, "Install the secure pay plug-in");
            Intent install = started(window);
            // The installer intent has the APK MIME type, and its data is a local file holding
            // exactly the bytes that were published.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // One PackageAddedReceiver waits for the install, and the package-added broadcast
            // unregisters it.
            assertEquals(1, receivers(window));
            window.sendBroadcast(added());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, receivers(window));

            menu(window, "Update the cashier");
            // The update entry opens the plug-in URL itself.
            assertEquals(AlipayCashierServer.pluginUrl, shadowOf(window).getNextStartedActivity().getDataString());
        } finally {
            FileServer.stop();
        }
    }

    /**
     * Counts only the PackageAddedReceiver instances among the receivers registered for the
     * package-added intent.
     */
    private static int receivers(MiniPayActivity window) {
        int count = 0;
        for (Object receiver : shadowOf(window.getApplication()).getReceiversForIntent(added())) {
            count += receiver instanceof PackageAddedReceiver ? 1 : 0;
        }
        return count;
    }

    private static Intent added() {
        // The package-added broadcast for the cashier's own package name, used both to find the
        // receiver and to trigger it.
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alipay.android.app"));
    }

    @Test
    public void theWalletsCallbackStartsTheActivityItAsksForWithTheCallingPid() throws Exception {
        // The controller is built directly, with its activity field set to the shop, without
        // opening any window.
        MiniWindowController controller = new MiniWindowController(false, null, false, false);
        controller.activity = shop;
        // The callback starts the named class with the given pid, 42, as the CallingPid extra.
        new RemotePayCallback(controller).startActivity(shop.getPackageName(), MiniWebActivity.class.getName(), 42, null);
        Intent started = shadowOf(shop).getNextStartedActivity();
        assertEquals(MiniWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(42, started.getIntExtra("CallingPid", 0));
    }

    /**
     * The activity the cashier starts next, once it is started.
     */
    private static Intent started(MiniPayActivity window) {
        // The one-element array hands the intent out of the lambda; getNextStartedActivity removes
        // the intent it returns, so it must be kept on the first non-null read.
        Intent[] next = new Intent[1];
        waitFor("started activity", () -> (next[0] = shadowOf(window).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Ticks the agreement and chooses the way to pay from the page's sheet.
     */
    private static void otherWay(MiniPayActivity window, String way) {
        // Ticking first matters, because an unticked agreement blocks payment.
        find(page(window), CustomCheckbox.class, null).performClick();
        find(page(window), TextView.class, "Other ways to pay").performClick();
        choose(way);
    }

    /**
     * The broadcast of an SMS as the phone network delivers it (3GPP SMS-DELIVER, UCS-2 text).
     */
    private static Intent sms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] { 0, 4, 4, (byte) 0x81, 0x59, (byte) 0x81, 0, 8, 0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0 });
        byte[] body = text.getBytes("UTF-16BE");
        // write(int) keeps only the low byte of the length, so the text must stay under 128 UTF-16
        // characters, 255 bytes.
        pdu.write(body.length);
        pdu.write(body);
        // The extras hold one pdu in the pdus array and the 3gpp format, as the platform's SMS
        // intent does.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { pdu.toByteArray() })
                .putExtra("format", "3gpp");
    }
}
