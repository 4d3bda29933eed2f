/*
 * Callbacks that the payment code makes into the hosting app. They report login, registration and
 * payment results, account changes, state codes and order lists, and ask for the app's package
 * name.
 */
package com.brisato.payment.nodriver.network;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentOrder;

import java.util.List;
import java.util.Map;

public interface AppClient {
	
	void onPaymentActivityResult(int payMethod, String amount, PaymentOrder order, Map extras);
		
	void onNotifyState(int op);
	
	void onStateNotify(int code);
	
	void onAccountUpdate(BrisatoAccount account);

	String getPackageName();

	void onLoginState(int result, BrisatoAccount account);

	void onRegisterState(int result, BrisatoAccount account);

	void onPaymentState(int result, PaymentOrder order);

	void onReceiveOrderList(List<PaymentOrder> orders);
}
