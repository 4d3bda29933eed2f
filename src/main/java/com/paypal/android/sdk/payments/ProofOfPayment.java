/*
 * Builds one JSON object with the payment's id, state, creation time, transaction id and intent
 * when the object is constructed, then hands out that same object.
 */
package com.paypal.android.sdk.payments;

import org.json.JSONException;
import org.json.JSONObject;

/** The payment that the PayPal server made, as it answered it. */
final class ProofOfPayment {

	private final JSONObject response = new JSONObject();

	ProofOfPayment(String state, String paymentId, String createTime, String transactionId, String intent) {
		try {
			response.put("id", paymentId).put("state", state).put("create_time", createTime)
					.put("transaction_id", transactionId).put("intent", intent);
		} catch (JSONException e) {
			// A JSONException from put is rethrown unchecked, so callers need no try.
			throw new IllegalArgumentException(e);
		}
	}

	JSONObject toJSONObject() {
		// Returns the live object, so a caller's changes show up in later calls.
		return response;
	}
}
