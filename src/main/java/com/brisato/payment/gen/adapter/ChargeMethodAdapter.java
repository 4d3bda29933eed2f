/*
 * Reuses ChargeItemAdapter's binding and selection with the row layout charge_method_item; the
 * caller chooses the starting controller mode.
 */
package com.brisato.payment.gen.adapter;

import android.content.Context;

import com.brisato.payment.nodriver.model.PaymentMethod;

import java.util.List;

/**
 * The payment methods of the list-based payment screens, one row each.
 */
public class ChargeMethodAdapter extends ChargeItemAdapter {

	public ChargeMethodAdapter(Context context, List<PaymentMethod> methods, boolean controllerMode) {
		super(context, methods, controllerMode, "charge_method_item");
	}
}
