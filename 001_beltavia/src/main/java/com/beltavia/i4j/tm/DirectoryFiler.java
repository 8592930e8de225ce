/*
 * A FileFilter that accepts only directories; getLatestVersion uses it to list version folders.
 */
package com.beltavia.i4j.tm;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFiler implements FileFilter {

	public boolean accept( File pathname ) {
		return pathname.isDirectory();
	}

}
