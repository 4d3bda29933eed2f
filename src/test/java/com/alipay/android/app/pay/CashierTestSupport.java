/*
 * Shared Robolectric setup and steps for cashier tests. Each test gets a fresh
 * AlipayCashierServer, whose start result becomes the host in the pay configuration, and a
 * ShopActivity that pays through PayTask and records the answers. The static helpers find the
 * cashier window from the intent the shop's application started, wait for its page, then click,
 * type and pick dialog items by their visible text. waitFor is the one polling loop under all of
 * them; it idles the main looper between checks so that posted UI work runs.
 */
package com.alipay.android.app.pay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.android.app.encrypt.Rsa;
import com.alipay.android.mini.widget.CustomCheckbox;
import com.alipay.android.mini.window.sdk.MiniPayActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import common.ResourceIds;
import environment.Environment;
import stubs.server.AlipayCashierServer;

/**
 * A shop screen that pays as the payment screens do, and the steps a test takes in the cashier. A test
 * class that extends it has the cashier stand-in up and a shop screen for each test.
 */
public class CashierTestSupport {

    /**
     * Made fresh for each test by startCashier.
     */
    protected ShopActivity shop;

    @Before
    public void startCashier() throws Exception {
        // The server must be up and set as host before a test makes any pay call.
        Environment.getInstance().getConfig().setHost(AlipayCashierServer.start());
        // setupActivity takes the shop through create, start and resume, so it can start
        // activities at once.
        shop = Robolectric.setupActivity(ShopActivity.class);
    }

    @After
    public void stopCashier() {
        // Stopped after each test, so the next startCashier starts the server anew.
        AlipayCashierServer.stop();
    }

    /**
     * Test activity that pays through PayTask and appends each listener answer to answers in the
     * order they arrive.
     */
    public static class ShopActivity extends Activity {
        /** Each answer: "success" or "failed", then the status, memo and result. */
        public final List<String[]> answers = new ArrayList<String[]>();

        /**
         * The order, signed as the payment screens sign it.
         */
        public static String order(String tradeNo, String subject, String fee) throws Exception {
            // Fields are quoted name="value" pairs joined by &, and the subject also serves as the
            // body. For example, order("T1", "Coins", "1.00") ends with
            // out_trade_no="T1"&subject="Coins"&body="Coins"&total_fee="1.00".
            String orderInfo = "partner=\"2088000000000000\"&out_trade_no=\"" + tradeNo + "\"&subject=\"" + subject
                    + "\"&body=\"" + subject + "\"&total_fee=\"" + fee + "\"";
            // The RSA signature covers exactly orderInfo, before the sign fields are added. It is
            // Base64 text, so it is URL-encoded as UTF-8 to keep characters such as + and / intact
            // inside the quoted value.
            String sign = URLEncoder.encode(Rsa.sign(orderInfo, AlipayCashierServer.PRIVATE_KEY), "UTF-8");
            // The signature and its type go last, after all the signed fields.
            return orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
        }

        public void buy(String tradeNo, String subject, String fee) throws Exception {
            // Each pay call gets its own listener, and both outcomes are stored with a tag so a
            // test can tell them apart.
            new PayTask(this, new PayTask.OnPayListener() {
                @Override
                public void onPaySuccess(Context context, String resultStatus, String memo, String result) {
                    answers.add(new String[] { "success", resultStatus, memo, result });
                }

                @Override
                public void onPayFailed(Context context, String resultStatus, String memo, String result) {
                    answers.add(new String[] { "failed", resultStatus, memo, result });
                }
            }).pay(order(tradeNo, subject, fee));
        }

        /**
         * count is 1-based: awaitAnswer(2) waits until two answers have arrived and gives the
         * second.
         */
        public String[] awaitAnswer(final int count) {
            waitFor("answer " + count, new Callable<Boolean>() {
                public Boolean call() {
                    return answers.size() >= count;
                }
            });
            return answers.get(count - 1);
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is 15 seconds from the call.
        long end = System.currentTimeMillis() + 15000;
        try {
            // The condition is checked first, so a condition that is already true returns with no
            // idle or sleep.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws AssertionError, which is an Error, so the catch below lets it
                    // pass unchanged.
                    fail("no " + what);
                }
                // Runs the tasks queued on the main looper, so UI work posted by the code under
                // test happens between checks.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception from the condition, or from an interrupted sleep, fails the test as an
            // AssertionError with that cause.
            throw new AssertionError(e);
        }
    }

    /**
     * The cashier window the pay call opened, once it shows its first page.
     */
    public static MiniPayActivity openCashier(final Activity shop) {
        // get gives the activity of the controller that cashier built.
        return cashier(shop).get();
    }

    /**
     * The cashier window as openCashier gives it, with the controller of its life cycle.
     */
    public static ActivityController<MiniPayActivity> cashier(final Activity shop) {
        // A one-element array, so the anonymous Callable can hand the intent out.
        final Intent[] started = new Intent[1];
        waitFor("cashier window", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity takes the intent out of the recorded queue, so each call
                // finds the next window that the shop's application started.
                started[0] = shadowOf(shop.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // setup takes the window through create, start and resume with the captured intent.
        final ActivityController<MiniPayActivity> window = Robolectric.buildActivity(MiniPayActivity.class, started[0]).setup();
        waitFor("page", new Callable<Boolean>() {
            public Boolean call() {
                // The page counts as shown once the mini_layout view has a child.
                return page(window.get()).getChildCount() > 0;
            }
        });
        return window;
    }

    /**
     * Opens the cashier page's menu, its title's action, and chooses the item.
     */
    public static void menu(Activity window, String item) {
        ((ViewGroup) page(window).getChildAt(0)).getChildAt(0).performClick();
        // The list dialog must already be showing when choose runs.
        choose(item);
    }

    /**
     * Chooses the item of the list dialog on top.
     */
    public static void choose(String item) {
        // Only the most recent AlertDialog is looked at, so the list must be the last dialog
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item is matched by its exact text and clicked by its position in the list.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pays through the channel with a password, the agreement ticked.
     */
    public static void payWith(Activity window, String channel) {
        // In order: choose the channel, type the password into the field whose hint is "Payment
        // password", tick the first CustomCheckbox on the page and press Pay.
        find(page(window), RadioButton.class, channel).performClick();
        find(page(window), EditText.class, "Payment password").setText("112233");
        find(page(window), CustomCheckbox.class, null).performClick();
        find(page(window), Button.class, "Pay").performClick();
    }

    public static ViewGroup page(Activity window) {
        // mini_layout is looked up by name through ResourceIds, which needs the Environment
        // context to be set.
        return (ViewGroup) window.findViewById(ResourceIds.id("mini_layout"));
    }

    /**
     * The first view of the type below root whose text, or hint, is the text; any text when null.
     */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // A view matches when it is of the type and, if text is given, is a TextView whose text or
        // hint string equals that text. A null text matches the first view of the type.
        if (type.isInstance(root) && (text == null || (root instanceof TextView
                && (text.equals(((TextView) root).getText().toString())
                        || text.equals(String.valueOf(((TextView) root).getHint())))))) {
            return type.cast(root);
        }
        // Searches depth first with children in order, so the first match in layout order wins;
        // the loop runs only for a ViewGroup.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        // No match below root gives null, so a caller that clicks the result throws.
        return null;
    }
}
