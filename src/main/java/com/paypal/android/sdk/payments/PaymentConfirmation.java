/*
 * Holds the result as one JSON object: the environment, the payment that was asked for, and the
 * server's proof under "response". It travels through a Parcel as that object's string and is
 * parsed back on the other side.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PaymentActivity's result on RESULT_OK: the environment, the payment asked for, and in
 * "response" the payment the server made (its "id", "state", ...).
 */
public final class PaymentConfirmation implements Parcelable {

	private final JSONObject json;

	PaymentConfirmation(String environment, PayPalPayment payment, ProofOfPayment proof) {
		try {
			// For example {"environment":"live","payment":{"amount":"1.50",...},"response":{...}};
			// the amount is a plain string so that its scale is kept.
			json = new JSONObject().put("environment", environment)
					.put("payment", new JSONObject().put("amount", payment.amount.toPlainString())
							.put("currency_code", payment.currencyCode)
							.put("short_description", payment.shortDescription)
							.put("intent", payment.intent))
					.put("response", proof.toJSONObject());
		} catch (JSONException e) {
			// A JSONException is rethrown unchecked, so the constructor declares none.
			throw new IllegalArgumentException(e);
		}
	}

	private PaymentConfirmation(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJSONObject() {
		// Returns the held object itself, so changes to it also change this confirmation.
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object is written as one string; createFromParcel parses it back.
		dest.writeString(json.toString());
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		@Override
		public PaymentConfirmation createFromParcel(Parcel source) {
			try {
				return new PaymentConfirmation(new JSONObject(source.readString()));
			} catch (JSONException e) {
				// A string that does not parse fails the unparceling with an
				// IllegalArgumentException.
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
