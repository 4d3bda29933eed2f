/*
 * Ties each numeric result status to a string-resource name. The name is looked up through the
 * shared context only when a memo is asked for.
 */
package com.alipay.android.app;

import android.content.Context;

import common.ResourceIds;
import environment.Environment;

/**
 * The result codes of a pay call, with their memos.
 */
public enum PayResultInfo {
    /**
     * SUCCEEDED has no memo name, so getMemo gives an empty string for it.
     */
    SUCCEEDED(9000, null), FAILED(4000, "msp_error_title_default"), CANCELED(6001, "msp_memo_user_cancel");

    private final int code;
    private final String memoName;

    PayResultInfo(int code, String memoName) {
        this.code = code;
        this.memoName = memoName;
    }

    /**
     * An unknown code gives FAILED.
     */
    public static PayResultInfo fromCode(int code) {
        for (PayResultInfo info : values()) {
            if (info.code == code) {
                return info;
            }
        }
        // Any code not listed, e.g. 1234, is treated as FAILED.
        return FAILED;
    }

    public int getCode() {
        return code;
    }

    public String getMemo() {
        Context context = Environment.getInstance().getContext();
        // Needs Environment's context to be set first; e.g. CANCELED resolves msp_memo_user_cancel
        // to its localized text.
        return memoName == null ? "" : context.getString(ResourceIds.string(memoName));
    }
}
