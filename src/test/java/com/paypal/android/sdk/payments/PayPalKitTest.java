/*
 * Drives the PayPal kit's payment flow under Robolectric against the local PayPalServer, doing by
 * hand what a device would. It builds the services and activities whose start intents the shadows
 * record, binds the service's binder, and hands each finished screen's result back to its caller.
 * PayPalConfig.configuration is a shared static that the payer's onCreate reads, so a test changes
 * it before building a payer, and @After restores it. Results go back top down: confirm screen to
 * payment screen, then payment screen to payer. waitFor is how tests let time pass.
 */
package com.paypal.android.sdk.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.brisato.payment.gen.order.PayPalConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import stubs.server.PayPalServer;

/** The kit started as the payment screens start it, against the PayPal server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayPalKitTest {

	/** Starts the service and the payment screen as the payment screens do. */
	public static final class PayerActivity extends Activity {
		/**
		 * Integer.MIN_VALUE means no result has arrived yet, since it differs from RESULT_OK (-1),
		 * RESULT_CANCELED (0) and the 2 that assertInvalid expects.
		 */
		int resultCode = Integer.MIN_VALUE;
		Intent result;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The intent carries the configuration as it is at this moment, so a test must swap
			// PayPalConfig.configuration before setupActivity creates the payer; Robolectric only
			// records this start, and startPayment builds the service from that record.
			Intent intent = new Intent(this, PayPalService.class);
			intent.putExtra("com.paypal.android.sdk.paypalConfiguration", PayPalConfig.configuration);
			startService(intent);
		}

		void pay(String price, String currency) {
			// The price string goes straight into a BigDecimal, so "0.99" keeps scale 2 and the
			// first test reads back the amount "0.99"; an empty currency gives the unprocessable
			// payment of the invalid-extras test.
			PayPalPayment payment = new PayPalPayment(new BigDecimal(price), currency, "100 gold", "sale");
			Intent intent = new Intent(this, PaymentActivity.class);
			intent.putExtra("com.paypal.android.sdk.payment", payment);
			startActivityForResult(intent, 1);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The request code is ignored, so any result lands in these two fields.
			this.resultCode = resultCode;
			this.result = data;
		}
	}

	private final PayPalConfiguration shippedConfiguration = PayPalConfig.configuration;
	private String serverUrl;
	private PayerActivity payer;

	@Before
	public void startServer() throws Exception {
		serverUrl = PayPalServer.start();
		PayPalConfig.configuration = new PayPalConfiguration().environment(serverUrl)
				.clientId(PayPalConfig.CLIENT_ID);
	}

	@After
	public void stopServer() {
		PayPalConfig.configuration = shippedConfiguration;
		PayPalServer.stop();
	}

	@Test
	public void approvedPaymentAnswersOkWithTheServersPaymentId() throws Exception {
		// Only this call makes the server approve the login; the second test makes none, so its
		// payment is refused.
		PayPalServer.get().approve("player@mail.test");
		PaymentActivity payment = startPayment("0.99", "USD");
		PaymentConfirmActivity confirm = openConfirm(payment);
		// openConfirm returned only once this view had text, so the check does not race the
		// screen's loading.
		assertEquals("Pay Shanhai", confirm.merchantView.getText().toString());

		// The login fields carry the ids that the start command types into.
		((TextView) confirm.findViewById(confirm.getResources().getIdentifier("paypal_login", "id", confirm.getPackageName())))
				.setText("player@mail.test");
		((TextView) confirm.findViewById(confirm.getResources().getIdentifier("paypal_password", "id", confirm.getPackageName())))
				.setText("secret");
		confirm.confirmButton.performClick();
		waitFor(confirm::isFinishing);
		// The payment screen gets the confirm screen's result first; only then are its own result
		// code and intent read for the payer.
		returnResult(payment, confirm);
		returnResult(payer, payment);

		assertEquals(Activity.RESULT_OK, payer.resultCode);
		PaymentConfirmation confirmation = payer.result.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
		JSONObject response = confirmation.toJSONObject().getJSONObject("response");
		// Only the PAY- prefix of the server's id is checked.
		assertTrue(response.getString("id").startsWith("PAY-"));
		assertEquals("approved", response.getString("state"));
		assertEquals("0.99", confirmation.toJSONObject().getJSONObject("payment").getString("amount"));
	}

	@Test
	public void unapprovedPaymentShowsTheErrorAndBackCancels() {
		PaymentActivity payment = startPayment("5", "USD");
		PaymentConfirmActivity confirm = openConfirm(payment);
		confirm.loginView.setText("555 123 4567");
		confirm.passwordView.setText("1234");
		confirm.confirmButton.performClick();
		// Checked before any looper idling, so the button goes off within the click itself.
		assertFalse(confirm.confirmButton.isEnabled());
		// After the error shows, the checks below expect the screen still open with the button
		// enabled again for a retry.
		waitFor(() -> confirm.errorView.getText().length() > 0);

		assertTrue(confirm.errorView.getText().toString().contains("was not approved"));
		assertTrue(confirm.confirmButton.isEnabled());
		assertFalse(confirm.isFinishing());
		// A phone login is named in the default phone format; the token lives 840 s at most.
		SessionState session = payment.payPalService.getSessionState();
		assertEquals("(555) 123-4567", session.loginName);
		// An upper bound taken when the assertion runs, which is after the token was issued, so it
		// allows up to 840 s from issue plus the time elapsed since.
		assertTrue(session.accessToken.getExpiresAt() <= System.currentTimeMillis() + 840000);

		// Back on the confirm screen cancels the whole payment, which the payer sees after both
		// hand-backs.
		confirm.onBackPressed();
		returnResult(payment, confirm);
		returnResult(payer, payment);
		assertEquals(Activity.RESULT_CANCELED, payer.resultCode);
	}

	@Test
	public void invalidServiceOrExtrasAnswer2WithoutAskingTheServer() {
		// The service bound but never started has no configuration.
		payer = Robolectric.setupActivity(PayerActivity.class);
		PayPalService notStarted = Robolectric.buildService(PayPalService.class).create().get();
		// Registering this instance makes it the binder the payment screen gets when it binds.
		bindTo(notStarted);
		payer.pay("1", "USD");
		// The unstarted service is passed in because its deviceCheckStep is the one that must stay
		// null; the other cases read the service the payment screen holds.
		assertInvalid(open(payer, PaymentActivity.class), notStarted);

		// A configuration without a client id.
		PayPalConfig.configuration = new PayPalConfiguration().environment(serverUrl);
		// startPayment builds a fresh payer, whose onCreate picks up this configuration.
		assertInvalid(startPayment("1", "USD"), null);

		// A payment that is not processable: no currency.
		PayPalConfig.configuration = new PayPalConfiguration().environment(serverUrl).clientId(PayPalConfig.CLIENT_ID);
		// Same configuration as @Before sets, so only the empty currency makes this payment
		// invalid.
		assertInvalid(startPayment("1", ""), null);
	}

	@Test
	public void deviceCheckErrorShowsTheDialogThatRetriesOrCancels() {
		// A client id the server does not know, so the device check fails and the dialog shows
		// without any login.
		PayPalConfig.configuration = new PayPalConfiguration().environment(serverUrl).clientId("other-app");
		PaymentActivity payment = startPayment("1", "USD");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please log in again", shadowOf(first).getTitle().toString());
		assertEquals("Unknown client id", shadowOf(first).getMessage().toString());

		// The positive button retries; the same failure yields a new dialog object, so the wait
		// compares instances instead of testing for null.
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(payment.isFinishing());

		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the cancel posted; after it, no confirm screen may have been started for
		// result.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(payment).peekNextStartedActivityForResult());
		returnResult(payer, payment);
		assertEquals(Activity.RESULT_CANCELED, payer.resultCode);
	}

	@Test
	public void correlationIdIsMadeOnceAndKept() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String id = SdkRiskComponent.getApplicationCorrelationId(activity);
		assertTrue(id.length() > 0);
		// The risk manager was shut down after the first call: the second one reads the kept id.
		assertEquals(id, SdkRiskComponent.getApplicationCorrelationId(activity));
	}

	/**
	 * Idles first so the payment screen's posted work has run before the screen is checked for
	 * finishing with result code 2.
	 */
	private void assertInvalid(PaymentActivity payment, PayPalService service) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(payment.isFinishing());
		assertEquals(2, shadowOf(payment).getResultCode());
		// A deviceCheckStep still null is how these tests see that the server was never asked.
		assertNull((service != null ? service : payment.payPalService).deviceCheckStep);
	}

	/** The payer starts the service and the payment screen; the device creates both. */
	private PaymentActivity startPayment(String price, String currency) {
		// Cleared so getNextStartedService returns this payer's start, not one left by an earlier
		// payer in the same test.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		payer = Robolectric.setupActivity(PayerActivity.class);
		Intent started = shadowOf(payer).getNextStartedService();
		// startCommand hands the service its configuration; the binder is registered before pay so
		// the payment screen built by open binds to this instance.
		bindTo(Robolectric.buildService(PayPalService.class, started).create().startCommand(0, 1).get());
		payer.pay(price, currency);
		return open(payer, PaymentActivity.class);
	}

	/** Waits for the device check and the progress second, then opens the confirm screen. */
	private PaymentConfirmActivity openConfirm(PaymentActivity payment) {
		// peek leaves the start record in place for open to take.
		waitFor(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);
		PaymentConfirmActivity confirm = open(payment, PaymentConfirmActivity.class);
		TextView merchant = confirm.merchantView;
		waitFor(() -> merchant.getText().length() > 0);
		return confirm;
	}

	private static void bindTo(PayPalService service) {
		Application app = RuntimeEnvironment.getApplication();
		// Registered on the application shadow, so bindService for this component from any
		// activity gets this binder, the latest registration replacing an earlier one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PayPalService.class),
				service.onBind(null));
	}

	private static <T extends Activity> T open(Activity caller, Class<T> type) {
		// Takes the caller's next start-for-result record, so each call consumes one, and runs the
		// new activity through create, start and resume.
		return Robolectric.buildActivity(type, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
	}

	private static void returnResult(Activity caller, Activity callee) {
		// callee.getIntent() is the intent the caller started with, which Robolectric matches to
		// the start record to find the request code.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	private static void waitFor(BooleanSupplier condition) {
		// A wall-clock limit: server answers come from other threads in real time, so the loop
		// both idles the main looper and sleeps 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
