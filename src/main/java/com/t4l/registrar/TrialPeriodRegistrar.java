/*
 * Tracks an application's trial period and registration code across the Windows registry and
 * several preference stores. The constructor runs initialize, which takes the earliest known trial
 * start from the install date and the stored start dates, writes it back to every available store,
 * and derives the days left and the expiry from a default or resource-configured trial length.
 * initialize then calls checkRegistration, which looks for a valid code in the registry and
 * preferences, copies any code it finds into all stores, and otherwise falls back to
 * checkBundleRegistration, which tries codes stored for other products. register, unregister,
 * isRegistered and the dialog methods then read and update the shared fields registered, regCode,
 * checked and expiredLicense. Codes whose fourth letter is M or later are also checked against a
 * remote server for the days left on the license.
 */
package com.t4l.registrar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Subclasses must implement getApplicationVersion; getApplicationName and the base showDialog are
 * inherited from Registrar. Because initialize runs inside this constructor, those overrides are
 * called before any subclass field initializers have run.
 */
public abstract class TrialPeriodRegistrar
extends Registrar 
{
  /**
   * registered is set by initialize, register and isRegistered. isTrialPeriodExpired starts true
   * so that isLockedDown reports locked until initialize has computed the real value.
   */
  private boolean registered = false, isTrialPeriodExpired = true, isInitialized = false;
  
  // Becomes negative once the trial period has passed.
  private long daysInTrialPeriod;
  /**
   * True when the Windows registry has an entry for the application, or when the Mac install-date
   * file parsed into a positive month, day and year. On Windows a false value locks the product
   * and quits in showDialog.
   */
  private boolean installedCorrectly = false;
  /**
   * The code accepted by checkRegistration or checkBundleRegistration, or null. checkForExpiring
   * reads it to decide whether to ask the server.
   */
  private String regCode = null;
  /**
   * Incremented once per instance when the debugger is active; every diagnostic print tests for a
   * value above zero.
   */
  int debugLevel = 0;
  /**
   * Set only by checkForExpiring when the server reports a negative day count. getText uses it to
   * choose the expired-license wording.
   */
  public boolean expiredLicense = false;
  /**
   * Ensures that checkForExpiring contacts the server at most once per instance, even when that
   * contact failed.
   */
  private boolean checked = false;

  protected TrialPeriodRegistrar()
  {
    initialize();
  }
  
  public boolean isInstalledCorrectly() {
    return installedCorrectly;
  }
  
  /**
   * Runs in a fixed order: find the install date, merge it with the three stored trial-start
   * dates, persist the earliest, read the trial length, compute expiry, and only then check
   * registration. The isInitialized guard makes a repeat call a no-op.
   */
  private void initialize()
  {
    if (com.t4l.debug.Debugger.isDebugging())
      debugLevel++;
      
    if (!isInitialized)
    {
      final String appName = getApplicationName();
      Date today = new Date();
      // Every candidate date defaults to today, so a store or file with no entry never moves the
      // trial start earlier.
      Date date1 = today, date2 = today, date3 = today;
      Date installedDate = today;
      
      // Get the date that this version was installed.
      if (com.t4l.OSTricks.usingWindows)
      {
        installedCorrectly = com.t4l.util.win32.registry.Registry.appExists(appName);
        String regdat = com.t4l.util.win32.registry.Registry.getAppValue(appName, getApplicationVersion(),
          com.t4l.util.win32.registry.Registry.VALUE_INSTALL_DATE);
        if (regdat != null)
        {
          try {
            // The registry stores the install date as month.day.year, with month and day written
            // without leading zeros.
            Date d = new SimpleDateFormat("M.d.yyyy").parse(regdat);
            if (d != null)
              installedDate = d;
          } catch (java.text.ParseException e) {
            if (this.debugLevel > 0)
              System.out.println("Registrar: Windows Registry failed to parse the install date of \"" + regdat + "\"");
          }
        } else if (this.debugLevel > 0)
          System.out.println("Registrar: Windows Registry had no install date.");
      }
      else if (com.t4l.OSTricks.usingMac)
      {
        File file;
        if ((file = com.t4l.io.MiscIO.findFile("InstallDate.pref", (java.io.PrintStream)null)) == null)
        { if (this.debugLevel > 0) System.out.println("Registrar: no file \"InstallDate.pref\" was found."); }
        else
        { if (this.debugLevel > 0) System.out.println("Registrar: reading file (" + file.getAbsolutePath() + ") "
                + "exists = " + file.exists()
                + " canRead = " + file.canRead()); }
        try {
          if (file != null && file.exists())
          {
            String s = com.t4l.io.MiscIO.readFile(file).toString();
            if (this.debugLevel > 0) System.out.println("Registrar: parsing \"" + s + "\"");
            // The file holds month, day and year tokens separated by dots, spaces or tabs. If
            // fewer than three tokens are present, nextToken throws and the outer catch falls back
            // to today.
            StringTokenizer t = new StringTokenizer(s, ". \t");
            String monthString = t.nextToken().trim(), dayString = t.nextToken().trim(), 
                     yearString = t.nextToken().trim();
            // The -1 defaults survive a failed parse, so the positivity check below rejects the
            // file rather than building a calendar from partial numbers.
            int day = -1, month = -1, year = -1;
            try{
              day = Integer.parseInt(dayString);
              month = Integer.parseInt(monthString);
              year = Integer.parseInt(yearString);
            }catch(NumberFormatException e) { 
              com.t4l.error.ErrorManager.println(e);
            }
            // A month of 13 is treated as invalid.
            if (month == 13)
              month = -1;
            if (day > 0 && month > 0 && year > 0)
            {
              // GregorianCalendar months are zero-based, hence month - 1.
              GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);
              installedDate = calendar.getTime();
              installedCorrectly = true;
            } else
              installedDate = today;
          } else
            installedDate = today;
        } catch (Exception e) {
          if (this.debugLevel > 0)
            com.t4l.error.ErrorManager.println(e);
          installedDate = today;
        }
      }
      
      if (this.debugLevel > 0)
        System.out.println("Registrar: installed correcty = " + installedCorrectly + ", date = " + installedDate);
      
      // Get the date when the trial period started (if anytime).
      boolean suspicious = false;
      // The key is the application name followed by the version number and ".trial.started".
      // unregister(PreferenceManager) removes keys that end with this same text.
      String prefKey = appName + getApplicationVersion() + ".trial.started";
      if (com.t4l.prefs.PreferenceManager.protectedManager != null)
      {
        date1 = com.t4l.prefs.PreferenceManager.protectedManager.getDate(prefKey, today);
        if (this.debugLevel > 0)
          System.out.println("Registrar: roaming preferences mentioned this date: " + date1);
      }
      else
        suspicious = true;

      if (com.t4l.prefs.PreferenceManager.nonroaming != null)
      {
        date2 = com.t4l.prefs.PreferenceManager.nonroaming.getDate(prefKey, today);
        if (this.debugLevel > 0)
          System.out.println("Registrar: nonroaming preferences mentioned this date: " + date2);
      }
      else
        suspicious = true;
      
      if (com.t4l.prefs.PreferenceManager.hidden != null)
      {
        date3 = com.t4l.prefs.PreferenceManager.hidden.getDate(prefKey, today);
        if (this.debugLevel > 0)
          System.out.println("Registrar: hidden preferences mentioned this date: " + date3);
      }
      else
        suspicious = true;

      // A missing store does not stop the trial; its date stays today and the computation
      // continues with whatever stores exist.
      if (suspicious)
        System.err.println("TrialPeriodRegistrar: Warning: part of the information used " +
                    "to collect and store trial period information " +
                    "is missing.");
      
      // Takes the minimum of today, the three stored starts and the install date. Because the
      // earliest value is written back to every store, the trial start can only move backwards,
      // and deleting one store's entry does not restart the trial.
      Date earliest = today;
      if (date1.compareTo(earliest) < 0)
        earliest = date1;
      if (date2.compareTo(earliest) < 0)
        earliest = date2;
      if (date3.compareTo(earliest) < 0)
        earliest = date3;
      if (installedDate.compareTo(earliest) < 0)
        earliest = installedDate;
      if (com.t4l.prefs.PreferenceManager.protectedManager != null)
      {
        com.t4l.prefs.PreferenceManager.protectedManager.setDate(prefKey, earliest);
        com.t4l.prefs.PreferenceManager.protectedManager.save();
      }
      if (com.t4l.prefs.PreferenceManager.nonroaming != null)
      {
        com.t4l.prefs.PreferenceManager.nonroaming.setDate(prefKey, earliest);
        com.t4l.prefs.PreferenceManager.nonroaming.save();
      }
      if (com.t4l.prefs.PreferenceManager.hidden != null)
      {
        com.t4l.prefs.PreferenceManager.hidden.setDate(prefKey, earliest);
        com.t4l.prefs.PreferenceManager.hidden.save();
      }
      if (this.debugLevel > 0)
        System.out.println("Registrar: final installed date = " + earliest);
      
      // Figure out the length of the trial period.
      long totalDaysInTrialPeriod = 30;
      // Loads trial.txt from this class's package on the classpath, with the Class object cached
      // in a static field after first use. Without the resource the default of 30 days is kept.
      java.net.URL url = (trialPeriodRegistrarClass == null ? (trialPeriodRegistrarClass = classForName("com.t4l.registrar.TrialPeriodRegistrar")) : trialPeriodRegistrarClass).getResource("trial.txt");
      if (url != null)
      {
        InputStream in = null;
        try {
          in = url.openStream();
          java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(in));
          String s = br.readLine();
          String condensed;
          {
            String sdkhThisTooIsDumbdSLFLASD = getApplicationName();
            condensed = sdkhThisTooIsDumbdSLFLASD;
            // Removes every space from the application name, so a name with a space between two
            // words is compared as one word against the first token of each line.
            for (int i; (i = condensed.indexOf(' ')) != -1; condensed = condensed.substring(0, i) + condensed.substring(i + 1));
          }
          // Each line either names a product followed by a day count or holds a bare number. Lines
          // for this product and bare numbers both overwrite the total, so the last parsable line
          // wins. For example, a bare 45 followed by a line for this product with 60 gives 60. A
          // line naming another product fails parseInt on its name and is skipped.
          for (; s != null; s = br.readLine())
          {
            StringTokenizer st = new StringTokenizer(s);
            s = st.nextToken();
            try {
              if (s.equalsIgnoreCase(condensed))
              {
                s = st.nextToken();
                totalDaysInTrialPeriod = Integer.parseInt(s);
              } else
                totalDaysInTrialPeriod = Integer.parseInt(s);
            } catch(NumberFormatException e) {}
          }
        } catch (Exception e) {
          // An exception here ends parsing, but any total already read from earlier lines is kept.
          System.err.println("An error occurred while parsing the modified trial period length.  "
                             + "The default trial period length will be used insteand.");
          com.t4l.error.ErrorManager.println(e);
        }
        if (in != null)
          try{ in.close(); } catch(IOException e) {}
      }
      if (this.debugLevel > 0)
        System.out.println("Registrar: total days in trial period = " + totalDaysInTrialPeriod);
      final long MAX_TRIAL_DAYS = 120;

      // The cap keeps the total in the range that the millisecond arithmetic below expects;
      // requests above it are reported and clamped.
      if (totalDaysInTrialPeriod > MAX_TRIAL_DAYS)
      {
        System.err.println("TrialPeriodRegistrar: Warning: the request number of days in this trial period was " + totalDaysInTrialPeriod + "."
                          + "  The maximum number of days in a trial period is " + MAX_TRIAL_DAYS +".");
        totalDaysInTrialPeriod = MAX_TRIAL_DAYS;
      }
      
      // totalDaysInTrialPeriod is a long, so this product is computed in long arithmetic; at the
      // 120-day cap it is about 10.4 billion, which is beyond int range.
      long ms =  totalDaysInTrialPeriod*24*60*60*1000;
      // Whole days only, by integer division. A start 10.5 days ago gives 10, so a 30-day trial
      // reports 20 days left.
      long daysPassed = (int)((today.getTime() - earliest.getTime())/(24*60*60*1000));

      daysInTrialPeriod = totalDaysInTrialPeriod - daysPassed;
      // Compared in milliseconds rather than days. For a 30-day trial that started 31 days ago
      // this is true and daysInTrialPeriod is -1, which getDaysLeftInTrialPeriod shows as 0.
      isTrialPeriodExpired = (earliest.getTime() + ms < today.getTime());
      if (this.debugLevel > 0)
        System.out.println("Registrar: is trial period expired = " + isTrialPeriodExpired);
      
      // Registration is checked last; it decides isLockedDown independently of the trial dates.
      registered = checkRegistration(appName);
      
      isInitialized = true;
    }
  }

  /**
   * Checks the registration.
   */
  protected boolean checkRegistration(String appName)
  {
    // Sources are tried in order: the Windows registry, then the nonroaming store, then the
    // protected store. Each later source is consulted only while no valid code has been found.
    boolean registered = false;
    String s = null;
    String key = appName + getRegistrationKey();
    
    // Check the Windows registry, then the preferences.
    if (com.t4l.OSTricks.usingWindows)
    {
      s = com.t4l.util.win32.registry.Registry.getAppValue(getApplicationName(), 
        getApplicationVersion(), com.t4l.util.win32.registry.Registry.VALUE_REGCODE);
      if (this.debugLevel > 0)
        System.out.println("Registrar: Windows Registry reg code = \"" + s + "\"");
      // A code that fails validation is discarded, so an invalid registry value never reaches the
      // write-back below.
      if (isValid(getApplicationName(),getApplicationVersion(), s))
        registered = true;
      else
        s = null;
    }
    if (!registered && com.t4l.prefs.PreferenceManager.nonroaming != null)
    {
      s = com.t4l.prefs.PreferenceManager.nonroaming.getString(key, "");
      if (this.debugLevel > 0)
        System.out.println("Registrar: nonroaming reg code = \"" + s + "\"");
      if (isValid(getApplicationName(), getApplicationVersion(), s))
        registered = true;
      else{
        // Falls back to any key in this application's preference family whose name contains
        // "registrationKey", which covers codes stored under other version numbers. If several are
        // valid, the last one enumerated is kept.
        Properties p = com.t4l.prefs.PreferenceManager.nonroaming.getFamily(appName);
        for(Enumeration e = p.keys(); e.hasMoreElements();){
          Object k = e.nextElement();
          if (k instanceof String && ((String)k).indexOf("registrationKey") != -1){
            String preference = com.t4l.prefs.PreferenceManager.nonroaming.getString((String)k, "");
            if (isValid(getApplicationName(), getApplicationVersion(), preference)){
              registered = true;
              s = preference;
            }
          }
        }
        if (!registered)
          s = null;
      }
    }
    if (!registered && com.t4l.prefs.PreferenceManager.protectedManager != null)
    {
      s = com.t4l.prefs.PreferenceManager.protectedManager.getString(key, "");
      if (this.debugLevel > 0)
        System.out.println("Registrar: roaming reg code = \"" + s + "\"");
      if (isValid(getApplicationName(), getApplicationVersion(), s))
        registered = true;
      else{
        Properties p = com.t4l.prefs.PreferenceManager.protectedManager.getFamily(appName);
        for(Enumeration e = p.keys(); e.hasMoreElements();){
          Object k = e.nextElement();
          if (k instanceof String && ((String)k).indexOf("registrationKey") != -1){
            String preference = com.t4l.prefs.PreferenceManager.protectedManager.getString((String)k, "");
            if (isValid(getApplicationName(), getApplicationVersion(), preference)){
              registered = true;
              s = preference;
            }
          }
        }
        if (!registered)
          s = null;
      }
    }
    // Records the accepted code, or null, for checkForExpiring.
    this.regCode = s;
    
    // The accepted code is copied into every available store under the current version's key, so
    // later lookups find it at the first place they try.
    if (s != null)
    {
      if (com.t4l.prefs.PreferenceManager.protectedManager != null){
        com.t4l.prefs.PreferenceManager.protectedManager.setString(key, s);
        boolean b = com.t4l.prefs.PreferenceManager.protectedManager.save();
        if (this.debugLevel > 0)
          System.out.println("Registrar: saved reg code into roaming prefs (" + b + ")");
      }
      if (com.t4l.prefs.PreferenceManager.nonroaming != null){
        com.t4l.prefs.PreferenceManager.nonroaming.setString(key, s);
        boolean b = com.t4l.prefs.PreferenceManager.nonroaming.save();
        if (this.debugLevel > 0)
          System.out.println("Registrar: saved reg code into nonroaming prefs (" + b + ")");
      }
      if (com.t4l.OSTricks.usingWindows && s != null)
      {
        try
        {
          com.t4l.util.win32.registry.Registry.putAppValue(getApplicationName(),
            getApplicationVersion(), com.t4l.util.win32.registry.Registry.VALUE_REGCODE, s);
          if (this.debugLevel > 0)
            System.out.println("Registrar: saved reg code into Windows registry");
        }
        catch (Exception e) {}
      }
    }
    
    // If this product isn't registered yet, check whether it was registered as part of a bundle.
    if (registered)
    {
      if (this.debugLevel > 0)
        System.out.println("Registrar: registration appears valid/successful");
      // A direct hit never consults other products' codes; only failure reaches the bundle search.
      return registered;
    }else
      return checkBundleRegistration(appName);
  }

  /**
   * A null code is rejected before calling Code.checkCode. A null return from checkCode means
   * valid; any other return is an error message.
   */
  protected static boolean isValid(String name, int version, String code){
    if (code == null)
      return false;
    String error = Code.checkCode(name, version, code);
    boolean r = (error == null);
    return r;
  }

  public abstract int getApplicationVersion();

  
  /**
   * Gets the text to display on the dialog.
   */
  public String getText()
  {
    final String appName = getApplicationName();
    int remainingDays = getDaysLeftInTrialPeriod();
    String text;
  
    if (isLockedDown() && !canRegister())
    {
      // The expired-license text comes from the default strings, while the other messages come
      // from Strings.Get.
      if (isExpiredLicense())
        text = com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
      else
        text = com.t4l.util.Strings.Get("TrialPeriodRegistrar.ExpiredMessage1");
        
      text += "\n\n";
      text += com.t4l.util.Strings.Get("TrialPeriodRegistrar.ExpiredMessage2Locked") + " " + appName + ".";
    }
    else if (isLockedDown())
    {
      if (isExpiredLicense())
        text = com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
      else
        text = com.t4l.util.Strings.Get("TrialPeriodRegistrar.ExpiredMessage1");
        
      text += "\n\n";
      text += com.t4l.util.Strings.Get("TrialPeriodRegistrar.ExpiredMessage2") + " " + appName + ".";

    }
    else if (!canRegister())
    {
      if (remainingDays == 1)
        text = com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " "
                + remainingDays + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage3Singular");
      else
        text = com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " "
                + remainingDays + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage3Plural");
      text += "\n\n";
      text += com.t4l.util.Strings.Get("TrialPeriodRegistrar.ClickToEvaluate1") + " " + appName + ".";
      text += "\n\n";
      text += com.t4l.util.Strings.Get("TrialPeriodRegistrar.ClickToEvaluate2Locked") + " " + appName + ".";
    }
    else
    {
      if (remainingDays == 1)
        text = com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " "
                + remainingDays + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage3Singular");
      else
        text = com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage1") + " " + appName + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage2") + " "
                + remainingDays + " "
                + com.t4l.util.Strings.Get("TrialPeriodRegistrar.RemainingMessage3Plural");
      text += "\n\n";
      text += com.t4l.util.Strings.Get("TrialPeriodRegistrar.ClickToEvaluate1") + " " + appName + ".";
      text += "\n\n";
      text += com.t4l.util.Strings.Get("TrialPeriodRegistrar.ClickToEvaluate2") + " " + appName + ".";
    }
    return text;
  }

  public int getDaysLeftInTrialPeriod()
  {
    // Clamps the negative values that initialize produces after expiry to zero.
    return (int)Math.max(0, daysInTrialPeriod);
  }

  /**
   * Returns null on success or an error message otherwise. When commit is false nothing is
   * written, so checkBundleRegistration can use this call purely as a test. The name argument is
   * not read.
   */
  public String register(String serialNumber, String name, boolean commit)
  {
    serialNumber = normalize(serialNumber);
    String error = Code.checkCode(getApplicationName(), getApplicationVersion(), serialNumber);
    boolean success = (error == null);
    if (success)
    {
      // The fourth character of the normalized code selects the license type; M or later marks a
      // code that needs a server check.
      String f = serialNumber.substring(3, 4).toUpperCase();
      boolean isEMCC = (f.charAt(0) >= 'M');
      if (isEMCC)
      {
        // Check the server
        try {
          int daysLeft = checkExpiringServer(serialNumber);
          // Zero or fewer days left rejects the code with the expired-license message.
          if (daysLeft <= 0)
          {
            // The license has expired.
            success = false;
            error = com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
          }
        } catch (Throwable t) {
          // A failed server contact sets a message but leaves success unchanged, so the caller
          // receives a non-null result even though the code passed validation.
          error = com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseCannotConnect");
        }
      }
    }
    // Stores are written only when the outcome differs from the current state. Re-entering a valid
    // code while already registered therefore writes nothing.
    if (success != registered)
    {
      if (commit) {
        {
          String key = getApplicationName() + getRegistrationKey();
          // Besides the code, the version number and the current time are stored under
          // application-level keys.
          String keyVersion = getApplicationName() + ".registrationVersion";
          String keyDate    = getApplicationName() + ".registrationDate";
          if (com.t4l.prefs.PreferenceManager.protectedManager != null)
          {
            com.t4l.prefs.PreferenceManager.protectedManager.setString(key, serialNumber);
            com.t4l.prefs.PreferenceManager.protectedManager.setInt(keyVersion, getApplicationVersion());
            com.t4l.prefs.PreferenceManager.protectedManager.setDate(keyDate, new Date());
            com.t4l.prefs.PreferenceManager.protectedManager.save();
          }
          if (com.t4l.prefs.PreferenceManager.nonroaming != null)
          {
            com.t4l.prefs.PreferenceManager.nonroaming.setString(key, serialNumber);
            com.t4l.prefs.PreferenceManager.nonroaming.setInt(keyVersion, getApplicationVersion());
            com.t4l.prefs.PreferenceManager.nonroaming.setDate(keyDate, new Date());
            com.t4l.prefs.PreferenceManager.nonroaming.save();
          }
          if (com.t4l.OSTricks.usingWindows)
          {
            try
            {
              com.t4l.util.win32.registry.Registry.putAppValue(getApplicationName(),
                getApplicationVersion(), com.t4l.util.win32.registry.Registry.VALUE_REGCODE, serialNumber);
              com.t4l.util.win32.registry.Registry.putAppValue(getApplicationName(),
                getApplicationVersion(), com.t4l.util.win32.registry.Registry.VALUE_VERSION, "" + getApplicationVersion());
            }
            catch (Exception e) {}
          }
        }
        this.registered = success;
      }
    }
    return error;
  }

  public String getCode()
  {
    return getCode(true);
  }

  public String getCode(boolean localized)
  {
    return getCode(getApplicationName(), getApplicationVersion(), localized);
  }

  /**
   * Lookup order is protected store, nonroaming store, Windows registry, each tried only while the
   * code is still null or empty. An empty or invalid result becomes null. The localized form
   * replaces null with the evaluation-version text for display.
   */
  public static String getCode(String applicationName, int version, boolean localized)
  {
    String key = applicationName + getRegistrationKey(version);
    String code = null;
    if (com.t4l.prefs.PreferenceManager.protectedManager != null)
      code = com.t4l.prefs.PreferenceManager.protectedManager.getString(key, null);
    if (org.apache.commons.lang.StringUtils.isEmpty(code) &&
        com.t4l.prefs.PreferenceManager.nonroaming != null)
        code = com.t4l.prefs.PreferenceManager.nonroaming.getString(key, null);
    if (org.apache.commons.lang.StringUtils.isEmpty(code))
      code = com.t4l.util.win32.registry.Registry.getAppValue(applicationName, version, com.t4l.util.win32.registry.Registry.VALUE_REGCODE);
    if (code != null && code.length() == 0)
      code = null;
    if (code != null && !isValid(applicationName, version, code))
      code = null;
    if (localized && code == null)
      return com.t4l.util.Strings.Get("TrialPeriodRegistrar.EvaluationVersionCode");
    else
      return code;
  }

  private String getRegistrationKey()
  {
    return getRegistrationKey(getApplicationVersion());
  }
  
  private static String getRegistrationKey(int version)
  {
    // Gives keys of the form ".<version>.registrationKey"; with the application name prepended
    // this is the per-version key used throughout.
    return "." + version + ".registrationKey";
  }

  /**
   * On Windows a bad install always reads as unregistered. Otherwise the result comes from
   * checkForExpiring, which may query the server and can turn registered to false.
   */
  public boolean isRegistered()
  {
    // Check to see that it is installed correctly before
    // doing anything else
    if (!isInstalledCorrectly() && com.t4l.OSTricks.usingWindows)
    {
      return false;
    }

    registered = checkForExpiring();

    return registered;
  }

  /**
   * Registration needs at least one writable store; the nonroaming store is tried before the
   * protected one.
   */
  public boolean canRegister()
  {
    if (com.t4l.prefs.PreferenceManager.nonroaming != null && com.t4l.prefs.PreferenceManager.nonroaming.canWrite())
    {
      return true;
    }
    if (com.t4l.prefs.PreferenceManager.protectedManager != null && com.t4l.prefs.PreferenceManager.protectedManager.canWrite())
    {
      return true;
    }
    return false;
  }
  
  public void showDialog()
  {
    // Check to see that it is installed correctly before
    // doing anything else
    if (!isInstalledCorrectly() && com.t4l.OSTricks.usingWindows)
    {
      final String appName = getApplicationName();
      com.t4l.swing.MessageDialog.showErrorDialog((java.awt.Frame) null, appName + " "
                                         + com.t4l.util.Strings.Get("TrialPeriodRegistrar.InstalledIncorrectlyMessage")
                                         + " " + appName + ".");
      // Forces the application to quit after the error dialog, so the base dialog is never shown
      // for a bad Windows install.
      com.t4l.window.WindowManager.forceQuit();
    }
    else
    {
      super.showDialog();
    }
  }
  
  public boolean isLockedDown()
  {
    // Check to see that it is installed correctly before
    // doing anything else
    if (!isInstalledCorrectly() && com.t4l.OSTricks.usingWindows)
    {
      return true;
    }
    // A registered product is never locked, whatever the trial state.
    if (registered)
    {
      return false;
    }
    else
    {
      return isTrialPeriodExpired;
    }
  }

  /**
   * Check the registration of this product. If the registration fails try loading all of the
   * registration codes that were stored for other products and try them. This
   * deals with bundled products.
   */
  protected boolean checkBundleRegistration(String appName)
  {
    // Each candidate is passed to register with commit off. Only a null result, which also
    // requires any server check to succeed, counts as a match. The loops do not stop at the first
    // match, so the last accepted code is the one stored.
    boolean registered = false;
    String s = null;
    String key = appName + getRegistrationKey();
    
    // Try the reg codes stored for any product in the nonroaming prefs.
    String[] nrp = getRegcodes(com.t4l.prefs.PreferenceManager.nonroaming);
    if (this.debugLevel > 0) 
    {
      System.out.println("Registrar: found these reg codes for different products:");
      for (int a = 0; a < nrp.length; a++)
        System.out.println("\t\"" + nrp[a] + "\"");
    }
    for (int i = 0; i < nrp.length; i++)
    {
      String res = register(nrp[i], getApplicationName(), false);
      if (res == null)
      {
        s = nrp[i];
        registered = true;
        if (this.debugLevel > 0) System.out.println("Registrar: index " + i + " appears valid");
      }
    }
    // Try the hidden prefs.
    if (!registered)
    {
      String[] hp = getRegcodes(com.t4l.prefs.PreferenceManager.hidden);
      if (this.debugLevel > 0) 
      {
        System.out.println("Registrar: found these reg codes for different products in the hidden prefs:");
        for (int a = 0; a < hp.length; a++)
          System.out.println("\t\"" + hp[a] + "\"");
      }
      for (int i = 0; i < hp.length; i++)
      {
        String res = register(hp[i], getApplicationName(), false);
        if (res == null) { 
          s = hp[i]; 
          if (this.debugLevel > 0) System.out.println("Registrar: index " + i + " appears valid");
          registered = true;
        }
      }
    }
    // Now try the windows registry.
    if (!registered && com.t4l.OSTricks.usingWindows)
    {
      // Lists every product subkey under the registry path and reads each one's code for the
      // current version number.
      String[] products = com.t4l.util.win32.registry.Registry.getSubkeys(com.t4l.util.win32.registry.Registry.PATH_T4L);
      if (products != null)
      {
        if (this.debugLevel > 0) System.out.println("Registrar: found these reg codes for different products in the Windows registry:");
        for (int i = 0; i < products.length; i++)
        {
          if (this.debugLevel > 0) System.out.println("\t\"" + products[i] + "\"");
          String application = products[i];
          String pregcode = com.t4l.util.win32.registry.Registry.getAppValue(application, getApplicationVersion(), com.t4l.util.win32.registry.Registry.VALUE_REGCODE);
          if (pregcode != null)
          {
            String res = register(pregcode, getApplicationName(), false);
            if (res == null) {
              s = pregcode; 
              if (this.debugLevel > 0) System.out.println("Registrar: index " + i + " appears valid");
              registered = true;
            }
          }
        }
      }
    }
    
    // Overwrites whatever checkRegistration recorded; this is null when no bundle code matched.
    this.regCode = s;
    
    // Store the good reg code.
    if (registered)
    {
      // A matching bundle code is copied under this application's own key, so the next start finds
      // it directly in checkRegistration.
      if (com.t4l.prefs.PreferenceManager.protectedManager != null)
      {
        com.t4l.prefs.PreferenceManager.protectedManager.setString(key, s);
        boolean b = com.t4l.prefs.PreferenceManager.protectedManager.save();
        if (this.debugLevel > 0)
          System.out.println("Registrar: saved roaming reg code = " + b);
      }
      if (com.t4l.prefs.PreferenceManager.nonroaming != null)
      {
        com.t4l.prefs.PreferenceManager.nonroaming.setString(key, s);
        boolean b = com.t4l.prefs.PreferenceManager.nonroaming.save();
        if (this.debugLevel > 0)
          System.out.println("Registrar: saved nonroaming reg code = " + b);
      }
      if (com.t4l.OSTricks.usingWindows && s != null)
      {
        try
        {
          com.t4l.util.win32.registry.Registry.putAppValue(getApplicationName(),
            getApplicationVersion(), com.t4l.util.win32.registry.Registry.VALUE_REGCODE, s);
          if (this.debugLevel > 0)
            System.out.println("Registrar: saved reg code in Windows registry");
        }
        catch (Exception e) {}
      }
    }
    return registered;
  }

  public void unregister()
  {
    // Passes an empty code with commit on. Stored state changes only if that result differs from
    // the current registered flag.
    register("", "", true);
    // Every preference store is then scanned, including the roaming one, which no other method
    // here reads.
    unregister(com.t4l.prefs.PreferenceManager.roaming);
    unregister(com.t4l.prefs.PreferenceManager.protectedManager);
    unregister(com.t4l.prefs.PreferenceManager.nonroaming);
    unregister(com.t4l.prefs.PreferenceManager.hidden);
    if (com.t4l.OSTricks.usingWindows)
    {
      String[] products = com.t4l.util.win32.registry.Registry.getSubkeys(com.t4l.util.win32.registry.Registry.PATH_T4L);
      if (products != null)
      {
        for (int i = 0; i < products.length; i++)
        {
          String application = products[i];
          String pregcode = com.t4l.util.win32.registry.Registry.getAppValue(application, getApplicationVersion(), com.t4l.util.win32.registry.Registry.VALUE_REGCODE);
          // Only registry values that validate for this application are blanked; codes belonging
          // to other products are left alone.
          if (isValid(getApplicationName(), getApplicationVersion(), pregcode)) {
            try {
              com.t4l.util.win32.registry.Registry.putAppValue(application, getApplicationVersion(), 
                                                          com.t4l.util.win32.registry.Registry.VALUE_REGCODE, "");
              if (this.debugLevel > 0)
                System.out.println("Registrar: Stripped \"" + pregcode + "\" from the registry.");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }
  
  protected void unregister(com.t4l.prefs.PreferenceManager p)
  {
    // Removes keys ending with this version's registration suffix whose value validates for this
    // application, and also removes this application's trial-start entries.
    String regsuffix = getRegistrationKey();
    String versuffix = ".registrationVersion";
    boolean changed = false;
    // Entries are removed through the manager while iterating over the key enumeration of the
    // Properties object it returns.
    Properties data = p.getData();
    Enumeration e = data.keys();
    String dateSuffix = getApplicationName() + getApplicationVersion() + ".trial.started";
    while(e.hasMoreElements())
    {
      String s = (String)e.nextElement();
      if (s.endsWith(regsuffix))
      {
        String pregcode = (String)data.get(s);
        p.getInt(getApplicationName() + versuffix, -1);
        if (isValid(getApplicationName(), getApplicationVersion(), pregcode))
        {
          // Clear it and commit the change later on.
          changed = true;
          p.remove(s);
          if (this.debugLevel > 0)
            System.out.println("Registrar: Stripped \"" + pregcode + "\" from the preferences.");
        }
      }
      else if (s.endsWith(dateSuffix))
        p.remove(s);
    }
    if (changed)
      p.save();
  }
  
  /**
   * Collects every non-null value stored under a key ending with this version's registration
   * suffix, whatever product name precedes it; the values are not validated here.
   */
  private String[] getRegcodes(com.t4l.prefs.PreferenceManager manager) {
    java.util.Vector ret = new java.util.Vector();
    String regsuffix = getRegistrationKey();
    String versuffix = ".registrationVersion";
    Properties data = manager.getData();
    Enumeration e = data.keys();
    while(e.hasMoreElements())
    {
      String s = (String)e.nextElement();
      if (s.endsWith(regsuffix))
      {
        // Extracts the product name that precedes the suffix.
        String application = s.substring(0, s.indexOf(regsuffix));
        String pregcode = (String)data.get(s);
        manager.getInt(application + versuffix, -1);
        if (pregcode != null)
          ret.add(pregcode);
      }
    }
    return (String[])ret.toArray(new String[ret.size()]);
  }

  public boolean isExpiredLicense(){
    return expiredLicense;
  }

  protected boolean checkForExpiring(){
    // For a registered code whose type letter is M or later, ask the server
    // how many days are left. Warn the user when fewer than 15 remain, and
    // mark the license as expired when the server reports a negative count.
    if (regCode != null && !checked && registered){
      String f = regCode.substring(3, 4).toUpperCase();
      boolean isEMCC = (f.charAt(0) >= 'M');
      if (isEMCC)
      {
        try {
          int daysLeft = checkExpiringServer(regCode);
          // A count from 0 to 14 triggers a warning dialog but still reports registered. For
          // example, 1 produces the expiring text, then " 1 ", then the singular day word. A
          // negative count marks the license expired.
          if (daysLeft >= 0){
            if (daysLeft < 15){
              StringBuffer msg = new StringBuffer();
              if (daysLeft == 0)
                msg.append(com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseToday"));
              else
              {
                msg.append(com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicense"));
                msg.append(" " + daysLeft + " ");
                if (daysLeft == 1)
                  msg.append(com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDay"));
                else
                  msg.append(com.t4l.util.Strings.getDefaultStrings().get("TrialPeriodRegistrar.ExpiringLicenseTodayDays"));
              }
              com.t4l.swing.MessageDialog.showWarningDialog(null, msg.toString(), "registration.timedout");
            }
            checked = true;
            return true;
          }else
          {
            checked = true;
            expiredLicense = true;
            return false;
          }
        } catch (Throwable e) {
          System.err.println("Trying to validate registration code."
                            + " Server responded: " + e.getMessage());
        }
      }
      checked = true;
      return registered;
    }else{
      return registered;
    }
  }

  /**
   * Before connecting, activates the startup jobs that apply proxy settings. The whole response
   * body is joined into one string, trimmed and parsed as an int, so non-numeric output throws
   * NumberFormatException to the caller.
   */
  private int checkExpiringServer(String reg) throws Exception {
    com.t4l.swing.StartupDialogManager.activateJobsOfType(proxySettingsRunnableClass == null
      ? (proxySettingsRunnableClass = classForName("com.t4l.net.HttpClientFactory$ProxySettingsRunnable"))
      : proxySettingsRunnableClass);
    com.t4l.net.AuthenticatingURL url =
      new com.t4l.net.AuthenticatingURL("http://register.licensing.example/exp_registration.php?regcode=" + reg);
    com.t4l.net.AuthenticatingURLConnection connection = url.openConnection();
    java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream()));
    StringBuffer p = new StringBuffer();
    String str;
    while ((str = input.readLine()) != null) {
      p.append(str);
    }
    input.close();
    connection.close();
    int daysLeft = Integer.parseInt(p.toString().trim());
    System.out.println("Registration code expires in " + daysLeft + " days.");
    return daysLeft;
  }

  /**
   * Trims the input, then accepts three dash-separated groups of six uppercase letters unchanged.
   * Otherwise it removes all dashes; if exactly 18 characters remain, it regroups them 6-6-6 and
   * uppercases. For example, eighteen lowercase letters with no dashes become three uppercase
   * groups of six. Any other length is returned trimmed but otherwise unchanged.
   */
  public String normalize(String serialNumber){
    if (serialNumber == null)
      return null;
    serialNumber = serialNumber.trim();
    // If serialNumber is of proper ^[A-Z]{6}-[A-Z]{6}-[A-Z]{6}$ return it
    boolean properMatch = java.util.regex.Pattern.matches("^[A-Z]{6}-[A-Z]{6}-[A-Z]{6}$", serialNumber);
    if (properMatch)
      return serialNumber;
    // strip dashes if any, if string length is now = 18 then
    // split out the proper dashes in there and convert to uppercase.
    String stripped = serialNumber.replaceAll("-", "");
    if (stripped.length() == 18){
      stripped = stripped.substring(0, 6) + "-" + stripped.substring(6, 12) +
                 "-" + stripped.substring(12);
      return stripped.toUpperCase();
    }
    // return the original regardless
    return serialNumber;
  }

  /**
   * Trims and uppercases the code first, so a lowercase c or d also returns false. A code shorter
   * than four characters makes charAt throw.
   */
  public boolean showRegisterOnline(String code){
    // Returns false when the code's type (4th char) is C or D.
    code = code.trim().toUpperCase();
    char type = code.charAt(3);
    return (type != 'C' &&
         type != 'D');
  }

  /**
   * Lazily cached Class objects, filled on first use by the ternaries in initialize and
   * checkExpiringServer.
   */
  static Class trialPeriodRegistrarClass;
  static Class proxySettingsRunnableClass;


    /**
     * Converts ClassNotFoundException into a NoClassDefFoundError with the original as its cause,
     * and rethrows any Throwable unchecked, so callers need no throws clause.
     */
    static Class classForName(String className) {
        try{
            try{
                return Class.forName(className);
            } catch( ClassNotFoundException e) {
                throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
            }
        } catch( Throwable e) {
            throw rethrow(e);
        }

    }

    /**
     * The unchecked cast to T lets a checked exception pass without a throws declaration; the
     * declared RuntimeException return type is never actually produced.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exceptionParam) throws T {
        throw (T)exceptionParam;
    }

}
