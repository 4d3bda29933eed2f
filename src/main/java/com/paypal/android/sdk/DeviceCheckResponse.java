/*
 * Sends the client id and device id as a device-check request. parse keeps the device token and
 * its lifetime, empty and 0 when the reply lacks them. dispatch reports by isSuccess.
 */
package com.paypal.android.sdk;

import org.json.JSONObject;

/** Registers this device with the server for the app's client id; the answer is a device token. */
public final class DeviceCheckResponse extends ServerResponse {

	public String deviceToken;
	public long expiresInSeconds;

	public DeviceCheckResponse(String clientId, String deviceId) {
		super("device-check");
		param("client_id", clientId);
		param("device_id", deviceId);
	}

	@Override
	void parse(JSONObject reply) {
		deviceToken = reply.optString("device_token");
		expiresInSeconds = reply.optLong("expires_in");
	}

	@Override
	void dispatch(ResponseHandler handler) {
		if (isSuccess()) {
			handler.onSuccess(this);
		} else {
			handler.onFailure(this);
		}
	}
}
