/*
 * Shows a progress bar, binds to PayPalService and waits until a step calls
 * proceedToNextActivityStep. That call opens PaymentConfirmActivity with this activity's extras,
 * and the confirm screen's result code and data are returned unchanged to the app.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import java.util.Date;
import java.util.Timer;

/**
 * Pays a PayPalPayment (extra EXTRA_PAYMENT) through the started PayPalService. Results:
 * RESULT_OK with a PaymentConfirmation (extra EXTRA_RESULT_CONFIRMATION), RESULT_CANCELED, or 2
 * when the service or the extras are invalid.
 */
public final class PaymentActivity extends Activity {

	static final String TAG = PaymentActivity.class.getSimpleName();
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

	PayPalService payPalService;
	Date progressEndTime;
	Timer delayTimer;
	private PayPalServiceConnection connection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner is the only content while the service connects and the first step runs.
		setContentView(new ProgressBar(this));
		connection = new PayPalServiceConnection(this);
		// BIND_AUTO_CREATE creates the service if it is not running yet; PayPalServiceConnection
		// receives it when the bind completes.
		bindService(new Intent(this, PayPalService.class), connection, Context.BIND_AUTO_CREATE);
	}

	PaymentStep paymentStep() {
		// Each call returns a new step bound to this activity.
		return new PaymentDelayStep(this);
	}

	/** Opens the confirm screen; callable from any thread. */
	void proceedToNextActivityStep() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Once the activity is finishing, for example after a cancel, the confirm screen
				// is not opened.
				if (!isFinishing()) {
					Intent intent = new Intent(PaymentActivity.this, PaymentConfirmActivity.class);
					// All extras are copied, so the confirm screen reads the same EXTRA_PAYMENT.
					intent.putExtras(getIntent());
					startActivityForResult(intent, 1);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The confirm screen's result is passed on unchanged: RESULT_OK with the confirmation
		// passes through as it is, and back there gives RESULT_CANCELED here.
		setResult(resultCode, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (delayTimer != null) {
			// Cancelling the timer keeps a delayed task from firing after the activity is gone.
			delayTimer.cancel();
		}
		unbindService(connection);
		super.onDestroy();
	}
}
