/*
 * Stand-in for the Facebook SDK's session status callback (obfuscated name cc), written for this
 * project (the SDK is not served). Only the members the project calls are here.
 */
package com.facebook;

/**
 * Told when a session changes state: a(session, state, error).
 */
public interface cc {

	void a(bp session, ch state, Exception exception);
}
