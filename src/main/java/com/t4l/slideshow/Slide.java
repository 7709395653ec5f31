package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.Cacheable;
import com.t4l.awt.Paintable;

/**
 * One picture of a slide show: a page, an image file or a themed page. While cached it may
 * drop what it holds in memory; painting brings it back.
 */
public interface Slide
  extends Paintable, Cacheable
{
  public String getName();

  /**
   * Equal for slides that paint the same picture, so a rendering can be reused from disk.
   */
  public long getSlideHashCode();

  /**
   * The sound that plays with this slide, or null.
   */
  public AudioEntry getAudioEntry();
}
