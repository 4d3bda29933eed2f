package com.brisato.payment.gen.order;

/**
 * The order text that the payment screens sign and hand to the Alipay cashier: key="value"
 * pairs joined by '&'.
 */
public class AlipayOrderBuilder {

	public String buildOrderInfo(String subject, String body, String price, String orderId, String notifyUrl) {
		return "out_trade_no=\"" + orderId + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + price + "\"&notify_url=\"" + notifyUrl + "\"";
	}
}
