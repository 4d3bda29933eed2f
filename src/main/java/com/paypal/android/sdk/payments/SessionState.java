/*
 * Plain mutable holder, with package access and no checks, for device and access tokens, user and
 * session ids, identity and login name.
 */
package com.paypal.android.sdk.payments;

import com.paypal.android.sdk.TimedToken;
import com.paypal.android.sdk.UserIdentity;

/** What PayPalService knows of this device and of the logged-in user. */
final class SessionState {
	TimedToken deviceToken;
	TimedToken accessToken;
	String userId;
	String sessionId;
	UserIdentity userIdentity;
	String loginName;
}
