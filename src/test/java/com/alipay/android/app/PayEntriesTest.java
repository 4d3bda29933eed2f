/*
 * Robolectric tests of two ways in. A pay run as a background task must store its result in shared
 * preferences only after a payment, and MspService's IAlixPay binder must pay on behalf of another
 * caller. Both tests drive the cashier through the CashierTestSupport steps against
 * AlipayCashierServer. The second test also fires the installed crash handler and checks that it
 * drops a session made for the purpose.
 */
package com.alipay.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.alipay.android.app.pay.CashierTestSupport;
import com.alipay.android.app.pay.CashierTestSupport.ShopActivity;
import com.alipay.android.mini.window.sdk.MiniPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AlipayCashierServer;
import transaction.ServiceRegistry;

@RunWith(RobolectricTestRunner.class)
public class PayEntriesTest extends CashierTestSupport {

    @Test
    public void aPayInTheBackgroundKeepsItsResultOnlyWhenPaid() throws Exception {
        // The first order is cancelled in the cashier, so nothing may be kept for it.
        new PayAsyncTask(shop, true, ShopActivity.order("T900", "Coins", "1.00")).execute();
        find(page(openCashier(shop)), TextView.class, "Cancel").performClick();

        AlipayCashierServer.markPaid("T901");
        new PayAsyncTask(shop, true, ShopActivity.order("T901", "Coins", "1.00")).execute();
        MiniPayActivity window = openCashier(shop);
        // Checked while the second cashier is open, before paying: the cancelled T900 run left no
        // pay_result behind.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(shop).contains("pay_result"));
        payWith(window, "Balance");
        // The result is written from the background task, so the test polls until the key appears.
        waitFor("kept result", () -> PreferenceManager.getDefaultSharedPreferences(shop).contains("pay_result"));
        // The stored value is the whole result string: status 9000, an empty memo and T901's
        // result fields for a balance payment.
        assertEquals("resultStatus={9000};memo={};result={out_trade_no=\"T901\"&channel=\"balance\"&success=\"true\"}",
                PreferenceManager.getDefaultSharedPreferences(shop).getString("pay_result", null));
    }

    @Test
    public void theServicePaysForAnotherAppAndItsCrashHandlerDropsTheSessions() throws Exception {
        // A CrashHandler is found installed as the default handler during the test, so the
        // previous handler is saved and restored in finally to keep other tests unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            MspService service = Robolectric.setupService(MspService.class);
            // Binds with the IAlixPay action, as another app would, and gets the client-side
            // interface.
            final IAlixPay pay = IAlixPay.Stub.asInterface(service.onBind(new Intent("com.alipay.android.app.IAlixPay")));
            final String[] result = new String[1];
            // Pay returns only when the session ends, so it runs on its own thread while this
            // thread clicks Cancel. An exception becomes the result text, so the wait below still
            // ends.
            new Thread(() -> {
                try {
                    result[0] = pay.Pay(ShopActivity.order("T910", "Coins", "1.00"));
                } catch (Exception e) {
                    result[0] = e.toString();
                }
            }).start();
            find(page(openCashier(shop)), TextView.class, "Cancel").performClick();
            waitFor("result", () -> result[0] != null);
            // Cancelling gives status 6001, its memo and an empty result.
            assertEquals("resultStatus={6001};memo={Payment cancelled};result={}", result[0]);

            // Nothing ends this session, so only the crash handler can take it out of the
            // registry.
            ServiceRegistry.getInstance().createSession(-7);
            // The handler is called directly rather than by crashing a thread, so the test keeps
            // running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            assertFalse(ServiceRegistry.getInstance().hasSession(-7));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
