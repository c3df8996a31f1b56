package org.lanravex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names with the given extension, e.g. "kml".
 */
public class OnlyExt implements FilenameFilter {

	private String ext;

	public OnlyExt(String ext) {
		this.ext = "." + ext;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(ext);
	}
}
