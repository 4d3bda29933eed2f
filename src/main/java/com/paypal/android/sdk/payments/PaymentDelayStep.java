/*
 * Step that advances the activity, first waiting if progressEndTime is still ahead, and shows an
 * error dialog on failure.
 */
package com.paypal.android.sdk.payments;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

final class PaymentDelayStep implements PaymentStep {

	final PaymentActivity activity;
	PaymentDelayStep(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void proceedAfterDelay() {
		// If the spinner had been spinning for too short a time, delay the next activity.
		Calendar nowCalendar = Calendar.getInstance();

		Date now = nowCalendar.getTime();
		// For example, an end time 400 ms ahead schedules a DelayedStepTask on a new Timer after
		// 400 ms; at or past the end time it proceeds at once.
		if(activity.progressEndTime.compareTo(now) > 0) {
			long millisToDelay = activity.progressEndTime.getTime() - now.getTime(); 
			activity.delayTimer = new Timer();
			activity.delayTimer.schedule(new DelayedStepTask(this), millisToDelay);
		} else {
			activity.proceedToNextActivityStep();
		}
	}
	
	@Override
	public final void onError(StepError error) {
		ErrorDialogHelper.showErrorDialog(activity, error, 1, 2, 3);
	}

}
