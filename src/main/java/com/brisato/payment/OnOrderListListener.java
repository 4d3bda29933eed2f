package com.brisato.payment;

import java.util.List;

/**
 * 用户请求订单信息的监听
 * 
 */
public interface OnOrderListListener {

	/**
	 * 接受到订单列表信息
	 * 
	 * @param orders
	 *            所有的订单信息
	 */
	public void onReceiveOrderList(List<PaymentOrder> orders);
}
