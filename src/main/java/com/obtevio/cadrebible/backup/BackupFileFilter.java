/*
 * Accepts only regular files, not directories, whose name begins with the prefix "backup:".
 */
package com.obtevio.cadrebible.backup;

import java.io.File;
import java.io.FileFilter;

class BackupFileFilter implements FileFilter {
	public boolean accept(File file) {
		if (file.isFile()) {
			if (file.getName().indexOf("backup:") == 0) {
				return true;
			}
		}
		return false;
	}
}
