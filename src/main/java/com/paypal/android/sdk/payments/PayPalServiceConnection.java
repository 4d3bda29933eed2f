/*
 * Binds the activity to PayPalService and, once connected, checks that the service is configured
 * and that the intent extras are valid before starting the payment flow. If any check fails, it
 * logs, sets result code 2 and finishes the activity. On success it initializes the session, then
 * either moves on at once or starts a device check with a minimum progress time of one second.
 */
package com.paypal.android.sdk.payments;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

final class PayPalServiceConnection implements ServiceConnection {

	private PaymentActivity activity;
	
	PayPalServiceConnection(PaymentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// A connection that arrives after the activity has begun finishing is ignored.
		if(activity.isFinishing()) {
			return;
		}

		// Bound to PayPalService, get the service instance from the binder
		activity.payPalService = ((PayPalServiceBinder) service).getService();
		if(activity.payPalService.getConfiguration() == null) {
			Log.e(PaymentActivity.TAG, "Service state invalid.  Did you start the PayPalService?");
			activity.setResult(2);
			activity.finish();
		} else {
			PaymentIntentValidator validator = new PaymentIntentValidator(activity.getIntent(), activity.payPalService.getConfiguration());
			if(!validator.hasValidServiceExtras()) {
				Log.e(PaymentActivity.TAG, "Service extras invalid.  Please see the docs.");
				activity.setResult(2);
				activity.finish();
			} else if(!validator.hasValidPayment()) {
				Log.e(PaymentActivity.TAG, "Extras invalid.  Please see the docs.");
				activity.setResult(2);
				activity.finish();
			} else {
				activity.payPalService.initializeSession();			
				//ensure at least 1 second of progress wheel.
				if(activity.payPalService.isDeviceChecked()) {
					// The device has already been checked, so no need to delay the steps.
					activity.proceedToNextActivityStep();
				} else {
					// Sets progressEndTime one second ahead; a delay step compares against it, so
					// the progress wheel shows for at least that long.
					Calendar nextSecond = Calendar.getInstance();
					nextSecond.add(Calendar.SECOND, 1);
					activity.progressEndTime = nextSecond.getTime();
					activity.payPalService.checkDevice(activity.paymentStep(), false);
				}
			}
		}
	}
	

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.payPalService = null;
	}	
}
