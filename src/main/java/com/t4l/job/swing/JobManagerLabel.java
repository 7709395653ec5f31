/*
 * Shows a JobManager's progress as a whole percentage, recomputed each time the manager fires its
 * change listeners.
 */
package com.t4l.job.swing;

import com.t4l.job.JobManager;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JobManagerLabel extends JLabel {
	
	private static final long serialVersionUID = 1L;
	
	final JobManager jobManager;
	
	/**
	 * The highest pending-plus-active count seen since the manager was last idle, used as the
	 * denominator of the fraction.
	 */
	int totalJobs = 0;
	
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateText();
		}
	};
	
	public JobManagerLabel(JobManager manager) {
		super();
		jobManager = manager;
		jobManager.addChangeListener(changeListener);
		updateText();
	}
	
	private void updateText() {
		float fraction = getFraction();
		int percent = (int)(fraction*100f);
		setText(percent+"%");
	}
	
	public float getFraction() {
		int currentTotalJobs = jobManager.getActiveJobCount() + jobManager.getPendingJobCount();
		if (currentTotalJobs == 0) {
			totalJobs = 0;
			return 1f;
		} else {
			totalJobs = Math.max(totalJobs, currentTotalJobs);
			// With a peak of 4 and 1 job left, the fraction is 3/4, shown as 75%; once nothing is
			// left, the peak resets and 100% is shown.
			int processedJobs = totalJobs - currentTotalJobs; 
			return ((float)processedJobs)/((float)totalJobs);
		}
	}
}
