/*
 * Plays an audio file as a QuickTime movie and opens the QuickTime session if it is not yet open.
 * setFile swaps in a new movie, and play, stop and the volume methods act on the current one.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.io.File;

import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/**
 * Plays audio files through QuickTime.
 */
public class SimpleQTAudioPlayer extends SimpleAudioPlayer {

  static final String[] READABLE_TYPES = { "wav", "wave", "aif", "aiff", "aifc", "au", "mp3", "mpg3", "mid", "midi",
      "mp4", "m4a", "m4b", "m4p" };

  public static boolean supportsFile(File file) {
    String type = MiscIO.getFileType(file, true);
    for (int i = 0; i < READABLE_TYPES.length; i++)
      if (READABLE_TYPES[i].equals(type))
        return true;
    return false;
  }

  Movie movie;

  public SimpleQTAudioPlayer(File file) throws Exception {
    if (!QTSession.isInitialized())
      QTSession.open();
    setFile(file);
  }

  public void setFile(File file) throws Exception {
    super.setFile(file);
    // The new movie is loaded, and its file closed, before the old one is stopped and freed, so a
    // failed load keeps the old movie.
    OpenMovieFile omf = OpenMovieFile.asRead(new QTFile(file));
    Movie newMovie;
    try {
      newMovie = Movie.fromFile(omf);
    } finally {
      omf.close();
    }
    if (movie != null) {
      movie.stop();
      movie.disposeQTObject();
    }
    movie = newMovie;
  }

  public void play() throws Exception {
    movie.setTimeValue(0);
    movie.start();
    fireChangeListeners();
  }

  public void stop() throws Exception {
    movie.stop();
    fireChangeListeners();
  }

  public boolean isPlaying() {
    try {
      // Playing means not at the end and with a nonzero rate; any QuickTime error counts as not
      // playing.
      return !movie.isDone() && movie.getRate() != 0;
    } catch (Exception e) {
      return false;
    }
  }

  public void dispose() throws Exception {
    movie.stop();
    movie.disposeQTObject();
  }

  public float getVolume() {
    try {
      // The volume falls back to full, 1, if QuickTime fails.
      return movie.getVolume();
    } catch (Exception e) {
      return 1;
    }
  }

  public void setVolume(float vol) {
    try {
      movie.setVolume(vol);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
