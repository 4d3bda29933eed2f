/*
 * Timer task that advances its step's activity to the next step when the delay expires.
 */
package com.paypal.android.sdk.payments;

import java.util.TimerTask;

final class DelayedStepTask extends TimerTask {
	private PaymentDelayStep step;
	
	DelayedStepTask(PaymentDelayStep step) {
		this.step = step;
	}
	
	@Override
	public final void run() {
		step.activity.proceedToNextActivityStep();
	}
}
