/*
 * Dialog button handler that, on any button press, starts the device check again for the
 * activity's payment step, passing true to checkDevice.
 */
package com.paypal.android.sdk.payments;

import android.content.DialogInterface;

/**
 * Listener class to handle dialog button click events.
 *
 */
final class DialogClickHandler implements DialogInterface.OnClickListener {
	
	private PaymentActivity activity;
	
	DialogClickHandler(PaymentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.payPalService.checkDevice(this.activity.paymentStep(), true);
	}

}
