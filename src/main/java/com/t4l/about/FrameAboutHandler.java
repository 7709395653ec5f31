package com.t4l.about;

import com.t4l.util.WeakReferenceKey;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * Convenience class to link an ActionListener or an AboutHandler to an instance
 * of Frame, standardized to work on all operating systems (i.e., it activates
 * the dialog handler only when its Frame is the foremost frame of the program).
 * This way the same ActionListener can be linked to the about menu selection on
 * windows or equivalent options on Macs.
 * 
 */
public class FrameAboutHandler implements AboutDialogHandler {
    /**
     * Records which frames already carry the shared listener, so each frame gets it only once. The
     * duplicate check relies on WeakReferenceKey equality.
     */
    private static Vector frames = new Vector();
    private static WeakReferenceKey foremost = null;
    /**
     * One listener is shared by all frames, so "foremost" is whichever tracked window was
     * activated last.
     */
    private static WindowListener windowListener = new WindowAdapter() {
        public void windowActivated(WindowEvent e) {
            foremost = new WeakReferenceKey(e.getWindow());
        }
    };

    public boolean isForemost() {
        // True only while this handler's frame is the last activated one, or was made foremost at
        // construction.
        return foremost != null && f == foremost.get();
    }

    private ActionListener l;
    private Frame f;
    AboutDialogHandler d;

    public FrameAboutHandler(Frame frame, ActionListener l,
            boolean makeForemostNow) {
        this.f = frame;
        this.l = l;
        initialize(frame, makeForemostNow);
    }

    public FrameAboutHandler(Frame frame, AboutDialogHandler d,
            boolean makeForemostNow) {
        this.f = frame;
        this.d = d;
        initialize(frame, makeForemostNow);
    }

    private void initialize(Frame frame, boolean makeForemostNow) {
        if (!frames.contains(new WeakReferenceKey(frame))) {
            frame.addWindowListener(windowListener);
            frames.add(new WeakReferenceKey(frame));
        }

        // Marks the frame foremost without waiting for an activation event.
        if (makeForemostNow)
            foremost = new WeakReferenceKey(frame);
    }

    public void aboutDialogRequested() {
        // Requests are dropped unless this frame is foremost. With several frames registered, only
        // one of them responds. Each constructor sets only one of l or d.
        if (foremost != null && foremost.get() == f) {
            if (l != null)
                l
                        .actionPerformed(new ActionEvent(l, 0,
                                "aboutSelected"));
            if (d != null)
                d.aboutDialogRequested();
        }
    }
}
