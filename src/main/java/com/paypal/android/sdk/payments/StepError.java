package com.paypal.android.sdk.payments;

import java.net.HttpURLConnection;

/**
 * Holds error details for an individual step.
 *
 */
final class StepError {
	
	String message;
	/**
	 * Boxed so that a missing HTTP status can be held as null.
	 */
	Integer statusCode;
	
	/**
	 * Creates a StepError.
	 * @param service Reference to the PayPalService (not used).
	 * @param message A user displayable message.
	 * @param statusCode The HTTP status code of the failed request, may be null.
	 */
	StepError(PayPalService service, String message, Integer statusCode) {
		this.message = message;
		this.statusCode = statusCode;
	}

	/**
	 * Inquires whether the user's authentication is still valid
	 * @return TRUE if the HTTP status code was 401.
	 */
	final boolean isUnauthorized() {
		// A null status code never counts as unauthorized; only exactly 401 returns true.
		return this.statusCode != null && this.statusCode.equals(HttpURLConnection.HTTP_UNAUTHORIZED);
	}	
}
