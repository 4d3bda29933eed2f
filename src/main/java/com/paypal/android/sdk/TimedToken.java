/*
 * Holds a server-issued token value together with the local time at which it stops being valid.
 */
package com.paypal.android.sdk;

/** A token the server issued, valid until a local time. */
public final class TimedToken {

	private final String value;
	private final long expiresAt;
	private final boolean persistable;

	/**
	 * @param expiresAt the local time, in milliseconds, when the token expires
	 * @param persistable whether the token may be kept across sessions
	 */
	public TimedToken(String value, long expiresAt, boolean persistable) {
		this.value = value;
		this.expiresAt = expiresAt;
		this.persistable = persistable;
	}

	public String getValue() {
		return value;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	boolean isPersistable() {
		return persistable;
	}

	public boolean isExpired() {
		// The token counts as expired from exactly expiresAt on, and the check uses the device
		// clock: with expiresAt = now + 60000 it stays valid for one minute.
		return System.currentTimeMillis() >= expiresAt;
	}
}
