/*
 * Pays from the account's coin balance by asking the server to create the order. The static block
 * starts a daemon HandlerThread when the class is initialised, before any instance builds mHandler
 * on its looper. The server's reply is handled on that thread by ResultHandler, which reads the
 * callback field that startPayment set. The single instance is rebound to the latest PayService on
 * each getInstance call. Only the callback from the most recent startPayment receives a result.
 */
package com.brisato.payment.nodriver.strategy;

import android.os.Handler;
import android.os.HandlerThread;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.DeviceUtils;
import com.brisato.payment.nodriver.network.NetworkTaskManager;
import com.brisato.payment.nodriver.network.PayService;
import com.brisato.payment.nodriver.network.PaymentCallback;
import com.brisato.payment.nodriver.network.PaymentSession;

public final class CoinPayment implements PaymentStrategy {

	private static CoinPayment instance;

	private static final HandlerThread worker = new HandlerThread("payment-internal-thread");

	private final Handler mHandler = new ResultHandler(this, worker.getLooper());
	private PayService mPayService;
	/**
	 * Package-private so ResultHandler can read it when the reply arrives; each startPayment
	 * overwrites it.
	 */
	PaymentCallback callback;

	static {
		worker.setDaemon(true);
		worker.start();
	}

	public static CoinPayment getInstance(PayService payService) {
		if (instance == null)
			instance = new CoinPayment();
		instance.mPayService = payService;
		return instance;
	}

	@Override
	public final void startPayment(PaymentSession session,
			PaymentCallback paymentCallback) {
		NetworkTaskManager manager = NetworkTaskManager
				.getInstance(this.mPayService.mContext);
		this.callback = paymentCallback;
		BrisatoAccount account = this.mPayService.loadAccount();
		// With no saved account, the user id sent to the server is the string "-1".
		long userId = -1L;
		if (account != null)
			userId = account.getUserId();
		PaymentOrder order = session.getOrder();
		double price = order.getPaymentPrice();
		order.getOrderId();
		order.setPaymentPrice(price);
		manager.createOrder(new StringBuilder(String.valueOf(userId)).toString(),
				session.getClient(), session.getOrder(),
				DeviceUtils.getModelInfo(this.mPayService.mContext),
				this.mHandler);
	}

	@Override
	public final boolean isAvailable(PaymentOrder order) {
		boolean flag = true;
		// A network connection is always required, and with a null order it is enough. With an
		// order, the current account must be logged in, have a non-negative id and hold at least
		// the price in coins: 50 coins cover a price of 50 but not 50.5.
		if (NetworkTaskManager.isNetworkAvailable(mPayService.mContext)) {
			if (null == order) {
				// 无订单时只要求网络可用
			} else {
				if ((null == mPayService.getCurrentAccount())
						|| (!mPayService.getCurrentAccount().isLogin())
						|| (0L > mPayService.getCurrentAccount().getUserId())
						|| (mPayService.getCurrentAccount().getCoins() < order
								.getPaymentPrice()))
					flag = false;
			}
		} else {
			flag = false;
		}
		return flag;
	}

	@Override
	public final double getRatio() {
		// Coins convert one to one, unlike the cash methods.
		return 1.0D;
	}

	@Override
	public final boolean isInstant() {
		return true;
	}

	/**
	 * The coin payment's method, 0, passed with every result to the callback.
	 */
	public static int getPayMethod() {
		return 0;
	}
}
