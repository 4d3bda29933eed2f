/*
 * Hands out one lazily made manager that caches a correlation id. The first getCorrelationId call
 * reads the id from the preferences under a key built from the source, or creates and stores a
 * random one. Later calls return the cached id and ignore their arguments. shutdown clears the
 * singleton, so the next manager reads the preferences again.
 */
package com.paypal.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the correlation id that ties this app install's requests together: made once per source
 * and kept in the SDK's preferences.
 */
public final class RiskManager {

	private static RiskManager instance;
	private String correlationId;

	private RiskManager() {
	}

	public static synchronized RiskManager getInstance() {
		if (instance == null) {
			instance = new RiskManager();
		}
		return instance;
	}

	public synchronized String getCorrelationId(Context context, SharedPreferences preferences,
			RiskSource source, String productVersion, String pairingId, boolean disableRemoteConfig) {
		if (correlationId == null) {
			// The key for RiskSource.MSDK is "risk.MSDK.correlation_id".
			String key = "risk." + source.name() + ".correlation_id";
			correlationId = preferences.getString(key, null);
			if (correlationId == null) {
				// A random UUID with its hyphens removed, which leaves 32 hex characters.
				correlationId = UUID.randomUUID().toString().replace("-", "");
				// apply writes in the background; the id is already cached in memory, so this call
				// returns it at once.
				preferences.edit().putString(key, correlationId).apply();
			}
		}
		return correlationId;
	}

	/** Drops this manager; the next one reads the id from the preferences again. */
	public void shutdown() {
		// Locks the class, the same lock that the static synchronized getInstance holds, so
		// clearing the singleton cannot interleave with creating a new one.
		synchronized (RiskManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
