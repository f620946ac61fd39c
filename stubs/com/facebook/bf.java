/*
 * Stand-in for the Facebook SDK's request callback (obfuscated name bf), written for this project
 * (the SDK is not served). Only the members the project calls are here.
 */
package com.facebook;

/**
 * Told the response of a request: a(response).
 */
public interface bf {

	void a(bo response);
}
