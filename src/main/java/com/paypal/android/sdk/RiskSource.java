/*
 * Names the caller inside the preferences key under which RiskManager stores the correlation id.
 */
package com.paypal.android.sdk;

/** Which part of the SDK asks the risk manager for a correlation id. */
public enum RiskSource {
	MSDK
}
