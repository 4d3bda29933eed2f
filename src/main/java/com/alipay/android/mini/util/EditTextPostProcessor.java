/*
 * Keeps a static map from view id to text. Each change rebuilds that text from the callback's
 * start, before and count values, so the real text survives while the field shows something else.
 * getTextMD5 hashes the kept text and clear drops it.
 */
package com.alipay.android.mini.util;

import android.util.SparseArray;

import com.alipay.android.app.encrypt.MD5;

/**
 * Keeps the real text of masked fields by view id, edit by edit.
 */
public class EditTextPostProcessor {

    private static final SparseArray<String> texts = new SparseArray<String>();

    public static void onTextChanged(int id, String text, int start, int before, int count) {
        String old = getText(id);
        // Keeps old text before start, the count new characters from the field's text, and old
        // text after the replaced span; old "abcd", text "abXcd", start 2, before 0, count 1 gives
        // "abXcd".
        texts.put(id, old.substring(0, Math.min(start, old.length())) + text.substring(start, start + count)
                + old.substring(Math.min(start + before, old.length())));
    }

    public static String getText(int id) {
        return texts.get(id, "");
    }

    public static String getTextMD5(int id) throws Exception {
        return MD5.encryptMd5_32(getText(id));
    }

    public static void clear(int id) {
        texts.remove(id);
    }
}
