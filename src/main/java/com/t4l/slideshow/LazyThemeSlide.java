/*
 * Wraps a slide, or a title, in a theme and builds the themed VisualCanvas only on first use,
 * keeping a rendered bitmap of it. uncache builds the canvas when needed and checks out a pooled
 * image from ImageUtilities. The first time, it paints that image and writes it to a cache file;
 * later calls reload the pixels from the file. cache returns the image to the pool and passes
 * cache on to the canvas and the wrapped slide. paint draws from the bitmap when one exists and
 * restores the cached state when it found one.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class LazyThemeSlide
  implements Slide
{
  SlideShowTheme theme;
  Slide slide;
  int pageType;
  String replacementText;
  String titleText;
  VisualCanvas newCanvas;
  /**
   * Stays null until the first render. Once set, uncache reloads pixels from this file instead of
   * repainting the canvas.
   */
  File newCanvasImageFile = null;
  BufferedImage newCanvasImage = null;

  public LazyThemeSlide(SlideShowTheme theme, Slide slide, int pageType, String replacementText)
  {
    this.theme = theme;
    this.slide = slide;
    this.pageType = pageType;
    this.replacementText = replacementText;
  }

  /**
   * Title slide: PAGE_ALL_BUTTONS with buttons, PAGE_NO_BUTTONS without. It has no wrapped slide.
   */
  public LazyThemeSlide(SlideShowTheme theme, boolean includeButtons, String text)
  {
    this.theme = theme;
    if(includeButtons)
    {
      this.pageType = SlideShowTheme.PAGE_ALL_BUTTONS;
    }
    else
    {
      this.pageType = SlideShowTheme.PAGE_NO_BUTTONS;
    }
    this.titleText = text;
  }

  protected void finalize()
  {
    if(newCanvasImage != null)
    {
      ImageUtilities.checkinImage(newCanvasImage);
      newCanvasImage = null;
    }
  }

  public VisualCanvas getCanvas()
  {
    uncache();
    return newCanvas;
  }

  public void cache()
  {
    if(slide != null)
      slide.cache();
    if(newCanvas != null)
      newCanvas.cache();
    if(newCanvasImage != null)
    {
      ImageUtilities.checkinImage(newCanvasImage);
      newCanvasImage = null;
    }
  }

  public String getName()
  {
    if(slide != null)
    {
      return slide.getName();
    }
    return theme.getName();
  }

  /**
   * Adds 2023 times the theme URL's hash to the wrapped slide's hash; a title slide uses the theme
   * part alone. For example, a slide hash of 10 and a URL hash of 3 give 10 + 6069 = 6079.
   */
  public long getSlideHashCode()
  {
    if(slide != null)
      return slide.getSlideHashCode() + 2023 * theme.getURL().hashCode();
    return 2023 * theme.getURL().hashCode();
  }

  /**
   * True when the wrapped slide reports cached or the canvas has not been built yet; the bitmap is
   * not consulted.
   */
  public boolean isCached()
  {
    if(slide != null && slide.isCached())
      return true;
    if(newCanvas == null)
      return true;
    return false;
  }

  public void uncache()
  {
    if(slide != null)
      slide.uncache();
    if(newCanvas != null)
    {
      newCanvas.uncache();
    }
    else
    {
      // The canvas is built on first uncache, as a title canvas when titleText was given and as a
      // themed copy of the wrapped slide otherwise.
      newCanvas = titleText != null ? theme.getTitleCanvas(pageType, titleText) : theme.getThemedCanvas(slide, pageType, replacementText);
    }

    if(newCanvasImage == null)
    {
      try
      {
        // The pooled image matches the canvas size. The canvas's unique ID names the cache file
        // written on the first pass.
        newCanvasImage = ImageUtilities.checkoutImage(newCanvas.getWidth(), newCanvas.getHeight());

        if(newCanvasImageFile == null)
        {
          newCanvas.paint(newCanvasImage);
          newCanvasImageFile = MiscAWT.cache(newCanvas.getUniqueID(), newCanvasImage);
        }
        else
        {
          // On later passes the saved pixels are loaded back, and the image returned by uncache
          // replaces the checked-out one.
          newCanvasImage = MiscAWT.uncache(newCanvasImage, newCanvasImageFile, null);
        }
      }
      catch(Exception e)
      {
        // On failure the image goes back to the pool and the file reference is cleared, so the
        // next uncache repaints from scratch.
        ErrorManager.println(e);
        ImageUtilities.checkinImage(newCanvasImage);
        newCanvasImage = null;
        newCanvasImageFile = null;
      }
    }
  }

  public int getHeight()
  {
    return theme.getHeight();
  }

  public int getWidth()
  {
    return theme.getWidth();
  }

  public void paint(Graphics g, boolean topleft)
  {
    // Captured before uncache, which builds the canvas and so changes what isCached reports.
    boolean cached = isCached();
    uncache();
    // Paints the canvas directly when the debugger's clipboard mask is set or no bitmap could be
    // produced.
    if(Debugger.getMask(Debugger.CLIPBOARD_MASK) || newCanvasImage == null)
    {
      newCanvas.paint(g, topleft);
    }
    else
    {
      Rectangle2D bounds = newCanvas.getBounds();
      if(topleft)
      {
        bounds.setFrame(0, 0, bounds.getWidth(), bounds.getHeight());
      }
      // Scales the bitmap into the canvas bounds. With topleft, the bounds move to the origin and
      // keep their size, e.g. (50,20,800,600) draws into 0,0 to 800,600.
      g.drawImage(newCanvasImage, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getMaxX(), (int)bounds.getMaxY(), 0, 0, newCanvasImage.getWidth(), newCanvasImage.getHeight(), null);
    }

    // Returns to the cached state after painting, since this paint had to uncache.
    if(cached)
    {
      ErrorManager.printOnce("LazyThemeSlide: caching may not be working correctly.");
      cache();
    }
  }

  public AudioEntry getAudioEntry()
  {
    // Title slides wrap no slide, so they carry no audio.
    if(slide == null)
      return null;
    return slide.getAudioEntry();
  }
}
