/*
 * Accepts reading-plan file names such as "rp_daily.cdb": prefix "rp_" and suffix ".cdb".
 */
package com.obtevio.cadrebible.catalogue;

import java.io.File;
import java.io.FilenameFilter;

class CdbFileFilter implements FilenameFilter {

	CdbFileFilter(BookCatalogue catalogue) {
		this.catalogue = catalogue;
	}

	final BookCatalogue catalogue;

	@Override
	public boolean accept(File file, String name) {
		return name.startsWith("rp_") && name.endsWith(".cdb");
	}
}
