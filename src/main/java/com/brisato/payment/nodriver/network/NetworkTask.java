/*
 * Sends one form-encoded HTTP POST and reports the outcome to a handler as a Message. run needs
 * both a handler and a callback: the callback adds verification fields to the parameters,
 * sendRequest posts them and maps the outcome to a status, and a successful body is stored under
 * SERVER_RETURN for getServerReturn. The Message carries the task id in what, the status in arg1
 * and the task itself in obj. When the owner has a network monitor, each request also updates its
 * success counters, which can rotate it to the next server address.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.brisato.payment.PaymentClient;
import com.brisato.payment.gen.util.KeyManager;
import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class NetworkTask implements Runnable {
	private Map<String, Object> attributes;
	private KeyManager callback;
	private Handler handler;
	private Map<String, String> params;
	private NetworkTaskManager owner;
	protected boolean running;
	/**
	 * Result of the last request: an HTTP status of 200, 404 or 500, 900 to 903 for network
	 * exceptions, or -1 for a missing url or params or any other failure.
	 */
	private int status;
	protected int taskId;
	protected String url;
	private int retryCount = 0;

	public NetworkTask(int taskId, String url, Map<String, String> params,
			PaymentClient listener) {
		this.status = 0;
		this.taskId = -1;
		this.running = false;
		this.attributes = new Hashtable();
		this.params = new HashMap();
		this.taskId = taskId;
		this.url = url;
		this.params = params;
	}

	public NetworkTask(int taskId, String url, Handler handler,
			Map<String, String> params, PaymentClient listener) {
		this.status = 0;
		this.taskId = -1;
		this.running = false;
		this.attributes = new Hashtable();
		this.params = new HashMap();
		this.url = url;
		this.handler = handler;
		this.params = params;
		this.taskId = taskId;
		if (listener != null) {
			this.attributes.put("CLIENT", listener);
		}
	}

	private String sendRequest() {
		if (this.url == null || this.params == null) {
			this.status = -1;
			return null;
		}
		if (BrisatoSettings.isDebug) {
			LogUtil.debug("NetworkTask", "URL: " + this.url);
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(this.url);
		List<NameValuePair> postParams = new ArrayList();
		Iterator iterator = this.params.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String val = this.params.get(key);
			postParams.add(new BasicNameValuePair(key, val));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String strResult = null;
		try {
			// Connection and socket read timeouts are both 10000 ms, so a stalled server ends the
			// attempt with status 901 or 902.
			httpClient.getParams().setIntParameter("http.socket.timeout", 10000);
			httpClient.getParams().setIntParameter("http.connection.timeout", 10000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				strResult = EntityUtils.toString(entity);
			}
			// Codes other than 200, 404 and 500 leave status as it was (0 on a new task), so such
			// responses fail the 200 check below and their body is dropped.
			if (statusCode == 200) {
				this.status = 200;
			} else if (statusCode == 404) {
				this.status = 404;
			} else if (statusCode == 500) {
				this.status = 500;
			}
		} catch (ClientProtocolException e2) {
			this.status = 900;
		} catch (ConnectTimeoutException e3) {
			this.status = 901;
		} catch (InterruptedIOException e4) {
			this.status = 902;
		} catch (IOException e6) {
			this.status = 903;
		} catch (Exception e7) {
			this.status = -1;
		}
		if (this.status != 200) {
			if (BrisatoSettings.isDebug && strResult != null) {
				LogUtil.error("PaymentNetworkTask", "Network Error: "
						+ strResult);
			}
			strResult = null;
		}
		if (!(this.owner == null || this.owner.networkMonitor == null)) {
			NetworkMonitor monitor = this.owner.networkMonitor;
			// Statuses 403 and 404 are left out of the counters, so they never change the success
			// ratio.
			if (this.status != 403 && this.status != 404) {
				monitor.attempts++;
				if (this.status == 200) {
					monitor.successes++;
				}
				// Switch to the next server address when the success ratio drops too low
				if (monitor.attempts >= monitor.minAttempts) {
					// For example, 4 successes out of 10 attempts gives 0.4; with minSuccessRatio
					// at 0.5 the monitor moves on, and with three addresses index 2 wraps to 0.
					float ratio = (float) monitor.successes / monitor.attempts;
					if (ratio < monitor.minSuccessRatio) {
						LogUtil.verbose("NetworkMonitor",
								"CURRENT NETWORK STATUS: " + monitor.successes + "/"
										+ monitor.attempts + " RATIO: " + ratio * 100.0F + "%");
						Context context = monitor.mContext;
						boolean connected;
						// Without a context the network is assumed to be up; with one, the switch
						// only happens while the active network is connected, so an offline device
						// does not rotate addresses.
						if (context == null) {
							connected = true;
						} else {
							NetworkInfo activeNetworkInfo = ((ConnectivityManager) context
									.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
							connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
						}
						if (connected) {
							monitor.currentIndex = (monitor.currentIndex + 1) % monitor.addresses.size();
							if (monitor.urlProvider != null) {
								monitor.urlProvider.setAddress(monitor.addresses.get(monitor.currentIndex));
								if (!monitor.fixedRatio) {
									monitor.minSuccessRatio = 0.5F;
								}
								LogUtil.warning("NetworkMonitor",
										"SWITCH TO NEXT ADDRESS: " + monitor.addresses.get(monitor.currentIndex));
								monitor.resetCounters();
							}
						}
					}
				}
				// Apart from switching, counters are also reset once 300000 ms (five minutes) have
				// passed since lastCheckTime.
				if (System.currentTimeMillis() - monitor.lastCheckTime >= 300000L) {
					LogUtil.verbose("NetworkMonitor",
							"CURRENT NETWORK STATUS: " + monitor.successes + "/" + monitor.attempts);
					monitor.resetCounters();
				}
			}
		}
		return strResult;
	}

	public final void setCallback(KeyManager client) {
		this.callback = client;
	}

	public final void setOwner(NetworkTaskManager manager) {
		this.owner = manager;
	}

	public final String getServerReturn() {
		return this.attributes == null ? null : (String) this.attributes
				.get("SERVER_RETURN");
	}

	public final void cancel() {
		LogUtil.debug("PaymentNetworkTask", "Cancel Payment Net Task");
		if (this.owner != null) {
			// Once the handler is cleared, a run that reaches the send step afterwards delivers no
			// Message.
			this.owner.removeTask(this);
		}
		this.handler = null;
		this.owner = null;
		this.callback = null;
		this.running = false;
	}

	public final void resolveUrl() {
		// A relative path gets the base URL prefixed, while a url that already starts with "http"
		// is kept as it is.
		if (this.url == null || !this.url.startsWith("http")
				|| this.url.startsWith("Ni")) {
			this.url = ServerUrls.getBaseUrl() + this.url;
		}
	}

	/**
	 * Tasks are equal when handler, task id and url all match; params, status and attributes are
	 * not compared.
	 */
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
		NetworkTask other = (NetworkTask) obj;
		if (this.handler == null) {
			if (other.handler != null) {
				return false;
			}
		} else if (!this.handler.equals(other.handler)) {
			return false;
		}
		if (this.taskId != other.taskId) {
			return false;
		}
		if (this.url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!this.url.equals(other.url)) {
			return false;
		}
		return true;
	}

	public final String getOrderId() {
		return this.params == null ? null : this.params
				.get("orderId");
	}

	/**
	 * Combines the same three fields as equals: ((handlerHash + 31) * 961 + taskId) * 31 +
	 * urlHash. With no handler, task id 2 and no url, that is (31 * 961 + 2) * 31 = 923583.
	 */
	public final int hashCode() {
		int result;
		int i = 0;
		int i3;
		if (this.handler == null) {
			result = 0;
		} else {
			result = this.handler.hashCode();
		}
		result += 31;
		result = (31 * 31 * result) + this.taskId;
		i3 = result * 31;
		if (this.url != null) {
			i = this.url.hashCode();
		}
		return i + i3;
	}

	public final PaymentClient getClient() {
		if (this.attributes == null) {
			return null;
		}
		return (PaymentClient) this.attributes.get("CLIENT");
	}

	public final void run() {
		this.running = true;
		// Without a handler nobody can receive the result, and without a callback the request
		// cannot be verified, so the task only leaves the owner and sends nothing.
		if (this.handler == null || this.callback == null) {
			if (this.owner != null) {
				this.owner.removeTask(this);
			}
		} else {
			if (this.params == null) {
				this.params = new HashMap();
			}
			Log.e("NetWorkTask", "TASKID " + taskId);

			// Verification fields are written into params in place, for every task id except 1049.
			if (this.callback != null && this.taskId != 1049) {
				(this.callback).addVerifyParams(this.params);
			}
			long millis = SystemClock.uptimeMillis();
			String result = sendRequest();
			long millis2 = SystemClock.uptimeMillis();
			if (BrisatoSettings.isDebug) {
				LogUtil.debug("NetWorkTask", "URL: " + this.url);
				LogUtil.debug("NetWorkTask", "EXE TIME: " + (millis2 - millis) 
						+ " STATUS: " + this.status);
				LogUtil.info("NetWorkTask", "WEB RES: " + result);
			}
			try {
				Message msg = Message.obtain();
				msg.what = this.taskId;
				msg.arg1 = this.status;
				msg.arg2 = 0;
				msg.obj = this;
				// The body is stored before the Message is sent, so the receiver can read it
				// through getServerReturn on msg.obj; a failed request stores nothing.
				if (result != null) {
					this.attributes.put("SERVER_RETURN", result);
				}
				if (this.handler != null) {
					this.handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (this.owner != null) {
					this.owner.removeTask(this);
				}
				this.running = false;
			}
		}
	}
}
