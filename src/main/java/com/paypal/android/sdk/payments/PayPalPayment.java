/*
 * Holds what the kit is asked to pay and carries it through a Parcel, with the amount as a string.
 * isProcessable decides whether the payment can be sent, and PayPalService.pay and
 * PaymentConfirmation read the package-visible fields directly.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Currency;

/** What PaymentActivity is asked to pay: amount, currency, description and intent ("sale"). */
public final class PayPalPayment implements Parcelable {

	final BigDecimal amount;
	final String currencyCode;
	final String shortDescription;
	final String intent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String intent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.intent = intent;
	}

	/** True for a positive amount in a known currency, with a description. */
	final boolean isProcessable() {
		try {
			// Currency.getInstance throws for an unknown code and for a null one, and both
			// exceptions are RuntimeExceptions.
			Currency.getInstance(currencyCode);
		} catch (RuntimeException e) {
			return false;
		}
		// signum() > 0 rejects both zero and negative amounts: "0.00" fails, and "0.01" passes if
		// the description is not empty.
		return amount != null && amount.signum() > 0 && !TextUtils.isEmpty(shortDescription);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// toPlainString avoids exponent notation and keeps the scale, so 1.50 is written as "1.50"
		// and read back as the same BigDecimal.
		dest.writeString(amount == null ? null : amount.toPlainString());
		dest.writeString(currencyCode);
		dest.writeString(shortDescription);
		dest.writeString(intent);
	}

	public static final Parcelable.Creator<PayPalPayment> CREATOR = new Parcelable.Creator<PayPalPayment>() {
		@Override
		public PayPalPayment createFromParcel(Parcel source) {
			// Amount is read first; the three other reads run as arguments from left to right,
			// which matches the write order of currency, description, intent.
			String amount = source.readString();
			return new PayPalPayment(amount == null ? null : new BigDecimal(amount), source.readString(),
					source.readString(), source.readString());
		}

		@Override
		public PayPalPayment[] newArray(int size) {
			return new PayPalPayment[size];
		}
	};
}
