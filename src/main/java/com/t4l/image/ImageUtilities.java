package com.t4l.image;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.svg.SVGRasterizer;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.util.Strings;
import com.t4l.util.jni.LinuxJNI;
import com.t4l.util.jni.WinJNI;
import com.t4l.visual.VisualDocumentRenderer;
import com.t4l.xml.XMLZipInputStream;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;

import sun.awt.shell.ShellFolder;

/**
 * Contains some added functionality for working with images.
 */
public class ImageUtilities {
    public static Dimension maximumSize = new Dimension(2048, 1536);
    protected static String[] readableTypes = new String[0];
    /**
     * Keeps track of the image-type/toolkit map.
     */
    private static Map readingMap = new Hashtable();
    private static Vector allToolkits = new Vector();
    private static boolean initialized = false;
    /**
     * Stores a map of all the suffix converions, for example:
     * 	a suffix of "tiff" will map to "tif".
     */
    private static Map suffixMap = new Hashtable();
    static {
        // keep imageOutput in sync with the debugger's
        // image output mask
        Debugger.addStaticChangeListener(new ChangeListener() {

            // Runs whenever the debugger's masks change; imageOutput switches on the extra logging
            // in this class.
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
            }
        });
        // qualityHints and previewHints are declared further down without initializers, so these
        // assignments stand. Static initializers run in textual order, and an initializer added at
        // those declarations would overwrite them.
        qualityHints = getRenderingHints(true);
        previewHints = getRenderingHints(false);
    }
    // maps the type of a compatible test image to the
    // transparency it was created with
    protected static Hashtable compatibleImageTable;
    /**
     * The filename filter used for image file filtering.
     */
    private static FilenameFilter imageFilenameFilter;
    /**
     * The media tracker used to wait for images that could not
     * be converted any other way.
     */
    private static MediaTracker mediaTracker = new MediaTracker(new Canvas());
    /**
     * Holds the fileview object used to get file icons on the Mac.
     */
    static FileView fileView = null;
    static FileSystemView fileSystemView = null;
    static Object synchlock = new Object();
    static ImageFactory imageFactory = new ImageFactory();
    /**
     * This initializer runs after the static block above, so imageOutput starts false until the
     * debugger listener next fires.
     */
    private static boolean imageOutput = false;
    /**
     * Set by initialize(); null before it runs.
     */
    static GraphicsConfiguration gc;

    /**
     * This method should be called before trying
     * to accept, read or write images so that it can
     * properly setup everything for the other methods
     * called later.  It is perfectly okay to call this method
     * multiple times and only the first time will do anything
     * and the later calls will return very quickly.
     */
    public static synchronized void initialize(boolean includeQuickTime) {
        if (initialized) {
            return;
        }

        // map jpeg to jpg since the toolkits use
        // the jpg suffix
        suffixMap.put("jpeg", "jpg");
        // The PICT aliases exist only on a Mac, matching the pct reading entry below, which is
        // also Mac-only.
        if (OSTricks.usingMac) {
            suffixMap.put("pict", "pct");
            suffixMap.put("pic", "pct");
        }

        // the toolkits use the "tif" suffix
        suffixMap.put("tiff", "tif");
        // alternate suffixes that map onto the
        // standard formats
        suffixMap.put("jpgf", "jpg");
        suffixMap.put("bmpf", "bmp");
        suffixMap.put("pngf", "png");

        try {
            System.out.println("Image Utilities starting init");
            SplashScreen.setDisplayText(Strings.Get("ImageUtilities.InitializingImageToolkits"));

            long startTime = System.currentTimeMillis();
            // toolkits for each suffix, listed in the
            // order they are tried
            readingMap.put("jpg", new String[]{
                "com.t4l.image.ImageIOToolkit",
                "com.t4l.image.JpegImageToolkit",
                "com.t4l.image.BasicJavaImageToolkit",
                "com.t4l.image.QTImageToolkit"
            });
            readingMap.put("png", new String[]{
                "com.t4l.image.BasicJavaImageToolkit",
                "com.t4l.image.ImageIOToolkit",
                "com.t4l.image.QTImageToolkit"
            });
            readingMap.put("bmp", new String[]{
                "com.t4l.image.ImageIOToolkit",
                "com.t4l.image.JimiImageToolkit",
                "com.t4l.image.QTImageToolkit"
            });
            readingMap.put("gif", new String[]{
                "com.t4l.image.BasicJavaImageToolkit",
                "com.t4l.image.QTImageToolkit"
            });
            if (OSTricks.usingMac) {
                readingMap.put("pct", new String[]{
                    "com.t4l.image.JimiImageToolkit",
                    "com.t4l.image.QTImageToolkit"
                });
            }
            readingMap.put("psd", new String[]{
                "com.t4l.image.QTImageToolkit"
            });
            readingMap.put("xpm", new String[]{
                "com.t4l.image.JimiImageToolkit"
            });
            readingMap.put("xbm", new String[]{
                "com.t4l.image.JimiImageToolkit"
            });
            // only add the SVG image toolkit in the case that
            // its a working rasterizer
            if (SVGImageToolkit.RASTERIZE_OK) {
                readingMap.put("svg", new String[]{
                    "com.t4l.image.SVGImageToolkit"
                });
            }
            // tif gets at most one toolkit. On a Mac where QuickTime works and is requested it
            // gets QuickTime; otherwise the Tiff toolkit on Java newer than 1.3; otherwise
            // QuickTime only when requested. Failing all three, tif has no entry.
            if (OSTricks.usingMac && QTMiddleMan.isQTJavaWorking() && includeQuickTime) {
                readingMap.put("tif", new String[]{
                    "com.t4l.image.QTImageToolkit"
                });
            } else {
                if (SystemConfiguration.getJavaVersion() > 1.3f) {
                    readingMap.put("tif", new String[]{
                        "com.t4l.image.TiffImageToolkit"
                    });
                } else {
                    if (includeQuickTime) {
                        readingMap.put("tif", new String[]{
                            "com.t4l.image.QTImageToolkit"
                        });
                    }
                }
            }

            // above stuff is simple:
            //		<suffix>=><toolkit>[,<toolkit>]...
            // this block of code will replace the class names
            // with toolkit instances and consolidate
            // all references of the same class to the
            // same object.

            Hashtable toolkitInstances = new Hashtable();
            // Keys are copied first because the loop below replaces or removes readingMap entries
            // while walking them.
            Iterator iterator = readingMap.keySet().iterator();
            Vector keys = new Vector();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            // iterator is not reliable across updates
            // so we'll just use vectors and change the values
            // separately
            for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
                String key = (String) keys.get(keyIndex);
                Object value = readingMap.get(key);
                // Only values still holding class names are converted; a key already rewritten is
                // left alone.
                if (value instanceof String[]) {
                    Vector toolkitList = new Vector();
                    String[] names = (String[]) value;
                    for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
                        // Instances are shared by class name. A toolkit listed under several
                        // suffixes is constructed once and appears in allToolkits once, in
                        // first-construction order.
                        ImageToolkit toolkit = (ImageToolkit) toolkitInstances.get(names[nameIndex]);
                        // Left empty when construction fails, so a missing toolkit never matches
                        // the suffix and is dropped from the list.
                        String[] readableTypes = new String[0];
                        if (toolkit == null) {
                            try {
                                Class classObject = Class.forName(names[nameIndex]);
                                Constructor constructor = classObject.getDeclaredConstructor(new Class[0]);
                                toolkit = (ImageToolkit) constructor.newInstance(new Object[0]);
                                toolkitInstances.put(names[nameIndex], toolkit);
                                allToolkits.add(toolkit);
                            } catch (Throwable t) {
                                ErrorManager.printOnce("The toolkit \"" + names[nameIndex] + "\" could not be constructed.");
                            }
                        }
                        if (toolkit != null) {
                            readableTypes = toolkit.getReadableFileTypes();
                        }
                        // also, if this toolkit doesn't say
                        // it can read this type, don't stick
                        // it on the list
                        // case-insensitive check
                        boolean hit = false;
                        for (int typeIndex = 0; typeIndex < readableTypes.length; typeIndex++) {
                            if (readableTypes[typeIndex].equalsIgnoreCase(key)) {
                                hit = true;
                            }
                        }
                        if (hit) {
                            toolkitList.add(toolkit);
                        }
                    }
                    // After this pass each remaining value is a non-empty ImageToolkit[] in the
                    // listed try order. A suffix with no usable toolkit is removed, so
                    // supportsReadingFileType() reports it unreadable.
                    if (toolkitList.size() > 0) {
                        readingMap.put(key, (ImageToolkit[]) toolkitList.toArray(new ImageToolkit[toolkitList.size()]));
                    } else {
                        readingMap.remove(key);
                    }
                }
            }
            SplashScreen.setDisplayText("");
            if (Debugger.isDebugging()) {
                System.err.println("Toolkits Initialized (" + (System.currentTimeMillis() - startTime) + " ms)");
            }

            // do the compatable image checkout test
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();

            // Maps the image type the screen returns for each transparency to that transparency.
            // If two transparencies yield the same type the later put wins, so BITMASK overrides
            // OPAQUE and OPAQUE overrides TRANSLUCENT.
            compatibleImageTable = new Hashtable();
            BufferedImage test = gc.createCompatibleImage(16, 16, Transparency.TRANSLUCENT);
            compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.TRANSLUCENT));
            // The 16x16 test images are checked into the factory, so later checkouts of that size
            // and type can reuse them.
            ImageUtilities.checkinImage(test);
            test = gc.createCompatibleImage(16, 16, Transparency.OPAQUE);
            compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.OPAQUE));
            ImageUtilities.checkinImage(test);
            test = gc.createCompatibleImage(16, 16, Transparency.BITMASK);
            compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.BITMASK));
            ImageUtilities.checkinImage(test);

            //Trigger the expensive filechooser initialization now.
            Runnable runnable = new Runnable() {

                public void run() {
                    long t = System.currentTimeMillis();
                    if (OSTricks.getOS() == OSTricks.WIN_VISTA && Debugger.isDebugging()) {
                        Thread.dumpStack();
                    }
                    try {
                        if (Debugger.isDebugging()) {
                            System.out.println("FileChooser fsv: " + (System.currentTimeMillis() - t));
                        }
                        t = System.currentTimeMillis();
                        new JFileChooser();
                    } catch (Throwable e) {
                        ErrorManager.println(e);
                    }
                    long fc = System.currentTimeMillis() - t;
                    System.out.println("FileChooser: " + fc + " ms");
                }
            };

            // On a Mac the warm-up chooser is queued straight onto the event thread. Elsewhere it
            // is queued only after the desktop preload below.
            if(OSTricks.usingMac){
                 SwingUtilities.invokeLater(runnable);
            }else{
                boolean runFixes = true;
                if (OSTricks.usingVistaOrLater) {
                    try {
                        Class chooserClass;

                        chooserClass = Class.forName("com.t4l.io.VistaFileChooser");
                        chooserClass.newInstance();
                        // When the Vista chooser class loads, neither the preload nor the
                        // JFileChooser warm-up runs.
                        runFixes = false;

                    } catch (Throwable t) {
                        runFixes = true;
                        if (Debugger.isDebugging()) {
                            ErrorManager.println(t);
                        }
                    }
                }

                if (runFixes) {
                    // preload the shell folders of the desktop before
                    // the file chooser is first created
                    Runnable chooserFix = new Runnable() {

                        public void run() {
                            long t = System.currentTimeMillis();
                            try {
                                File file = new File(SystemConfiguration.desktop);
                                if (file.isDirectory()) {
                                    File[] flist = file.listFiles();
                                    // Any failure in the preload, including a null listing, is
                                    // swallowed by the catch below, so the warm-up is still
                                    // queued.
                                    for (int index = 0; index < flist.length; index++) {
                                        ShellFolder shellFolder = null;
                                        shellFolder = ShellFolder.getShellFolder(flist[index]);
                                        if (shellFolder.isDirectory()) {
                                            shellFolder.listFiles();
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                            }
                            System.out.println("FileChooser Initializer: " + (System.currentTimeMillis() - t) + "ms");
                            try {
                                // The JFileChooser itself is still built on the event thread; only
                                // the shell folder listing runs on this background thread.
                                SwingUtilities.invokeLater(runnable);
                            } catch (Exception e) {
                            }
                        }
                    };
                    new Thread(chooserFix, "FileChooser Initializer").start();
                }

            }
        } catch (Throwable t) {
            ErrorManager.println(t);
        } finally {
            // Set even when a step above threw, so setup is attempted only once. Later calls
            // return at once and use whatever suffix and toolkit maps were built before the
            // failure.
            initialized = true;
        }
    }

    public static void writeBMP(BufferedImage bi, OutputStream out) throws IOException {
        writeBMP(bi, out, null);
    }

    /**
     * Write an image into a stream as a Windows bitmap.
     */
    public static void writeBMP(BufferedImage bi, OutputStream out, Map settings) throws IOException {
        // Java 1.5 and later writes BMP through ImageIO; older runtimes use Jimi.
        if (SystemConfiguration.getJavaVersion() >= 1.5f) {
            // Gotta use ImageIO
            ImageIOToolkit.instance.writeImage(bi, out, "bmp", settings, null);
        } else {
            JimiImageToolkit.instance.writeImage(bi, out, "bmp", settings, null);
        }
    }

    public static void writeGIF(BufferedImage bi, OutputStream out) throws IOException {
        writeGIF(bi, out, null);
    }

    public static void writeGIF(BufferedImage bi, OutputStream out, Map settings) throws IOException {
        GifImageToolkit.instance.writeImage(bi, out, "gif", settings, null);
    }

    public static void writeJPEG(BufferedImage bi, OutputStream out) throws IOException {
        writeJPEG(bi, out, null);
    }

    /**
     * Write an image into a stream as a JPEG.
     */
    public static void writeJPEG(BufferedImage bi, OutputStream out, Map settings) throws IOException {
        ImageIOToolkit.instance.writeImage(bi, out, "jpg", settings, null);
    }

    public static void writePNG(BufferedImage bi, OutputStream out) throws IOException {
        writePNG(bi, out, null);
    }

    public static void writePNG(BufferedImage bi, OutputStream out, Map settings) throws IOException {
        PngImageToolkit.instance.writeImage(bi, out, "png", settings);
    }

    public static void writeBMP(BufferedImage bi, File dest) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            writeBMP(bi, out);
        } finally {
            // If opening the file failed, out is null and close() throws here. That is swallowed,
            // so the open failure is what reaches the caller. Errors from close itself are never
            // reported.
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Write an image into a file as a JPEG.
     *
     */
    public static void writeJPEG(BufferedImage bi, File dest) throws IOException {
        writeJPEG(bi, dest, null);
    }

    /**
     * Write an image into a file as a JPEG.
     *
     */
    public static void writeJPEG(BufferedImage bi, File dest, Map settings) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            writeJPEG(bi, out, settings);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void writePNG(BufferedImage bi, File dest) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            writePNG(bi, out);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void writeGIF(BufferedImage bi, File dest) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            writeGIF(bi, out);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The file is created or truncated before encoding, so a write that throws partway can leave
     * partial data behind.
     */
    public static void writeImage(BufferedImage bi, File file, String suffix, Map settings) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writeImage(bi, out, suffix, settings);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void writeImage(Paintable paintable, File file, String suffix, Map settings) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writeImage(paintable, out, suffix, settings);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Indicates whether writeImage() can write the given
     * suffix properly
     */
    public static boolean supportsWritingFileType(String suffix) {
        suffix = suffix.toLowerCase();
        if (suffix.equals("jpeg") ||
            suffix.equals("jpg")) {
            return true;
        }
        if (suffix.equals("tiff") ||
            suffix.equals("tif")) {
            return true;
        }
        if (suffix.equals("bmp") ||
            suffix.equals("gif")) {
            return true;
        }
        if (suffix.equals("png") || suffix.equals("svg")) {
            return true;
        }
        if (suffix.equals("pict") ||
            suffix.equals("pct")) {
            return true;
        }
        return false;
    }

    /**
     * This method will write out an image to a given stream given the
     * correct suffix and settings map to the appropriate image writing
     * toolkit that handles it.  Supported suffixes are limited to the
     * ones accepted by supportsWritingFileType(); for any other suffix
     * nothing is written.
     *
     */
    public static void writeImage(Paintable p, OutputStream out, String suffix, Map settings) throws IOException {
        // A BufferedImagePaintable is written as its own image. No white background is painted
        // behind it, and the Transparent Background setting has no effect here.
        if (p instanceof BufferedImagePaintable) {
            BufferedImage bi = ((BufferedImagePaintable) p).getBufferedImage();
            writeImage(bi, out, suffix, settings);
        } else {
            // create an ARGB image and paint everything
            // to it, even the background.
            BufferedImage bi = checkoutImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = bi.createGraphics();

            // Defaults to false, so unless the settings say otherwise the canvas is painted white
            // before the paintable.
            boolean trans = ImageToolkit.getBoolean(settings,
                "Transparent Background", false);

            //If the Trans Background flag is checked don't draw color on BG
            if(!trans){
                g.setColor(Color.white);
                g.fillRect(0,0,bi.getWidth(),bi.getHeight());
            }


            p.paint(g,true);
            g.dispose();
            writeImage(bi, out, suffix, settings);
            // The scratch image goes back to the factory only after a write that did not throw; bi
            // must not be used after this.
            checkinImage(bi);
        }
    }

    /**
     * This method will write out an image to a given stream given the
     * correct suffix and settings map to the appropriate image writing
     * toolkit that handles it.  Supported suffixes are limited to the
     * ones accepted by supportsWritingFileType(); for any other suffix
     * nothing is written.
     *
     */
    public static void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings) throws IOException {

        // Suffix matching ignores case. Any suffix not handled below writes nothing and throws
        // nothing, and a null suffix throws NullPointerException.
        if (suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("jpg")) {
            writeJPEG(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("bmp")) {
            writeBMP(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("gif")) {
            writeGIF(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("png")) {
            writePNG(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("svg")) {
            try {
                SVGImageToolkit svg = new SVGImageToolkit();
                svg.writeImage(bi,out,"svg",settings,null);
            } catch (ClassNotFoundException e) {
                // Rethrown unchecked with the original as its cause, so callers see a
                // RuntimeException, not a checked exception.
                RuntimeException wrapped = new RuntimeException();
                wrapped.initCause(e);
                throw wrapped;
            }
        } else if (suffix.equalsIgnoreCase("pict") ||
            suffix.equalsIgnoreCase("pct")) {
            // On a Mac, QuickTime is tried by reflection. If it cannot be loaded or built, Jimi
            // writes the PICT.
            ImageToolkit t = null;
            if (OSTricks.usingMac) {
                try {
                    // loaded by name because the class
                    // may not be available
                    Class classObject = Class.forName("com.t4l.image.QTImageToolkit");
                    Constructor constructor = classObject.getDeclaredConstructor(new Class[0]);
                    t = (ImageToolkit) constructor.newInstance(new Object[0]);
                } catch (Throwable ignored) {
                }
            }
            if (t == null) {
                t = new JimiImageToolkit();
            }
            t.writeImage(bi, out, "pct", settings, null);
        } else if (suffix.equalsIgnoreCase("tif") || suffix.equalsIgnoreCase("tiff")) {
            // the QuickTime toolkit may not be available,
            // so fall back on the Tiff toolkit
            ImageToolkit t = null;
            if (OSTricks.usingMac) {
                try {
                    Class classObject = Class.forName("com.t4l.image.QTTiffImageToolkit");
                    Constructor constructor = classObject.getDeclaredConstructor(new Class[0]);
                    t = (ImageToolkit) constructor.newInstance(new Object[0]);
                } catch (Throwable ignored) {
                }
            }
            if (t == null) {
                t = new TiffImageToolkit();
            }
            t.writeImage(bi, out, "tif", settings, null);
        }
    }

    /**
     * Check whether the given toolkit has the ability to read this
     * particular file type.
     *
     */
    public static boolean supportsReadingFileType(ImageToolkit toolkit, String type) {
        // Unlike the single-argument version, this does not apply suffixMap aliases: "jpeg"
        // matches only if the toolkit lists "jpeg" itself.
        if (type == null || type.length() == 0) {
            return false;
        }
        type = type.toLowerCase();
        String[] types = toolkit.getReadableFileTypes();
        for (int index = 0; index < types.length; index++) {
            if (types[index].toLowerCase().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a particular suffix (file type) is readable by the
     * toolkits initialized by this class.
     *
     */
    public static boolean supportsReadingFileType(String type) {
        if (type == null || type.length() == 0) {
            return false;
        }
        // Lower-cased, then mapped through the aliases: "TIFF" becomes "tiff", then "tif", and is
        // readable only if initialize() registered tif.
        type = type.toLowerCase();
        if (suffixMap.containsKey(type)) {
            type = (String) suffixMap.get(type);
        }
        if (readingMap.containsKey(type)) {
            return true;
        }
        return false;
    }

    /**
     * Returns an array of strings of all the file types that can currently
     * be read by the toolkits initialized by this class.
     *
     */
    public static String[] getReadableFileTypes() {
        Vector list = new Vector();
        Iterator i = readingMap.keySet().iterator();
        while (i.hasNext()) {
            String s = (String) i.next();
            s = s.toLowerCase();
            if (!list.contains(s)) {
                list.add(s);
            }
        }
        // An alias is listed only when its target is readable: "jpeg" appears only if "jpg" is
        // registered. Order follows the Hashtable and is unspecified.
        i = suffixMap.keySet().iterator();
        while (i.hasNext()) {
            String s = (String) i.next();
            String v = (String) suffixMap.get(s);
            // we can only put this suffix if the destination
            // is readable and if we haven't already put it in
            if (readingMap.containsKey(v)) {
                s = s.toLowerCase();
                if (!list.contains(s)) {
                    list.add(s);
                }
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Returns a list of MIME types for the set of file types
     * that can be read by this image utilities class.
     */
    public static String[] getReadableMimeTypes() {
        String[] fileTypes = getReadableFileTypes();
        return convertFileTypesToMimeTypes(fileTypes);
    }

    public static String convertMimeTypeToFileType(String mime) {
        // The specific prefixes must stay ahead of the generic "image/x-" branch, which would
        // otherwise turn "image/x-xbitmap" into "xbitmap".
        if (mime.startsWith("image/florian")) {
            return "flo";
        }
        if (mime.startsWith("image/g3fax")) {
            return "g3";
        }
        if (mime.startsWith("image/x-cmu-raster")) {
            return "ras";
        }
        if (mime.startsWith("image/x-xbitmap")) {
            return "xbm";
        }
        if (mime.startsWith("image/x-xpixmap")) {
            return "xpm";
        }
        if (mime.startsWith("image/x-xwindowdump")) {
            return "xwd";
        }
        if (mime.startsWith("image/x-portable-anymap")) {
            return "pnm";
        }
        if (mime.startsWith("image/x-portable-bitmap")) {
            return "pbm";
        }
        if (mime.startsWith("image/x-portable-graymap")) {
            return "pgm";
        }
        if (mime.startsWith("image/x-quicktime")) {
            return "qtif";
        }
        if (mime.startsWith("image/x-jg")) {
            return "art";
        }
        if (mime.startsWith("image/x-icon")) {
            return "ico";
        }
        if (mime.startsWith("image/x-dwg")) {
            return "dxf";
        }
        if (mime.startsWith("image/jutvision")) {
            return "jut";
        }
        if (mime.startsWith("image/vasa")) {
            return "mcf";
        }
        if (mime.startsWith("image/naplps")) {
            return "nap";
        }
        if (mime.startsWith("image/x-niff")) {
            return "nif";
        }
        // Takes the leading letters after the prefix. "image/x-foo2" gives "foo", and
        // "image/svg+xml" gives "svg" through the next branch. A subtype starting with a
        // non-letter gives an empty string, not null.
        if (mime.startsWith("image/x-")) {
            StringBuffer sb = new StringBuffer();
            mime = mime.substring("image/x-".length());
            int ctr = 0;
            while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) {
                sb.append(mime.charAt(ctr++));
            }
            return sb.toString();
        }
        if (mime.startsWith("image/")) {
            StringBuffer sb = new StringBuffer();
            mime = mime.substring("image/".length());
            int ctr = 0;
            while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) {
                sb.append(mime.charAt(ctr++));
            }
            return sb.toString();
        }
        // Only non-image types reach here; a null mime throws NullPointerException at the first
        // test.
        System.err.println("ImageUtilities could not map the mime type \"" + mime + "\" to a specific file suffix.");

        return null;
    }

    /**
     * Matching is exact and case-sensitive. Unknown types become "image/x-" plus the type, which
     * convertMimeTypeToFileType() turns back into the letters of that type. The TreeSet sorts and
     * removes duplicates, so {"jpg","jpeg"} gives one "image/jpeg".
     */
    public static String[] convertFileTypesToMimeTypes(String[] fileTypes) {
        TreeSet set = new TreeSet();
        for (int index = 0; index < fileTypes.length; index++) {
            if (fileTypes[index].equals("gif")) {
                set.add("image/gif");
            } else if (fileTypes[index].equals("jpeg") ||
                fileTypes[index].equals("jpe") ||
                fileTypes[index].equals("jpg") ||
                fileTypes[index].equals("jfif")) {
                set.add("image/jpeg");
            } else if (fileTypes[index].equals("bm") ||
                fileTypes[index].equals("bmp")) {
                set.add("image/bmp");
            } else if (fileTypes[index].equals("ief") ||
                fileTypes[index].equals("iefs")) {
                set.add("image/ief");
            } else if (fileTypes[index].equals("pic") ||
                fileTypes[index].equals("pict")) {
                set.add("image/pict");
            } else if (fileTypes[index].equals("fif")) {
                set.add("image/fif");
            } else if (fileTypes[index].equals("flo")) {
                set.add("image/florian");
            } else if (fileTypes[index].equals("g3")) {
                set.add("image/g3fax");
            } else if (fileTypes[index].equals("tiff") ||
                fileTypes[index].equals("tif")) {
                set.add("image/tiff");
            } else if (fileTypes[index].equals("ras")) {
                set.add("image/x-cmu-raster");
            } else if (fileTypes[index].equals("xbm")) {
                set.add("image/x-xbitmap");
            } else if (fileTypes[index].equals("xpm")) {
                set.add("image/x-xpixmap");
            } else if (fileTypes[index].equals("xwd")) {
                set.add("image/x-xwindowdump");
            } else if (fileTypes[index].equals("pnm")) {
                set.add("image/x-portable-anymap");
            } else if (fileTypes[index].equals("pbm")) {
                set.add("image/x-portable-bitmap");
            } else if (fileTypes[index].equals("pgm")) {
                set.add("image/x-portable-graymap");
            } else if (fileTypes[index].equals("qif") ||
                fileTypes[index].equals("qtif") || fileTypes[index].equals("qti")) {
                set.add("image/x-quicktime");
            } else if (fileTypes[index].equals("art")) {
                set.add("image/x-jg");
            } else if (fileTypes[index].equals("ico")) {
                set.add("image/x-icon");
            } else if (fileTypes[index].equals("dxf")) {
                set.add("image/x-dwg");
            } else if (fileTypes[index].equals("jut")) {
                set.add("image/jutvision");
            } else if (fileTypes[index].equals("mcf")) {
                set.add("image/vasa");
            } else if (fileTypes[index].equals("pct")) {
                // "pct" maps to "image/x-pict", while "pic" and "pict" map to "image/pict".
                set.add("image/x-pict");
            } else if (fileTypes[index].equals("nap") ||
                fileTypes[index].equals("naplps")) {
                set.add("image/naplps");
            } else if (fileTypes[index].equals("nif")) {
                set.add("image/x-niff");
            } else {
                set.add("image/x-" + fileTypes[index]);
            }
        }
        return (String[]) set.toArray(new String[set.size()]);
    }

    /**
     * Determine whether an image has any
     * alpha channel stuff at all.
     *
     * Leading pixels with a solid alpha value (0xFF)
     * are skipped; the first pixel after them that is
     * not fully opaque makes the image count as
     * partially transparent.
     *
     * @param bi The image whose transparency is in question
     *
     * @return A boolean value indicating that there
     * 	are pixels that are not fully opaque
     *
     */
    public static boolean isPartiallyTransparent(BufferedImage bi) {
        // TYPE_INT_RGB has no alpha, so it is never partially transparent.
        if (bi.getType() == BufferedImage.TYPE_INT_RGB) {
            return false;
        }
        if (bi.getType() == BufferedImage.TYPE_INT_ARGB) {
            int[] pixels = Closet.getIntArray(bi.getWidth() * bi.getHeight());
            bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);

            boolean allNegativeOnes = true;
            boolean ret = false;
            for (int index = 0; index < pixels.length; index++) {
                // Worked values: 0xFF336699 >> 24 is -1, equal to (byte) 0xff, while 0x80FFFFFF >>
                // 24 is -128. A shifted int lies in -128..127, so the test below never equals
                // 0xff, and the first pixel whose alpha byte is below 0xFF ends the scan with
                // true.
                int alpha = pixels[index] >> 24;

                // the sign-extended alpha of an opaque
                // pixel is -1; skip those while every
                // pixel so far has been opaque
                if (alpha == (byte) 0xff && allNegativeOnes) {
                    continue;
                }
                if (pixels[index] >> 24 != 0xff) {
                    ret = true;
                    break;
                }
                allNegativeOnes = false;
            }
            Closet.putIntArray(pixels);
            return ret;
        }


        // forceRGB is false, so the grabber may hand back bytes for indexed images; that case
        // throws below.
        PixelGrabber grabber = new PixelGrabber(bi, 0, 0,
            bi.getWidth(), bi.getHeight(), false);

        String errmsg = null;
        try {
            // A failed or interrupted grab becomes a RuntimeException, not a false result.
            if (!grabber.grabPixels()) {
                errmsg = "Can't grab pixels from image.";
            }
        } catch (InterruptedException e) {
            errmsg = "Interrupted grabbing pixels from image.";
        }
        if (errmsg != null) {
            throw new RuntimeException("ImageUtilities: " + errmsg);
        }

        boolean allNegativeOnes = true;
        Object obj = grabber.getPixels();
        if (obj instanceof int[]) {
            int[] pixels = (int[]) obj;
            for (int index = 0; index < pixels.length; index++) {
                int alpha = pixels[index] >> 24;

                // the sign-extended alpha of an opaque
                // pixel is -1; skip those while every
                // pixel so far has been opaque
                if (alpha == (byte) 0xff && allNegativeOnes) {
                    continue;
                }
                if (pixels[index] >> 24 != 0xff) {
                    return true;
                }
                allNegativeOnes = false;
            }
            Closet.putIntArray(pixels);
            return false;
        } else if (obj instanceof byte[]) {
            throw new RuntimeException("isPartiallyTransparent() doesn't know how to work with byte-based images.  Only int-based images are supported.");
        } else {
            throw new RuntimeException("isPartiallyTransparent() could not recognize the format of "
                + "the image.  Type \"" + obj.getClass().getName() + "\" is not supported.");
        }

    }

    /**
     * Tests to see if an image is completely transparent.
     *
     * Only TYPE_INT_ARGB images are tested; any other
     * type is reported as not fully transparent.
     *
     * @param bi The image whose transparency test is in question
     *
     * @return A boolean value indicating that no pixel is
     *		is visible on a solid background.
     *
     */
    public static boolean isFullyTransparent(BufferedImage bi) {

        // Only TYPE_INT_ARGB is inspected. Every other type, even one with alpha, reports false.
        if (bi.getType() != BufferedImage.TYPE_INT_ARGB) {
            return false;
        }
        int[] pixels = Closet.getIntArray(bi.getWidth() * bi.getHeight());
        bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);

        boolean ret = true;
        int index = 0;
        for (index = 0; index < pixels.length; index++) {
            // Any nonzero alpha byte counts as visible: 0x00FFFFFF is transparent, 0x01000000 is
            // not.
            int alpha = pixels[index] >> 24;

            if (alpha != 0) {
                ret = false;
                break;
            }
        }
        Closet.putIntArray(pixels);
        return ret;
    }

    /**
     * Allows you to check to see if any of the image toolkits are willing
     * to accept this as a file with open arms.
     */
    public static boolean accepts(File file) {
        // Decided from the file name's suffix only; the content is not read. This does not call
        // initialize(), so before initialize() fills readingMap every file is rejected.
        return supportsReadingFileType(MiscIO.getFileType(file, true));
    }

    /**
     * This checks only the URL string, not the
     * downloaded data.
     *
     */
    public static boolean accepts(java.net.URL url) {
        return supportsReadingFileType(MiscIO.getFileType(url, true));
    }

    // ===================================
    // image reading stuff
    // ===================================
    /**
     * Returns a filename filter that accepts the file types
     * the image toolkits can read.
     *
     */
    public static FilenameFilter getFilenameFilter() {
        // initialize() must run first, or the maps are empty and the filter would reject
        // everything.
        initialize(false);
        if (imageFilenameFilter != null) {
            return imageFilenameFilter;
        }
        if (!OSTricks.usingVistaOrLater) {
            imageFilenameFilter = new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    String fileType = MiscIO.getFileType(file, true);
                    return ImageUtilities.supportsReadingFileType(fileType);
                }

                public String toString() {
                    return "ImageUtilities supported file formats.";
                }
            };
        } else {
            // Built from a snapshot of the readable types at the first call and cached. The other
            // filter consults the maps for each name.
            imageFilenameFilter = new SuffixFileFilter(getReadableFileTypes());
        }
        return imageFilenameFilter;
    }

    /**
     * Create an image from a given file.
     *
     * This will work with either a local path
     * or with a URL.
     */
    public static Image createImage(String fileName) {
        initialize(false);
        // first, let's try this as a file
        // then we'll try it as a URL
        File test = new File(fileName);
        // An existing local path wins over URL parsing. A string that is neither throws
        // RuntimeException rather than returning null.
        if (test.exists()) {
            return createImage(test);
        }
        try {
            URL url = new URL(fileName);
            return createImage(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Unable to locate the file/URL: \"" + fileName + "\".");
        }
    }

    /**
     * Create an image from a given file.
     */
    public static Image createImage(File f) {
        return createImage(f, null);
    }

    /**
     * Create an image from a given file.
     *
     * The toolkits registered for the file's suffix are
     * tried in order; if none are registered, all toolkits
     * are tried.
     */
    public static Image createImage(File f, FeedbackMonitor monitor) {
        // A missing file or a directory returns null before initialize() is called.
        if (f == null || !(f.exists()) || f.isDirectory()) {
            return null;
        }
        initialize(false);
        String suffix = MiscIO.getSuffix(f);

        // An empty suffix is treated like none, so all toolkits are tried.
        if (suffix != null && suffix.length() == 0) {
            suffix = null;
        }

        ImageToolkit[] toolkits = null;
        if (suffix != null) {
            suffix = suffix.toLowerCase();
            if (suffixMap.containsKey(suffix)) {
                suffix = (String) suffixMap.get(suffix);
            }
            if (readingMap.containsKey(suffix)) {
                toolkits = (ImageToolkit[]) readingMap.get(suffix);
            }
        }
        if (toolkits == null) {
            if (imageOutput) {
                System.out.println("\t... using all toolkits (\"" + suffix + "\")");
            }
            // unknown type: try every toolkit
            toolkits = (ImageToolkit[]) allToolkits.toArray(new ImageToolkit[allToolkits.size()]);
        }

        for (int index = 0; index < toolkits.length; index++) {
            ImageToolkit toolkit = toolkits[index];
            try {
                Image image = toolkit.createImage(f, monitor);
                // A toolkit that returns null or throws just passes the file to the next one; null
                // is returned only when all have failed.
                if (image == null) {
                    continue;
                }
                if (imageOutput) {
                    System.out.println(" ... used " + toolkit.getClass().getName() + " to read a file (\""
                        + f.getAbsolutePath() + "\")");
                }
                return image;
            } catch (Throwable t) {
                if (imageOutput) {
                    System.err.println(" ... the " + toolkit.getClass().getName() + " failed to read a file (\""
                        + f.getAbsolutePath() + "\")");
                    // Only the last toolkit's failure is printed, and only when image output is
                    // on.
                    if (index == toolkits.length - 1) {
                        // this was the last toolkit to try
                        ErrorManager.println(t);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return an ARGB buffered image copy of this image
     */
    public static BufferedImage copy(Image b) {
        // first convert to buffered
        BufferedImage bi = createBufferedImage(b);
        // createBufferedImage() already gives a fresh ARGB copy for non-ARGB input, and that copy
        // is returned as is. An ARGB input comes back as the same object and is redrawn into a
        // factory image, so the result never aliases b.
        if (bi != b && bi.getType() == BufferedImage.TYPE_INT_ARGB) {
            return bi;
        }
        BufferedImage bi2 = checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = bi2.createGraphics();
        g2.drawImage(bi, 0, 0, null);
        g2.dispose();
        return bi2;
    }

    /**
     * Converts a rendered image into a buffered image.
     *
     * If the image is already buffered, it will just cast it from
     * rather than converting it.
     */
    public static BufferedImage createBufferedImage(RenderedImage i) {
        // Returned as the same object and type, unlike createBufferedImage(Image), which converts
        // to ARGB.
        if (i instanceof BufferedImage) {
            return (BufferedImage) i;
        }

        Hashtable hashtable = new Hashtable();

        WritableRaster raster;
        if (i.getData() instanceof WritableRaster) {
            raster = (WritableRaster) i.getData();
        } else {
            raster = i.getData().createCompatibleWritableRaster();
            raster.setDataElements(0, 0, i.getData());
        }
        String[] keys = i.getPropertyNames();
        if (keys != null) {
            for (int index = 0; index < keys.length; index++) {
                hashtable.put(keys[index], i.getProperty(keys[index]));
            }
        }
        // Keeps the source's color model and raster layout; no conversion to ARGB happens.
        return new MutableBufferedImage(i.getColorModel(), raster, false, hashtable);
    }

    /**
     * Create an buffered image from an array of bytes.
     */
    public static BufferedImage createBufferedImage(byte[] array, String expectedFileType) {
        Image i = createImage(array, expectedFileType);
        return ImageUtilities.createBufferedImage(i);
    }

    /**
     * Clears the provided image
     */
    public static void clearImage(BufferedImage bi) {
        Graphics2D g = bi.createGraphics();
        // The Clear rule sets every pixel, alpha included, to zero whatever the current color.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.dispose();
    }
    private static Hashtable checkoutTraces;

    /**
     * Fills the provided image with the provided color, uses Closet
     */
    public static void clearImage(BufferedImage bi, Color c) {
        int w = bi.getWidth();
        int[] array = Closet.getIntArray(w);
        // Pixels are written as raw int data elements, so this fits int-packed rasters. The ARGB
        // value is stored unchanged; for example, Color.red is 0xFFFF0000. One row buffer is
        // reused for every row.
        int value = c.getRGB();
        for (int x = 0; x < array.length; x++) {
            array[x] = value;
        }
        for (int y = 0; y < bi.getHeight(); y++) {
            bi.getRaster().setDataElements(0, y, w, 1, array);
        }
        Closet.putIntArray(array);
    }

    /**
     * This method downloads an image given
     * the URL of a given image.
     *
     */
    public static Image downloadImage(String address, FeedbackMonitor monitor) throws Exception {
        return downloadImage(new URL(address), monitor);
    }

    public static Image downloadImage(URL url, FeedbackMonitor monitor) throws Exception {
        if (url == null) {
            throw new NullPointerException("The URL provided in a call to downloadImage() was null.");
        }
        Image i = null;

        try {
            try {
                // temp files are read directly
                String urlString = url.toString();
                // Only file: URLs naming a temp file are read in place, with "file:/tmp/a.png"
                // becoming "/tmp/a.png". Everything else, including other local files, goes
                // through MiscIO.download and is decoded from memory.
                if (urlString.startsWith("file:")) {
                    urlString = urlString.substring("file:".length());
                    if (urlString.startsWith("\\")) {
                        urlString = urlString.substring(0);
                    }
                    File f = new File(urlString);
                    if (FileManager.isTempFile(f)) {
                        i = createImage(f);
                    }


                }
            } catch (Exception e) {
            }

            // The suffix comes from the URL text and only picks the toolkit order; an unknown one
            // tries all toolkits.
            if (i == null) {
                i = createImage(MiscIO.download(url, monitor), MiscIO.getSuffix(url.toString(), false));
            }

        } catch (Exception e) {
            // Failures are logged and null is returned. Callers get an exception only for a null
            // URL or, through the String overload, a malformed address.
            ErrorManager.println(e);
        }

        if (i != null && imageOutput) {
            System.out.println(" ... successfully downloaded \"" + url + "\"");
        }

        return i;

    }

    /**
     * This creates a buffered ARGB
     * image from this file.
     */
    public static BufferedImage createBufferedImage(File file) {
        return createBufferedImage(file, null);
    }

    /**
     * This creates a buffered ARGB
     * image from this file.
     */
    public static BufferedImage createBufferedImage(File file, FeedbackMonitor monitor) {
        if (file == null) {
            throw new NullPointerException("The file provided in a call to createBufferedImage() was null.");
        }
        try {
            // A read that yields no image returns null, not an exception. Only an exception while
            // reading or converting becomes the NonReportedException.
            return (ImageUtilities.createBufferedImage(ImageUtilities.createImage(file, monitor)));
        } catch( Exception e ) {
            throw new NonReportedException(Strings.Get( "ImageUtilities.UnsupportedFileError", file.getName() ));
        }
    }

    /**
     * This creates a buffered ARGB image
     * from this URL.
     */
    public static BufferedImage createBufferedImage(URL url) {
        return createBufferedImage(url, null);
    }

    /**
     * This creates a buffered ARGB image
     * from this URL.
     */
    public static BufferedImage createBufferedImage(URL url, FeedbackMonitor monitor) {
        if (url == null) {
            throw new NullPointerException("The url provided in a call to createBufferedImage() was null.");
        }
        return (ImageUtilities.createBufferedImage(ImageUtilities.createImage(url, monitor)));
    }

    /**
     * This creates a buffered ARGB
     * image from this filename.
     */
    public static BufferedImage createBufferedImage(String fileName) {
        return ImageUtilities.createBufferedImage(ImageUtilities.createImage(fileName));
    }

    /**
     * Create an image from a given URL.
     */
    public static Image createImage(URL url) {
        return createImage(url, null);
    }

    /**
     * Create an image from a given URL.
     */
    public static Image createImage(URL url, FeedbackMonitor pm) {
        if (url == null) {
            throw new NullPointerException("The url provided in a call to createImage() was null.");
        }
        // A failed read never throws here; the error is logged and null is returned.
        try {
            return downloadImage(url, pm);
        } catch (Exception e) {

            System.err.println("The following error occurred while trying to create the image \"" + url + "\"");
            ErrorManager.println(e);
        }
        return null;
    }

    /**
     * Create an image from a given
     * array of bytes and a known suffix
     * of the embedded data.
     */
    public static Image createImage(byte[] data, String suffix) {
        initialize(false);
        ImageToolkit[] toolkits = null;
        if (suffix != null) {
            // The suffix is looked up exactly as given: "PNG" matches neither map, so all toolkits
            // are tried.
            if (suffixMap.containsKey(suffix)) {
                suffix = (String) suffixMap.get(suffix);
            }
            if (readingMap.containsKey(suffix)) {
                toolkits = (ImageToolkit[]) readingMap.get(suffix);
            }
        }
        if (toolkits == null) {
            if (imageOutput) {
                System.out.println("\t... used all toolkits (\"" + suffix + "\")");
            }
            // unknown type: try every toolkit
            toolkits = (ImageToolkit[]) allToolkits.toArray(new ImageToolkit[allToolkits.size()]);
        }
        for (int index = 0; index < toolkits.length; index++) {
            ImageToolkit toolkit = toolkits[index];
            try {
                Image image = toolkit.createImage(data, suffix, null);
                if (image == null) {
                    continue;
                }
                if (imageOutput) {
                    System.out.println(" ... used " + toolkit.getClass().getName() + " to read a byte array (of type \""
                        + suffix + "\")");
                }
                return image;
            } catch (Throwable t) {
                if (imageOutput) {
                    System.err.println(" ... the " + toolkit.getClass().getName() + " failed to read a byte array (of type \""
                        + suffix + "\")");
                }
            }
        }
        System.err.println("There were no toolkits available to read this image.");
        return null;
    }

    /**
     * Flip's the given buffered image horizontall and return a new copy
     * of the image.
     *
     */
    public static BufferedImage flipHorizontal(BufferedImage bi) {
        // The result is a new image, not one checked out of the factory.
        BufferedImage bi2 = ImageUtilities.createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi2.createGraphics();
        AffineTransform t = AffineTransformUtils.createTransform(
            new Point(0, 0), new Point(bi.getWidth(), 0), // left-most to right-most
            new Point(0, bi.getHeight()), new Point(bi.getWidth(), 0),
            new Point(0, 0), new Point(bi.getWidth(), bi.getHeight()));
        g.setTransform(t);
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return bi2;
    }

    /**
     * Flip's the given buffered image vertically and return a new copy
     * of the image.
     *
     */
    public static BufferedImage flipVertical(BufferedImage bi) {
        BufferedImage bi2 = ImageUtilities.createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi2.createGraphics();
        AffineTransform t = AffineTransformUtils.createTransform(
            new Point(0, 0), new Point(bi.getWidth(), 0), // left-most to right-most
            new Point(0, bi.getHeight()), new Point(0, bi.getHeight()),
            new Point(bi.getWidth(), bi.getHeight()), new Point(0, 0));
        g.setTransform(t);
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return bi2;

    }

    /**
     * Return a Swing icon object that you can use in
     * things like JLabels.
     *
     */
    public static ImageIcon getIcon(String iconPath) {
        return new ImageIcon(createImage(iconPath));
    }

    /**
     * Return a Swing icon object that you can use in
     * things like JLabels.
     *
     */
    public static ImageIcon getIcon(File file) {
        try {
            return getIcon(file.toURI().toURL());
        } catch (MalformedURLException e) {
            ErrorManager.println(e);
        }
        return null;
    }

    public static ImageIcon getIcon(URL iconPath) {
        Image i = createImage(iconPath);
        if (i == null) {
            return null;
        }
        return new ImageIcon(i);
    }

    /**
     * Copies the given image into an ARGB image
     * checked out of the image factory.
     *
     */
    private static BufferedImage convertToIntImage(BufferedImage bi) {
        // Drawn into a factory image, so the original is left untouched and the caller owns the
        // copy.
        BufferedImage d = checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = d.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return d;
    }

    public static BufferedImage createBufferedImage(Image image) {
        if (image == null) {
            return null;
        }

        // custom (type 0) buffered images are converted
        // through the general path below
        if ((image instanceof BufferedImage) && ((BufferedImage) image).getType() != BufferedImage.TYPE_CUSTOM) {
            // Only the ARGB case returns the argument itself. Any other standard type yields a new
            // factory image.
            BufferedImage bi = (BufferedImage) image;
            if(bi.getType() != BufferedImage.TYPE_INT_ARGB){
                bi = convertToIntImage(bi);
            }
            return bi;
        }

        int w = -1;
        int h = -1;
        // track down when folks use an apple.awt.CImage
        if (image.getClass().getName().indexOf("apple.awt.CImage") != -1) {
            System.err.println("ImageUtilities was passed an apple.awt.CImage.  This usually causes a fatal system error.");
            ErrorManager.println(new Exception("Dump Stack"));
        }

        try {
            // ImageLoader is tried first; the MediaTracker path below handles images it cannot
            // convert.
            return ImageLoader.createImage(image);
        } catch (Throwable t) {
            // fall back on the media tracker

            synchronized (mediaTracker) {
                // The tracker is shared and every image uses id 0, so access is serialized and the
                // image is removed again in finally.
                mediaTracker.addImage(image, 0);
                try {
                    mediaTracker.waitForAll();
                } catch (InterruptedException ie) {
                    System.err.println(ie);
                    System.err.println("Cause: " + ie.getCause());
                    System.err.println("Message: " + ie.getMessage());
                    ie.printStackTrace();
                } finally {
                    mediaTracker.removeImage(image);
                }
                w = image.getWidth(null);
                h = image.getHeight(null);
                BufferedImage bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g = bi.createGraphics();
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
                return bi;
            }
        }
    }

    static Class fileClass;

    private static FileView getFileView() {
        if (!OSTricks.usingMac) {
            System.err.println("Calling ImageUtilities.getFileView from unneeded system.");
            Thread.dumpStack();
        }
        if (fileView == null) {
            try {

                String name = (String) UIManager.getDefaults().get("FileChooserUI");
                Class uiClass = Class.forName(name);
                try {
                    // The no-argument constructor is tried first. If the constructor taking a
                    // JFileChooser also works, its file view replaces the first.
                    Constructor ctor = uiClass.getConstructor(new Class[]{});
                    FileChooserUI ui = (FileChooserUI) ctor.newInstance(new Object[]{});
                    fileView = ui.getFileView(null);
                } catch (Throwable t) {
                }
                try {
                    if (OSTricks.getOS() == OSTricks.WIN_VISTA && Debugger.isDebugging()) {
                        Thread.dumpStack();
                    }
                    // try the constructor that takes a file chooser
                    JFileChooser chooser = new JFileChooser();
                    Constructor ctor = uiClass.getConstructor(new Class[]{chooser.getClass()});
                    FileChooserUI ui = (FileChooserUI) ctor.newInstance(new Object[]{chooser});
                    fileView = ui.getFileView(null);
                } catch (Throwable t) {
                }

            } catch (ClassCastException e) {
                System.err.println("UIManager.getDefaults().get(\"FileChooserUI\").getClass().getName()=" +
                    UIManager.getDefaults().get("FileChooserUI").getClass().getName());
            } catch (NullPointerException e) {
                System.err.println("(UIManager.getDefaults().get(\"FilerChooserUI\")==null) => " +
                    (UIManager.getDefaults().get("FileChooserUI") == null));
            } catch (Throwable t) {
                ErrorManager.println(t);
            }
            // The last resort is a plain chooser's own file view; the result is cached in fileView
            // either way.
            if (fileView == null) {
                // fall back on the file view of a plain file chooser
                if (OSTricks.getOS() == OSTricks.WIN_VISTA && Debugger.isDebugging()) {
                    Thread.dumpStack();
                }
                JFileChooser t = new JFileChooser();
                fileView = t.getFileView();
            }
        }
        return fileView;
    }

    private static FileSystemView getFileSystemView() {
        if (fileSystemView == null) {
            fileSystemView = FileSystemView.getFileSystemView();
        }
        return fileSystemView;
    }

    /**
     * Returns a buffered image that corresponds to the icon
     * the system uses for this file, or null if none
     * could be found.
     *
     */
    public static BufferedImage getFileIconImage(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }

        // Sources are tried in order until one gives an image: the Linux icon path, then on
        // Windows the native call and ShellFolder, on a Mac MacMiscIO, and finally the Swing file
        // view or file system view.
        if (OSTricks.usingLinux) {
            try {
                String iconPath = LinuxJNI.getIconPathForFile(file.getAbsolutePath());
                if (iconPath != null && iconPath.length() > 0) {
                    File f = new File(iconPath);
                    String ext = MiscIO.getSuffix(f.getName(),true);
                    if(ext.equals("svg")){
                        try{
                            SVGRasterizer rasterizer = new SVGRasterizer(f);
                            // SVG icons are rasterized at 64x64. If that fails or gives null, the
                            // file is read through the normal toolkits.
                            BufferedImage bi = rasterizer.getImage(64, 64);
                            if (bi != null) {
                                return bi;
                            }
                        }catch(Exception e){
                            // fall back on reading it as a normal image
                        }
                    }
                    BufferedImage image = createBufferedImage(f);
                    if (image != null) {
                        return image;
                    }
                }
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        if (OSTricks.usingWindows) {
            try {
                BufferedImage bi = WinJNI.getIcon(file);
                if (bi != null) {
                    return bi;
                }
            } catch (Throwable e) {
                // just continue on
                if (Debugger.isDebugging()) {
                    ErrorManager.println(e);
                }
            }

            // Try with Reflection

            try {
                // ShellFolder.getShellFolder(<file>).getIcon(<boolean>)
                Class shellClass = Class.forName("sun.awt.shell.ShellFolder");
                // fileClass is cached after the first lookup and reused by the Mac branch.
                Method method = shellClass.getMethod("getShellFolder", new Class[]{fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass});
                Object obj = method.invoke(null, new Object[]{file});

                Method getIconMethod = shellClass.getMethod("getIcon", new Class[]{Boolean.TYPE});

                // Boolean.TRUE asks ShellFolder for its large icon.
                Image i = (Image) getIconMethod.invoke(obj, new Object[]{Boolean.TRUE});
                if (i != null) {
                    if (i instanceof BufferedImage) {
                        BufferedImage bi = (BufferedImage) i;
                        // Scaling to the image's own size returns bi itself, so copy() runs and
                        // the caller always gets an image separate from the one ShellFolder holds.
                        BufferedImage bi2 = ImageUtilities.createScaledImage(bi, bi.getWidth(), bi.getHeight(), true, false);
                        if (bi2 == bi) {
                            return copy(bi);

                        }
                        return bi2;
                    } else {
                        return createBufferedImage(i);
                    }
                }
            } catch (Exception e) {
            }
        } else if (OSTricks.usingMac) {
            // ask the Mac support class for the file's icon

            try {
                Class macClass = Class.forName("com.t4l.mac.MacMiscIO");
                Method method = macClass.getMethod("getFileIconImage", new Class[]{fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass});
                Image i = (Image) method.invoke(null, new Object[]{file});
                if (i != null) {
                    return createBufferedImage(i);
                }
            } catch (Exception e) {
            }

        }

        Icon icon = null;
        try {
            if (OSTricks.usingMac) {
                icon = getFileView().getIcon(file);
            } else {
                icon = getFileSystemView().getSystemIcon(file);
            }
        } catch (Exception e) {
        }
        if (icon == null) {
            return null;
        }

        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        // The icon is painted into a cleared factory image at its own size; the caller owns it.
        BufferedImage bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        icon.paintIcon(null, g, 0, 0);

        g.dispose();
        return bi;
    }

    public static ImageIcon getIcon(Image i) {
        return new ImageIcon(createBufferedImage(i));
    }

    /**
     * returns one of several preview images (prefer our
     * preview images over image-file previews) or returns
     * null if none was found.
     */
    public static ImageIcon getPreviewIcon(File file) {
        // Order: the preview from getPreviewImage(), then the Exif thumbnail, then a full decode
        // of a readable image file.
        BufferedImage b = ImageUtilities.getPreviewImage(file);
        if (b != null) {
            return new ImageIcon(b);
        }

        b = ExifThumbnailReader.getThumbnail(file);
        if( b != null ) {
            return new ImageIcon( b );
        }
        
        if (ImageUtilities.accepts(file)) {
            Image image = ImageUtilities.createImage(file);
            if (image != null) {
                return new ImageIcon(image);
            }
        }
        return null;
    }

    public static File getPreviewFile(File file) {
        try {
            return getPreviewFile(file.toURI().toURL());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static File getPreviewFile(URL url) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = url.openStream();
            // use all my zip handling stuff
            // just to be compatible with Zipped Preview images
            ZipInputStream zipIn = new ZipInputStream(new XMLZipInputStream(in));

            // Only the leading zip entries are scanned. A preview.jpg entry gets a jpg temp file;
            // anything else gets a png one.
            ZipEntry e = zipIn.getNextEntry();
            int ctr = 0;
            while (e != null &&
                !(e.getName().equals("preview.jpg")) &&
                !(e.getName().equals("preview.png")) &&
                ctr < 10) {
                zipIn.closeEntry();
                e = zipIn.getNextEntry();
                ctr++;
            }
            if (e != null) {
                File dest;
                if (e.getName().equals("preview.jpg")) {
                    dest = FileManager.createTempFile(-1, null, "preview", "jpg", true);
                } else {
                    dest = FileManager.createTempFile(-1, null, "preview", "png", true);
                }

                dest.createNewFile();
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[4096];
                int read = 1;
                while (zipIn.available() == 1 && read != -1) {
                    read = zipIn.read(buffer, 0, buffer.length);
                    if (read != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                return dest;
            }
            zipIn.close();
        } catch (IOException e2) {
        } finally {
            try {
                in.close();
            } catch (Exception e2) {
            }
            try {
                out.close();
            } catch (Exception e2) {
            }
        }
        return null;
    }

    public static BufferedImage getPreviewImage(File file) {
        // does our baby have a preview PNG image?
        if (!ImageUtilities.accepts(file)) {
            BufferedImage bi = getEntryImage(file, "preview.png");
            if (bi != null) {
                return bi;
            }
        }
        try {
            BufferedImage jpegThumb = ExifThumbnailReader.getThumbnail( file );
            if( jpegThumb != null ) {
                return jpegThumb;
            }

            Dimension imageSize = readImageDimensions( file );
            // images larger than this are not previewed
            long maxPixels = 793100L;
            if( imageSize!=null && ((imageSize.width*imageSize.height) > maxPixels )) {
                return null;
            }

            if (Tech4Learning.getTech4LearningFileFilter().accept(file.getParentFile(), file.getName()) && !file.isDirectory()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    VisualDocumentRenderer vdr = new VisualDocumentRenderer(in, null);
                    Dimension d = vdr.getPreferredSize();
                    double max = Math.max(d.width, d.height);
                    // Fits the document inside the preview box, keeping its aspect ratio and
                    // rounding. With a 100x100 box, an 800x600 document becomes 100x75.
                    int w = (int) ((JFileChooserImagePreview.width * d.width) / max + 0.5);
                    int h = (int) ((JFileChooserImagePreview.height * d.height) / max + 0.5);
                    Image image = vdr.createImage(w, h);
                    if (image != null) {
                        return createBufferedImage(image);
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e2) {
           // Errors in any step above are only logged; a readable image file is still decoded
           // below.
           ErrorManager.println(e2);
        }

        if (!ImageUtilities.accepts(file)) {
            // nothing more we can do for it
            return null;
        }

        return createBufferedImage(file);
    }

    public static BufferedImage getPreviewImage(URL url) {
        // does our baby have a preview PNG image?
        BufferedImage bi = getEntryImage(url, "preview.png");
        if (bi != null) {
            return bi;
        }

        if (!ImageUtilities.accepts(url)) {
            // nothing more we can do for it
            return null;
        }

        return createBufferedImage(url);
    }

    /**
     * returns one of several preview images (prefer our
     * preview images over image-file previews) or returns
     * null if none was found.
     */
    public static BufferedImage getLargePreviewImage(File file) {
        try {
            return getLargePreviewImage(file.toURI().toURL());
        } catch (MalformedURLException e) {
        }
        return null;
    }

    public static BufferedImage getLargePreviewImage(URL url) {
        // Same as getPreviewImage(URL), but looks for large_preview.png.
        BufferedImage bi = getEntryImage(url, "large_preview.png");
        if (bi != null) {
            return bi;
        }

        if (!ImageUtilities.accepts(url)) {
            // nothing more we can do for it
            return null;
        }

        return createBufferedImage(url);
    }

    /**
     * Load the image from the zip file at the given
     * URL with the correct key.
     */
    public static BufferedImage getEntryImage(URL url, String key) {
        InputStream in = null;
        try {
            in = url.openStream();
            // use all my zip handling stuff
            // just to be compatible with Zipped Preview images
            ZipInputStream zipIn = new ZipInputStream(new XMLZipInputStream(in));

            ZipEntry e = zipIn.getNextEntry();
            int ctr = 0;
            while (e != null &&
                !(e.getName().equals(key)) &&
                ctr < 10) {
                zipIn.closeEntry();
                e = zipIn.getNextEntry();
                ctr++;
            }
            // Only the first ten entries are examined. A match found as the eleventh entry still
            // ends up null here.
            if (ctr >= 10) {
                e = null;
            }

            // will only be null if we
            // have tested 10 different entries without
            // finding the key
            if (e != null) {
                // The entry's suffix picks the toolkit order for decoding the bytes.
                String type = MiscIO.getSuffix(e.getName());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read = 1;
                while (zipIn.available() == 1 && read != -1) {
                    read = zipIn.read(buffer, 0, buffer.length); //4k buffer
                    if (read != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.close();
                zipIn.close();
                return createBufferedImage(out.toByteArray(), type);
            }
            zipIn.close();
        } catch (IOException e2) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }
        return null;
    }

    public static BufferedImage getEntryImage(File file, String key) {
        try {
            // ZipFile looks the entry up directly, so unlike the URL version there is no limit on
            // entry count. Any failure, including a file that is not a zip, gives null.
            ZipFile zip = new ZipFile(file);
            ZipEntry ze = zip.getEntry(key);
            if (ze == null) {
                return null;
            }
            String type = MiscIO.getSuffix(ze.getName());
            InputStream in = zip.getInputStream(ze);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return createBufferedImage(out.toByteArray(), type);
        } catch (Exception e) {
        }
        return null;
    }

    // =======================================
    // Image Factory Stuff
    // =======================================
    /**
     * Checks out an image of the given size from the image factory.
     *
     */
    public static BufferedImage checkoutImage(int w, int h) {
        return imageFactory.checkoutImage(w, h);
    }

    public static BufferedImage checkoutImage(int w, int h, int type) {
        return imageFactory.checkoutImage(w, h, type, false);
    }

    /**
     * Uses a tolerance of 200 pixels per side.
     */
    public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear) {
        return checkoutAnyImage(w, h, type, clear, 200);
    }



    /**
     * Acquires an image from the existing cache that is at least
     * the size requested and at most within the tolerance, or
     * creates a new one if none is available.
     */
    public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear, int tolerance) {
        ImageKey min = null;
        int minValue = -1;
        // Best fit: same type, each side at least the request and at most tolerance larger, and
        // the smallest combined excess wins. For 100x100 with tolerance 200, 150x120 (excess 70)
        // beats 110x300 (excess 210).
        Iterator iterator = imageFactory.imageTable.keySet().iterator();

        // Callers of checkoutAnyImage() are serialized with each other on synchlock; the scan and
        // the removal both happen under it.
        synchronized (synchlock) {
            while (iterator.hasNext()) {
                ImageKey key = (ImageKey) iterator.next();
                if (w <= key.width && key.width <= w + tolerance &&
                    h <= key.height && key.height <= h + tolerance &&
                    key.type == type) {
                    int v = (key.width - w + key.height - h);
                    if( min==null || v<minValue ) {
                        min = key;
                        minValue = v;
                    }
                }
            }
            
            if (min != null) {
                Object obj = imageFactory.imageTable.remove(min);
                BufferedImage bi = null;
                if (obj instanceof BufferedImage) {
                    bi = (BufferedImage) obj;
                } else {
                    Vector v = (Vector) obj;
                    if (v.size() > 0) {
                        bi = (BufferedImage) v.remove(0);
                    }
                }
                if (bi != null) {
                    // woo-hoo, we got it
                    // do we need to clear it first?
                    if (clear) {
                        Graphics2D g = bi.createGraphics();
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                        g.dispose();
                    }
                    // The returned image may be larger than requested, so callers must take its
                    // size from the image, not from w and h.
                    return bi;
                }
            }
        }
        if (imageOutput) {
            // count the stack traces associated with checking out
            // an image that could not be found in the cache
            if(checkoutTraces==null){
                checkoutTraces = new Hashtable();
            }
            System.out.println( "\t...checkoutAnyImage called for "+w+"x"+h+" type="+type+" tolerance="+tolerance );
            String stack = ErrorManager.getStackTrace();
            Integer count = (Integer)checkoutTraces.get( stack );
            // Counts cache misses per stack trace. The 21st miss from the same trace prints it and
            // restarts its count.
            if( count!=null && count.intValue()>=20 ) {
                System.err.println( "This stack trace has occurred 20 times now:\n"+stack );
                checkoutTraces.remove( stack );
            } else {
                int traceCount = 0;
                if( count!=null ) {
                    traceCount = count.intValue();
                }
                checkoutTraces.put( stack, new Integer( traceCount + 1 ) );
            }
        }

        // nothing suitable was cached, so create a new image
        return ImageUtilities.createBufferedImage(w, h, type, true);
    }

    /**
     * Creates a new image of the given size and type.
     * The alphaPremultiply argument is not used.
     */
    public static BufferedImage createBufferedImage(int width, int height, int type, boolean alphaPremultiply) {
        BufferedImage bi = new BufferedImage(width, height, type);

        prepImageForTiger(bi, false);

        return bi;
    }

    /**
     * Checks out an image of the given size and type from the
     * image factory, clearing it if requested.
     *
     */
    public static BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
        return imageFactory.checkoutImage(w, h, type, clear);
    }



    /**
     * Does nothing unless checkOS is true and the system is Tiger.
     */
    public static void prepImageForTiger(BufferedImage image, boolean checkOS) {
        if (!checkOS) {
            return;
        }
        if (!OSTricks.usingTiger) {
            return;
        }
        if (image == null) {
            return;
        }

        // rewriting a pixel makes the image update
        // its raster color information
        image.setRGB(0, 0, image.getRGB(0, 0));

    }

    /**
     * Hands the image back to the factory for later checkouts; the caller must stop using it.
     */
    public static void checkinImage(BufferedImage image) {
        imageFactory.checkinImage(image);
    }

    /**
     * Creates a scaled ARGB copy of the provided image with the
     * requested size, or returns the image itself if the size
     * would not change.
     */
    public static BufferedImage createScaledImage(BufferedImage bi, int width, int height, boolean proportional, boolean checkInOriginalImage) {
        int nw = width;
        int nh = height;
        int w = bi.getWidth();
        int h = bi.getHeight();
        // Proportional scaling fits inside the box and truncates: 400x200 into 100x100 uses
        // min(0.25, 0.5) and gives 100x50.
        if (proportional) {
            double wratio = (nw * 1.0) / (w * 1.0);
            double hratio = (nh * 1.0) / (h * 1.0);
            double ratio = Math.min(wratio, hratio);
            nw = (int) (w * ratio);
            nh = (int) (h * ratio);
        }
        // An unchanged size returns bi itself without checking it in, even when
        // checkInOriginalImage is set. Callers must not check in both.
        if (nw == w && nh == h) {
            return bi;
        }
        // Thin images still get at least one pixel per side: 1000x2 into 100x100 gives 100x0,
        // raised to 100x1.
        if (nw < 1) {
            nw = 1;
        }
        if (nh < 1) {
            nh = 1;
        }
        BufferedImage r = ImageUtilities.checkoutImage(nw, nh, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = r.createGraphics();
        g.setRenderingHints(ImageUtilities.qualityHints);
        g.drawImage(bi, 0, 0, r.getWidth(), r.getHeight(), null);
        g.dispose();
        if (checkInOriginalImage) {
            checkinImage(bi);
        }
        return r;
    }
    public static RenderingHints qualityHints;
    public static RenderingHints previewHints;

    /**
     * Returns the preferred rendering hints
     * for quality on the return object or just
     * in standard mode
     */
    public static RenderingHints getRenderingHints(boolean quality) {
        // Quality hints favor appearance with bilinear interpolation; preview hints favor speed
        // with nearest-neighbor interpolation.
        RenderingHints h = null;
        if (quality) {
            h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
            h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        } else {
            h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
            h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
            h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }
        return h;
    }

    /**
     * Key for cached images: images with the same
     * width, height and type are interchangeable.
     */
    static class ImageKey {

        int width, height, type;
        long time;

        public String toString() {
            return "ImageKey[ width=" + width + " height=" + height + " type=" + type + " time=" + time + "]";
        }

        public ImageKey(int width, int height, int type) {
            this.width = width;
            this.height = height;
            this.type = type;
            time = System.currentTimeMillis();
        }

        public ImageKey(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            type = image.getType();
            time = System.currentTimeMillis();
        }

        /**
         * Equal keys share a hash. Different sizes with the same product, such as 100x50 and
         * 50x100, collide but compare unequal.
         */
        public int hashCode() {
            return width * height * type;
        }

        /**
         * Equality ignores time. A match also moves both keys' time to the later of the two, so a
         * table lookup refreshes the stored key's timestamp.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ImageKey)) {
                return false;
            }
            ImageKey other = (ImageKey) obj;
            if (width == other.width &&
                height == other.height &&
                type == other.type) {
                long t = Math.max(time, other.time);
                other.time = time = t;
                return true;
            }
            return false;
        }
    }

    /**
     * Reads the dimensions of an image without loading the
     * entire image.
     */
    public static Dimension readImageDimensions(File file) {
        ImageInputStream iis = null;
        ImageReader reader = null;
    
        // Reads only what the first ImageIO reader claiming the stream needs for image 0's size.
        // Any failure returns null, and the reader and stream are released in finally.
        try {
            // Create an image input stream
            iis = new FileImageInputStream(file);
    
            // Get image readers that can read this type of file
            Iterator readers = ImageIO.getImageReaders(iis);
    
            if (!readers.hasNext()) {
                return null; // No readers available for this file type
            }
    
            // Use the first reader found
            reader = (ImageReader) readers.next();
    
            // Set the reader's input to the image input stream
            reader.setInput(iis, true, true);
    
            // Read the dimensions of the image without reading the entire image
            return new Dimension(reader.getWidth(0), reader.getHeight(0));
    
        } catch (Exception e) {
            if (Debugger.isDebugging()) {
                ErrorManager.println(e);
            }
            return null; // Return null if there is an error
        } finally {
            try {
                if (reader != null) {
                    reader.dispose();
                }
                if (iis != null) {
                    iis.close();
                }
            } catch (Exception e) {
                if (Debugger.isDebugging()) {
                    ErrorManager.println(e);
                }
            }
        }
    }
    /**
     * Loads a class by name, turning a missing class
     * into a NoClassDefFoundError.
     *
     */
    static Class loadClass(String className) {
        // A missing class surfaces as NoClassDefFoundError with the ClassNotFoundException as its
        // cause. Every other throwable passes through unchanged.
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError)
                new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            // rethrow always throws, so this throw statement is never reached; it only satisfies
            // the compiler.
            throw rethrow(t);
        }
    }
    /**
     * T is inferred as RuntimeException at the call site, so a checked exception can be thrown
     * without being declared. Generics are erased, so the cast does nothing at run time.
     */
    private static <T extends Throwable>RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
