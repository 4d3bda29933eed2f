/*
 * Keeps only the digits of a phone number and lays them into a display pattern on demand.
 */
package com.paypal.android.sdk;

/** A phone number, kept as its digits. */
public final class Phone {

	private final String digits;

	public Phone(String number) {
		// Every non-digit is dropped, so "(12) 3-4" keeps "1234", and a number with no digits
		// keeps "".
		this.digits = number.replaceAll("[^0-9]", "");
	}

	public String getNumber() {
		return digits;
	}

	/** Puts the digits into the '#' places of the pattern; digits left over follow it. */
	public String format(String pattern) {
		StringBuilder out = new StringBuilder();
		int next = 0;
		// The loop stops once the digits run out, so the pattern's trailing characters are cut
		// off: digits "12345" in "(###) ###-####" give "(123) 45". With 12 digits the pattern
		// fills as "(123) 456-7890" and the substring below appends "12".
		for (int i = 0; i < pattern.length() && next < digits.length(); i++) {
			char c = pattern.charAt(i);
			out.append(c == '#' ? digits.charAt(next++) : c);
		}
		return out.append(digits.substring(next)).toString();
	}
}
