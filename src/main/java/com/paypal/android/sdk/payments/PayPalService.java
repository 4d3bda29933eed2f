/*
 * Runs the server calls behind the kit's screens. onCreate sets up SdkCore, a RequestExecutor and
 * a PayPalServiceResponseHandler built on it. onStartCommand takes the configuration and points
 * the executor at its server URL. The screens bind and call checkDevice, login, pay and
 * fetchAppMetadata. The step waiting for each answer is kept in loginStep or deviceCheckStep, and
 * the session tokens live in sessionState, so a device token must exist before login, and an
 * access token before pay.
 */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.paypal.android.sdk.ConsentStore;
import com.paypal.android.sdk.DeviceCheckResponse;
import com.paypal.android.sdk.GetAppMetadataResponse;
import com.paypal.android.sdk.LoginResponse;
import com.paypal.android.sdk.MobilePaymentResponse;
import com.paypal.android.sdk.Phone;
import com.paypal.android.sdk.PhoneFormats;
import com.paypal.android.sdk.RequestExecutor;
import com.paypal.android.sdk.RiskManager;
import com.paypal.android.sdk.RiskSource;
import com.paypal.android.sdk.SdkCore;
import com.paypal.android.sdk.ServerResponse;
import com.paypal.android.sdk.TrackingEvent;
import com.paypal.android.sdk.UserIdentity;
import com.paypal.android.sdk.UserIdentityType;

/**
 * Talks to the PayPal server for the kit's screens and keeps the session: the device token, the
 * logged-in user, and the steps waiting for an answer. The app starts it with the configuration
 * extra; the screens bind to it.
 */
public final class PayPalService extends Service {

	static final String TAG = PayPalService.class.getSimpleName();
	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	PayPalConfiguration config;
	/**
	 * PaymentConfirmActivity sets this when it binds; handlePaymentError reports through it, so it
	 * must be set before a payment error arrives.
	 */
	ResultListener resultListener;
	PaymentStep loginStep;
	boolean loginResultPending;
	StepError pendingLoginError;
	PaymentStep deviceCheckStep;
	/**
	 * This is true from the sending of a device check until sendDeviceCheckError clears it. While
	 * it is true, a non-retry checkDevice only swaps the waiting step.
	 */
	private boolean checkingDevice;
	/**
	 * The last device-check request, kept so that a retry resends the same object and its attempt
	 * count grows.
	 */
	private DeviceCheckResponse deviceCheck;
	private final SessionState sessionState = new SessionState();
	private RequestExecutor apiClient;

	@Override
	public void onCreate() {
		super.onCreate();
		SdkCore.getInstance().init(this, new AndroidSDKCoreEnvironment().getPrefsFile());
		apiClient = new RequestExecutor();
		// The handler is not kept here. Answers reach the service only once
		// ResponseHandler.setRequestCompleteListener has made it the executor's listener.
		new PayPalServiceResponseHandler(this, apiClient);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without the extra keeps the earlier configuration.
		if (intent != null && intent.hasExtra(EXTRA_PAYPAL_CONFIGURATION)) {
			config = intent.getParcelableExtra(EXTRA_PAYPAL_CONFIGURATION);
			// An invalid configuration is still stored, but the executor's server URL is left
			// unchanged.
			if (config != null && config.isValid()) {
				apiClient.setServerUrl(config.getServerUrl());
			}
		}
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new PayPalServiceBinder(this);
	}

	@Override
	public void onDestroy() {
		// Drops requests that are still queued, so their answers never reach the handler.
		apiClient.shutdown();
		super.onDestroy();
	}

	/** Null until the service is started with the configuration extra. */
	PayPalConfiguration getConfiguration() {
		return config;
	}

	SessionState getSessionState() {
		return sessionState;
	}

	RequestExecutor getApiClient() {
		return apiClient;
	}

	String getStorageKey() {
		// With environment "live" and client id "abc" the key is "live.abc"; config must already
		// be set.
		return config.getEnvironmentName() + "." + config.getClientId();
	}

	/** Starts a payment: the device stays checked, the last user's login is dropped. */
	void initializeSession() {
		// Clears the user's tokens, the waiting login step and any pending login result, but keeps
		// the device token, so isDeviceChecked can stay true across payments.
		clearUserSession();
		resetLoginStep();
		resetLoginState();
	}

	boolean isDeviceChecked() {
		// The device counts as checked only while a device token is held and has not reached its
		// expiry time.
		return sessionState.deviceToken != null && !sessionState.deviceToken.isExpired();
	}

	/**
	 * Asks the server for a device token; the step proceeds or gets the error when it answers. A
	 * retry sends the last check again, as its next attempt.
	 */
	void checkDevice(PaymentStep step, boolean retry) {
		// The step is replaced even when no request goes out, so the latest caller gets the answer
		// of the check already running.
		setDeviceCheckStep(step);
		// A check is already waiting for its answer, so this call only waits for it.
		if (checkingDevice && !retry) {
			return;
		}
		// A fresh request is built unless this is a retry of an earlier one. The correlation id
		// comes from RiskManager, which returns the same id it cached before.
		if (!retry || deviceCheck == null) {
			String correlationId = RiskManager.getInstance().getCorrelationId(this,
					SdkCore.getInstance().getStorage().getPreferences(), RiskSource.MSDK,
					Version.PRODUCT_VERSION, null, false);
			deviceCheck = new DeviceCheckResponse(config.getClientId(), correlationId);
		}
		setCheckingDevice(true);
		apiClient.execute(deviceCheck);
	}

	void setCheckingDevice(boolean checkingDevice) {
		this.checkingDevice = checkingDevice;
	}

	void setDeviceCheckStep(PaymentStep step) {
		deviceCheckStep = step;
	}

	void sendDeviceCheckError(DeviceCheckResponse response) {
		// The flag and the step are cleared before onError runs, so the step's onError can start a
		// new check at once.
		setCheckingDevice(false);
		PaymentStep step = deviceCheckStep;
		setDeviceCheckStep(null);
		if (step != null) {
			// With no waiting step the error is dropped.
			step.onError(getStepError(response));
		}
	}

	void fetchAppMetadata() {
		apiClient.execute(new GetAppMetadataResponse(config.getClientId()));
	}

	/** Logs in by email and password, or, for a login name without '@', by phone and PIN. */
	void login(String loginName, String secret, PaymentStep step) {
		UserIdentity identity = new UserIdentity();
		// An '@' anywhere makes an email: "a@b" is taken as an email, while "555 0101" becomes a
		// phone with digits "5550101".
		if (loginName.indexOf('@') >= 0) {
			identity.setEmail(loginName);
			identity.setType(UserIdentityType.EMAIL);
		} else {
			identity.setPhone(new Phone(loginName));
			identity.setType(UserIdentityType.PHONE);
		}
		// Stored before sending, so the step is in place when the answer is handled on the main
		// thread.
		loginStep = step;
		// This needs sessionState.deviceToken, so the device check must have succeeded first.
		apiClient.execute(new LoginResponse(sessionState.deviceToken.getValue(), identity, secret, false));
	}

	/** Pays with the logged-in user's account. */
	void pay(PayPalPayment payment) {
		// This needs sessionState.accessToken, so login must have succeeded first.
		apiClient.execute(new MobilePaymentResponse(sessionState.accessToken.getValue(),
				payment.amount.toPlainString(), payment.currencyCode, payment.shortDescription,
				payment.intent, false));
	}

	/** Keeps the user's identity for the next login. */
	void loginWithUserIdentity(UserIdentity identity) {
		sessionState.userIdentity = identity;
		// A phone with digits "5550101" is shown as "(555) 010-1", because the pattern stops where
		// the digits end.
		sessionState.loginName = identity.isEmail() ? identity.getEmail()
				: identity.getPhone().format(PhoneFormats.getDefault());
	}

	void clearUserSession() {
		sessionState.accessToken = null;
		sessionState.userId = null;
		sessionState.sessionId = null;
		sessionState.userIdentity = null;
		sessionState.loginName = null;
	}

	void resetLoginStep() {
		loginStep = null;
	}

	void resetLoginState() {
		loginResultPending = false;
		pendingLoginError = null;
	}

	void clearStoredCard() {
		// Empties the ConsentStore under this environment and client id; config must already be
		// set.
		new ConsentStore(SdkCore.getInstance().getStorage(), getStorageKey()).clear();
	}

	StepError getStepError(ServerResponse response) {
		// The response must have failed, because its error is dereferenced.
		return new StepError(this, response.getError().getMessage(), response.getError().getStatusCode());
	}

	void handlePaymentError(ServerResponse response) {
		resultListener.onError(getStepError(response));
	}

	/**
	 * These tracking calls only write to the log.
	 */
	void track(TrackingEvent event, int attempt) {
		Log.i(TAG, event + " (attempt " + attempt + ")");
	}

	void track(TrackingEvent event, int attempt, String paymentId) {
		Log.i(TAG, event + " " + paymentId + " (attempt " + attempt + ")");
	}

	void trackLogin(TrackingEvent event, boolean rememberUser, int attempt) {
		Log.i(TAG, event + (rememberUser ? " remembered" : "") + " (attempt " + attempt + ")");
	}

	void trackLoginError(TrackingEvent event, boolean rememberUser, String message, int attempt,
			String errorCode) {
		Log.i(TAG, event + " failed: " + message + " (attempt " + attempt + ")");
	}
}
