/*
 * Starts a web payment. It registers the caller's callback under the order id, then posts method
 * code 2 to the shared EventDispatcher with a whole-number amount and a call_back_url built by
 * ServerUrls. getInstance must run first to set the dispatcher and PayService.
 */
package com.brisato.payment.nodriver.strategy;

import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.network.EventDispatcher;
import com.brisato.payment.nodriver.network.PayService;
import com.brisato.payment.nodriver.network.PaymentCallback;
import com.brisato.payment.nodriver.network.PaymentSession;
import com.brisato.payment.nodriver.network.ServerUrls;

import java.util.HashMap;

public final class WebPayment  implements PaymentStrategy{
    private PayService payService;
    private PaymentCallback callback;
    private static WebPayment instance;
    private static EventDispatcher gateway;

    public static WebPayment getInstance(PayService payService) {
        gateway = EventDispatcher.getInstance(payService.mContext);
        gateway.setRegistry(payService);
        if(instance == null) {
            instance = new WebPayment();
        }
        instance.payService = payService;
        return instance;
    }

	@Override
	public final void startPayment(PaymentSession session,
			PaymentCallback paymentCallback) {
		if (this.payService != null)
		{
			PaymentOrder order = session.getOrder();
			double amount;
			// Test orders are charged a fixed 0.01. Otherwise the price is divided by 10 and
			// rounded up to a whole number, e.g. 25 becomes 3.0.
			if (session.isTestOrder())
				amount = 0.01D;
			else
			{
				amount = order.getPaymentPrice();
				order.getOrderId();
				// The divisor is the literal 10, not getRatio(), though both are currently equal.
				amount = (int)Math.ceil(amount/10);
			}

			this.callback = paymentCallback;
			this.payService.registerListener(order.getOrderId(), this.callback);
			HashMap hashMap = new HashMap();
			// The URL comes from API entry 32 with both flags false.
			hashMap.put("call_back_url",ServerUrls.buildApiUrl(32, false, false));
			gateway.postPayEvent(2, amount, order, hashMap);
		}
	}

	@Override
	public final boolean isAvailable(PaymentOrder order) {
		// Available when there is no order, the order already has method 2, the build is not TV,
		// or the id starts with "charge". A TV build with any other order gets false.
		return (order == null) || (order.getPayMethod() == 2) || (!BrisatoSettings.isTV)|| (order.getOrderId().startsWith("charge"));
	}

	@Override
	public final double getRatio() {
		return 10.0D;
	}

	@Override
	public final boolean isInstant() {
		return false;
	}

   
}
