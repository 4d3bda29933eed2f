/*
 * Runs on CoinPayment's worker thread and turns the server's reply to an order-creation request
 * into a PaymentResult for the CoinPayment callback. The reply is Base64-decoded, RSA-decrypted
 * with the client's key and parsed. The result code is then set to 100, 101 or 105.
 */
package com.brisato.payment.nodriver.strategy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.gen.util.Base64Codec;
import com.brisato.payment.nodriver.network.NetworkTask;

final class ResultHandler extends Handler {
	private CoinPayment outer;

	ResultHandler(CoinPayment payment, Looper looper) {
		super(looper);
		this.outer = payment;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		NetworkTask task = null;
		if ((msg.obj instanceof NetworkTask))
			task = (NetworkTask) msg.obj;
		String orderId = task.getOrderId();
		String serverReturn = null;
		if (task != null)
			serverReturn = task.getServerReturn();
		PaymentClient client = task.getClient();
		// Messages with any code other than 1027 are ignored.
		switch (msg.what) {
		default:
			return;
		case 1027: // 创建订单请求的结果
			PaymentResult result = null;
			if ((msg.arg1 == 200) && (serverReturn != null)) {
				String decrypted = null;
				try {
					byte[] bytes = PaymentConfig.decryptRsa(
							Base64Codec.decode(serverReturn),
							client.getKey());
					decrypted = new String(bytes);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (decrypted != null)
					result = PaymentConfig.parsePaymentResult(decrypted);
			}
			// No parsed result gives 105, a parsed code of 0 gives 100, and any other parsed code
			// gives 101.
			if (result == null) {
				result = new PaymentResult();
				result.setOrderId(orderId);
				result.setResCode(105);
			} else if (result.getResCode() == 0) {
				result.setResCode(100);
			} else {
				result.setResCode(101);
			}

			// A success must have state 0 and a failure a nonzero state, otherwise the code
			// becomes 101; for example, 100 with state 2 becomes 101. The fallback result has
			// state 0, so it also ends as 101.
			if (((result.getResCode() == 100) && (result
					.getState() != 0))
					|| ((result.getResCode() != 100) && (result
							.getState() == 0))) {
				result.setResCode(101);
			}
			if (outer.callback != null)
				outer.callback.onPaymentStateChanged(result, CoinPayment.getPayMethod());
			break;

		}
	}
}
