/*
 * Runs a project export on a background thread. Each publish method wraps a target IOLocation in a
 * LocationExportWriterGenerator whose getWriter builds an HTML, SWF or PDF writer over a folder,
 * single-file or ZIP destination. publish then gets the writer, opens the generator, writes the
 * pages while a feedback monitor tracks progress, and in a finally block finishes the monitor and
 * flushes the generator. Afterwards, non-fatal errors are reported and, if the write succeeded, a
 * completion dialog can open the index URL.
 */
package com.t4l.export;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationGroup;
import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.html.HTMLWriter;
import com.t4l.export.pdf.PDFWriter;
import com.t4l.export.swf.SWFWriter;
import com.t4l.online.OnlineDiskQuotaException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

/**
 * Manages the process of "publishing" -- that is, exporting the given
 * project as HTML, SWF, PDF or a ZIP archive.
 * This class is given an ApplicationFrame that it can use for doing
 * stuff like spawning progress dialogs.
 */
public class SitePublisher {

    /**
     * Used to show the feedback monitor and as the parent of the error and completion dialogs.
     */
    ApplicationFrame hostFrame;

    public SitePublisher(ApplicationFrame frame) {
        hostFrame = frame;
    }

    /**
     * open registers a consumer with the location's group, if it has one, and flush releases it.
     * When there is no group, or open never ran, groupConsumerKey stays null and flush does
     * nothing.
     */
    public static abstract class LocationExportWriterGenerator implements ExportWriterGenerator {

        public final IOLocation location;
        IOLocationGroup group;
        Object groupConsumerKey;

        LocationExportWriterGenerator(IOLocation loc) {
            this.location = loc;
        }

        public void open() {
            group = location.getGroup();
            if(group != null) {
                groupConsumerKey = group.addConsumer();
            }
        }

        public void flush() {
            if(groupConsumerKey != null) {
                group.releaseConsumer(groupConsumerKey);
            }
        }
    }

    /**
     * publish calls getWriter first, then open, and always calls flush in its finally block.
     */
    public static interface ExportWriterGenerator {

        public void open();

        public AbstractExportWriter getWriter();

        public void flush();
    }

    /**
     * Does nothing here; publish calls it on the worker thread before any writer is created.
     */
    public void checkProjectValidity(ExportWriterGenerator generator) {}

    /**
     * Returns as soon as the thread starts; all writing and dialogs happen on that thread, named
     * after the generator's class.
     */
    public void publish(final ExportWriterGenerator writerGenerator, final VisualCanvas background, final VisualCanvas foreground, final Exportable[] pagesToExport) {
        Thread t = new Thread("publishing " + writerGenerator.getClass().getName()) {

            public void run() {
                FeedbackMonitor feedbackMonitor = null;
                checkProjectValidity(writerGenerator);
                boolean showComplete = false;
                AbstractExportWriter ex = null;
                try {
                    // Getting the writer before open means a getWriter failure, such as a wrapped
                    // IOException, skips open and goes straight to the catch blocks.
                    ex = writerGenerator.getWriter();
                    writerGenerator.open();
                    // When the writer is not writing, no monitor is shown and showComplete stays
                    // false, so no completion dialog appears.
                    if(ex.isWriting()) {
                        feedbackMonitor = hostFrame.showFeedbackMonitor("", Strings.Get("publishingSiteDialogTitle"));
                        feedbackMonitor.setMaximum(pagesToExport.length);
                        showComplete = ex.write(background, foreground, pagesToExport, feedbackMonitor);
                        feedbackMonitor.finish();
                    }
                    boolean fne = false;
                    if(showComplete) {
                        showComplete = !fne;
                    }
                } catch(OnlineDiskQuotaException odqe) {
                    showComplete = false;
                    MessageDialog.showErrorDialog(hostFrame, Strings.Get("K12Share.DiskQuotaExceeded"));
                } catch(Exception e) {
                    showComplete = false;
                    e.printStackTrace();
                } finally {
                    if(feedbackMonitor != null) {
                        feedbackMonitor.finish();
                    }
                    // Runs whether or not writing succeeded, so any group consumer registered by
                    // open is released.
                    writerGenerator.flush();
                }
                // ex is set whenever getWriter returned, so errors are reported even if the write
                // failed.
                if(ex != null) {
                    ex.reportNonFatalErrors();
                }
                if(showComplete) {
                    // showComplete can only be true after getWriter returned, so ex is non-null
                    // here.
                    showPublishComplete(ex.getIndexURL(), ex.getWarnings());
                }
            }
        };
        t.start();
    }

    /**
     * Writes an HTML site into a folder. The IOException is wrapped in a RuntimeException so it
     * fits getWriter's signature and reaches publish's general catch.
     */
    public void publishFile(final VisualCanvas background, final VisualCanvas foreground, final Exportable[] pagesToExport, final IOLocation directory) {
        publish(new LocationExportWriterGenerator(directory) {

            public AbstractExportWriter getWriter() {
                try {
                    LocationFolderWriterDestination destination = new LocationFolderWriterDestination(directory);
                    return new HTMLWriter(destination);
                } catch(java.io.IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }
        }, background, foreground, pagesToExport);
    }

    public void publishSWF(final VisualCanvas background, final VisualCanvas foreground, final Exportable[] pagesToExport, final IOLocation dest) {
        publish(new LocationExportWriterGenerator(dest) {

            public AbstractExportWriter getWriter() {
                return new SWFWriter(new LocationFolderWriterDestination(dest));
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * Writes a single PDF file to the location.
     */
    public void publishPDF(final VisualCanvas background, final VisualCanvas foreground, final Exportable[] pagesToExport, final IOLocation loc) {
        publish(new LocationExportWriterGenerator(loc) {

            public AbstractExportWriter getWriter() {
                return new PDFWriter(new LocationFileWriterDestination(loc));
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * Writes an HTML site packed into one ZIP file, streaming through a ZipWriterDestination over
     * the file destination.
     */
    public void publishZIP(final VisualCanvas background, final VisualCanvas foreground, final Exportable[] pagesToExport, final IOLocation zipFile) {
        publish(new LocationExportWriterGenerator(zipFile) {

            public AbstractExportWriter getWriter() {
                try {
                    FileWriterDestination fileDestination = new LocationFileWriterDestination(zipFile);
                    FolderWriterDestination folderDestination = new ZipWriterDestination(fileDestination);
                    return new HTMLWriter(folderDestination);
                } catch(java.io.IOException e) {
                    RuntimeException e2 = new RuntimeException(e);
                    throw e2;
                }
            }
        }, background, foreground, pagesToExport);
    }

    public void publishSWFZIP(final VisualCanvas background, final VisualCanvas foreground, final Exportable[] pagesToExport, final IOLocation zipFile) {
        publish(new LocationExportWriterGenerator(zipFile) {

            public AbstractExportWriter getWriter() {
                try {
                    FileWriterDestination fileDestination = new LocationFileWriterDestination(zipFile);
                    FolderWriterDestination folderDestination = new ZipWriterDestination(fileDestination);
                    return new SWFWriter(folderDestination);
                } catch(java.io.IOException e) {
                    RuntimeException e2 = new RuntimeException(e);
                    throw e2;
                }
            }
        }, background, foreground, pagesToExport);
    }

    /**
     * With an index URL, the dialog offers View and OK; without one, it offers only OK. Any
     * warnings are appended as bullet lines.
     */
    private void showPublishComplete(URL url, Collection warnings) {
        if(OSTricks.usingMac && OSTricks.getOS() == OSTricks.MAC_10_3) {
            try {Thread.sleep(250);} catch(Exception e){}
        }

        boolean launch = url != null;
        String options[];
        String text;

        if(launch) {
            options = new String[] {Strings.Get("publishedFinishedView"), Strings.Get("publishedFinishedOK")};
            text = Strings.Get("publishedFinishedMessage");
        } else {
            options = new String[] {Strings.Get("publishedFinishedOK")};
            text = Strings.Get("publishedFinishedMessageNoView");
        }

        if(warnings.size() > 0) {
            text += "\n\n" + Strings.Get("SitePublisher.ExportHasWarnings");
            //list each warning, localized when a string exists for its key
            Iterator iter = warnings.iterator();
            while(iter.hasNext()) {
                // Each warning is a string key; when Strings has no text for it, the key itself is
                // shown.
                String key = (String)iter.next();
                String warning = Strings.Get(key);
                if(warning == null) warning = key;
                text += "\n\u2022 " + warning;
            }
        }

        int c = MessageDialog.showDialog(hostFrame, Strings.Get("publishedFinishedDialogTitle"),
            MessageDialog.INFORMATION_ICON, text, null, options,
            null, null, null, true);

        // Index 0 means View only when launch is true, because without a URL the only option at
        // index 0 is OK.
        if(c == 0 && launch) {
            if(!OSTricks.openURL(url)) {
                System.err.println("Couldn't open URL: " + url);
            }
        }
    }
}
