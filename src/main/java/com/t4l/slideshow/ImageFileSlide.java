package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.UnsupportedFileException;
import com.t4l.util.Strings;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * A slide showing one image file, or the first page of a saved document. The image is read on
 * uncache and dropped on cache; its size is kept.
 */
public class ImageFileSlide
  implements Slide
{
  final File file;
  BufferedImage image;
  Dimension size;

  public ImageFileSlide(File file)
  {
    this.file = file;
  }

  public String getName()
  {
    return file.getName();
  }

  /**
   * Changes when the file is replaced or edited.
   */
  public long getSlideHashCode()
  {
    return file.getAbsolutePath().hashCode() + 31 * file.lastModified();
  }

  public AudioEntry getAudioEntry()
  {
    return null;
  }

  public void cache()
  {
    image = null;
  }

  public boolean isCached()
  {
    return image == null;
  }

  public void uncache()
  {
    if(image != null)
      return;
    try
    {
      if(VisualPackageImageToolkit.accepts(file))
        image = ImageUtilities.createBufferedImage(new VisualPackageImageToolkit().createImage(file, null));
      else
        image = ImageUtilities.createBufferedImage(file);
    }
    catch(IOException e)
    {
      ErrorManager.println(e);
    }
    if(image == null)
      throw new UnsupportedFileException(Strings.Get("ImageUtilities.UnsupportedFileError", file.getName()));
    size = new Dimension(image.getWidth(), image.getHeight());
  }

  /**
   * Reads only the file's header when it can, so the size is known without loading the image.
   */
  private Dimension getSize()
  {
    if(size == null && !VisualPackageImageToolkit.accepts(file))
      size = ImageUtilities.readImageDimensions(file);
    if(size == null)
    {
      boolean cached = isCached();
      uncache();
      if(cached)
        cache();
    }
    return size;
  }

  public int getWidth()
  {
    return getSize().width;
  }

  public int getHeight()
  {
    return getSize().height;
  }

  /**
   * The image is drawn at the origin whatever topleft says, and dropped again afterwards if the
   * slide was cached.
   */
  public void paint(Graphics g, boolean topleft)
  {
    boolean cached = isCached();
    uncache();
    g.drawImage(image, 0, 0, null);
    if(cached)
      cache();
  }
}
