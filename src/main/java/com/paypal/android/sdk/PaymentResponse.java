/*
 * Reads the payment the server made out of the reply that ServerResponse holds. Each getter gives
 * null when its field is missing, as it is before any answer and after a failed attempt, because
 * the reply is then an empty object.
 */
package com.paypal.android.sdk;

/** A payment request; the answer is the payment the server made. */
public abstract class PaymentResponse extends ServerResponse {

	PaymentResponse(String path) {
		super(path);
	}

	public final String getPaymentId() {
		return getReply().optString("id", null);
	}

	public final String getState() {
		return getReply().optString("state", null);
	}

	public final String getCreateTime() {
		return getReply().optString("create_time", null);
	}

	public final String getTransactionId() {
		return getReply().optString("transaction_id", null);
	}

	public final String getIntent() {
		return getReply().optString("intent", null);
	}
}
