/*
 * Holds the environment and client id, set through chained setters, and carries them through a
 * Parcel in a fixed order. getServerUrl turns the environment into the base URL that PayPalService
 * gives RequestExecutor, and isValid gates that step.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The app's PayPal settings, handed to PayPalService: the environment (the PayPal server to use)
 * and the app's client id.
 */
public final class PayPalConfiguration implements Parcelable {

	/** PayPal's own server. Any other environment is taken as the base URL of a server. */
	public static final String ENVIRONMENT_PRODUCTION = "live";
	private static final String PRODUCTION_URL = "https://api.paypal.com/";

	/**
	 * New configurations start on production, so leaving the environment unset does not fail
	 * isValid.
	 */
	private String environment = ENVIRONMENT_PRODUCTION;
	private String clientId;

	public PayPalConfiguration() {
	}

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public String getEnvironmentName() {
		return environment;
	}

	public String getClientId() {
		return clientId;
	}

	final String getServerUrl() {
		// "live" maps to PRODUCTION_URL, and any other value is returned unchanged as the URL;
		// RequestExecutor.setServerUrl later adds a missing trailing slash.
		return ENVIRONMENT_PRODUCTION.equals(environment) ? PRODUCTION_URL : environment;
	}

	final boolean isValid() {
		// TextUtils.isEmpty is true for both null and "", so each field needs at least one
		// character.
		return !TextUtils.isEmpty(environment) && !TextUtils.isEmpty(clientId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel: environment first, then
		// client id.
		dest.writeString(environment);
		dest.writeString(clientId);
	}

	public static final Parcelable.Creator<PayPalConfiguration> CREATOR = new Parcelable.Creator<PayPalConfiguration>() {
		@Override
		public PayPalConfiguration createFromParcel(Parcel source) {
			// The arguments are evaluated left to right, so environment is read before clientId. A
			// null written for either is read back as null and makes isValid false.
			return new PayPalConfiguration().environment(source.readString()).clientId(source.readString());
		}

		@Override
		public PayPalConfiguration[] newArray(int size) {
			return new PayPalConfiguration[size];
		}
	};
}
