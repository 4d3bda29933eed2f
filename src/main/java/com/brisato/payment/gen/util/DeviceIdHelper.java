/*
 * Produces one device id per install and keeps it both in memory and in private preferences.
 * initialize must run first, and getOpenUDID returns null until it has. Every method locks the
 * class, so concurrent callers all see the same id.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The OpenUDID client: keeps one stable device id in prefs "openudid_prefs",
 * key "openudid", which OpenUDID_service hands to other apps.
 */
public final class DeviceIdHelper
{
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static SharedPreferences preferences;
    private static String openUDID;

    public static synchronized void initialize(Context context)
    {
        // Returns at once when an id is already in memory, so later calls never read preferences
        // again.
        if (openUDID != null)
            return;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = preferences.getString(PREF_KEY, null);
        if (openUDID == null)
        {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The Android ID is used only when present, at least 15 characters long and not the
            // one excluded value. Otherwise the id is 64 random bits in hex without leading zeros,
            // so it can be shorter than 16 digits.
            if (androidId != null && !"9774d56d682e549c".equals(androidId) && androidId.length() >= 15)
                openUDID = androidId;
            else
                openUDID = new BigInteger(64, new SecureRandom()).toString(16);
            start();
        }
    }

    public static synchronized boolean isInitialized()
    {
        return openUDID != null;
    }

    /** Stores the id where OpenUDID_service serves it. */
    public static synchronized void start()
    {
        // Writes only when the stored value differs, so repeated calls cost no write.
        if (preferences != null && openUDID != null && !openUDID.equals(preferences.getString(PREF_KEY, null)))
            preferences.edit().putString(PREF_KEY, openUDID).apply();
    }

    public static synchronized String getOpenUDID()
    {
        return openUDID;
    }
}
