/*
 * A subclass fixes the path and fills the JSON body through param. RequestExecutor then calls
 * startAttempt, then setReply or setError, and finally dispatch on the main thread. The same
 * object can be sent again, and each sending counts one more attempt.
 */
package com.paypal.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the PayPal server and, once RequestExecutor has sent it, the server's answer:
 * the parsed reply, or the error.
 */
public abstract class ServerResponse {

	final String path;
	final JSONObject body = new JSONObject();
	private int attemptCount;
	private JSONObject reply = new JSONObject();
	private ResponseError error;

	ServerResponse(String path) {
		this.path = path;
	}

	/**
	 * org.json refuses some values, such as NaN or infinite numbers; the checked JSONException is
	 * rethrown as an unchecked IllegalArgumentException named after the parameter.
	 */
	final void param(String name, Object value) {
		try {
			body.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** Called before each sending; counts the attempts and forgets the last answer. */
	final void startAttempt() {
		attemptCount++;
		reply = new JSONObject();
		// Between this call and an answer, isSuccess is true and the reply is empty.
		error = null;
	}

	final void setReply(JSONObject reply) {
		this.reply = reply;
		// The reply is stored before parse runs, so a subclass's parse can also reach it through
		// getReply.
		parse(reply);
	}

	final void setError(ResponseError error) {
		this.error = error;
	}

	/** Reads the fields of a successful reply. */
	void parse(JSONObject reply) {
	}

	/** Hands this response to the handler's onSuccess or onFailure. */
	abstract void dispatch(ResponseHandler handler);

	final JSONObject getReply() {
		return reply;
	}

	public final boolean isSuccess() {
		// This is also true before any sending, when no error has been set yet.
		return error == null;
	}

	public final int getAttemptCount() {
		return attemptCount;
	}

	public final ResponseError getError() {
		return error;
	}
}
