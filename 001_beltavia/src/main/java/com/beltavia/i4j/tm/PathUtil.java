/*
 * Static helpers that check install paths and resolve localized installer variables. The private
 * constructor throws, so the class is used only through its static methods; AbstractBean supplies
 * replaceVariables.
 */
package com.beltavia.i4j.tm;

import com.install4j.api.Util;
import com.install4j.api.beans.AbstractBean;
import com.install4j.api.context.InstallerContext;

import java.io.File;

public final class PathUtil extends AbstractBean {

	private PathUtil() {
		throw new AbstractMethodError( "Attempt to instantiate PathUtil class" );
	}
	
	public static boolean isInstallPathValid( InstallerContext context, String errorMessage ) {
		File installDir = context.getInstallationDirectory();
		return isProgramsPathValid( installDir.getAbsolutePath(), errorMessage );
	}
	
	public static boolean isProgramsPathValid( String path, String errorMessage ) {
		char[] pathcharts = path.toCharArray();
		for( int i = 0; i < pathcharts.length; i++ ) {
			// A single char above 0xFE rejects the whole path and shows errorMessage once: a path
			// containing U+0100 fails, one containing only U+00FE passes.
			if( pathcharts[i] > 0xFE ) {
				Util.showErrorMessage( errorMessage );
				return  false;
			}
		}
		return true;
	}
	
	public static String getI18nVariable( String v ) {
		// e.g. "title" becomes ${i18n:title}, which is then resolved through replaceVariables.
		String key = "${i18n:" + v + "}";
		return replaceVariables( key );
	}
	
}
