/*
 * Shows toasts and warning dialogs through ActionPanel and keeps one static flag that tells the
 * screens to drop key presses. The flag is raised when a screen is closed through showToast or by
 * dismissing a confirm dialog. Being static, it stays raised across screens until resetKeyState or
 * release clears it.
 */
package com.brisato.payment.nodriver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.brisato.payment.gen.dialog.PaymentDialog;
import com.brisato.payment.nodriver.network.ActionPanel;

/**
 * Toasts and dialogs of the payment screens and the login page, and the gamepad keys that the
 * screens must drop: while a dialog is up (ActionPanel gives it the keys) and once a screen is
 * closing, until resetKeyState or release.
 */
public final class ControllerKeyUtil {
	/**
	 * Only the latest dialog from showConfirm is kept, for release to dismiss; the dialogs from
	 * showDialog are not tracked.
	 */
	private static PaymentDialog confirmDialog = null;
	private static boolean keyIgnored = false;

	public static void showToast(Context context, String message) {
		ActionPanel.showToast(context, message);
	}

	/**
	 * With close, the screen finishes after the toast.
	 */
	public static void showToast(Context context, String message, boolean close) {
		showToast(context, message);
		if (close && context instanceof Activity) {
			// Set before finish, so key presses that arrive while the activity closes are dropped.
			keyIgnored = true;
			((Activity) context).finish();
		}
	}

	/**
	 * The warning dialog with the message; with close, the screen finishes when it goes.
	 */
	public static void showConfirm(final Context context, String message, final boolean close) {
		confirmDialog = ActionPanel.showWarningDialog(context, message);
		if (close && context instanceof Activity) {
			confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					keyIgnored = true;
					((Activity) context).finish();
				}
			});
		}
	}

	/**
	 * Called from a page's script thread too: the dialog is shown on the main thread.
	 */
	public static void showDialog(final Context context, final String message) {
		// Posting to the main looper lets any thread call this; the dialog appears after the main
		// thread's current work.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				ActionPanel.showWarningDialog(context, message);
			}
		});
	}

	public static void showMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToast(activity, message);
			}
		});
	}

	public static boolean isKeyIgnored(int keyCode) {
		return keyIgnored || ActionPanel.isDialogShowing();
	}

	public static void resetKeyState() {
		keyIgnored = false;
	}

	public static void release() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			// The dismiss listener is removed first, so dismissing here neither finishes the
			// screen nor raises the flag again.
			confirmDialog.setOnDismissListener(null);
			confirmDialog.dismiss();
		}
		confirmDialog = null;
		keyIgnored = false;
	}
}
