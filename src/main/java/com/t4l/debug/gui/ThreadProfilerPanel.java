/*
 * A single button toggles a ThreadProfiler, and a null profiler field means stopped. On stop, each
 * sample is reversed and added to a fresh OccurrenceTree, which replaces the one shown in the
 * scroll pane.
 */
package com.t4l.debug.gui;

import com.t4l.debug.ThreadProfiler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Samples the stacks of every thread while it runs, then shows how often each call path was
 * seen, outermost call first.
 */
public class ThreadProfilerPanel extends JPanel {
    final int millisDelay;
    ThreadProfiler profiler;
    OccurrenceTree tree = new OccurrenceTree();
    JScrollPane scrollPane = new JScrollPane(tree);
    JButton button = new JButton("Start");

    public ThreadProfilerPanel(int millisDelay) {
        super(new BorderLayout());
        this.millisDelay = millisDelay;
        add(button, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (profiler == null)
                    start();
                else
                    stop();
            }
        });
    }

    void start() {
        profiler = new ThreadProfiler(null, millisDelay);
        profiler.start();
        button.setText("Stop");
    }

    void stop() {
        profiler.stop();
        StackTraceElement[][] samples = profiler.getSamples();
        tree = new OccurrenceTree();
        for (int i = 0; i < samples.length; i++) {
            // A stack trace lists the innermost frame first, so each sample is reversed; for
            // example [draw, paint, main] is added as [main, paint, draw].
            Object[] lines = new Object[samples[i].length];
            for (int j = 0; j < lines.length; j++)
                lines[j] = samples[i][lines.length - 1 - j];
            tree.add(lines);
        }
        scrollPane.setViewportView(tree);
        // Cleared only after the samples are read, so the next click starts a new profiler.
        profiler = null;
        button.setText("Start");
    }

    /**
     * A frame holding a profiler that samples every millisDelay ms.
     */
    public static JFrame createFrame(int millisDelay) {
        // The frame is neither sized nor shown here; the caller has to do both.
        JFrame frame = new JFrame("Thread Profiler");
        frame.getContentPane().add(new ThreadProfilerPanel(millisDelay));
        return frame;
    }
}
