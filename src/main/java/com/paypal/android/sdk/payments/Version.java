/*
 * Public constants giving the SDK's product name, release version and build time.
 */
package com.paypal.android.sdk.payments;

/**
 * Version string for the SDK.
 *
 */
public final class Version {
	public static final String PRODUCT_VERSION = "2.2.0";
	public static final String PRODUCT_NAME = "PayPal-Android-SDK";
	public static final String BUILD_TIME = "05/01/2014 14:11:09 -0500";
}
