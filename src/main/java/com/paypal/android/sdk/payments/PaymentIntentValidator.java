/*
 * Validator for PaymentActivity intents that adds a payment check to the inherited extras checks.
 */
package com.paypal.android.sdk.payments;

import android.content.Intent;

/**
 * Ensures that the payment intent extras are valid.
 *
 */
final class PaymentIntentValidator extends IntentExtrasValidator {

	PaymentIntentValidator(Intent intent, PayPalConfiguration config) {
		super(intent, config);
	}
	
	@Override
	protected final String getActivityName() {
		return PaymentActivity.class.getSimpleName();
	}
	
	final boolean hasValidPayment() {
		PaymentExtras extra = new PaymentExtras(getIntent());
		// Valid only when a payment extra exists and is processable; the result is passed to
		// checkExtra along with the extra's name.
		boolean isValid = extra.getPayment() != null && extra.getPayment().isProcessable();
		checkExtra(isValid, "PaymentActivity.EXTRA_PAYMENT");
		return isValid;
	}
}
