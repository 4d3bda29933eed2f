/*
 * A subclass names its activity. checkExtra logs each failed check under PaymentActivity.TAG, and
 * hasValidServiceExtras checks the service configuration and logs it when it is invalid.
 */
package com.paypal.android.sdk.payments;

import android.content.Intent;
import android.util.Log;

/** Checks the extras that a kit activity was started with, and the service's configuration. */
abstract class IntentExtrasValidator {

	private final Intent intent;
	private final PayPalConfiguration config;

	IntentExtrasValidator(Intent intent, PayPalConfiguration config) {
		this.intent = intent;
		this.config = config;
	}

	protected abstract String getActivityName();

	final Intent getIntent() {
		return intent;
	}

	/** Logs which extra is invalid. */
	final void checkExtra(boolean isValid, String extraName) {
		if (!isValid) {
			// Logs, for example, "<activity>: PayPalService.EXTRA_PAYPAL_CONFIGURATION is
			// invalid."; this only logs and does not stop anything.
			Log.e(PaymentActivity.TAG, getActivityName() + ": " + extraName + " is invalid.");
		}
	}

	/** The configuration needs an environment and a client id. */
	final boolean hasValidServiceExtras() {
		// config must not be null here, because it is dereferenced.
		boolean isValid = config.isValid();
		checkExtra(isValid, "PayPalService.EXTRA_PAYPAL_CONFIGURATION");
		return isValid;
	}
}
