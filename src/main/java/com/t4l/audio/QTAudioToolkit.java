/*
 * Implements the audio toolkit on QuickTime for Java, with one Movie per AudioEntry kept in a
 * static cache keyed by the entry's unique ID. getMovie is the hub: it reuses the cached movie,
 * rebuilds it when the entry's file changed or the movie stops responding, and permanently skips
 * entries that once failed to load. play waits for the entry's scheduled time and then calls
 * playClip, which builds a playback plan and runs a PlaybackThread that seeks, sets the rate and
 * starts the movie. deleteClip writes the edited movie to a new temporary file and evicts the
 * cached one. queueClip prerolls a movie into soundQueue, and the next playClip for that entry
 * takes it from there once.
 */
package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;

public class QTAudioToolkit implements AudioToolkit, StdQTConstants
{
    /**
     * Manual demo: plays one local file looped and then sleeps forever so the playback threads
     * keep running.
     */
    public static void main(String[] args) throws Exception
    {
        PreferenceManager.initialize("blip", "blip2");
        FileManager.initialize("blip");
        AudioEntry entry = new AudioEntry(0, new File("c:\\Program Files\\ExampleVendor\\Shared\\Sounds\\Music\\Cartoon.mp3"), "Cartoon");
        entry.setLooping(true);
        entry.setDuration(40);
        AudioUtilities.playClip(entry, 25, 0, 35, 1, true, new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
            }});
        while (true)
        {
            Thread.sleep(10000);
        }
    }

    /**
     * Static, so every toolkit instance shares it; keys are Long unique IDs and values are
     * FileMovieValue.
     */
    static Hashtable movies = new Hashtable();
    /**
     * Entries whose movie failed to load; getMovie returns null for them from then on.
     */
    static Vector qtNonCompliantEntries = new Vector();

    public QTAudioToolkit() throws QTException
    {
        if (!QTMiddleMan.isQTJavaWorking()) throw new RuntimeException("QTAudioToolkit will not load because QTMiddleMan suggests that QTJ is not correctly set up on this computer.");
        open();
   }


   /**
   * Remove the portion of the audio clip from start to start + duration.
   */
    public boolean deleteClip(AudioEntry audio,
                              double startTime,
                              double duration) throws Exception
    {
        // Each call is spaced at least half a second from the previous delayed call on this
        // instance.
        delayHalfSecond();

        Throwable error = null;
        File newFile = null;
        try
        {
            Movie movie = getMovie(audio, false);

            int timeScale = movie.getTimeScale();


            // Seconds are converted to time units with rounding: 1.25 s at timeScale 600 gives
            // 750.5, which becomes 750.
            long qtStartTime = (long) (startTime * timeScale + .5);
            long qtDuration = (long) (duration * timeScale + .5);

            movie.setActive(false);
            movie.deleteSegment((int) qtStartTime, (int) qtDuration);
            // The edited movie goes to a new temporary file, and the entry is then pointed at it.
            newFile = FileManager.createTempFile(-1, null, "audio", "mov", true);
            QTFile qtFile = MiscQT.getQTFile(newFile, true);
            movie.convertToFile(qtFile, fileTypeMovieFile, kMoviePlayer,
                                -1, -1879048192);
            // The cached movie is removed so that the next getMovie reloads it from newFile; any
            // failure while disposing it is ignored.
            FileMovieValue fmv = (FileMovieValue)movies.remove(new Long(audio.getUniqueID()));
            if (fmv != null)
            {
                try
                {
                    fmv.getMovie().stop();
                    fmv.getMovie().disposeQTObject();
                    Movie.taskAll(500);
                }
                catch(Exception e)
                {
                }
            }
            audio.setFile(newFile);
        }
        catch (Throwable e)
        {
            // Throwable is caught so that an Error is rethrown as an Error and an Exception as an
            // Exception.
            error = e;
        }

        // Exceptions and Errors are both rethrown.
        if (error != null && error instanceof Exception)
            throw (Exception) error;
        if (error instanceof Error)
            throw (Error) error;

        // With start at T0, the first call here waits until at least T0+500 ms and the second
        // waits 500 ms more, so the method returns at least one second after it began.
        delayHalfSecond();
        delayHalfSecond();

        return true;
    }

    public void shutdown()
    {
        // Disposal runs only while the session is open; MiscQT.shutdown is called either way.
        if (QTSession.isInitialized())
        {
            for (Enumeration e = movies.keys(); e.hasMoreElements();)
            {
                Object key = e.nextElement();
                FileMovieValue fmv = (FileMovieValue)movies.remove(key);

                try
                {
                    fmv.getMovie().stop();
                    fmv.getMovie().disposeQTObject();
                }
                catch(Exception e2)
                {
                }
            }
        }

        MiscQT.shutdown();
    }

    public boolean playClip(final AudioEntry audio,
                            final long systemStartingTime,
                            double startTime,
                            final double intervalStart,
                            final double intervalStop,
                            final float rate,
                            final boolean doLooping,
                            final ChangeListener listener) throws Exception
    {
        Throwable error = null;
        try
        {
            final AudioUtilities.AudioPlaybackPlan plan = AudioUtilities.makeAudioPlaybackPlan(audio, systemStartingTime,
                    startTime,
                    intervalStart,
                    intervalStop,
                    rate,
                    doLooping);

            // A movie prerolled by queueClip is used once and removed; otherwise the cached movie
            // is fetched.
            Movie qMovie = (Movie)soundQueue.remove(audio);
            if (qMovie == null)
                qMovie = getMovie(audio, false);
            final Movie movie = qMovie;
            // Null when the entry is marked as unloadable or has just failed to load.
            if (movie == null)
                return false;
            final int timeScale = movie.getTimeScale();
            final File file = audio.getFile();
            Thread watcher = new AudioUtilities.PlaybackThread(plan, file, listener)
            {
                int qtStartTime;
                int qtEndTime;

                public void startPlayback(double intervalStartTime, double intervalEndTime) throws Exception
                {
                    // Interval seconds are rounded to time units, e.g. 2.0 s at timeScale 600
                    // gives 1200.
                    qtStartTime = (int) (.5 + timeScale * intervalStartTime);
                    qtEndTime = (int) (.5 + timeScale * intervalEndTime);

                    System.out.println("Playing " + audio.getName() + " from " +
                                       ((double) qtStartTime) / timeScale +
                                       " to " +
                                       ((double) qtEndTime) / timeScale);


                    // The movie seeks only when it is more than 5 time units away, which leaves a
                    // movie that is already in position untouched.
                    if (Math.abs(movie.getTime() - qtStartTime) > 5)
                    {
                        movie.setTimeValue(qtStartTime);
                    }
                    // The rate is reset only when it differs by more than 0.05.
                    if (Math.abs(movie.getRate() - plan.rate) > .05)
                    {
                        movie.setRate(plan.rate);
                        movie.setPreferredRate(plan.rate);
                    }
                    movie.start();
                    TaskAllMovies.addMovieAndStart();
                    System.out.println("started:" + System.currentTimeMillis());
                    System.out.println("ts:" + timeScale);
                    System.out.println("istart:" + qtStartTime);
                    System.out.println("istop:" + qtEndTime);
                    System.out.println("rate:" + plan.rate);
                }

                public double getProgress() throws Exception
                {
                    double current = movie.getTime();
                    // Fraction of the interval played: start 600, end 1800 and current 1200 give
                    // 0.5; a zero-length interval divides by zero in double arithmetic.
                    double progressThisTime = (current - qtStartTime) / (qtEndTime - qtStartTime);
                    return progressThisTime;
                }

                public void stopPlayback() throws Exception
                {
                    movie.stop();
                }

                public Object getProgressSource()
                {
                    return movie;
                }

                // QuickTime null-pointer errors and StdQTException are logged and swallowed, and
                // one specific error code gets only a short log line; any other exception is
                // printed and rethrown.
                protected void handleException(Exception e) throws Exception
                {
                    if (e instanceof QTNullPointerException)
                    ErrorManager.println(e);
                    else if (e instanceof StdQTException)
                    {
                        if (((StdQTException)e).errorCode() == -2010)
                        ErrorManager.println(e);
                        else
                        e.printStackTrace();
                    }
                    else
                    {
                        e.printStackTrace();
                        throw e;
                    }
                }
            };

            // playClip returns as soon as the watcher starts; playback is driven from that thread.
            watcher.start();
        }
        catch (Throwable e)
        {
            error = e;
            ErrorManager.println(e);
        }

        // Only Exceptions are rethrown; an Error caught above is logged and the method still
        // returns true.
        if (error != null && error instanceof Exception)
            throw (Exception) error;

        return true;
    }

    public String getDataType(AudioEntry audio)
    {
        try
        {
            Movie m = getMovie(audio, false);

            boolean soundMedia = false;
            // QuickTime track indexes start at 1, hence i+1.
            for (int i=0; i<m.getTrackCount(); i++)
            {
                Track track = m.getIndTrack(i+1);
                Media media = track.getMedia();
                if (media instanceof SoundMedia)
                    soundMedia = true;
                // A music track wins over sound tracks; null is returned when there is neither, or
                // on any exception, including a null movie.
                if (media instanceof MusicMedia)
                    return "music";
            }
            if (soundMedia)
                return "sound";
            return null;
        }
        catch(Exception e)
        {
        }
        return null;
    }

    /**
     * Starts at -1 so that the first delayHalfSecond call does not wait.
     */
    long lastHalfSecondDelayTime = -1;

    private void delayHalfSecond()
    {
        // Locking on this serializes concurrent callers, so each one gets its own half-second
        // slot.
        synchronized(this)
        {
            while (System.currentTimeMillis() - lastHalfSecondDelayTime < 500)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch(Exception e)
                {
                    Thread.yield();
                }
            }
            lastHalfSecondDelayTime = System.currentTimeMillis();
        }

    }

    /**
    * Starts playing the audio clip once its start time is reached. Runs in a new
    * thread unless blocking is true.
    */
    public boolean play(final AudioEntry audio, boolean blocking, final long startTime, final double duration) throws Exception
    {
        final Exception error[] = new Exception[1];
        Runnable r = new Runnable()
        {
            public void run()
            {
                long startedWaitingTime = System.currentTimeMillis();
                // Entry start in seconds plus a system-time base in ms: a base of 10000 and a
                // start of 2.5 s give 12500.
                long shouldStartTime = (long) (audio.getStartTime() * 1000 + startTime);
                while (System.currentTimeMillis() < shouldStartTime)
                {
                    try
                    {
                        // A negative sleep time throws; the catch yields and the loop condition is
                        // checked again.
                        Thread.sleep(shouldStartTime - System.currentTimeMillis());
                    }

                    catch(Exception e)
                    {
                        Thread.yield();
                    }
                }
                // Playback is abandoned if stop was called for this entry after the wait began.
                if (startedWaitingTime < AudioUtilities.stopLastCalledAt(audio))
                return;

                // Lateness in ms; 120 ms at rate 2 starts playback 0.24 s into the clip.
                long offset = System.currentTimeMillis() - shouldStartTime;


                {
                    try
                    {
                        double startOffset = offset/1000.0;
                        float rate = audio.getRate();
                        playClip(audio, shouldStartTime, startOffset*rate, 0, duration*rate, rate, true, null);

                    }
                    catch(Exception e)
                    {
                        ErrorManager.println(e);
                        error[0] = e;
                    }
                }
            }
        };
        // When blocking, the runnable runs on the caller's thread and its error is rethrown;
        // otherwise errors are only logged.
        if (blocking)
        {
            r.run();
            if (error[0] != null)
                throw error[0];
        }
        else
        {
            Thread playThread = new Thread(r);
            playThread.start();
        }
        return true;
    }

    /**
    * Stops the given audio entry. Should return as fast as possible
    * (in order to keep things in sync)
    */
    public boolean stop(AudioEntry entry)
    {
        if (entry == null)
            return false;
        // With no session open, nothing can be playing, so stop reports success.
        if (!QTSession.isInitialized())
            return true;
        try
        {
            Movie movie = getMovie(entry, false);
            if (movie == null)
                return false;
            movie.stop();
        }
        catch(Throwable e)
        {
            ErrorManager.println(e);
            return false;
        }
        return true;
    }

    /**
    * Puts up a dialog for recording audio.
    */
    public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException
    {
        QTAudioCaptureDialog dialog;
        try
        {
            open();
            dialog = new QTAudioCaptureDialog(host);
        }
        catch (Exception e)
        {
            System.err.println("The following error occurred when I tried to initialize the sound recorder:");
            ErrorManager.println(e);
            // The session is closed on failure; open() reopens it on later calls.
            QTSession.close();
            throw new UnsupportedOperationException(e.getLocalizedMessage());
        }
        dialog.setVisible(true);
        File file = dialog.getFile();
        dialog = null;
        {
        // A null file from the dialog is treated as the user cancelling.
        if (file == null)
            throw new UserCancelledException();
        }
        if (!file.exists())
            throw new UnsupportedOperationException();
        return new AudioEntry(0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
    }

    /**
    * Creates an audio entry from a QTFile
    */
    public AudioEntry createAudioEntry(File file, String name) throws IOException, QTException
    {
        open();
        QTFile audioFile = new QTFile(file);
        return new AudioEntry(0, audioFile, name);
    }

    /**
     * opened records the first open; the second check reopens the session if it was closed
     * afterwards.
     */
    private static boolean opened = false;
    private static void open() throws QTException
    {
        if (!opened)
        {
            QTSession.open();
            opened = true;
        }
        if (!QTSession.isInitialized())
        QTSession.open();
    }
    /**
     * Copy, cut and paste are unsupported here and report false.
     */
    public boolean copyClip(AudioEntry audio, double startTime, double duration) {return false;}

    public boolean cutClip(AudioEntry audio, double startTime, double duration) {return false;}

    public boolean pasteClip(AudioEntry audio, double insertionPoint) {return false;}


    String[] readableTypes = {
        "wav", "aif", "aiff", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid", "mp4", "m4a", "m4b", "m4p"};


    /**
    * Returns a list of the readable audio types (wav, aiff, au, etc.)
    * as file extensions without leading dots, all lower-case.
    */
    public String[] getReadableFileTypes()
    {
        // The instance array itself is returned, not a copy.
        return readableTypes;
    }

    class FileMovieValue
    {
        Movie movie;
        File file;
        public FileMovieValue(Movie movie, File file)
        {
            this.movie = movie;
            this.file = file;
        }
        public File getFile()
        {
            return file;
        }
        public Movie getMovie()
        {
            return movie;
        }
    }
    /**
     * Returns the cached movie, rebuilding it when needed; returns null for marked entries or on
     * any failure, which also marks the entry.
     */
    private Movie getMovie(AudioEntry maudio, boolean updateMovie)
    {
        if (qtNonCompliantEntries.contains(maudio))
        return null;

        try
        {
            open();
            FileMovieValue fmv = (FileMovieValue)movies.get(new Long(maudio.getUniqueID()));
            Movie movie = null;
            boolean createController = false;
            // A rebuild is needed when nothing is cached or the entry now points at a different
            // file.
            if ((fmv == null) || (fmv != null && !fmv.getFile().equals(maudio.getFile())))
            {
                if (fmv != null)
                {
                    synchronized (this)
                    {
                        if (fmv.movie != null)
                        {
                            fmv.movie.stop();
                            fmv.movie.disposeQTObject();
                            fmv.movie = null;
                        }
                        fmv.file = null;
                        fmv = null;
                        movies.remove(new Long(maudio.getUniqueID()));
                    }
                }
                createController = true;
            }
            else
            {
                try
                {
                    movie = fmv.getMovie();
                    if (updateMovie)
                    movie.update();
                    // Setting the volume to its own value probes whether the movie still works; a
                    // throw here triggers a rebuild.
                    movie.setVolume(movie.getVolume());
                }
                catch (Throwable e)
                {
                    System.out.println("Rebuilding invalid movie:" + e);
                    createController = true;
                }
            }
            if (createController)
            {
                OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(maudio.getFile(), true));
                movie = Movie.fromFile(omf);
                // The file handle is closed once the movie has been created from it.
                omf.close();

                movie.preroll(0, 1);
                movie.setActive(true);
                movie.setVolume(maudio.getVolume());
                // The volume listener is added each time a movie is built for the entry.
                maudio.addPropertyChangeListener(volumeListener);
                movies.put(new Long(maudio.getUniqueID()), new FileMovieValue(movie, maudio.getFile()));
            }
            return movie;
        }
        catch (Throwable t)
        {
            System.err.println("File: " + maudio.getFile());
            ErrorManager.println(t);
            // Any failure marks the entry as unloadable for every later getMovie call.
            qtNonCompliantEntries.add(maudio);
            return null;
        }
    }
    PropertyChangeListener volumeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            AudioEntry src = (AudioEntry)e.getSource();
            // Only "volume" changes matter; a missing movie or a null value throws a
            // NullPointerException, which this listener does not catch.
            if (e.getPropertyName().equals("volume"))
            {
                try
                {
                    Movie m = getMovie(src, false);
                    if (m == null)
                    throw new NullPointerException();
                    Number n = (Number)e.getNewValue();
                    if (n == null)
                    throw new NullPointerException();
                    m.setVolume(n.floatValue());
                }
                catch(StdQTException e2)
                {
                    e2.printStackTrace();
                }
            }
        }
    };
    private TimeRecord getTimeRecord(AudioEntry audioEntry, long startTime, int timeScale) throws QTException
    {
        // Elapsed ms since the scheduled start, converted to time units: 1500 ms at timeScale 600
        // gives 900; multiplying before dividing keeps precision.
        long t = (long) (System.currentTimeMillis() - (audioEntry.getStartTime() * 1000 + startTime));
        t *= timeScale;
        t /= 1000;
        return new TimeRecord(timeScale, t);
    }
    public Shape getWaveform(AudioEntry audio)
    {
        try
        {
            int soundMediaCtr = 0;
            SoundMedia sound = null;
            Movie movie = getMovie(audio, false);
            for (int i=0; i<movie.getTrackCount(); i++)
            {
                Track track = movie.getIndTrack(i+1);
                Media media = track.getMedia();
                if (media instanceof SoundMedia)
                {
                    sound = (SoundMedia)media;
                    soundMediaCtr++;
                }
            }

            // A waveform is drawn only for a single sound track; with none, sound is null and the
            // exception path returns null.
            if (soundMediaCtr > 1)
            return null;

            int sampleSize = ((SoundDescription)sound.getSampleDescription(1)).getSampleSize();
            int channels = ((SoundDescription)sound.getSampleDescription(1)).getNumChannels();

            byte[] array = new byte[4];
            GeneralPath shape = new GeneralPath();
            shape.moveTo(0, 0);
            int sampleCount = sound.getSampleCount();
            // at most about 1000 points, but always advance
            int incr = Math.max(1, sampleCount / 1000);
            for (int ctr = 0; ctr < sampleCount; ctr+=incr)
            {
                MediaSample sample = sound.getSample(1024, ctr, 1);
                // Only the first bytes of the sample, up to 4, are read, so for stereo data only
                // the first channel is used.
                sample.data.copyToArray(0, array, 0, Math.min(4, sample.data.getSize()));
                if (sampleSize == 16)
                {
                    // The first byte is treated as high-order and signed: bytes 0x01,0x02 give
                    // 258; y is negated so that positive amplitude points up on screen.
                    int k = (int)array[0] * 256 + (array[1] & 0xFF);
                    shape.lineTo(ctr, -k);
                }
                else if (sampleSize == 8)
                {
                    int k = (int)array[0];
                    shape.lineTo(ctr, -k);
                }
                else
                {
                    System.err.println("unsupported sample: sampleSize = " + sampleSize + ", channels = " + channels);
                    return null;
                }
            }
            // The path returns to the baseline at the last sample so that it closes into a filled
            // shape.
            shape.lineTo(sound.getSampleCount(), 0);
            shape.closePath();
            return shape;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public double getNaturalDuration(AudioEntry audio) throws Exception
    {
        Exception error = null;
        double duration = -1;
        try
        {
            Movie movie = getMovie(audio, false);
            // -1 signals an entry whose movie could not be loaded.
            if (movie == null)
                return -1;
            int ticks = movie.getDuration();
            int ticksPerSecond = movie.getTimeScale();
            // Ticks divided by the time scale give seconds: 1200 ticks at 600 per second is 2.0.
            duration = ((double)ticks)/ticksPerSecond;
        }
        catch (Exception e)
        {
            error = e;
        }
        if (error != null)
            throw error;
        return duration;
    }

    /**
     * Keyed by the AudioEntry itself; playClip removes an entry's movie when it uses it.
     */
    private Hashtable soundQueue = new Hashtable();
    public void clearQueue()
    {
        soundQueue.clear();
    }

    public boolean queueClip(AudioEntry audio)
    {
        Movie movie = getMovie(audio, false);
        if (movie != null)
        {
            try
            {
                movie.prePreroll(0, 1);
                movie.preroll(0, 1);
            }
            catch(Exception e)
            {
                ErrorManager.println(e);
            }
            // The movie is queued even when prerolling failed.
            soundQueue.put(audio, movie);
            return true;
        }
        return false;
    }
}
