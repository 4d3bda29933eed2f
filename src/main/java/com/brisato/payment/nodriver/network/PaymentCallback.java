/*
 * Receives a PaymentResult together with the payment method it concerns.
 */
package com.brisato.payment.nodriver.network;

import com.brisato.payment.nodriver.strategy.PaymentResult;

public interface PaymentCallback {
	
	void onPaymentStateChanged(PaymentResult result, int payMethod);	
	
}
