/*
 * Probes once, when the class loads, whether the DSJ DirectShow library can be used, and exposes
 * the result through isDSJavaWorking. Every call into the library goes through reflection, so this
 * class loads even when DSJ is absent. On non-Windows systems, or when the roaming preference
 * ignoredsj is set, the probe stops before touching the library, and any failure inside it leaves
 * the flag false.
 */
package com.t4l.ds;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.prefs.PreferenceManager;

import java.lang.reflect.Method;

public class DSMiddleMan
  {
    /**
     * These initializers run before the static block only because they appear above it; moved
     * below it, they would reset the probe's result back to false and null.
     */
    private static boolean working = false;
    private static String version = null;
    /**
     * Lazily cached String class, filled through classForName on first use.
     */
    static Class stringClass;
    static
      {
        evaluate();
      }
    private static void evaluate()
      {
        // Reset first so that an early return or a thrown exception leaves the flag false.
        working = false;
        if (!OSTricks.usingWindows)
          return;

        if (PreferenceManager.roaming.getBoolean("ignoredsj", false)) //$NON-NLS-1$
          {
            System.out.println("Found preference to ignore DSJ"); //$NON-NLS-1$
            return;
          }

        // Any Throwable here, including a linkage error from a missing native library, is
        // swallowed by the empty catch below, leaving working false and version null.
        try
          {
            Class dsClass = Class.forName("de.humatic.dsj.DSEnvironment"); //$NON-NLS-1$
            Method m;

            m = dsClass.getMethod("setSetupPath", //$NON-NLS-1$
                new Class[]
                  { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass }
            );
            m.invoke(null, new Object[]
              { SystemConfiguration.roamingPreferencesFolder }
            );

            m = dsClass.getMethod("unlockDLL", //$NON-NLS-1$
                new Class[]
                  { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, //$NON-NLS-1$
                    Long.TYPE, Long.TYPE, Long.TYPE }
            );
            m.invoke(null, new Object[]
              { "licensee@example.com", new Long(0L), new Long(0L), //$NON-NLS-1$
                  new Long(0L)
              }
            );

            // The results of the two version calls are discarded; a throw from either still aborts
            // the probe with working false.
            m = dsClass.getMethod("getDllVersion", new Class[]
              {}
            );
            m.invoke(null, new Object[]
              {}
            );

            m = dsClass.getMethod("getJarVersion", new Class[]
              {}
            );
            m.invoke(null, new Object[]
              {}
            );

            m = dsClass.getMethod("getVersionInfo", new Class[]
              {}
            );
            version = (String) m.invoke(null, new Object[]
              {}
            );
            // Reached only after every reflective call above has returned without throwing.
            working = true;
          }
        catch (Throwable e)
          {
          }
        System.out.println("DSMiddleMan Reports Working:" + working + " Version:" + version); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }

    public static boolean isDSJavaWorking()
      {
        return working;
      }

    static Class classForName(String className)
      {
        try
          {
            return Class.forName(className);
          }
        catch (ClassNotFoundException cnfe)
          {
            // Wraps the checked ClassNotFoundException as an unchecked NoClassDefFoundError and
            // keeps the original as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
          }
      }

  }
