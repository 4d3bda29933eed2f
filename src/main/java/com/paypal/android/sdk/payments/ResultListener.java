/*
 * Callback interface that carries the merchant name, the proof of payment, errors and the end of a
 * request to one screen.
 */
package com.paypal.android.sdk.payments;

/** The screen that waits for PayPalService's answers about the app and the payment. */
interface ResultListener {
	void onMerchantName(String merchantName);

	void onProofOfPayment(ProofOfPayment proofOfPayment);

	/** The last answer of a request has been handed on. */
	void onComplete();

	void onError(StepError error);
}
