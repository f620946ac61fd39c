/*
 * Stand-in for the Facebook SDK's request callback, written for this project
 * (the SDK is not served). Only the members the project calls are here.
 */
package com.facebook;

/**
 * Told the response of a request: onResponse(response).
 */
public interface StatusPostCallback {

	void onResponse(StatusPostResponse response);
}
