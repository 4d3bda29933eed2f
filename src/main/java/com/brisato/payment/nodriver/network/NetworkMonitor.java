/*
 * Chooses which server address the UrlProvider uses. The list starts with the primary and backup
 * domains. CheckThread then calls either useServiceAddress, which puts a checked address in front,
 * or switchToDefault, which selects index 0, and then notifyListener. Unless fixedRatio is set,
 * those calls also switch minSuccessRatio between 0.3 and 0.5.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.os.Handler;

import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.SharedPrefsHelper;

import java.util.LinkedList;

public final class NetworkMonitor {
	
	public interface ConnectionListener {
		public void onConnected();
	}
	
	Context mContext;
	
	UrlProvider urlProvider;
	
	private Handler mHandler;
	
	SharedPrefsHelper prefs;
	
	/**
	 * Holds the primary domain, then the backup. useServiceAddress keeps at most one service
	 * address in front of them, so the size is two or three.
	 */
	LinkedList<String> addresses = new LinkedList<String>();
	
	long lastCheckTime = 0;
	
	int attempts = 0;
	
	int successes = 0;
	
	int minAttempts = 10;
	
	int currentIndex = -1;
	
	float minSuccessRatio = 0.5F;
	
	boolean fixedRatio = false;
	
	ConnectionListener listener = null;
	
	public NetworkMonitor(Context context, UrlProvider urlProvider, String appId, Handler mHandler, ConnectionListener listener) {
		this.mContext = context;
		this.urlProvider = urlProvider;
		this.mHandler = mHandler;
		this.listener = listener;
		prefs = new SharedPrefsHelper(mContext, "network:" + appId);
		addresses.add(urlProvider.getDomain());
		addresses.add(urlProvider.getBackupDomain());
		currentIndex = -1;
			if (urlProvider != null) {
				urlProvider.setAddress("");
			}
	}
	
	final void resetCounters() {		
		attempts = 0;
		successes = 0;	
		lastCheckTime = System.currentTimeMillis();
	}
	
	/**
	 * Posts to the handler's thread when a handler was given; otherwise it calls the listener on
	 * the caller's thread, which for CheckThread is its own background thread.
	 */
	final void notifyListener() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onConnected();
					}
				}
			});
		} else {
			if (listener != null) {
				listener.onConnected();
			}
		}
		
	}
	
	/**
	 * Index 0 is the service address once useServiceAddress has run, and the primary domain before
	 * that.
	 */
	final void switchToDefault()
	{
		currentIndex = 0;
		if (urlProvider != null) {
			urlProvider.setAddress(addresses.get(currentIndex));
			if (fixedRatio == false) minSuccessRatio = 0.5F;
		}
	}
	
	/**
	 * Puts the service address reported by the check URL in front of the address list and switches to it.
	 */
	final void useServiceAddress(String host, int port) {
		if (host != null) {
			if (host.endsWith("/")) {
				host = host.substring(0, host.length() - 1);
			}
			
			if (!host.startsWith("http")) {
				host = "http://" + host;
			}
			
			host += ":" + port + "/";
			
			if (addresses.size() == 2) {
				addresses.addFirst(host);
			} else {
				addresses.set(0, host);
			}
			
			if (urlProvider != null) {
				urlProvider.setAddress(addresses.getFirst());
				currentIndex = 0;
				if (fixedRatio == false) minSuccessRatio = 0.3F;
				LogUtil.warning("NetworkMonitor", "SWITCH TO FIRST ADDRESS: " + addresses.getFirst());
				resetCounters();
			}
		}		
	}
}
