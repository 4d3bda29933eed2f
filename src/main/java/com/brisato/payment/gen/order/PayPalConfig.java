/*
 * Holds one shared PayPalConfiguration, built once when the class loads, for the production
 * environment and the client id below. The field is public and not final, so other code can
 * replace it.
 */
package com.brisato.payment.gen.order;

import com.paypal.android.sdk.payments.PayPalConfiguration;

/**
 * The PayPal kit's configuration that the payment screens hand to PayPalService: PayPal's own
 * environment and this app's client id. Setting the environment to a server's base URL points the
 * kit at that server.
 */
public final class PayPalConfig {

	public static final String CLIENT_ID = "shanhai-brisato-client";

	public static PayPalConfiguration configuration = new PayPalConfiguration()
			.environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
			.clientId(CLIENT_ID);

	private PayPalConfig() {
	}
}
