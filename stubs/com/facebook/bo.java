/*
 * Stand-in for the Facebook SDK's response (obfuscated name bo), written for this project (the SDK
 * is not served). Only the members the project calls are here.
 */
package com.facebook;

/**
 * The answer of a request; a() is the error, null when the request succeeded.
 */
public class bo {

	private final Exception error;

	bo(Exception error) {
		this.error = error;
	}

	public Exception a() {
		return error;
	}
}
