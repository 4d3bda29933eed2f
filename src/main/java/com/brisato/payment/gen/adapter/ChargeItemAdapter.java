/*
 * Binds a list of PaymentMethod objects to item views, one per position, inflating the layout
 * named at construction. Each view is tagged with its method so a click handler can read it back.
 * One position at a time is highlighted by its background. The selection is kept here and shows on
 * the next bind. Subclasses change only the layout name and the starting mode.
 */
package com.brisato.payment.gen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brisato.payment.PaymentConfig;
import com.brisato.payment.nodriver.model.PaymentMethod;

import java.util.List;

/**
 * The payment methods of a payment screen's grid, one item each, tagged with its PaymentMethod.
 * The selected item is highlighted; in controller mode the gamepad moves the selection.
 */
public class ChargeItemAdapter extends BaseAdapter {
	private final Context context;
	private final List<PaymentMethod> methods;
	/**
	 * A layout resource name, resolved to an id through PaymentConfig at every inflation.
	 */
	private final String layout;
	private boolean controllerMode;
	/**
	 * Starts at -1, so nothing is highlighted until a position is set.
	 */
	private int selectedPosition = -1;

	public ChargeItemAdapter(Context context, List<PaymentMethod> methods) {
		this(context, methods, false);
	}

	/**
	 * With controllerMode, the gamepad drives the list from the start (the VR screens).
	 */
	public ChargeItemAdapter(Context context, List<PaymentMethod> methods, boolean controllerMode) {
		this(context, methods, controllerMode, "charge_item");
	}

	protected ChargeItemAdapter(Context context, List<PaymentMethod> methods, boolean controllerMode, String layout) {
		this.context = context;
		this.methods = methods;
		this.controllerMode = controllerMode;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return methods.size();
	}

	@Override
	public Object getItem(int position) {
		return methods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isControllerMode() {
		return controllerMode;
	}

	/**
	 * The gamepad takes over, from the first item.
	 */
	public void enterControllerMode() {
		controllerMode = true;
		setSelectedPosition(0);
		notifyDataSetChanged();
	}

	/**
	 * -1: none.
	 */
	public void setSelectedPosition(int position) {
		// Stores the index only; the highlight moves after the next notifyDataSetChanged, which
		// enterControllerMode calls and other callers must call themselves.
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, so the text, background and tag below are set on
		// every call to drop the state of the position it showed before.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(PaymentConfig.getLayoutId(layout, context), parent, false);
		PaymentMethod method = methods.get(position);
		((TextView) view.findViewById(PaymentConfig.getViewId("method_text", context))).setText(method.getText());
		view.setBackgroundResource(PaymentConfig.getColorId(position == selectedPosition ? "select_color"
				: "transparent", context));
		view.setTag(method);
		return view;
	}
}
