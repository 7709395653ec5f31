/*
 * Turns a visual document into a PDF through iText, one page at a time. For each canvas, the page
 * itself is painted, then its child members are exported in order, with any master background
 * below them and any master foreground above them. Each member becomes a placed image, a push
 * button with three rendered states, a playable screen annotation over a poster image, column text
 * or a rich-text field, or drawn table and netcast boxes. All shared state lives in
 * PDFExportContext: the document, writer and content byte, the page list, the current and master
 * pages, a progress counter, and caches for embedded files and repeated images. computeBounds
 * turns canvas coordinates, with y pointing down, into page coordinates, with y pointing up.
 * Features the PDF cannot show are reported through addWarning instead of failing the export.
 */
package com.t4l.export.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfTransition;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PushbuttonField;
import com.lowagie.text.pdf.TextField;
import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExporter;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.StaxFactory;
import com.t4l.xml.ZipResourceManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The constructor of PDFExportContext leaves canvas unset, so the caller must point it at the
 * page's content byte before any export method here draws. finish must be called once, after the
 * last page, to close the document and flush the writer.
 */
public class PDFExporter extends AbstractExporter {
    /**
     * These namespace values go on the rich-text body in exportStyledTextBox: the first is the
     * default namespace, and the second is bound to the xfa prefix and carries its attributes.
     */
    private final static String NS_DEFAULT = "http://www.w3.org/1999/xhtml";
    private final static String NS_XFA_PREFIX = "xfa";
    private final static String NS_XFA = "http://www.xfa.org/schema/xfa-data/1.0";

    /**
     * Mouse states passed to renderButton as the KEY_MOUSE_MODE rendering hint. Plain images and
     * posters always use NORMAL, and buttons render all three states.
     */
    static final int NORMAL = 0;
    static final int ROLLOVER = 1;
    static final int PUSHED = 2;
    public static final String PDF_PAGE_XTION_KEY = "pdf.pageTransition";
    static {
        registerFonts();
    }

    /**
     * Each value in the nonroaming "fontLocations" family is treated as a directory path, and the
     * keys are ignored. The system font directories are registered only when that family is
     * missing or empty, or when nonroaming is null, so configuring any location replaces the
     * default scan entirely.
     */
    private static void registerFonts() {
        boolean foundInPreferences = false;
        if (PreferenceManager.nonroaming != null) {
            Properties fontLocations = PreferenceManager.nonroaming.getFamily("fontLocations");
            if (fontLocations != null && fontLocations.size() > 0) {
                foundInPreferences = true;
                Iterator iter = fontLocations.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
                    FontFactory.registerDirectory((String) entry.getValue());
                }
            }
        }
        if (!foundInPreferences) {
            FontFactory.registerDirectories();
        }
    }

    public void finish(PDFExportContext pdfContext) {
        // The document is closed before the writer is flushed, so the pages finished by the close
        // are included in what gets flushed.
        pdfContext.doc.close();
        pdfContext.writer.flush();
    }

    /**
     * Members with modes go through the button path; all others are drawn as an image. The
     * warnings are added after drawing, so the member is still exported. The cancel check comes
     * after the member is written, so a cancel takes effect between members and stops the export
     * by throwing UserCancelledException. Otherwise the monitor is given the running member count.
     */
    protected void exportMember(VisualMember member, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        if (member.hasModes()) {
            exportMemberAsButton(member, pdfContext);
        } else {
            exportMemberAsImage(member, pdfContext);
        }
        if (member.isObjectAnimationSupported()
                && member.getObjectAnimationSequence() != null
                && member.getObjectAnimationSequence().isEnabled()) {
            addWarning("PDFExporter.Warning.AnimationNotSupported");
        }
        if (member instanceof VisualGIFAnimationMember) {
            addWarning("PDFExporter.Warning.AnimatedGIFNotSupported");
        }
        pdfContext.memberCount++;
        if (pdfContext.monitor.isCancelled()) {
            throw new UserCancelledException();
        } else {
            pdfContext.monitor.setProgress(pdfContext.memberCount);
        }
    }

    /**
     * Renders the member's normal state at the context's magnification, places it in the member's
     * page rectangle, and adds a file-attachment annotation and a link action when the member's
     * link calls for them.
     */
    private void exportMemberAsImage(VisualMember member, PDFExportContext pdfContext) throws DocumentException, IOException {
        BufferedImage rawImage = renderButton(member, pdfContext, NORMAL);
        Image pdfImage = getITextImage(rawImage, pdfContext);
        Rectangle bounds = computeBounds(member.getBounds(), member.getCanvas().getBounds(), pdfContext.doc.getPageSize());
        // A single factor from the widths is used for both axes. Example: a 100 px member at
        // magnification 2 gives a 200 px image; if computeBounds makes it 150 pt wide, scale is
        // 0.75 and the image is drawn 150 pt wide.
        float scale = bounds.getWidth() / pdfImage.getWidth();
        PdfAnnotation annotation = getAnnotation(pdfContext, getLink(member), bounds);
        // Only file links to existing files yield an annotation. Its normal appearance is a
        // transparent image of the same size, so the annotation area draws nothing over the
        // picture placed below.
        if (annotation != null) {
            BufferedImage invisibleImage = ImageUtilities.checkoutImage(
                            rawImage.getWidth(),
                            rawImage.getHeight(),
                            BufferedImage.TYPE_INT_ARGB,
                            true);
            Image invisiblePDFImage = getITextImage(invisibleImage, pdfContext);
            PdfAppearance appearance = createAppearance(invisiblePDFImage, member.getAlpha(), pdfContext);
            annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
            pdfContext.writer.addAnnotation(annotation);
            // The blank image goes back to the ImageUtilities pool once its iText image has been
            // made and the annotation registered.
            ImageUtilities.checkinImage(invisibleImage);
        }
        // The matrix arguments are width, 0, 0, height and the lower-left corner, which stretches
        // the image into exactly the bounds rectangle.
        pdfContext.canvas.addImage(
                pdfImage,
                scale * pdfImage.getWidth(),
                0,
                0,
                scale * pdfImage.getHeight(),
                bounds.getLeft(),
                bounds.getBottom());
        // The link action covers the same rectangle as the image, so clicks anywhere on the member
        // follow it.
        PdfAction action = getAction(pdfContext, member);
        if (action != null) {
            pdfContext.canvas.setAction(action, bounds.getLeft(), bounds.getBottom(), bounds.getRight(), bounds.getTop());
        }
        // The rendered image returns to the pool last, after every use of it in this method.
        ImageUtilities.checkinImage(rawImage);
    }

    /**
     * PDF annotations always sit above page content, so members painted later that overlap this
     * one cannot cover it; that case is reported with a warning. Each of the three rendered states
     * becomes one appearance of a single push button, each with the member's alpha.
     */
    private void exportMemberAsButton(VisualMember member, PDFExportContext pdfContext) throws DocumentException, IOException {
        boolean overlaps = isOverlapped(member, pdfContext);
        if (overlaps) {
            addWarning("PDFExporter.Warning.ModesAndZOrder");
        }
        BufferedImage rawDefaultImage = renderButton(member, pdfContext, NORMAL);
        BufferedImage rawOverImage = renderButton(member, pdfContext, ROLLOVER);
        BufferedImage rawDownImage = renderButton(member, pdfContext, PUSHED);
        Image pdfDefaultImage = getITextImage(rawDefaultImage, pdfContext);
        Image pdfOverImage = getITextImage(rawOverImage, pdfContext);
        Image pdfDownImage = getITextImage(rawDownImage, pdfContext);
        float alpha = member.getAlpha();
        Rectangle r = computeBounds(member.getBounds(), member.getCanvas().getBounds(), pdfContext.doc.getPageSize());
        PushbuttonField button = new PushbuttonField(
                pdfContext.writer,
                r,
                "button" + member.getID() + Math.random()); // random suffix keeps field names distinct
        // A null border color keeps the field from drawing a frame of its own around the rendered
        // image.
        button.setBorderColor(null);
        PdfAnnotation buttonAnnotation = button.getField();
        PdfAppearance appearance = createAppearance(pdfDefaultImage, alpha, pdfContext);
        buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);
        appearance = createAppearance(pdfOverImage, alpha, pdfContext);
        buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_ROLLOVER, appearance);
        appearance = createAppearance(pdfDownImage, alpha, pdfContext);
        buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_DOWN, appearance);
        // With push highlighting, the viewer shows the down appearance while the button is
        // pressed.
        buttonAnnotation.setHighlighting(PdfAnnotation.HIGHLIGHT_PUSH);
        if (getAction(pdfContext, member) != null) {
            buttonAnnotation.setAction(getAction(pdfContext, member));
        }
        pdfContext.canvas.getPdfWriter().addAnnotation(buttonAnnotation);

        //		clean up image cache
        ImageUtilities.checkinImage(rawDefaultImage);
        ImageUtilities.checkinImage(rawOverImage);
        ImageUtilities.checkinImage(rawDownImage);
    }

    /**
     * Checks the current page and, when present, the foreground master, since both are drawn above
     * this member. The background master is drawn first in exportCanvas, so its members are never
     * above anything on the page.
     */
    private boolean isOverlapped(VisualMember member, PDFExportContext pdfContext) {
        boolean overlaps = isOverlapped(member, pdfContext.current);
        // The foreground is skipped when it is the page being exported, because the current-page
        // check has already covered it.
        if (pdfContext.foreground != null && pdfContext.current != pdfContext.foreground) {
            overlaps = overlaps || isOverlapped(member, pdfContext.foreground);
        }
        return overlaps;
    }

    /**
     * Children at higher indices are painted later, so they count as above. Example: a member at
     * index 2 of 5 children is tested against indices 3 and 4 only; the first intersecting one
     * returns true.
     */
    private boolean isOverlapped(VisualMember member, VisualCanvas canvas, int index) {
        Rectangle2D memberBounds = member.getBounds();
        for (int i = index; i < canvas.getChildCount(); i++) {
            VisualMember memberAbove = (VisualMember) canvas.getChildAt(i);
            if (memberBounds.intersects(memberAbove.getBounds())) {
                return true;
            }
        }
        return false;
    }
    private boolean isOverlapped(VisualMember member, VisualCanvas canvas) {
        // On the member's own canvas only the later siblings matter. On another canvas, such as
        // the foreground master, every child is above the member.
        if (canvas == member.getParent()) {
            return isOverlapped(member, canvas, canvas.getIndex(member) + 1); 	// start at next member
        } else {
            return isOverlapped(member, canvas, 0);								// start from bottom
        }
    }
    /**
     * Identical pictures are shared. The pixels are encoded through MiscAWT.cache into
     * uniqueImageRM, and the key it returns is looked up in uniqueImages, so an image seen before
     * returns the same iText Image object instead of a new one.
     */
    private Image getITextImage(BufferedImage bi, PDFExportContext context) throws BadElementException, IOException {
        // The anonymous writer below can only capture a final local, so the parameter is copied
        // into one.
        final BufferedImage bi1 = bi;
        String imageKey = context.uniqueImageRM.addUniqueResource("image", new EncodedResourceWriter() {
            @Override
            public boolean isComparable() {
                return true;
            }
            @Override
            public void encodeResource(OutputStream out) throws IOException {
                MiscAWT.cache(bi1, out);
            }
        });
        if (context.uniqueImages.containsKey(imageKey)) {
            return (Image) context.uniqueImages.get(imageKey);
        }
        // JPEG has no alpha channel, so only images that ImageUtilities does not report as
        // partially transparent are re-encoded as JPEG at quality 0.95 through a temporary file.
        // The rest are handed to iText directly, which keeps their transparency.
        boolean encodeAsJPG = !ImageUtilities.isPartiallyTransparent(bi);
        Image itextImage;
        if (encodeAsJPG) {
            File dest = FileManager.createTempFile(-1, null, "pdfimage", "jpg", true);
            Map settings = new HashMap();
            settings.put("JPEG Quality", new Float(0.95f));
            ImageUtilities.writeJPEG(bi, dest, settings);
            itextImage = Image.getInstance(dest.getAbsolutePath());
        } else {
            itextImage = Image.getInstance(bi, null);
        }
        // The new image is stored under its key, so later calls with the same pixels return it
        // from the lookup above.
        context.uniqueImages.put(imageKey, itextImage);
        return itextImage;
    }
    protected void exportCanvas(VisualCanvas c, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        // current must be set first, because getAction resolves links relative to it and
        // isOverlapped checks against it while the children export.
        pdfContext.current = c;
        // The order of painting is the page's z-order: background master, then the page's fill and
        // transition, then its own members, then the foreground master. The masters are drawn only
        // when the page has its master page active and the master exists.
        if (c.isMasterPageActive() && pdfContext.background != null) {
            exportCanvasProperties(pdfContext.background, pdfContext);
            addCanvasChildren(pdfContext.background, pdfContext);
        }
        exportCanvasProperties(c, pdfContext);
        exportCanvasPageTransition(c, pdfContext);
        addCanvasChildren(c, pdfContext);
        if (c.isMasterPageActive() && pdfContext.foreground != null) {
            exportCanvasProperties(pdfContext.foreground, pdfContext);
            addCanvasChildren(pdfContext.foreground, pdfContext);
        }
    }
    /**
     * Children are exported from index 0 upward, so later children paint over earlier ones, which
     * is the same order isOverlapped assumes.
     */
    private void addCanvasChildren(VisualCanvas c, PDFExportContext pdfContext) throws Exception {
        for (int i = 0; i < c.getChildCount(); i++) {
            VisualMember m = (VisualMember) c.getChildAt(i);
            export(m, pdfContext);
        }
    }
    private void exportCanvasProperties(VisualCanvas c, PDFExportContext pdfContext) throws IOException, Exception {
        // paint the page itself
        paint(c, pdfContext, false, "name");
        // add background audio
        AudioEntry audio = c.getAudioEntry();
        // Speech entries only produce a warning. Other audio is embedded and shown as a screen
        // annotation that starts on page display, with the music icon placed in the page's
        // top-right corner.
        if (audio != null) {
            if (audio instanceof TTSEntry) {
                addWarning("Exporter.Warning.TTSNotSupported");
            } else {
                BufferedImage overlay = ImageUtilities.createBufferedImage(PDFExporter.class.getResource("resources/ssMusicOn.png"));
                Image pdfOverlay = getITextImage(overlay, pdfContext);
                Rectangle pageBounds = pdfContext.doc.getPageSize();
                // The corner rectangle uses the icon's pixel size as its size in points, with the
                // top-right corner on the page's top-right corner.
                Rectangle musicBounds = new Rectangle(
                        pageBounds.getRight() - overlay.getWidth(),
                        pageBounds.getTop() - overlay.getHeight(),
                        pageBounds.getRight(),
                        pageBounds.getTop());
                // The file specification is cached by absolute path, so audio shared by several
                // pages is embedded only once.
                PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext, audio.getFile(), audio.getName());
                PdfAnnotation annot = PdfAnnotation.createScreen(pdfContext.writer, musicBounds, audio.getName(), fs, MimeTypes.getMimeType(audio.getFile()), true);
                // The appearance template is exactly the icon's size, and the icon is placed at
                // its origin.
                PdfTemplate appearance = PdfTemplate.createTemplate(pdfContext.writer, pdfOverlay.getWidth(), pdfOverlay.getHeight());
                pdfOverlay.setAbsolutePosition(0, 0);
                appearance.addImage(pdfOverlay);
                annot.setAppearance(PdfName.N, appearance);
                pdfContext.writer.addAnnotation(annot);
            }
        }
    }

    private void exportCanvasPageTransition(VisualCanvas c, PDFExportContext pdfContext) {
        // The transition is resolved with the background master passed in. It is applied only when
        // its duration d is positive and a PDF transition object exists for its type.
        PageTransitionObj pto = PageTransition.resolvePageTransition(c, pdfContext.background);
        if (pto != null && (pto.d > 0)) {
            PdfTransition trObj = (PdfTransition) PageTransition.get(PageTransition.PAGE_XTION_TYPE_PDF, pto.t, pto.o, pto.d);
            if (null != trObj) {
                addWarning("PDFExporter.Warning.PageTransitionFullScreenOnly");
                // The writer attaches the transition to the page currently being written.
                pdfContext.writer.setTransition(trObj);
            }
        }
    }
    protected void exportAnimationMember(VisualAnimationMember animation, ExportContext context) throws Exception {
        File file = animation.getFile();
        // re-encode QuickTime video if the preference allows it
        if (VisualAnimationMember.QT_FILE_FILTER != null) {
            // A file is converted only when the file filter exists, accepts the file, and the
            // roaming preference "PDFExporter.reencodeVideo" is true, which it is by default; the
            // converted file then replaces the original for embedding.
            if (VisualAnimationMember.QT_FILE_FILTER.accept(file)
                    && PreferenceManager.roaming.getBoolean("PDFExporter.reencodeVideo", true)) {
                file = QTUtils.convertVideo(file, "mov", "pdfexport", null, PreferenceManager.roaming);
            }
        }
        exportScreenMember(animation, file, animation.isAutoplay(), context);
    }

    // embeds the given file and exports the member as a playable screen annotation
    protected final void exportScreenMember(VisualMember animation, File f, boolean autoPlay, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        // The file is embedded directly, without the embeddedFiles cache, and its MIME type is
        // taken from the file.
        PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(pdfContext.writer, f.getAbsolutePath(), animation.getName(), null);
        String mimeType = MimeTypes.getMimeType(f);
        exportScreenMember(animation, fs, mimeType, autoPlay, context);
    }
    /**
     * The poster image is drawn first so that the movie area shows a picture before playback. Then
     * a centered play icon is added, the screen annotation is placed on the same bounds, and a
     * warning is added when anything above overlaps.
     */
    protected void exportScreenMember(VisualMember animation, PdfFileSpecification fs, String mimeType, boolean autoPlay, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        // export poster image first
        exportMemberAsImage(animation, pdfContext);
        // now get screen bounds
        Rectangle bounds = computeBounds(animation.getBounds(), animation.getCanvas().getBounds(), pdfContext.doc.getPageSize());
        // add play overlay only if image is bigger than the overlay (cleaner this way)
        BufferedImage overlay = ImageUtilities.createBufferedImage(PDFExporter.class.getResource("resources/ssPlay.png"));
        Image pdfOverlay = getITextImage(overlay, pdfContext);
        if (bounds.getWidth() > overlay.getWidth() && bounds.getHeight() > overlay.getHeight()) {
            // Centering example: bounds with left 100 and width 200, and an icon 32 wide, give x =
            // 100 + 100 - 16 = 184. The icon size is halved with integer division, so a width of
            // 33 also subtracts 16.
            pdfContext.canvas.addImage(
                    pdfOverlay,
                    pdfOverlay.getWidth(),
                    0,
                    0,
                    pdfOverlay.getHeight(),
                    bounds.getLeft() + bounds.getWidth() / 2f - overlay.getWidth() / 2,
                    bounds.getBottom() + bounds.getHeight() / 2f - overlay.getHeight() / 2);
        }
        PdfAnnotation screen = PdfAnnotation.createScreen(pdfContext.writer, bounds, animation.getName(), fs, mimeType, autoPlay);
        screen.put(PdfName.RC, new PdfNumber(0));
        pdfContext.writer.addAnnotation(screen);
        if (isOverlapped(animation, pdfContext)) {
            addWarning("PDFExporter.Warning.MoviesAndZOrder");
        }
    }
    protected PdfAction getAction(PDFExportContext pdfContext, VisualComponent c) {
        // getLink comes from the base exporter. A component without a link yields null, so callers
        // can test the result before adding an action.
        return getAction(pdfContext, getLink(c));
    }
    protected PdfAction getAction(PDFExportContext pdfContext, Hyperlink link) {
        // A null link, and any link type other than a page, a URL or a mailto, yields no action.
        // Delays are warned about because a PDF link acts at once.
        if (link == null) {
            return null;
        }
        if (link.isDelayActive()) {
            addWarning("PDFExporter.Warning.LinkDelays");
        }
        int type = link.getType();
        Object obj = link.getResolvedObject(pdfContext.current);
        if (obj instanceof VisualCanvas) {
            VisualCanvas linkedCanvas = (VisualCanvas) obj;
            // getPageIndex counts from 0 and gotoLocalPage counts from 1, so the first canvas maps
            // to page 1. A target page missing from canvases throws IllegalArgumentException here.
            int index = pdfContext.getPageIndex(linkedCanvas) + 1;
            PdfAction action = PdfAction.gotoLocalPage(index, new PdfDestination(PdfDestination.FIT), pdfContext.writer);
            return action;
        } else if (type == Hyperlink.TYPE_URL) {
            // URL targets are passed through Links.formatHyperlink, while mailto targets are used
            // exactly as resolved.
            return new PdfAction(Links.formatHyperlink(obj.toString()));
        } else if (type == Hyperlink.TYPE_MAILTO) {
            return new PdfAction(obj.toString());
        }
        return null;
    }
    /**
     * Returns an annotation only for file links whose file exists; any other link, or a missing
     * file, gives null without a warning. r may be null, as the styled-text export passes it when
     * the position is not yet known.
     */
    protected PdfAnnotation getAnnotation(PDFExportContext pdfContext, Hyperlink link, Rectangle r) throws IOException {
        if (link == null) { return null; }
        if (link.isDelayActive()) {
            addWarning("PDFExporter.Warning.LinkDelays");
        }
        int type = link.getType();
        if (type == Hyperlink.TYPE_FILE) {
            File f = (File) link.getObject();
            if (f.exists()) {
                PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext, f, f.getName());
                PdfAnnotation annotation = PdfAnnotation.createFileAttachment(pdfContext.writer, r, MiscIO.getHumanReadableFileName(f), fs);
                return annotation;
            }
        }
        return null;
    }
    /**
     * Keyed by absolute path, so the first call's display name is kept for every later request for
     * the same file, even under another name.
     */
    private PdfFileSpecification getEmbeddedFileSpecification(PDFExportContext pdfContext, File f, String name) throws IOException {
        String key = f.getAbsolutePath();
        if (pdfContext.embeddedFiles.containsKey(key)) {
            return (PdfFileSpecification) pdfContext.embeddedFiles.get(key);
        } else {
            PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(pdfContext.writer, f.getAbsolutePath(), name, null);
            pdfContext.embeddedFiles.put(key, fs);
            return fs;
        }
    }
    /**
     * The bounds are rounded out to whole pixels, and the fractional bounds are then mapped onto
     * that whole-pixel frame at the origin. Example: x 10.5, y 20, width 99.5, height 50 gives an
     * integer frame of 100 × 50; at magnification 2 the image is 200 × 100. The caller must check
     * the image back into the pool.
     */
    protected BufferedImage renderButton(VisualMember member, PDFExportContext pdfContext, int state) {
        Rectangle2D abstractR = member.getBounds();
        java.awt.Rectangle r = abstractR.getBounds();
        BufferedImage bi = ImageUtilities.checkoutImage(
                pdfContext.magnification * r.width,
                pdfContext.magnification * r.height,
                BufferedImage.TYPE_INT_ARGB,
                true);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHints(ImageUtilities.qualityHints);
        g.scale(pdfContext.magnification, pdfContext.magnification);
        g.transform(AffineTransformUtils.createTransform(
                new Rectangle2D.Double(
                        abstractR.getX(),
                        abstractR.getY(),
                        abstractR.getWidth(),
                        abstractR.getHeight()),
                new Rectangle2D.Double(0.0, 0.0, r.width, r.height)));
        Map otherHints = new HashMap();
        // The mouse state reaches the member's paint code only through this rendering hint, which
        // selects which mode's look is drawn.
        otherHints.put(VisualComponent.KEY_MOUSE_MODE, Integer.valueOf(state));
        g.addRenderingHints(otherHints);
        member.paint(0, g, false, true, false);
        g.dispose();
        return bi;
    }
    protected void paint(VisualComponent c, PDFExportContext pdfContext, boolean includeChildren, String name) {
        // Draws onto a graphics covering the whole page, so the component's own canvas coordinates
        // apply.
        VisualCanvas page = c.getCanvas();
        Graphics2D g = getPdfGraphics2D(page, pdfContext);
        VisualComponent i = c;
        // The transform of each VisualMember ancestor is concatenated, nearest parent first, so
        // the component is drawn where its nested position puts it.
        while (i.getParent() instanceof VisualMember) {
            i = (VisualMember) i.getParent();
            g.transform(((VisualMember) i).getTransform());
        }
        c.paint(g, false, includeChildren);
        Hyperlink link = c.getLink();
        // Disposing the graphics completes its output into the content byte before the link
        // rectangle, taken from the component's outline, is added.
        g.dispose();
        PdfAction action = getAction(pdfContext, link);
        if (action != null) {
            Rectangle r = computeBounds(c.getOutline(true).getBounds2D(), page.getBounds(), pdfContext.doc.getPageSize());
            pdfContext.canvas.setAction(action, r.getLeft(), r.getBottom(), r.getRight(), r.getTop());
        }
    }
    protected Graphics2D getPdfGraphics2D(VisualCanvas page, PDFExportContext pdfContext) {
        PdfContentByte cb = pdfContext.canvas;
        Rectangle pageSize = pdfContext.writer.getPageSize();
        // The graphics has the writer's page size. The two arguments after it ask iText to convert
        // drawn images to JPEG at quality 0.95.
        Graphics2D g = cb.createGraphics(pageSize.getWidth(), pageSize.getHeight(), true, 0.95f);
        g.setRenderingHints(ImageUtilities.qualityHints);
        // The hints ask components for quality rendering and no editing controls, so only content
        // lands in the PDF.
        g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
        g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
        return g;
    }
    /**
     * Text is emitted as real PDF text, not as an image. When the text does not fit and the
     * scrollbar is visible, a read-only rich-text field is used, since it can scroll; otherwise
     * the text is written straight onto the page inside the box's insets.
     */
    protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        boolean useHyperlinkColorStates = true;
        VisualTextBox vtb = (VisualTextBox) vsp.getChildAt(0);
        StyledTextBox stb = vtb.getTextBox();
        StyledTextAccumulator styledText = exportStyledTextBox(stb, pdfContext, useHyperlinkColorStates);
        // Empty text exports nothing at all, not even the box's fill or stroke.
        if (styledText.phrase.getChunks().size() == 0) {
            return;
        }
        int fullHeight = vsp.getHeight();
        // The text height is measured with an identity transform with antialiasing and fractional
        // metrics, at the text box's width. The scrollbar counts only if it is visible and that
        // height exceeds the pane's height.
        FontRenderContext dummyContext = new FontRenderContext(new AffineTransform(), true, true);
        float innerHeight = vtb.getTextBox().getHeight(dummyContext, vtb.getWidth());
        boolean showingScrollbar = vsp.isVerticalScrollBarVisible();
        if (showingScrollbar) {
            showingScrollbar = innerHeight > fullHeight;
        }
        Rectangle2D memberBounds = vsp.getBounds();
        Rectangle bounds = computeBounds(memberBounds, vtb.getCanvas().getBounds(), pdfContext.doc.getPageSize());
        // fill the textbox, if applicable
        if (vsp.isBackgroundFillActive() && vsp.getBackgroundFill() != null) {
            Rectangle fillRect = new Rectangle(bounds);
            fillRect.setBackgroundColor(vsp.getBackgroundFill());
            pdfContext.canvas.rectangle(fillRect);
        }
        // stroke, if applicable
        if (vsp.isStrokeActive() && vsp.getStroke() instanceof BasicStroke && vsp.getStrokePaint() instanceof Color) {
            float borderWidth = ((BasicStroke) vsp.getStroke()).getLineWidth();
            // The border rectangle is grown by half the line width on every side. Example: a 2 pt
            // stroke adds 1 pt on each side of bounds.
            Rectangle borderRect = new Rectangle(
                    bounds.getLeft() - borderWidth / 2,
                    bounds.getBottom() - borderWidth / 2,
                    bounds.getRight() + borderWidth / 2,
                    bounds.getTop() + borderWidth / 2);
            borderRect.setBorder(Rectangle.BOX);
            borderRect.setBorderColor((Color) vsp.getStrokePaint());
            borderRect.setBorderWidth(borderWidth);
            pdfContext.canvas.rectangle(borderRect);
        }
        if (showingScrollbar) {
            // warn about links
            Hyperlink[] links = stb.getLinks();
            // Adds the warning once for each link that has a type.
            for (int i = 0; links != null && i < links.length; i++) {
                if (links[i].getType() != Hyperlink.TYPE_NONE) {
                    addWarning("PDFExporter.Warning.LinksInScrollingText");
                }
            }
            // add window for text, and allow scrolling
            TextField text = new TextField(
                    pdfContext.writer,
                    bounds,
                    "text" + vsp.getID());
            // The field's own font size and color come from the first chunk only. The styling of
            // later chunks is carried by the rich value and the appearance stream.
            Chunk chunk = (Chunk) styledText.phrase.getChunks().get(0);
            text.setFontSize(chunk.getFont().getSize());
            text.setTextColor(chunk.getFont().getColor());
            text.setBackgroundColor(null);
            // read-only, multiline, no spell check, rich text
            int options = 37752833;
            text.setOptions(options);
            // The rich value is the StAX markup with line breaks removed and the spaces before
            // tags dropped. Example: "  <p" becomes "<p".
            String s = styledText.inner.toString();
            s = s.replaceAll("\n", "");
            s = s.replaceAll("\r", "");
            s = s.replaceAll(" +<body", "<body");
            s = s.replaceAll(" +<p", "<p");
            s = s.replaceAll(" +<span", "<span");
            s = s.replaceAll(" +</p", "</p");
            s = s.replaceAll(" +</body", "</body");
            // The plain value is the concatenated span text, with no markup and no line breaks.
            text.setText(styledText.xmlstr.toString());
            PdfFormField field = text.getTextField();
            // The rich text goes in the field's RV entry, with the RichText field flag (bit 26).
            field.put(PdfName.RV, new PdfString(s));
            field.setFieldFlags(1 << 25);
            field.setHighlighting(PdfAnnotation.HIGHLIGHT_NONE);
            // The appearance is clipped to the field box, and the column runs down to -20000, so
            // all the text is laid out while the clip hides whatever falls below the box.
            PdfAppearance app = PdfAppearance.createAppearance(pdfContext.writer, bounds.getWidth(), bounds.getHeight());
            app.beginVariableText();
            app.saveState();
            app.rectangle(0, 0, bounds.getWidth(), bounds.getHeight());
            app.clip();
            app.newPath();
            // Two points of padding on the left and top keep the text off the field's edge.
            int padding = 2;
            ColumnText ct = getColumnTextTemplate(
                    app,
                    vtb,
                    styledText.phrase,
                    new Rectangle(padding, -20000, bounds.getWidth(), bounds.getHeight() - padding),
                    innerHeight);
            ct.go();
            app.restoreState();
            app.endVariableText();
            field.setAppearance(PdfName.N, app);
            pdfContext.writer.addAnnotation(field);
        } else {
            // take into account insets
            Insets insets = vtb.getInsets();
            // The insets shrink the frame in canvas units before it is mapped to the page.
            // Example: left and right insets of 4 turn a width of 200 into 192.
            memberBounds.setFrame(
                    memberBounds.getMinX() + insets.left,
                    memberBounds.getMinY() + insets.top,
                    memberBounds.getWidth() - insets.left - insets.right,
                    memberBounds.getHeight() - insets.top - insets.bottom);
            bounds = computeBounds(memberBounds, vtb.getCanvas().getBounds(), pdfContext.doc.getPageSize());
            //						All we want is static text, so write it directly
            ColumnText column = getColumnTextTemplate(pdfContext.canvas, vtb, styledText.phrase, bounds, innerHeight);
            column.go();
        }
    }
    /**
     * Builds a ColumnText for the phrase inside bounds. When the box is taller than the text, a
     * bottom alignment lowers the text by the whole difference and a center alignment by half;
     * example: box 100, text 60 gives an offset of 40 or 20, and any other alignment gives 0.
     */
    private ColumnText getColumnTextTemplate(
            PdfContentByte canvas,
            VisualTextBox vtb,
            Phrase phrase,
            Rectangle bounds,
            float innerHeight) {
        float offset = 0f;
        if (vtb.getHeight() > innerHeight) {
            if (vtb.getVerticalAlignment() == SwingConstants.BOTTOM) {
                offset = vtb.getHeight() - innerHeight;
            } else if (vtb.getVerticalAlignment() == SwingConstants.CENTER) {
                offset = (vtb.getHeight() - innerHeight) / 2;
            }
        }
        // fixed leading factors for the column text
        float leadingMultiplier = 1.39354f;
        float leadingConstant = -1.56723f;
        AttributeSet attr = vtb.getAttributes(0);
        Number fontSize = (Number) attr.getAttribute(BasicElement.FontSize);
        if (fontSize != null) {
            // Only the first character's font size counts here. Example: 12 × 1.39354 / 5 ≈ 3.34,
            // so the top rises by about 3.34. This changes the caller's rectangle itself.
            bounds.setTop(bounds.getTop() + fontSize.floatValue() * leadingMultiplier / 5f);
        }
        ColumnText column = new ColumnText(canvas);
        int alignment = Element.ALIGN_LEFT;
        if (vtb.getAlignment() == StyleConstants.ALIGN_CENTER) {
            alignment = Element.ALIGN_CENTER;
        } else if (vtb.getAlignment() == StyleConstants.ALIGN_RIGHT) {
            alignment = Element.ALIGN_RIGHT;
        }
        // The leading of 18 given here is replaced by the setLeading call on the next line, which
        // uses a fixed part plus a factor of each line's font size.
        column.setSimpleColumn(phrase, bounds.getLeft(), bounds.getBottom(), bounds.getRight(), bounds.getTop() - offset, 18, alignment);
        column.setLeading(leadingConstant, leadingMultiplier);
        return column;
    }
    /**
     * Builds a field appearance clipped to the field box, laying out the phrase from x = 2 with
     * the phrase's own leading and the field's alignment, in the same manner as the
     * scrolling-field appearance.
     */
    private static PdfAppearance getTextAppearance(
            PdfWriter writer,
            TextField tf,
            Phrase phrase)throws IOException, DocumentException {
        Rectangle box = tf.getBox();
        PdfAppearance app = PdfAppearance.createAppearance(writer, box.getWidth(), box.getHeight());
        app.beginVariableText();
        app.saveState();
        app.rectangle(0, 0, box.getWidth(), box.getHeight());
        app.clip();
        app.newPath();
        ColumnText ct = new ColumnText(null);
        ct.setCanvas(app);
        ct.setSimpleColumn(2, -20000, box.getWidth(), box.getHeight());
        ct.setLeading(phrase.getLeading());
        ct.setAlignment(tf.getAlignment());
        ct.setText(phrase);
        ct.go();
        app.restoreState();
        app.endVariableText();
        return app;
    }
    /**
     * Builds the rich text XML and the iText phrase for a styled text box.
     */
    private StyledTextAccumulator exportStyledTextBox(
            StyledTextBox stb,
            PDFExportContext pdfContext,
            boolean useHyperlinkColorStates) throws Exception
    {
        // Spell checking is turned off while the text is read and is turned back on after the last
        // element.
        stb.shouldRunSpellcheck(false);
        stb.getParagraph().collapseDataStructure();
        ParagraphElement elements = (ParagraphElement) stb.getParagraph().getElement();
        String text = stb.getText();
        Integer alignment = new Integer(stb.getAlignment());
        int count = elements.getElementCount();
        // Export html
        StyledTextAccumulator acc = new StyledTextAccumulator();
        acc.xml.writeStartDocument("1.0");
        acc.xml.writeStartElement("body");
        acc.xml.writeDefaultNamespace(NS_DEFAULT);
        acc.xml.writeNamespace(NS_XFA_PREFIX, NS_XFA);
        acc.xml.writeAttribute(NS_XFA, "contentType", "text/html");
        acc.xml.writeAttribute(NS_XFA, "APIVersion", Application.getApplicationName() + ":" + Application.getApplicationVersion());
        acc.xml.writeAttribute(NS_XFA, "spec", "2.0");
        acc.xml.writeStartElement("p");
        // isBeginningOfLine carries over between elements, so a bullet is added only where a line
        // really starts. currentBulletIndex restarts at 1 whenever the bullet type changes.
        boolean isBulletChange = false;
        boolean isBeginningOfLine = true;
        Object currentBulletType = null;
        int currentBulletIndex = 1;
        for (int i = 0; i < count; i++) {
            BasicElement e = (BasicElement) elements.getElement(i);
            SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();
            int startOffset = e.getStartOffset();
            int endOffset = e.getEndOffset();
            // Elements that start beyond the text are skipped, and an end offset past the text is
            // clipped to its length.
            if (startOffset < text.length()) {
                if (endOffset > text.length()) {
                    endOffset = text.length();
                }
                Object bulletType = attributes.getAttribute(BasicElement.BulletType);
                if (bulletType == null) {
                    bulletType = BasicElement.BULLET_TYPE_NONE;
                }
                // Bullet types are compared by reference. A missing type counts as
                // BULLET_TYPE_NONE, so plain text between two lists restarts numbering.
                if (bulletType != currentBulletType) {
                    currentBulletType = bulletType;
                    isBulletChange = true;
                    currentBulletIndex = 1;
                } else {
                    isBulletChange = false;
                }
                String originalChunkText = text.substring(startOffset, endOffset);
                StringBuilder realChunkText = new StringBuilder();
                // A limit of -1 keeps trailing empty strings. Example: "ab\n" splits into "ab" and
                // "", which marks that the element ends with a newline.
                String[] chunkLines = originalChunkText.split("\r?\n", -1);
                // If we have the empty chunk, then we need to start a new paragraph then
                if (chunkLines.length == 0) {
                    acc.xml.writeEndElement();
                    acc.xml.writeStartElement("p");
                }
                for (int j = 0; j < chunkLines.length; j++) {
                    String chunkLine = chunkLines[j];
                    String prefix = "";
                    boolean addBullet = true;
                    boolean endOfLine = false;
                    if (j == 0) {
                        // first line of chunk: a bullet is only added at the beginning of a line
                        if (isBulletChange && !isBeginningOfLine && chunkLine.length() > 0) {
                            prefix = "\n";
                            isBeginningOfLine = true;
                        }
                        addBullet = isBeginningOfLine; // Only need to add a bullet if previous line ends with a newline
                    }
                    // Trace for a numbered element "one\ntwo" at a line start: "one" gets "1. "
                    // and ends its paragraph, and "two" gets "2. " and leaves the line open. A
                    // following element "x" of the same type then gets no bullet.
                    if (j + 1 < chunkLines.length) { // Not the last line of the chunk, we have an internal newline
                        endOfLine = true;
                    }
                    else if (chunkLine.length() == 0) { // last line of chunk is blank, implies a newline
                        addBullet = false;
                        isBeginningOfLine = true;
                    } else { // "a string without a newline at the end
                        addBullet = j > 0 || isBeginningOfLine;
                        isBeginningOfLine = false;
                    }
                    if (addBullet) {
                        if (BasicElement.BULLET_TYPE_PLAIN.equals(currentBulletType)) {
                            prefix = prefix + "\u2022" + " ";							// unicode bullet (dot,circle)
                        } else if (BasicElement.BULLET_TYPE_NUMBER.equals(currentBulletType)) {
                            prefix = prefix + currentBulletIndex + ". ";
                            currentBulletIndex++;
                        }
                    }
                    chunkLine = prefix + chunkLine;
                    acc.xml.writeStartElement("span");
                    // With a null chunk, only the style attribute is written on the span.
                    addChunkAttributes(pdfContext, acc, null, attributes, useHyperlinkColorStates, true, stb.getAlignment());
                    acc.xml.writeCharacters(chunkLine);
                    // xmlstr receives the line text without newlines, while realChunkText also
                    // keeps the internal newlines for the Chunk.
                    acc.xmlstr.append(chunkLine);
                    realChunkText.append(chunkLine);
                    if (endOfLine) {
                        realChunkText.append("\n");
                    }
                    acc.xml.writeEndElement();
                    // Finish the current paragraph and start a new paragraph
                    if (endOfLine) {
                        acc.xml.writeEndElement();
                        acc.xml.writeStartElement("p");
                    }
                }
                // Create the Chunk, and set the attributes after the fact
                Chunk c = new Chunk(realChunkText.toString());
                // The same attributes are applied to the Chunk for font, rise, underline and
                // action, this time with no style written to the XML.
                addChunkAttributes(pdfContext, acc, c, attributes, useHyperlinkColorStates, false, stb.getAlignment());
                Hyperlink link = (Hyperlink) e.getAttribute(BasicElement.Hyperlink);
                // File links get an annotation with no rectangle and an empty 1 × 1 appearance.
                // The chunk carries it, so iText places it where that text lands on the page.
                PdfAnnotation annotation = getAnnotation(pdfContext, link, null);
                if (annotation != null) {
                    // dummy 1x1 appearance
                    PdfTemplate appearance = PdfTemplate.createTemplate(pdfContext.writer, 1, 1);
                    annotation.setAppearance(PdfName.N, appearance);
                    c.setAnnotation(annotation);
                }
                acc.phrase.add(c);
            }
        }
        stb.shouldRunSpellcheck(true);
        // close <p> and <body> and doc
        acc.xml.writeEndElement();
        acc.xml.writeEndElement();
        acc.xml.writeEndDocument();
        acc.xml.close();
        return acc;
    }
    /**
     * Serves two callers: with a chunk, it sets the chunk's font, text rise, underline and action;
     * with addStyle, it writes a CSS style attribute. That attribute must be written right after
     * writeStartElement, since StAX accepts attributes only before any content.
     */
    private void addChunkAttributes(
            PDFExportContext pdfContext,
            StyledTextAccumulator acc,
            Chunk chunk,
            SimpleAttributeSet attributes,
            boolean useHyperlinkColorStates,
            boolean addStyle,
            int alignment)
            throws IOException, Exception {
        Font javaFont = BasicElement.getFont(attributes);
        float sizeMultiplier = 1;
        float dyFraction = 0; // Default offset is zero
        Object obj = attributes.getAttribute(BasicElement.Subscript);
        if (Boolean.TRUE.equals(obj)) {
            sizeMultiplier = BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
            dyFraction = -BasicElement.SUBSCRIPT_DY_FRACTION;
        }
        // Superscript is checked after subscript, so it wins when both are set.
        obj = attributes.getAttribute(BasicElement.Superscript);
        if (Boolean.TRUE.equals(obj)) {
            sizeMultiplier = BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
            dyFraction = -BasicElement.SUPERSCRIPT_DY_FRACTION;
        }
        int fontSize = 12; // Default font size is 12
        obj = attributes.getAttribute(BasicElement.FontSize);
        if (obj != null) {
            // The size is scaled and rounded to a whole point. Example: 10.6 at a multiplier of 1
            // gives (int) 11.1 = 11. Without a size attribute, the default of 12 is used unscaled.
            fontSize = (int) (((Number) obj).floatValue() * sizeMultiplier + .5f); // scaled by sizeMultiplier and rounded
        }
        if (chunk != null && dyFraction != 0) {
            // The rise is proportional to the scaled size and is applied only when sub- or
            // superscript set a fraction.
            chunk.setTextRise(fontSize * dyFraction);
        }
        boolean bold = false;
        obj = attributes.getAttribute(BasicElement.Bold);
        if (obj != null) {
            if (((Boolean) obj).booleanValue()) {
                bold = true;
            }
        }
        boolean italic = false;
        obj = attributes.getAttribute(BasicElement.Italic);
        if (obj != null) {
            if (((Boolean) obj).booleanValue()) {
                italic = true;
            }
        }
        Color foregroundColor = Color.black;
        obj = attributes.getAttribute(BasicElement.Foreground);
        if (obj instanceof Color) {
            foregroundColor = (Color) obj;
        }
        boolean underline = false;
        obj = attributes.getAttribute(BasicElement.Underline);
        if (obj != null) {
            if (((Boolean) obj).booleanValue()) {
                underline = true;
            }
        }
        // The font is chosen in three steps: the family with Identity-H encoding, embedded; then
        // with CP1252, not embedded; then iText's default base font. Errors are logged and never
        // thrown, so text always gets some font.
        com.lowagie.text.Font pdfFont = null;
        try {
            pdfFont = FontFactory.getFont(javaFont.getFamily(), BaseFont.IDENTITY_H, true);
        } catch (Exception ex) {
            ErrorManager.println(ex);
            pdfFont = null;
        }
        if (pdfFont == null) {
            try {
                pdfFont = FontFactory.getFont(javaFont.getFamily(), BaseFont.CP1252, false);
            } catch (Exception ex) {
                ErrorManager.println(ex);
                pdfFont = null;
            }
        }
        if (pdfFont == null) {
            pdfFont = new com.lowagie.text.Font(BaseFont.createFont());
        }
        float pdfFontSize = fontSize;
        int pdfStyle = 0;
        if (bold) {
            // The AWT style constants are used as iText style bits; both libraries give BOLD the
            // value 1 and ITALIC the value 2.
            pdfStyle |= Font.BOLD;
        }
        if (italic) {
            pdfStyle |= Font.ITALIC;
        }
        Color pdfColor = foregroundColor;
        Hyperlink link = (Hyperlink) attributes.getAttribute(BasicElement.Hyperlink);
        if (link != null && link.isDelayActive()) {
            addWarning("PDFExporter.Warning.LinkDelays");
        }
        // For links that have a type, the chunk color becomes the link's color, or blue when the
        // link has none, and the link's underline setting is added.
        if (useHyperlinkColorStates && link != null && link.getType() != Hyperlink.TYPE_NONE) {
            if (link.isUnderline()) {
                underline = true;
            }
            if (link.getColor() != null) {
                pdfColor = link.getColor();
            } else {
                pdfColor = Color.blue;
            }
        }
        PdfAction action = getAction(pdfContext, link);
        if (chunk != null && action != null) {
            chunk.setAction(action);
        }
        pdfFont.setColor(pdfColor);
        pdfFont.setSize(pdfFontSize);
        pdfFont.setStyle(pdfStyle);
        if (chunk != null) {
            chunk.setFont(pdfFont);
            if (underline) {
                chunk.setUnderline(pdfColor, 0, 1 / 24f, 0, -1 / 10f, 0);
            }
        }
        String style = "";
        // The size is written from a float, so 12 appears as "12.0pt".
        style = style + "font-size:" + pdfFontSize + "pt;";
        if (bold) {
            style = style + "font-weight:bold;";
        }
        if (italic) {
            style = style + "font-style:italic;";
        }
        style = style + "font-family:" + pdfFont.getFamilyname() + ";";
        style = style + "color:#" + MiscAWT.RGBtoHex(foregroundColor) + ";";
        if (underline) {
            style = style + "text-decoration:underline;";
        }
        if (alignment == StyleConstants.ALIGN_CENTER) {
            style = style + "text-align:center;";
        } else if (alignment == StyleConstants.ALIGN_RIGHT) {
            style = style + "text-align:right;";
        }
        if (style.endsWith(" ")) {
            style = style.substring(0, style.length() - 1);
        }
        if (addStyle) {
            acc.xml.writeAttribute("style", style);
        }
    }
    /**
     * One uniform scale, the smaller of the two ratios, keeps the aspect ratio, and y is flipped
     * against the page height. Example: canvas 800 × 600 and page 612 × 792 give scale 0.765; the
     * box (100, 50, 200 × 100) maps to llx 76.5, lly 677.25, urx 229.5, ury 753.75, anchored
     * top-left.
     */
    private Rectangle computeBounds(Rectangle2D objectBounds, Rectangle2D canvasBounds, Rectangle pdfBounds) {
        double xscale = pdfBounds.getWidth() / canvasBounds.getWidth();
        double yscale = pdfBounds.getHeight() / canvasBounds.getHeight();
        double scale = Math.min(xscale, yscale);
        double llx = objectBounds.getMinX() * scale;
        double lly = pdfBounds.getHeight() - objectBounds.getMaxY() * scale;
        double urx = objectBounds.getMaxX() * scale;
        double ury = pdfBounds.getHeight() - objectBounds.getY() * scale;
        return new Rectangle((float) llx, (float) lly, (float) urx, (float) ury);
    }
    /**
     * A null image gives a null appearance. The opacity is rounded down to 1/255 steps: alpha 0.5
     * gives 127/255 ≈ 0.498. The image is drawn at its own size at the origin.
     */
    private PdfAppearance createAppearance(Image bi, float alpha, PDFExportContext pdfContext) throws IOException, DocumentException {
        if (bi == null) {
            return null;
        }
        PdfAppearance appearance = pdfContext.canvas.createAppearance(bi.getWidth(), bi.getHeight());
        int x = 0;
        int y = 0;
        PdfGState gState = new PdfGState();
        gState.setFillOpacity((int) (255f * alpha) / 255f);
        appearance.setGState(gState);
        appearance.addImage(bi, bi.getWidth(), 0, 0, bi.getHeight(), x, y);
        return appearance;
    }
    /**
     * Draws a box with a black 1 pt border, embeds each episode's file as a document attachment,
     * and collects every episode's text with a blank line after it. A read-only field then shows
     * that text, and clicking it runs a script asking the viewer to show its attachments panel.
     */
    protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        Rectangle bounds = computeBounds(netcast.getBounds(), netcast.getCanvas().getBounds(), pdfContext.doc.getPageSize());
        // fill the textbox, if applicable
        if (netcast.isBackgroundFillActive()) {
            bounds.setBackgroundColor(netcast.getBackgroundFill());
        }
        bounds.setBorderColor(Color.BLACK);
        bounds.setBorderWidth(1);
        bounds.setBorder(Rectangle.BOX);
        pdfContext.canvas.rectangle(bounds);
        DocumentNode[] episodes = netcast.getChannel().getChildArray();
        Phrase p = new Phrase();
        for (int i = 0; i < episodes.length; i++) {
            VisualNetcastEpisode episode = (VisualNetcastEpisode) episodes[i];
            PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext, episode.getFile(), episode.getOriginalFileName());
            pdfContext.writer.addFileAttachment(fs);
            StyledTextBox stb = episode.getTextBox();
            // Episode text is exported without link colors, so linked words keep their own
            // foreground color.
            StyledTextAccumulator acc = exportStyledTextBox(stb, pdfContext, false);
            p.add(acc.phrase);
            p.add(new Chunk("\n", acc.phrase.getFont()));
            p.add(new Chunk("\n", acc.phrase.getFont()));
        }
        // With no episodes, only the bordered box is drawn and no field or warning is added.
        if (p.getChunks().size() > 0) {
            TextField text = new TextField(
                    pdfContext.writer,
                    bounds,
                    "netcast" + netcast.getID());
            // The field takes its base font, size and color from the first chunk, and its value is
            // the phrase's plain content without styling.
            Chunk chunk = (Chunk) p.getChunks().get(0);
            text.setFont(chunk.getFont().getBaseFont());
            text.setFontSize(chunk.getFont().getSize());
            text.setTextColor(chunk.getFont().getColor());
            text.setBackgroundColor(null);
            // read-only, multiline, no spell check, rich text
            int options = 37752833;
            text.setOptions(options);
            text.setText(p.getContent());
            PdfFormField field = text.getTextField();
            field.setHighlighting(PdfAnnotation.HIGHLIGHT_NONE);
            field.setAction(PdfAction.javaScript("app.execMenuItem('ShowHideFileAttachment');", pdfContext.writer));
            pdfContext.writer.addAnnotation(field);
            addWarning("Exporter.Warning.PodcastNoRSS");
        }
    }
    /**
     * Drawing order: the outer rectangle with its fill and stroke, then every cell background,
     * then every cell border, and last the cell contents. Borders come after all fills, so a later
     * cell's fill cannot cover an earlier cell's border.
     */
    protected void exportTable(VisualTable table, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        Rectangle2D canvasBounds = table.getCanvas().getBounds();
        Rectangle pageBounds = pdfContext.doc.getPageSize();
        Rectangle tableBounds = computeBounds(table.getBounds(), canvasBounds, pageBounds);
        if (table.isFillActive()) {
            tableBounds.setBackgroundColor((Color) table.getFill());
        }
        if (table.isStrokeActive()) {
            tableBounds.setBorderColor(((Color) table.getStrokePaint()));
            tableBounds.setBorderWidth(table.getStrokeWidth(table.getStroke()));
            tableBounds.setBorder(Rectangle.BOX);
        }
        pdfContext.canvas.rectangle(tableBounds);
        for (int i = 0; i < table.getChildCount(); i++) {
            VisualMember cellMember = ((VisualMember) table.getChildAt(i));
            // Only cells with a "cell background" value get a filled rectangle; fill and stroke
            // paints are cast to Color.
            Color cellColor = (Color) cellMember.getValue("cell background");
            if (cellColor != null) {
                Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, true);
                Rectangle pdfCellBounds = computeBounds(cellBounds, canvasBounds, pageBounds);
                pdfCellBounds.setBackgroundColor(cellColor);
                pdfContext.canvas.rectangle(pdfCellBounds);
            }
        }
        if (table.isStrokeActive()) {
            for (int i = 0; i < table.getChildCount(); i++) {
                VisualMember cellMember = ((VisualMember) table.getChildAt(i));
                Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, true);
                Rectangle pdfCellBounds = computeBounds(cellBounds, canvasBounds, pageBounds);
                pdfCellBounds.setBorderColor(((Color) table.getStrokePaint()));
                pdfCellBounds.setBorderWidth(table.getStrokeWidth(table.getStroke()));
                pdfCellBounds.setBorder(Rectangle.BOX);
                pdfContext.canvas.rectangle(pdfCellBounds);
            }
        }
        for (int i = 0; i < table.getChildCount(); i++) {
            export((VisualMember) table.getChildAt(i), context);
        }
    }
    protected void exportSWFMember(VisualSWFMember swfMember, ExportContext context) throws Exception {
        // SWF members always autoplay, and their source file is embedded.
        exportScreenMember(swfMember, swfMember.getSourceFile(), true, context);
    }
    // points to a URL, not a file
    protected void exportWebBrowserMember(VisualWebBrowserMember yt, ExportContext context) throws Exception {
        PDFExportContext pdfContext = (PDFExportContext) context;
        String url = yt.getSWFURL();
        // The file specification refers to the URL instead of embedding data, and the MIME type is
        // the one for "swf".
        PdfFileSpecification fs = PdfFileSpecification.url(pdfContext.writer, url);
        exportScreenMember(yt, fs, MimeTypes.getMimeTypeForFileType("swf"), true, context);
    }

    public static class PDFExportContext extends ExportContext {
        public Document doc;
        public PdfWriter writer;
        public PdfContentByte canvas;
        public VisualCanvas[] canvases;
        /**
         * Scale factor for rendering members to pixels. At 1, each canvas unit is one pixel, and
         * higher values give sharper images at the same page size.
         */
        public int magnification = 1;
        public FeedbackMonitor monitor;
        /**
         * Set by exportCanvas to the page being exported. Link resolution and the overlap tests
         * read it.
         */
        public VisualCanvas current;
        public VisualCanvas background;
        public VisualCanvas foreground;
        public int memberCount = 0;
        /**
         * Maps a file's absolute path to its PdfFileSpecification, so each file is embedded only
         * once per document.
         */
        public Map embeddedFiles = new HashMap();
        // bookkeeping for unique resources
        protected ZipResourceManager uniqueImageRM = new ZipResourceManager();
        /**
         * Maps a key from uniqueImageRM to the iText Image made for those pixels.
         */
        protected Map uniqueImages = new HashMap();
        public PDFExportContext(
                Document doc,
                PdfWriter writer,
                int magnification,
                FeedbackMonitor monitor,
                VisualCanvas background,
                VisualCanvas foreground,
                VisualCanvas[] canvases) {
            this.doc = doc;
            this.writer = writer;
            this.magnification = magnification;
            this.monitor = monitor;
            this.canvases = canvases;
            this.background = background;
            this.foreground = foreground;
        }
        /**
         * Finds the page by identity and returns its 0-based position. Throws
         * IllegalArgumentException when the canvas is not among the exported pages.
         */
        public int getPageIndex(VisualCanvas canvas) {
            for (int i = 0; i < canvases.length; i++) {
                if (canvases[i] == canvas) {
                    return i;
                }
            }
            throw new IllegalArgumentException("the page \"" + canvas.getName() + "\" was not found");
        }
    }
    /**
     * Holds the three outputs of exportStyledTextBox. xml writes into inner, while xmlstr and
     * phrase are filled directly by that method.
     */
    private static class StyledTextAccumulator {
        Phrase phrase = new Phrase();
        StringWriter inner = new StringWriter();
        XMLStreamWriter xml = StaxFactory.getStreamWriter(inner, "UTF-8");
        StringBuilder xmlstr = new StringBuilder();

        /**
         * The xml field's initializer can throw XMLStreamException, so Java requires the
         * constructor to declare it.
         */
        public StyledTextAccumulator() throws XMLStreamException {}
    }
}
