/*
 * Reuses ChargeItemAdapter with the tv_charge_item layout, starting outside controller mode;
 * resetSelection switches it on and highlights the first item.
 */
package com.brisato.payment.gen.adapter;

import android.content.Context;

import com.brisato.payment.nodriver.model.PaymentMethod;

import java.util.List;

/**
 * The payment methods of the TV payment screen's grid.
 */
public class TvChargeItemAdapter extends ChargeItemAdapter {

	public TvChargeItemAdapter(Context context, List<PaymentMethod> methods) {
		super(context, methods, false, "tv_charge_item");
	}

	/**
	 * The remote takes over, from the first item.
	 */
	public void resetSelection() {
		enterControllerMode();
	}
}
