/*
 * Lists the two ways a login name is taken: as an email or as a phone number.
 */
package com.paypal.android.sdk;

/** How a PayPal user logs in: email and password, or phone and PIN. */
public enum UserIdentityType {
	EMAIL, PHONE
}
