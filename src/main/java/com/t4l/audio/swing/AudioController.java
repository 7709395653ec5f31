/*
 * Builds a player for the file, toggles it from the button, and keeps the button's label in step
 * with the player's state through a change listener.
 */
package com.t4l.audio.swing;

import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A play/stop button for one audio file, with the file's name beside it.
 */
public class AudioController extends JPanel {
  SimpleAudioPlayer player;
  JButton button = new JButton(Strings.Get("Play"));

  /**
   * @throws Exception when no player can play the file
   */
  public AudioController(File file) throws Exception {
    super(new BorderLayout(5, 0));
    try {
      player = SimpleAudioPlayer.getAudioPlayer(file);
    } catch (Exception e) {
      throw e;
    } catch (Throwable t) {
      throw new Exception(t);
    }
    add(button, BorderLayout.WEST);
    add(new JLabel(file.getName()), BorderLayout.CENTER);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // Stops when playing, otherwise starts; failures go to ErrorManager.
          if (player.isPlaying())
            player.stop();
          else
            player.start();
        } catch (Exception e2) {
          ErrorManager.println(e2);
        }
      }
    });
    player.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Change events can arrive on playback threads, such as the MIDI end-of-track listener, so
        // the label update is moved onto the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            button.setText(Strings.Get(player.isPlaying() ? "Stop" : "Play"));
          }
        });
      }
    });
  }
}
