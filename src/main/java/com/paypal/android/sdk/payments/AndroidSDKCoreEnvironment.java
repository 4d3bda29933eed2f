/*
 * Names the preferences file that PayPalService.onCreate passes to SdkCore.init.
 */
package com.paypal.android.sdk.payments;

/** Where the SDK core keeps its data on Android. */
final class AndroidSDKCoreEnvironment {

	String getPrefsFile() {
		return "com.paypal.android.sdk";
	}
}
