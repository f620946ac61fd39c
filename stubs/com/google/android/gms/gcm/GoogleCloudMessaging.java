/*
 * Stand-in for Google Play services' GoogleCloudMessaging, written for this project (play-services
 * is not served). Only the members the project calls are here. Nothing is sent to Google: the
 * registration id is made on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Push registration; register gives this app one id for the life of the process.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private String registrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * Returns the registration id, the same on every call; it fails without a sender id.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null)
			throw new IOException("No sender id");
		// Only the first sender id is checked, and the id is not tied to any sender.
		if (registrationId == null)
			registrationId = "local-" + UUID.randomUUID().toString();
		return registrationId;
	}
}
