/*
 * Runs whole payments through the cashier window against the stub cashier server. Each test places
 * an order with shop.buy and opens the cashier with openCashier. It then works the controls found
 * on the page and reads the answer that shop.awaitAnswer returns: a status word, a result code, a
 * memo and, when present, the result string built from the order. The shop, the helpers and the
 * answers list come from CashierTestSupport and are shared by every test here.
 */
package com.alipay.android.app.pay;

import static com.alipay.android.app.pay.CashierTestSupport.find;
import static com.alipay.android.app.pay.CashierTestSupport.openCashier;
import static com.alipay.android.app.pay.CashierTestSupport.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.android.mini.widget.CustomCheckbox;
import com.alipay.android.mini.window.sdk.MiniPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AlipayCashierServer;

@RunWith(RobolectricTestRunner.class)
public class PayTaskTest extends CashierTestSupport {

    @Test
    public void payShowsTheCashierPageBuiltFromTheOrderAndItsCancelLinkEndsWith6001() throws Exception {
        // The title and amount given to the order come back as page texts, which is how the finds
        // below locate the controls.
        shop.buy("T100", "Game coins", "6.00");
        MiniPayActivity window = openCashier(shop);

        assertNotNull(find(page(window), TextView.class, "Game coins"));
        TextView amount = find(page(window), TextView.class, "Amount: 6.00");
        assertEquals(0xFFC62828, amount.getCurrentTextColor());
        RadioGroup channels = find(page(window), RadioGroup.class, null);
        assertEquals(2, channels.getChildCount());
        assertEquals("Bank card", ((RadioButton) channels.getChildAt(1)).getText().toString());
        assertNotNull(find(page(window), EditText.class, "Payment password"));
        assertNotNull(find(page(window), CustomCheckbox.class, null));
        assertNotNull(find(page(window), Button.class, "Pay"));
        // The first child of the page's first child must carry a plain ColorDrawable background,
        // or the cast throws before the colour is compared.
        assertEquals(0xFF1E88E5, ((ColorDrawable) ((android.view.ViewGroup) page(window).getChildAt(0)).getChildAt(0)
                .getBackground()).getColor());

        find(page(window), TextView.class, "Cancel").performClick();

        // The argument is the ordinal of the answer within this test; the later tests pass 2 and 3
        // for the second and third answers.
        String[] answer = shop.awaitAnswer(1);
        assertEquals("failed", answer[0]);
        assertEquals("6001", answer[1]);
        assertEquals("Payment cancelled", answer[2]);
        // Cancel both answers the shop and finishes the window.
        assertTrue(window.isFinishing());
    }

    @Test
    public void submitSendsTheControlsAndAnUnpaidOrderEndsWith4000() throws Exception {
        shop.buy("T200", "Sword", "1.50");
        MiniPayActivity window = openCashier(shop);
        Button pay = find(page(window), Button.class, "Pay");

        pay.performClick(); // the agreement is not ticked: nothing is sent
        // The refused click leaves only this toast behind; nothing reaches the server or the shop.
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
        find(page(window), RadioButton.class, "Bank card").performClick();
        find(page(window), CustomCheckbox.class, null).performClick();
        pay.performClick(); // no password: the server answers with the page and its error
        // The Pay request went to the server, so the rebuilt page arrives asynchronously and is
        // polled for; an error page is not a result, so the shop still has no answer.
        CashierTestSupport.waitFor("error page", () -> find(page(window), TextView.class,
                "Choose how to pay and enter your payment password") != null);
        assertEquals(0, shop.answers.size());

        // With the password filled in, the server settles the unpaid order as failed and echoes
        // the order number, channel card and success false in the result string.
        payWith(window, "Bank card");

        assertArrayEquals(new String[] { "failed", "4000", "Payment failed",
                "out_trade_no=\"T200\"&channel=\"card\"&success=\"false\"" }, shop.awaitAnswer(1));
    }

    @Test
    public void anOrderATestMarkedPaidEndsWith9000() throws Exception {
        // Marking the order on the stub server before it is paid makes the answer 9000 with an
        // empty memo.
        AlipayCashierServer.markPaid("T300");
        shop.buy("T300", "Shield", "3.00");
        MiniPayActivity window = openCashier(shop);

        payWith(window, "Balance");

        assertArrayEquals(new String[] { "success", "9000", "",
                "out_trade_no=\"T300\"&channel=\"balance\"&success=\"true\"" }, shop.awaitAnswer(1));
    }

    @Test
    public void aRepeatedPayOfAWaitingOrderAnswers4000AndBackEndsTheFirstWith6001() throws Exception {
        shop.buy("T400", "Bow", "2.00");
        MiniPayActivity window = openCashier(shop);

        // Paying the same order number while the cashier still shows it is answered at once with
        // 4000.
        shop.buy("T400", "Bow", "2.00");
        assertEquals("4000", shop.awaitAnswer(1)[1]);
        shop.buy("T400", "Bow", "2.00"); // the first still waits, so a third pay is turned away too
        assertEquals("4000", shop.awaitAnswer(2)[1]);
        // Exactly two answers show that the turned-away pays did not end the first, waiting one.
        assertEquals(2, shop.answers.size());

        // Back on the still-open first window cancels it, which gives the third answer 6001.
        window.onBackPressed();
        assertEquals("6001", shop.awaitAnswer(3)[1]);
    }
}
