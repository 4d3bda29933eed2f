/*
 * Presents the payment module's modal dialogs and starts its payment screens. It keeps one static
 * reference per dialog kind, so the show methods, the update methods and handleKeyEvent all work
 * on the same instances. A show method replaces any showing dialog of its kind. Server responses
 * then reach the update methods as status codes, which rewrite that dialog's text and buttons.
 * Controller keys are turned into positive or negative button clicks on whichever tracked dialog
 * is showing. The launch methods send the current order to a payment activity inside the same
 * application package.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.gen.dialog.ConfirmDialog;
import com.brisato.payment.gen.dialog.PaymentDialog;
import com.brisato.payment.gen.util.BrisatoSettings;

import java.util.regex.Pattern;

public final class ActionPanel {
	private static Pattern emailPattern = Pattern
			.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

	/**
	 * Static references shared by every method here, so each dialog kind has at most one tracked
	 * instance. Close paths set a reference back to null so later checks skip it.
	 */
	private static PaymentDialog loginDialog = null;
	private static PaymentDialog accountDialog = null;
	private static PaymentDialog emailVerifyDialog = null;
	private static PaymentDialog passwordResetDialog = null;
	private static PaymentDialog tipDialog = null;
	private static ConfirmDialog dialogStyle = null;
	private static PaymentDialog warningDialog = null;
	private static PaymentDialog spareDialog = null;
	private static long lastShownTime = 0;

	public static boolean isValidEmail(String input) {
		input = input.toLowerCase();
		// These endings are rejected even though the pattern alone would accept them.
		if (input.endsWith(".con") || input.endsWith(".cm")) {
			return false;
		} else if (input.endsWith("@gmial.com")
				|| input.endsWith("@gamil.com") || input.endsWith("@gmai.com")) {
			return false;
		}
		// matches() needs the whole string to fit the pattern, so leading or trailing spaces fail.
		return emailPattern.matcher(input).matches();
	}

	/**
	 * Maps controller presses onto the tracked dialogs' button listeners: X or B on key-down acts
	 * as the positive button and SELECT acts as the negative one. Key-up and other keys do
	 * nothing, and curTime is not read.
	 */
	public static void handleKeyEvent(ControllerKeyEvent event) {
		long curTime = SystemClock.uptimeMillis();

		// a showing warning dialog takes the keys before all other dialogs
		if (warningDialog != null && warningDialog.isShowing()) {
			// The listeners are called directly, with 0 as the button index, instead of clicking
			// the views.
			DialogInterface.OnClickListener positiveButton = warningDialog.getPositiveListener();
			DialogInterface.OnClickListener negativeButton = warningDialog.getNegativeListener();
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X 
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)) {
				if (null != positiveButton)
					positiveButton.onClick(warningDialog, 0);
			} else if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
				if (null != negativeButton)
					negativeButton.onClick(warningDialog, 0);
			}
			// Returning here keeps the same key from also reaching the dialogs checked below.
			return;
		}

		// The three checks below are independent ifs, not else-ifs. If more than one of these
		// dialogs is showing, one key press fires a listener on each of them.
		if (loginDialog!= null && loginDialog.isShowing()) {
			DialogInterface.OnClickListener positiveButton = loginDialog.getPositiveListener();
			DialogInterface.OnClickListener negativeButton = loginDialog.getNegativeListener();
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X 
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)) {
				if (null != positiveButton)
					positiveButton.onClick(loginDialog, 0);
			} else if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
				if (null != negativeButton)
					negativeButton.onClick(loginDialog, 0);
			}
		}

		if (passwordResetDialog != null && passwordResetDialog.isShowing()) {
			DialogInterface.OnClickListener positiveButton = passwordResetDialog.getPositiveListener();
			DialogInterface.OnClickListener negativeButton = passwordResetDialog
					.getNegativeListener();
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X 
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)) {
				if (null != positiveButton)
					positiveButton.onClick(passwordResetDialog, 0);
			} else if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
				if (null != negativeButton)
					negativeButton.onClick(passwordResetDialog, 0);
			}
		}

		if (emailVerifyDialog != null && emailVerifyDialog.isShowing()) {
			DialogInterface.OnClickListener positiveButton = emailVerifyDialog
					.getPositiveListener();
			DialogInterface.OnClickListener negativeButton = emailVerifyDialog
					.getNegativeListener();
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X 
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)) {
				if (null != positiveButton)
					positiveButton.onClick(emailVerifyDialog, 0);
			} else if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
				if (null != negativeButton)
					negativeButton.onClick(emailVerifyDialog, 0);
			}
		}

	}

	/**
	 * Does nothing when payment is null. The intent is restricted by setPackage to this
	 * application's own package, so only an activity declared there for the action and the default
	 * category can receive it.
	 */
	public static void launchPayment3D(PayService payService, PaymentSession payment, float midSpan) {
		if (payment != null) {
			Intent intent = new Intent(
					"com.brisato.paymentui3d.nodriver");
			// NEW_TASK is required because mContext may not be an Activity, and starting an
			// activity from a non-Activity context needs this flag.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("order", payment.getOrder());
			intent.putExtra("midSpan", midSpan);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage(payService.mContext.getPackageName());
			payService.mContext.startActivity(intent);
		}
	}

	/**
	 * Identical to launchPayment3D except that it sends the allowed payment method array instead
	 * of midSpan. It also picks the TV or non-TV action from BrisatoSettings.isTV.
	 */
	public static void launchPayment(PayService payService, PaymentSession payment, int[] types) {
		if (payment != null) {
			if (!BrisatoSettings.isTV) {
				Intent intent = new Intent(
						"com.brisato.paymentui.nodriver");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("order", payment.getOrder());
				intent.putExtra("methods", types);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage(payService.mContext.getPackageName());
				payService.mContext.startActivity(intent);
			} else {
				Intent intent = new Intent("com.brisato.paymentui.tv.nodriver");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("order", payment.getOrder());
				intent.putExtra("methods", types);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage(payService.mContext.getPackageName());
				payService.mContext.startActivity(intent);
			}
		}
	}

	public static void onDialogDismissed() {
	}

	public static void showToast(Context context, String message) {
		// Uses the application context, so the toast does not keep a reference to a short-lived
		// Activity.
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same as launchPayment3D, plus FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY added on top of NEW_TASK.
	 */
	public static void launchPayment3DFlagged(PayService payService, PaymentSession payment, float midSpan) {
		if (payment != null) {
			Intent intent = new Intent("com.brisato.paymentui3d.nodriver");

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

			intent.putExtra("order", payment.getOrder());
			intent.putExtra("midSpan", midSpan);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage(payService.mContext.getPackageName());
			payService.mContext.startActivity(intent);
		}
	}

	/**
	 * Same as launchPayment, with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY added in both the TV and
	 * non-TV branches.
	 */
	public static void launchPaymentFlagged(PayService payService, PaymentSession payment, int[] types) {
		if (payment != null) {
			if (!BrisatoSettings.isTV) {
				Intent intent = new Intent(
						"com.brisato.paymentui.nodriver");

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

				intent.putExtra("order", payment.getOrder());
				intent.putExtra("methods", types);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage(payService.mContext.getPackageName());
				payService.mContext.startActivity(intent);
			} else {
				Intent intent = new Intent("com.brisato.paymentui.tv.nodriver");

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

				intent.putExtra("order", payment.getOrder());
				intent.putExtra("methods", types);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage(payService.mContext.getPackageName());
				payService.mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Builds an OK-only warning, closes any warning already showing, and makes the new one the
	 * tracked warningDialog. From then on, handleKeyEvent sends every controller key to it first.
	 */
	public static PaymentDialog showWarningDialog(Context context, String message) {
		PaymentDialog.Builder builder = new PaymentDialog.Builder(context);
		builder.setTitle(context.getString(PaymentConfig.getStringId("warning_title", context)));
		builder.setMessage(message);
		// OK only dismisses the dialog; warningDialog keeps pointing at it, and isShowing() then
		// reports false.
		builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		PaymentDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// Failures while dismissing the old dialog are ignored so the new warning is still shown.
		if (warningDialog != null && warningDialog.isShowing()) {
			try {
				warningDialog.dismiss();
			} catch (Exception e) {

			}
			warningDialog = null;
		}
		warningDialog = dialog;
		dialog.show();
		lastShownTime = SystemClock.uptimeMillis();
		return dialog;
	}

	/**
	 * Applies a login response code to the tracked login dialog. It does nothing if no login
	 * dialog is tracked or payService is null. Code 0 means success. The codes 2, 1, 3 and -2 each
	 * show their own error text, and any other code changes nothing.
	 */
	public static void updateLoginDialog(final PayService payService, int code) {
		if (loginDialog != null) {
			if (payService == null)
				return;
			Button bvPriv = loginDialog.getPositiveButton();
			Button bNegative = loginDialog.getNegativeButton();
			if (code == 0) {
				// A verified account closes the dialog at once. An unverified one keeps it open
				// and turns the positive button into a link to the email validation dialog.
				if (payService.getCurrentAccount().isEmailVerified()) {
					if (loginDialog != null) {
						loginDialog.dismiss();
					}
				} else {
					loginDialog.showTip(PaymentConfig.getStringId("login_verify_tip", payService.mContext));
					bvPriv.setText(PaymentConfig
							.getStringId("verify_email", payService.mContext));
					bvPriv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Clears loginDialog before opening the validation dialog, so
							// handleKeyEvent and isDialogShowing stop treating the login dialog as
							// active.
							loginDialog.dismiss();
							loginDialog = null;
							showEmailValidateDialog(payService);
						}
					});
				}
				// Runs in both success branches, even right after the dialog has been dismissed.
				bNegative.setVisibility(View.VISIBLE);
				bNegative.setText(payService.mContext.getString(PaymentConfig.getStringId("verify_later", payService.mContext)));

			} else {
				if (code == 2) {
					loginDialog.showError(PaymentConfig.getStringId("login_no_user", payService.mContext));
				} else if (code == 1) {
					loginDialog.showError(PaymentConfig.getStringId("login_wrong_pwd", payService.mContext));
				} else if (code == 3) {
					loginDialog.showError(PaymentConfig.getStringId("login_fail", payService.mContext));
				} else if (code == -2) {
					loginDialog.showError(PaymentConfig.getStringId("reg_network_error", payService.mContext));
				}
			}
		}
	}

	public static void onAccountResult(PayService payService, int errorNum) {
	}

	/**
	 * Status 0 switches the dialog to a success state with a single done button. Statuses -2 and
	 * -1 show error text and leave the buttons as they were. Any other status changes nothing.
	 */
	public static void updatePasswordResetDialog(PayService payService, int status) {
		if (passwordResetDialog != null) {
			Button bvPriv = passwordResetDialog.getPositiveButton();
			Button bNegative = passwordResetDialog.getNegativeButton();
			if (status == 0) {
				passwordResetDialog.showTip(PaymentConfig.getStringId("password_reset_succ", payService.mContext));
				bvPriv.setText(PaymentConfig.getStringId("done", payService.mContext));
				// The new listener replaces the positive button's old action. Pressing it closes
				// the dialog and clears passwordResetDialog.
				bvPriv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (passwordResetDialog != null) {
							passwordResetDialog.dismiss();
						}
						passwordResetDialog = null;
					}
				});
				bNegative.setVisibility(View.GONE);
			} else if (status == -2) {
				passwordResetDialog.showError(PaymentConfig.getStringId("password_reset_noexist", payService.mContext));
			} else if (status == -1) {
				passwordResetDialog.showError(PaymentConfig.getStringId("password_reset_failed", payService.mContext));
			}
		}
	}

	/**
	 * Whatever the status, it shows the invalid-account tip and turns the positive button into a
	 * cancel button. The negative button is hidden.
	 */
	public static void updateVerifyDialog(final PayService payService, int status) {
		if (emailVerifyDialog != null) {
			Button bvPriv = emailVerifyDialog.getPositiveButton();
			Button bNegative = emailVerifyDialog.getNegativeButton();
			if (emailVerifyDialog != null) {
				emailVerifyDialog.showTip(PaymentConfig.getStringId("verify_invalide_account", payService.mContext));
			}
			bvPriv.setText(PaymentConfig.getStringId("cancel", payService.mContext));
			// Cancelling closes the dialog, clears emailVerifyDialog and calls onDialogDismissed,
			// the same steps the skip button takes.
			bvPriv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					emailVerifyDialog.dismiss();
					emailVerifyDialog = null;
					onDialogDismissed();
				}
			});
			bNegative.setVisibility(View.GONE);
		}
	}

	protected static void hideInputMethod(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Only the login, password reset, email verify and warning dialogs are counted. The && checks
	 * bind tighter than ||, so each null check guards its own isShowing call.
	 */
	public static boolean isDialogShowing() {
		return loginDialog != null && loginDialog.isShowing()
				|| passwordResetDialog != null && passwordResetDialog.isShowing()
				|| emailVerifyDialog != null && emailVerifyDialog.isShowing()
				|| warningDialog != null && warningDialog.isShowing();
	}

	/**
	 * Builds the email entry dialog and sets it as emailVerifyDialog. Validate checks the text,
	 * shows a progress state and calls payService.sendValidateEmail. The server's answer is then
	 * expected through updateVerifyDialog.
	 */
	public static void showEmailValidateDialog(final PayService payService) {
		LayoutInflater inflater = (LayoutInflater) payService.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(
				PaymentConfig.getLayoutId("email_validate", payService.mContext), null);
		PaymentDialog.Builder builder = new PaymentDialog.Builder(payService.mContext);
		builder.setTitle(PaymentConfig.getStringId("email_validate", payService.mContext));
		builder.setContentView(v);
		// Declared final so the editor action listener below can call it as well as the positive
		// button.
		final DialogInterface.OnClickListener validateListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PaymentDialog paymentDialog = (PaymentDialog) dialog;
				EditText edit = (EditText) paymentDialog.findViewById(PaymentConfig.getViewId("email_edit", payService.mContext));
				if (edit != null && payService != null) {
					// An empty field and a malformed address show different warnings. Either way,
					// the method returns without sending anything.
					if (edit.getText().toString() == null
							|| "".equals(edit.getText().toString())) {
						showWarningDialog(
										payService.mContext,
										payService.mContext
												.getString(PaymentConfig.getStringId(
														"warn_email_1", payService.mContext)));
						return;
					}
					if (!isValidEmail(edit.getText().toString())) {
						showWarningDialog(
										payService.mContext,
										payService.mContext
												.getString(PaymentConfig.getStringId(
														"warn_email", payService.mContext)));
						return;
					} else {
						paymentDialog.showProgress(
								payService.mContext,
								PaymentConfig.getStringId("verify_email_ing",
										payService.mContext));
					}
					// The address is read again from the field here, after the progress state is
					// already showing.
					payService.sendValidateEmail(edit.getText().toString());
				}
			}
		};
		// Closes both the dialog passed in and the tracked one, then clears the reference so the
		// key handling and showing checks ignore it.
		final DialogInterface.OnClickListener skipListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (emailVerifyDialog != null) {
					emailVerifyDialog.dismiss();
				}
				emailVerifyDialog = null;
				onDialogDismissed();
			}
		};
		builder.setPositiveButton(PaymentConfig.getStringId("validate", payService.mContext), validateListener);
		builder.setNegativeButton(PaymentConfig.getStringId("skip", payService.mContext), skipListener);
		PaymentDialog dialog = builder.create();
		// Centers the dialog window; touches outside it do not cancel it.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = android.view.Gravity.CENTER;
		dialog.getWindow().setAttributes(params);
		dialog.setCanceledOnTouchOutside(false);
		// A verify dialog that is already showing is closed, and any error from that is ignored,
		// before the new one replaces it.
		if (emailVerifyDialog != null && emailVerifyDialog.isShowing()) {
			try {
				emailVerifyDialog.dismiss();
			} catch (Exception e) {

			}
			emailVerifyDialog = null;
		}
		emailVerifyDialog = dialog;
		dialog.setType(3);
		EditText editText = ((EditText) dialog.findViewById(PaymentConfig.getViewId("email_edit", payService.mContext)));
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// the done key submits the address like the validate button
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						&& (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL)) {
					// Passes the dialog itself, so the validate listener's cast to PaymentDialog
					// and its field lookup work the same way as for a button press.
					validateListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					hideInputMethod(payService.mContext, v);
					handled = true;
				}
				return handled;
			}
		});
		dialog.show();
		// Records when this dialog was shown, as showWarningDialog does.
		lastShownTime= SystemClock.uptimeMillis();
	}
}
