/*
 * Drives the payment screens end to end through HostSession, a line interpreter that starts the
 * game, prints each screen's views and each message sent to Unity, and runs commands such as pay,
 * click, key down, back and wait. run feeds it lines and returns only output not yet returned.
 * await repeats wait lines until a text appears, and result builds the OnPayResult line that Unity
 * should get for the current order. Stub payment and PayPal servers stand in for the network. The
 * later tests build screens or the SDK directly, without a session, with the payment server down.
 */
package com.brisato.payment.nodriver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.BrisatoPayment;
import com.brisato.payment.BrisatoPaymentService;
import com.brisato.payment.BrisatoPaymentServiceImpl;
import com.brisato.payment.OnPaymentResultListener;
import com.brisato.payment.OnRegisterProcessListener;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.PaymentDevice;
import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.network.PayService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import stubs.host.HostSession;
import stubs.server.PayPalServer;
import stubs.server.PaymentServer;

/** Payments from Unity's pay to OnPayResult, run as the start command runs them, line by line. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
    /**
     * The Unity object Shop buys "Gold pack", id gold01, for 6.0; result expects these same values
     * back.
     */
    private static final String PAY = "pay Shop \"Gold pack\" gold01 6.0";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Length of printed already returned by run, so each call hands back only newer output.
     */
    private int read;
    private HostSession host;

    @Before
    public void start() {
        // Each test starts with no SDK service, so a registration or service from an earlier test
        // cannot carry over.
        PaymentDevice.noSdkService();
    }

    @After
    public void stop() {
        // Only a test that ran lines has a session and a game activity; tests without a session
        // unregister for themselves.
        if (host != null) {
            // the process ends: the SDK's shared service goes with it
            ReflectionHelpers.<BrisatoPaymentService>getField(UnityPlayer.currentActivity, "mPaymentService")
                    .unregisterService();
            host.close();
        }
        // These static flags choose the TV and VR screens and would otherwise carry into the next
        // test.
        BrisatoSettings.isTV = false;
        BrisatoSettings.isVRMode = false;
    }

    /** Runs the lines, the game started first, and answers what they printed. */
    private String run(String... lines) throws Exception {
        // The first call starts the session and with it the game, so run() with no lines just
        // starts the game.
        if (host == null) {
            host = new HostSession(new PrintStream(printed, true));
        }
        for (String line : lines) {
            host.run(line);
        }
        String all = printed.toString();
        String out = all.substring(read);
        read = all.length();
        return out;
    }

    /** Waits, as the start command's wait line does, until the output shows the text. */
    private String await(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        // Polls in 200 ms steps for up to 20 s, checking only output from this call onward. Text
        // that an earlier run already returned is never found here, so callers check that run's
        // output first.
        for (long end = System.currentTimeMillis() + 20000; out.indexOf(text) < 0; ) {
            if (System.currentTimeMillis() > end) {
                fail("no " + text + " in\n" + out);
            }
            out.append(run("wait 200"));
        }
        return out.toString();
    }

    private static String orderId() {
        // The game keeps the order it is paying for in originOrder, so an id exists only after a
        // pay line has run.
        return ReflectionHelpers.<PaymentOrder>getField(UnityPlayer.currentActivity, "originOrder").getOrderId();
    }

    private static String result(int code) {
        // For order id X and code 100 this gives unity Shop.OnPayResult(Gold
        // pack,gold01,X,6.0,100).
        return "unity Shop.OnPayResult(Gold pack,gold01," + orderId() + ",6.0," + code + ")";
    }

    /** A logged-in account with coins on the payment server, as the game's SDK sees it. */
    private void loginWithCoins(double coins) throws Exception {
        run();
        BrisatoPaymentServiceImpl sdk = ReflectionHelpers.getField(UnityPlayer.currentActivity, "mPaymentService");
        // The listener reports through UnitySendMessage so that the state appears in the output,
        // where await looks for state 10.
        sdk.requestRegister("player@mail.test", "secret1", new OnRegisterProcessListener() {
            @Override
            public void onRegisterRes(BrisatoAccount account, int state) {
                UnityPlayer.UnitySendMessage("Test", "registered", String.valueOf(state));
            }
        });
        await("registered(10)");
        // Coins are added on the stub server, then the SDK is asked to fetch them. The loop waits
        // up to 100 × 100 ms for the account to show them.
        PaymentServer.get().giveCoins("player@mail.test", coins);
        PayService.getInstance(UnityPlayer.currentActivity).refreshCoins();
        for (int i = 0; i < 100 && sdk.getCurrentAccount().getCoins() < coins; i++) {
            run("wait 100");
        }
    }

    @Test
    public void phoneScreenChoosesByGamepadOrTouchRunsTheMethodAndTellsUnity() throws Exception {
        String screen = run(PAY);
        // The price of 6.0 is shown as US$ 0.6 for PayPal, the method selected first.
        assertTrue(screen, screen.contains("started com.brisato.paymentui.nodriver: PaymentActivity") && screen.contains("\"PayPal\"")
                && screen.contains("\"Alipay\"") && screen.contains("btn_pay \"Pay US$ 0.6\""));
        // Key 22 is KEYCODE_DPAD_RIGHT from player 1; it moves the selection to Alipay, whose
        // button shows 1 yuan.
        assertTrue(run("key down 1 22").contains("btn_pay \"Pay 1 yuan\""));
        assertTrue(run("click PayPal").contains("btn_pay \"Pay US$ 0.6\""));
        // Key 99 is KEYCODE_BUTTON_X, which pays with the selected method and opens PayPal's
        // confirm screen; backing out of that screen cancels the order with code 104.
        run("key down 1 99");
        await(": PaymentConfirmActivity");
        assertTrue(run("back").contains(result(104)));
    }

    @Test
    public void coinsPayWhenTheLoggedInAccountHasEnough() throws Exception {
        loginWithCoins(10);
        String screen = run(PAY);
        // With 10 coins against a price of 6.0, the screen offers only coins.
        assertTrue(screen, screen.contains("btn_pay \"Pay with coins\"") && !screen.contains("\"PayPal\""));
        run("click btn_pay");
        await(result(100));
        BrisatoPaymentServiceImpl sdk = ReflectionHelpers.getField(UnityPlayer.currentActivity, "mPaymentService");
        // The deduction reaches the local account asynchronously: 10 − 6 leaves 4, polled for up
        // to 10 s.
        for (int i = 0; i < 100 && sdk.getCurrentAccount().getCoins() > 4; i++) {
            run("wait 100");
        }
        assertEquals(4, sdk.getCurrentAccount().getCoins(), 0);
    }

    @Test
    public void alipayOrderIsSignedAndTheCashiersAnswerBecomesTheResult() throws Exception {
        run(PAY, "click Alipay", "click btn_pay");
        // the cashier shows an order only when its signature holds
        await("\"Amount: 1.0\"");
        // The cancel can appear in the click's own output or later from the cashier's thread.
        // Because await sees only output after it starts, both places are checked.
        if (!run("click Cancel").contains(result(104))) {
            await(result(104)); // the cashier's thread may answer after the click
        }
    }

    @Test
    public void payPalGetsThePriceByItsRateAndAnApprovedPaymentIsConfirmedByTheServer() throws Exception {
        run(PAY, "click btn_pay");
        assertTrue(await(": PaymentConfirmActivity").contains("\"0.6 USD  Gold pack\""));
        // The stub PayPal account is approved and the order is marked paid before the confirm
        // screen's Pay is clicked, so the server's check finds the order paid and Unity gets 100.
        PayPalServer.get().approve("player@mail.test");
        PaymentServer.get().markPaid(orderId());
        run("type paypal_login player@mail.test", "type paypal_password secret", "click Pay");
        await(result(100));
    }

    @Test
    public void tvScreenShowsTheAlipayQrCodeAndThePolledVerdictEndsTheOrder() throws Exception {
        BrisatoSettings.isTV = true;
        String screen = run(PAY);
        assertTrue(screen, screen.contains("started com.brisato.paymentui.tv.nodriver: TVPaymentActivity") && screen.contains("\"PayPal\"")
                && screen.contains("\"Alipay QR code\""));
        run("key down 1 99");
        // tiping is printed once the QR code is shown; the view named content prints with no
        // quoted text after it.
        String qrCode = await("tiping");
        assertTrue(qrCode, qrCode.contains("tiping \"Scan to buy Gold pack for 1 yuan, then press Done.\"")
                && qrCode.contains("  content\n"));
        // done before the payment: the server's answer is pending, and the order waits for it
        assertFalse(run("click done", "wait 2500").contains("OnPayResult"));
        // Only now does the polled state turn paid, which ends the order with 100.
        PaymentServer.get().markPaid(orderId());
        await(result(100));
    }

    @Test
    public void aQrCodeOfChineseTextScansBackAsThatText() throws Exception {
        String text = "https://pay.test/qrcode?product=金币包";
        Bitmap code = PaymentConfig.createQrCode(text, 200);
        int width = code.getWidth(), height = code.getHeight();
        int[] pixels = new int[width * height];
        code.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Pixels with value 0 are fully transparent. ZXing reads raw RGB and would count them
            // as dark, so they are made opaque white.
            pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i]; // the code is shown on a white screen
        }
        RGBLuminanceSource shown = new RGBLuminanceSource(width, height, pixels);
        // The text holds Chinese characters, so it comes back unchanged only if the code's
        // encoding carries them.
        assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(shown))).getText());
    }

    @Test
    public void vrScreenShowsBothHalvesAndPaysWithCoins() throws Exception {
        BrisatoSettings.isVRMode = true;
        loginWithCoins(10);
        String screen = run(PAY);
        // In VR mode both halves of the screen get their own pay button.
        assertTrue(screen, screen.contains("started com.brisato.paymentui3d.nodriver: Payment3DActivity") && screen.contains("btn_pay \"Pay with coins\"")
                && screen.contains("btn_pay_2 \"Pay with coins\""));
        run("key down 1 99");
        await(result(100));
    }

    @Test
    public void vrListScreenStartedByItsClassShowsBothHalvesAndPaysWithCoins() throws Exception {
        BrisatoSettings.isVRMode = true;
        loginWithCoins(10);
        run(PAY);
        // Payment3DNewActivity is started by class, with the game's current order as its extra, so
        // its screen appears in the output of the next wait.
        UnityPlayer.currentActivity.startActivity(new Intent(UnityPlayer.currentActivity, Payment3DNewActivity.class)
                .putExtra("order", ReflectionHelpers.<PaymentOrder>getField(UnityPlayer.currentActivity, "originOrder")));
        String screen = run("wait 100");
        assertTrue(screen, screen.contains(": Payment3DNewActivity") && screen.contains("btn_pay \"Pay with coins\"")
                && screen.contains("btn_pay1 \"Pay with coins\"") && screen.contains("pay_tip11 \"Buy Gold pack: 6.0 coins"));
        // btn_pay1 is the second half's button; a click on it pays just as the first one does.
        run("click btn_pay1");
        await(result(100));
    }

    @Test
    public void aPayPalConfirmationWithoutItsPaymentIdFailsTheOrder() throws Exception {
        run(PAY, "click btn_pay");
        await(": PaymentConfirmActivity");
        // The parcel holds only a JSON response with no id and is read from position 0. Passed as
        // an OK result for request 1, it makes the screen fail the order with 101.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("{\"response\":{}}");
        parcel.setDataPosition(0);
        Intent data = new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation",
                PaymentConfirmation.CREATOR.createFromParcel(parcel));
        // The session keeps its activity controllers in screens; the result is delivered straight
        // to the PaymentActivity among them.
        for (ActivityController<?> screen : ReflectionHelpers.<List<ActivityController<?>>>getField(host, "screens")) {
            if (screen.get() instanceof PaymentActivity) {
                ((PaymentActivity) screen.get()).onActivityResult(1, Activity.RESULT_OK, data);
            }
        }
        await(result(101));
    }

    @Test
    public void backClosesTheScreenAndCancelsTheOrder() throws Exception {
        run(PAY);
        String back = run("back");
        // A single back both finishes the screen and sends the cancel code.
        assertTrue(back, back.contains("finished PaymentActivity") && back.contains(result(104)));
    }

    @Test
    public void aCancelAfterTheServerHasTheOrderIsToldToTheServer() throws Exception {
        run(PAY, "click btn_pay");
        await(": PaymentConfirmActivity");
        assertTrue(run("back").contains(result(104)));
        BrisatoPaymentServiceImpl sdk = ReflectionHelpers.getField(UnityPlayer.currentActivity, "mPaymentService");
        // The SDK asks the payment server for the order's state; 104 there shows the cancel
        // reached the server, not only Unity.
        sdk.checkPaymentState(orderId(), new OnPaymentResultListener() {
            @Override
            public void onPaymentStateUpdate(String orderId, int state, PaymentOrder order) {
                UnityPlayer.UnitySendMessage("Test", "server", String.valueOf(state));
            }
        });
        await("server(104)");
    }

    @Test
    public void vrScreenWithoutLoginOrCoinsSaysSoAndTheOrderFails() throws Exception {
        BrisatoSettings.isVRMode = true;
        String screen = run(PAY);
        // Without a login, the screen says so, and its second button returns to the game with 104.
        assertTrue(screen, screen.contains("pay_content \"Log in to pay with coins\"")
                && screen.contains("btn_pay_2 \"Back to the game\""));
        assertTrue(run("click btn_pay_2").contains(result(104)));
        // 1 coin is less than the 6.0 price, so the logged-in screen says there are not enough
        // coins and a pay key still ends in 104.
        loginWithCoins(1);
        assertTrue(run(PAY).contains("pay_content_2 \"Not enough coins\""));
        assertTrue(run("key down 1 99").contains(result(104)));
    }

    private static PaymentOrder order() {
        // No order id or pay method is set here; openScreen adds them.
        PaymentOrder order = new PaymentOrder();
        order.setProductName("Gold pack");
        order.setProductId("gold01");
        order.setPaymentPrice(6);
        return order;
    }

    @Test
    public void aVrOrderOpenedAgainKeepsItsSpan() throws Exception {
        // A plain Activity with no session, so the SDK is registered here and unregistered at the
        // end; stop() unregisters only for a session.
        Activity game = Robolectric.setupActivity(Activity.class);
        PaymentDevice.signApp(game);
        PaymentDevice.serverDown();
        BrisatoPaymentService sdk = BrisatoPayment.getPaymentService();
        sdk.registerService("KEY", game, ready -> { });
        sdk.setPayVRMidSpan(0.1f);
        PaymentOrder order = order();
        sdk.startPaymentProcess3D(order, (id, state, paid) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // The span set on the SDK reaches the VR screen as the midSpan extra.
        assertEquals(0.1f, shadowOf(game).getNextStartedActivity().getFloatExtra("midSpan", 0), 0);
        // the same order again: its screen opens again, flagged
        sdk.startPaymentProcess3D(order, (id, state, paid) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(game).getNextStartedActivity();
        // Starting the same order object again sends an intent with
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY set, still carrying the span.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        assertEquals(0.1f, again.getFloatExtra("midSpan", 0), 0);
        sdk.unregisterService();
    }

    /** The screen on an order of that method and the methods given (none: null), the payment server down. */
    private static <T extends Activity> ActivityController<T> openScreen(Class<T> type, int payMethod, int[] methods)
            throws Exception {
        PaymentDevice.signApp(RuntimeEnvironment.getApplication());
        PaymentDevice.serverDown();
        PaymentOrder order = order();
        order.setOrderId("order-1");
        order.setPayMethod(payMethod);
        // The screen reads the order and the method list from these extras; with null methods the
        // extra is put as null.
        ActivityController<T> opened = Robolectric.buildActivity(type, new Intent()
                .putExtra("order", order).putExtra("methods", methods)).setup();
        // The payment server is down, so idling runs only the screen's own posted work, and any
        // call to the server is refused.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @Test
    @Config(qualifiers = "land")
    public void gamepadMovesThroughTheGridByItsColumns() throws Exception {
        ActivityController<PaymentActivity> opened = openScreen(PaymentActivity.class, 1024, new int[] {1, 2, 9, 3, 14, 15});
        PaymentActivity screen = opened.get();
        screen.onControllerKeyDown(1, KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals(3, screen.mAdapter.getSelectedPosition());
        screen.onControllerKeyDown(1, KeyEvent.KEYCODE_DPAD_UP, null);
        assertEquals(0, screen.mAdapter.getSelectedPosition());
        opened.pause().stop().destroy();
    }

    @Test
    public void aScreenWithoutTheMethodsOrWithoutTheOrdersOwnMethodOpens() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(PaymentActivity.class, TVPaymentActivity.class)) {
            ActivityController<? extends Activity> opened = openScreen(type, 1024, null);
            Activity screen = opened.get();
            // With no method list given, the grid is still shown.
            assertEquals(View.VISIBLE, screen.findViewById(PaymentConfig.getViewId("gridview", screen)).getVisibility());
            opened.pause().stop().destroy();
            // PayPal, which the methods given leave out
            opened = openScreen(type, 9, new int[] {2, 14});
            screen = opened.get();
            // The order's own method is not in the list, yet the pay button shows the PayPal price
            // of 6.0, US$ 0.6.
            assertEquals("Pay US$ 0.6",
                    ((TextView) screen.findViewById(PaymentConfig.getViewId("btn_pay", screen))).getText().toString());
            opened.pause().stop().destroy();
        }
    }

    @Test
    public void aScreenWithoutAnOrderSaysSoAndCloses() {
        // An intent with no order extra makes the screen show a toast and finish during setup.
        ActivityController<PaymentActivity> opened = Robolectric.buildActivity(PaymentActivity.class, new Intent()).setup();
        assertEquals("Invalid order", ShadowToast.getTextOfLatestToast());
        assertTrue(opened.get().isFinishing());
        opened.pause().stop().destroy();
    }
}
