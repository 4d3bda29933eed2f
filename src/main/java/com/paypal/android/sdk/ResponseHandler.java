/*
 * A subclass gets one typed callback per request type. Each ServerResponse's dispatch picks the
 * matching overload on the main thread, onSuccess when no error was set and onFailure otherwise.
 * Nothing reaches the subclass until it calls setRequestCompleteListener, because the executor's
 * listener stays unset until then.
 */
package com.paypal.android.sdk;

/**
 * Receives the answers of the requests that a RequestExecutor sends, on the main thread.
 */
public abstract class ResponseHandler {

	private final RequestExecutor executor;

	public ResponseHandler(RequestExecutor executor) {
		this.executor = executor;
	}

	/** Makes this handler the receiver of every answer of the executor. */
	protected final void setRequestCompleteListener() {
		// The executor keeps a single listener, so the handler that calls this last receives every
		// later answer, including answers to requests queued earlier.
		executor.listener = this;
	}

	public abstract void onSuccess(GetAppMetadataResponse response);

	public abstract void onSuccess(ClientPaymentResponse response);

	public abstract void onSuccess(LoginResponse response);

	public abstract void onSuccess(MobilePaymentResponse response);

	public abstract void onSuccess(DeviceCheckResponse response);

	public abstract void onSuccess(ConsentCodeResponse response);

	public abstract void onFailure(LoginResponse response);

	public abstract void onFailure(DeviceCheckResponse response);

	public abstract void onFailure(MobilePaymentResponse response);

	public abstract void onFailure(ClientPaymentResponse response);

	public abstract void onFailure(GetAppMetadataResponse response);

	public abstract void onFailure(ConsentCodeResponse response);
}
