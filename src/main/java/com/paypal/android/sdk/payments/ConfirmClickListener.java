package com.paypal.android.sdk.payments;

import android.view.View;

/**
 * Listener class that disables the clicked view and submits the payment.
 *
 */
final class ConfirmClickListener implements View.OnClickListener {
	
	private PaymentConfirmActivity activity;
	
	ConfirmClickListener(PaymentConfirmActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Disabled before submitting, so a second tap cannot submit the payment twice.
		v.setEnabled(false);
		activity.submitPayment();
	}
	
}
