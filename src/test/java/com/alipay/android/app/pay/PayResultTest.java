/*
 * Robolectric unit tests that run without the cashier window. They cover reading values from a
 * result string with PayTask.getValue, the rules for ending sessions in ServiceRegistry and
 * PayTransaction, the 4000 status of an interrupted PayUtils.runPay, and RSA signing checked
 * against AlipayCashierServer's public key.
 */
package com.alipay.android.app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alipay.android.app.PayUtils;
import com.alipay.android.app.encrypt.Rsa;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import environment.Environment;
import stubs.server.AlipayCashierServer;
import transaction.PayTransaction;
import transaction.ServiceRegistry;

@RunWith(RobolectricTestRunner.class)
public class PayResultTest {

    @Before
    public void setUp() {
        // The code under test reaches the context through Environment, so the Robolectric
        // application is set before each test.
        Environment.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theResultStringIsReadByKeyAndTheResultMayHoldBraces() {
        // The result value holds braces of its own, so getValue must read up to the closing brace
        // of its field and not stop at the first one.
        String result = "resultStatus={9000};memo={};result={a={b}&c}";
        assertEquals("9000", PayTask.getValue(result, "resultStatus"));
        assertEquals("", PayTask.getValue(result, "memo"));
        assertEquals("a={b}&c", PayTask.getValue(result, "result"));
        // A missing key gives the empty string, not null.
        assertEquals("", PayTask.getValue("resultStatus={4000}", "result"));
    }

    @Test
    public void aSessionEndsWithItsCodeAndMemoOrAsCancelledAndAKeyHoldsOneSession() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        // The registry is one per process and outlives the test, so release at the end removes the
        // sessions these checks make.
        PayTransaction returned = registry.createSession(-1);
        // A second session under a key that is taken is refused with null.
        assertNull(registry.createSession(-1));
        returned.returnData("4000", "x");
        // This comes after the session has ended, so it leaves the 4000 result in place.
        returned.returnData("9000", "late");
        assertEquals("resultStatus={4000};memo={Payment failed};result={x}", returned.getWaiter().getResult());

        PayTransaction left = registry.createSession(-2);
        left.exit();
        assertEquals("resultStatus={6001};memo={Payment cancelled};result={}", left.getWaiter().getResult());
        // Both sessions have ended, so release drops both.
        registry.release();
        assertTrue(!registry.hasSession(-1) && !registry.hasSession(-2));
    }

    @Test
    public void aPayCallInterruptedWhileItWaitsEndsWith4000() {
        Thread.currentThread().interrupt(); // as a cancelled background task is
        // With the interrupt flag set, runPay reports status 4000 instead of throwing.
        assertEquals("4000", PayTask.getValue(PayUtils.runPay("out_trade_no=\"T950\""), "resultStatus"));
    }

    @Test
    public void rsaSignsWithThePrivateKeyAndGivesNullForABadKey() throws Exception {
        String signed = Rsa.sign("out_trade_no=\"1\"", AlipayCashierServer.PRIVATE_KEY);
        // The signature is checked separately with the JDK: SHA1withRSA over the same UTF-8 bytes,
        // with the public key decoded from Base64 X.509 form.
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(AlipayCashierServer.PUBLIC_KEY, Base64.DEFAULT))));
        check.update("out_trade_no=\"1\"".getBytes("UTF-8"));
        assertTrue(check.verify(Base64.decode(signed, Base64.DEFAULT)));
        // A key that cannot be used makes sign give null instead of an exception.
        assertNull(Rsa.sign("x", ""));
    }
}
