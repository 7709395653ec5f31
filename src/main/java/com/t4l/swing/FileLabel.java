/*
 * Shows a local file, a directory or a URL as a label with a text, a tooltip and a preview image
 * of at most 128 by 128 pixels. Setup runs formatText for the text and getDefaultImage for a quick
 * placeholder. A later updateIcon call runs makePreview, which tries folder index icons, EXIF
 * thumbnails, decoded images, generated previews and, last, the system icon for the file type. A
 * static Hashtable shared by every label maps type suffixes, directory paths, file paths and URL
 * strings to temp files that hold cached images. The preview is checked out from an ImageUtilities
 * pool and is handed back on replacement or checkIn, unless it is one of the shared static images.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ExifThumbnailReader;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * Exactly one of file or url is meant to be set by initialize; most behaviour branches on which
 * one it is, with file taking priority.
 */
public class FileLabel extends ResourceLabel {
              
    /**
     * Icon file names looked up inside a directory; the hng name is always tried first and the png
     * name only when that gives no image.
     */
    static public java.lang.String INDEX_ICON = "index_icon.png";
    static public java.lang.String INDEX_ICON_NEWHOTNESS = "index_icon.hng";
    
    /**
     * Generic folder icon taken from the system once, the first time getDirectoryImage(null) gets
     * one; typed Object, so readers check instanceof before casting.
     */
    static public Object folderImage = null;
    /**
     * Bundled folder icons used only when neither a system icon nor folderImage is available;
     * OSTricks.usingMac picks between this and the Mac image.
     */
    static public final BufferedImage folderImageWin = 
        ImageUtilities.createBufferedImage(
            FileLabel.class.getResource("resources/win_folder.png") );   

    static public final BufferedImage folderImageMac = 
        ImageUtilities.createBufferedImage(
            FileLabel.class.getResource("resources/mac_folder.png") );        

    static public final BufferedImage blankIcon = 
        ImageUtilities.createBufferedImage(
            FileLabel.class.getResource("resources/blankFileIcon.png") );

    /**
     * One transparent pixel; like the other shared images it is excluded from pool check-in.
     */
    static public final BufferedImage clearIcon = 
        new BufferedImage(1,1, BufferedImage.TYPE_INT_ARGB );        

    /**
     * Filled by the first getBlankIconImage call; callers get copies, so this instance itself is
     * never drawn on.
     */
    static protected BufferedImage blankIconImage = null; // will get set lazily
    
    /**
     * Drawn in place of a null source image by getPreviewImage.
     */
    static public final BufferedImage bustedIcon = 
        ImageUtilities.createBufferedImage(
            FileLabel.class.getResource("resources/bustedFileIcon.png") );


    /**
     * Either a pooled image from ImageUtilities.checkoutImage or one of the shared statics; the
     * reference checks before checkinImage keep the statics out of the pool.
     */
    protected BufferedImage preview;

    /**
     * Cancels any image load still running on monitor, then releases a pooled preview; getPreview
     * returns null until a new preview is built.
     */
    public void checkIn()
    {
        if (!monitor.isDone()) 
            monitor.cancel();
        
        // Identity comparisons: a copy of a shared image is pooled or freshly made, so only the
        // shared instances themselves are skipped.
        if (preview!=null && 
            preview!=blankIcon &&
            preview!=blankIconImage &&
            preview!=clearIcon &&
            preview!= bustedIcon &&
            preview!= folderImageMac &&
            preview!= folderImageWin &&
            preview != folderImage  )
        {
            ImageUtilities.checkinImage( preview );
        }            
        // Cleared even when it was a shared image, so the label holds no reference after check-in.
        preview=null;
    }

    public FileLabel() {
        super();
    }
    
    public FileLabel(File file)
    {
        this(file, null);
    }    

    /**
     * strings must be assigned before initialize because formatText reads it; with null,
     * formatText may load index.properties from the file's folder.
     */
    public FileLabel(File file, Strings strings) {
        this();
        
        this.strings = strings;
        initialize(file, null);
    }

    public FileLabel(File file, Strings strings, boolean showText)
    {
        this();
        
        this.strings = strings;
        // showText is set before initialize because initialize only calls setText when it is true;
        // the tooltip is set either way.
        this.showText = showText;
        initialize(file, null);
    }

    public FileLabel(File file, Strings strings, boolean showText, int iconSize)
    {
        this();
        
        this.strings = strings;
        this.showText = showText;
        // Width and height both take iconSize; the preview bitmap size still comes from
        // getMaximumPreviewWidth and getMaximumPreviewHeight.
        setIconSize( new Dimension(iconSize, iconSize));
        initialize(file, null);
    }

    public FileLabel(File file, Strings strings, boolean showText, int iconSize, boolean drawBorders)
    {
        this();

        this.strings = strings;
        this.showText = showText;
        setIconSize( new Dimension(iconSize, iconSize));
        this.drawBorders = drawBorders;
        initialize(file, null);
    }

    public FileLabel(URL url)
    {
        this( url, null );
    }

    public FileLabel(URL url, Strings strings) {
        this();
        
        this.strings = strings;
        // The plain URL is wrapped so later code can read the optional name, thumbsrc and icon
        // attributes.
        initialize(null, new ExtendedURL(url));
    }

    public FileLabel(URL url, Strings strings, boolean showText)
    {
        this();
        
        this.strings = strings;
        this.showText = showText;
        initialize(null, new ExtendedURL(url));
    }

    public FileLabel(URL url, Strings strings, boolean showText, int iconSize)
    {
        this();
        
        this.strings = strings;
        this.showText = showText;
        setIconSize( new Dimension(iconSize, iconSize));
        initialize(null, new ExtendedURL(url));
    }

    public FileLabel(URL url, Strings strings, boolean showText, int iconSize, boolean drawBorders)
    {
        this();

        this.strings = strings;
        this.showText = showText;
        this.drawBorders = drawBorders;
        setIconSize( new Dimension(iconSize, iconSize));
        initialize(null, new ExtendedURL(url));
    }                

    public FileLabel(ExtendedURL url, Strings strings, boolean showText, int iconSize, boolean drawBorders) {
        this();

        this.strings = strings;
        this.showText = showText;
        this.drawBorders = drawBorders;
        setIconSize(new Dimension(iconSize, iconSize));
        initialize(null, url);
    }

    public FileLabel(ExtendedURL url)
    {
        this();
        
        strings = null;
        initialize(null, url);
    }

    /**
     * Passed to every monitored image load in makePreview so checkIn can cancel it;
     * getPreviewImage skips caching once it is cancelled.
     */
    SimpleFeedbackMonitor monitor =
        new SimpleFeedbackMonitor() {
            public void finish() {}
        };

    BetterFile file = null;
    /**
     * Target of a link, set by initialize; makePreview, getObject and _isContainer prefer it over
     * file.
     */
    BetterFile linkFile = null;
    ExtendedURL url = null;

    public String text;
    public String tip;

    boolean drawBorders = false;

    /**
     * Set before the index.properties probe, so the probe runs at most once per label even when
     * loading fails.
     */
    boolean stringsLoaded = false;
    Strings strings;

    protected boolean showText = true;

    /**
     * True once a final preview exists or is being built, and also set when a cached or directory
     * image is already final; updateIcon does nothing while it is true.
     */
    private boolean isUpdated = false;

    /**
     * Stores file and url before getDefaultImage, because the cache key and the placeholder choice
     * are read from these fields.
     */
    public void initialize( File file, ExtendedURL url ) {
        this.file = BetterFile.getBetterFile(file);
        this.url = url;
        
        preview = getDefaultImage();

        if (file != null) {
            text = formatText(file.getName(), file.getAbsolutePath());
            tip = text;

            // For a link, the resolved target is kept so the preview comes from what the link
            // points to.
            if ( file!=null && MiscIO.isLink(file) ) {
                linkFile = MiscIO.resolveLink(file);
            }
        }
        else if (url != null) {
            // A URL uses the ExtendedURL name when present; otherwise formatText gets the URL file
            // part, which includes any query, and the path.
            if (url.getName() != null) {
                text = url.getName();
            }
            else {
                text =
                    formatText(
                        url.getURL().getFile(), url.getURL().getPath());
            }

            // Without a query the tooltip is the URL's file name; with one it falls back to the
            // text, before the suffix is stripped at the next step.
            if (url.getURL().toString().indexOf("?") == -1) {
                tip = MiscIO.getFileName(url.getURL());
            }
            else {
                tip = text;
            }
            text = MiscIO.getFileNameWithoutSuffix(text);

        }
        if ( showText ) setText(text);
        setToolTipText(tip);
    }


    /**
     * Text comes from the first source that yields a value: the strings table keyed by file name,
     * MiscIO.getLocalizedName, the name without its suffix, and last the full path.
     */
    protected String formatText(String name, String path)
    {
        // Only a file label with no strings and no earlier attempt probes its parent folder; a
        // load exception is swallowed and strings stays null.
        if (
                strings == null &&
                file != null && !stringsLoaded)
        {
            stringsLoaded = true;
            // Try loading up index.properties
            File test =
                new File(file.getParentFile(), "index.properties");
            if (test.exists() && test.canRead())
            {
                try
                {
                    strings = Strings.loadStrings(test, null);
                }
                catch (Exception e)
                {}
            }
        }

        if (strings != null)
        {
            String mytext = strings.get(name);

            if ( mytext != null ) {
                return mytext;
            }
        }

        String mtest = MiscIO.getLocalizedName(name);
        if ( mtest != null ) {
             return mtest;
        }
         
        String text = MiscIO.getFileNameWithoutSuffix(name);
        // Falls back to the path when stripping the suffix leaves null or an empty string.
        if (text==null || text.length()<=0) text = path;
        return text;
    }

    public File getFile() {
        return file;
    }

    public URL getURL()
    {
        if (url == null) return null;
        return url.getURL();
    }

    public ExtendedURL getExtendedURL() {
        return url;
    }

    public void setFile(File file) {
        initialize( file, null );
    }
    
    /**
     * Takes a URL or an ExtendedURL; any other non-null type fails the cast with
     * ClassCastException, and null leaves the label with neither file nor url.
     */
    public void setURL( Object url ) {
        if ( url instanceof URL )
            url = new ExtendedURL( (URL) url );
        initialize( null, (ExtendedURL) url );
    }
    
    /**
     * The flag is set before makePreview so repeat calls return at once; a null result clears it
     * so a later call can retry. The property change is posted to the Swing event thread with the
     * current icon, and the method always returns true.
     */
    public boolean updateIcon() {
        if  (!isUpdated() ) { 
            setUpdated(true);
            final BufferedImage r = makePreview();
            if (r != null ) {
                SwingUtilities.invokeLater( 
                    new Runnable() {
                        public void run() {
                            firePropertyChange("iconupdated", null, getIcon());
                        }
                    }
                );
            }
            else {
                setUpdated(false);
            }
        }
        return true;
    }

    public boolean isUpdated() {
        return isUpdated;
    }
    
    public void setUpdated(boolean b) {
        isUpdated = b;
    }
    
    private transient boolean thumbnailChecked = false;
    private transient BetterFile specialThumbnail;
    /**
     * For .jpg and .jpeg names, checked case-insensitively, asks once for a separate thumbnail
     * file; the transient fields memoize the answer, and a null answer means the file itself is
     * used.
     */
    protected BetterFile getThumbnailFile() {
        if (file == null) return null;
        
        if (!thumbnailChecked) {
            thumbnailChecked = true;
            String name = file.getName().toLowerCase();
           
            if (name.endsWith(".jpeg") || name.endsWith(".jpg")) {
                specialThumbnail = BetterFile.getBetterFile(ExifThumbnailReader.getThumbnailFile(file));
            }
        }
        
        if (specialThumbnail != null) return specialThumbnail;
        
        return file;
    }

    /**
     * Tries the thumbsrc attribute, then icon, each parsed as an absolute URL and skipped when
     * malformed, then the URL itself. url must be non-null.
     */
    protected URL getThumbnailURL() {
        if (url.get("thumbsrc") != null) {
            try { 
                return new URL((String) url.get("thumbsrc")); 
            }
            catch (MalformedURLException me) {
            }
            
        }
        if (url.get("icon") != null) {
            try { 
                return new URL((String) url.get("icon")); 
            }
            catch (MalformedURLException me) {
            }
        }
        
        return url.getURL();
    }
   
    /**
     * Shared by all labels. Keys are type suffixes, directory paths, file paths and URL strings;
     * values are temp files written by MiscAWT.cache, and each key keeps reusing its first temp
     * file.
     */
    final static Hashtable cachedIconTable = new Hashtable();

    /**
     * type must be non-null. Snippet and button types, matched ignoring case, always get the blank
     * icon.
     */
    public static BufferedImage getDefaultFileTypeImage( String type, File file )
    {

        if ( type.equalsIgnoreCase("snippet") ||
            type.equalsIgnoreCase("snippets") ||
            type.equalsIgnoreCase("button") ||            
            type.equalsIgnoreCase("buttons") ) {

            return getBlankIconImage();
        }

        BufferedImage bi = null;

        // A cached image for the type is tried first; a read failure falls through to a fresh
        // lookup.
        if (cachedIconTable.get(type) != null) {
            File f = (File) cachedIconTable.get(type);
            
            try {
                bi = MiscAWT.uncache(null, f, type);
            } catch (Exception e) {
                bi = null;
            }
            
            if (bi != null) return bi;
        }

        try
        {
            // With no file, a temp file with the type as suffix stands in so the system icon for
            // that type can be read.
            File temp = file;
            if (temp == null)
                temp = FileManager.createTempFile(-1l, null, "temp", type, true);

            bi = ImageUtilities.getFileIconImage( temp );

            // Icons are cached by type, so later files of the same type reuse the first icon; lnk
            // results are never cached and are looked up every time.
            if (bi != null && ! type.equals("lnk")) {
                File f = (File) cachedIconTable.get(type);
                if ( f == null )
                    f = FileManager.createTempFile(-1l, null, "fileLabel", "img", true);
                
                MiscAWT.cache( bi, f );
                cachedIconTable.put(type, f);
        
            }
        }
        catch (Exception e) { }

        if (bi == null)
            bi = getBlankIconImage();

        return bi;
    }

    /**
     * A null dir means the generic folder icon. For a real directory the order is the path cache,
     * the two index icons, then the system icon; shared images are returned as copies.
     */
    public static BufferedImage getDirectoryImage(
        File dir )
    {        
        boolean defaultFolder = (dir==null);


        // The memoized generic icon is copied so the caller may draw on it without changing the
        // shared one.
        if (defaultFolder &&
                folderImage != null &&
                folderImage instanceof BufferedImage) {
            return ImageUtilities.copy((BufferedImage) folderImage);
        }

        if ( !defaultFolder ) {
            java.lang.String cacheKey = dir.getAbsolutePath();
            if (cachedIconTable.get(cacheKey) != null) {
               File f = (File) cachedIconTable.get(cacheKey);
               try {
                   return MiscAWT.uncache(null, f, cacheKey);
               } catch (Exception e) {
                   
               }
            }
        }
        

        BufferedImage bi = null;

        if (dir != null ) {
            java.io.File icoFile = new java.io.File(dir, INDEX_ICON_NEWHOTNESS);
            if (icoFile.isFile()) {
                bi = ImageUtilities.createBufferedImage(icoFile);
            }
            
            // fall back to the older icon name
            if (bi == null) {
                java.io.File iconFile = new java.io.File(dir, INDEX_ICON);
                if (iconFile.isFile()) {
                    bi = ImageUtilities.createBufferedImage(iconFile);
                }
            }

            // Only index icons are cached by directory path; a system icon for a real directory is
            // looked up on every call.
            if ( bi != null ) {
                java.lang.String cacheKey = dir.getAbsolutePath();
                try {
                    File f = (File) cachedIconTable.get(cacheKey);
                    if ( f == null )
                        f = FileManager.createTempFile(-1l, null, "fileLabel", "img", true);
                    
                    MiscAWT.cache( bi, f );
                    cachedIconTable.put(cacheKey, f);
                }
                catch (Exception e) { }
            }
        }
        
        if ( bi == null ) {
            try
            {
                // The generic icon is read from a temp folder, which is deleted straight away and
                // whose icon becomes folderImage.
                if (dir==null)
                    dir = FileManager.createTempFolder("directory");

                bi = ImageUtilities.getFileIconImage(dir);

                if (defaultFolder)
                    dir.delete();

                if (defaultFolder) {
                    folderImage = ImageUtilities.copy(bi);
                }
            }
            catch (Exception e) {
            }
        }

        // Last resort: folderImage if set, else the bundled Mac or Windows folder.
        if (bi == null) {

            if (folderImage != null) {
                return ImageUtilities.copy( (BufferedImage)folderImage);
            } else if (OSTricks.usingMac) {

                return ImageUtilities.copy(folderImageMac);

            } else {
                return ImageUtilities.copy(folderImageWin);
            }
        } else {
            return bi;
        }
    }
    
    /**
     * Builds the final preview in stages, each running only while image is still null, then scales
     * it. A directory uses its index icons. A file uses an EXIF thumbnail or a decoded image, or a
     * generated preview. A URL uses its thumbnail URL. What is left gets the system type icon.
     * Exceptions in the file and URL stages are swallowed, leaving image null for the next stage.
     */
    public BufferedImage makePreview() {

        BufferedImage image = null, b = null;
        
        boolean showBroken = false;

        File file = this.file;
        // A link's target replaces the file for the directory check and the later stages.
        if ( linkFile != null ) file = linkFile;

        if (file != null)
        {
            if (file.isDirectory() && file.exists()) {
            
                java.io.File icoFile = new java.io.File(file, INDEX_ICON_NEWHOTNESS);
                if (icoFile.isFile()) {
                    Image i = ImageUtilities.createBufferedImage(icoFile, monitor);
                    if ( i!=null ) {
                        b = ImageUtilities.createBufferedImage(i);
                        // getPreviewImage here makes image the new preview, so the final scaling
                        // step below is skipped for it.
                        image = getPreviewImage(b);
                    }
                }
                
                if (image == null) {
                    java.io.File iconFile = new java.io.File(file, INDEX_ICON);
                    if (iconFile.isFile()) {
                        Image i = ImageUtilities.createBufferedImage(iconFile, monitor);
                        if ( i!=null ) {
                            b = ImageUtilities.createBufferedImage(i);
                            image = getPreviewImage(b);
                        }
                    }
                }
                
            } 
        }
      
        if (image==null) {
            try {
                // Links keep their target; other files may switch to the separate EXIF thumbnail
                // file.
                if (linkFile == null) file = this.getThumbnailFile();
                
                if (file!=null && !file.isDirectory() && file.exists() )
                {
                    // Files the image decoder accepts try the embedded EXIF thumbnail first and
                    // decode the full image only when there is none.
                    if (ImageUtilities.accepts(file)) {
                        try {
                            image = ExifThumbnailReader.getThumbnail(file);
                            if (image == null) {
                                image = ImageUtilities.createBufferedImage(file, monitor);
                            }                                
                        }
                        catch (Exception ex) {
                            ErrorManager.println(ex);
                        }
                    }
                    else if (MiscIO.getSuffix(file).equals("txt") || MiscIO.getSuffix(file).equals("rtf")) {
                        image = null;
                    }
                    else if ( 
                        file!=null && file.getParentFile() !=null &&
                        (Tech4Learning.getGraphicImageFileFilter().accept(
                            file.getParentFile(), file.getName() ) || Tech4Learning.getTech4LearningFileFilter().accept(
                            file.getParentFile(), file.getName() ) )) {
                        // Graphic or product files matched by the filters try the large preview,
                        // then the small one, then a preview file on disk.
                        b = ImageUtilities.getLargePreviewImage( file );
                        if (b == null)
                            b = ImageUtilities.getPreviewImage( file );
                        
                        if ( b != null ) {
                            image = b;
                        }
                        else {
                            File p = ImageUtilities.getPreviewFile( file );
                            if ( p != null )
                                image = ImageUtilities.createBufferedImage(p);
                        }
                    }
                    
                    
                }
                else if ( this.url != null )
                {
                    showBroken = true;
                    
                    URL thumburl = getThumbnailURL();
                    
                    // A URL with a query shows the generic folder icon instead of loading its
                    // content.
                    if (urlIsQuery(thumburl)) {
                        image = getDirectoryImage(null);
                    } else if (ImageUtilities.accepts(thumburl)) {
                        image = ImageUtilities.createBufferedImage(thumburl, monitor);    
                    }
                    else if ( 
                        !MiscIO.getSuffix(thumburl.getFile()).equalsIgnoreCase("txt") &&
                        !MiscIO.getSuffix(thumburl.getFile()).equalsIgnoreCase("rtf") ) {
                        b = ImageUtilities.getLargePreviewImage( thumburl );
                        if (b == null) {
                            b = ImageUtilities.getPreviewImage( thumburl );
                        }                        
                        
                        if ( b != null ) {
                            image = b;
                        }
                        else {
                            File p = ImageUtilities.getPreviewFile( thumburl );
                            if ( p != null )
                                image = ImageUtilities.createBufferedImage(p);
                        }
                    }
                    else {
                        image =
                            ImageUtilities.createBufferedImage(
                                FileLabel.class.getResource(
                                    "resources/textFileIcon.png"));
                    }
                }
                
                
            }
            catch (Exception e)
            {
            }
        }

        if (image==null) {
            if ( this.file != null ) {
                // Type icons are keyed on the original file or URL name, not on a link target or
                // thumbnail.
                image = getDefaultFileTypeImage( MiscIO.getSuffix( this.file.getAbsolutePath(), true, 10), this.file );
            }
            else if (url != null) { 
                image = getDefaultFileTypeImage( MiscIO.getSuffix( this.url.getName(), true, 10), null );
            }
        }

        // An image that is already the preview was scaled in the directory stage; scaling it again
        // would check in the pool image being read.
        if (image == null || image != preview) image = getPreviewImage(image );


        return image;
    }
    
    /**
     * Bounds for the preview bitmap; subclasses may override them.
     */
    protected int getMaximumPreviewWidth() { return 128; }
    protected int getMaximumPreviewHeight() { return 128; }
    
    /**
     * Copies the busted icon when image is null, then shrinks the size to fit the bounds while
     * keeping its aspect ratio; smaller images keep their size. For 512x256, wratio 0.25 and
     * hratio 0.5 give ratio 0.25 and 128x64.
     */
    protected BufferedImage getPreviewImage( BufferedImage image ) {

        if ( image == null ) image = ImageUtilities.copy(bustedIcon);

        int w = image.getWidth();
        int h = image.getHeight();
        
        if ( w > getMaximumPreviewWidth() || h > getMaximumPreviewHeight() ) {
            double wratio =  (getMaximumPreviewWidth()*1.) / (w*1.);
            double hratio =  (getMaximumPreviewHeight()*1.) / (h*1.);            
            double ratio = Math.min( wratio, hratio );
            w = (int) (w * ratio);
            h = (int) (h * ratio);            
        }
        
        // Truncation can give zero for a very thin image, such as 1000x5 giving 128x0, and a
        // bitmap needs at least one pixel each way.
        if ( w == 0 ) w = 1;
        if ( h == 0 ) h = 1;
        
        if ( preview!=null &&
            preview!=blankIcon &&
            preview!=blankIconImage &&
            preview!=clearIcon &&
            preview != bustedIcon &&
            preview != folderImageMac &&
            preview != folderImageWin &&
            preview != folderImage  ) 
        {
            // The old preview is released before the new one is checked out; the caller must not
            // pass in the current preview, since it would then be drawn after release.
            ImageUtilities.checkinImage( preview );
        } 
        
        preview = ImageUtilities.checkoutImage( w, h, BufferedImage.TYPE_INT_ARGB, true );
        
        // The fill colour is cleared while drawing and restored afterwards, so a subclass fill
        // does not reach the bitmap.
        Color c = fillIconColor();
        setFillIconColor(null);
        makeImage( image, preview );
        setFillIconColor( c );
        
        // Caching is skipped for placeholders before update, for cancelled loads and for 1-pixel
        // results.
        if ( isUpdated() && !monitor.isCancelled() && w>1 && h>1 )
            putCachedPreviewImage(this, preview);

        return preview;            
    }
    
    public BufferedImage getPreview() { return preview; }
    
    protected Color fillIconColor() { return null; }    
    protected void setFillIconColor( Color c ) { }    

    
    /**
     * Draws source onto dest, scaled down to fit and centred when dest is smaller in either
     * direction, otherwise centred at full size. Example: 300x200 into 128x85 gives ratios 0.4267
     * and 0.425, so 0.425 is used; the scaled width is 127.5, offset by 0.25.
     */
    protected void makeImage( BufferedImage source, BufferedImage dest ) {

        Graphics2D g = (Graphics2D) dest.getGraphics();
        
        int padding = 0;

        AffineTransform oldT = g.getTransform();
        AffineTransform t = new AffineTransform();

        Rectangle2D r2 = new Rectangle2D.Double(0, 0, source.getWidth(),
            source.getHeight());
        
        
        boolean scale = dest.getWidth()<source.getWidth() || dest.getHeight() < source.getHeight();
        if ( scale ) {
            int zx = dest.getWidth() - padding*2;
            int zy = dest.getHeight() - padding*2;
            double wRatio = zx / r2.getWidth();
            double hRatio = zy / r2.getHeight();
            
            // find smaller ratio, which will keep both x and y scaled to fit, while maintaining aspect ratio
            double ratio = Math.min(wRatio, hRatio);
            
            // center the scaled image within the padded area
            t.translate( 
                padding - (ratio*r2.getWidth() - zx)/2, 
                padding - (ratio*r2.getHeight() - zy)/2);
            t.scale( ratio, ratio );

        } else {
            // center
            int ox = dest.getWidth()/2 - source.getWidth()/2;
            int oy = dest.getHeight()/2 - source.getHeight()/2;

            t.translate(ox, oy);

        }

        AffineTransform t2 = new AffineTransform(oldT);        
        // The local transform is applied first and the graphics' existing transform after it.
        t2.concatenate(t); // <-- t first
        g.setTransform(t2);
        
        // The clip is set after the transform, so it is in source coordinates and limits drawing
        // to the source bounds.
        g.setClip(r2);
    
        g.setRenderingHints(ImageUtilities.qualityHints );
        g.drawImage(source, 0, 0, null);

        // The transform is restored before the border so the border is drawn in plain dest pixels.
        g.setTransform(oldT);
        

        // Borders are drawn only for file labels that are not directories, and only when
        // drawBorders is set.
        if (
            drawBorders &&
            file!=null && !file.isDirectory() ) {

            g.setColor(Color.black);
            g.drawRect(0,0,dest.getWidth()-1, dest.getHeight()-1 );
        }

        g.dispose();
    }


    /**
     * Finds a fast placeholder. A cached preview or a directory image counts as final and sets
     * updated, so updateIcon never builds those again; with neither file nor url, bi stays null
     * and the busted icon is shown.
     */
    protected BufferedImage getDefaultImage() {
        BufferedImage bi = getCachedPreviewImage( this );
        if ( bi == null ) {
            if ( file != null ) {
                if ( file.isDirectory() ) {
                    bi = FileLabel.getDirectoryImage(file);
                    setUpdated(true);
                }
                else {
                    bi = getDefaultFileTypeImage( MiscIO.getSuffix( file.getAbsolutePath(), true, 10), file );
                }
            }
            else if (url != null) {
                // Query URLs show the generic folder; other URLs get the type icon for the suffix
                // of the URL file part.
                if ( urlIsQuery(url.getURL()) ) {
                    bi = FileLabel.getDirectoryImage(null);
                }
                else {
                    bi = getDefaultFileTypeImage( MiscIO.getSuffix( url.getURL().getFile(), true, 10), null );
                }
            }
        } else setUpdated(true);
        
        return getPreviewImage(bi);
    }
    
    /**
     * Any question mark in the whole URL string counts, including one inside a fragment. url must
     * be non-null.
     */
    private boolean urlIsQuery( URL url ) {
        String s = url.toString();
        return s.indexOf("?") != -1;
    }
    
    /**
     * Compares two labels by their text, ignoring case.
     */
    public int compareTo(Object obj)
    {
        // A null argument fails the instanceof test and then throws NullPointerException from
        // getClass.
        if (!(obj instanceof FileLabel))
            throw new ClassCastException(
                "A FileLabel object expected, but " +
                "got a " + obj.getClass());
                
        // Both texts are upper-cased before the comparison, so case does not affect order.
        String objtxt = ((FileLabel) obj).getText().toUpperCase();
        
        String mytxt = getText().toUpperCase();
        
        return mytxt.compareTo(objtxt);
    }
    
    /**
     * Memoized the first time: the system icon of an empty temp file, deleted after reading, or
     * the bundled blank icon when that fails. Every caller gets a copy.
     */
    protected static BufferedImage getBlankIconImage() {
        if ( blankIconImage != null )
            return ImageUtilities.copy(blankIconImage);
        
        BufferedImage bi = null;
        try {
            File f = FileManager.createTempFile(-1l, null, "blank", "", true);
            
            f.createNewFile();
            
            bi = ImageUtilities.getFileIconImage( f );
            
            f.delete();
            
        } catch (Exception e) {
        }

        if (bi == null)
            bi = ImageUtilities.createBufferedImage(
                FileLabel.class.getResource("resources/blankFileIcon.png") );
        
        
        blankIconImage = bi;
        return ImageUtilities.copy(blankIconImage);
    }
    
    /**
     * The key is the absolute path for any file, directory or not, or the URL string; a directory
     * path is also where getDirectoryImage caches index icons, so both share one entry.
     */
    public static BufferedImage getCachedPreviewImage( FileLabel label ) {
        java.lang.String cacheKey = null;
        if ( label.file!=null ) {
            if ( label.file!= null && label.file.isDirectory() ) {
                cacheKey = label.file.getAbsolutePath();
            }
            else {
                cacheKey = label.file.getAbsolutePath();
            }
        }
        else if ( label.url != null ) {
            cacheKey = label.url.getURL().toString();
        }
        
        BufferedImage bi = null;
        if ( cacheKey!=null && cachedIconTable.get(cacheKey) != null) {
            
            File f = (File) cachedIconTable.get(cacheKey);
            try {
                // A read failure counts as a miss and returns null.
                bi = MiscAWT.uncache(null, f, cacheKey);
            } catch (Exception e) {
                bi = null;
            }
            
        } 
        return bi;
    }
    
    /**
     * Writes the image to the temp file already mapped to the label's key, or to a new one; errors
     * are swallowed, leaving the previous entry in place.
     */
    public static void putCachedPreviewImage( FileLabel label, BufferedImage bi ) {
        java.lang.String cacheKey = null;
        
        if ( label.file!=null ) {
            if ( label.file!= null && label.file.isDirectory() ) {
                cacheKey = label.file.getAbsolutePath();
            }
            else {
                cacheKey = label.file.getAbsolutePath();
            }
        }
        else if ( label.url != null ) {
            cacheKey = label.url.getURL().toString();
        }
        
        if (cacheKey!=null) {
            // Prints the current stack trace for keys containing this marker; caching goes on
            // unchanged.
            if (cacheKey.indexOf("HugeJPG") != -1) Thread.dumpStack();
            
            try {
                File f = (File) cachedIconTable.get(cacheKey);
                if ( f == null )
                    f = FileManager.createTempFile(-1l, null, "fileLabel", "img", true);
                
                MiscAWT.cache( bi, f );
                cachedIconTable.put(cacheKey, f);
            }
            catch (Exception e) { }
        }                                
    }
    
    /**
     * Returns the link target before the file and the file before the URL, or null when none is
     * set.
     */
    public Object getObject() {
        if ( linkFile != null ) return linkFile;
        if ( file != null ) return file;
        if ( url != null ) return url;
        
        return null;
    }
    
    /**
     * A container is a directory, judged on the link target when there is one, or a URL with a
     * query.
     */
    protected boolean _isContainer() {
        if ( linkFile != null ) return linkFile.isDirectory();
        if ( file != null ) return file.isDirectory();
        if ( url != null ) return urlIsQuery(url.getURL());
        return false;
    }
    
}
