/*
 * Builds a login request from the device token, the user's identity and the secret. parse keeps
 * the token, its lifetime in seconds, the user id and the session id, each empty or zero when
 * missing.
 */
package com.paypal.android.sdk;

import org.json.JSONObject;

/**
 * Logs a PayPal user in, by email and password or by phone and PIN; the answer is an access
 * token for the user's session.
 */
public final class LoginResponse extends ServerResponse {

	public final UserIdentity loginIdentifier;
	public final boolean rememberUser;
	public String accessToken;
	public long expiresInSeconds;
	public String userId;
	public String sessionId;

	public LoginResponse(String deviceToken, UserIdentity loginIdentifier, String secret,
			boolean rememberUser) {
		super("login");
		this.loginIdentifier = loginIdentifier;
		this.rememberUser = rememberUser;
		param("device_token", deviceToken);
		// An email identity sends its address and any other identity sends its phone number. The
		// identity type's enum name, in lower case, goes with it as login_type.
		param("login", loginIdentifier.isEmail() ? loginIdentifier.getEmail()
				: loginIdentifier.getPhone().getNumber());
		param("login_type", loginIdentifier.getType().name().toLowerCase());
		param("password", secret);
	}

	@Override
	void parse(JSONObject reply) {
		accessToken = reply.optString("access_token");
		expiresInSeconds = reply.optLong("expires_in");
		userId = reply.optString("user_id");
		sessionId = reply.optString("session_id");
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
