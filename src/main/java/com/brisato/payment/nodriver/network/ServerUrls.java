/*
 * Builds the server addresses used by the payment client from a set of mutable static base URLs
 * and flags in BrisatoSettings. buildApiUrl reads baseUrl, which the UrlProvider method setAddress
 * and useDomainAsBaseUrl can replace at runtime. Because these fields are static, that change
 * affects every later call from any instance. An explicit payServerUrl in the settings takes
 * priority over the other sources in both buildApiUrl and getCheckUrl.
 */
package com.brisato.payment.nodriver.network;

import android.text.TextUtils;

import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;

public final class ServerUrls implements UrlProvider {
	private static String clientPrefix = "ClientPay/";
	private static String baseUrl = "http://203.0.113.10:8080/";
	private static String payosBaseUrl = "http://payos.vendor.example:8080/";
	private static String wwwBaseUrl = "http://www.vendor.example:8080/";
	private static String fallbackBaseUrl = "http://203.0.113.20:80/";
	private static String pathPrefix = "Client/";
	private static String payDomainUrl = "http://pay.vendor.example:8080/";
	private static String alternateUrl = "http://203.0.113.10:8080/";
	private static String overseasUrl = "http://203.0.113.30:8080/";
	private static String payServiceAddressUrl = "http://payservice.vendor.example:8088/Client/service/payserviceaddr";

	/**
	 * Picks the prefix first: payServerUrl if it is set, otherwise the test server base, otherwise
	 * the overseas base, otherwise baseUrl. clientPrefix is appended to whichever is picked. The
	 * request code then selects the path. For example, code 8 with no flags set gives baseUrl +
	 * clientPrefix + "user/loginPayJson". isPayJson and isEncode are not read.
	 */
	public static String buildApiUrl(int code, boolean isPayJson, boolean isEncode) {
		String apiPrefix = baseUrl + clientPrefix;
		if (BrisatoSettings.payServerUrl != null) {
			apiPrefix = BrisatoSettings.payServerUrl + clientPrefix;
		} else if (BrisatoSettings.isTestServer) {
			apiPrefix = fallbackBaseUrl + clientPrefix;
		} else if (BrisatoSettings.isGoogle || BrisatoSettings.isOversea) {
			apiPrefix = payosBaseUrl + clientPrefix;
		}
		String apiUrl = "";
		switch (code) {
		case 8:
			apiUrl = "user/loginPayJson";
			break;
		case 19:
			apiUrl = "user/logOut";
			break;
		case 6:
			apiUrl = "user/UserRegAction";
			break;
		case 7:
			apiUrl = "user/UserLoginAction";
			break;
		case 11:
			apiUrl = "user/GetCurrentAccountAction";
			break;
		case 12:
			apiUrl = "pay/GetUserCoinsAction";
			break;
		case 13:
			apiUrl = "user/getUserInfoJson";
			break;
		case 14:
			apiUrl = "pay/GetPaymentResultAction";
			break;
		case 15:
			apiUrl = "pay/GetPaymentResultNewAction";
			break;
		case 16:
			apiUrl = "pay/UpdatePaymentStateAction";
			break;
		case 17:
			apiUrl = "pay/GetPaymentResultInternalAction";
			break;
		case 18:
			apiUrl = "user/LoginOutAction";
			break;
		case 1:
			apiUrl = "user/updateUserInfo";
			break;
		case 2:
			apiUrl = "user/updateUserPassword";
			break;
		case 3:
			apiUrl = "pay/OnlinePayAction";
			break;
		case 5:
			apiUrl = "pay/OnlinePaySmsAction";
			break;
		case 4:
			apiUrl = "pay/GenPayAction";
			break;
		case 23:
			apiUrl = "pay/AlipayCallBackAction";
			break;
		case 32:
			apiUrl = "pay/AlipayCallBackNewAction";
			break;
		case 21:
			apiUrl = "pay/CheckOrderListAction";
			break;
		case 24:
			apiUrl = "pay/BuyOnlineAction";
			break;
		case 22:
			apiUrl = "charge/ChargeAction";
			break;
		case 33:
			apiUrl = "charge/CheckChargeStateAction";
			break;
		case 25:
			apiUrl = "user/UserBindRegCodeAction";
			break;
		case 20:
			apiUrl = "user/SendValidateEmailAction";
			break;
		case 9:
			apiUrl = "user/SendUpdatePasswordAction";
			break;
		case 10:
			apiUrl = "user/GetLoginStateAction";
			break;
		case 27: {
			// Clearing the prefix makes this the only code that returns an absolute address
			// unaffected by the base URL selection.
			apiPrefix = "";
			apiUrl = "http://card.pay.ofpay.com/rcvcard.do";
			break;
		}
		case 28:
			apiUrl = "pay/PrepaidCardCallBackAction";
			break;
		case 29:
			apiUrl = "pay/PrepaidCardQueryAction";
			break;
		case 30:
			apiUrl = "pay/VerifyPayPalPaymentAction";
			break;
		case 31:
			apiUrl = "pay/UpdatePayPalPaymentAction";
			break;
		case 34:
			apiUrl = "clientweb/code/login.html";
			break;
		case 35:
			apiUrl = "clientweb/code/register.html";
			break;
		// An unknown code leaves the path empty, so the caller gets just the prefix.
		default:
			break;
		}
		// Every resolved address is written to the error log.
		LogUtil.error("", "prefix "+apiPrefix+apiUrl);
		return apiPrefix + apiUrl;
	}

	public static void useDomainAsBaseUrl() {
		baseUrl = payDomainUrl;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * False when baseUrl is null or empty. setAddress never sets it to an empty value.
	 */
	public static boolean hasBaseUrl() {
		return baseUrl != null && baseUrl.length() > 0;
	}

	@Override
	public final void setAddress(String url) {		
		if (BrisatoSettings.isTestServer) {
			baseUrl = fallbackBaseUrl;
			wwwBaseUrl = fallbackBaseUrl;
		} else if (!TextUtils.isEmpty(url)) {// 默认服务器下才接受传入的服务器地址
			baseUrl = url;
		}
	}

	@Override
	public final String getBackupDomain() {
		// Overseas and Google builds get their own backup server; all others share alternateUrl.
		if (BrisatoSettings.isGoogle || BrisatoSettings.isOversea) {
			return overseasUrl;
		}
		return alternateUrl;
	}

	@Override
	public final String getCheckUrl() {
		// Joins payServerUrl with pathPrefix and the service path, so payServerUrl needs a
		// trailing slash for the result to be well formed.
		if (BrisatoSettings.payServerUrl != null) {
			return BrisatoSettings.payServerUrl + pathPrefix + "service/payserviceaddr";
		}
		return payServiceAddressUrl;
	}

	@Override
	public final String getDomain() {
		return payDomainUrl;
	}

	
}
