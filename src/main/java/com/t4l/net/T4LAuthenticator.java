/*
 * Answers the JVM's authentication requests with proxy credentials read from system properties,
 * choosing the property pair by the requesting protocol name and returning null when no complete
 * pair is found.
 */
package com.t4l.net;

import com.t4l.debug.Debugger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;

/**
 * <h3>Proxy Authenticator</h3>
 * Responsible for returning an authentication object to connections,
 * using the proxy credentials stored in the system properties.
 */
class T4LAuthenticator extends Authenticator {

  protected PasswordAuthentication getPasswordAuthentication() {
    if (Debugger.isDebugging()) {
      System.out.println("Protocol: " + getRequestingProtocol());
      System.out.println("Prompt: " + getRequestingPrompt());
      System.out.println("Host: " + getRequestingHost());
      System.out.println("Port: " + getRequestingPort());
      System.out.println("Scheme: " + getRequestingScheme());
      System.out.println("Site: " + getRequestingSite());

    }
    String user = null;
    String password = null;

    // get the source from the protocol (since this is set)
    String protocol = getRequestingProtocol().toLowerCase();
    // SOCKS is tested before the requestor type, so its credentials are returned even for
    // non-proxy requests; the java.net.socks.* names are read here.
    if(protocol.indexOf("socks") != -1) {
      user = System.getProperty("java.net.socks.username");
      password = System.getProperty("java.net.socks.password");
    }
    else if (getRequestorType() != Authenticator.RequestorType.PROXY) {
      return null;
    }
    else if (protocol.indexOf("http") != -1) {
      user = System.getProperty("http.proxyUser");
      password = System.getProperty("http.proxyPassword");
    }
    else if (protocol.indexOf("ftp") != -1) {
      user = System.getProperty("ftp.proxyUser");
      password = System.getProperty("ftp.proxyPassword");
    }

    // Both values must be non-empty: a user with an empty password, or a proxy request whose
    // protocol matches neither http nor ftp, yields null.
    if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(password)) {
      return new PasswordAuthentication(user, password.toCharArray());
    }
    return null;
  }
}
