/*
 * Adapts the DSJ library to the MovieToolkit interface. Importing goes through DSFrameImporter.
 * Exporting paints each animation frame with Java2D and pushes it into a DSJ source graph that
 * writes the destination file. The constructor refuses to build an instance unless the DSMiddleMan
 * probe succeeded. Export runs in a fixed order: set up the file info, create the graph, push
 * every video frame, attach the audio files, then stop and dispose the graph.
 */
package com.t4l.ds;

import com.t4l.animation.Animation;
import com.t4l.animation.DummyAnimation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSGraph;
import de.humatic.dsj.JavaSourceFilter;
import de.humatic.dsj.JavaSourceGraph;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * Implementation of MovieToolkit using the <a href="http://www.humatic.de/">DSJ library</a>.
 * 
 * The constructor throws a RuntimeException if the DSJ library is not available on the system.
 */
public class DSMovieToolkit implements MovieToolkit {
  public DSMovieToolkit() {
    // The first touch of DSMiddleMan here triggers its static probe.
    if (!DSMiddleMan.isDSJavaWorking())
      throw new RuntimeException("DSMovieToolkit: This MovieToolkit could not be constructed.");
  }

  @Override
  public boolean changeMovieSettings(String movieOutputFormatType, String settings, Frame modalFocus,
      Animation animation, PreferenceManager systemPrefs) {
    return false;
  }

  @Override
  public File exportMovie(Animation animation, FeedbackMonitor feedBack, String fileTypeString, String settings,
      boolean changeSettings, File destFile, PreferenceManager systemPrefs) {
    PropertyChangeListener pcl = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent e) {
      }

    };

    // A null destFile fails here with a NullPointerException.
    DSFilterInfo filterInfo = DSFilterInfo.createFileInfo(destFile.getAbsolutePath());
    filterInfo.setPreferredFormat(-2);

    // Frames per unit of animation length, passed to the graph as the requested rate; the graph
    // may report a different rate, which is read back below.
    float fps = animation.getFrameCount() / animation.getLength();

    int timeScale = animation.getPreferredTimeScale();
    // The graph reports its own frame rate, and each step below is one frame at that rate, not
    // at fps.
    JavaSourceGraph sourceGraph = DSGraph.createJavaSourceGraph(4, 1,
        animation.getWidth(), animation.getHeight(), fps, destFile.getAbsolutePath(), filterInfo, true, pcl);
    float frameRate = sourceGraph.getFrameRate();
    int curTime = 0;
    sourceGraph.getDrawingSurface();
    // One reusable ARGB buffer; each frame is painted here and then copied onto the graph's
    // drawing surface.
    BufferedImage bi = new BufferedImage(animation.getWidth(), animation.getHeight(),
        BufferedImage.TYPE_INT_ARGB);

    for (int i = 0; i < animation.getFrameCount(); i++) {
      // Duration of frame i in timeScale units; this count, not fps, sets how many times the frame
      // is submitted below.
      int length = animation.getFrameLength(i, timeScale);
      int framesToWrite = (int) (frameRate / length) + 1;
      System.err.println("Frame: " + i + " of " + animation.getFrameCount() + " (" + length + ")");
      // A fresh Graphics2D is created for each frame and disposed right after painting, so no clip
      // or transform carries over from one frame to the next.
      Graphics2D g2 = bi.createGraphics();
      animation.paint(g2, i);
      g2.dispose();
      Graphics2D fg2 = sourceGraph.getDrawingSurface();
      fg2.drawImage(bi, 0, 0, null);

      // Submits the same image length times. For example, a frame lasting 3 timeScale units is
      // submitted and stepped three times, so the graph holds it for three of its own frames.
      for (int m = 0; m < length; m++) {
        sourceGraph.submitFrame();
        sourceGraph.step(1);
      }

      curTime += length;
    }

    // Releases the buffer's cached resources once every frame has been written.
    bi.flush();

    for(int trackIndex = 0; trackIndex < animation.getAudioTrackCount(); trackIndex++) {
      AudioTrack track = animation.getAudioTrack(trackIndex);
      for(int audioIndex = 0; audioIndex < track.getAudioEntryCount(); audioIndex++) {
        // Entries with zero or negative duration are skipped.
        if(track.getAudioEntry(audioIndex).getDuration() > 0) {
          AudioEntry entry = track.getAudioEntry(audioIndex);
          DSFilterInfo audioFilter = DSFilterInfo.createFileInfo(entry.getFile().getAbsolutePath());
          // The start time is cast to int, so any fractional part is dropped before the graph time
          // is set for this audio filter.
          sourceGraph.setTimeValue((int) entry.getStartTime());
          sourceGraph.addFilterToGraph(audioFilter);
        }
      }
    }
    
    // The graph is stopped before it is disposed, and the method returns no File to the caller.
    sourceGraph.stop();
    sourceGraph.dispose();
    return null;
  }

  @Override
  public FrameImporter getFrameImporter(File file) {
    FrameImporter fi = null;
    try {
      // A construction failure is logged and null is returned instead of the exception
      // propagating.
      fi = new DSFrameImporter(file);
    } catch (Exception e) {
      ErrorManager.println(e);
    }
    return fi;
  }

  @Override
  public String[] getReadableFileTypes() {
    // Extensions are given without a leading dot.
    return new String[] { "wmv", "asf", "flv", "avi", "mp4", "mpg", "mpeg", "divx", "dv", "3gp" };
  }

  @Override
  public String[] getWriteableFileTypes() {
    return null;
  }

  @Override
  public void shutdown() {

  }

  /**
   * Exports a DummyAnimation to test.avi in the working directory, with a null monitor and null
   * preferences, then exits the JVM.
   */
  public static void main(String[] args) {

    DummyAnimation animation = new DummyAnimation();
    DSMovieToolkit tk = new DSMovieToolkit();
    tk.exportMovie(animation, null, "avi", "", false, new File("test.avi"), null);
    System.exit(0);
  }

}
