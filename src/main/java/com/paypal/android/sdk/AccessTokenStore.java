/*
 * Writes or removes a token and its expiry under two keys derived from storageKey; for example,
 * key "u" gives "u.token" and "u.token_expires". A token that is not persistable is treated like
 * null. apply commits the change in the background.
 */
package com.paypal.android.sdk;

import android.content.SharedPreferences;

/** Keeps a user's access token in the SDK's preferences; saving no token removes the kept one. */
public final class AccessTokenStore {

	private AccessTokenStore() {
	}

	public static void save(TimedToken token, String storageKey) {
		SharedPreferences.Editor editor = SdkCore.getInstance().getStorage().getPreferences().edit();
		if (token == null || !token.isPersistable()) {
			editor.remove(storageKey + ".token").remove(storageKey + ".token_expires");
		} else {
			editor.putString(storageKey + ".token", token.getValue())
					.putLong(storageKey + ".token_expires", token.getExpiresAt());
		}
		editor.apply();
	}
}
