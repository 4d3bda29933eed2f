/*
 * Describes a failed request: a message that can be shown to the user, plus the HTTP status when
 * one was kept.
 */
package com.paypal.android.sdk;

/**
 * Why a request failed: the server's message and HTTP status, or no status when the server was
 * not reached.
 */
public final class ResponseError {

	private final String message;
	/**
	 * An Integer so that it can be null. RequestExecutor leaves it null both when the server was
	 * unreachable and when its answer could not be parsed.
	 */
	private final Integer statusCode;

	ResponseError(String message, Integer statusCode) {
		this.message = message;
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public Integer getStatusCode() {
		return statusCode;
	}
}
