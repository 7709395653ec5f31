/*
 * Renders each VisualCanvas among a set of exportables as one page of a PDF through iText, then
 * publishes the result to a file destination. write sizes every page from the background canvas
 * and builds the whole document in a temporary file. A PDFExporter draws each canvas through one
 * shared export context. Only after the document is closed is the temporary file copied to the
 * destination. Progress runs on 100 units per canvas, and a monitor that reports done aborts the
 * export between pages.
 */
package com.t4l.export.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.AbstractExporter;
import com.t4l.export.Exportable;
import com.t4l.export.FileWriterDestination;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.PartialFeedbackMonitor;
import com.t4l.swing.SimpleFeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class PDFWriter extends AbstractExportWriter {

    public static final int PORTRAIT = 3;
    public static final int LANDSCAPE = 4;
    FileWriterDestination destination;

    public PDFWriter(FileWriterDestination dest) {
        destination = dest;
        
        writtenFiles = new Hashtable();
        previousFiles = new Hashtable();
    }

    protected ResourceManager createResourceManager() {

        return null;
    }

    public boolean isWriting() {
        return destination.isInitialized();
    }

    /**
     * Keeps only VisualCanvas entries, in input order, skipping any already collected, so
     * non-canvas exportables get no page; an empty input gives an empty array.
     */
    private VisualCanvas[] getCanvases(Exportable[] exportables) {
        Vector canvasList = new Vector();
        for (int i = 0; i < exportables.length; i++) {
            if (!canvasList.contains(exportables[i]) && exportables[i] instanceof VisualCanvas) {
                canvasList.add((VisualCanvas) exportables[i]);
            }
        }
        return (VisualCanvas[]) canvasList.toArray(new VisualCanvas[canvasList.size()]);
    }

    /**
     * Returns true once the PDF has reached the destination; any exception propagates after the
     * finally block cancels the destination. background must be non-null because it fixes the size
     * of every page.
     */
    public boolean write(VisualCanvas background, VisualCanvas foreground,
            Exportable[] exportables, FeedbackMonitor feedbackMonitor) throws Exception {

        VisualCanvas[] canvases = getCanvases(exportables);


        this.feedbackMonitor = feedbackMonitor;

        // Only the local variable is replaced, so the calls below can assume a monitor while the
        // field keeps what the caller passed.
        if (feedbackMonitor == null) {
            feedbackMonitor = new SimpleFeedbackMonitor();
        }

        //There's the times by one hundred normalization down there.
        feedbackMonitor.setMaximum(100 * canvases.length);
        feedbackMonitor.setIndeterminate(false);
        feedbackMonitor.setNote(Strings.Get("HTMLWriter.Step1"));

        // The document is built here first, so the destination receives bytes only after the PDF
        // is complete.
        File tempFile = FileManager.createTempFile();

        destination.open();
        boolean written = false;

        try {

            // For a resolution of 96 the multiplier is 0.75, so an 800 by 600 background becomes a
            // 600 by 450 page; adding .5 before the int cast rounds to the nearest unit.
            double multiplier = 72.0 / background.getResolution();
            Rectangle pageSize = new Rectangle((int) (background.getWidth() * multiplier + .5), (int) (background.getHeight() * multiplier + .5));
            Insets margins = new Insets(36,36,36,36);


            // Create the document we'll print into
            OutputStream os = new FileOutputStream(tempFile);
            try {
                Document doc = new Document();
                PdfWriter writer = PdfWriter.getInstance(doc, os);
                
                writer.setPdfVersion(PdfWriter.VERSION_1_6);
                writer.setRgbTransparencyBlending(true);

                doc.addCreator(Application.getApplicationName() + " " + Application.getApplicationVersion());

                // Format the document.
                doc.setPageSize(pageSize);
                if (margins == null) {
                    margins = new Insets(36,36,36,36);
                }
                doc.setMargins(margins.left, margins.right, margins.top, margins.bottom);

                // Create the PDF context
                AbstractExporter exporterImpl = new PDFExporter();
                // The sub-monitor starts at the current progress and spans 100, one canvas's share
                // of the maximum.
                PartialFeedbackMonitor canvasMonitor = new PartialFeedbackMonitor(feedbackMonitor,feedbackMonitor.getProgress(),100);
                PDFExporter.PDFExportContext context = new PDFExporter.PDFExportContext(doc,writer,1,
                    canvasMonitor,background,foreground,canvases);


                doc.open();
                {
                    // With three canvases the maximum is 300 and pages start at progress 0, 100
                    // and 200; each new page resets the context and hands the exporter the layer
                    // beneath that page's content.
                    for (int i = 0; i < canvases.length; i++) {
                        context.current = null;
                        updateFeedback(feedbackMonitor,i * 100);
                        doc.newPage();
                        context.canvas = writer.getDirectContentUnder();
                        exporterImpl.export(canvases[i], context);
                    }
                    addWarnings(exporterImpl.getWarnings());
                    exporterImpl.processErrors(this);

                }
                doc.close();
                writer.flush();

            } finally {
                os.close();
            }

            // Flush temp file to underlying destination

            OutputStream destOS = destination.getOutputStream();
            // written becomes true only after the copy succeeds and the stream is closed.
            try {
                MiscIO.writeFileToOutputStream(tempFile, destOS);
            } finally {
                destOS.close();
            }
            written = true;

        } catch (Exception e) {
            throw e;

        } finally {
            // A cancelled or failed export ends the destination without publishing it.
            if (written) destination.close();
            else destination.cancel();
        }

        return true;
    }


    /**
     * This is the cancellation point: a monitor already done makes it throw
     * UserCancelledException, so write cancels the destination.
     */
    private void updateFeedback(FeedbackMonitor feedbackMonitor, int progress) {
        if (feedbackMonitor != null) {
            if (feedbackMonitor.isDone()) {
                throw new UserCancelledException();
            }
            feedbackMonitor.setProgress(progress);
        }
    }

    protected void flushResources() throws Exception {
    }

    public URL getIndexURL() {
        return destination.getIndexURL();
    }

}
