package com.brisato.payment.nodriver.network;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentOrder;

import java.util.List;
import java.util.Map;

public interface AppClient {
	
	void onPaymentResult(int result, String operation, PaymentOrder order, Map args);
		
	void onError(int op);
	
	void onStatus(int code);
	
	void onAccountUpdate(BrisatoAccount account);

	String getPackageName();

	void onAccountLoaded(int result, BrisatoAccount account);

	void onAccountResult(int result, BrisatoAccount account);

	void onOrderResult(int result, PaymentOrder order);

	void onOrdersLoaded(List<PaymentOrder> orders);
}
