/*
 * Stand-in for Google Play services' GoogleAuthUtil, written for this project (play-services is
 * not served); GoogleAccountCredential of google-api-client-android calls it. Nothing is asked of
 * Google: the token is made on this device.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Hands out access tokens for an account and scope.
 */
public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/**
	 * Returns a local token naming the account; it fails without an account name.
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0)
			throw new GoogleAuthException("No account name");
		// Scope is ignored here; the real call gets a token from Google for that scope.
		return "local-token:" + accountName;
	}

	/**
	 * Local tokens never expire, so there is nothing to forget.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}
