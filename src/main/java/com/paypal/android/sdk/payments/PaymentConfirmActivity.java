/*
 * Builds its form in code, binds to PayPalService, and enables Pay only once the service is
 * connected. A connected service also gets this screen's ResultListener and a request for the app
 * metadata. submitPayment logs in, and the login step's proceedAfterDelay pays. onComplete
 * finishes with RESULT_OK only after a proof of payment has arrived, and errors are shown in
 * errorView with Pay enabled again.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the payment, takes the PayPal user's login and pays on confirm. Answers RESULT_OK with
 * the PaymentConfirmation once the server made the payment; back cancels.
 */
public final class PaymentConfirmActivity extends Activity {

	private PayPalService payPalService;
	private PayPalPayment payment;
	/**
	 * onProofOfPayment sets this; onComplete ends the screen only once it is set.
	 */
	private ProofOfPayment proofOfPayment;
	TextView merchantView;
	EditText loginView;
	EditText passwordView;
	Button confirmButton;
	TextView errorView;

	private final ResultListener listener = new ResultListener() {
		@Override
		public void onMerchantName(String merchantName) {
			merchantView.setText("Pay " + merchantName);
		}

		@Override
		public void onProofOfPayment(ProofOfPayment proof) {
			proofOfPayment = proof;
		}

		@Override
		public void onComplete() {
			// Without a proof, onComplete leaves the screen open.
			if (proofOfPayment != null) {
				Intent data = new Intent();
				data.putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(
						payPalService.config.getEnvironmentName(), payment, proofOfPayment));
				setResult(RESULT_OK, data);
				finish();
			}
		}

		@Override
		public void onError(StepError error) {
			errorView.setText(error.message);
			// Pay is enabled again so that the user can correct the login and retry.
			confirmButton.setEnabled(true);
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			payPalService = ((PayPalServiceBinder) service).getService();
			// Any earlier listener in the service is replaced, so payment results come to this
			// screen.
			payPalService.resultListener = listener;
			payPalService.fetchAppMetadata();
			// Pay is enabled only now, because submitPayment dereferences payPalService.
			confirmButton.setEnabled(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			payPalService = null;
			// Pay is disabled again while no service is connected.
			confirmButton.setEnabled(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The payment comes from the extras that PaymentActivity copied; its amount must not be
		// null, because the amount view reads it.
		payment = new PaymentExtras(getIntent()).getPayment();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		merchantView = new TextView(this);
		layout.addView(merchantView);
		TextView amountView = new TextView(this);
		amountView.setText(payment.amount.toPlainString() + " " + payment.currencyCode + "  "
				+ payment.shortDescription);
		layout.addView(amountView);
		loginView = new EditText(this);
		loginView.setId(getResources().getIdentifier("paypal_login", "id", getPackageName()));
		loginView.setHint("Email or phone");
		layout.addView(loginView);
		passwordView = new EditText(this);
		passwordView.setId(getResources().getIdentifier("paypal_password", "id", getPackageName()));
		passwordView.setHint("Password or PIN");
		// Masks the typed password or PIN.
		passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(passwordView);
		confirmButton = new Button(this);
		confirmButton.setText("Pay");
		// Pay stays disabled until onServiceConnected.
		confirmButton.setEnabled(false);
		confirmButton.setOnClickListener(new ConfirmClickListener(this));
		layout.addView(confirmButton);
		errorView = new TextView(this);
		layout.addView(errorView);
		setContentView(layout);
		bindService(new Intent(this, PayPalService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/** Logs the user in, then pays; an error of either step is shown and confirm is enabled again. */
	void submitPayment() {
		errorView.setText("");
		// Only the login name is trimmed: " a@b " is sent as "a@b", while the secret is sent
		// exactly as typed.
		payPalService.login(loginView.getText().toString().trim(), passwordView.getText().toString(),
				new PaymentStep() {
					@Override
					public void proceedAfterDelay() {
						// Runs once the login step proceeds, and sends the payment with the access
						// token that the login stored.
						payPalService.pay(payment);
					}

					@Override
					public void onError(StepError error) {
						// Login errors go to the same handler as payment errors, so both appear in
						// errorView.
						listener.onError(error);
					}
				});
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}
}
