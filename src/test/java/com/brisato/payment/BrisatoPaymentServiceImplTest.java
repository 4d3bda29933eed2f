/*
 * Tests the in-process payment service with the payment server unreachable and no SDK service on
 * the device. The tests cover the ready callback and its certificate check, which screen an order
 * starts and with which extras, the codes for refused orders, PayPal answers that end an order,
 * network errors reaching the listeners, and how long the shared PayService lives. Listeners
 * append strings to heard, and the main looper is idled so that posted work and callbacks run
 * before the assertions. Static BrisatoSettings changed by a test are reset afterwards, because
 * they outlive the test.
 */
package com.brisato.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.network.PayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrisatoPaymentServiceImplTest {
    private final List<String> heard = new ArrayList<>();
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final BrisatoPaymentService service = BrisatoPayment.getPaymentService();

    private final BrisatoPaymentService.OnPaymentSeviceListener ready = new BrisatoPaymentService.OnPaymentSeviceListener() {
        @Override
        public void onPaymentServiceReady(boolean state) {
            heard.add("ready " + state);
        }
    };

    private final OnPaymentResultListener results = new OnPaymentResultListener() {
        @Override
        public void onPaymentStateUpdate(String orderId, int state, PaymentOrder order) {
            // An entry looks like "paid 104 <orderId>".
            heard.add("paid " + state + " " + orderId);
        }
    };

    @Before
    public void device() throws Exception {
        PaymentDevice.signApp(game);
        // With the server down, every network request fails; login and register then report -2.
        PaymentDevice.serverDown();
        PaymentDevice.noSdkService();
    }

    @After
    public void close() {
        service.unregisterService();
        // These are static fields, so values set by the TV and version tests would otherwise leak
        // into the next test.
        BrisatoSettings.isTV = false;
        BrisatoSettings.version = 1;
    }

    private static PaymentOrder order(double price) {
        PaymentOrder order = new PaymentOrder();
        order.setProductName("Gold pack");
        order.setProductId("gold01");
        order.setPaymentPrice(price);
        return order;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the listeners heard count answers, some of them from the network thread. */
    private void await(int count) throws InterruptedException {
        // Polls up to 200 times with a 25 ms sleep, about 5 seconds, and returns without failing.
        // The caller's assertion then shows what was heard.
        for (int i = 0; i < 200 && heard.size() < count; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void registerWithKeyIsReadyOnTheInProcessService() {
        assertTrue(service.registerService("KEY", game, ready));
        // The ready callback runs inside registerService, since heard is checked with no idle in
        // between.
        assertEquals(Arrays.asList("ready true"), heard);
        assertTrue(service.isServiceEnable());
    }

    @Test
    public void withoutTheAppsCertificateTheServiceIsNotReady() {
        // Clearing the signatures leaves the app without a certificate, so registration returns
        // false and reports ready false.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures = null;
        assertFalse(service.registerService("KEY", game, ready));
        assertEquals(Arrays.asList("ready false"), heard);
    }

    @Test
    public void keylessRegistrationTakesTheKeyFromTheAppsResource() {
        assertTrue(service.registerService(game, ready));
        assertEquals(Arrays.asList("ready true"), heard);
        // 0 means the order was accepted, which shows the key from the resource made the service
        // usable.
        assertEquals(0, service.startPaymentProcess(order(6), results));
    }

    @Test
    public void startPaymentProcessStartsThePhoneScreenWithTheOrderAndItsMethods() {
        service.registerService("KEY", game, ready);
        PaymentOrder order = order(6);
        assertEquals(0, service.startPaymentProcess(order, results));
        // The id is filled in synchronously, while the screen is only started when the main looper
        // runs.
        assertNotNull(order.getOrderId());
        idle();
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals("com.brisato.paymentui.nodriver", screen.getAction());
        // The intent is limited to the app's own package and carries the order and the offered
        // methods 2 and 9.
        assertEquals(game.getPackageName(), screen.getPackage());
        PaymentOrder sent = screen.getParcelableExtra("order");
        assertEquals(order.getOrderId(), sent.getOrderId());
        assertEquals(6, sent.getPaymentPrice(), 0);
        assertArrayEquals(new int[] {2, 9}, screen.getIntArrayExtra("methods"));
    }

    @Test
    public void tvAndVrOrdersStartTheirOwnScreens() {
        service.registerService("KEY", game, ready);
        // isTV is read when the order starts, so setting it after registration switches to the TV
        // screen. The 3D call uses a separate action and passes the mid span set just before it.
        BrisatoSettings.isTV = true;
        service.startPaymentProcess(order(6), results);
        idle();
        assertEquals("com.brisato.paymentui.tv.nodriver", shadowOf(game).getNextStartedActivity().getAction());
        service.setPayVRMidSpan(0.1f);
        service.startPaymentProcess3D(order(6), results);
        idle();
        Intent vr = shadowOf(game).getNextStartedActivity();
        assertEquals("com.brisato.paymentui3d.nodriver", vr.getAction());
        assertEquals(0.1f, vr.getFloatExtra("midSpan", 0), 0);
    }

    @Test
    @Config(qualifiers = "zh")
    public void anOrderWithNoWayToPayFailsWithoutAScreen() {
        // a Chinese TV build of version 154 offers neither PayPal, the web cashier nor the QR code
        service.registerService("KEY", game, ready);
        BrisatoSettings.isTV = true;
        BrisatoSettings.version = 154;
        PaymentOrder order = order(6);
        service.startPaymentProcess(order, results);
        idle();
        // No screen is started and the listener gets 113 for the order.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Arrays.asList("ready true", "paid 113 " + order.getOrderId()), heard);
    }

    @Test
    public void payPalAnswersWithoutDataOrForAGoneOrderEndQuietly() {
        BrisatoPaymentServiceImpl impl = (BrisatoPaymentServiceImpl) service;
        impl.registerService("KEY", game, ready);
        PaymentOrder back = order(6), late = order(6);
        impl.startPaymentProcess(back, results);
        idle();
        // Back on the payment screen with PayPal chosen: a failure without PayPal's data
        impl.startPaymentWithParams(back.getOrderId(), 101, 9, null);
        // an order cancelled before PayPal's answer comes
        impl.startPaymentProcess(late, results);
        idle();
        // The order is ended with -1 before PayPal's answer comes. The later answer with code 104
        // is reported once, and neither order reports anything else.
        impl.startPayment(late.getOrderId(), 9, -1);
        idle();
        impl.startPaymentWithParams(late.getOrderId(), 104, 9, Collections.singletonMap("price", "0.6"));
        idle();
        assertEquals(Arrays.asList("ready true", "paid 101 " + back.getOrderId(), "paid 104 " + late.getOrderId()),
                heard);
    }

    @Test
    public void invalidOrdersAndAServiceNotRegisteredAreRefused() {
        // 111 means the service is not registered; a null order or a negative price gives 110.
        assertEquals(111, service.startPaymentProcess(order(6), results));
        service.registerService("KEY", game, ready);
        assertEquals(110, service.startPaymentProcess(null, results));
        assertEquals(110, service.startPaymentProcess(order(-1), results));
    }

    private final OnLoginProcessListener logins = new OnLoginProcessListener() {
        @Override
        public void onLoginRes(BrisatoAccount account, int code) {
            heard.add("login " + code);
        }

        @Override
        public void onLogoutRes(BrisatoAccount account, int code) {
            heard.add("logout " + code);
        }
    };

    @Test
    public void resultsOfTheServiceReachTheAppsListeners() throws Exception {
        BrisatoPaymentServiceImpl impl = (BrisatoPaymentServiceImpl) service;
        impl.registerService("KEY", game, ready);
        PaymentOrder order = order(6);
        impl.startPaymentProcess(order, results);
        idle();
        // Ending the order with -1 reports 104 to the results listener.
        impl.startPayment(order.getOrderId(), order.getPayMethod(), -1);
        impl.requestLogin("player@mail.example", "secret1", logins);
        impl.requestRegister("player@mail.example", "secret1", new OnRegisterProcessListener() {
            @Override
            public void onRegisterRes(BrisatoAccount account, int code) {
                heard.add("register " + code);
            }
        });
        impl.requestOrderList(new OnOrderListListener() {
            @Override
            public void onReceiveOrderList(List<PaymentOrder> orders) {
                heard.add("orders " + orders.size());
            }
        });
        // login and register go to the server, which is down: the code's network error, -2
        await(5);
        // The answers come from different threads in no fixed order, so they are compared as sets.
        // A missing answer makes the sets differ, since await itself does not fail.
        assertEquals(new HashSet<>(Arrays.asList("ready true", "paid 104 " + order.getOrderId(), "login -2",
                "register -2", "orders 0")), new HashSet<>(heard));
    }

    /** An SDK screen, which registers an SDK service of its own. */
    public static class Screen extends Activity {
    }

    @Test
    public void theScreensRegistrationKeepsTheSharedServiceOpenUntilItsLastClientLeaves() {
        service.registerService("KEY", game, ready);
        PaymentOrder order = order(6);
        service.startPaymentProcess(order, results);
        idle();
        // The first screen's intent is consumed so that the next read gets only the reopened one.
        shadowOf(game).getNextStartedActivity();
        // Both registrations share this PayService instance.
        PayService shared = PayService.getInstance(game);
        BrisatoPaymentService screenService = BrisatoPayment.getPaymentService();
        screenService.registerService("KEY", Robolectric.buildActivity(Screen.class).setup().get(), ready);
        // the game comes back to the front while the order waits: its screen opens again
        shared.onPackageChanged(game.getPackageName());
        Intent again = shadowOf(game).getNextStartedActivity();
        assertEquals("com.brisato.paymentui.nodriver", again.getAction());
        assertEquals(order.getOrderId(), ((PaymentOrder) again.getParcelableExtra("order")).getOrderId());
        screenService.unregisterService();
        // The game is still registered, so the shared instance survives the screen's
        // unregistration. Once the game also leaves, the next registration creates a new one.
        assertSame(shared, PayService.getInstance(game));
        service.unregisterService();
        service.registerService("KEY", game, ready);
        assertNotSame(shared, PayService.getInstance(game));
    }
}
