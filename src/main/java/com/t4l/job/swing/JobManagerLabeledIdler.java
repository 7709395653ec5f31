package com.t4l.job.swing;

import com.t4l.job.JobManager;
import com.t4l.swing.JIdler;

import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A spinning idler with the percentage of finished jobs beside it. Both show only while the
 * JobManager has work.
 */
public class JobManagerLabeledIdler extends JPanel {
	private static final long serialVersionUID = 1L;

	final JobManager jobManager;
	final JIdler idler = new JIdler();
	final JobManagerLabel label;

	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateState();
				}
			});
		}
	};

	public JobManagerLabeledIdler(JobManager manager) {
		super(new FlowLayout(FlowLayout.RIGHT, 3, 0));
		setOpaque(false);
		jobManager = manager;
		label = new JobManagerLabel(manager);
		add(idler);
		add(label);
		jobManager.addChangeListener(changeListener);
		updateState();
	}

	void updateState() {
		boolean active = jobManager.isActive();
		if (active && !idler.isRunning())
			idler.start();
		else if (!active)
			idler.stopAll();
		idler.setVisible(active);
		label.setVisible(active);
	}

	/**
	 * The part of the jobs seen since the manager was last idle that has finished, from 0 to 1.
	 */
	public float getFraction() {
		return label.getFraction();
	}
}
