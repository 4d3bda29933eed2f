/*
 * Eagerly made singleton that holds the application context and one preferences file. init must
 * run before getContext or getStorage return anything other than null; PayPalService.onCreate
 * calls it. A later init replaces both the context and the storage.
 */
package com.paypal.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's context and its preferences file. */
public final class SdkCore {

	private static final SdkCore instance = new SdkCore();
	private Context context;
	private Storage storage;

	/** The SDK's preferences. */
	public static final class Storage {
		private final SharedPreferences preferences;

		Storage(SharedPreferences preferences) {
			this.preferences = preferences;
		}

		public SharedPreferences getPreferences() {
			return preferences;
		}
	}

	private SdkCore() {
	}

	public static SdkCore getInstance() {
		return instance;
	}

	public synchronized void init(Context context, String prefsFile) {
		// Keeps the application context, which lives as long as the process, rather than the
		// service or activity passed in.
		this.context = context.getApplicationContext();
		// MODE_PRIVATE limits the file to this app.
		this.storage = new Storage(this.context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE));
	}

	public synchronized Context getContext() {
		return context;
	}

	public synchronized Storage getStorage() {
		return storage;
	}
}
