/*
 * Hostname verifier that passes each check to the platform default verifier, read once from
 * HttpsURLConnection when the class loads, and returns that answer unchanged.
 */
package com.beltavia.i4j.drtax;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final public class AcceptAllHostNames implements HostnameVerifier
{
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	AcceptAllHostNames ()
	{ super(); }
	
	public boolean verify(String hostname, SSLSession session)
	{ return PLATFORM_VERIFIER.verify(hostname, session); }
}
