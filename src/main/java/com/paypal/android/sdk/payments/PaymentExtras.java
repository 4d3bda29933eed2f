/*
 * Wraps a PaymentActivity intent and reads the PayPalPayment parcelled under EXTRA_PAYMENT again
 * on every call.
 */
package com.paypal.android.sdk.payments;

import android.content.Intent;

/** Reads the payment extra of a PaymentActivity intent. */
final class PaymentExtras {

	private final Intent intent;

	PaymentExtras(Intent intent) {
		this.intent = intent;
	}

	PayPalPayment getPayment() {
		return intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
	}
}
