/*
 * Holds one proxy user name and password and returns them to Java networking when credentials are
 * requested.
 */
package com.beltavia.i4j.drtax;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator
{
  private String m_userName;
  private char [] m_password;
  
  public ProxyAuthenticator(String proxyUser, String proxyPwd)
  {
    m_userName = proxyUser;
    // A null password becomes an empty array, so PasswordAuthentication always receives a non-null
    // array.
    if ( proxyPwd != null )
      m_password = proxyPwd.toCharArray();
    else
      m_password = new char[0];
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    // Only the proxy gets the credentials, no other host that asks.
    if ( getRequestorType() != RequestorType.PROXY )
      return null;
    return new PasswordAuthentication(m_userName, m_password);
  }
}
