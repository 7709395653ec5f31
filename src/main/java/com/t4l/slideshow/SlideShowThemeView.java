package com.t4l.slideshow;

import com.t4l.SystemConfiguration;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.net.URLResource;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * This class is used to generate an overlay and underlay for a page of a slide show theme, a canvas that
 * only paints the sprites that are hidden behind the main image (underlay), put over the main image (overlay)
 * and a transform and rectangle to draw the main image. Once these are generated they can be used to
 * quickly generate a themed slide show.<P>
 *
 * NOTE: This class holds onto a large amount of memory if you call initializeView;
 * if you need it to be removed from memory use the dispose method.
 *
 */
public class SlideShowThemeView {
	final SlideShowTheme slideShowTheme;
	final String page;
	final int pageType;
	/**
	 * The width of each image sent to be displayed on this view (number of pixels)
	 */
	int inputImageWidth;
	/**
	 * The height of each image sent to be displayed on this view (number of pixels)
	 */
	int inputImageHeight;
	/**
	 * The width that the themed slide show will be drawn at (number of pixels)
	 */
	final int outputImageWidth;
	/**
	 * The height that the themed slide show will be drawn at (number of pixels)
	 */
	final int outputImageHeight;

    boolean initialized = false;

    BufferedImage workImage;

    BufferedImage underlayImage;
	BufferedImage overlayImage;

	AffineTransform mainImageTransform;
	Rectangle2D mainImageRectangle;

	File overlayImageFile = null;
	File underlayImageFile = null;

    static Object lastUncachedImageLock    = new Object();
    static BufferedImage lastUncachedOverlayImage;
	static BufferedImage lastUncachedUnderlayImage;

	static File lastUncachedOverlayImageFile;
	static File lastUncachedUnderlayImageFile;

	/**
	 * The constructor is a fairly fast operation, but you should initializeView it somewhere else
	 * so the loading can be done in a separate thread than the setup, but it is handled well if you don't
	 *
	 * @param theme the theme whose page is shown by this view
	 * @param page the name of the theme page
	 * @param inputImageWidth width of the input image for displaying a preview in the theme
	 * @param inputImageHeight height of the input image for displaying a preview in the theme
	 * @param outputImageWidth width of the display that will be showing the themed slide show
	 * @param outputImageHeight height of the display that will be showing the themed slide show
	 * @param pageType The type of the page that will be generated from this view
	 */
	public SlideShowThemeView( SlideShowTheme theme, String page, int inputImageWidth, int inputImageHeight, int outputImageWidth,
					  int outputImageHeight, int pageType ) {
		this.slideShowTheme = theme;
		this.page = page;

		this.inputImageWidth = inputImageWidth;
		this.inputImageHeight = inputImageHeight;
		this.outputImageWidth = outputImageWidth;
		this.outputImageHeight = outputImageHeight;
		this.pageType = pageType;
	}

    protected synchronized void cache()
    {
        // Every method also locks the SlideShowTheme Class object, loaded once into
        // slideShowThemeClass. All views therefore share one lock around the static last-uncached
        // pair.
        synchronized( slideShowThemeClass != null ? slideShowThemeClass : ( slideShowThemeClass = loadClass("com.t4l.slideshow.SlideShowTheme") ) )
        {
            try
            {
                if( overlayImage == null || underlayImage == null ) return;

                // The files must be set before dispose, since updateLastUncachedImage calls equals
                // on them.
                overlayImageFile      = MiscAWT.cache( -1L, overlayImage );
                underlayImageFile     = MiscAWT.cache( -1L, underlayImage );

                // Drops this view's images, leaving them only as the held pair. uncache reloads
                // them from these files.
                dispose();

                saveToPreviousSessionCache();
            }
            catch( Exception e )
            {
                ErrorManager.println( e );

                // Cleared so the next initializeView starts over.
                initialized = false;
            }
        }
    }

    protected synchronized void recache()
    {
        synchronized( slideShowThemeClass != null ? slideShowThemeClass : ( slideShowThemeClass = loadClass("com.t4l.slideshow.SlideShowTheme") ) )
        {
            dispose();
        }
    }

    protected synchronized void uncache()
    {
        synchronized( slideShowThemeClass != null ? slideShowThemeClass : ( slideShowThemeClass = loadClass("com.t4l.slideshow.SlideShowTheme") ) )
        {
            try
            {
                if( overlayImage != null && underlayImage != null ) return;

                // When the files match the held pair, those images are shared instead of being
                // read again. A null overlayImageFile lands in the catch and clears initialized.
                if( overlayImageFile.equals( lastUncachedOverlayImageFile ) && underlayImageFile.equals( lastUncachedUnderlayImageFile ) )
                {
                    overlayImage          = lastUncachedOverlayImage;
                    underlayImage         = lastUncachedUnderlayImage;
                }
                else
                {
                    // The pair read here becomes the held pair, so the next view with the same
                    // files skips reading.
                    overlayImage          = ImageUtilities.checkoutImage( outputImageWidth, outputImageHeight );
                    underlayImage         = ImageUtilities.checkoutImage( outputImageWidth, outputImageHeight );

                    overlayImage          = MiscAWT.uncache( overlayImage, overlayImageFile, null );
                    underlayImage         = MiscAWT.uncache( underlayImage, underlayImageFile, null );

                    updateLastUncachedImage( overlayImage, underlayImage, overlayImageFile, underlayImageFile );
                }
            }
            catch( Exception e )
            {
                ErrorManager.println( e );

                initialized = false;
            }
        }
    }

    protected static void updateLastUncachedImage( BufferedImage overlayImage, BufferedImage underlayImage,
                                                   File overlayImageFile, File underlayImageFile )
    {
        // Static, so only the shared class lock guards the static fields here.
        synchronized( slideShowThemeClass != null ? slideShowThemeClass : ( slideShowThemeClass = loadClass("com.t4l.slideshow.SlideShowTheme") ) )
        {
            // Keeps one in-memory pair for all views, matched by image identity and file equality.
            // A replaced image goes back to the ImageUtilities pool. Passing a null image while
            // one is held releases the held one.
            if( overlayImage != lastUncachedOverlayImage || underlayImage != lastUncachedUnderlayImage
                || !overlayImageFile.equals( lastUncachedOverlayImageFile ) || !underlayImageFile.equals( lastUncachedUnderlayImageFile ) )
            {
                if( Debugger.isDebugging() ) System.out.println( "SSTV: changed cached" );

                if( overlayImage != lastUncachedOverlayImage )
                {
                    ImageUtilities.checkinImage( lastUncachedOverlayImage );

                    lastUncachedOverlayImage = overlayImage;
                }
                if( underlayImage != lastUncachedUnderlayImage )
                {
                    ImageUtilities.checkinImage( lastUncachedUnderlayImage );

                    lastUncachedUnderlayImage = underlayImage;
                }

                lastUncachedOverlayImageFile   = overlayImageFile;
                lastUncachedUnderlayImageFile  = underlayImageFile;
            }
            else
            {
                if( Debugger.isDebugging() ) System.out.println( "SSTV: last cached up to date" );
            }
        }
    }

    protected synchronized void dispose()
    {
        synchronized( slideShowThemeClass != null ? slideShowThemeClass : ( slideShowThemeClass = loadClass("com.t4l.slideshow.SlideShowTheme") ) )
        {
            updateLastUncachedImage( overlayImage, underlayImage, overlayImageFile, underlayImageFile );

            // The files are kept so uncache can reload the images.
            workImage = null;
            overlayImage = null;
            underlayImage = null;
        }
    }

	/**
	 * Either load this view from the document or the previous session cache, or fall back
	 * to the slow method of generating the images to composite
	 *
	 * @throws Exception on any error
	 */
	protected synchronized void initializeView() throws Exception {
        // Set before loading so a reentrant call returns at once. The catch resets it so a failed
        // load is retried.
        if( initialized ) return;

        initialized = true;

        synchronized( slideShowThemeClass != null ? slideShowThemeClass : ( slideShowThemeClass = loadClass("com.t4l.slideshow.SlideShowTheme") ) )
        {
            try
            {
                // Tried in order of cost: the theme document, then the preferences, then painting
                // the page. The two loaders only set the files and geometry; the images come later
                // from uncache.
                if( loadFromDocument() ) return;

                if( loadFromPreviousSessionCache() ) return;

                generate();
            }
            catch( Exception e )
            {
                initialized = false;

                ErrorManager.println(e);

                throw e;
            }
        }
    }

    private String getCachingPrefix()
    {
        // Hashes the lower-cased theme source using the platform default charset. For page "cover"
        // and pageType 2 the prefix looks like "themeview-305419896-cover-2-". The document and
        // the preferences use the same keys.
        CRC32 crc = new CRC32();

        crc.update( slideShowTheme.themeReader.getThemeSource().toString().toLowerCase().getBytes() );

        String prefix = "themeview-" + crc.getValue() + "-" + page + "-" + pageType + "-";

        return prefix;
    }

	protected boolean loadFromDocument()
	{
        try
        {
            String prefix = getCachingPrefix();

            VisualCanvasGroup document = slideShowTheme.themeReader.getMasterGroup();

            underlayImageFile = loadImageFromDocument( prefix + "underlay", document );

            overlayImageFile = loadImageFromDocument( prefix + "overlay", document );

            mainImageRectangle = (Rectangle2D) document.getValue( prefix + "mainImageRectangle" );

            mainImageTransform = (AffineTransform) document.getValue( prefix + "mainImageTransform" );

            Integer ih = (Integer) document.getValue( prefix + "inputImageHeight" );
            Integer iw = (Integer) document.getValue( prefix + "inputImageWidth" );
            Integer oh = (Integer) document.getValue( prefix + "outputImageHeight" );
            Integer ow = (Integer) document.getValue( prefix + "outputImageWidth" );

            // All four sizes must equal this view's and both files must exist, otherwise the
            // document entry is ignored.
            if( ih == null || ih.intValue() != inputImageHeight ||
                iw == null || iw.intValue() != inputImageWidth || oh == null || oh.intValue() != outputImageHeight ||  ow == null || ow.intValue() != outputImageWidth ||
                underlayImageFile == null || !underlayImageFile.exists() || overlayImageFile == null || !overlayImageFile.exists() ||
                mainImageRectangle == null || mainImageTransform == null )
            {
                return false;
            }

            return true;
        }
        catch( Exception e )
        {
            ErrorManager.println( e );
        }

        return false;
	}

	/**
	 * Writes the same keys loadFromDocument reads.
	 */
	protected void saveToDocument() throws Exception
	{
        String prefix = getCachingPrefix();

        VisualCanvasGroup document = slideShowTheme.themeReader.getMasterGroup();

        saveImageToDocument( prefix + "underlay", underlayImageFile, document );

        saveImageToDocument( prefix + "overlay", overlayImageFile, document );

        document.setValue( prefix + "mainImageRectangle", mainImageRectangle );

        document.setValue( prefix + "mainImageTransform", mainImageTransform );

        document.setValue( prefix + "inputImageHeight", new Integer( inputImageHeight ) );
        document.setValue( prefix + "inputImageWidth", new Integer( inputImageWidth ) );
        document.setValue( prefix + "outputImageHeight", new Integer( outputImageHeight ) );
        document.setValue( prefix + "outputImageWidth", new Integer( outputImageWidth ) );
	}

	protected boolean loadFromPreviousSessionCache()
	{
        try
        {
            String prefix = getCachingPrefix();

            overlayImageFile  = PreferenceManager.protectedManager.getFile( prefix + "overlay.img", null );

            underlayImageFile = PreferenceManager.protectedManager.getFile( prefix + "underlay.img", null );

            mainImageRectangle = PreferenceManager.protectedManager.getRectangle2D( prefix + "mainImageRectangle", null );

            String transformContent = PreferenceManager.protectedManager.getString( prefix + "mainImageTransform", null );

            if( transformContent != null )
            {
                // The six matrix entries saveToPreviousSessionCache wrote from getMatrix.
                float transformMatrix[] = (float[]) XMLUtils.decodeNumberArray( transformContent );

                mainImageTransform = new AffineTransform( transformMatrix );
            }
            else
            {
                mainImageTransform = null;
            }

            int ih = PreferenceManager.protectedManager.getInt( prefix + "inputImageHeight", -1 );
            int iw = PreferenceManager.protectedManager.getInt( prefix + "inputImageWidth", -1 );
            int oh = PreferenceManager.protectedManager.getInt( prefix + "outputImageHeight", -1 );
            int ow = PreferenceManager.protectedManager.getInt( prefix + "outputImageWidth", -1 );

            // A size mismatch, a missing or unreadable file, or missing geometry rejects the whole
            // entry, and generate rebuilds it.
            if( ih != inputImageHeight || iw != inputImageWidth || oh != outputImageHeight || ow != outputImageWidth ||
                underlayImageFile == null || !underlayImageFile.exists() || !underlayImageFile.canRead() ||
                overlayImageFile == null || !overlayImageFile.exists() || !overlayImageFile.canRead() ||
                mainImageRectangle == null || mainImageTransform == null )
            {
                return false;
            }

            // The entry is also rejected when the theme's transient checksum is absent or differs
            // from the stored crc, which defaults to 0.
            Long checksum = (Long) slideShowTheme.themeReader.getMasterGroup().getTransientValue( "checksum" );
            long crc = PreferenceManager.protectedManager.getLong( prefix + "crc", 0L );
            if( checksum == null || checksum.longValue() != crc )
            {
                return false;
            }

            return true;
        }
        catch( Exception e )
        {
            ErrorManager.println( e );
        }

        return false;
	}

	protected void saveToPreviousSessionCache()
	{
        try
        {
            String prefix = getCachingPrefix();

            File cachedOverlayFile, cachedUnderlayFile;

            // pick a random id that is not yet used by either file in the temp directory
            do
            {
                // Loops until both names are free, so the overlay and underlay copies share one
                // id.
                int rand = Math.abs( new Random().nextInt() );

                cachedOverlayFile  = new File( SystemConfiguration.getTempDirectoryPath(), "overlay" + rand + ".img" );
                cachedUnderlayFile = new File( SystemConfiguration.getTempDirectoryPath(), "underlay" + rand + ".img" );
            }
            while( cachedOverlayFile.exists() || cachedUnderlayFile.exists() );

            MiscIO.copyFile( overlayImageFile, cachedOverlayFile );
            MiscIO.copyFile( underlayImageFile, cachedUnderlayFile );

            PreferenceManager.protectedManager.setFile( prefix + "overlay.img", cachedOverlayFile );

            PreferenceManager.protectedManager.setFile( prefix + "underlay.img", cachedUnderlayFile );

            PreferenceManager.protectedManager.setRectangle2D( prefix + "mainImageRectangle", mainImageRectangle );

            double transformMatrix[] = new double[6];

            mainImageTransform.getMatrix( transformMatrix );

            PreferenceManager.protectedManager.setString( prefix + "mainImageTransform", XMLUtils.encodeNumberArray( transformMatrix, false ) );

            PreferenceManager.protectedManager.setInt( prefix + "inputImageHeight", inputImageHeight );
            PreferenceManager.protectedManager.setInt( prefix + "inputImageWidth", inputImageWidth );
            PreferenceManager.protectedManager.setInt( prefix + "outputImageHeight", outputImageHeight );
            PreferenceManager.protectedManager.setInt( prefix + "outputImageWidth", outputImageWidth );

            Long checksum = (Long) slideShowTheme.themeReader.getMasterGroup().getTransientValue( "checksum" );

            // No crc is written without a checksum, and loadFromPreviousSessionCache rejects the
            // entry in that case.
            if( checksum != null )
            {
                PreferenceManager.protectedManager.setLong( prefix + "crc", checksum.longValue() );
            }
        }
        catch( Exception e )
        {
            ErrorManager.println( e );
        }
	}

	/**
	 * The slow generation of the view that is used if no cached view can be loaded
	 */
	protected void generate() {
        System.out.println( "generating" );
		workImage = ImageUtilities.checkoutImage( outputImageWidth, outputImageHeight );

        underlayImage  = ImageUtilities.checkoutImage( outputImageWidth, outputImageHeight );

        BufferedImage dummyImage = ImageUtilities.checkoutImage( inputImageWidth, inputImageHeight );

        final VisualImage dummyVisualImage = new GeneratorImage( dummyImage );

        // Replaces the requested input size with the size the VisualImage reports. This is the
        // size the caches store and later compare against.
        inputImageWidth = dummyVisualImage.getWidth();
        inputImageHeight = dummyVisualImage.getHeight();

		// paintMember runs inside this paint and draws into workImage and underlayImage, so both
		// must be checked out first. The lines after this read workImage and mainImageTransform as
		// paintMember left them.
		MiscAWT.runInEventDispatchThread( true, new Runnable() {
			public void run() {
				VisualCanvas themedCanvas;
				themedCanvas = SlideShowThemeView.this.slideShowTheme.themeReader.getPageCanvas( dummyVisualImage, page, "Dummy" );
                SlideShowTheme.removeButtons( themedCanvas, pageType );
				themedCanvas.paint( workImage );
			}
		} );

        // paintMember cleared workImage partway through the paint, so it now holds only what the
        // page painted above the main image.
        overlayImage = workImage;

		// Maps the input-sized rectangle through the recorded transform. For example, a scale of
		// 0.5 with a translation of (100, 50) turns 800x600 into a 400x300 area at (100, 50).
		mainImageRectangle = AffineTransformUtils.transform( mainImageTransform, new Rectangle2D.Double( 0, 0, inputImageWidth, inputImageHeight ) );

        ImageUtilities.checkinImage( dummyImage );

        cache();
	}

	/**
	 * 
	 * @param inputImage  The image to use as the main image in the slide show
	 * @return the image that results from compositing the inputImage with the theme
	 * @throws Exception on any error
	 */
	protected synchronized BufferedImage getImageWithTheme( VisualCanvas inputImage ) throws Exception
	{
        synchronized( slideShowThemeClass != null ? slideShowThemeClass : ( slideShowThemeClass = loadClass("com.t4l.slideshow.SlideShowTheme") ) )
        {
            if( Debugger.isDebugging() )
            {
                System.out.println( "getImageWithTheme: " + inputImage + " " + System.currentTimeMillis() );
            }
            initializeView();

            uncache();

            BufferedImage inputImageWork = inputImage.getThumbnail( null, new Dimension( inputImageWidth, inputImageHeight ), true ); // the input image scaled to the input image size of this view

            BufferedImage result = ImageUtilities.checkoutImage( outputImageWidth, outputImageHeight );

            Graphics g = result.getGraphics();

            // Paints the underlay, then the main image, then the overlay, matching how the page
            // was split.
            if( underlayImage != null )
            {
                g.drawImage( underlayImage, 0, 0, result.getWidth(), result.getHeight(), 0, 0, underlayImage.getWidth(), underlayImage.getHeight(), null );
            }

            // Corners are truncated to int, so (100.7, 50.2)-(500.9, 350.6) draws from 100,50 to
            // 500,350, stretching the thumbnail to fit.
            g.drawImage( inputImageWork, (int) mainImageRectangle.getMinX(), (int) mainImageRectangle.getMinY(),
                                         (int) mainImageRectangle.getMaxX(), (int) mainImageRectangle.getMaxY(),
                                         0, 0, inputImageWork.getWidth(), inputImageWork.getHeight(), null );

            if( overlayImage != null )
            {
                g.drawImage( overlayImage, 0, 0, result.getWidth(), result.getHeight(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight(), null );
            }

            g.dispose();

            ImageUtilities.checkinImage( inputImageWork );

            // Drops the in-memory images after each frame. The checked-out result belongs to the
            // caller.
            recache();

            return result;
        }
	}

	private static File loadImageFromDocument( String name, VisualCanvasGroup document )
	{
		File result = null;

		URLResource cache = (URLResource) document.getValue( name );

		// Null when there is no entry or no URL, which loadFromDocument treats as a miss.
		if( cache != null && cache.getURL() != null )
		{
			result = MiscFile.getFile( cache.getURL() );
		}

		return result;
	}

	private static void saveImageToDocument( String name, File image, VisualCanvasGroup document ) throws Exception
	{
		document.setValue( name, new URLResource( image.toURI().toURL() ) );
	}

    static Class slideShowThemeClass;
    static Class loadClass(String fqn) { try { try { return Class.forName( fqn ); } catch( ClassNotFoundException x ) { throw new NoClassDefFoundError().initCause( x ); } } catch( Throwable t ) { throw rethrow( t ); } }
    static private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

    /**
     * Stands in for the main image while the theme page paints. The page is split into an
     * underlay, the main image's placement and an overlay, and the main image itself is never
     * drawn.
     */
    private final class GeneratorImage extends VisualImage {
        private GeneratorImage( BufferedImage inputImage ) {
            super( inputImage );
        }

        public void paintMember( float elapsed, Graphics2D g2 ) { // records the transform the main image is drawn with
            // The transform in effect here places the main image on the output. generate turns it
            // into mainImageRectangle.
            mainImageTransform = ( AffineTransform ) g2.getTransform().clone();

            // everything painted so far lies behind the main image
            saveWorkImageAsUnderlayImage();

            // clear the canvas so that what is painted next forms the overlay
            clearWorkImage();
        }

        private void clearWorkImage() {
            Graphics2D clear = workImage.createGraphics();
            // Clear makes every pixel fully transparent, so only what is painted after the main
            // image ends up in the overlay.
            clear.setComposite( AlphaComposite.Clear );
            clear.fillRect( 0, 0, workImage.getWidth(), workImage.getHeight() );
            clear.dispose();
        }

        private void saveWorkImageAsUnderlayImage() {
            Graphics2D g = underlayImage.createGraphics();
            g.drawImage( workImage, 0, 0, underlayImage.getWidth(), underlayImage.getHeight(), 0, 0, workImage.getWidth(), workImage.getHeight(), null );
            g.dispose();
        }
    }
}
