/*
 * Offers a QR-code payment. It registers the caller's callback with the PayService under the order
 * id, then hands the order, its QR code data and a fixed method code to the shared
 * EventDispatcher. getInstance must run before startPayment, since it sets both the static
 * dispatcher and the PayService. Each getInstance call rebinds the single instance and the
 * dispatcher's registry to the latest service.
 */
package com.brisato.payment.nodriver.strategy;

import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.network.EventDispatcher;
import com.brisato.payment.nodriver.network.PayService;
import com.brisato.payment.nodriver.network.PaymentCallback;
import com.brisato.payment.nodriver.network.PaymentSession;

import java.util.HashMap;

public final class AliPayQrcode  implements PaymentStrategy{
    private PayService payService;
    private PaymentCallback callback;
    private static AliPayQrcode instance;
    private static EventDispatcher gateway;

    public static AliPayQrcode getInstance(PayService payService) {
        gateway = EventDispatcher.getInstance(payService.mContext);
        gateway.setRegistry(payService);
        if(instance == null) {
            instance = new AliPayQrcode();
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
			LogUtil.error("PaymentMethodAliPayQrcode", "order " + order.toString());
			// The method code is stamped onto the order first, because the dispatcher reads it
			// back through order.getPayMethod() when the event is posted.
			order.setPayMethod(14);
			this.callback = paymentCallback;
			// The listener is keyed by order id and registered before the event is posted, so it
			// is in place before the dispatcher receives the order.
			this.payService.registerListener(order.getOrderId(), this.callback);
			HashMap params = new HashMap();
			// The QR code and its image URL come from the server's reply to the order.
			params.put("qrcode", session.getQrcode());
			params.put("qrcodeUrl", session.getQrcodeUrl());
			gateway.postPayEvent(order.getPayMethod(), order.getPaymentPrice(), order, params);
		}
	}

	@Override
	public final boolean isAvailable(PaymentOrder order) {
		boolean isTvBuild = BrisatoSettings.isTV;
		boolean flag = false;
		if (isTvBuild){
			// On version 154, only a null order or an id starting with "charge" qualifies; any
			// other TV version always qualifies, and non-TV builds never do.
			if(BrisatoSettings.version == 154)
			{
				if((order == null) || (order.getOrderId().startsWith("charge")))
					flag = true;
			}
			else if (BrisatoSettings.version != 154)
			{
				flag = true;
			}
		}
	
		return flag;
	}

	@Override
	public final double getRatio() {
		return 10.0D;
	}

	@Override
	public final boolean isInstant() {
		return true;
	}

   
}
