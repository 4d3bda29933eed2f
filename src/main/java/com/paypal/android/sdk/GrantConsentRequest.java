/*
 * Builds one JSONObject with the card's payer id, token id, last digits, type, expiry and
 * validity. toJSONObject returns that same object, so any change to it stays with the request.
 */
package com.paypal.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** A stored card that the user consented to pay with again. */
public final class GrantConsentRequest {

	private final JSONObject card = new JSONObject();

	public GrantConsentRequest(String payerId, String tokenId, String lastDigits, String cardType,
			int expiryMonth, int expiryYear, String validUntil) {
		try {
			card.put("payer_id", payerId).put("token_id", tokenId).put("last_digits", lastDigits)
					.put("card_type", cardType).put("expire_month", expiryMonth)
					.put("expire_year", expiryYear).put("valid_until", validUntil);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	JSONObject toJSONObject() {
		return card;
	}
}
