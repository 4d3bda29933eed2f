/*
 * Mutable holder for one order: product id and name, order number, callback URL, description,
 * price, amount and type. All fields are set and read through plain accessors that do no
 * validation or conversion.
 */
package com.brisato.payment;

/**
 * 订单
 *
 */
public final class PayOrder{

	private String productId;
	private String productName;
	private String orderNo;
	private String callbackUrl;
	private String description;
	/**
	 * Price is kept as a String exactly as given, while amount is an int; nothing here parses or
	 * compares the two.
	 */
	private String price;

	private int amount;
	/**
	 * type is 0 until setType is called; the other fields start as null or 0.
	 */
	private int type = 0;

	public final String getProductId() {
		return productId;
	}

	public final String getProductName() {
		return productName;
	}

	public final String getOrderNo() {
		return orderNo;
	}

	public final String getCallbackUrl() {
		return callbackUrl;
	}

	public final String getDescription() {
		return description;
	}

	public final int getAmount() {
		return amount;
	}

	public final String getPrice() {
		return price;
	}


	public final int getType() {
		return type;
	}

	public final void setAmount(int amount) {
		this.amount = amount;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setProductId(String productId) {
		this.productId = productId;
	}

	public final void setProductName(String productName) {
		this.productName = productName;
	}

	public final void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public final void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public final void setPrice(String price) {
		this.price = price;
	}

	public final void setDescription(String description) {
		this.description = description;
	}
}
