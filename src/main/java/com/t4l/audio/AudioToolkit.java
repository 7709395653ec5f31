package com.t4l.audio;

import java.awt.Shape;
import java.io.UnsupportedEncodingException;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * One sound system that plays, edits and records audio entries. AudioUtilities hands its calls
 * to the toolkit that works on this computer.
 */
public interface AudioToolkit
{
    /**
     * Removes the part of the clip from startTime to startTime + duration (in seconds).
     */
    public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception;

    public void shutdown();

    /**
     * Plays the clip from startTime to intervalStop (seconds of the file) at the given rate,
     * starting at systemStartingTime; the listener hears ProgressEvents.
     */
    public boolean playClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart,
                            double intervalStop, float rate, boolean doLooping, ChangeListener listener) throws Exception;

    /**
     * "sound", "music" or null when the entry can't be read.
     */
    public String getDataType(AudioEntry audio);

    /**
     * Plays the entry once its start time (seconds after startTime, a system time) is reached.
     */
    public boolean play(AudioEntry audio, boolean blocking, long startTime, double duration) throws Exception;

    public boolean stop(AudioEntry entry);

    /**
     * Puts up a dialog for recording audio.
     */
    public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException;

    public boolean copyClip(AudioEntry audio, double startTime, double duration);

    public boolean cutClip(AudioEntry audio, double startTime, double duration);

    public boolean pasteClip(AudioEntry audio, double insertionPoint);

    /**
     * Readable audio types as lower-case file extensions without the dot.
     */
    public String[] getReadableFileTypes();

    public Shape getWaveform(AudioEntry audio);

    /**
     * The length of the file in seconds, or -1 when it can't be read.
     */
    public double getNaturalDuration(AudioEntry audio) throws Exception;

    public void clearQueue();

    public boolean queueClip(AudioEntry audio);
}
