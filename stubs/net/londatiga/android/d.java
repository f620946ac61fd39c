/*
 * Stand-in for the net.londatiga popup size (obfuscated name d), written for this project (the
 * library is not served).
 */
package net.londatiga.android;

/**
 * The size of a b_2 popup bubble.
 */
public enum d {
	SMALL, MEDIUM, LARGE
}
