/*
 * Plays audio through a JLayer BasicPlayer and maps its events onto the SimpleAudioPlayer
 * change-listener model. The constructor creates the player first, then opens the file through the
 * overridden setFile, then registers a listener. play sets a playing flag and fires change
 * listeners before starting the player, and the listener clears the flag again when the player
 * reports STOPPED or end of media. supportsFile decides support from the file's type alone,
 * checked against a fixed list of extensions.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

public class SimpleJLayerAudioPlayer extends SimpleAudioPlayer {


  /**
   * Filled lazily on the first supportsFile call and shared by all instances from then on.
   */
  static Vector supportedTypes;

  BasicPlayer player;

  public static boolean supportsFile(File file) {

    if (supportedTypes == null) {
      supportedTypes = new Vector();
      String[] readableTypes = new String[] { "wav", "au", "mp3", "ogg",
          "aiff", "flac" };
      for (int i = 0; i < readableTypes.length; i++) {
        supportedTypes.add(readableTypes[i]);
      }
    }

    // The type is requested in lowercase so that, for example, "MP3" matches the lowercase "mp3"
    // entry.
    String type = MiscIO.getFileType(file, true/*toLowercase*/);

    return (supportedTypes.contains(type));

  }

  /**
   * Opens the file in a new BasicPlayer.  Throws an IllegalArgumentException
   * if the file can't be opened.
   */
  public SimpleJLayerAudioPlayer(File file) {

    this.player  = new BasicPlayer();

    // open the file.
    try {
      // This calls the override below, which uses player, so player has to be assigned on the line
      // before.
      setFile(file);
    } catch (Exception e1) {
      ErrorManager.println(e1);
      // An open failure is logged and then rethrown unchecked with the same message, so no
      // half-built player is returned.
      throw new IllegalArgumentException(e1.getLocalizedMessage());
    }

    // add player listener.
    player.addBasicPlayerListener(new BasicPlayerListener() {
      public void setController(BasicController arg0) {

      }

      public void stateUpdated(BasicPlayerEvent arg0) {

        // Only STOPPED and end-of-media clear the flag, and change listeners are fired then.
        if (arg0.getCode() == BasicPlayerEvent.STOPPED || arg0.getCode() == BasicPlayerEvent.EOM ) {
          playing = false;
          fireChangeListeners();
        }

      }

      public void progress(int arg0, long arg1, byte[] arg2, Map arg3) {

      }

      public void opened(Object arg0, Map arg1) {

      }
    });

  }

  public void setFile(File file) throws Exception {
    super.setFile(file);
    player.open(file);
  }

  public void dispose() throws Exception {
    // Stop runs before player is dropped; a second dispose call finds player null and stop returns
    // without effect.
    this.stop();
    this.player = null;
  }

  public float getVolume() {
    return (1.0F);
  }

  public boolean isPlaying() {
    return (playing);
  }

  /**
   * Set when playback starts, cleared by the BasicPlayerEvent.STOPPED or BasicPlayerEvent.EOM messages.
   * @see #play()
   * @see #isPlaying()
   */
  private boolean playing = false;
  
  public void setVolume(float vol) {
    
    try {
      // The value is passed to setGain unchanged, so callers should keep to the 0 to 1 range the
      // base class describes.
      player.setGain(vol);
    } catch (BasicPlayerException e) {
      e.printStackTrace();
    }

  }

  public void stop() throws Exception {

    if (player == null) {
      return;
    }

    player.stop();

  }

  public void play() throws IOException {
      try {
        // The flag is set and listeners are told before playback starts, so they already see
        // isPlaying true. On failure the flag is reset, listeners are told again, and the cause is
        // wrapped in an IOException.
        playing=true;
        fireChangeListeners();
        player.play();
      } catch (Exception e) {
        IOException e2 = new IOException();
        e2.initCause(e);
        playing=false;
        fireChangeListeners();
        throw (e2);
     }
  }
}
