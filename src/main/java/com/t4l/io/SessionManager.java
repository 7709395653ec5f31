/*
 * Sets up a per-application session log file, routes standard output and error into it, trims old
 * sessions from it and can upload a zipped copy to a report server. The public initialize picks a
 * location through getLogLocation and suitableFile, then the private initialize opens the
 * FileLogger, writes a timestamped session header, wraps System.out and System.err in LogFilter,
 * may queue filterLog, and starts the upload probe. All state is static and process-wide;
 * filterLog and uploadSessionLog use the file and logger that initialize sets, so initialize must
 * run first. filterLog finds sessions by parsing the header line that initialize writes, so the
 * two formats must stay in step.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.job.SleepJob;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.net.HttpClientFactory;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * All members are static, so every caller in the process shares one log file, one logger and one
 * set of upload flags.
 */
public final class SessionManager {
    public static long THRESHOLD_TIME = 604800000; //1000 * 60 * 60 * 24 * 7 = 1 week
    private static File file;
    protected static FileLogger logger;
    private static String SESSION_NAME = "Untitled";
    /**
     * Stays -1 until the public initialize stores the real version.
     */
    private static float SESSION_VERSION = -1;
    private static String SESSION_REGCODE = null;
    /**
     * Default kept when the version string cannot be parsed, which makes usingJava14OrHigher
     * false.
     */
    private static float javaVersion = 1.3f;
    /**
     * Read by filterLog to decide whether it may skip ahead in a large log.
     */
    public static boolean usingJava14OrHigher;
    private static Vector printedData; // used as a set of lower-cased strings
    private static String bugReport = "http://reports.example/logs/log_report.php";

    static {
        // Keeps every digit and only the first dot, so "1.4.2_05" becomes "1.4205" (1.4205 > 1.39,
        // flag true) and "1.3.1" becomes "1.31" (flag false).
        String s = SystemConfiguration.getJavaVersionString();
        StringBuffer sb = new StringBuffer();
        boolean hitDecimal = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) sb.append(c);
            else if (c == '.' && !hitDecimal) {
                sb.append(c);
                hitDecimal = true;
            }
        }
        try {
            // A parse failure is ignored and the 1.3f default stays.
            javaVersion = Float.parseFloat(sb.toString());
        } catch (Exception e) {
        }
        // Comparing against 1.39f rather than 1.4f means a parsed 1.4 still passes without relying
        // on exact float equality.
        usingJava14OrHigher = javaVersion > 1.39f;
    }

    public static File getFile() {
        return file;
    }

    /**
     * Tries candidate locations in a fixed order: the log.dir default property, a Logs folder
     * under the user home, the current directory, the roaming preferences folder, then a temp
     * file. A candidate is returned only after suitableFile has created it and proved that
     * appending to it works. If every candidate fails, an error dialog is shown and the process
     * exits.
     */
    protected static File getLogLocation(String filename) {
        // For example "App 2 Session Log" becomes "App 2 Session Log.txt"; a name already ending
        // in ".txt" is left as is.
        if (!filename.endsWith(".txt")) {
            filename += ".txt";
        }

        /* First check for an INI file choice */
        try {
            // Failures in this branch are thrown as IOException so they reach the dialog below,
            // after which the search carries on with the next location.
            if (SystemConfiguration.getDefaultProperty("log.dir") != null) {
                String path = SystemConfiguration.getDefaultProperty("log.dir");
                if (!path.endsWith(File.separator)) {
                    path += File.separator;
                }
                path += filename;
                System.out.println("Session log path set to \"" + path + "\"");
                File f = new File(path);
                if (!f.exists()) {
                    // Let's try to create any directories "implied" by this filename.
                    // (There aren't any if the user just gave us a filename)
                    File parent = f.getParentFile();
                    // Only the missing parent folders are created here; the file itself is created
                    // by suitableFile.
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new IOException("The INI file indicated that the \"" + filename
                                + "\" should be written at \"" + path + "\", but that path cannot be created.");
                    }
                }
                if (!suitableFile(f)) {
                    throw new IOException("The INI file indicated that the \"" + filename
                            + "\" should be written at \"" + path + "\", but that file cannot be created/modified.");
                }
                return f;
            }
        } catch (IOException e) {
            // The user sees why the configured path was rejected, but a fallback location is still
            // chosen.
            ErrorManager.showErrorDialog(e.getMessage());
        }

        /* Then try "~/Library/Logs/filename" on Mac, "~/Logs/filename" elsewhere
         */
        try {
            String path;
            // On Mac the log goes to the home folder's Library/Logs; everywhere else to a Logs
            // folder directly under the home folder.
            if (OSTricks.usingMac) {
                path = SystemConfiguration.getUserHomePath();
                if (!path.endsWith(File.separator)) {
                    path = path + File.separator;
                }
                path = path + "Library" + File.separator + "Logs";
            } else {
                path = SystemConfiguration.getUserHomePath() + File.separator + "Logs";
            }
            File logsFolder = new File(path);
            if (!logsFolder.exists() && !logsFolder.mkdirs()) {
                throw new IOException("The path \"" + path + "\" could not be created.");
            }
            // The folder path has no trailing separator at this point, so one is added before the
            // file name.
            if (!path.endsWith(File.separator)) path += File.separator;
            path += filename;
            File f = new File(path);
            if (suitableFile(f)) return f;
            else System.err.println("Could not write session log at \"" + path + "\"");
        } catch (Exception e) {
            // Errors here are only logged, and the search falls through to the current directory.
            ErrorManager.println(e);
        }

        /* Then check for a file in the current directory (app dir) */
        {
            String path = MiscIO.getCurrentDirectory() + filename;
            File f = new File(path);
            if (suitableFile(f)) return f;
            else System.err.println("Could not write session log at \"" + path + "\"");
        }

        /* Try to put the log in the roaming preferences folder */
        {
            // Last persistent choice before falling back to a temporary file.
            File f = new File(SystemConfiguration.roamingPreferencesFolder, filename);
            if (suitableFile(f)) return f;
            else System.err.println("Could not write session log at \"" + SystemConfiguration.roamingPreferencesFolder + "\"");
        }

        /* Then try to put it in the temp directory */
        try {
            // The temp file gets its own generated name, so the requested filename is not used
            // here, and deleteOnExit means this log does not outlive the process.
            File f = File.createTempFile("session log", ".txt");
            f.deleteOnExit();
            if (suitableFile(f)) return f;
        } catch (IOException e) {
            e.printStackTrace();
        }


        /* None of those worked? Bummer...*/
        MessageDialog.showErrorDialog((Frame) null, "An error occurred while creating a temporary file.  This program needs to be able to read and write temporary files.");
        // The trailing return null only satisfies the compiler, since System.exit does not return
        // normally.
        System.exit(1);
        return null;
    }

    /**
     * Public entry point; the private initialize overload must finish before the lines below
     * print, so they already go through the LogFilter streams into the log. It ends by setting the
     * http.agent property. It returns false only when no log location comes back.
     */
    public static boolean initialize(String applicationName, float applicationVersion, boolean emptyLogFile) {
        SESSION_NAME = applicationName;
        SESSION_VERSION = applicationVersion;
        long start = System.currentTimeMillis();
        // The version is truncated for the file name, so version 2.5 of "Foo" logs to "Foo 2
        // Session Log.txt" and every 2.x release shares one file.
        File acceptableFile = getLogLocation(SESSION_NAME + " " + (int)SESSION_VERSION + " Session Log");
        // The test timings are collected around each step and printed only when debugging.
        long test1 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        if (acceptableFile == null) return false;
        initialize(acceptableFile, emptyLogFile);
        long test2 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        // Same whole number as the cast above for non-negative versions, e.g. 2.5 gives 2.
        int rint = (int) Math.floor(applicationVersion);
        // The code is printed below only when it is not null.
        SESSION_REGCODE = TrialPeriodRegistrar.getCode(applicationName, rint, true);
        long test2b = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        try {
            // Any failure to resolve the application path is ignored; the line is just left out of
            // the log.
            String appPath = SystemConfiguration.getRuntimeApplicationPath(SESSION_NAME);
            if (appPath != null) {
                System.out.println("Application Directory: " + appPath);
            }
        } catch (Exception e) {
        }
        if (BuildInfo.buildDate != null && BuildInfo.buildNumber != null)
            System.out.println("Application Version: " + SESSION_VERSION + " Build Date: " + BuildInfo.buildDate + " Build Number: " + BuildInfo.buildNumber);
        else System.out.println("Application Version: " + SESSION_VERSION);
        if (SESSION_REGCODE != null) System.out.println("Registration Code: " + SESSION_REGCODE);
        long test3 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        System.out.println("Java Version: " + SystemConfiguration.getJavaVersionString() + " OS Name: \"" + OSTricks.getOSNameString() + " " + OSTricks.getOSVersionString() + "\"");
        long test4 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        System.out.println("Hardware: " + OSTricks.hwInfo());
        long test5 = System.currentTimeMillis() - start;
        SystemConfiguration.makeDefaultProperties(System.out);

        if (Debugger.isDebugging()) {
            System.out.println("SessionManager Startup times:");
            System.out.println("  getLogLocation: " + test1 + "ms");
            System.out.println("  initialize: " + test2 + "ms");
            System.out.println("  app version: " + test3 + "ms");
            System.out.println("  app reg: " + test2b + "ms");
            System.out.println("  java version: " + test4 + "ms");
            System.out.println("  hwInfo: " + test5 + "ms");
        }
        // Make a custom user-agent string
        StringBuffer userAgent = new StringBuffer();
        userAgent.append(SESSION_NAME);
        userAgent.append("/");
        userAgent.append(SESSION_VERSION);
        userAgent.append("(");
        if (BuildInfo.buildNumber != null) {
            userAgent.append(BuildInfo.buildNumber);
            userAgent.append("; ");
        }
        userAgent.append("Java/");
        userAgent.append(SystemConfiguration.getJavaVersionString());
        userAgent.append("; ");
        userAgent.append(OSTricks.getOSNameString());
        userAgent.append(" ");
        userAgent.append(OSTricks.getOSVersionString());
        userAgent.append(")");
        // java.net URL connections send the http.agent property as their User-Agent header, so
        // later HTTP requests from this process carry this string.
        System.setProperty("http.agent", userAgent.toString());
        return true;
    }

    /**
     * Keeps only sessions whose header timestamp is later than THRESHOLD_TIME ago.
     */
    public static void filterLog() {
        filterLog(getFile(), System.currentTimeMillis() - THRESHOLD_TIME);
    }

    /**
     * Renames the log to a unique name, recreates an empty file at the original path and copies
     * back only what should be kept. Once a session header newer than time is found, that line and
     * everything after it are kept to the end of the file, so nothing older than the first recent
     * session survives.
     */
    private static void filterLog(File f, long time) {
        if (f == null || !f.exists()) {
            return;
        }
        // Requires initialize to have set logger. Flushing is paused while the file is swapped and
        // restored to 1 in the finally block, even on failure.
        synchronized (logger) {
            logger.setLoggingFrequency(Integer.MAX_VALUE); // flush NEVER
        }
        InputStream in = null;
        FileOutputStream out = null;
        File moved = null;
        try {
            moved = MiscIO.getUniqueFile(f);
            boolean gt = f.renameTo(moved);
            // If the rename fails nothing has been changed yet; the throw goes to the catch below,
            // which empties the log.
            if (!gt) {
                throw new RuntimeException("Failed to filter the log, because the original file could not be renamed.");
            }
            f.createNewFile();
            out = new FileOutputStream(f);
            in = new FileInputStream(moved);

            //Limit to 1/2 MB.
            long byteSize = 512L * 1024L;
            // Only the last 512 KB is read: an 800 KB file skips the first 288 KB. Below Java 1.4
            // the whole file is read.
            if ((moved.length() > byteSize) && usingJava14OrHigher) {
                in.skip(moved.length() - byteSize);
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String s = br.readLine();
            // Never reset once set, so every line after the first recent session header is copied.
            boolean relayingOutput = false;
            String header = "";
            while (s != null) {
                //Check the time and append ** before the next sessionlog data
                if (!relayingOutput) {
                    // Parses headers like "Session Log for: <date> (5000)": the text between the
                    // last "(" and the closing ")" gives 5000, which is kept only if it is greater
                    // than time. A number that cannot be parsed leaves the session dropped.
                    if ((s.indexOf("Session Log for:") != -1) && (s.endsWith(")") && (s.indexOf("(") != -1))) {
                        String s2 = s.substring(s.lastIndexOf("(") + 1, s.length() - 1);
                        try {
                            long t = Long.parseLong(s2);
                            if (t > time) {
                                // A separator line is put in front of the first kept session
                                // header.
                                s = "***********************************\n" + s;
                                relayingOutput = true;
                            }
                        } catch (Exception e) {
                        }
                    } else if (s.indexOf("#####") != -1) {
                        if (s.endsWith("##############################")) {
                            header += s;
                        } else header = s;
                    } else if (header.length() > 0) {
                        header += s;
                    }
                }
                // Every line is written with a CRLF ending, whatever the original ending was.
                s += "\r\n";
                //If relayingOutput is on, write to the file
                if (relayingOutput) {
                    // Any buffered header block is written once, just before the first kept line,
                    // and then cleared.
                    if (header.length() > 0) {
                        out.write(header.getBytes());
                        header = "";
                    }
                    out.write(s.getBytes());
                }
                s = br.readLine();
            }

            //Cleanup
            in.close();
            out.close();

            //Delete the temp log
            moved.delete();

        } catch (Throwable t) {
            // Any failure, including a failed rename, leaves the log empty rather than
            // half-filtered.
            ErrorManager.println(t);
            try {
                f.delete();
                f.createNewFile();
            } catch (IOException ioe) {
                //Do Nothing
            }
        } finally {
            // These closes and the delete repeat the ones in the try block, so they also run on
            // the failure path; errors from closing twice are ignored.
            try {
                if (in != null) in.close();
            } catch (Exception ex1) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception ex2) {
            }
            try {
                if (moved != null) moved.delete();
            } catch (Exception ex3) {
            }
            synchronized (logger) {
                logger.setLoggingFrequency(1);
            }
        }
    }

    /**
     * Creates the file if needed, requires read and write access, then appends two bytes and
     * checks that the length grew. Those two bytes stay in the file. Any exception counts as
     * unsuitable.
     */
    private static boolean suitableFile(File f) {
        try {
            f.createNewFile();
            if (!f.canWrite()) return false;
            if (!f.canRead()) return false;

            //Check that appending actually changes the file
            long oldFileSize = f.length();
            FileOutputStream out = new FileOutputStream(f.getAbsolutePath(), true);
            try {
                out.write("\n\r".getBytes());
            } finally {
                out.close();
            }
            if (oldFileSize == f.length()) {
                return false;
            }

        } catch (Exception e) {
            ErrorManager.println(e);
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive de-duplication: after printOnce("Hello") returns true, printOnce("HELLO")
     * prints nothing and returns false. The seen set grows for the life of the process and is
     * searched linearly.
     */
    public static boolean printOnce(String s) {
        if (printedData == null) {
            printedData = new Vector();
        }
        String s2 = s.toLowerCase();
        if (printedData.contains(s2)) return false;
        printedData.add(s2);
        System.out.println(s);
        return true;
    }

    /**
     * Private setup step called by the public initialize; a null file is rejected at once with
     * NullPointerException.
     */
    private static void initialize(File logFile, boolean emptyLogFile) {
        long start = System.currentTimeMillis();
        if (logFile == null) {
            throw new NullPointerException("The log file was null.");
        }

        if (logFile != null) {
            file = logFile;
            try {
                logger = new FileLogger(file, false, 1);
                file.createNewFile();
                Date d = new Date();
                // filterLog looks for "Session Log for:" and the trailing "(millis)" here, so
                // changing this format stops old sessions from being found.
                logger.println("\n*****************************************\nSession Log for: " + d.toString() + " (" + d.getTime() + ")");
                logger.println("Log Location: " + file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A log that cannot be written aborts setup with an exception instead of continuing
            // silently.
            if (!file.canWrite()) {
                throw new RuntimeException("The log file \"" + file.getAbsolutePath() + "\" cannot be written to.  There will be no log for this session.");
            }
        }
        long t1 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        boolean changed = false;

        // When debugging, or when the file is missing or read-only, LogFilter is also given the
        // original stream to pass output to; otherwise it gets null.
        boolean pipeOutput = Debugger.isDebugging() || !logFile.exists() || !logFile.canWrite();

        // The instanceof checks keep a second call from wrapping the streams twice, and
        // ErrorManager is initialized only when a stream was actually replaced.
        if (!(System.out instanceof LogFilter)) {
            System.setOut(new LogFilter(pipeOutput ? System.out : null));
            changed = true;
        }
        long t2 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        if (!(System.err instanceof LogFilter)) {
            System.setErr(new LogFilter(pipeOutput ? System.err : null));
            changed = true;
        }
        long t3 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        if (changed) ErrorManager.initialize();
        long t4 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        // Trimming the log is deferred: a 3000 ms SleepJob goes on both the background and
        // initializer queues, and filterLog is added to the initializer queue after its sleep.
        if (emptyLogFile) {
            JobManager.background.addJob(new SleepJob(3000));
            JobManager.initializer.addJob(new SleepJob(3000));

            JobManager.initializer.addJob(new Job() {
                public void run() {
                    filterLog();
                }

                public int getPriority() {
                    return 0;
                }
            });
        }
        long t5 = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        // Called only to start the server probe early; its return value is not needed here.
        canUploadSessionLog();
        long t6 = System.currentTimeMillis() - start;
        if (Debugger.isDebugging()) {
            System.out.println("SessionManager.initialize:" + t1 + " " + t2 + " " + t3 + " " + t4 + " " + t5 + " " + t6);
        }
    }

    /**
     * Uploads a session log to a server associated with the application.  If an exception occurs
     * during this process it will be ignored.
     *
     * @param type    the type of log upload
     * @param message message to be included with the log
     * @param blocking the log should block until finished
     */
    public static void uploadSessionLog(final String type, final String message, boolean blocking) {
        // Saves the log, zips it into a temp file with best compression, and posts it as a
        // multipart form with application, version, platform, jre, err_type and message fields.
        // The server response is printed to the log, and shown in a dialog when debugging. Any
        // Throwable is only logged, so callers never see a failure.
        Runnable r = new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                // Nothing is uploaded before initialize has set the log file.
                if (file == null) return;
                logger.saveLog();
                try {
                    String application,
                            platform,
                            jre,
                            version;
                    platform = OSTricks.getOSName();
                    jre = SystemConfiguration.getJavaVersionString();
                    application = SESSION_NAME;
                    // With build number 77 and version 2.5 this sends "2.5b77".
                    version = SESSION_VERSION + "";
                    if (BuildInfo.buildNumber != null)
                        version = version + "b" + BuildInfo.buildNumber;

                    File zipLog = FileManager.createTempFile(-1, null, "session_log", "zip", true);
                    FileOutputStream fos = new FileOutputStream(zipLog);
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        ZipOutputStream zop = new ZipOutputStream(fos);
                        zop.setMethod(ZipOutputStream.DEFLATED);
                        zop.setLevel(Deflater.BEST_COMPRESSION);
                        zop.putNextEntry(new ZipEntry(file.getName()));
                        byte buf[] = new byte[1024];
                        int len;
                        // read returns -1 at end of file, which ends the loop.
                        while ((len = fis.read(buf)) > 0) {
                            zop.write(buf, 0, len);
                        }
                        zop.closeEntry();
                        zop.finish();
                    } finally {
                        try {
                            if (fis != null) fis.close();
                        } catch (Exception e) {
                        }
                        // Both streams are closed before the zip is attached to the request, so
                        // the upload sees the finished archive.
                        fos.close();
                    }

                    HttpClient httpClient = HttpClientFactory.getClient(); 
                    PostMethod bugPost = new PostMethod(bugReport);
                    // These part names are the form field names the server receives.
                    Part[] parts= {
                            new StringPart("application", application),
                            new StringPart("version", version),
                            new StringPart("platform", platform),
                            new StringPart("jre", jre),
                            new StringPart("err_type", type),
                            new StringPart("message", message),
                            new FilePart("session_log", zipLog)
                    };

                    bugPost.setRequestEntity(new MultipartRequestEntity(parts, bugPost.getParams()));
                    int status;
                    StringBuffer buffer = new StringBuffer();
                    try {
                        status = httpClient.executeMethod(bugPost);
                        BufferedReader in = new BufferedReader(new InputStreamReader(bugPost.getResponseBodyAsStream()));
                        try {
                            String line = "";
                            while ((line = in.readLine()) != null) {
                                buffer.append(line);
                            }
                        } finally {
                            in.close();
                        }
                    } finally {
                        // The connection is released even if reading the response throws.
                        bugPost.releaseConnection();
                    }
                    System.out.println(buffer.toString());
                    System.out.println("Session Upload Completed: " + (System.currentTimeMillis() - start) + "ms");
                    if (Debugger.isDebugging()) {
                        MessageDialog.showDialog(
                                WindowManager.getForemostFrame(), "Server Response", MessageDialog.INFORMATION_ICON
                                , "Response :" + status
                                , buffer.toString()
                                , new String[]{"OK"}, null, null, null, true
                        );
                    }
                } catch (Throwable t) {
                    ErrorManager.println(t);
                }
            }
        };
        // When blocking, the upload runs on the caller's thread; otherwise on a new thread named
        // "Uploading Session Log".
        if (blocking) r.run();
        else {
            Thread t = new Thread(r, "Uploading Session Log");
            t.start();
        }
    }

    /**
     * Written by the probe thread and read by any caller, hence volatile. uslStarted is only read
     * and written under the class lock.
     */
    private static volatile boolean uslTested = false, canUSL = false;
    private static boolean uslStarted = false;

    /** 
     * Starts a daemon thread to determine whether the program can successfully communicate with the remote
     * server in order to handle uploading Session Logs.  This method will return immediately, and return
     * true.  Once it is determined whether or not this can happen (in another thread) another boolean
     * will be set (so that this method no longer returns true).
     */
    public static boolean canUploadSessionLog() {
        // Until the probe thread sets uslTested, this returns true, and only the first call starts
        // a probe thread.
        if (uslTested) return canUSL;
        // The class lock ensures that only one caller sets uslStarted and goes on to create the
        // probe thread.
        synchronized (SessionManager.class) {
            if (uslStarted) return true;
            uslStarted = true;
        }
        Runnable r = new Runnable() {
            public void run() {
                AuthenticatingURLConnection connection = null;
                AuthenticatingURL url = null;
                try {
                    url = new AuthenticatingURL(bugReport);
                    connection = url.openConnection();
                    connection.connect();
                    // Any status other than 200 is treated as the server being unreachable.
                    if (connection.getStatus() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Bug Reporter Error:" + url.toString() + " Status: " + connection.getStatus());
                    }
                    // canUSL is written before uslTested is set in the finally block, so a caller
                    // that sees uslTested as true also sees the final canUSL.
                    canUSL = true;
                } catch (Throwable t) {
                    if (Debugger.isDebugging()) {
                        ErrorManager.println(t);
                    }
                } finally {
                    uslTested = true;
                    if (connection != null) connection.disconnect();
                }
            }
        };
        Thread t = new Thread(r, "Testing Session Upload Ablility");
        // A daemon thread, so a slow or hanging probe does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
        // The first caller gets true right away, before the probe has any result.
        return true;
    }
}
