/*
 * Supplies fixed defaults for every PayConfig value. Most order fields are empty strings, signing
 * is RSA with UTF-8, and device values come from the Android runtime. The only settable state is
 * the host, which the pay URL is built from, and a stored result status.
 */
package com.alipay.android.app;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import account.AccountInfo;
import request.PayRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The kit's configuration. The host is the cashier server's base address (scheme, host and port);
 * it is unset until the integrator sets it.
 */
public class DefaultPayConfig implements PayConfig {

    private String host;
    private String resultStatus;

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getPayUrl() {
        // Null until setHost has been called; a host of h gives h + "/pay", with no separator
        // added beyond the one slash.
        return host == null ? null : host + "/pay";
    }

    public boolean isDebug() {
        return false;
    }

    public int getErrorCode() {
        return 0;
    }

    public String getSubject() {
        return "";
    }

    public String getTradeNo() {
        return "";
    }

    public String getNotifyUrl() {
        return "";
    }

    public String getSeller() {
        return "";
    }

    public String getReturnUrl() {
        return "";
    }

    public String getSignType() {
        // Signing type and charset are constant, so every request is labeled RSA and utf-8.
        return "RSA";
    }

    public String getCharset() {
        return "utf-8";
    }

    public String getAppId() {
        return "";
    }

    public int getAppVersion() {
        return 1;
    }

    public int getProcessId() {
        // The id of the process this code runs in; in the service, that is the service's process.
        return Process.myPid();
    }

    public String getLocale(Context context) {
        // The current resource configuration's locale, as a string such as en_US; it needs a live
        // context.
        return context.getResources().getConfiguration().locale.toString();
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public int getSdkVersion() {
        // The device's platform API level.
        return Build.VERSION.SDK_INT;
    }

    /**
     * Milliseconds a request to the cashier server may take.
     */
    public int getTimeout() {
        return 30000;
    }

    public String getClientVersion() {
        return "1.0";
    }

    /**
     * The body of a request to the cashier server: the fields as one JSON object.
     */
    public String buildRequest(Context context, HashMap fields) {
        // Each map entry becomes one top-level key of the object; e.g. {a=1} gives {"a":1}.
        return new JSONObject(fields).toString();
    }

    public boolean isLogEnabled() {
        return false;
    }

    public boolean isSandbox() {
        return false;
    }

    public boolean isCancelable() {
        // The defaults let the user cancel and run the pay call synchronously.
        return true;
    }

    public String getSignData(Context context) {
        return "";
    }

    public String getBizType() {
        return "";
    }

    public AccountInfo getAccountInfo() {
        // No account is supplied by default.
        return null;
    }

    public void setResultStatus(String status) {
        resultStatus = status;
    }

    public boolean isSynchronous() {
        return true;
    }

    public String getPartner() {
        return "";
    }

    public String getSecurityKey() {
        return "";
    }

    public String getPayParams(PayRequest request) {
        return "";
    }

    public String getExtras() {
        return "";
    }
}
