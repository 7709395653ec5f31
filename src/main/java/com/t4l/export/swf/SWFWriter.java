/*
 * Exports a project as a Flash player bundle. write serializes the background and foreground as
 * master pages and each exported object as a content page into an in-memory XML document stored as
 * project.xml. flushResources then turns the collected resources into output. DualResourceManager
 * splits resources by name prefix: plain names go into a zip payload, which is injected into a
 * template SWF together with a PNG preview of the first canvas. Names under resources/ and fsonly/
 * become loose files beside an index.html player page. flushResources reads fields that write sets
 * first: exportContext, firstCanvas and the project size.
 */
package com.t4l.export.swf;

import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.doc.writer.StringResourceWriter;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.html.HTMLResourceManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.URLResourceWriter;
import com.t4l.swf.SWFBlobReplacer;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.StaxFactory;
import com.t4l.xml.ZipResourceManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamWriter;

public class SWFWriter extends AbstractExportWriter {

    FolderWriterDestination destination;
    /**
     * Read by flushResources after export: requiresLocalAccess and requiresNetAccess choose the
     * template, and frameSize is passed to the blob replacement.
     */
    SWFExporter.SWFExportContext exportContext;
    /**
     * Taken from the first exported object and written into index.html as the player height and
     * width.
     */
    int projectHeight;
    int projectWidth;
    VisualCanvas firstCanvas;

    public SWFWriter(FolderWriterDestination dest) {
        destination = dest;

        writtenFiles = new Hashtable();
        previousFiles = new Hashtable();
    }
    /**
     * flushResources casts rm to DualResourceManager, so the manager in use must be the one
     * returned here.
     */
    protected ResourceManager createResourceManager() {
        return new DualResourceManager();
    }

    public boolean isWriting() {
        return destination.isInitialized();
    }

    /**
     * exportedObjects must be non-empty with a VisualCanvas first, since that element is cast to
     * size the project and to draw the preview.
     */
    public boolean write(VisualCanvas background, VisualCanvas foreground,
            Exportable[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception {
        int i;
        this.feedbackMonitor = feedbackMonitor;

        firstCanvas = (VisualCanvas) exportedObjects[0];
        projectHeight = firstCanvas.getHeight();
        projectWidth = firstCanvas.getWidth();

        if (feedbackMonitor != null) {
            // With three objects the maximum is 5: background at 0, foreground at 1, then the
            // objects at 2, 3 and 4.
            feedbackMonitor.setMaximum(exportedObjects.length + 2);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(Strings.Get("HTMLWriter.Step1"));
        }

        destination.open();
        boolean written = false;
        try {

        // The XML is buffered in a string so it can be registered as one resource once every
        // element is closed.
        StringWriter inner = new StringWriter();
        
        XMLStreamWriter writer = StaxFactory.getStreamWriter(inner,"UTF-8");
                               
        writer.writeStartDocument("UTF-8","1.0");    
        SWFExporter exporterImpl = new SWFExporter();
        
        exportContext = new SWFExporter.SWFExportContext(writer,rm);
        
        writer.writeStartElement("wbproject");
        
        writer.writeStartElement("masterPages");
        
        
        updateFeedback(feedbackMonitor, 0);
        exporterImpl.export(background, exportContext);

        updateFeedback(feedbackMonitor, 1);
        exporterImpl.export((Exportable) foreground, exportContext);
        
        // Closes masterPages; the two later end calls close contentPages and then wbproject, so
        // both lists sit inside wbproject.
        writer.writeEndElement();
        
        writer.writeStartElement("contentPages");
        
        for (i = 0; i < exportedObjects.length; i++) {
            updateFeedback(feedbackMonitor, i + 2);
            exporterImpl.export(exportedObjects[i], exportContext);
        }
        
        writer.writeEndElement();
        
        writer.writeEndElement();
        
        writer.flush();
        // project.xml has neither routing prefix, so DualResourceManager sends it into the zip
        // payload.
        rm.addResource("project.xml", new StringResourceWriter(inner.toString()));            
        
        // This runs after project.xml is registered, so the payload built there includes it.
        flushResources();

        addWarnings(exporterImpl.getWarnings());
        exporterImpl.processErrors(this);
        // Once flushing is done, the monitor shows the third step's note in an indeterminate
        // state.
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(exportedObjects.length);
            feedbackMonitor.setNote(Strings.Get("HTMLWriter.Step3"));
            feedbackMonitor.setIndeterminate(true);
        }

        written = true;
        return true;
        } finally {
            // A cancelled or failed export ends the destination without publishing it.
            if (written) destination.close();
            else destination.cancel();
        }
    }

    private void updateFeedback(FeedbackMonitor feedbackMonitor, int progress) {
        if (feedbackMonitor != null) {
            if (feedbackMonitor.isDone()) {
                throw new UserCancelledException();
            }
            feedbackMonitor.setProgress(progress);
        }
    }
    
    /**
     * Requires write to have set exportContext, firstCanvas and the project size. The zip payload
     * is built in memory because it is injected into the SWF template; only in debugging is it
     * also written as its own file. Files routed through fsonly/ are written only when the export
     * requires local access.
     */
    public void flushResources() throws Exception {
        
        DualResourceManager drm = (DualResourceManager)rm;
        
        ByteArrayOutputStream byteos = new ByteArrayOutputStream();
        
        ZipOutputStream zos = new ZipOutputStream(byteos);
        
        drm.zipFiles.flush(zos);
        
        zos.close();
        
         byte[] zippedPayload = byteos.toByteArray();
         
        byteos.close();

        //Create output directories
        destination.mkdir();
        // These directory names match the resources/ and history/ prefixes used by the type
        // filters.
        destination.mkdir("resources");
        destination.mkdir("history");
        
        if (Debugger.isDebugging())
        {
            OutputStream os = destination.getOutputStream("payload.zip");
            os.write(zippedPayload);
            os.close();
        }
        
        InputStream templateStream;
        
        // The stripped destination name is used both for the SWF file name and for the
        // project-name placeholder in index.html.
        String filteredName = HTMLResourceManager.stripResourceName(destination.getName(), false);

        OutputStream os = destination.getOutputStream(filteredName+".swf");
        
         // Requiring local access selects the fsonly template; requiring network access as well
         // only adds a warning.
         if (exportContext.requiresLocalAccess)
        {
            if (exportContext.requiresNetAccess)
                addWarning("SWFExporter.Warning.LocalAndNetAccess");
            
            templateStream = SWFWriter.class.getResourceAsStream("resources/wbplayer_template_fsonly.swf");
        }
        else
        {
            
            templateStream = SWFWriter.class.getResourceAsStream("resources/wbplayer_template_net.swf");
        }


        BufferedImage preview = firstCanvas.createPreviewImage(new Dimension(firstCanvas.getWidth(),firstCanvas.getHeight()));
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        ImageUtilities.writePNG(preview,baos);
        
        byte[] previewBytes = baos.toByteArray();

        // Copies the template to os, replacing its embedded blobs with the zipped payload and then
        // the PNG preview, and passes the export's frame size.
        SWFBlobReplacer.replaceBlobs(templateStream, os, exportContext.frameSize,new byte[][] {zippedPayload,previewBytes});

          
        
        templateStream.close();
        
        os.close();
        
        // index.html and the two files after it are added while the filter maps to the root; the
        // history filter then places the three history files under history/.
        drm.htmlFiles.addTypeFilter("*", "");
        destination.setIndexResourceName("index.html");
        
         // index.html is produced at flush time from the bundled player page by substituting the
         // output name and the first canvas's height and width for their placeholders.
         drm.htmlFiles.addUniqueResource("index.html",new EncodedResourceWriter(){

             public void encodeResource(OutputStream out) throws IOException
             {

                 byte[] playerHTMLBytes = MiscIO.readInputStream(SWFWriter.class.getResourceAsStream("resources/WBPlayer.html"),null,2000);

                 String playerHTML = new String(playerHTMLBytes,"UTF-8");

                 playerHTML = playerHTML.replaceAll("T4L_PROJECT_NAME",filteredName);
                 playerHTML = playerHTML.replaceAll("T4L_PROJECT_HEIGHT",Integer.toString(projectHeight));
                 playerHTML = playerHTML.replaceAll("T4L_PROJECT_WIDTH",Integer.toString(projectWidth));

                 out.write(playerHTML.getBytes("UTF-8"));

             }

             public boolean isComparable()
             {
                 return false;
             }
         });

        drm.htmlFiles.addUniqueResource("AC_OETags.js",new URLResourceWriter(SWFWriter.class.getResource("resources/AC_OETags.js")));
        drm.htmlFiles.addUniqueResource("playerProductInstall.swf",new URLResourceWriter(SWFWriter.class.getResource("resources/playerProductInstall.swf")));
        
        drm.htmlFiles.addTypeFilter("*", "history/");
        
        drm.htmlFiles.addUniqueResource("history.css",new URLResourceWriter(SWFWriter.class.getResource("resources/history.css")));
        drm.htmlFiles.addUniqueResource("history.js",new URLResourceWriter(SWFWriter.class.getResource("resources/history.js")));
        drm.htmlFiles.addUniqueResource("historyFrame.html",new URLResourceWriter(SWFWriter.class.getResource("resources/historyFrame.html")));
        
        // Make sure the history frame resource can be read
        new URLResourceWriter(SWFWriter.class.getResource("resources/historyFrame.html")).outputResource(new ByteArrayOutputStream());

        // Flush the unconditional files
        flushResourcesToFiles(drm.htmlFiles.getResourceTable(), feedbackMonitor, destination, new Hashtable(),new Hashtable());

        // If there was conditional local data, flush that too
        if (exportContext.requiresLocalAccess)
        {
            // Flush the conditional files
            flushResourcesToFiles(drm.conditionalHTMLFiles.getResourceTable(), feedbackMonitor, destination, new Hashtable(),new Hashtable());
        }
    }

    protected String getSavedFromString() {
        return "";
    }

    public URL getIndexURL() {
        return destination.getIndexURL();
    }

    /**
     * Routes "resources/" and "fsonly/" resources to HTML files, everything else into the zipped payload.
     */
    private static class DualResourceManager implements ResourceManager
    {
        private static final String PREFIX = "resources/";
        private static final String CONDITIONAL_PREFIX = "fsonly/";
        
        /**
         * zipFiles gathers the payload; both HTML managers start with a type filter mapping every
         * type to resources/.
         */
        ZipResourceManager zipFiles = new ZipResourceManager();
        HTMLResourceManager htmlFiles;
        HTMLResourceManager conditionalHTMLFiles;

        public DualResourceManager()
        {
            this.htmlFiles = new HTMLResourceManager();
            htmlFiles.addTypeFilter("*", PREFIX);
            conditionalHTMLFiles = new HTMLResourceManager();
            conditionalHTMLFiles.addTypeFilter("*", PREFIX);
        }

        /**
         * Example: resources/a.png goes to htmlFiles as a.png. fsonly/b.dat first reserves b.dat
         * in htmlFiles with no writer, then registers its writer in conditionalHTMLFiles under the
         * name htmlFiles returned, so both managers use the same name. Any other name goes to the
         * zip.
         */
        public String addResource(String resourceName, ResourceWriter writer)
        {
            if (resourceName.startsWith(PREFIX))
            {
                resourceName = resourceName.substring(PREFIX.length());
                return htmlFiles.addResource(resourceName, writer);
            }
            else if (resourceName.startsWith(CONDITIONAL_PREFIX))
            {
                resourceName = resourceName.substring(CONDITIONAL_PREFIX.length());
                resourceName = htmlFiles.addResource(resourceName, null);
                return conditionalHTMLFiles.addResource(resourceName,writer);
            }
            else
            {
                return zipFiles.addResource(resourceName,writer);
            }
        }

        /**
         * Same routing as addResource, with the name for fsonly/ resources reserved in htmlFiles
         * first.
         */
        public String addUniqueResource(String resourceName, ResourceWriter writer)
        {
            if (resourceName.startsWith(PREFIX))
            {
                resourceName = resourceName.substring(PREFIX.length());
                return htmlFiles.addUniqueResource(resourceName, writer);
            }
            else if (resourceName.startsWith(CONDITIONAL_PREFIX))
            {
                resourceName = resourceName.substring(CONDITIONAL_PREFIX.length());
                resourceName = htmlFiles.addUniqueResource(resourceName, null);
                return conditionalHTMLFiles.addUniqueResource(resourceName,writer);
            }
            else
            {
                return zipFiles.addUniqueResource(resourceName,writer);
            }
        }

        /**
         * priority reaches the resources/ and zip branches and the conditional writer; the name
         * reservation in htmlFiles is made without it.
         */
        public String addUniqueResource(String resourceName, ResourceWriter writer, int priority)
        {
            if (resourceName.startsWith(PREFIX))
            {
                resourceName = resourceName.substring(PREFIX.length());
                return htmlFiles.addUniqueResource(resourceName, writer,priority);
            }
            else if (resourceName.startsWith(CONDITIONAL_PREFIX))
            {
                resourceName = resourceName.substring(CONDITIONAL_PREFIX.length());
                resourceName = htmlFiles.addUniqueResource(resourceName, null);
                return conditionalHTMLFiles.addUniqueResource(resourceName,writer,priority);
            }
            else
            {
                return zipFiles.addUniqueResource(resourceName,writer,priority);
            }
        }
        
        /**
         * The manager's ID is the zip manager's ID.
         */
        public long getID()
        {
            return zipFiles.getID();
        }
    }
}
