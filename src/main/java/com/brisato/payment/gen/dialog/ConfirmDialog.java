/*
 * A PaymentDialog subclass that adds nothing; it is built and shown like any PaymentDialog.
 */
package com.brisato.payment.gen.dialog;

import android.content.Context;

/**
 * A PaymentDialog asking the user to confirm.
 */
public class ConfirmDialog extends PaymentDialog {
	public ConfirmDialog(Context context) {
		super(context);
	}
}
