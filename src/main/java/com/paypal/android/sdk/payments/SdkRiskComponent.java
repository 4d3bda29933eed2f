/*
 * Returns the application correlation ID from the risk manager, first initializing the SDK core
 * with the activity if it has no context yet.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;

import com.paypal.android.sdk.RiskManager;
import com.paypal.android.sdk.RiskSource;
import com.paypal.android.sdk.SdkCore;

/**
 * Class to access the SDK risk component.
 */
public final class SdkRiskComponent {
	public static final String getApplicationCorrelationId(Activity activity) {
		SdkCore sdkCore = SdkCore.getInstance();
		if (sdkCore.getContext() == null)
			sdkCore.init(activity, new AndroidSDKCoreEnvironment().getPrefsFile());
		RiskManager riskManager = RiskManager.getInstance();
		String correlationID = riskManager.getCorrelationId(activity, SdkCore
				.getInstance().getStorage().getPreferences(), RiskSource.MSDK,
				Version.PRODUCT_VERSION, null, false);
		// The risk manager is shut down right after the ID is read and before the ID is returned.
		RiskManager.getInstance().shutdown();
		return correlationID;
	}
}
