/*
 * A metadata request carrying the client id; parse keeps merchant_name, empty when it is missing,
 * and dispatch reports by isSuccess.
 */
package com.paypal.android.sdk;

import org.json.JSONObject;

/** Asks the server which merchant the app's client id belongs to. */
public final class GetAppMetadataResponse extends ServerResponse {

	public String merchantName;

	public GetAppMetadataResponse(String clientId) {
		super("metadata");
		param("client_id", clientId);
	}

	@Override
	void parse(JSONObject reply) {
		merchantName = reply.optString("merchant_name");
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
