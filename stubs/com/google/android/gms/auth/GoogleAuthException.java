/*
 * Stand-in for Google Play services' GoogleAuthException, written for this project (play-services
 * is not served); GoogleAccountCredential of google-api-client-android refers to it.
 */
package com.google.android.gms.auth;

/**
 * A sign-in failure.
 */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
