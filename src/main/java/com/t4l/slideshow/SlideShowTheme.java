package com.t4l.slideshow;

import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.themes.ThemeReader;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A slide show theme: a saved document whose pages ("title", "page", "landscape", "portrait")
 * frame each slide. Pages of a slide show are built from it with their navigation buttons
 * trimmed to the page's place in the show.
 */
public class SlideShowTheme
{
  /** No navigation buttons. */
  public static final int PAGE_NO_BUTTONS = 0;
  /** A page in the middle of the show: every button stays. */
  public static final int PAGE_ALL_BUTTONS = 1;
  /** The first page: no buttons back to a previous or first page. */
  public static final int PAGE_FIRST = 2;
  /** The last page: no buttons on to a next or last page. */
  public static final int PAGE_LAST = 3;

  final ThemeReader themeReader;
  final URL url;
  final boolean printable;
  /** SlideShowThemeViews by page, page type and picture size. */
  final Hashtable views = new Hashtable();

  /**
   * @param theme the theme document, as a File or a URL
   * @param printable whether the themed pages are meant to be printed as well as shown
   */
  public SlideShowTheme(Object theme, boolean printable) throws Exception
  {
    this(theme, printable, true);
  }

  /**
   * @param loadNow whether the theme document is read now; otherwise it is read when it is first
   * used
   */
  public SlideShowTheme(Object theme, boolean printable, boolean loadNow) throws Exception
  {
    if(theme instanceof File)
      url = ((File)theme).toURI().toURL();
    else
      url = (URL)theme;
    this.printable = printable;
    themeReader = new ThemeReader(url, (File)null);
    if(loadNow)
      themeReader.loadTheme(null);
  }

  public URL getURL()
  {
    return url;
  }

  /**
   * The theme document's file name without its suffix.
   */
  public String getName()
  {
    String path = MiscIO.replaceText(url.getPath(), "%20", " ");
    return MiscIO.getFileNameWithoutSuffix(path.substring(path.lastIndexOf('/') + 1));
  }

  public boolean isPrintable()
  {
    return printable;
  }

  /**
   * The fill of the theme's first page when it is a plain color, or null. The slide show paints
   * it around slides that don't fill the screen.
   */
  public Color getBackgroundColor()
  {
    try
    {
      VisualCanvasGroup group = themeReader.getMasterGroup();
      if(group.getCanvasCount() > 0)
      {
        VisualCanvas c = group.getCanvas(0);
        if(c.isFillActive() && c.getFill() instanceof Color)
          return (Color)c.getFill();
      }
    }
    catch(Exception e)
    {
      ErrorManager.println(e);
    }
    return null;
  }

  /**
   * Moves the theme document out of memory once the theme is no longer the current one.
   */
  public void dispose()
  {
    Enumeration e = views.elements();
    while(e.hasMoreElements())
      ((SlideShowThemeView)e.nextElement()).dispose();
    views.clear();
    if(themeReader.getSize() != null)
      themeReader.cache();
  }

  /**
   * The canvas drawn inside the theme's landscape or portrait page, at the theme's size. The
   * page is split once per page type and canvas size into the parts drawn under and over the
   * picture, so later pictures are quick.
   */
  public BufferedImage getImageWithTheme(VisualCanvas canvas, int pageType) throws Exception
  {
    String page = canvas.getWidth() >= canvas.getHeight() ? ThemeReader.LANDSCAPE_KEY : ThemeReader.PORTRAIT_KEY;
    String key = page + "-" + pageType + "-" + canvas.getWidth() + "x" + canvas.getHeight();
    SlideShowThemeView view = (SlideShowThemeView)views.get(key);
    if(view == null)
    {
      view = new SlideShowThemeView(this, page, canvas.getWidth(), canvas.getHeight(), getWidth(), getHeight(), pageType);
      views.put(key, view);
    }
    return view.getImageWithTheme(canvas);
  }

  public int getWidth()
  {
    return getSize().width;
  }

  public int getHeight()
  {
    return getSize().height;
  }

  private Dimension getSize()
  {
    try
    {
      themeReader.loadTheme(null);
    }
    catch(Exception e)
    {
      ErrorManager.println(e);
      throw new RuntimeException(e);
    }
    return themeReader.getSize();
  }

  /**
   * The theme's title page showing the given text in its first text box.
   */
  public VisualCanvas getTitleCanvas(int pageType, String titleText)
  {
    VisualCanvas canvas = themeReader.getPageCanvas(new VisualMember[0], ThemeReader.TITLE_KEY, titleText);
    replaceText(canvas, titleText);
    removeButtons(canvas, pageType);
    return canvas;
  }

  /**
   * The theme page that fits the slide's shape, with a picture of the slide in its image place.
   * A replacement text, when given, goes in the page's first text box.
   */
  public VisualCanvas getThemedCanvas(Slide slide, int pageType, String replacementText)
  {
    BufferedImage bi = ImageUtilities.createBufferedImage(slide.getWidth(), slide.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
    Graphics2D g = bi.createGraphics();
    g.setRenderingHints(VisualComponent.qualityHints);
    slide.paint(g, true);
    g.dispose();

    VisualCanvas canvas = themeReader.getPageCanvas(new VisualImage(bi), null, slide.getName());
    if(replacementText != null)
      replaceText(canvas, replacementText);
    removeButtons(canvas, pageType);
    return canvas;
  }

  private static boolean replaceText(VisualComponent c, String text)
  {
    if(c instanceof VisualTextBox)
    {
      ((VisualTextBox)c).setText(text);
      return true;
    }
    for(int i = 0; i < c.getChildCount(); i++)
    {
      DocumentNode child = c.getChildAt(i);
      if(child instanceof VisualComponent && replaceText((VisualComponent)child, text))
        return true;
    }
    return false;
  }

  /**
   * Removes the members that link to other pages of the show and don't belong on this page
   * type: all of them for PAGE_NO_BUTTONS, the previous and first buttons on the first page, the
   * next and last buttons on the last page.
   */
  public static void removeButtons(VisualCanvas canvas, int pageType)
  {
    Vector toRemove = new Vector();
    for(int i = 0; i < canvas.getChildCount(); i++)
    {
      VisualMember m = (VisualMember)canvas.getChildAt(i);
      Hyperlink link = m.getLink();
      int type = link == null ? Hyperlink.TYPE_NONE : link.getType();
      boolean back = type == Hyperlink.TYPE_PREVIOUS || type == Hyperlink.TYPE_FIRST;
      boolean on = type == Hyperlink.TYPE_NEXT || type == Hyperlink.TYPE_LAST;
      if((pageType == PAGE_NO_BUTTONS && (back || on)) || (pageType == PAGE_FIRST && back) || (pageType == PAGE_LAST && on))
        toRemove.add(m);
    }
    for(int i = 0; i < toRemove.size(); i++)
    {
      canvas.remove((VisualMember)toRemove.get(i));
    }
  }
}
