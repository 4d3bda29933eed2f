/*
 * Receives the results of network requests for PayPalService and turns each success or failure
 * into changes to the service's session state, tracking events, and calls on its result listener
 * or waiting step. Login and device-check results go to a waiting step if one is set. Otherwise a
 * login result is parked in loginResultPending and pendingLoginError to be picked up later.
 * Payment successes build a ProofOfPayment for the listener, then either finish or, for a
 * remembered card, start tokenizing it. Tokens from the server get a local expiry time through
 * newTimedToken.
 */
package com.paypal.android.sdk.payments;

import android.util.Log;

import com.paypal.android.sdk.AccessTokenStore;
import com.paypal.android.sdk.ClientPaymentResponse;
import com.paypal.android.sdk.ConsentCodeResponse;
import com.paypal.android.sdk.ConsentStore;
import com.paypal.android.sdk.DeviceCheckResponse;
import com.paypal.android.sdk.GetAppMetadataResponse;
import com.paypal.android.sdk.GrantConsentRequest;
import com.paypal.android.sdk.LoginResponse;
import com.paypal.android.sdk.MobilePaymentResponse;
import com.paypal.android.sdk.PhoneFormats;
import com.paypal.android.sdk.RequestExecutor;
import com.paypal.android.sdk.ResponseHandler;
import com.paypal.android.sdk.SdkCore;
import com.paypal.android.sdk.TimedToken;
import com.paypal.android.sdk.TrackingEvent;
import com.paypal.android.sdk.UserIdentity;
import com.paypal.android.sdk.UserIdentityType;

import java.util.UUID;

final class PayPalServiceResponseHandler extends ResponseHandler {
	
	private PayPalService service;
	
	public PayPalServiceResponseHandler(PayPalService service, RequestExecutor executor) {
		super(executor);
		this.service = service;
		setRequestCompleteListener();
	}
	
	@Override
	public final void onSuccess(GetAppMetadataResponse response) {
		service.track(TrackingEvent.AuthorizationSuccessful, response.getAttemptCount());
		service.resultListener.onMerchantName(response.merchantName);
		service.resultListener.onComplete();
	}
	
	// Client payment
	@Override
	public final void onSuccess(ClientPaymentResponse response) {
		service.track(TrackingEvent.PaymentSuccessful, response.getAttemptCount(), response.getPaymentId());
		
		ProofOfPayment proofOfPayment = new ProofOfPayment(response.getState(), response.getPaymentId(),
				response.getCreateTime(), response.getTransactionId(), response.getIntent());
		
		service.resultListener.onProofOfPayment(proofOfPayment);
		
		// True when there is no card number or the user chose not to remember the card; for
		// example, a remembered payment without a card number finishes here but keeps any stored
		// card.
		boolean noCardToStore = response.getCardNumber() == null || !response.shouldRemember();
		
		if(noCardToStore) {
			if(!response.shouldRemember()) {
				service.clearStoredCard();
			}
			service.resultListener.onComplete();
		} else {
			// A remembered card is tokenized under a fresh random callback id; onComplete is not
			// called on this path.
			String callbackId = UUID.randomUUID().toString();
			service.getApiClient().tokenizeCreditCard(service.getSessionState().deviceToken.getValue(), callbackId, 
					response.getPayerId(), response.getCardNumber(), response.getCardType(), response.getExpiryMonth(), response.getExpiryYear());
		}
	}

	// Login with PIN and Password
	@Override
	public final void onSuccess(LoginResponse response) {
		// Caps the access token lifetime at 840 seconds: a server value of 3600 becomes 840, while
		// 600 stays 600.
		long timeout = response.expiresInSeconds > 840L ? 840L : response.expiresInSeconds;
		
		service.getSessionState().accessToken = newTimedToken(response.accessToken, timeout);
		service.getSessionState().userId = response.userId;
		service.getSessionState().sessionId = response.sessionId;
			
		UserIdentity userAuth = new UserIdentity();
		if(response.loginIdentifier.isEmail()) {
			userAuth.setEmail(response.loginIdentifier.getEmail());
			userAuth.setType(UserIdentityType.EMAIL);
		} else {
			userAuth.setPhone(response.loginIdentifier.getPhone());
			userAuth.setType(UserIdentityType.PHONE);
		}
		service.getSessionState().userIdentity = userAuth;
		
		// The login name is the email as given, or the phone number formatted with the default
		// phone format.
		if(response.loginIdentifier.isEmail()) {
			service.getSessionState().loginName = response.loginIdentifier.getEmail();
			service.trackLogin(TrackingEvent.LoginPassword, response.rememberUser, response.getAttemptCount()); 
		} else {
			service.getSessionState().loginName = response.loginIdentifier.getPhone().format(PhoneFormats.getDefault());
			service.trackLogin(TrackingEvent.LoginPIN, response.rememberUser, response.getAttemptCount());
		}
		
		// If a step is waiting, it proceeds at once and is then reset; if none is waiting, the
		// success is marked pending so it can be delivered later.
		if(service.loginStep != null) {
			service.loginResultPending = false;
			service.loginStep.proceedAfterDelay();
			service.resetLoginStep();
		} else {
			service.loginResultPending = true;
		}
	}

	// Mobile payment
	@Override
	public final void onSuccess(MobilePaymentResponse response) {
		service.track(TrackingEvent.PaymentSuccessful, response.getAttemptCount(), response.getPaymentId());
		
		// The session is kept only if the user asked to be remembered and the access token exists
		// and has not expired; otherwise the whole user session is cleared.
		if(response.shouldRemember() && (service.getSessionState().accessToken != null && !service.getSessionState().accessToken.isExpired())) {
			AccessTokenStore.save(service.getSessionState().accessToken, service.getStorageKey());

			// Log in again with the stored user identity.
			if(service.getSessionState().userIdentity != null) {
				service.loginWithUserIdentity(service.getSessionState().userIdentity);
			}
		} else {
			service.clearUserSession();
		}
		ProofOfPayment proofOfPayment = new ProofOfPayment(response.getState(), response.getPaymentId(),
				response.getCreateTime(), response.getTransactionId(), response.getIntent());
		
		service.resultListener.onProofOfPayment(proofOfPayment);
		service.resultListener.onComplete();
	}
	
	// Device check
	@Override
	public final void onSuccess(DeviceCheckResponse response) {
		service.track(TrackingEvent.DeviceCheck, response.getAttemptCount());
		
		// Stores the device token with a local expiry and clears the checking flag before
		// releasing the waiting step.
		service.getSessionState().deviceToken = newTimedToken(response.deviceToken, response.expiresInSeconds);
		service.setCheckingDevice(false);

		// The waiting step is advanced once and then unset, so a later device check result does
		// not advance it again.
		if (service.deviceCheckStep != null) {
			service.deviceCheckStep.proceedAfterDelay();
			service.setDeviceCheckStep(null);	
		}
	}

	// Token
	@Override
	public final void onSuccess(ConsentCodeResponse tokenResponse) {
		GrantConsentRequest consentRequest = new GrantConsentRequest(
				tokenResponse.getPayerId(),
				tokenResponse.tokenId, 
				tokenResponse.getLastDigits(),
				tokenResponse.getCardType(), 
				tokenResponse.getExpiryMonth(), 
				tokenResponse.getExpiryYear(),
				tokenResponse.getValidUntil());

		// The consent is saved under the service's storage key and the configured environment
		// name, and then the listener is told the flow is complete.
		ConsentStore consentStore = new ConsentStore(SdkCore
				.getInstance().getStorage(), service.getStorageKey());
		consentStore.save(consentRequest, service.config.getEnvironmentName());
		service.resultListener.onComplete();
	}
	

	@Override
	public final void onFailure(LoginResponse response) {
		String errorMessage = response.getError().getMessage();
		Log.e(PayPalService.TAG, errorMessage);
		service.clearUserSession();		
		if(response.loginIdentifier.isEmail()) {
			service.trackLoginError(TrackingEvent.LoginPassword, response.rememberUser, errorMessage, response.getAttemptCount(), null);
		} else {
			service.trackLoginError(TrackingEvent.LoginPIN, response.rememberUser, errorMessage, response.getAttemptCount(), null);
		}
		
		service.resetLoginState();
		// As on success, the error goes straight to a waiting login step; if none is waiting, it
		// is parked in pendingLoginError and flagged as pending.
		if(service.loginStep != null) {		
			service.loginResultPending = false;
			service.loginStep.onError(service.getStepError(response));
		} else {			
			service.loginResultPending = true;	
			service.pendingLoginError = service.getStepError(response);
		}
	}
	
	@Override
	public final void onFailure(DeviceCheckResponse response) {
		service.sendDeviceCheckError(response);
	}
	
	@Override
	public final void onFailure(MobilePaymentResponse response) {
		service.handlePaymentError(response);
	}
	
	@Override
	public final void onFailure(ClientPaymentResponse response) {
		service.handlePaymentError(response);
	}

	@Override
	public final void onFailure(GetAppMetadataResponse response) {
		String errorMessage = response.getError().getMessage();
		Log.e(PayPalService.TAG, errorMessage);
		service.resultListener.onError(service.getStepError(response));
	}
	
	@Override
	public final void onFailure(ConsentCodeResponse response) {
		String errorMessage = response.getError().getMessage();
		Log.e(PayPalService.TAG, errorMessage);
		// A consent code failure is only logged; the listener still gets onComplete rather than an
		// error.
		service.resultListener.onComplete();
	}
	
	private static TimedToken newTimedToken(String token,
			long seconds) {
		// Session start time is local time, not server time.
		long sessionStartTime = System.currentTimeMillis();
		// Expiry is the local clock time plus the seconds in milliseconds: 840 seconds gives now +
		// 840000 ms.
		long expiresAt = sessionStartTime + seconds * 1000;
		return new TimedToken(token, expiresAt, true);
	}
}
