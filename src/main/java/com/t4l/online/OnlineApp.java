/*
 * Talks to the back end's xml.php endpoint. Each request names an action in the q query parameter
 * and posts URLVariables through one HTTPrequestPoster bound to subdomain.domain, getting back the
 * raw reply bytes. getResponseFromPOST calls submitPost, which calls doHTTPpost, and then looks
 * for an <Errors> block in an XML reply. An unauthorized-action error leads to one login and
 * retry, a storage error to OnlineDiskQuotaException, and any other error to IOException.
 * parseBuffer turns a reply that begins with an XML declaration into a DOM Document, and login
 * chains these steps to build an OnlineAppSession. The static testMode, debugMode and debugTag
 * flags are shared by every instance and only change how action URLs are built.
 */
package com.t4l.online;

import com.t4l.Application;
import com.t4l.dshields.StringUtils;
import com.t4l.error.ErrorManager;
import com.t4l.io.HTTPrequestPoster;
import com.t4l.util.EncodingUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OnlineApp  {
  protected static final String protocol       = "http";
  protected static final String protocol_delim = "://";
  protected static final String dot            = ".";

  /**
   * Values sent as the q parameter of xml.php by makeActionURL, one constant per server action.
   */
  protected static final String ACTION_KEY_LOGIN = "login";
  protected static final String ACTION_KEY_WHOAMI = "whoami";
  protected static final String ACTION_KEY_UPDATE_PROFILE = "updateprofile";
  protected static final String ACTION_KEY_LOGOUT = "logout";
  protected static final String ACTION_KEY_SAVE_SESSION = "savesession";
  protected static final String ACTION_KEY_CREATE_FILE = "create";
  protected static final String ACTION_KEY_OPEN = "open";
  protected static final String ACTION_KEY_UPLOAD_FILE = "savefile";
  protected static final String ACTION_KEY_UPLOAD_FILE_IMMEDIATELY = "savefileimmediately";
  protected static final String ACTION_KEY_DOWNLOAD_FILE = "loadfile";
  protected static final String ACTION_KEY_CLOSE = "close";
  protected static final String ACTION_KEY_DELETE_FILE = "deletefile";
  protected static final String ACTION_KEY_CREATE_CATEGORY = "createcategory";
  protected static final String ACTION_KEY_CATEGORIZE_PROJECT = "categorizeproject";
  protected static final String ACTION_KEY_RENAME_CATEGORY = "renamecategory";
  protected static final String ACTION_KEY_DELETE_CATEGORY = "deletecategory";
  protected static final String ACTION_KEY_LIST_ALL_PROJECTS = "listprojects";
  protected static final String ACTION_KEY_LIST_RECENT_PROJECTS = "listrecentprojects";
  protected static final String ACTION_KEY_GET_PREVIEW = "getpreview";
  protected static final String ACTION_KEY_RENAME_PROJECT = "rename";
  protected static final String ACTION_KEY_UPDATE_PROJECT_INFO = "updateprojectinfo";
  protected static final String ACTION_KEY_GET_PROJECT_COMMENTS = "getprojectcomments";
  protected static final String ACTION_KEY_DOWNLOAD_PROJECT = "downloadproject";
  protected static final String ACTION_KEY_DELETE_PROJECT = "deleteproject";
  protected static final String ACTION_KEY_LIST_ACTIVITIES = "listactivities";
  protected static final String ACTION_KEY_GET_GRADE_LEVELS = "getgradelevels";
  protected static final String ACTION_KEY_GET_LANGUAGES = "getlanguages";
  protected static final String ACTION_KEY_GET_SUBJECTS = "getsubjects";
  protected static final String ACTION_KEY_GET_ACCT_STORAGE = "getaccountstorage";


  /**
   * Form field names for the login request; login() sends only the username and password fields,
   * plus orgId when it is set.
   */
  protected static final String REQUIRED_USERNAME_LOGIN_KEY = "username";
  protected static final String REQUIRED_PASSWORD_LOGIN_KEY = "password";
  protected static final String REQUIRED_ORG_ID_LOGIN_KEY = "orgId";
  protected static final String REQUIRED_DOMAIN_ID_LOGIN_KEY = "domain";
  protected static final String REQUIRED_LICENSE_LOGIN_KEY = "license";

  /**
   * Zero-padding formats: nf2 turns 7 into "07" and nf3 turns 7 into "007", while wider values
   * print in full, so 1234 stays "1234".
   */
  protected static final NumberFormat nf2 = new DecimalFormat("00");
  protected static final NumberFormat nf3 = new DecimalFormat("000");

  protected static final String xml_prolog = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";

  /**
   * Static, so they apply to every OnlineApp at once; makeActionURL reads them again on each
   * request.
   */
  protected static boolean testMode = false;
  protected static boolean debugMode = false;
  protected static String debugTag = "";


  protected final String subdomain;
  protected final String domain;
  protected final String host;
  protected final String server_domain;
  protected final String root_xml_element;
  protected final Application app;
  protected final HTTPrequestPoster requestor;
  protected final String user;
  protected final String password;
  protected final String organizationID;

  /**
   * Throws RuntimeException if app, subdomain, domain, root_xml_element, user or password is null;
   * organizationID may be null, and login() then leaves it out.
   */
  public OnlineApp(final Application app,
                   final String subdomain,
                   final String domain,
                   final String root_xml_element,
                   final String user,
                   final String password,
                   final String organizationID)
  {
    if (app == null || subdomain == null || domain == null || root_xml_element == null) {
      throw new RuntimeException("Null app, subdomain, domain, or xml in OnlineApp: "
                                 + app + " "
                                 + subdomain + " "
                                 + domain + " "
                                 + root_xml_element);
    }

    this.app = app;
    this.subdomain = subdomain;
    this.domain = domain;
    this.root_xml_element = root_xml_element;

    if (user == null || password == null)
      throw new RuntimeException("Null user or password in OnlineApp:" + user + " " + password);

    this.user = user;
    this.password = password;
    this.organizationID = organizationID;

    host = new StringBuffer(subdomain).append(dot).append(domain).toString();

    server_domain = new StringBuffer(protocol).append(protocol_delim).append(host).toString();

    final String appName = Application.getApplicationName();
    if (null == appName) throw new RuntimeException("In the OnlineApp class constructor...\n   getApplicationName() returned null");
    final String appVersion = Float.toString(Application.getApplicationVersion());
    if (null == appVersion) throw new RuntimeException("In the OnlineApp class constructor...\n   getApplicationVersion() returned null");

    // One poster per instance, carrying the application's name and version and bound to host;
    // every request from this object goes through it.
    requestor = new HTTPrequestPoster(appName,     // application name
                                      appVersion,  // software version
                                      host);       // host name
  }


  private String makeActionURL(final String action) {
    String url = new String(server_domain + "/xml.php?q=" + action.trim());
    // In test mode, actions whose untrimmed name starts with "public" get "&ignoreTestMode=1"; in
    // debug mode, debugTag is appended after one more '&'.
    if (testMode && 0 == action.indexOf("public")) url += "&ignoreTestMode=1";
    if (debugMode) url += ("&" + debugTag);
    return url;
  }


  /**
   ** Utility method for public OnlineApp methods.
   **/
  private byte[] submitPost(final String actionKey, final URLVariables postData)
    throws IOException
  {
    // doHTTPpost returns null only for a null or blank action key, and this turns that into an
    // unchecked exception, so callers never receive a null response.
    byte[] httpPostResponse = doHTTPpost(actionKey, postData);
    if (null == httpPostResponse)
      throw new RuntimeException("In OnlineApp.doPostParseResult(), got a NULL response String returned from the doHTTPpost() method");

    return httpPostResponse;
  }

  protected byte[] getResponseFromPOST(final String actionKey,
				       final URLVariables postData)
      throws IOException
  {
    return getResponseFromPOST(actionKey, postData, true);
  }

  /**
   * canRetryForLoginTimeout allows at most one re-login: the retry passes false, and login() also
   * passes false, so an unauthorized reply can't loop.
   */
  protected byte[] getResponseFromPOST(final String actionKey,
				       final URLVariables postData,
				       final boolean canRetryForLoginTimeout)
      throws IOException
  {
    byte[] httpPostResponse = submitPost(actionKey, postData);

    String error = null;
    boolean timeoutError = false;
    boolean diskQuotaError = false;
    try {
        // Only the first 40 bytes are decoded to find the first line; a reply that doesn't start
        // with an XML declaration skips every error check and is returned unchanged.
        final String firstLine = getFirstLine(httpPostResponse, 20 * 2); // assume 2 bytes per character

        if (firstLine.startsWith("<?xml")) {
            final String contents = new String(httpPostResponse, "UTF-8");
            // Errors are found by substring matching on the whole reply decoded as UTF-8, not by
            // parsing, and the full text is printed to standard error.
            if (contents.contains("<Errors>")) {
                error = "Error in HTTP response";
                if (contents.contains("Error: Unauthorized action.")) {
                    timeoutError = true;
                } else if (contents.contains("Error: Account storage exceeded.")) {
                    diskQuotaError = true;
                }

                System.err.println(contents);
            }
        }
    }
    catch (Exception ioe) {
        // assume that an exception means that everything is okay.
    }

    // A timeout is retried only when allowed; otherwise an unauthorized reply falls through to the
    // generic IOException, because the quota flag is false in that case.
    if (error != null) {
        if (timeoutError && canRetryForLoginTimeout) {
            // The session returned by login() is discarded; only the retried request's result is
            // returned.
            login();
            return getResponseFromPOST(actionKey, postData, false);
        }
        else if (diskQuotaError) {
            throw new OnlineDiskQuotaException();
        }
        else {
            throw new IOException(error);
        }
    }
    else {
        return httpPostResponse;
    }
  }

  /**
   * Decodes at most byteLimit bytes as UTF-8 and returns the text up to the first line break, or
   * null when nothing can be read; for "hello\ngoodbye", a limit of 3 gives "hel" and a limit of
   * 10 gives "hello".
   */
  protected static String getFirstLine(byte[] bytes, final int byteLimit) throws IOException {
    // only the first byteLimit bytes are made available to the reader
    ByteArrayInputStream is = new ByteArrayInputStream(bytes, 0, byteLimit);

    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

    final String firstLine = reader.readLine();

    return firstLine;
  }

  /**
   * Manual check of getFirstLine on a four-line sample: limits of 10 or more print "hello", and
   * limits from 1 to 4 print the first one to four characters.
   */
  public static void main(String[] argv) throws IOException{
    byte[] bytes = "hello\ngoodbye\nhow are you?  I'm fine\nBoo".getBytes("UTF-8");

    System.out.println(getFirstLine(bytes, Integer.MAX_VALUE));

    System.out.println(getFirstLine(bytes, 10));
    System.out.println(getFirstLine(bytes, 1));
    System.out.println(getFirstLine(bytes, 20));
    System.out.println(getFirstLine(bytes, 50));

    // A limit of 0 leaves nothing to read, so readLine returns null and "null" is printed.
    System.out.println(getFirstLine(bytes, 0));
    System.out.println(getFirstLine(bytes, 2));
    System.out.println(getFirstLine(bytes, 3));
    System.out.println(getFirstLine(bytes, 4));
    System.out.println("done");
    System.out.println(getFirstLine(bytes, -1));
 
  }

  /**
   * Posts vars to the action's URL and collects the whole reply in memory as bytes; returns null
   * for a null or blank action key.
   */
  protected byte[] doHTTPpost(final String actionKey, URLVariables vars)
    throws IOException
  {
    if (null == actionKey || 1 > actionKey.trim().length()) return null;

    if (null == actionKey) return null;

    // Uploads need a "file" variable; the comparison is by reference, so it applies when the
    // caller passes the ACTION_KEY_UPLOAD_FILE constant itself.
    if (ACTION_KEY_UPLOAD_FILE == actionKey && vars.getVariables("file") == null)
      throw new RuntimeException("In OnlineApp.doHTTPPost()...\n   with actionKey == ACTION_KEY_UPLOAD_FILE, no binaryFileData has been set");

    // Get the destination url.
    ByteArrayOutputStream responseOS = null;
    byte[] response = null;
    try {
      final URL actionURL = new URL(makeActionURL(actionKey));

      responseOS = new ByteArrayOutputStream();
      // Blocks until postData has written the reply into responseOS; an IOException from building
      // the URL or from the request reaches the caller after the finally block.
      requestor.postData(vars, actionURL, responseOS);

      response = responseOS.toByteArray();
   }
    finally {
      // Any exception from closing is reported to ErrorManager and swallowed, so it never replaces
      // the request's own exception.
      try{responseOS.close();}catch(Exception e){ErrorManager.println(e);}
    }

    return response;
  }



  /**
   ** Quickly verify that all required post data keys are defined in the given map.  This method is called from
   ** parseParamsForPostData() and is NOT intended to be used publicly.
   **/
  private boolean verifyPostDataKeys(LinkedHashMap params, String[] requiredKeys) {
    // Returns false at the first required key missing from params; an empty requiredKeys array
    // always passes.
    for (int mm=0; mm<requiredKeys.length; mm++) {
      if (!params.containsKey(requiredKeys[mm])) return false;
    }

    return true;
  }


  /**
   ** Parse the given parameters to construct a post request string required in communication with the
   ** back-end servers.  This method is called from public method's in the OnlineApp (and subclasses)
   **/
  protected String parseParamsForPostData(LinkedHashMap params, String[] arRequiredKeys) {
    // Returns null when params is null, when a required key is missing or when params is empty;
    // otherwise entries are joined in the insertion order that LinkedHashMap keeps.
    if (null == params) return null;

    StringBuffer postFields = new StringBuffer();

    Set set = params.entrySet();
    Iterator i = set.iterator();

    // On a missing key, the caller's location is printed to standard output through StringUtils
    // and the message to standard error, and no post string is built.
    if (!verifyPostDataKeys(params, arRequiredKeys)) {
      StackTraceElement trElem = Thread.currentThread().getStackTrace()[1];
      System.out.print(StringUtils.getClassMethodLine(this, trElem));
      System.err.println("verifyPostDataKeys() returned false");
return null;
    }

    int ctr = 0;
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();

      // The counter puts '&' before every entry except the first, so {a=1, b=x} gives "a=", the
      // encoded 1, "&b=", then the encoded x.
      if (0 < ctr++) postFields.append('&');


        // Keys are appended as is and only values are encoded; a null key or value throws
        // NullPointerException from toString().
        postFields.append(entry.getKey().toString() + "=");
      postFields.append(EncodingUtils.encodeURIComponent(entry.getValue().toString()));

    }

    // must have at least 1 param to continue
    if (1 > postFields.length()) return null;

    return postFields.toString();
  }


  /**
   ** Returns a string of spaces whose length is the given indent.
   **/
  protected String getIndentSpaces(int indent) {
    // Zero or a negative indent gives an empty string, and 3 gives three spaces.
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < indent; i++) {
      buffer.append(" ");
    }
    return buffer.toString();
  }


  /**
   * Requires the first line within 20 bytes to start with "<?xml", or it throws IOException;
   * returns null if the parser can't be configured, the XML is malformed or the bytes can't be
   * read.
   */
  protected Document parseBuffer(final byte[] buffer) throws IOException
  {
    String firstLine = getFirstLine(buffer, 20);

    if (firstLine == null || !firstLine.startsWith("<?xml"))
      throw new IOException("Invalid XML returned: " + firstLine);

    Document doc = null;
    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    // drop whitespace-only text nodes between elements
    docBuilderFactory.setIgnoringElementContentWhitespace(true);
    // keep external entities and DTDs of the response from being resolved
    try {
        // The three features share one try, so if one is rejected, the ones after it are not set.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
        // feature not supported by this parser; keep its defaults
    }
    DocumentBuilder docBuilder;
    try {
        docBuilder = docBuilderFactory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
        System.err.println("Wrong parser configuration: " + e.getMessage());
        return null;
    }
    try {
        // The bytes are decoded as UTF-8 and re-encoded as UTF-8 before parsing, so malformed
        // UTF-8 sequences become replacement characters instead of parse errors.
        final Reader buffStream = new InputStreamReader(new ByteArrayInputStream(buffer), "UTF-8");
        StringWriter buffWriter = new StringWriter();
        HTTPrequestPoster.pipe(buffStream, buffWriter);
        final byte[] barray = buffWriter.toString().getBytes("UTF-8");
        InputStream is = new ByteArrayInputStream(barray);
        doc = docBuilder.parse(is);
    } catch (SAXException e) {
        System.err.println("Wrong XML structure: " + e.getMessage());
        return null;
    } catch (IOException e) {
        System.err.println("Could not read source stream data: " + e.getMessage());
    }

    return doc;
  }

    /**
     ** Logs in to the back-end servers and returns the new session.
     **/


  public OnlineAppSession login() throws IOException {

      if (null == user || null == password)
          throw new RuntimeException("Null parameters to OnlineApp.login() method");

      final URLVariables params = new URLVariables();
      params.addValue(new URLVariables.StringVariable(REQUIRED_USERNAME_LOGIN_KEY, user));
      params.addValue(new URLVariables.StringVariable(REQUIRED_PASSWORD_LOGIN_KEY, password));
      // orgId is sent only when organizationID is neither null nor empty.
      if (!org.apache.commons.lang.StringUtils.isEmpty(organizationID)) {
          params.addValue(new URLVariables.StringVariable(REQUIRED_ORG_ID_LOGIN_KEY, organizationID));
      }
      // A fixed disableKeepalive=1 field is sent with every login.
      params.addValue(new URLVariables.StringVariable("disableKeepalive", "1"));

      // Retry is disabled, so an unauthorized login reply becomes an IOException instead of
      // calling login() again.
      byte[] response = getResponseFromPOST(ACTION_KEY_LOGIN, params, false);

      // The session factory returns a session when the reply yields a user, throws an exception
      // carrying the organizations when the reply lists organizations instead, and throws
      // IOException otherwise.
      OnlineAppSession session = new OnlineAppSessionFactory().createSession(parseBuffer(response));
      return session;
  }
}
