/*
 * Reads build.date and build.number from the currentbuild.properties resource beside this class
 * into static fields, once, when the class is initialized.
 */
package com.t4l.debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class BuildInfo {
    public static String buildDate = null;
    public static String buildNumber = null;
    static Class buildInfoClass;

    static {
    // The class object is looked up by name and cached in buildInfoClass; getResource resolves the
    // name relative to that class's package.
    URL propertiesUrl = ( (buildInfoClass == null) ?
                          (buildInfoClass = loadClass("com.t4l.debug.BuildInfo")) :
                          buildInfoClass ).getResource("currentbuild.properties");

    Properties p = new Properties();
    InputStream in = null;
    try
      {
        in = propertiesUrl.openStream();
        p.load(in);
        // Both keys must be present, because a missing key gives null and toString then throws. On
        // an IOException, the fields stay null.
        buildDate = p.get("build.date").toString();
        buildNumber = p.get("build.number").toString();
      }
    catch (IOException e)
      {
        e.printStackTrace();
      }
    finally
      {
        if (in != null)
          try { in.close(); } catch (IOException e) { }
      }
  }

  static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe); }
  }
}
