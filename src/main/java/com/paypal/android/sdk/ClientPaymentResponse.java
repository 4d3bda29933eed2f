/*
 * A PaymentResponse of kind card-payment. Its getters read fields of the reply, giving null, false
 * or 0 when a field is absent. dispatch sends it to onSuccess or onFailure according to isSuccess.
 */
package com.paypal.android.sdk;

/** A payment made with a card; its fields are read from the server's answer. */
public final class ClientPaymentResponse extends PaymentResponse {

	ClientPaymentResponse() {
		super("card-payment");
	}

	public String getCardNumber() {
		return getReply().optString("card_number", null);
	}

	public boolean shouldRemember() {
		return getReply().optBoolean("remember");
	}

	public String getPayerId() {
		return getReply().optString("payer_id", null);
	}

	public String getCardType() {
		return getReply().optString("card_type", null);
	}

	public int getExpiryMonth() {
		return getReply().optInt("expire_month");
	}

	public int getExpiryYear() {
		return getReply().optInt("expire_year");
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
