/*
 * Builds the order text by plain string joining, in a fixed key order with the fixed partner id
 * first. Each argument goes between double quotes exactly as given.
 */
package com.brisato.payment.gen.order;

/**
 * The order text that the payment screens sign and hand to the Alipay cashier: key="value"
 * pairs joined by '&'.
 */
public class AlipayOrderBuilder {

	/**
	 * The integrator's Alipay partner (merchant) id.
	 */
	private static final String PARTNER = "2088000000000000";

	public String buildOrderInfo(String subject, String body, String price, String orderId, String notifyUrl) {
		return "partner=\"" + PARTNER + "\"&out_trade_no=\"" + orderId + "\"&subject=\"" + subject + "\"&body=\""
				+ body + "\"&total_fee=\"" + price + "\"&notify_url=\"" + notifyUrl + "\"";
	}
}
