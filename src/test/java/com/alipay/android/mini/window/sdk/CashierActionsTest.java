package com.alipay.android.mini.window.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.android.app.pay.CashierTestSupport;
import com.alipay.android.mini.widget.CustomCheckbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import common.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class CashierActionsTest extends CashierTestSupport {

    @Test
    public void theMenuDialsTheAlertExplainsAndTheBankPickedGoesWithThePayAndIsOfferedNextTime() throws Exception {
        shop.buy("T500", "Coins", "1.00");
        MiniPayActivity window = openCashier(shop);
        menu(window, "Customer service");
        Intent dial = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95188", dial.getDataString());

        find(page(window), TextView.class, "What is the payment password?").performClick();
        assertEquals("The six digits you chose for paying, not your login password",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        find(page(window), TextView.class, "Choose a bank").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a bank", shadowOf(picker).getTitle());
        assertArrayEquals(new CharSequence[] { "ICBC", "CCB" }, shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        payByCard(window);
        assertEquals("out_trade_no=\"T500\"&channel=\"card\"&bank=\"ccb\"&success=\"false\"", shop.awaitAnswer(1)[3]);

        shop.buy("T501", "Coins", "1.00");
        window = openCashier(shop);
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
        waitFor("focus", () -> password.hasFocus());

        find(page(window), TextView.class, "Read the payment terms").performClick();
        waitFor("terms", () -> find(page(window), TextView.class, "Back") != null);
        assertNull(find(page(window), Button.class, "Pay"));
        assertFalse(password.hasFocus());

        window.onBackPressed();
        waitFor("cashier page", () -> find(page(window), Button.class, "Pay") != null);
        assertTrue(password.hasFocus());
        assertEquals(0, shop.answers.size());
    }

    @Test
    public void fullScreenAsksForThePageAgainAndShowsItFillingTheWindow() throws Exception {
        shop.buy("T610", "Coins", "1.00");
        final MiniPayActivity window = openCashier(shop);
        final ViewGroup first = (ViewGroup) page(window).getChildAt(0);

        menu(window, "Full screen");
        waitFor("full page", () -> page(window).getChildAt(0) != first && page(window).getChildCount() == 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page(window).getChildAt(0).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.findViewById(ResourceIds.id("mini_root")).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getWindow().getAttributes().height);
        find(page(window), TextView.class, "Cancel").performClick();
        assertEquals("6001", shop.awaitAnswer(1)[1]);
    }
}
