/*
 * Stand-in for Google Play services' UserRecoverableAuthException, written for this project
 * (play-services is not served); GoogleAccountCredential of google-api-client-android refers to it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A sign-in failure the user can mend through the activity getIntent() starts.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
