/*
 * Runs one server check on its own thread by posting an empty UTF-8 form to the UrlProvider's
 * check URL and reading a JSON reply. A valid reply is saved to the monitor's prefs and passed to
 * useServiceAddress. A missing URL, a non-200 status, a network error, bad JSON or an invalid
 * field makes it call switchToDefault instead. Every path ends with notifyListener, so the
 * listener hears once per run whichever address was chosen. It reads and writes NetworkMonitor's
 * package-private fields directly.
 */
package com.brisato.payment.nodriver.network;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.brisato.payment.gen.util.LogUtil;

final class CheckThread extends Thread {
	
	private NetworkMonitor monitor;
	
	CheckThread(NetworkMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	@Override
	public final void run() {
		
		// With no provider or check URL there is nothing to ask, so it falls back to the default
		// address and still notifies, keeping one notification per run.
		if (monitor.urlProvider == null) {
			Log.e("NetworkMonitor", "WHY URL IS NULL?");
			monitor.switchToDefault();
			monitor.notifyListener();
			return;
		}
		
		String checkUrl = monitor.urlProvider.getCheckUrl();
		
		if (checkUrl == null) {
			Log.e("NetworkMonitor", "WHY CHECK URL IS NULL?");
			monitor.switchToDefault();
			monitor.notifyListener();
			return;
		}
		
		LogUtil.verbose("NetworkMointor", "START GET CHECK URL: " + checkUrl);
		
		String message = null;
		int statusCode = -1;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(checkUrl);			
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();			
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					HTTP.UTF_8);
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
		
		try {
			// Neither connecting nor waiting for response data blocks longer than 5000 ms at a
			// time, so an unreachable server ends the run instead of holding the thread.
			httpClient.getParams().setIntParameter(
					"http.socket.timeout", 5000);
			httpClient.getParams().setIntParameter(
					"http.connection.timeout", 5000);
			HttpResponse httpRes = httpClient.execute(httpPost);
			// status
			statusCode = httpRes.getStatusLine().getStatusCode();
			// get response entity by String
			HttpEntity httpEntity = httpRes.getEntity();
			if (httpEntity != null) {
				message = EntityUtils.toString(httpEntity);
				if (message != null) {
					LogUtil.error("NetworkMonitor", "res content: " + message);
				}
			}
			// Only 200 counts as success. 404 and 500 keep their codes and every other status
			// becomes -1; this only changes what is logged, because any non-200 result falls back
			// to the default address.
			if (statusCode != HttpStatus.SC_OK) {
				if (statusCode == HttpStatus.SC_NOT_FOUND) {
					statusCode = HttpStatus.SC_NOT_FOUND;
				} else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				} else {
					statusCode = -1;// 未知错误
				}
			}
		} catch (ClientProtocolException e) {
			// Each catch comes before its superclass: ConnectTimeoutException is an
			// InterruptedIOException, and it, InterruptedIOException and ClientProtocolException
			// are all IOExceptions, so each failure keeps its own code from 900 to 903.
			statusCode = 900;
		} catch (ConnectTimeoutException e) {
			statusCode = 901;
		} catch (InterruptedIOException e) {
			statusCode = 902; // 链接超时
		} catch (IOException e) {
			statusCode = 903;
		} catch (Exception e) {
			statusCode = -1;
		}
		
		LogUtil.error("server connect res", statusCode + "");

		if (statusCode != HttpStatus.SC_OK) {
			LogUtil.error("NetworkMonitor", "Network Error: " + message);
			monitor.switchToDefault();
		} else {
			try {
				JSONObject jsonObject = new JSONObject(message);
				
				int resCode = jsonObject.getInt("resCode");
				String serviceAddr = jsonObject.getString("serviceAddr");
				int servicePort = jsonObject.getInt("servicePort");
				
				// A reply is used only when resCode is 1, the address is non-empty and the port
				// lies in 1 to 65535. For example, resCode 1, serviceAddr "example.com" and
				// servicePort 8080 is accepted, while port 0 or resCode 2 falls back to the
				// default.
				if (resCode == 1 
						&& serviceAddr.length() != 0
						&& servicePort > 0 && servicePort <= 65535) {
					
					// Records the time, address and port of this accepted check in the monitor's
					// prefs before switching to it.
					if (monitor.prefs != null) {
						monitor.prefs.putLong("lastCheckTime", System.currentTimeMillis());
						monitor.prefs.putString("lastAddress", serviceAddr);
						monitor.prefs.putInt("lastPort", servicePort);
					}
					monitor.useServiceAddress(serviceAddr, servicePort);							
				} else {
					monitor.switchToDefault();
				}
			} catch (JSONException e) {				
				e.printStackTrace();
				monitor.switchToDefault();
			}
		}
		
		monitor.notifyListener();
	}
}
