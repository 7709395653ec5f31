/*
 * Plays a MIDI file by wiring a sequencer, not tied to the default synthesizer, to a synthesizer
 * it opens itself, and reports starts, stops and track ends to change listeners. The constructor
 * opens both devices and loads the file; play, stop and setVolume then act on them until dispose
 * closes both.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.io.File;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * Plays MIDI files through the Java Sound sequencer.
 */
public class SimpleMIDIAudioPlayer extends SimpleAudioPlayer {

  /** The meta event type that ends a track. */
  static final int END_OF_TRACK = 47;

  public static boolean supportsFile(File file) {
    String type = MiscIO.getFileType(file, true);
    return "mid".equals(type) || "midi".equals(type);
  }

  Sequencer sequencer;
  Synthesizer synthesizer;
  float volume = 1;

  public SimpleMIDIAudioPlayer(File file) throws Exception {
    // False leaves the sequencer unconnected, so the transmitter link below is what makes it
    // sound.
    sequencer = MidiSystem.getSequencer(false);
    sequencer.open();
    try {
      synthesizer = MidiSystem.getSynthesizer();
      synthesizer.open();
      sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
      sequencer.addMetaEventListener(new MetaEventListener() {
        public void meta(MetaMessage m) {
          if (m.getType() == END_OF_TRACK)
            fireChangeListeners();
        }
      });
      setFile(file);
    } catch (Exception e) {
      sequencer.close();
      if (synthesizer != null)
        synthesizer.close();
      throw e;
    }
  }

  public void setFile(File file) throws Exception {
    super.setFile(file);
    sequencer.setSequence(MidiSystem.getSequence(file));
  }

  public void play() throws Exception {
    // Playback always restarts from the first tick.
    sequencer.setTickPosition(0);
    sequencer.start();
    fireChangeListeners();
  }

  public void stop() throws Exception {
    // Listeners are told only when playback actually stops.
    if (sequencer.isRunning()) {
      sequencer.stop();
      fireChangeListeners();
    }
  }

  public boolean isPlaying() {
    return sequencer.isRunning();
  }

  public void dispose() throws Exception {
    stop();
    sequencer.close();
    synthesizer.close();
  }

  public float getVolume() {
    return volume;
  }

  /** Sets the main volume (controller 7) of every channel. */
  public void setVolume(float vol) {
    // The stored volume is kept unclamped, but the value sent is clamped to 0..1 and scaled to
    // 0..127 with truncation, so 0.5 gives 63.
    volume = vol;
    MidiChannel[] channels = synthesizer.getChannels();
    for (int i = 0; i < channels.length; i++)
      if (channels[i] != null)
        channels[i].controlChange(7, (int) (Math.max(0, Math.min(1, vol)) * 127));
  }
}
