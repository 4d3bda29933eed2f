/*
 * Builds a non-cancelable alert for a failed step. The title is looked up in TITLES by the index
 * the caller passes for the error's kind. "Try again" goes to DialogClickHandler, and "Cancel"
 * ends the activity with RESULT_CANCELED.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Shows a failed step's error on PaymentActivity, with a button to retry and one to cancel. */
final class ErrorDialogHelper {

	private static final String[] TITLES = { "", "Please log in again", "PayPal is not available",
			"No connection to PayPal" };

	private ErrorDialogHelper() {
	}

	/**
	 * The title is chosen by the error: unauthorizedTitle for HTTP 401, noConnectionTitle when no
	 * server answered, serverErrorTitle otherwise.
	 */
	static void showErrorDialog(final PaymentActivity activity, StepError error, int unauthorizedTitle,
			int serverErrorTitle, int noConnectionTitle) {
		// The three title arguments are indexes into TITLES. A 500 status selects
		// serverErrorTitle, and a null status selects noConnectionTitle.
		int title = error.isUnauthorized() ? unauthorizedTitle
				: error.statusCode == null ? noConnectionTitle : serverErrorTitle;
		// setCancelable(false) keeps back or an outside tap from dismissing the dialog, so the
		// user must choose one of the two buttons.
		new AlertDialog.Builder(activity).setTitle(TITLES[title]).setMessage(error.message)
				.setCancelable(false)
				.setPositiveButton("Try again", new DialogClickHandler(activity))
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the dialog cancels the whole payment: the activity returns
						// RESULT_CANCELED to its caller.
						activity.setResult(Activity.RESULT_CANCELED);
						activity.finish();
					}
				}).show();
	}
}
