/*
 * Wraps one named preferences file with typed get and put calls. If no context was given, no file
 * is opened, so gets return null or -1 and puts do nothing. Each put applies its own edit.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class SharedPrefsHelper {
    private SharedPreferences prefs;
    private Context mContext;
    private String prefsName = "pref_base"; //By default


    /**
     * From HONEYCOMB onward the file is opened with MODE_MULTI_PROCESS, otherwise with
     * MODE_PRIVATE. With a non-null context the given name always replaces pref_base.
     */
    public SharedPrefsHelper(Context context, String prefsName) {

        if (context != null) {
            this.mContext = context;
            this.prefsName = prefsName;
            prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? mContext.getSharedPreferences(this.prefsName, Context.MODE_MULTI_PROCESS) : mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    public String getString(String key) {
        return prefs != null ? prefs.getString(key, null) : null;
    }

    /**
     * -1 stands for a missing key, so a stored -1 reads the same as no value; getLong follows the
     * same rule.
     */
    public int getInt(String key) {
        return prefs != null ? prefs.getInt(key, -1) : -1;
    }

    public long getLong(String key) {
        return prefs != null ? prefs.getLong(key, -1) : -1;
    }

    public void putLong(String key, long value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public void putInt(String key, int value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void putString(String key, String value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
            editor.apply();
        }
    }

}
