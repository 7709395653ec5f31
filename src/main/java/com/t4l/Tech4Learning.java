/*
 * Collects the file-extension constants shared by the Tech4Learning programs, the filename filters
 * built from them, a global debugging flag, and helpers that load bundled images as icons and
 * cursors. Each filter getter builds its filter on the first call, stores it in a private static
 * field and returns that same instance afterwards. Composite getters call simpler getters, so
 * asking for a broad filter also creates and caches every narrower filter it contains. The
 * debugging flag is kept in step with the Debugger through a listener registered when the class
 * initializes. Image, icon and cursor helpers all go through getImage, which finds resources
 * relative to this class.
 */
package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.swf.SWFUtilities;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class holds general information for
 * all the Tech4Learning programs.
 * 
 */
public class Tech4Learning
{  
  // T4L Programs extensions
  public static String SHARE_3_FILE = "s3s";
  public static String SHARE_3_TEMPLATE = "s3t";
  public static String WEBBLENDER_FILE = "wbs";
  public static String WEBBLENDER_TEMPLATE = "wbx";
  public static String WEBBLENDERSHARE_FILE = "wbl";
  public static String TXT_FILE = "txt";
  public static String RTF_FILE = "rtf";
  public static String BUTTON_FILE = "button";
  public static String TWIST_FILE = "twi";
  public static String TWIST_TEMPLATE = "twx";
  public static String IMAGEBLENDER_FILE = "ibf";
  public static String IMAGEBLENDER_TEMPLATE = "ibx";
  public static String PIXIE_FILE = "pxi";
  public static String PIXIE_TEMPLATE = "pxt";
  public static String FR_FILE = "frv";
  public static String FRA_FILE = "fra";
  public static String VBD_FILE = "vbd";
  
  /**
   * These caches stay null until their matching getter runs; callers must use the getters rather
   * than the fields.
   */
  private static FilenameFilter T4L_FILEFILTER = null;
  private static FilenameFilter T4L_TEMPLATE_FILEFILTER = null;
  private static FilenameFilter TWIST_FILEFILTER = null;
  private static FilenameFilter IB_FILEFILTER = null;
  private static FilenameFilter PIXIE_FILEFILTER = null;
  private static FilenameFilter WB_FILEFILTER = null;
  private static FilenameFilter WB_TEMPLATE_FILEFILTER = null;
  private static FilenameFilter FR_VBD_FILEFILTER = null;
  private static FilenameFilter WBSHARE_FILEFILTER = null;
  private static FilenameFilter BUTTON_FILEFILTER = null;
  private static FilenameFilter SNIPPET_FILEFILTER = null;
  private static FilenameFilter GRAPHIC_FILEFILTER = null;
  private static FilenameFilter GRAPHIC_AND_IMAGE_FILEFILTER = null;
  private static FilenameFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = null;
  private static FilenameFilter GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER = null;
  private static FilenameFilter TEXT_FILEFILTER = null;
  /**
   * The array is filled when the class initializes, so it keeps the values these non-final suffix
   * fields had then; reassigning a field later does not change the array.
   */
  public static final String[] GRAPHIC_SUFFIXES = new String[] {
    TWIST_FILE, 
    TWIST_TEMPLATE, 
    IMAGEBLENDER_FILE, 
    IMAGEBLENDER_TEMPLATE,
    PIXIE_FILE, 
    PIXIE_TEMPLATE, 
    "snippet",
    "snippets",
    "button"
  };   
  
  /**
   * Declared as SuffixFileFilter rather than FilenameFilter so getPodcastFileFilter can return the
   * more specific type.
   */
  private static SuffixFileFilter SUPPORTED_PODCAST_FILES = null;
  
  /**
   * Stays false until the Debugger listener fires or setDebugging is called; a later Debugger
   * change overwrites any value set directly.
   */
  private static boolean debugging = false;
  
  static {
    // Registered once during class initialization, so any later change to the Debugger's state
    // resets this flag to whether DEBUG_MASK is set.
    Debugger.addStaticChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        setDebugging(Debugger.getMask(Debugger.DEBUG_MASK));
      }
    });
  }
  
  public static Image frameIconImage = null;
  
  // Create all the FilenameFilters lazily
  
  
  public static FilenameFilter getTwistFileFilter() {
    // The check-then-create steps are not synchronized, so two first calls made at the same moment
    // may each build a filter, and the last one stored is kept.
    if(TWIST_FILEFILTER == null) {
      String[] extensions = new String[] {
        TWIST_FILE, 
        TWIST_TEMPLATE
      };
      TWIST_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return TWIST_FILEFILTER;
  }
  
  public static FilenameFilter getIBFileFilter() {
    if(IB_FILEFILTER == null) {
      String[] extensions = new String[] {
        IMAGEBLENDER_FILE, 
        IMAGEBLENDER_TEMPLATE
      };
      IB_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return IB_FILEFILTER;
  }
  
  public static FilenameFilter getButtonFileFilter() {
    if(BUTTON_FILEFILTER == null) {
      String[] extensions = new String[] {
        BUTTON_FILE
      };
      BUTTON_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return BUTTON_FILEFILTER;
  }
  
  public static FilenameFilter getPixieFileFilter() {
    if(PIXIE_FILEFILTER == null) {
      String[] extensions = new String[] {
        PIXIE_FILE, 
        PIXIE_TEMPLATE
      };
      PIXIE_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return PIXIE_FILEFILTER;
  }
  
  public static FilenameFilter getWBFileFilter() {
    if(WB_FILEFILTER == null) {
      // Covers all five share and WebBlender suffixes, both documents and templates, while
      // getWBTemplateFileFilter below keeps only the two template suffixes.
      String[] extensions = new String[] {
        SHARE_3_FILE, 
        SHARE_3_TEMPLATE, 
        WEBBLENDER_FILE, 
        WEBBLENDER_TEMPLATE,
        WEBBLENDERSHARE_FILE
      };
      WB_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return WB_FILEFILTER;
  }
  
  public static FilenameFilter getWBTemplateFileFilter() {
    if(WB_TEMPLATE_FILEFILTER == null) {
      String[] extensions = new String[] {
        SHARE_3_TEMPLATE,
        WEBBLENDER_TEMPLATE
      };
      WB_TEMPLATE_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return WB_TEMPLATE_FILEFILTER;
  }
 
  public static FilenameFilter getFRVBDFileFilter() {
    if(FR_VBD_FILEFILTER == null) {
      String[] extensions = new String[] {
        FR_FILE, 
        FRA_FILE,
        VBD_FILE
      };
      FR_VBD_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return FR_VBD_FILEFILTER;
  }
  
  public static FilenameFilter getWBShareFileFilter() {
    if(WBSHARE_FILEFILTER == null) {
      // Matches WebBlender templates and share files but not plain WebBlender documents (wbs).
      String[] extensions = new String[] {
        WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE
      };
      WBSHARE_FILEFILTER = new SuffixFileFilter(extensions);
    }
    return WBSHARE_FILEFILTER;
  }
  
  public static FilenameFilter getSnippetFileFilter() {
    if(SNIPPET_FILEFILTER == null) {
      // Uses literal suffixes; "button" equals BUTTON_FILE, and "blender" is accepted here
      // although GRAPHIC_SUFFIXES does not list it.
      String[] extensions = new String[] {
        "button", 
        "snippet", 
        "snippets", 
        "blender"
      };
      SNIPPET_FILEFILTER = new SuffixFileFilter(extensions);      
    }
    return SNIPPET_FILEFILTER;
  }
  
  public static FilenameFilter getGraphicFileFilter() {
    if(GRAPHIC_FILEFILTER == null) {
      // Merges the Twist, snippet, Pixie and ImageBlender filters under the localized
      // "SupportedImages" label; building it also caches those four filters.
      GRAPHIC_FILEFILTER = new CombinedFilenameFilter(
        new FilenameFilter[] {getTwistFileFilter(), 
                              getSnippetFileFilter(), 
                              getPixieFileFilter(),
                              getIBFileFilter()},
        Strings.Get("Tech4Learning.SupportedImages"));
    }
    return GRAPHIC_FILEFILTER;    
  }
  
  public static FilenameFilter getTech4LearningFileFilter() {
    if(T4L_FILEFILTER == null) {
      // Starts from the same four filters as the graphic filter and adds WebBlender and FR/VBD,
      // but builds its own combination instead of reusing getGraphicFileFilter, so it is a
      // separate object even though it carries the same label.
      T4L_FILEFILTER = new CombinedFilenameFilter(
        new FilenameFilter[] {
          getTwistFileFilter(), 
          getSnippetFileFilter(), 
          getPixieFileFilter(),
          getIBFileFilter(),
          getWBFileFilter(),
          getFRVBDFileFilter()
        },
        Strings.Get("Tech4Learning.SupportedImages"));
    }
    return T4L_FILEFILTER;    
  }
  
  public static FilenameFilter getTech4LearningTemplateFileFilter() {
    if(T4L_TEMPLATE_FILEFILTER == null) {
      // A single suffix list of the five template extensions, not a combination of the per-program
      // filters.
      T4L_TEMPLATE_FILEFILTER = new SuffixFileFilter(new String[] {
        SHARE_3_TEMPLATE, 
        WEBBLENDER_TEMPLATE,
        IMAGEBLENDER_TEMPLATE,
        PIXIE_TEMPLATE,
        TWIST_TEMPLATE
      });
    }
    return T4L_TEMPLATE_FILEFILTER;    
  }
  
  public static FilenameFilter getGraphicImageFileFilter() {
    if(GRAPHIC_AND_IMAGE_FILEFILTER == null) {
      // First link of a chain: graphic formats plus the image formats that ImageUtilities reports;
      // the movie and SWF filters below each wrap the previous link.
      GRAPHIC_AND_IMAGE_FILEFILTER = new CombinedFilenameFilter(
      getGraphicFileFilter(),
      ImageUtilities.getFilenameFilter(),
      Strings.Get("Tech4Learning.SupportedFiles"));
    }
    return GRAPHIC_AND_IMAGE_FILEFILTER;    
  }
  
  /**
   * Returns the same localized label that the combined image, movie and SWF filters carry.
   */
  public static String getSupportedFilesText() { 
    return Strings.Get("Tech4Learning.SupportedFiles");
  }
  
  public static FilenameFilter getGraphicImageMovieFileFilter() {
    if(GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER == null) {
      // Requesting this filter builds and caches the graphic-plus-image filter first if it does
      // not exist yet.
      GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = new CombinedFilenameFilter(
      getGraphicImageFileFilter(), 
      MovieUtilities.getFilenameFilter(),
      Strings.Get("Tech4Learning.SupportedFiles"));
    }
    return GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;    
  }
  
  public static FilenameFilter getGraphicImageMovieSWFFileFilter() {
    if(GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER == null) {
      // Top of the chain; a first call here builds and caches every graphic, image and movie
      // filter below it.
      GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER = new CombinedFilenameFilter(
        getGraphicImageMovieFileFilter(), 
        SWFUtilities.getFilenameFilter(),
        Strings.Get("Tech4Learning.SupportedFiles"));
    }
    return GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER;        
  }
  
  public static FilenameFilter getTextFileFilter() {
    if(TEXT_FILEFILTER == null) {
      TEXT_FILEFILTER = new SuffixFileFilter(
                              new String[] {TXT_FILE, RTF_FILE});
    }
    return TEXT_FILEFILTER;        
  }
  
  public static SuffixFileFilter  getPodcastFileFilter() {
    if(SUPPORTED_PODCAST_FILES == null) {
      // Accepts audio and video containers plus PDF documents, labelled with the channel editor's
      // localized description.
      SUPPORTED_PODCAST_FILES = new SuffixFileFilter(
        new String[] {"m4a", "mp3", "mov", "mp4", "m4v", 
                      "pdf"}, 
        Strings.Get("netcastChannelEditorSupportedFiles"));
    }
    return SUPPORTED_PODCAST_FILES;
  }
    
  /**
    * This method returns the debugging flag.
    */
  public static boolean isDebugging() { return debugging; }
  
  
  /**
    * This method sets the debugging flag to the given new value.
    */
  public static void setDebugging(boolean b) { debugging = b; }
  
  /**
   * A null name and a missing resource both throw NullPointerException with a localized message;
   * only the second adds the quoted name, which helps locate the bad path.
   */
  public static BufferedImage getImage(String resourceName) {
    if(resourceName == null)
       throw new NullPointerException(Strings.Get("Tech4Learning.MissingResourceError"));
    
    // The Class object is looked up by name once and cached, so getResource resolves names
    // relative to the com/t4l package unless a name starts with "/".
    if(tech4LearningClass == null)
        tech4LearningClass = loadClass("com.t4l.Tech4Learning");
    
    URL url = tech4LearningClass.getResource(resourceName); 
    if(url == null)
      throw new NullPointerException(Strings.Get("Tech4Learning.MissingResourceError")+": \""+resourceName+"\"");
    return ImageUtilities.createBufferedImage(url);
  }
  
  /*
    * This method creates a cursor using the given image and identifier.
    * The cursor size used is the nearest standard cursor size.
    */
  public static Cursor createCursor(String resourceName, 
                                    Point hotSpot, 
                                    String name) {
    
    BufferedImage image = getImage(resourceName);
    // getImage has already thrown for a missing resource, so this only triggers if the image
    // factory returns null for a resource that exists.
    if(image == null)
      throw new NullPointerException(Strings.Get("Tech4Learning.MissingResourceError")+": \""+resourceName+"\"");
    Cursor cursor = null;
    {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      // The toolkit returns its nearest supported size, which may differ from the image size in
      // either direction.
      Dimension size = 
        toolkit.getBestCursorSize(image.getWidth(),image.getHeight());
      BufferedImage newimage = 
        ImageUtilities.checkoutImage(size.width, size.height, 
                                     BufferedImage.TYPE_INT_ARGB, true);
      Graphics2D g2 = newimage.createGraphics();
      // Draws unscaled at the origin: a 20x20 image on a 32x32 canvas fills the top-left corner,
      // and an image larger than the chosen size is cropped at the right and bottom.
      g2.drawImage(image,0,0,null);
      g2.dispose();
      // Because the image is not scaled, hotSpot is given in the source image's own pixel
      // coordinates.
      cursor = toolkit.createCustomCursor(newimage,hotSpot,name);
    }
    return cursor;
  }
  /**
    * Gets an Icon corresponding to the given 
    * resource name.
    * <p><i>If the resource cannot be found, a 
    * NullPointerException is thrown.</i>
    */
  public static ImageIcon getIcon(String macstr) {
    // Any NullPointerException from a missing resource passes straight to the caller.
    BufferedImage img = getImage(macstr);
    return new ImageIcon(img);
  }
  
  /**
    * Gets an Icon corresponding to Platform's windowsstr or macstr
    * This is used when the sizes of icons differ between mac and
    * windows.
    * 
    */
  public static ImageIcon getPIcon(String macstr, String winstr) {
    // Chooses between two resource names, for example differently sized icons, based on
    // OSTricks.usingMac; the other name is never loaded.
    if(OSTricks.usingMac)
      return new ImageIcon(getImage(macstr));
    else return new ImageIcon(getImage(winstr));
  }
  
  
  /**
   * Null until the first getImage call fills it through loadClass.
   */
  static Class tech4LearningClass;
  
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
   * as its cause, so callers need no checked-exception handling.
   */
  static Class loadClass(String s) {
    try { return Class.forName(s);
    }
    catch(ClassNotFoundException e) {throw
       (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
}
