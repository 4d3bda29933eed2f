/*
 * The payment-flow events that PayPalService's track methods log by name, together with the
 * attempt count.
 */
package com.paypal.android.sdk;

/** The steps of the payment flow that the kit reports to its usage log. */
public enum TrackingEvent {
	AuthorizationSuccessful, PaymentSuccessful, LoginPassword, LoginPIN, DeviceCheck
}
