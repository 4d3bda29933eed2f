/*
 * Puts a platform Dialog around the payment_dialog layout and keeps the message line and both
 * buttons in fields, so the status methods can change them later. Builder collects the title,
 * message, custom view, and button texts with their listeners. create() then fills a new dialog,
 * hiding the message when none was given and leaving unset buttons as the layout has them.
 * showProgress disables both buttons. Any later showTip or showError shows its text and enables
 * them again, so a request's answer is reported through one of those.
 */
package com.brisato.payment.gen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisato.payment.PaymentConfig;

/**
 * The SDK's dialog (layout payment_dialog): a title, a view or a message, and up to two buttons.
 * The message line also shows a tip, an error or the progress of a request.
 */
public class PaymentDialog extends Dialog {
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private Button positiveButton;
	private Button negativeButton;
	private TextView messageView;

	public PaymentDialog(Context context) {
		super(context);
		// Must come before setContentView, since the platform rejects window features once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(PaymentConfig.getLayoutId("payment_dialog", context));
		// Views are looked up by name through PaymentConfig, so the layout must define ids named
		// message, positiveButton and negativeButton.
		messageView = (TextView) findViewById(PaymentConfig.getViewId("message", context));
		positiveButton = (Button) findViewById(PaymentConfig.getViewId("positiveButton", context));
		negativeButton = (Button) findViewById(PaymentConfig.getViewId("negativeButton", context));
	}

	public DialogInterface.OnClickListener getPositiveListener() {
		return positiveListener;
	}

	public DialogInterface.OnClickListener getNegativeListener() {
		return negativeListener;
	}

	public Button getPositiveButton() {
		return positiveButton;
	}

	public Button getNegativeButton() {
		return negativeButton;
	}

	public void showTip(int resId) {
		// Tips are dark grey, errors red and progress blue; all three go through showMessage.
		showMessage(getContext().getString(resId), Color.parseColor("#444444"));
	}

	public void showError(int resId) {
		showMessage(getContext().getString(resId), Color.parseColor("#D32F2F"));
	}

	/**
	 * Shows what is being done; the buttons wait until the answer comes.
	 */
	public void showProgress(Context context, int resId) {
		showMessage(context.getString(resId), Color.parseColor("#1976D2"));
		positiveButton.setEnabled(false);
		negativeButton.setEnabled(false);
	}

	/**
	 * Type 3 holds an input field: the soft keyboard opens with the dialog.
	 */
	public void setType(int type) {
		// Every other type leaves the window's soft-input mode as it was.
		if (type == 3) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	private void showMessage(String message, int color) {
		messageView.setText(message);
		messageView.setTextColor(color);
		messageView.setVisibility(View.VISIBLE);
		// This re-enabling is what lifts the lock set by showProgress. showProgress disables the
		// buttons again right after calling this method, so the order of those steps matters.
		positiveButton.setEnabled(true);
		negativeButton.setEnabled(true);
	}

	/**
	 * The click only forwards to the listener with the given which code, and the dialog stays open
	 * unless the listener dismisses it. With a null listener the button does nothing.
	 */
	private void setButton(Button button, String text, final DialogInterface.OnClickListener listener, final int which) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(PaymentDialog.this, which);
				}
			}
		});
	}

	/**
	 * Each setter stores a value and returns this for chaining; nothing is built until create().
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int resId) {
			return setTitle(context.getString(resId));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(resId), listener);
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			// The text is resolved from the resource id at once, with the builder's context.
			this.negativeText = context.getString(resId);
			this.negativeListener = listener;
			return this;
		}

		public PaymentDialog create() {
			PaymentDialog dialog = new PaymentDialog(context);
			((TextView) dialog.findViewById(PaymentConfig.getViewId("title", context))).setText(title);
			if (contentView != null) {
				FrameLayout content = (FrameLayout) dialog.findViewById(PaymentConfig.getViewId("content", context));
				content.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				content.setVisibility(View.VISIBLE);
			}
			// Without a message the line is GONE and takes no space; a later showTip or showError
			// makes it visible again.
			if (message != null) {
				dialog.messageView.setText(message);
			} else {
				dialog.messageView.setVisibility(View.GONE);
			}
			if (positiveText != null) {
				// The listener is stored on the dialog too, so getPositiveListener returns it. A
				// button whose text was never set gets no click handler.
				dialog.positiveListener = positiveListener;
				dialog.setButton(dialog.positiveButton, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			}
			if (negativeText != null) {
				dialog.negativeListener = negativeListener;
				dialog.setButton(dialog.negativeButton, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			}
			return dialog;
		}
	}
}
