package com.t4l.audio;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files some SimpleAudioPlayer can play.
 */
public class SimpleAudioPlayerFileFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    return SimpleAudioPlayer.supportsFile(new File(dir, name));
  }
}
