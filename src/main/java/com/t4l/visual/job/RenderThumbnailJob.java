package com.t4l.visual.job;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Renders the thumbnail of a canvas in the background, so that lists of thumbnails can show what
 * is ready and repaint as the rest arrives. There is at most one job per frame, canvas and tick
 * waiting at any time.
 */
public class RenderThumbnailJob extends Job {

	/** The jobs waiting or running. */
	private static final Vector jobs = new Vector();

	final ApplicationFrame frame;
	final VisualCanvas canvas;
	final int tick;
	final Dimension size;
	final ImageFactory factory;
	private final Vector listeners = new Vector();

	RenderThumbnailJob(ApplicationFrame frame, VisualCanvas canvas, int tick, int priority, Dimension size,
			ImageFactory factory) {
		super(priority);
		this.frame = frame;
		this.canvas = canvas;
		this.tick = tick;
		this.size = size;
		this.factory = factory;
	}

	/**
	 * Makes sure a job renders the canvas's thumbnail for the frame, adding one to the background
	 * jobs if none is waiting.
	 * @param listener told when the thumbnail is ready; may be null.
	 */
	public static RenderThumbnailJob guaranteeJobFor(ApplicationFrame frame, VisualCanvas canvas, int tick, int priority,
			Dimension size, ChangeListener listener, ImageFactory factory) {
		RenderThumbnailJob j;
		synchronized (jobs) {
			j = getJob(frame, canvas, tick);
			if (j == null) {
				j = new RenderThumbnailJob(frame, canvas, tick, priority, size, factory);
				jobs.add(j);
			} else {
				if (listener != null) j.addChangeListener(listener);
				return j;
			}
		}
		if (listener != null) j.addChangeListener(listener);
		JobManager.background.addJob(j);
		return j;
	}

	/** The jobs waiting for the frame. */
	public static RenderThumbnailJob[] getJobs(ApplicationFrame frame) {
		Vector v = new Vector();
		synchronized (jobs) {
			for (int i = 0; i < jobs.size(); i++) {
				RenderThumbnailJob j = (RenderThumbnailJob) jobs.get(i);
				if (j.frame == frame) v.add(j);
			}
		}
		return (RenderThumbnailJob[]) v.toArray(new RenderThumbnailJob[v.size()]);
	}

	/** The job waiting for the canvas at the tick, or null. */
	public static RenderThumbnailJob getJob(ApplicationFrame frame, VisualCanvas canvas, int tick) {
		synchronized (jobs) {
			for (int i = 0; i < jobs.size(); i++) {
				RenderThumbnailJob j = (RenderThumbnailJob) jobs.get(i);
				if (j.frame == frame && j.canvas == canvas && j.tick == tick) return j;
			}
		}
		return null;
	}

	/** Whether every thumbnail asked for by the frame is ready. */
	public static boolean isFinished(ApplicationFrame frame) {
		return getJobs(frame).length == 0;
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public void addChangeListener(ChangeListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) listeners.add(l);
		}
	}

	public void run() {
		try {
			if (!isCancelled()) {
				BufferedImage bi = canvas.getThumbnail(tick, factory, size, false);
				if (factory != null) factory.checkinImage(bi);
				else ImageUtilities.checkinImage(bi);
			}
		} finally {
			synchronized (jobs) {
				jobs.remove(this);
			}
			ChangeEvent e = new ChangeEvent(this);
			Object[] l;
			synchronized (listeners) {
				l = listeners.toArray();
			}
			for (int i = 0; i < l.length; i++) {
				((ChangeListener) l[i]).stateChanged(e);
			}
		}
	}
}
