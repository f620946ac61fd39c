/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException, written for this
 * project (play-services is not served); GoogleAccountCredential of google-api-client-android
 * refers to it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Sign-in failed because Play services are missing or out of date; getConnectionStatusCode() says
 * which.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
