/*
 * A marker interface with no members, so implementing it adds no behaviour.
 */
package com.alipay.android.mini.window.sdk;

public interface IntentSource {
}
