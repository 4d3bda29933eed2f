/*
 * Splits action params into a string array, and opens an update address through the shared
 * context.
 */
package com.alipay.android.mini.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import environment.Environment;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionUtils {

    /**
     * Action params are one value or a JSON array of values: "6" gives {"6"}, ["a","b"] gives
     * {"a", "b"}, and null or "" gives null.
     */
    public static String[] splitParams(String params) {
        if (TextUtils.isEmpty(params)) {
            return null;
        }
        // Only text that starts with "[" once trimmed is tried as an array; " [1,2]" gives
        // {"1","2"}, while "a,b" stays one value.
        if (params.trim().startsWith("[")) {
            try {
                JSONArray array = new JSONArray(params.trim());
                String[] items = new String[array.length()];
                for (int i = 0; i < items.length; i++) {
                    // optString turns non-string items into text; the number 6 becomes "6".
                    items[i] = array.optString(i);
                }
                return items;
            } catch (JSONException e) {
                // not an array: the whole text is the one value
            }
        }
        // The untrimmed text is returned, so surrounding spaces are kept.
        return new String[] { params };
    }

    /**
     * Opens the update address, the first param, for the user to fetch the new version.
     */
    public static void handleUpdate(String params) {
        String[] array = splitParams(params);
        // Empty or null params open nothing.
        if (array != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(array[0]));
            // NEW_TASK is needed because the shared context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Environment.getInstance().getContext().startActivity(intent);
        }
    }
}
