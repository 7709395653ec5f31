package com.t4l.net;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.jni.WinJNI;

import java.net.Authenticator;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Proxy configuration (HTTP, FTP and SOCKS).
 */
public class Proxy {

  // preference keys telling whether the ftp / socks proxy is active
  private static final String SOCKS_PROXY_SET = "Proxy.socksProxySet";
  private static final String FTP_PROXY_SET = "Proxy.ftpProxySet";
  
  // socks system properties; both the old and the java.net.socks.* names are set
  private static final String SYSTEM_SOCKS_PROXY_PASSWORD_KEY_2 = "java.net.socks.password";
  private static final String SYSTEM_SOCKS_PROXY_PASSWORD_KEY_1 = "socksProxyPassword";
  private static final String SYSTEM_SOCKS_PROXY_USER_KEY_2 = "java.net.socks.username";
  private static final String SYSTEM_SOCKS_PROXY_USER_KEY_1 = "socksProxyUser";
  private static final String SYSTEM_SOCKS_PROXY_PORT_KEY = "socksProxyPort";
  private static final String SYSTEM_SOCKS_PROXY_HOST_KEY = "socksProxyHost";

    // ftp proxy system properties
  private static final String SYSTEM_FTP_PROXY_PASSWORD_KEY = "ftp.proxyPassword";
  private static final String SYSTEM_FTP_PROXY_USER_KEY = "ftp.proxyUser";
  private static final String SYSTEM_FTP_PROXY_PORT_KEY = "ftp.proxyPort";
  private static final String SYSTEM_FTP_PROXY_HOST_KEY = "ftp.proxyHost";
  
  // http proxy system properties
  private static final String SYSTEM_HTTP_PROXY_PASSWORD_KEY = "http.proxyPassword";
  private static final String SYSTEM_HTTP_PROXY_USER_KEY = "http.proxyUser";
  private static final String SYSTEM_HTTP_PROXY_PORT_KEY = "http.proxyPort";
  private static final String SYSTEM_HTTP_PROXY_HOST_KEY = "http.proxyHost";

  // preference telling whether an http proxy is active
  public static final String HTTP_PROXY_SET = "Proxy.proxySet";
  
  
  /* proxy manager related properties */
  public static final String PROXY_CONFIGURATION_KEY = "proxy.settings";
  public static final String PROXY_CONFIGURATION_AUTO_VALUE = "auto";
  public static final String PROXY_CONFIGURATION_MANUAL_VALUE = "manual";
  /**
   * Linux defaults to manual configuration and every other platform to auto. Auto mode on Linux
   * sets no properties, so manual is the only mode there that does anything.
   */
  public static final String PROXY_CONFIGURATION_DEFAULT_VALUE = (OSTricks.usingLinux ? PROXY_CONFIGURATION_MANUAL_VALUE : PROXY_CONFIGURATION_AUTO_VALUE);
  
  public static final String PROXY_MANUAL_PROXY_SET = "Proxy.manualProxySet";
  /**
   * Manual mode starts with the HTTP proxy enabled except on Linux. It is read only as the default
   * when PROXY_MANUAL_PROXY_SET has no stored value.
   */
  public static final boolean PROXY_MANUAL_PROXY_SET_DEFAULT_VALUE = !(OSTricks.usingLinux);
  public static final String PROXY_MANUAL_PROXY_HOST = "Proxy.proxyHost";
  public static final String PROXY_MANUAL_PROXY_PORT = "Proxy.proxyPort";
  public static final String PROXY_MANUAL_USER_SET = "Proxy.proxyUserSet";
  public static final String PROXY_MANUAL_HTTP_PROXY_USER = "Proxy.http.proxyUser";
  public static final String PROXY_MANUAL_HTTP_PROXY_PASSWORD = "Proxy.http.proxyPassword";


  /** These preferences allow the user to override the automatically
   * detected proxy settings. */
  public static final String OVERRIDE_HTTP_PROXY_ENABLE = "proxySet.override";
  public static final String OVERRIDE_HTTP_PROXY_HOST = "proxyHost.override";
  public static final String OVERRIDE_HTTP_PROXY_PORT = "proxyPort.override";
  public static final String OVERRIDE_HTTP_PROXY_USER = "proxyUser.override";
  public static final String OVERRIDE_HTTP_PROXY_PASSWORD = "proxyPassword.override";

  public static final String OVERRIDE_FTP_PROXY_ENABLE = "ftpProxySet.override";
  public static final String OVERRIDE_FTP_PROXY_HOST = "ftpProxyHost.override";
  public static final String OVERRIDE_FTP_PROXY_PORT = "ftpProxyPort.override";
  public static final String OVERRIDE_FTP_PROXY_USER = "ftpProxyUser.override";
  public static final String OVERRIDE_FTP_PROXY_PASSWORD = "ftpProxyPassword.override";


  public static final String OVERRIDE_SOCKS_PROXY_ENABLE = "socksProxySet.override";
  public static final String OVERRIDE_SOCKS_PROXY_HOST = "socksProxyHost.override";
  public static final String OVERRIDE_SOCKS_PROXY_PORT = "socksProxyPort.override";
  public static final String OVERRIDE_SOCKS_PROXY_USER = "socksProxyUser.override";
  public static final String OVERRIDE_SOCKS_PROXY_PASSWORD = "socksProxyPassword.override";


  /* test urls used to resolve the proxies on Windows */
  public static final String PAC_TEST_HTTP_URL_KEY = "proxyAutoConfig.test.httpURL";
  public static final String PAC_TEST_FTP_URL_KEY = "proxyAutoConfig.test.ftpURL";
  public static final String PAC_TEST_SOCKS_URL_KEY = "proxyAutoConfig.test.socksURL";


  public static final String PAC_PAC_URL_KEY = "proxyAutoConfig.pacURL.override";
  public static final String PAC_AUTOFIND_PAC_KEY = "proxyAutoConfig.autofindPAC.override";
  public static final String PAC_AUTODETECT_KEY = "proxyAutoConfig.autodetect.override";


  /**
   * Initialize the proxy settings
   */
  public static void initialize() {
    // The mode is chosen again on every call, so changing the proxy.settings preference and
    // calling initialize again switches modes.
    if(usingManualProxyConfiguration()) {
      initializeManualSettings();
    }
    else {
      initializeAutoSettings();
    }

    // reset authentication caches
    HttpClientFactory.CREDENTIALS_RESET_THIS_SESSION = false;
    AuthenticatingURLConnection.resetConnectionFailures();
    MediaServer.reset();
    Pics4Learning.reset();
  }


  /*
    HTTP PROXY UTILITIES
  */
  // encapsulate Integer.parseInt with a sensible default value if either
  // the system property is not set or cannot be successfully parsed
  private static int parseIntProperty(String property, int defaultValue) {
    // Unset or unparseable values fall back to the default. For example, "8080" gives 8080, while
    // "abc" and "" both give defaultValue. setSystemProxy writes "" for a missing port, so the
    // getters return 80 or -1 afterwards.
    int port = defaultValue;
    try {
      String portOverride = System.getProperty(property);
      if (portOverride != null) {
        port = Integer.parseInt(portOverride);
      }
    } catch (Exception e) {
      // ignore and let port be the default port
    }
    return port;
  }


  /**
   * Query: is there an http proxy that is set?
   * @return whether the http proxy is active.
   */
  public static boolean isHttpProxyActive() {
    return PreferenceManager.roaming.getBoolean(HTTP_PROXY_SET, false);
  }

  /**
   * Query: what is the http proxy host?
   * @return the http proxy host. It may be an empty string if it's not
   *   set.
   */
  public static String getHttpProxyHost() {
    // This is null if no proxy was ever set and "" after setSystemProxy ran with a null host.
    return System.getProperty(SYSTEM_HTTP_PROXY_HOST_KEY);
  }

  /**
   * Query: what is the http proxy port?
   * @return the port if set, or 80. To query whether the proxy is set at
   *   all, access the system properties directly, or call isHttpProxyActive.
   */
  public static int getHttpProxyPort() {
    return parseIntProperty(SYSTEM_HTTP_PROXY_PORT_KEY, 80);
  }

 /**
  * Query: what is the http proxy username (if used)?
  * @return the http proxy username. It may be empty or not
   *   set.
   */
  public static String getHttpProxyUser() {
    return System.getProperty(SYSTEM_HTTP_PROXY_USER_KEY);
  }

 /**
  * Query: what is the http proxy password (if used)?
  * @return the http proxy password. It may be empty or not
   *   set.
   */
  public static String getHttpProxyPassword() {
    return System.getProperty(SYSTEM_HTTP_PROXY_PASSWORD_KEY);
  }


  /*
    FTP PROXY UTILITIES
  */
  /**
   * Query: is there an ftp proxy that is set?
   * @return whether the ftp proxy is active.
   */
  public static boolean isFtpProxyActive() {
    return PreferenceManager.roaming.getBoolean(FTP_PROXY_SET, false);
  }

  /**
   * Query: what is the ftp proxy host?
   * @return the ftp proxy host. It may be an empty string if it's not
   *   set.
   */
  public static String getFtpProxyHost() {
    return System.getProperty(SYSTEM_FTP_PROXY_HOST_KEY);
  }

  /**
   * Query: what is the ftp proxy port?
   * @return the port if set, or 80. To query whether the proxy is set at
   *   all, access the system properties directly, or call isFtpProxyActive.
   */
  public static int getFtpProxyPort() {
    return parseIntProperty(SYSTEM_FTP_PROXY_PORT_KEY, 80);
  }

  /**
   * Query: what is the ftp proxy username (if used)?
   * @return the ftp proxy username. It may be empty or not
   *   set.
   */
  public static String getFtpProxyUser() {
    return System.getProperty(SYSTEM_FTP_PROXY_USER_KEY);
  }

  /**
   * Query: what is the ftp proxy password (if used)?
   * @return the ftp proxy password. It may be empty or not
   *   set.
   */
  public static String getFtpProxyPassword() {
    return System.getProperty(SYSTEM_FTP_PROXY_PASSWORD_KEY);
  }


  /*
    SOCKS PROXY UTILITIES
  */
  /**
   * Query: is there an socks proxy that is set?
   * @return whether the socks proxy is active.
   */
  public static boolean isSocksProxyActive() {
    return PreferenceManager.roaming.getBoolean(SOCKS_PROXY_SET, false);
  }

  /**
   * Query: what is the socks proxy host?
   * @return the socks proxy host. It may be an empty string if it's not
   *   set.
   */
  public static String getSocksProxyHost() {
    return System.getProperty(SYSTEM_SOCKS_PROXY_HOST_KEY);
  }

  /**
   * Query: what is the socks proxy port?
   * @return the port if set, or -1. To query whether the proxy is set at
   *   all, access the system properties directly, or call isSocksProxyActive.
   */
  public static int getSocksProxyPort() {
    // SOCKS is the only port getter that defaults to -1. The HTTP and FTP getters default to 80.
    return parseIntProperty(SYSTEM_SOCKS_PROXY_PORT_KEY, -1);
  }

 /**
  * Query: what is the socks proxy username (if used)?
  * @return the socks proxy username. It may be empty or not
   *   set.
   */
  public static String getSocksProxyUser() {
    // This reads the old-style key. setSystemProxy writes the same user to both the old and the
    // java.net.socks.* key, so the two always match after it runs.
    return System.getProperty(SYSTEM_SOCKS_PROXY_USER_KEY_1);
  }

 /**
  * Query: what is the socks proxy password (if used)?
  * @return the socks proxy password. It may be empty or not
   *   set.
   */
  public static String getSocksProxyPassword() {
    return System.getProperty(SYSTEM_SOCKS_PROXY_PASSWORD_KEY_1);
  }



  public static boolean usingManualProxyConfiguration() {
    String value = PreferenceManager.roaming.getString(PROXY_CONFIGURATION_KEY, PROXY_CONFIGURATION_DEFAULT_VALUE);
    // Any stored value other than "manual" counts as auto configuration.
    return value.equals(PROXY_CONFIGURATION_MANUAL_VALUE);
  }


  public static void initializeManualSettings() {
    loadSettingsFromPreferences();
  }


  public static void loadSettingsFromPreferences() {
    // Only the HTTP proxy comes from the manual preferences. FTP and SOCKS are passed as disabled
    // with null values, so their system properties become "".
    setSystemProxy(
      PreferenceManager.roaming.getBoolean(PROXY_MANUAL_PROXY_SET,
                                           PROXY_MANUAL_PROXY_SET_DEFAULT_VALUE),
      PreferenceManager.roaming.getString(PROXY_MANUAL_PROXY_HOST, null),
      PreferenceManager.roaming.getString(PROXY_MANUAL_PROXY_PORT, null),
      PreferenceManager.roaming.getString(PROXY_MANUAL_HTTP_PROXY_USER, null),
      PreferenceManager.roaming.getString(PROXY_MANUAL_HTTP_PROXY_PASSWORD, null),
      false, null, null, null, null,
      false, null, null, null, null);
  }


  /**
   * All override values are read up front. They are applied as a set only when both the HTTP host
   * and the HTTP port overrides exist.
   */
  public static void initializeAutoSettings() {
    boolean overrideEnable =
      PreferenceManager.roaming.getBoolean(OVERRIDE_HTTP_PROXY_ENABLE, false);
    String overrideHost =
      PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_HOST, null);
    String overridePort =
      PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_PORT, null);
    String overrideUser =
      PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_USER, null);
    String overridePassword =
      PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_PASSWORD, null);
    boolean overrideFTPEnable =
      PreferenceManager.roaming.getBoolean(OVERRIDE_FTP_PROXY_ENABLE, false);
    String overrideFTPHost =
      PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_HOST, null);
    String overrideFTPPort =
      PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_PORT, null);
    String overrideFTPUser =
      PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_USER, null);
    String overrideFTPPassword =
      PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_PASSWORD, null);
    boolean overrideSOCKSEnable =
      PreferenceManager.roaming.getBoolean(OVERRIDE_SOCKS_PROXY_ENABLE, false);
    String overrideSOCKSHost =
      PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_HOST, null);
    String overrideSOCKSPort =
      PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_PORT, null);
    String overrideSOCKSUser =
      PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_USER, null);
    String overrideSOCKSPassword =
      PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_PASSWORD, null);

    // The FTP and SOCKS overrides are applied here only when the HTTP host and port overrides are
    // present. Otherwise the Windows path reads them one by one as defaults.
    if (overrideHost != null && overridePort != null) {
      setSystemProxy(
        overrideEnable, overrideHost, overridePort,
        overrideUser, overridePassword,
        overrideFTPEnable, overrideFTPHost, overrideFTPPort,
        overrideFTPUser, overrideFTPPassword,
        overrideSOCKSEnable, overrideSOCKSHost, overrideSOCKSPort,
        overrideSOCKSUser, overrideSOCKSPassword);
    }
    else {
      // Platform detection runs only when no complete HTTP override exists.
      if (OSTricks.usingMac) {
        doMacAutoInitialization();
      }
      // On Linux the system properties are left exactly as they are, and nothing is persisted.
      if(OSTricks.usingLinux) {
        return;
      }
      if (OSTricks.usingWindows) {
        doWindowsAutoInitialization();
      }
    }
  }


  private static boolean hasInitializedMac = false;
  /**
   * These initializers must stay above the static block. Java runs static initializers in source
   * order, so moving the block above them would reset the captured values to null.
   */
  private static String initialMacHttpProxy = null;
  private static String initialMacHttpPort = null;
  private static String initialMacHttpUser = null;
  private static String initialMacHttpPassword = null;
  private static String initialMacFtpProxy = null;
  private static String initialMacFtpPort = null;
  private static String initialMacFtpUser = null;
  private static String initialMacFtpPassword = null;
  private static String initialMacSocksProxy = null;
  private static String initialMacSocksPort = null;
  private static String initialMacSocksUser = null;
  private static String initialMacSocksPassword = null;

  // remember the initial, default proxy settings on Mac
  static {
    // This captures the properties present when the class loads, before any setSystemProxy call
    // overwrites them. Later auto initializations on Mac can then restore them.
    if (OSTricks.usingMac) {
      initialMacHttpProxy = getHttpProxyHost();
      // getHttpProxyPort defaults to 80 and never returns -1, so this port is always a number
      // string, "80" when unset. The same holds for the FTP port. Only the SOCKS port, defaulting
      // to -1, can become null.
      initialMacHttpPort = (getHttpProxyPort() == -1 ? null : getHttpProxyPort() + "");
      initialMacHttpUser = getHttpProxyUser();
      initialMacHttpPassword = getHttpProxyPassword();
      initialMacFtpProxy = getFtpProxyHost();
      initialMacFtpPort = (getFtpProxyPort() == -1 ? null : getFtpProxyPort() + "");
      initialMacFtpUser = getFtpProxyUser();
      initialMacFtpPassword = getFtpProxyPassword();
      initialMacSocksProxy = getSocksProxyHost();
      initialMacSocksPort = (getSocksProxyPort() == -1 ? null : getSocksProxyPort() + "");
      initialMacSocksUser = getSocksProxyUser();
      initialMacSocksPassword = getSocksProxyPassword();
    }
  }


  /**
   * Mac Proxy Auto Initialization:
   * reapplies the proxy system properties found at startup.
   */
  private static void doMacAutoInitialization() {
    // A proxy counts as enabled when its captured host is non-empty. A port or user alone does not
    // enable it.
    boolean enableHttpProxy = (StringUtils.isNotEmpty(initialMacHttpProxy) ? true : false);
    boolean enableFtpProxy = (StringUtils.isNotEmpty(initialMacFtpProxy) ? true : false);
    boolean enableSocksProxy = (StringUtils.isNotEmpty(initialMacSocksProxy) ? true : false);

    setSystemProxy(
      enableHttpProxy, initialMacHttpProxy, initialMacHttpPort,
      initialMacHttpUser, initialMacHttpPassword,
      enableFtpProxy, initialMacFtpProxy, initialMacFtpPort,
      initialMacFtpUser, initialMacFtpPassword,
      enableSocksProxy, initialMacSocksProxy, initialMacSocksPort,
      initialMacSocksUser, initialMacSocksPassword);
  }


  /**
   * Windows Proxy Auto Initialization:
   * asks the native layer which proxies are used for the test urls
   * (optionally using a PAC file or auto detection); the override
   * preferences take precedence over the detected values.
   */
  private static void doWindowsAutoInitialization() {

    // test urls used to resolve the proxies
    String httpURL = PreferenceManager.roaming.getString(PAC_TEST_HTTP_URL_KEY, "http://www.proxytest.example");
    // Each test URL can be replaced through its preference. The SOCKS lookup also defaults to an
    // http URL.
    String ftpURL = PreferenceManager.roaming.getString(PAC_TEST_FTP_URL_KEY, "ftp://www.proxytest.example");
    String socksURL = PreferenceManager.roaming.getString(PAC_TEST_SOCKS_URL_KEY, "http://www.proxytest.example");

    // the getXProxyForURL methods return null if no proxy is found
    boolean useAutoDetect = false;
    String pacurl = PreferenceManager.roaming.getString(PAC_PAC_URL_KEY, null);
    // Searching for a PAC file defaults to on, and auto detection defaults to off. A null pacurl
    // passes no explicit PAC location.
    boolean autoFindConfigUrl = PreferenceManager.roaming.getBoolean(PAC_AUTOFIND_PAC_KEY, true);
    useAutoDetect = PreferenceManager.roaming.getBoolean(PAC_AUTODETECT_KEY, false);

    Properties httpProxyInfo = WinJNI.getHTTPProxyForURL(httpURL, pacurl, autoFindConfigUrl, useAutoDetect);
    Properties ftpProxyInfo = WinJNI.getFTPProxyForURL(ftpURL, pacurl, autoFindConfigUrl, useAutoDetect);
    Properties socksProxyInfo = WinJNI.getSOCKSProxyForURL(socksURL, pacurl, autoFindConfigUrl, useAutoDetect);

    boolean enable = false;
    String host = null;
    String port = null;
    String user = null;
    String password = null;
    boolean ftpenable = false;
    String ftphost = null;
    String ftpport = null;
    String ftpuser = null;
    String ftppassword = null;
    boolean socksenable = false;
    String sockshost = null;
    String socksport = null;
    String socksuser = null;
    String sockspassword = null;
    // The detected value is only the default argument of getString, so a stored override host or
    // port wins over it. The user and password come from the override preferences alone.
    if (httpProxyInfo != null) {
      host = PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_HOST, httpProxyInfo.getProperty("http.proxyHost"));
      port = PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_PORT, httpProxyInfo.getProperty("http.proxyPort"));
      user = PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_USER, null);
      password = PreferenceManager.roaming.getString(OVERRIDE_HTTP_PROXY_PASSWORD, null);
      // The proxy is enabled only when both host and port were resolved, whether by detection or
      // by override.
      enable = (host != null && port != null ? true : false);
    }
    if (ftpProxyInfo != null) {
      // The detected FTP host and port are read from the native result under the keys
      // http.ftpProxyHost and http.ftpProxyPort.
      ftphost = PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_HOST, ftpProxyInfo.getProperty("http.ftpProxyHost"));
      ftpport = PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_PORT, ftpProxyInfo.getProperty("http.ftpProxyPort"));
      ftpuser = PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_USER, null);
      ftppassword = PreferenceManager.roaming.getString(OVERRIDE_FTP_PROXY_PASSWORD, null);
      ftpenable = (ftphost != null && ftpport != null ? true : false);
    }
    if (socksProxyInfo != null) {
      sockshost = PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_HOST, socksProxyInfo.getProperty("socksProxyHost"));
      socksport = PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_PORT, socksProxyInfo.getProperty("socksProxyPort"));
      socksuser = PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_USER, null);
      sockspassword = PreferenceManager.roaming.getString(OVERRIDE_SOCKS_PROXY_PASSWORD, null);
      socksenable = (sockshost != null && socksport != null ? true : false);
    }
    setSystemProxy(
      enable, host, port, user, password,
      ftpenable, ftphost, ftpport, ftpuser, ftppassword,
      socksenable, sockshost, socksport, socksuser, sockspassword);
  }


  /**
   * Set the proxy to be used: stores the settings in the system properties
   * and in the roaming and nonroaming preferences.
   * @postcondition a call to System.getProperty(key) will return the appropriate
   *   proxy
   */
  private static void setSystemProxy(
    boolean enable, String host, String port, String user, String password,
    boolean ftpenable, String ftphost, String ftpport, String ftpuser, String ftppassword,
    boolean socksenable, String sockshost, String socksport, String socksuser, String sockspassword) {
    // The values are collected in p first so they can be printed, merged into the system
    // properties and persisted from the same set.
    Properties p = new Properties();

    // USUAL PROXY SETTINGS
    if (enable) {
      // "Proxy.proxySet" equals HTTP_PROXY_SET. isHttpProxyActive sees this flag only through the
      // roaming preference written at the end.
      p.setProperty("Proxy.proxySet", "true");
    }
    else {
      p.setProperty("Proxy.proxySet", "false");
    }
    // A null value becomes "" because Properties, being a Hashtable, throws NullPointerException
    // on null values.
    p.setProperty(SYSTEM_HTTP_PROXY_HOST_KEY, StringUtils.defaultString(host));
    p.setProperty(SYSTEM_HTTP_PROXY_PORT_KEY, StringUtils.defaultString(port));
    // An empty HTTP user or password leaves the key out of p. Any value the system properties
    // already hold for it is cleared, so it is neither merged nor persisted.
    if(!StringUtils.isEmpty(user)) {
      p.setProperty("http.proxyUser", StringUtils.defaultString(user));
    }
    else {
      System.clearProperty(SYSTEM_HTTP_PROXY_USER_KEY);
    }
    if(!StringUtils.isEmpty(password)) {
      p.setProperty("http.proxyPassword", StringUtils.defaultString(password));
    }
    else {
      System.clearProperty(SYSTEM_HTTP_PROXY_PASSWORD_KEY);
    }

    // FTP PROXY SETTINGS
    if (ftpenable) {
      p.setProperty("Proxy.ftpProxySet", "true");
    }
    else {
      p.setProperty("Proxy.ftpProxySet", "false");
    }
    p.setProperty(SYSTEM_FTP_PROXY_HOST_KEY, StringUtils.defaultString(ftphost));
    p.setProperty(SYSTEM_FTP_PROXY_PORT_KEY, StringUtils.defaultString(ftpport));
    // FTP credentials are always written, as "" when null.
    p.setProperty(SYSTEM_FTP_PROXY_USER_KEY, StringUtils.defaultString(ftpuser));
    p.setProperty(SYSTEM_FTP_PROXY_PASSWORD_KEY, StringUtils.defaultString(ftppassword));

    // install an authenticator that supplies the proxy credentials
    Authenticator.setDefault(new T4LAuthenticator());

    // SOCKS PROXY SETTINGS
    if (socksenable) {
      p.setProperty(SOCKS_PROXY_SET, "true");
    }
    else {
      p.setProperty(SOCKS_PROXY_SET, "false");
    }
    p.setProperty(SYSTEM_SOCKS_PROXY_HOST_KEY, StringUtils.defaultString(sockshost));
    p.setProperty(SYSTEM_SOCKS_PROXY_PORT_KEY, StringUtils.defaultString(socksport));
    // Both key names get the same value. T4LAuthenticator reads the java.net.socks.* names, and
    // getSocksProxyUser and getSocksProxyPassword read the old ones.
    p.setProperty(SYSTEM_SOCKS_PROXY_USER_KEY_1, StringUtils.defaultString(socksuser));
    p.setProperty(SYSTEM_SOCKS_PROXY_USER_KEY_2, StringUtils.defaultString(socksuser));
    p.setProperty(SYSTEM_SOCKS_PROXY_PASSWORD_KEY_1, StringUtils.defaultString(sockspassword));
    p.setProperty(SYSTEM_SOCKS_PROXY_PASSWORD_KEY_2, StringUtils.defaultString(sockspassword));

    if (!p.isEmpty()) {
      Enumeration e = p.keys();
      System.out.println("System Proxy Settings: ");
      while (e.hasMoreElements()) {
        Object k = e.nextElement();
        Object v = p.get(k);
        // Empty values are skipped in the log only; they are still merged and persisted. Any key
        // containing "password", such as ftp.proxyPassword, is printed as "****".
        if (!"".equals(v)) {
          // never print credentials
          if (k.toString().toLowerCase().indexOf("password") != -1) {
            v = "****";
          }
          System.out.println("  " + k + "=" + v);
        }
      }
      Properties sysProperties = System.getProperties(); // this is a reference
      // putAll merges the new values, so system properties not in p keep their values.
      sysProperties.putAll(p);
      System.setProperties(sysProperties);
      e = p.keys();
      while (e.hasMoreElements()) {
        String k = (String) e.nextElement();
        String v = (String) p.get(k);
        // Preference keys get the "Proxy." prefix unless they already have it. For example,
        // http.proxyHost becomes Proxy.http.proxyHost, while Proxy.ftpProxySet stays as it is.
        // Proxy.http.proxyUser and Proxy.http.proxyPassword are the same keys as the manual user
        // and password preferences.
        if(!k.startsWith("Proxy.")) {
          k = "Proxy." + k;
        }
        // Every value is stored in both the nonroaming and the roaming preferences.
        PreferenceManager.nonroaming.setString(k, v);
        PreferenceManager.roaming.setString(k, v);
      }
    }
  }
}
