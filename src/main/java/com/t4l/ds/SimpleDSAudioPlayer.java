/*
 * Plays one audio file through a DSJ filter graph behind the SimpleAudioPlayer interface. setFile
 * replaces the graph and leaves it paused at the start. play rewinds, starts playback and blocks
 * until the position reaches the duration. stop pauses and moves the position to the end, which
 * makes isPlaying false and so also ends a play loop running on another thread. Change listeners
 * fire at the start and end of play, and on stop.
 */
package com.t4l.ds;

import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.io.MiscIO;

import de.humatic.dsj.DSFiltergraph;

import java.io.File;
import java.util.Vector;

public class SimpleDSAudioPlayer extends SimpleAudioPlayer
  {
    static Vector supportedTypes;
    public static boolean supportsFile(File file)
      {
        // The extension set is built on the first call and reused on every later call.
        if (supportedTypes == null)
          {
            supportedTypes = new Vector();
            String[] readableTypes = new String[] { "wav", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid", "mp4", "mpg4", "m4a" };
            for (int i = 0; i < readableTypes.length; i++)
              supportedTypes.add(readableTypes[i]);
          }
        String type = MiscIO.getFileType(file, true);
        // Matching uses String equality, so the returned type must equal one entry exactly,
        // including case.
        return supportedTypes.contains(type);
      }
    
    DSFiltergraph movie;
    float volume=1.0f;
    public SimpleDSAudioPlayer(File file) throws Exception
      {
        setFile(file);
      }
    public void setFile(File file) throws Exception
      {
        super.setFile(file);
        // The previous graph is stopped and disposed before its reference is replaced.
        if (movie != null)
          {
            movie.stop();
            movie.dispose();
          }
        movie = DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(), 2, null);
        movie.setTimeValue(0);
        // Left paused at time zero, so the file is loaded but silent until play.
        movie.pause();
      }
    
    public void dispose() throws Exception
      {
        movie.stop();
        movie.dispose();
        // The graph reference is kept after disposal; only the file is cleared.
        file = null;
      }
    
    public boolean isPlaying()
      {
        try
          {
            // Any exception from the graph, such as after disposal, counts as not playing.
            return movie.getTime() < movie.getDuration();
          }
        catch (Exception e)
          {
            return false;
          }
      }
    
    public void play() throws Exception
      {
        movie.setTimeValue(0);
        // Applies the stored volume, which may have been set before this graph existed.
        movie.setVolume(volume);
        movie.play();
        fireChangeListeners();
        
        // Blocks until playback has finished
        while(isPlaying())
          {
            try
              {
                Thread.sleep(50);
              }
            catch (Exception e)
              {
              }
          }
        fireChangeListeners();
      }
    
    public void stop() throws Exception
      {
        movie.pause();
        movie.setTimeValue(movie.getDuration());
        fireChangeListeners();
      }
    
    public float getVolume()
      {
        return volume;
      }
    
    public void setVolume(float volume)
      {
        // A volume set while no graph exists is only stored; play applies it later.
        if(this.volume != volume)
          {
            this.volume = volume;
            if(movie != null)
              movie.setVolume(volume);
          }
      }
  }
