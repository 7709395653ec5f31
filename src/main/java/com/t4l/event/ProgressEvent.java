/*
 * Carries a progress fraction with a change event, where 1 means finished; the one-argument
 * constructor reports completion.
 */
package com.t4l.event;

import javax.swing.event.ChangeEvent;

public class ProgressEvent extends ChangeEvent {

    public ProgressEvent(Object source) {
        super(source);
        progress = 1;
    }

    public ProgressEvent(Object source, double percent) {
        super(source);
        progress = percent;
    }

    public String toString() {
        return "[ProgressEvent: progress = " + progress + " finished = " + isFinished() + " source = " + getSource() + "]";
    }

    public boolean isFinished() {
        // The tolerance absorbs rounding, so 0.99995 counts as finished but 0.999 does not.
        return Math.abs(progress - 1) < 0.0001;
    }

    public double getProgress() {
        return progress;
    }

    double progress;
}
