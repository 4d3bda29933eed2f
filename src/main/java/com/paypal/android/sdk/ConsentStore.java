/*
 * Serializes a GrantConsentRequest to JSON, adds the environment name and stores the text under
 * storageKey plus ".consent"; clear removes that one entry.
 */
package com.paypal.android.sdk;

import org.json.JSONException;

/** Keeps the stored card of one app and environment in the SDK's preferences. */
public final class ConsentStore {

	private final SdkCore.Storage storage;
	private final String key;

	public ConsentStore(SdkCore.Storage storage, String storageKey) {
		this.storage = storage;
		this.key = storageKey + ".consent";
	}

	public void save(GrantConsentRequest request, String environmentName) {
		try {
			// put writes into the request's own JSONObject, so the request keeps the environment
			// field after saving.
			String value = request.toJSONObject().put("environment", environmentName).toString();
			storage.getPreferences().edit().putString(key, value).apply();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void clear() {
		storage.getPreferences().edit().remove(key).apply();
	}
}
