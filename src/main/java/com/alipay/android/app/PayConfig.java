/*
 * Declares the settings a payment flow reads: order fields such as subject, trade number, seller
 * and return or notify URLs; signing and charset; app, device and SDK identity; timeouts; and
 * flags for debug, sandbox, logging, cancelation and synchronous runs. One method sets a result
 * status and one builds a request string from a field map.
 */
package com.alipay.android.app;

import android.content.Context;

import request.PayRequest;
import account.AccountInfo;

import java.util.HashMap;

public interface PayConfig {
	
	public boolean isDebug();
	
	public int getErrorCode();
	
	public String getSubject();

	public String getTradeNo();

	public String getNotifyUrl();
	
	public String getSeller();

	public String getReturnUrl();
	
	public String getSignType();
	
	public String getCharset();
	
	public String getAppId();

	public int getAppVersion();

	public int getProcessId();
	
	public String getLocale(Context context);
	
	public String getDeviceId(Context context);
	
	public int getSdkVersion();
	
	public int getTimeout();
	
	public String getClientVersion();
	
	public String buildRequest(Context context, HashMap fields);
	
	/**
	 * PayUtils.runPay checks this before sending its OnDestroy event in cleanup.
	 */
	public boolean isLogEnabled();

	public boolean isSandbox();

	public boolean isCancelable();

	public String getSignData(Context context);
	
	public String getBizType();
	
	/**
	 * PayUtils.runPay puts this value in the memo of its early status 4000 reply.
	 */
	public String getPayUrl();
	
	public String getHost();
	
	public AccountInfo getAccountInfo();
	
	public void setResultStatus(String status);
	
	public boolean isSynchronous();
	
	public String getPartner();
	
	public String getSecurityKey();
	
	public String getPayParams(PayRequest request);
	
	public String getExtras();
}
