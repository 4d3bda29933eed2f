/*
 * Binding returns the service object itself, so a screen casts the IBinder it receives and calls
 * the service's methods directly.
 */
package com.paypal.android.sdk.payments;

import android.os.Binder;

/** What binding to PayPalService gives: the service itself (it runs in the app's process). */
final class PayPalServiceBinder extends Binder {

	private final PayPalService service;

	PayPalServiceBinder(PayPalService service) {
		this.service = service;
	}

	PayPalService getService() {
		return service;
	}
}
