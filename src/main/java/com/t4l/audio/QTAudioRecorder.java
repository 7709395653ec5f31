/*
 * Records microphone audio through a QuickTime sequence grabber into a temporary .mov file, and
 * hands the result back as an AudioEntry. The outer class keeps the capture file and the recording
 * flag, and creates an inner QTRecorder lazily on start. That recorder owns the grabber, the sound
 * channel and a background thread that calls idle() every 20 ms until a stop flag is set. Stopping
 * sets the flag, joins the thread, then stops and releases the grabber; the outer class then drops
 * the recorder, so the next start builds a new one.
 */
package com.t4l.audio;

import com.t4l.UserFriendlyException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

public class QTAudioRecorder implements AudioRecorder
{
    /**
     * Temporary capture file; it stays null until getQTFile creates it, and the inner
     * startRecording resets it so each take gets a new file.
     */
    File file;
    QTRecorder recorder;

        class QTRecorder {
        private SGSoundChannel mAudio;
        private SequenceGrabber mGrabber;
        private Thread t;

        public QTRecorder() throws QTException {
            createSGObject();
        }

        /**
         * Volatile so that the idle thread sees the write made by stopRecording from another
         * thread; it is never reset, so a recorder's thread runs only once.
         */
        private volatile boolean tStop = false;


        public void startRecording() throws QTException, IOException {
            // The old take is deleted and the field cleared before getQTFile runs, so a new
            // temporary file is created.
            if (file != null) file.delete();
            file = null;
            QTFile f = getQTFile();

            // mAudio is null after stopRecording has disposed it, so the grabber, the channel and
            // a new idle thread are all rebuilt here.
            if (mAudio == null) createSGObject();
            System.out.println(mAudio.getUsage() + "--" + mAudio.getRecordChunkSize());
            mGrabber.setDataOutput(f, 521);
            mGrabber.prepare(false, true);
            mGrabber.startRecord();

            // Guards against starting the same Thread twice, which would throw
            // IllegalThreadStateException.
            if (t.getState() == Thread.State.NEW) t.start();
        }

        public void stopRecording() throws QTException {
            tStop = true;
            // Join is skipped when called on the idle thread itself, which would otherwise wait on
            // itself forever; joining first means idle() is no longer running when the grabber is
            // stopped.
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (mGrabber != null) {
                if (mGrabber.isRecordMode()) {
                    mGrabber.stop();
                }
                // Release happens only while the channel still exists, so a second stop call does
                // nothing more.
                if (mAudio != null) {
                    mGrabber.disposeChannel(mAudio);
                    mAudio = null;
                    mGrabber.release();
                }
            }
            mGrabber = null;
        }

        void createSGObject() throws QTException {
            mGrabber = new SequenceGrabber();
            mAudio = new SGSoundChannel(mGrabber);
            mAudio.setUsage(1);
            // do-while calls idle() at least once; any exception, including an interrupt during
            // sleep, ends the loop and is reported once.
            t = new Thread() {
                public void run() {
                    try {
                        do {
                            mGrabber.idle();
                            sleep(20);
                        } while (!tStop);
                    }
                    catch (Exception e) {
                        ErrorManager.printOnce(e);
                    }
                }
            };
        }

        public void changeSettings() throws QTException {
            if (mAudio == null) createSGObject();
            // The settings dialog is shown only while not recording.
            if (!recordingMode)  mAudio.settingsDialog();
        }


    }

        boolean recordingMode = false;

    protected QTFile getQTFile() throws QTException, IOException {
        if (file == null) file = FileManager.createTempFile(-1, null, "capture", ".mov", true);
        return MiscQT.getQTFile(file, true);
    }

    public boolean isRecording() {
        return recordingMode;
    }



        public void stopRecording() throws QTException, IOException
    {
        recordingMode = false;

        // Failures are printed and swallowed so that memory is still reclaimed; if the inner stop
        // throws, recorder is not cleared.
        try{if (recorder != null) {recorder.stopRecording(); recorder = null;}}       catch (Exception e) {System.err.println("QTAudioRecorder.stopRecording: " + e);}

        QTUtils.reclaimMemory();
    }

    public void initRecorder() throws QTException {
        try {recorder = new QTRecorder();}
        catch (QTException e) {
            // This one QuickTime error code becomes a localized user-facing message; any other
            // code is rethrown unchanged.
            if (e.errorCode() == -9405) {
                ErrorManager.println(e);
                throw new UserFriendlyException(Strings.Get("UnableToRecord"));
            }
            else
                throw e;
        }
    }

    public void startRecording() throws QTException, IOException {
        if (file != null)
            file.delete();
        recordingMode = true;

        if (recorder == null) initRecorder();
        if (recorder != null) recorder.startRecording();
    }
    public AudioEntry getAudioEntry() throws UnsupportedOperationException, UnsupportedEncodingException
    {
        // Returns null when nothing was recorded; if building the entry fails, the capture file is
        // deleted and null is returned.
        if (file == null || !file.exists()) return null;
        AudioEntry ae = null;
        try
        {
            ae = new AudioEntry(0, file, Strings.Get("RecordedAudio"));
        }
        catch(Exception e)
        {
            file.delete();
            ae = null;
        }
        return ae;
    }
}
