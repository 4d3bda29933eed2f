/*
 * Tracks one payment order from polling to its final result code. startPolling starts a single
 * poller and sets state 5, which isTimedOut checks against a 15000 ms limit. updateOrder or finish
 * then stops the poller, sets state 4 and writes a result code into the order through setPayRes.
 * That code depends on two fields: payResult, set by updateOrder or by cancelling, and lastResult,
 * set by setLastResult.
 */
package com.brisato.payment.nodriver.network;

import android.os.Handler;

import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentOrder;

public final class PaymentSession {
	public boolean isVRMode = false;
	private boolean noUI;
	private boolean testOrder = false;
	/**
	 * Stays -1 until setLastResult runs, which maps 100 to 0, 104 to 2 and anything else to 1;
	 * only finish reads it.
	 */
	private int lastResult = -1;
	private PaymentClient client;
	private PaymentOrder order;
	private PaymentPoller poller;
	private int state;
	private String qrcodeUrl;
	private String qrcode;
	private long startTime;
	/**
	 * -1 means pending, 0 success and 1 failure.
	 */
	private int payResult = -1;
	private int channel;
	public float midSpan = 0.004f;

	public PaymentSession(PaymentClient client, PaymentOrder order) {
		this.client = client;
		this.order = order;
	}

	public final void setQrcodeUrl(String qrcodeUrl) {
		this.qrcodeUrl = qrcodeUrl;
	}

	public final void startPolling(Handler handler) {
		if (this.poller == null && handler != null) {
			this.poller = new PaymentPoller(this, handler);
			this.poller.start();
			this.startTime = System.currentTimeMillis();
			this.state = 5;
		}
	}

	public final void updateOrder(String productCode, double paymentPrice,
			double callbackPrice, int result) {
		// Results 0 and 2 count as success, 1 keeps the session pending and leaves the order
		// untouched, and any other value is a failure; for example, result 3 gives payResult 1
		// and, unless lastResult is 2, code 101.
		if (result == 0 || result == 2) {
			this.payResult = 0;
		} else if (result == 1) {
			this.payResult = -1;
		} else {
			this.payResult = 1;
		}
		if (this.payResult != -1) {
			if (productCode != null) {
				this.order.setProductId(productCode);
			}
			// A null product code or a negative price leaves that part of the order unchanged.
			if (paymentPrice >= 0.0d) {
				this.order.setPaymentPrice(paymentPrice);
			}
			if (callbackPrice >= 0.0d) {
				this.order.setCallbackPrice(callbackPrice);
			}
			finish(false);
		}
	}

	public final String getQrcodeUrl() {
		return this.qrcodeUrl;
	}

	public final String getQrcode() {
		return this.qrcode;
	}

	public final boolean isTimedOut() {
		return this.state == 5
				&& System.currentTimeMillis() - this.startTime > 15000L;
	}

	public final boolean isPending() {
		return this.payResult == -1;
	}

	public final PaymentClient getClient() {
		return this.client;
	}

	public final boolean isNoUI() {
		return this.noUI;
	}

	public final PaymentOrder getOrder() {
		return this.order;
	}

	public final boolean isTestOrder() {
		return this.testOrder;
	}

	public final int getChannel() {
		return this.channel;
	}

	public final void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}

	public final void finish(boolean cancelPayment) {
		if (this.poller != null) {
			this.poller.close();
			this.poller = null;
		}
		this.state = 4;
		if (cancelPayment) {
			this.payResult = -1;
		}
		// A lastResult of 2 gives 104 first; otherwise success gives 100, failure or a lastResult
		// other than 0 gives 101, and the rest give 100. A cancelled session with lastResult still
		// -1 therefore ends with 101, and one with lastResult 0 ends with 100.
		int payRes = 104;
		if (this.state != 4 || this.lastResult == 2) {
			payRes = 104;
		} else if (this.payResult == 0) {
			payRes = 100;
		} else if (this.payResult == 1
				|| this.lastResult != 0) {
			payRes = 101;
		} else {
			payRes = 100;
		}
		this.order.setPayRes(payRes);
	}

	public final void setNoUI(boolean noUI) {
		this.noUI = noUI;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PaymentSession other = (PaymentSession) obj;
		if (this.order == null) {
			if (other.order != null) {
				return false;
			}
		} else if (!this.order.equals(other.order)) {
			return false;
		}
		return true;
	}

	public final void setTestOrder(boolean testOrder) {
		this.testOrder = testOrder;
	}

	public final int getState() {
		return this.state;
	}

	public final int hashCode() {
		int result;
		if (this.order == null) {
			result = 0;
		} else {
			result = this.order.hashCode();
		}
		return result + 31;
	}

	public final void setLastResult(int result) {
		if (result == 100) {
			this.lastResult = 0;
		} else if (result == 104) {
			this.lastResult = 2;
		} else {
			this.lastResult = 1;
		}
	}

	public final void setChannel(int channel) {
		this.channel = channel;
	}

	public final void setState(int state) {
		this.state = state;
	}
}
