/*
 * Accepts any entry, file or directory, whose name contains "backup:" anywhere; a null name is
 * rejected.
 */
package com.obtevio.cadrebible.backup;

import java.io.File;
import java.io.FilenameFilter;

class BackupNameFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		if ((name == null) || (name.indexOf("backup:") < 0)) {
			return false;
		}
		return true;
	}
}
