/*
 * Saves and loads a Properties set in a single file, writing it deflate-compressed and reading
 * either that format or plain properties text. One constructor takes a File directly; the other
 * resolves a bare name through getFile, which picks the roaming or non-roaming preferences folder,
 * creates missing folders and the file, and on Mac or Linux runs chmod 775 on new non-roaming
 * files. The constructors report creation failures to stderr and ErrorManager instead of throwing.
 * getFile returns null on an IOException; canRead and canWrite then report false, so load returns
 * empty Properties. includeOutput both silences load's diagnostics and makes isHidden true.
 */
package com.t4l.prefs;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class FilePreferenceHandler implements PreferenceStorageHandler {
  File file;

  boolean includeOutput = true;

  boolean roaming;

  boolean supportsExternalResources = true;

  /**
   * This constructor keeps the defaults roaming=false and includeOutput=true.
   */
  public FilePreferenceHandler(File file, boolean supportsExternalResources) {
    this.file = file;
    this.supportsExternalResources = supportsExternalResources;
    try {
      // createNewFile does nothing when the file already exists; any failure, including a
      // NullPointerException for a null file, is only logged.
      file.createNewFile();
    }
    catch (Exception e) {
      System.err.println("file: \"" + file + "\"");
      if (file == null) {
        System.err.println("file: null");
      }
      else {
        System.err.println("file: \"" + file.getAbsolutePath() + "\"");
      }
      ErrorManager.println(e);
    }
  }

  public boolean isHidden() {
    return !includeOutput;
  }

  /**
   * Must supply the file actual name.  Do not supply
   * a full path.  Only the file name.
   */
  public FilePreferenceHandler(String name, boolean roaming, boolean includeOutput, boolean supportsExternalResources)
      throws Exception {
    this.roaming = roaming;
    this.supportsExternalResources = supportsExternalResources;
    this.includeOutput = includeOutput;
    // getFile may return null here; the createNewFile call below then fails and is caught and
    // logged.
    file = getFile(name, roaming);
    try {
      file.createNewFile();
    }
    catch (Exception e) {
      System.err.println("name: \"" + name + "\"");
      System.err.println("roaming: " + roaming);
      System.err.println("includeOutput: " + includeOutput);
      if (file == null) {
        System.err.println("file: null");
      }
      else {
        System.err.println("file: \"" + file.getAbsolutePath() + "\"");
      }
      ErrorManager.println(e);
    }
  }

  public boolean canRead() {
    if (file == null)
      return false;
    try {
      return file.canRead();
    }
    catch (Exception e) {
      // Security or I/O exceptions only produce output in debugging mode; the result is simply
      // false.
      if (PreferenceManager.debugging) {
        ErrorManager.println(e);
      }
      return false;
    }
  }

  public boolean canWrite() {
    if (file == null)
      return false;
    try {
      return file.canWrite();
    }
    catch (Exception e) {
      if (PreferenceManager.debugging) {
        ErrorManager.println(e);
      }
      return false;
    }
  }

  public void save(Properties info) throws IOException {
    file.createNewFile();
    FileOutputStream fos = new FileOutputStream(file);
    try {
    if (roaming) {

    }

    // Deflater level 9 is maximum compression. Closing dos finishes the compressed stream and
    // closes fos; the finally block still closes fos when store throws.
    DeflaterOutputStream dos = new DeflaterOutputStream(fos, new Deflater(9));
    info.store(dos, "Preferences");
    dos.close();
    }
    finally {
      fos.close();
    }
  }

  public String toString() {
    if (file == null) {
      return "File (null)";
    }
    else {
      return "FilePreferenceHandler[" + file.getAbsolutePath() + " canRead=" + canRead() + " canWrite=" + canWrite()
          + " supportsExternalResources=" + supportExternalResources() + "]";
    }
  }

  /**
   * Throws for a null name, rethrows folder-creation RuntimeExceptions after printing the paths,
   * and returns null when file creation throws IOException.
   */
  protected static File getFile(String fileName, boolean roaming) {
    if (fileName == null) {
      throw new RuntimeException("Attempt to access preferences before told the name of the preference file.");
    }
    File file;

    if (roaming) {
      file = new File(SystemConfiguration.roamingPreferencesFolder, fileName);
    }
    else {
      file = new File(SystemConfiguration.nonRoamingPreferencesFolder, fileName);
    }

    try {
      if (!file.exists()) {
        try {
          File parentFile = MiscIO.getParentFile(file);
          parentFile.mkdirs();
        }
        catch (RuntimeException e) {
          System.err.println("file.getAbsolutePath() = \"" + file.getAbsolutePath() + "\"");
          System.err.println("file.getParentFile() = " + file.getParentFile() + "");
          System.err.println("file.getParent() = " + file.getParent() + "");
          throw e;
        }
        file.createNewFile();
        // Only a newly created, non-roaming file on Mac or Linux gets chmod 775. The process
        // output is read and printed before waitFor, and any failure of the command is ignored.
        if ((OSTricks.usingMac || OSTricks.usingLinux) && !roaming) {
          String[] cmd = new String[3];

          cmd[0] = "chmod";
          cmd[1] = "775";
          cmd[2] = file.getAbsolutePath();

          try {
            Process p = Runtime.getRuntime().exec(cmd);
            InputStream in = p.getInputStream();
            System.out.println(new String(MiscIO.readInputStream(in, null, -1)));
            int exitStatus = p.waitFor();
            System.out.println("Exit Status: " + exitStatus);
          }
          catch (Exception e) {

          }
        }
      }
    }
    catch (IOException e) {
      System.err.println("The following error occurred while trying to create the file \"" + file.getAbsolutePath()
          + "\":");
      ErrorManager.println(e);
      return null;
    }

    return file;
  }

  public Properties load() throws IOException {
    // Unreadable or null files yield an empty Properties rather than an exception.
    if (!canRead()) {
      if (includeOutput) {
        if (file == null) {
          System.err.println("FilePreferenceHandler: null preferences can not be read.");
        }
        else {

          System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath()
              + "\" could not be read.  No preferences loaded from this file.");
        }
      }
      return new Properties();
    }
    Properties data = new Properties();

    // Only an existing, non-empty file is parsed; the two branches below merely explain, when
    // includeOutput is set, why nothing was loaded.
    if (file.exists() && file.length() > 0) {
      try {
        boolean loadedZip = false;
        try {
          // The compressed format is tried first; any exception while inflating or parsing sends
          // control to the plain-text fallback below.
          FileInputStream in = new FileInputStream(file);
          try {
          // try to load Zipped data first;
          InflaterInputStream zipIn = new InflaterInputStream(in);

          // if there is an exception, then an older preference file must
          // have been found
          data.load(zipIn);

          zipIn.close();
          }
          finally {
            in.close();
          }
          loadedZip = true;
        }
        catch (Exception e) {
          loadedZip = false;
        }

        if (!loadedZip) {
          // clear any part of the input that may have been loaded before
          data.clear();
          FileInputStream in = new FileInputStream(file);
          try {
          // read from a zipped stream was unsuccessful, then
          // older format was detected (non-zipped)
          data.load(in);
          }
          finally {
            in.close();
          }
        }
      }
      catch (Exception e) {
        // The message depends on includeOutput, but the exception itself is always passed to
        // ErrorManager.
        if (includeOutput)
          System.err.println("FilePreferenceHandler: Preferences \"" + file.getAbsolutePath()
              + "\" could not be read:");
        ErrorManager.println(e);
      }
    }
    else if (!file.exists()) {
      if (includeOutput) {
        System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath()
            + "\" was not found.  No preferences loaded from this file.");
      }
    }
    else if (file.length() == 0) {
      if (includeOutput) {
        System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath()
            + "\" had a length of zero.  No preferences loaded from this file.");
      }
    }
    return data;
  }

  public File getFile() {
    return file;
  }

  public boolean supportExternalResources() {
    return supportsExternalResources;
  }
}
