package com.brisato.payment;

/**
 * 用户支付状态监听
 * 
 */
public interface OnPaymentResultListener {
	/**
	 * 返回支付结果
	 * 
	 * @param orderId
	 *            该订单的ID
	 * @param payRes
	 *            该订单最后的支付结果
	 */
	public void onPaymentStateUpdate(String orderId, int payRes,
			PaymentOrder orderInfo);
}
