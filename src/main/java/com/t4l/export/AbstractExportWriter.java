package com.t4l.export;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Base for export writers. It collects non-fatal errors and warning keys, and copies resources to
 * a destination, skipping any whose CRC has not changed.
 */
public abstract class AbstractExportWriter {

    protected FeedbackMonitor feedbackMonitor;
    /**
     * Sentinel entry in a resource table: the name is reserved but has nothing to write, and
     * flushResourcesToFiles skips it.
     */
    public static final Object placeHolder = new Object();
    protected ResourceManager rm;
    protected static String lf = "\r\n";
    /**
     * writtenFiles maps resource name to CRC for this pass. previousFiles holds CRCs from an
     * earlier pass and is emptied as names are written again.
     */
    protected Hashtable writtenFiles = new Hashtable();
    protected Hashtable previousFiles = new Hashtable();
    protected static final String FILEMAP = "resources/site_files.map";

    public abstract boolean write(VisualCanvas doc, VisualCanvas fullDoc, Exportable[] exports, FeedbackMonitor feedbackMonitor) throws Exception;

    public abstract boolean isWriting();

    protected abstract void flushResources() throws Exception;

    public abstract URL getIndexURL();

    public AbstractExportWriter() {
        rm = createResourceManager();
    }

    protected abstract ResourceManager createResourceManager();

    protected void addNonFatalError(String msg, Throwable t) {
        errors.add(msg);
        if (t != null)
            ErrorManager.println(t);
    }

    /**
     * Shows all collected errors in one dialog and returns true. With no errors it shows nothing
     * and returns false.
     */
    public boolean reportNonFatalErrors() {
        if (errors.size() > 0) {
            StringBuffer msg = new StringBuffer();
            msg.append(Strings.Get("HTMLWriter.PublishingError") + ":\n\n");
            for (int i = 0; i < errors.size(); i++) {
                msg.append(errors.get(i) + "\n\n");
            }
            ErrorManager.showErrorDialog(null, msg.toString().trim(), false, true, true);
            return true;
        }
        return false;

    }
    /**
     * Errors keep insertion order and may repeat. Warnings are sorted and duplicates are dropped.
     */
    private Vector errors = new Vector();    //strings
    private Set warnings = new TreeSet();    //strings

    public Set getWarnings() {
        return warnings;
    }

    protected void addWarning(String warningKey) {
        warnings.add(warningKey);
    }

    protected void addWarnings(Collection warningKeys) {
        warnings.addAll(warningKeys);
    }

    /**
     * Each non-placeholder value must be a ResourceWriter. A FileResourceWriter's own file is used
     * as is; other writers are first rendered into a temp file so a CRC can be taken.
     */
    protected void flushResourcesToFiles(Hashtable rm, FeedbackMonitor feedbackMonitor, FolderWriterDestination destination, Hashtable previousFiles, Hashtable writtenFiles) {
        int c = 0;
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(rm.size());
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(Strings.Get("HTMLWriter.Step2"));
        }
        Enumeration e = rm.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = rm.get(key);
            if (value != placeHolder) {
                if (feedbackMonitor != null) {
                    // The cancel check is outside the try below, so UserCancelledException ends
                    // the whole flush instead of being recorded as a resource error.
                    if (feedbackMonitor.isDone())
                        throw new UserCancelledException();
                    feedbackMonitor.setProgress(c++);
                    feedbackMonitor.setNote(Strings.Get("HTMLWriter.Step2a") + " " + key.toString());
                }

                File resourceFile = null;
                try {

                    ResourceWriter writer = ((ResourceWriter) value);
                    String rname = key.toString();

                    File cFile;

                    if (writer instanceof FileResourceWriter)
                        cFile = ((FileResourceWriter) writer).getFile();
                    else {
                        cFile = FileManager.createTempFile();
                        cFile.createNewFile();
                        FileOutputStream fout = new FileOutputStream(cFile);
                        writer.outputResource(fout);
                        fout.close();
                    }

                    long newCRC = MiscIO.getCRC(cFile);
                    boolean needToWrite = true;
                    // A CRC of zero or less is never compared, so that file is always copied.
                    if (newCRC > 0) {
                        if (previousFiles.get(rname) != null) {
                            long previousCRC = ((Long) previousFiles.get(rname)).longValue();
                            needToWrite = previousCRC != newCRC;
                        }
                    }

                    // Missing or empty files are not copied, but their CRC is still recorded
                    // below.
                    if (needToWrite && cFile.exists() && cFile.length() > 0) {
                        if (feedbackMonitor != null) {
                            // Files over 200000 bytes switch the bar to indeterminate while they
                            // copy.
                            if (cFile.length() > 200000)
                                feedbackMonitor.setIndeterminate(true);
                            else
                                feedbackMonitor.setIndeterminate(false);
                        }
                        OutputStream dest = (destination).getOutputStream(key.toString());
                        MiscIO.readInputStream(dest, new FileInputStream(cFile), null, cFile.length());
                        dest.close();
                    }
                    writtenFiles.put(rname, new Long(newCRC));

                    // After the loop, previousFiles holds only names this pass did not produce.
                    if (previousFiles.containsKey(rname)) {
                        previousFiles.remove(rname);
                    }

                } catch (Exception ex) {
                    addNonFatalError(Strings.Get("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(), ex);
                }
                if (resourceFile != null && resourceFile.length() == 0) {
                    resourceFile.delete();
                }
            }
        }
    }
}
