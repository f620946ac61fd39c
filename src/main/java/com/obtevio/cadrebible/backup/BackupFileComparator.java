/*
 * Sorts backup files by their last-modified time.
 */
package com.obtevio.cadrebible.backup;

import java.io.File;
import java.util.Comparator;

/**
 * Orders backups by when they were last written, oldest first. The folder names use a 12-hour
 * clock, so they do not sort by time themselves.
 */
class BackupFileComparator implements Comparator<File> {
	public int compare(File first, File second) {
		long a = first.lastModified();
		long b = second.lastModified();
		// Compares the longs directly rather than casting a - b to int, which could overflow for
		// times far apart; equal times give 0.
		return a < b ? -1 : (a > b ? 1 : 0);
	}
}
