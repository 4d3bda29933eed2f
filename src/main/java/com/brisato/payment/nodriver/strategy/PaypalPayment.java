/*
 * Starts a PayPal payment. It converts the order price into a cash amount, registers the caller's
 * callback under the order id, and posts method code 9 to the shared EventDispatcher. getInstance
 * has to run first, as it sets the dispatcher and the PayService. The conversion ratio depends on
 * the build flags, while availability also depends on the saved language type.
 */
package com.brisato.payment.nodriver.strategy;

import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.AccountPreferences;
import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.network.EventDispatcher;
import com.brisato.payment.nodriver.network.PayService;
import com.brisato.payment.nodriver.network.PaymentCallback;
import com.brisato.payment.nodriver.network.PaymentSession;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class PaypalPayment  implements PaymentStrategy{
    private PayService payService;
    private PaymentCallback callback;
    private static PaypalPayment instance;
    private static EventDispatcher gateway;

    public static PaypalPayment getInstance(PayService payService) {
        gateway = EventDispatcher.getInstance(payService.mContext);
        gateway.setRegistry(payService);
        if(instance == null) {
            instance = new PaypalPayment();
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
			if (session.isTestOrder())
				amount = 0.01D;
			else
			{
				amount = order.getPaymentPrice();
				order.getOrderId();
				// The price is divided by the ratio, so 600 on a Google or overseas build gives
				// 10.0, and 25 on another build gives 2.5.
				amount /= getRatio();
			}
			// 固定使用小数点，保证 Double.valueOf 能解析
			String value = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
			LogUtil.error("PaymentMethodPaypal", "" + Double.valueOf(value));
			this.callback = paymentCallback;
			this.payService.registerListener(order.getOrderId(), this.callback);
			// An order whose id starts with "charge" posts the unconverted order price, so neither
			// the ratio nor a test order's 0.01 applies to it.
			if(session.getOrder().getOrderId().startsWith("charge"))
			{
				gateway.postPayEvent(9, order.getPaymentPrice(), order, null);
			}else {
				gateway.postPayEvent(9, Double.valueOf(value), order, null);
			}
		}
	}

	@Override
	public final boolean isAvailable(PaymentOrder order) {
		// Offered on Google or overseas builds, or when the language type read from
		// AccountPreferences is anything other than 1; the order argument is not consulted.
		return (BrisatoSettings.isGoogle) || (BrisatoSettings.isOversea) || (AccountPreferences.getCurrentLangType(this.payService.mContext, true) != 1);
	}

	@Override
	public final double getRatio() {
		return (BrisatoSettings.isGoogle) || (BrisatoSettings.isOversea) ? 60: 10.0;
	}

	@Override
	public final boolean isInstant() {
		return false;
	}
}
