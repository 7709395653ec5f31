/*
 * Opens a movie in a DSJ filter graph, pauses it and steps through it. For each frame it seeks to
 * the frame's start time and copies the redrawn image into an ARGB buffer. The frame count, start
 * times and frame lengths all come from the duration and frame rate read once in the constructor.
 * index counts the frames already read and only nextFrame advances it. dispose releases the graph,
 * after which nextFrame throws.
 */
package com.t4l.ds;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import de.humatic.dsj.DSFiltergraph;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Reads the frames of a movie through a DSJ filter graph, one at each step of the graph's frame
 * rate. Times are in milliseconds.
 */
public class DSFrameImporter implements FrameImporter {
  File file;
  DSFiltergraph graph;
  Dimension size;
  int duration;
  float frameRate;
  int frameCount;
  int index = 0;

  public DSFrameImporter(File file) throws IOException {
    this.file = file;
    graph = DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(), 2, null);
    graph.pause();
    size = graph.getDisplaySize();
    duration = graph.getDuration();
    frameRate = graph.getFrameRate();
    // The graph is released before the throw, so a movie with no positive rate or duration leaves
    // nothing open.
    if (frameRate <= 0 || duration <= 0) {
      graph.dispose();
      throw new IOException("No frames can be read from " + file);
    }
    // Rounds up so a partial last frame counts: 10,050 ms at 30 fps gives 301.5, so 302 frames.
    frameCount = (int) Math.ceil(duration * frameRate / 1000.0);
  }

  /** The time in ms at which frame n starts. */
  private int getTime(int n) {
    // The clamp keeps times at or past the end inside the movie: at 30 fps frame 3 starts at 100
    // ms, while n = 302 would give 10,067 ms and is clamped to 10,050.
    return Math.min(duration, Math.round(n * 1000f / frameRate));
  }

  public Dimension getSize() {
    return new Dimension(size);
  }

  public int getImageType() {
    return BufferedImage.TYPE_INT_ARGB;
  }

  public boolean hasNext() {
    return index < frameCount;
  }

  public BufferedImage nextFrame(BufferedImage dest) {
    if (graph == null)
      throw new IllegalStateException("This importer has already been disposed.");
    // Returns null once every frame has been read.
    if (!hasNext())
      return null;
    graph.setTimeValue(getTime(index));
    graph.redraw();
    if (dest == null)
      dest = new BufferedImage(size.width, size.height, getImageType());
    Graphics2D g = dest.createGraphics();
    // The Src composite overwrites every pixel, so a reused dest keeps nothing of the previous
    // frame.
    g.setComposite(AlphaComposite.Src);
    g.drawImage(graph.getImage(), 0, 0, size.width, size.height, null);
    g.dispose();
    index++;
    return dest;
  }

  public int getFrameLength(int n) {
    // Rounding makes lengths differ: at 30 fps frame 0 lasts 33 ms and frame 1 lasts 34 (33 to
    // 67). A length clamped to 0 past the end is raised to 1.
    return Math.max(1, getTime(n + 1) - getTime(n));
  }

  public int getTimeScale() {
    return 1000;
  }

  /**
   * The movie file itself as one audio entry, when it is a type the audio toolkit reads; else
   * no tracks.
   */
  public AudioTrack[] getAudioTracks() {
    if (!AudioUtilities.supportsReadingFileType(MiscIO.getFileType(file, true)))
      return new AudioTrack[0];
    try {
      AudioTrack track = new AudioTrack();
      track.addAudioEntry(new AudioEntry(0, file, MiscIO.getFileNameWithoutSuffix(file)));
      return new AudioTrack[] { track };
    } catch (Exception e) {
      ErrorManager.println(e);
      return new AudioTrack[0];
    }
  }

  public void dispose() {
    if (graph == null)
      return;
    graph.dispose();
    graph = null;
  }
}
