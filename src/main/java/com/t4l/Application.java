/*
 * Provides the shared startup base for a desktop application: a write-once application name and
 * version, startup checks for Java version, OS level, screen size, RAM and CPU that report through
 * warning or error dialogs, and one-time Swing look-and-feel setup that also wires the talking
 * interface to a preference. Instances handle single-instance launching: the first Application to
 * call initialize claims the static runtimeInstance and builds the frame, and each later one hands
 * its file arguments to that instance's frame. Later instances wait on the shared
 * finishedConstruction flag, which initializeFirstInstance sets in a finally block even when frame
 * creation fails.
 */
package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SessionManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToolBarUI;

public abstract class Application {
  /**
   * Captured once, when the class is loaded, so it marks class initialization rather than the
   * moment main starts.
   */
  public static long applicationStartTime = System.currentTimeMillis();
  
  private static final String UNKNOWN_APPLICATION_NAME    = "UNKNOWN_APPLICATION";
  private static final float  UNKNOWN_APPLICATION_VERSION  = 0.0f;
  
  public static Color   SPLASH_SCREEN_TEXT_COLOR        = Color.black;
  public static boolean SPLASH_SCREEN_CENTER_TEXT       = false;
  public static int     SPLASH_SCREEN_TEXT_LEFT_INSET  = 6;
  
  public static GridBagConstraints ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = null;
  public static float              ABOUT_DIALOG_BODY_TEXT_ALIGNMENT   =  0.0f;
  
  public static GridBagConstraints ABOUT_DIALOG_LINK_CONSTRAINTS      = null;
  
  private static String applicationName    = null;
  private static float  applicationVersion;
  
  
  public static Color lightPanelBorder = new Color(0x919191);
  public static Color lightPanel       = new Color(0xe0e0e0);
  public static Color darkPanel        = new Color(0xa0a0a0);
  
  public static Color workspaceBackground = new Color(0xc0c0c0);
  
  /**
   * Computed once at class load from the default screen; true when either dimension is under
   * 1024x768, and the screen-size check below then returns false without any warning.
   */
  public static boolean LOW_RESOLUTION_MODE = Toolkit.getDefaultToolkit().getScreenSize().width < 1024 || Toolkit.getDefaultToolkit().getScreenSize().height < 768;
  
  /**
   * Set before any look-and-feel attempt, so a failed attempt is not retried by a later call.
   */
  private static boolean isLookAndFeelSet = false;
  
  public static final String TALKING_KEY = "application.talking";
  public static final String TALKING_INTERFACE_KEY = "application.talking.interface";
  public static final String TALKING_INTERFACE_SELECTION_VALUE = "selection";
  public static final String TALKING_INTERFACE_EVERYTHING_VALUE = "everything";
  
  public static final String TALK_TOOLBAR_KEY = "application.talk.toolbar";

  public static String getApplicationName() {
    if (applicationName != null)
      return applicationName;
    else
      return UNKNOWN_APPLICATION_NAME;
  }
  
  /**
   * Guarded by the name rather than the version, so the version reads as 0.0 until setApplication
   * has stored a non-null name.
   */
  public static float getApplicationVersion() {
    if (applicationName != null)
      return applicationVersion;
    else
      return UNKNOWN_APPLICATION_VERSION;
  }
  
  /**
   * Drops the fractional part; for example 2.37 gives 2.0.
   */
  public static float getApplicationMajorVersion() {
    if (applicationName != null)
      return (float)(Math.floor(applicationVersion));
    else
      return UNKNOWN_APPLICATION_VERSION;
  }
  
  /**
   * Keeps one decimal place by flooring ten times the value; 2.37 becomes floor(23.7) = 23, then
   * 23 / 10.0 = 2.3.
   */
  public static float getApplicationMinorVersion() {
    if (applicationName != null)
      return (float)(Math.floor(applicationVersion*10.0f)/10.0);
    else
      return UNKNOWN_APPLICATION_VERSION;
  }
  
  /**
   * First call with a non-null name wins and later calls are ignored; a null name leaves both
   * fields unset so a later call can still set them.
   */
  protected static void setApplication(String appName, float appVersion) {
    if (applicationName == null) {
      applicationName = appName;
      applicationVersion = appVersion;
    }
  }
  
  public static void checkQTJava(final Frame frame, final String msg) {
    // Skipped on Linux; elsewhere the warning is queued through the startup dialog manager only
    // when the QuickTime bridge reports it is not working.
    if (!OSTricks.usingLinux && !QTMiddleMan.isQTJavaWorking()) {
      StartupDialogManager.runDialog(new Runnable() {
        public void run() {
          MessageDialog.showWarningDialog(frame, msg, "qterror");
        }
      });
    }
  }
  
  protected static void checkMinimumRequirements(float requiredJavaVersion, int minMacOS, int minWinOS, String appName) {
    float currentJavaVersion = SystemConfiguration.getJavaVersion();
    
    // A Java version below the requirement is fatal: the reportable error dialog is shown and the
    // process exits with status 1.
    if (currentJavaVersion < requiredJavaVersion) {
      System.err.println("Java Version Error: " +
          currentJavaVersion + "<" + requiredJavaVersion);
      
      String msg = Strings.Get(
          "APPLICATION_JAVA_VERSION_ERROR", 
          currentJavaVersion + "", 
          appName, 
          requiredJavaVersion + ""
      );
      
      String title = Strings.Get(
          "APPLICATION_ERROR_TITLE",
          appName
      );
      showReportableError(null, msg, title);
      
      System.exit(1);
    }
    
    int os = OSTricks.getOS();
    // An unknown OS level (-1) becomes the largest int so it passes any minimum and never triggers
    // the warning.
    if (os == -1)
      os = Integer.MAX_VALUE;
    
    // A minimum OS level of -1 skips the check
    int min;
    // Only Mac and Windows have minimums; any other platform returns here without an OS check.
    if (OSTricks.usingMac)
      min = minMacOS;
    else if (OSTricks.usingWindows)
      min = minWinOS;
    else
      return;
    
    if (min == -1)
      return;
    
    // For example, on a Mac with minMacOS 5 and a reported level of 4, the names of both levels
    // are logged and an optional warning is shown.
    if (os < min) {
      if (os == Integer.MAX_VALUE)
        System.err.println("Current OS: Unknown");
      else
        System.err.println("Current OS: " + OSTricks.getOSName(os));

      String requiredOSName = OSTricks.getOSName(min);
      System.err.println("Required OS: " + requiredOSName);

      String msg = Strings.Get(
          "APPLICATION_MIN_REQUIREMENTS_WARNING", 
          appName
      );
      
      msg += "\n" + Strings.Get(
          "APPLICATION_MIN_REQUIREMENTS_OS", 
          requiredOSName
      );
      
      msg += "\n\n" + Strings.Get(
          "APPLICATION_MIN_REQUIREMENTS_WARNING_MSG"
      );
      
      String title = Strings.Get(
          "APPLICATION_WARNING_TITLE",
          appName
      );
      
      showWarning(null, msg, title, "minimumOSVersion.warning");
    }
  }
  
  /**
   * Returns true only when the screen is below the required size, in which case it either exits or
   * warns depending on exit; the dock check afterwards never changes the return value.
   */
  public static boolean checkMinimumRequirements(Frame host, Dimension requiredScreenSize, String appName, boolean exit, boolean makeWarningOptional, boolean checkDockSize) {
    if (LOW_RESOLUTION_MODE)
      return false;

    boolean returnValue = false;
    
    boolean showedWarningAlready = false;
    
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    if (screenSize.width < requiredScreenSize.width || screenSize.height < requiredScreenSize.height) {
      System.err.println("Current screen size: " + screenSize.width + "x" + screenSize.height);
      System.err.println("Required screen size: " + requiredScreenSize.width + "x" + requiredScreenSize.height);

      if (exit) {
        String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_ERROR", new String[] {
            screenSize.width + "",
            screenSize.height + "",
            appName,
            requiredScreenSize.width + "",
            requiredScreenSize.height + ""
        });

        String title = Strings.Get(
            "APPLICATION_ERROR_TITLE",
            appName
        );

        showError(null, msg, title);
        
        System.exit(1);
      } else {
        String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_WARNING", new String[] {
            screenSize.width + "",
            screenSize.height + "",
            appName,
            requiredScreenSize.width + "",
            requiredScreenSize.height + ""
        });

        String title = Strings.Get(
            "APPLICATION_WARNING_TITLE",
            appName
        );
        
        // A non-null key lets the user suppress this warning for later launches; null makes it
        // shown every time.
        if (makeWarningOptional)
          showWarning(host, msg, title, "minimumScreenSize.warning");
        else
          showWarning(host, msg, title, null);
        showedWarningAlready = true;
      }
    
      returnValue = true;
    }

    try {
      Insets insets = OSTricks.getScreenInsets();
      // Usable height is the screen height minus the top and bottom insets, such as a menu bar and
      // dock.
      int realHeight = screenSize.height - insets.top - insets.bottom;
      // Allows 110 pixels of slack. For example, a 1024x768 screen with required 1024x768 and
      // insets 22 top and 100 bottom gives 646, below 768 - 110 = 658, so the Mac-only warning
      // fires unless a size warning was already shown.
      if (realHeight < requiredScreenSize.height - 110 && !showedWarningAlready && checkDockSize && OSTricks.usingMac) {
        System.err.println("Monitor Size Warning: " + screenSize + " insets = " + insets + " Required Size = " + requiredScreenSize);

        String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_WARNING_DOCK", screenSize.height + "", realHeight + "", appName);

        String title = Strings.Get(
            "APPLICATION_WARNING_TITLE",
            appName
        );

        showWarning(host, msg, title, "monitor.height.warning");
      }
    }
    catch (Throwable t) {}

    return returnValue;
  }
  
  /**
   * Each array holds the minimum RAM in MB at index 0 and CPU speed in MHz at index 1, chosen by
   * platform.
   */
  public static void checkMinimumRequirements(int[] mac, int[] win, String appName, boolean exit) {
    int[] required;
    
    if (OSTricks.usingMac)
      required = mac;
    else if (OSTricks.usingWindows)
      required = win;
    else {
      // On any platform other than Mac or Windows the check exits with an unsupported-platform
      // error when exit is true, and otherwise returns silently.
      if (exit) {
        String msg = Strings.Get(
            "APPLICATION_UNSUPPORTED_PLATFORM_ERROR",
            appName,
            OSTricks.getOSNameString()
        );

        String title = Strings.Get(
            "APPLICATION_ERROR_TITLE",
            appName
        );

        showError(null, msg, title);
        
        System.exit(1);
      }
      
      return;
    }
        
    int ram = OSTricks.getRAM();
    int cpu = OSTricks.getCPU();
    
    // Unknown readings (-1) are mapped to the largest int so they always satisfy the minimum.
    if (ram == -1)
      ram = Integer.MAX_VALUE;
    if (cpu == -1)
      cpu = Integer.MAX_VALUE;
    
    // For example, with mac = {512, 1000} and 256 MB reported, RAM falls short and either the
    // fatal error or the optional warning follows.
    if (ram != -1 && ram < required[0] || cpu != -1 && cpu < required[1]) {
      System.err.println("Minimum required RAM: " + required[0] + " MB");
      System.err.println("Minimum required CPU: " + required[1] + " MHz");
      if (ram != -1) {
        if (ram == Integer.MAX_VALUE)
          System.err.println("Current RAM: Unknown");
        else
          System.err.println("Current RAM: " + ram + " MB");
      }
      if (cpu != -1) {
        if (cpu == Integer.MAX_VALUE)
          System.err.println("Current CPU: Unknown");
        else
          System.err.println("Current CPU: " + cpu + " MHz");
      }
      
      if (exit) {
        String msg = Strings.Get(
            "APPLICATION_MIN_REQUIREMENTS_ERROR", 
            appName
        );

        msg += "\n\n" + Strings.Get(
            "APPLICATION_MIN_REQUIREMENTS_MEMORY", 
            required[0]
        );

        msg += "\n" + Strings.Get(
            "APPLICATION_MIN_REQUIREMENTS_PROCESSOR", 
            required[1]
        );

        String title = Strings.Get(
            "APPLICATION_ERROR_TITLE",
            appName
        );

        showError(null, msg, title);
        
        System.exit(1);
      } else {
        String msg = Strings.Get(
            "APPLICATION_MIN_REQUIREMENTS_WARNING", 
            appName
        );

        msg += "\n\n" + Strings.Get(
            "APPLICATION_MIN_REQUIREMENTS_MEMORY", 
            required[0]
        );

        msg += "\n" + Strings.Get(
            "APPLICATION_MIN_REQUIREMENTS_PROCESSOR", 
            required[1]
        );

        msg += "\n\n" + Strings.Get(
            "APPLICATION_MIN_REQUIREMENTS_WARNING_MSG"
        );

        String title = Strings.Get(
            "APPLICATION_WARNING_TITLE",
            appName
        );

        showWarning(null, msg, title, "minimumRequirements.warning");
      }
    }
  }
  
  /**
   * When frame is null a temporary Frame carrying the application icon becomes the parent and is
   * disposed once the dialog returns; a caller's own frame is left open.
   */
  public static void showWarning(final Frame frame, final String message, final String errorTitle, final String doNotShowAgainKey) {
    StartupDialogManager.runDialog(false, new Runnable() {
      public void run() {
        Frame f = frame;
        if (f == null) {
          f = new Frame();
          f.setIconImage(Tech4Learning.frameIconImage);
        }
        
        String[] buttons = new String[] {
            "OK"
        };
        
        String dialogText = message;
        
        MessageDialog.showDialog(f, errorTitle, MessageDialog.WARNING_ICON, dialogText, null, buttons, null, null, doNotShowAgainKey, true, false);
        if (frame == null)
          f.dispose();
      }
    });
  }
  
  /**
   * Shows a single acknowledgment button and nothing else; the caller decides whether to exit
   * afterwards.
   */
  public static void showError(final Frame frame, final String errorMessage, final String errorTitle) {
    StartupDialogManager.runDialog(false, new Runnable() {
      public void run() {
        Frame f = frame;
        if (f == null) {
          f = new Frame();
          f.setIconImage(Tech4Learning.frameIconImage);
        }
        
        String[] buttons = new String[] {
            Strings.getDefaultStrings().get("APPLICATION_EMAIL_OK_BUTTON")
        };
        
        String dialogText = errorMessage;
        MessageDialog.showDialog(
            f, 
            errorTitle,
            MessageDialog.ERROR_ICON, 
            dialogText,
            null, 
            buttons,
            null,
            null,
            null,
            true, false
        );
        if (frame == null)
          f.dispose();
      }
    });
  }
  
  /**
   * Adds a support paragraph to the message and offers two buttons; index 0, the support button,
   * opens a mail draft containing the message, while the other button just closes the dialog.
   */
  public static void showReportableError(final Frame frame, final String errorMessage, final String errorTitle) {
    StartupDialogManager.runDialog(false, new Runnable() {
      public void run() {
        Frame f = frame;
        if (f == null) {
          f = new Frame();
          f.setIconImage(Tech4Learning.frameIconImage);
        }
        
        String[] buttons = new String[] {
            Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON"),
            Strings.Get("APPLICATION_EMAIL_OK_BUTTON")
        };
        
        String dialogText = errorMessage + "\n\n" + Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_MSG");
        int i = MessageDialog.showDialog(
            f, 
            errorTitle,
            MessageDialog.ERROR_ICON, 
            dialogText,
            null, 
            buttons,
            null,
            null,
            null,
            true, false
        );
        if (frame == null)
          f.dispose();
        
        // The mail is composed after the temporary frame is disposed, so the mail client is not
        // parented to it.
        if (i == 0) {
          String emailMessage = Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY1") + "\n\n" + errorMessage + "\n\n" + 
              Strings.getDefaultStrings().get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY2");
          
          OSTricks.openMailURL(
              "support@vendor.example", 
              errorTitle, 
              emailMessage
          );
        }
      }
    });
  }
  
  public static void setLookAndFeel() {
    // Any call off the event dispatch thread re-runs this method there through MiscAWT and
    // returns, so the rest of the method only runs on that thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          setLookAndFeel();
        }
      });
      return;
    }
    
    if (isLookAndFeelSet) return;
    isLookAndFeelSet = true;
  
    boolean set = false;
    
    // On Mac a third-party look and feel is loaded by class name; if loading throws, set stays
    // false and the system look and feel is used below.
    if (OSTricks.usingMac) {
      try {
        UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
        set = true;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    if (OSTricks.usingLinux) {
      boolean testNimbus = false;
      if (Debugger.isDebugging() && System.getProperty("java.version").indexOf("1.6.0_10") != -1) {
      }
      
      try {
        if (!testNimbus) {
          // ToolBarUI is replaced with the basic implementation right after installing the Linux
          // look and feel, so toolbars use basic painting under it.
          UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceCremeLookAndFeel");
          UIManager.put("ToolBarUI", BasicToolBarUI.class.getName());
  
          set = true;
          
          // Ask Substance to leave out its extra elements, if the field exists.
          try {
            // Looked up by reflection so a missing class or field only skips this setting instead
            // of failing setup.
            Class c = Class.forName("org.jvnet.substance.SubstanceLookAndFeel");
            Field f = c.getField("NO_EXTRA_ELEMENTS");
            UIManager.put(f.get(null), Boolean.TRUE);            
          } catch (Throwable t) {
          }
        }
        
        // Runs even when installing the Linux look and feel failed, replacing fonts in whatever
        // defaults are active.
        removeDejaVuFont();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    // Falls back to the platform's system look and feel when neither branch above installed one.
    if (!set) {
      try {
        String lf = UIManager.getSystemLookAndFeelClassName();
        
        System.out.println("Setting UIManager look and feel to " + lf);
  
        UIManager.setLookAndFeel(lf);
      }
      catch (Throwable e) {
        System.err.println("Application: Couldn't use the system look and feel: " + e);
      }
    }
    
    UIManager.put("OptionPane.okButtonText", Strings.getDefaultStrings().get("okButton"));
    
    // Replaces the button key map so both ENTER and SPACE press and release a focused button.
    UIManager.getDefaults().put("Button.focusInputMap",
        new UIDefaults.LazyInputMap(new Object[] {
            "ENTER", "pressed",
            "released ENTER", "released",
            "SPACE", "pressed",
            "released SPACE", "released",
        }));

    try {
      PrefToolTipUI.initialize();
    } catch (Throwable t) {
      ErrorManager.println(t);
    }

    // Applies the stored preference once at startup; the listener below keeps it in step with
    // later changes.
    boolean talk = PreferenceManager.roaming.getBoolean(TALKING_KEY, false);
    String talkingInterface = PreferenceManager.roaming.getString(TALKING_INTERFACE_KEY, TALKING_INTERFACE_SELECTION_VALUE);
    
    // The talking interface runs and listens to mouse motion only when talking is on and the mode
    // is "everything"; the default mode "selection" leaves it off here.
    if (talk && talkingInterface.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
      TalkingInterface.getDefaultInterface().setRunning(true);
      Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
    
    PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to the two talking keys; any other preference change is ignored.
        if (TALKING_INTERFACE_KEY.equals(evt.getPropertyName()) || TALKING_KEY.equals(evt.getPropertyName())) {
          boolean talk = PreferenceManager.roaming.getBoolean(TALKING_KEY, false);
          String talkingInterface = PreferenceManager.roaming.getString(TALKING_INTERFACE_KEY, TALKING_INTERFACE_SELECTION_VALUE);

          if (talk && talkingInterface.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
            TalkingInterface.getDefaultInterface().setRunning(true);
            Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
          } else {
            TalkingInterface.getDefaultInterface().setRunning(false);
            Toolkit.getDefaultToolkit().removeAWTEventListener(TalkingInterface.getDefaultInterface());
          }
        }
      }
      
    });

  }
  
  /**
   * Walks every key in the current UI defaults and swaps each font of one family for another
   * family, keeping its style and size.
   */
  private static void removeDejaVuFont() {
    Enumeration e = UIManager.getDefaults().keys();

    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object value = UIManager.get(key);
      if (value instanceof Font) {
        Font font = (Font) value;
        if (font.getFamily().equals("DejaVu Sans")) {
          UIManager.put(key, new Font("Verdana", font.getStyle(), font.getSize()));
        }
      }
    }
  }

  /**
   * Returns absolute paths in the same order as the given files; an empty array gives an empty
   * array.
   */
  protected final static String[] createStringArguments(File[] files) {
    String[] strings = new String[files.length];
    
    for (int i=0; i<files.length; i++) {
      strings[i] = files[i].getAbsolutePath();
    }
    return strings;
  }
  
  public static Application runtimeInstance = null;
  private static boolean checkedRegistration = false;
  
  /**
   * Left null by this class; makeFrame is where a subclass sets it, and the first instance opens
   * files and shows the window through it.
   */
  public ApplicationFrame frame = null;
  public boolean finishedConstruction = false;

  protected void initialize(String[] args, boolean showImmediately) {
    boolean isFirstInstance = false;
    
    // The lock on the class makes claiming runtimeInstance atomic, so exactly one caller becomes
    // the first instance even when several start at once.
    synchronized(Application.class) {
      if (runtimeInstance == null) {
        runtimeInstance = this;
        isFirstInstance = true;
      }
    }
    
    args = preprocessArgs(args);
    
    if (isFirstInstance) {
      
      initializeFirstInstance(args, showImmediately);
    }
    else {
      initializeOtherInstance(args);
    }
  }
  
  /**
   * The arguments pass through a set, so duplicates are dropped and the returned order is not the
   * input order; "-debug" turns on debugging and is removed.
   */
  protected String[] preprocessArgs(String[] args) {
    HashSet values = new HashSet();
    values.addAll(Arrays.asList(args));
    
    if (values.contains("-debug")) {
      Debugger.setDebugging(true);
      values.remove("-debug");
    }
    
    return (String[])values.toArray(new String[values.size()]);
  }
  
  protected void initializeFirstInstance(final String[] args, final boolean showImmediately) {
    try {
      try {
        // The frame is built synchronously on the event dispatch thread; if that throws, the
        // application tries to quit and returns, and the finally block still marks construction
        // finished.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            makeFrame();
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
        WindowManager.tryToQuit(false, true);
        return;
      }
      
      File[] files = getFilesFor(args);
      
      // Files are opened on the calling thread one by one; a failure on one file is logged and the
      // rest are still opened.
      for (int i=0; i<files.length; i++) {
        try {
          frame.open(files[i]);
        } catch (Exception e) {
          ErrorManager.println(e);
        }
      }

      if (showImmediately) {
        // Showing is queued after the opens, so the window appears once the files have been
        // opened.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            frame.show();
          }
        });
      }
    } finally { finishedConstruction = true; }
  }
  
  /**
   * Empty hook that the first instance runs on the event dispatch thread before any files are
   * opened.
   */
  protected void makeFrame() {
    
  }

  protected void initializeOtherInstance(final String[] args) {
    // Files are resolved on the calling thread before anything is queued to the event dispatch
    // thread.
    final File[] files = getFilesFor(args);
    
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // This runs on the event dispatch thread, so it is posted again, leaving the thread free,
        // until the first instance is constructed.
        if (!runtimeInstance.finishedConstruction) {
          SwingUtilities.invokeLater(this);
          return;
        }
        
        // The target is whichever application frame is best to show now, not necessarily the first
        // instance's own frame.
        ApplicationFrame baseFrame = getValidFrame();

        showFrame(baseFrame);

        for (int i=0; i<files.length; i++) {
          // Opens run on the event dispatch thread without per-file error handling, so an
          // exception here stops the remaining files.
          baseFrame.open(files[i]);
        }
      }
    });
  }

  /**
   * Null arguments are skipped and paths that do not exist are dropped silently, so the result can
   * be shorter than args.
   */
  protected File[] getFilesFor(String[] args) {
    Vector files = new Vector();
    
    for (int i=0; i<args.length; i++) {
      if (args[i] !=  null) {
        File file = new File(args[i]);
        if (file.exists()) files.add(file);
      }
    }
    
    return (File[])files.toArray(new File[files.size()]);
  }
  
  /**
   * Polls every 25 ms from the calling thread; runtimeInstance must already be set, and calling
   * this on the event dispatch thread would block the work that finishes construction.
   */
  protected static void waitForFirstInstance() {
    while (!runtimeInstance.finishedConstruction) {
      try {
        Thread.sleep(25);
      } catch (Exception e) {
        Thread.yield();
      }
    }
  }
  
  protected static void showFrame(ApplicationFrame base) {
    // Brings the window forward and then restores it if it was iconified.
    base.toFront();
    base.setState(Frame.NORMAL);
  }

  protected static void initializeDebugger(String[] args) {
    // Checks only the first argument, unlike preprocessArgs, which finds "-debug" anywhere.
    if (args.length > 0 && args[0] != null && args[0].equals("-debug")) {
      Debugger.setDebugging(true);
    }
  }
  
  public static boolean checkedRegistration() {
    return checkedRegistration;
  }
  
  public static void checkRegistration(TrialPeriodRegistrar registrar) {
    if (!registrar.isRegistered()) {
      registrar.showDialog();
    }
    // Marked checked whether or not the user registered, so checkedRegistration only says the
    // check ran.
    checkedRegistration = true;
  }
  
  private ApplicationFrame getValidFrame() {
    // Starts from the first instance's frame, then prefers the foremost window if it is an
    // application frame.
    ApplicationFrame frame = runtimeInstance.frame;
    
    if (WindowManager.getForemostFrame() instanceof ApplicationFrame) {
      frame = (ApplicationFrame)WindowManager.getForemostFrame();
    }
    
    // When the chosen frame is hidden, the first visible frame is used instead and is assumed to
    // be an application frame; with no visible frames the hidden one is returned.
    if (!frame.isVisible()) {
      Frame[] frames = WindowManager.getVisibleFrames();
      if (frames.length > 0) {
        frame = (ApplicationFrame)frames[0];
      }
    }
    
    return frame;
  }
  
  /**
   * Minimal Application that sets up name, version 0.0, preferences, session and media utilities
   * without building a frame or going through initialize.
   */
  public static class StubApplication extends Application {
    public StubApplication(String name) {
      setApplication(name, 0.0f);
      // The preferences file name is the application name with ".pref" appended.
      PreferenceManager.initialize(name + ".pref", null);
      SessionManager.initialize(name, 0.0f, true);
      
      // The media and image utilities are initialized on the event dispatch thread after
      // preferences and session are set up.
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          MovieUtilities.initialize();
          ImageUtilities.initialize(true);
        }
      });
    }
  }
}
