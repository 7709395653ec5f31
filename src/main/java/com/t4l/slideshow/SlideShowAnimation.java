package com.t4l.slideshow;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.error.ErrorManager;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.Vector;

/**
 * A slide show as a movie, for the animation exporters: each slide is one still frame lasting its
 * duration, and between slides the show's transition plays at FRAMES_PER_SECOND. With an initial
 * color the movie starts with a transition from that color to the first slide.
 */
public class SlideShowAnimation
  implements Animation
{
  static final int FRAMES_PER_SECOND = 15;

  final Dimension size;
  final Slide[] slides;
  final VisualCanvasSlideShowSettings settings;
  final Color initialColor;
  final boolean endWithColor;

  /** Start time in seconds of each slide's still frame. */
  final double[] slideStart;
  final double[] slideDuration;
  /** The transition into each slide; "Random" is resolved once, so every paint agrees. */
  final Transition[] transitions;
  final TransitionOption[] options;
  final int transitionFrames;
  /** Per frame: the slide shown, or the slide being entered during a transition. */
  final Vector frames = new Vector();
  final float length;

  BufferedImage fromImage, toImage;
  int fromIndex = -2, toIndex = -2;

  /**
   * @param initialColor the color the movie starts from, or null to start on the first slide
   * @param endWithColor whether the movie ends with a transition from the last slide back to the
   * initial color
   */
  public SlideShowAnimation(Dimension size, Slide[] slides, VisualCanvasSlideShowSettings settings, Color initialColor, boolean endWithColor)
  {
    this.size = new Dimension(size);
    this.slides = slides;
    this.settings = settings;
    this.initialColor = initialColor;
    this.endWithColor = endWithColor && initialColor != null;

    int count = slides.length + (this.endWithColor ? 1 : 0);
    transitions = new Transition[count];
    options = new TransitionOption[count];
    Random random = new Random(slides.length);
    for(int i = 0; i < count; i++)
    {
      transitions[i] = settings.getTransitionName();
      options[i] = settings.getTransitionOption();
      if(transitions[i] == null || transitions[i].getName().equals("Random"))
      {
        Transition[] choices = TransitionManager.getTransitions(true, false, new int[] {0, 1});
        while(transitions[i] == null || transitions[i].getName().equals("Random"))
          transitions[i] = choices[random.nextInt(choices.length)];
        TransitionOption[] o = transitions[i].getOptions();
        options[i] = (o == null || o.length == 0) ? null : o[random.nextInt(o.length)];
      }
    }
    transitionFrames = Math.max(1, Math.round(settings.getTransitionDurationInSecs() * FRAMES_PER_SECOND));

    slideStart = new double[slides.length];
    slideDuration = new double[slides.length];
    double t = 0;
    for(int i = 0; i < slides.length; i++)
    {
      if(i > 0 || initialColor != null)
        t += addTransitionFrames(i);
      slideStart[i] = t;
      slideDuration[i] = settings.getDefaultSlideDurationInSecs();
      AudioEntry audio = slides[i].getAudioEntry();
      // As in the slide show, a longer sound stretches its slide when waiting for sound.
      if(audio != null && settings.isWaitingForSound() && audio.getDuration() > slideDuration[i])
        slideDuration[i] = audio.getDuration();
      frames.add(new int[] {i, -1});
      t += slideDuration[i];
    }
    if(this.endWithColor)
      t += addTransitionFrames(slides.length);
    length = (float)t;
  }

  /**
   * Adds the frames of the transition into slide index (slides.length is the closing color) and
   * returns their length in seconds.
   */
  private double addTransitionFrames(int index)
  {
    if(transitions[index].getName().equalsIgnoreCase("None"))
      return 0;
    for(int i = 0; i < transitionFrames; i++)
      frames.add(new int[] {index, i});
    return transitionFrames / (double)FRAMES_PER_SECOND;
  }

  public String getName()
  {
    return slides.length > 0 ? slides[0].getName() : "";
  }

  public int getWidth()
  {
    return size.width;
  }

  public int getHeight()
  {
    return size.height;
  }

  public int getFrameCount()
  {
    return frames.size();
  }

  public int getPreferredTimeScale()
  {
    return 600;
  }

  public float getLength()
  {
    return length;
  }

  /**
   * A still frame lasts its slide's duration; a transition frame lasts 1/FRAMES_PER_SECOND.
   */
  public int getFrameLength(int index, int timeScale)
  {
    int[] frame = (int[])frames.get(index);
    if(frame[1] >= 0)
      return timeScale / FRAMES_PER_SECOND;
    return (int)(slideDuration[frame[0]] * timeScale + .5);
  }

  public void paint(Graphics2D g, int index)
  {
    int[] frame = (int[])frames.get(index);
    int slide = frame[0];
    if(frame[1] < 0)
    {
      g.drawImage(getImage(slide, false), 0, 0, null);
      return;
    }
    BufferedImage from = getImage(slide - 1, true);
    BufferedImage to = getImage(slide, false);
    float progress = (frame[1] + 1) / (float)transitionFrames;
    TransitionManager.prepareTransition(transitions[slide], options[slide], size);
    TransitionManager.paintTransition(g, from, to, transitions[slide], options[slide], progress, true);
    TransitionManager.finishedTransition(transitions[slide], options[slide], size);
  }

  /**
   * The picture of slide index, kept for the next frames. Index -1 and slides.length are the
   * initial color.
   */
  private BufferedImage getImage(int index, boolean from)
  {
    if(from && index == fromIndex)
      return fromImage;
    if(!from && index == toIndex)
      return toImage;
    if(from && index == toIndex)
    {
      fromIndex = index;
      fromImage = toImage;
      toIndex = -2;
      toImage = null;
      return fromImage;
    }
    BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(initialColor != null ? initialColor : Color.black);
    g.fillRect(0, 0, size.width, size.height);
    if(index >= 0 && index < slides.length)
      paintSlide(slides[index], g);
    g.dispose();
    if(from)
    {
      fromIndex = index;
      fromImage = bi;
    }
    else
    {
      toIndex = index;
      toImage = bi;
    }
    return bi;
  }

  /**
   * Fits the slide in the frame, centered, as the slide show does.
   */
  private void paintSlide(Slide slide, Graphics2D g)
  {
    try
    {
      float ratio = Math.min((float)size.width / slide.getWidth(), (float)size.height / slide.getHeight());
      float w = slide.getWidth() * ratio, h = slide.getHeight() * ratio;
      AffineTransform stretch = AffineTransformUtils.createTransform(new Rectangle2D.Double(0, 0, slide.getWidth(), slide.getHeight()),
          new Rectangle2D.Double(size.width / 2f - w / 2f, size.height / 2f - h / 2f, w, h));
      g.setRenderingHints(VisualComponent.qualityHints);
      g.transform(stretch);
      boolean cached = slide.isCached();
      slide.paint(g, true);
      if(cached)
        slide.cache();
    }
    catch(Exception e)
    {
      ErrorManager.println(e);
    }
  }

  /**
   * Track 0 holds the background sound when the settings use one; the last track holds each
   * slide's own sound at the time its slide appears.
   */
  public int getAudioTrackCount()
  {
    return getAudioTracks().length;
  }

  public AudioTrack getAudioTrack(int index)
  {
    return getAudioTracks()[index];
  }

  AudioTrack[] audioTracks;

  private AudioTrack[] getAudioTracks()
  {
    if(audioTracks != null)
      return audioTracks;
    Vector v = new Vector();
    File background = settings.getBackgroundSoundFile();
    if(background != null)
    {
      try
      {
        AudioTrack track = new AudioTrack();
        AudioEntry entry = new AudioEntry(0, background, background.getName(), length);
        entry.setLooping(true);
        track.addAudioEntry(entry, 0);
        v.add(track);
      }
      catch(Exception e)
      {
        ErrorManager.println(e);
      }
    }
    AudioTrack slideTrack = new AudioTrack();
    for(int i = 0; i < slides.length; i++)
    {
      AudioEntry audio = slides[i].getAudioEntry();
      if(audio != null && audio.getFile() != null)
        slideTrack.addAudioEntry((AudioEntry)audio.cloneNode(), slideStart[i]);
    }
    if(slideTrack.getAudioEntryCount() > 0)
      v.add(slideTrack);
    audioTracks = (AudioTrack[])v.toArray(new AudioTrack[v.size()]);
    return audioTracks;
  }

  public File[] getAudioFiles()
  {
    Vector v = new Vector();
    AudioTrack[] tracks = getAudioTracks();
    for(int i = 0; i < tracks.length; i++)
    {
      for(int k = 0; k < tracks[i].getAudioEntryCount(); k++)
      {
        File f = tracks[i].getAudioEntry(k).getFile();
        if(f != null && !v.contains(f))
          v.add(f);
      }
    }
    return (File[])v.toArray(new File[v.size()]);
  }
}
