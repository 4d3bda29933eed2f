/*
 * Holds the one phone pattern the kit uses; PayPalService passes it to Phone.format when it shows
 * a phone login name.
 */
package com.paypal.android.sdk;

/** Patterns for showing phone numbers; '#' stands for a digit. */
public final class PhoneFormats {

	private static final String DEFAULT = "(###) ###-####";

	private PhoneFormats() {
	}

	public static String getDefault() {
		return DEFAULT;
	}
}
