/*
 * Background thread that asks a Handler to query a payment session's result. It sends message
 * what=1 with the session three times, 3000 ms apart, then sends what=2 if it was not closed.
 * close() ends the loop at its next check and suppresses the final message. With no handler it
 * sends nothing.
 */
package com.brisato.payment.nodriver.network;

import android.os.Handler;
import android.os.Message;

public final class PaymentPoller extends Thread {

	private volatile boolean running = false;

	private PaymentSession session;

	private int remainingPolls;

	private long pollIntervalMillis = 3000L;

	private Handler mHandler;

	public PaymentPoller(PaymentSession session, Handler mHandler) {
		this.session = session;
		remainingPolls = 3;
		running = true;
		this.mHandler = mHandler;
		pollIntervalMillis = 3000L;
	}

	public final void close() {
		running = false;
		remainingPolls = 0;
	}

	@Override
	public final void run() {
		while (running && remainingPolls > 0) {
			// ask the handler to query the payment result
			if (mHandler == null)
				return;
			
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = session;
			mHandler.sendMessage(msg);
			
			try {
				Thread.sleep(pollIntervalMillis);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
			// An interrupt only cuts the sleep short; that poll still counts.
			remainingPolls--;
		}

		if (mHandler != null && running) {
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = session;
			mHandler.sendMessage(msg);
		}
	}
}
