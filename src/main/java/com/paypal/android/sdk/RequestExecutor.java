/*
 * Posts each request's JSON body to a URL fixed when execute is called, on a single worker thread,
 * so requests go out one at a time in call order. send records the outcome on the request object
 * itself, as a reply or as a ResponseError. A dispatch is then posted to the main thread, which
 * hands the request to whatever listener is set at that moment.
 */
package com.paypal.android.sdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the PayPal server one at a time on its own thread, as JSON posted to
 * serverUrl + the request's path, and hands each answer to the listener on the main thread.
 */
public final class RequestExecutor {

	/**
	 * ResponseHandler.setRequestCompleteListener sets this field. It is read on the main thread at
	 * dispatch time, not when the request is queued.
	 */
	ResponseHandler listener;
	private String serverUrl;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
	}

	public void execute(final ServerResponse request) {
		// The URL is built now, so a later setServerUrl does not move a request that is already
		// queued.
		final String url = serverUrl + request.path;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				send(url, request);
				// The dispatch is posted after every send, whether it succeeded or failed, because
				// send catches its I/O and JSON exceptions and records them as errors.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						request.dispatch(listener);
					}
				});
			}
		});
	}

	public void tokenizeCreditCard(String deviceToken, String callbackId, String payerId,
			String cardNumber, String cardType, int expiryMonth, int expiryYear) {
		execute(new ConsentCodeResponse(deviceToken, callbackId, payerId, cardNumber, cardType,
				expiryMonth, expiryYear));
	}

	public void shutdown() {
		// Queued requests that have not started are dropped and never reach the listener; a
		// running send is interrupted.
		worker.shutdownNow();
	}

	private static void send(String url, ServerResponse request) {
		// Called first, so that resending the same request object counts one more attempt and
		// clears the previous attempt's reply and error.
		request.startAttempt();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// If either timeout (15 s to connect, 30 s to read) expires, it is thrown as an
			// IOException and ends in the "could not be reached" error.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(request.body.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Answers of 400 and above are read from the error stream. That stream may be null,
			// and the text is then "".
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : read(in);
			connection.disconnect();
			// Only status 200 counts as success. Any other status, other 2xx codes included,
			// becomes a ResponseError that carries the status.
			if (status == HttpURLConnection.HTTP_OK) {
				request.setReply(new JSONObject(text));
			} else {
				// A 500 whose body is {"message":"x"} gives error "x" with status 500. A 503 with
				// a non-JSON body gives "The server answered 503". A body that starts with "{" but
				// does not parse throws JSONException and ends in the "unreadable answer" error.
				String message = text.startsWith("{") ? new JSONObject(text).optString("message") : "";
				request.setError(new ResponseError(message.length() > 0 ? message
						: "The server answered " + status, status));
			}
		} catch (IOException e) {
			// A null status marks a failure without a usable HTTP answer; ErrorDialogHelper picks
			// its no-connection title from that null.
			request.setError(new ResponseError("The PayPal server could not be reached", null));
		} catch (JSONException e) {
			request.setError(new ResponseError("The PayPal server sent an unreadable answer", null));
		}
	}

	/**
	 * Reads the stream to its end in 4 KB chunks, closes it, and decodes all of it as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
