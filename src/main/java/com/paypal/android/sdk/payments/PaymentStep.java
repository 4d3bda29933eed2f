package com.paypal.android.sdk.payments;

/**
 * Contract between the payment flow and PayPalService for the result of one asynchronous step.
 */
interface PaymentStep {
	/**
	 * Proceed to the next activity, after a slight delay if the user would otherwise see a flicker.
	 */
	void proceedAfterDelay();
	
	/**
	 * Called instead of proceedAfterDelay when the step's request fails.
	 */
	void onError(StepError error);
}
