/*
 * Checked exception for SDK errors whose four constructors pass message and cause straight to
 * Exception.
 */
package com.brisato.payment;

/**
 * 在使用SDK出错时采用该异常
 * 
 */
public class PaymentException extends Exception {
	public PaymentException() {
		super();
	}

	public PaymentException(String message) {
		super(message);
	}

	public PaymentException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public PaymentException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * A fixed serial version keeps serialized instances compatible across builds of this class.
	 */
	private static final long serialVersionUID = -3036713932617410432L;
}
