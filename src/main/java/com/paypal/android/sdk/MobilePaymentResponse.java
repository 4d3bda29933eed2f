/*
 * A payment request carrying the access token, amount, currency code, description and intent.
 * remember is kept on the client and not sent, and dispatch reports by isSuccess.
 */
package com.paypal.android.sdk;

/** Pays with the logged-in user's PayPal account; the answer is the payment the server made. */
public final class MobilePaymentResponse extends PaymentResponse {

	private final boolean remember;

	public MobilePaymentResponse(String accessToken, String amount, String currencyCode,
			String shortDescription, String intent, boolean remember) {
		super("payment");
		this.remember = remember;
		param("access_token", accessToken);
		param("amount", amount);
		param("currency", currencyCode);
		param("description", shortDescription);
		param("intent", intent);
	}

	public boolean shouldRemember() {
		return remember;
	}

	@Override
	void dispatch(ResponseHandler handler) {
		if (isSuccess()) {
			handler.onSuccess(this);
		} else {
			handler.onFailure(this);
		}
	}
}
