/*
 * Sends a card's number, type and expiry with the device token, callback id and payer id. On reply
 * it keeps the server's id as tokenId, and the other getters read the reply's fields.
 */
package com.paypal.android.sdk;

import org.json.JSONObject;

/** Stores a card with the server for later payments; the answer is the card's token. */
public final class ConsentCodeResponse extends ServerResponse {

	private final String payerId;
	public String tokenId;

	ConsentCodeResponse(String deviceToken, String callbackId, String payerId, String cardNumber,
			String cardType, int expiryMonth, int expiryYear) {
		super("tokenize");
		// The payer id is kept from the constructor, so getPayerId does not depend on the reply.
		this.payerId = payerId;
		param("device_token", deviceToken);
		param("callback_id", callbackId);
		param("payer_id", payerId);
		param("number", cardNumber);
		param("type", cardType);
		param("expire_month", expiryMonth);
		param("expire_year", expiryYear);
	}

	@Override
	void parse(JSONObject reply) {
		// optString gives an empty string, not null, when the reply has no id.
		tokenId = reply.optString("id");
	}

	public String getPayerId() {
		return payerId;
	}

	public String getLastDigits() {
		return getReply().optString("number", null);
	}

	public String getCardType() {
		return getReply().optString("type", null);
	}

	public int getExpiryMonth() {
		return getReply().optInt("expire_month");
	}

	public int getExpiryYear() {
		return getReply().optInt("expire_year");
	}

	public String getValidUntil() {
		return getReply().optString("valid_until", null);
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
