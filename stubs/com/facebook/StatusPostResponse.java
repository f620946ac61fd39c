/*
 * Stand-in for the Facebook SDK's response, written for this project (the SDK
 * is not served). Only the members the project calls are here.
 */
package com.facebook;

/**
 * The answer of a request; getError() is the error, null when the request succeeded.
 */
public class StatusPostResponse {

	private final Exception error;

	StatusPostResponse(Exception error) {
		this.error = error;
	}

	public Exception getError() {
		return error;
	}
}
