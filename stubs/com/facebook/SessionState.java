/*
 * Stand-in for the Facebook SDK's session state, written for this project
 * (the SDK is not served).
 */
package com.facebook;

/**
 * The states a stand-in session can be in.
 */
public enum SessionState {
	OPENED,
	CLOSED
}
