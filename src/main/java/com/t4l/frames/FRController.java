/*
 * Builds the five-button transport bar (start, rewind, play/stop, fast-forward, end) for an
 * FRWindow and drives timed playback of its timeline and audio tracks. Playback runs on a
 * background thread that evaluates a LinearFunction of the wall clock to get the current time and
 * pushes it into the window's timeline until the duration is reached or playing is cleared.
 * Holding rewind or fast-forward either changes the playback rate, or, when stopped, steps one
 * canvas and starts a second thread that scrubs at ±2 after a half-second hold. State such as
 * playing, function and the scrub flags is shared between the Swing event thread and these worker
 * threads.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.swing.ResourceLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A JPanel holding the transport buttons; it needs the owning window's timeline, canvas panel and
 * animation, so it must be built with a non-null FRWindow.
 */
public class FRController extends JPanel {
	public static final String FASTFORWARD_TOOLTIP_STOPPED = "NEXT_TIP";
	public static final String FASTFORWARD_TOOLTIP_PLAYING = "NEXT_TIP_PLAYING";
	public static final String REWIND_TOOLTIP_STOPPED = "PREV_TIP";
	public static final String REWIND_TOOLTIP_PLAYING = "PREV_TIP_PLAYING";

	/**
	 * Button artwork is loaded from resources beside this class; the rewind and start images are
	 * made by flipping the fast-forward and end images horizontally.
	 */
	BufferedImage fastForwardImage = ImageUtilities.createBufferedImage(
																		 FRController.class
																		   .getResource
																		     ("resources/ff.png"));

	BufferedImage rewindImage = ImageUtilities.flipHorizontal(fastForwardImage);

	BufferedImage endImage = ImageUtilities.createBufferedImage(FRController.class
																  .getResource
																    ("resources/end.png"));

	BufferedImage startImage = ImageUtilities.flipHorizontal(endImage);
	BufferedImage stopImage = ImageUtilities.createBufferedImage(FRController.class
																   .getResource
																     ("resources/stop.png"));
	BufferedImage playImage = ImageUtilities.createBufferedImage(FRController.class
																   .getResource
																     ("resources/play.png"));
	/**
	 * Kept as fields so the play button can swap between these two exact icons when playback
	 * starts and stops.
	 */
	ImageIcon stopIcon = new ImageIcon(stopImage);
	ImageIcon playIcon = new ImageIcon(playImage);
	LocalizedButton startButton = new LocalizedButton(new ImageIcon(startImage));
	LocalizedButton endButton = new LocalizedButton(new ImageIcon(endImage));
	LocalizedButton rewindButton = new LocalizedButton(new ImageIcon(rewindImage));
	LocalizedButton fastForwardButton = new LocalizedButton(new ImageIcon(
																			fastForwardImage));
	LocalizedButton playButton = new LocalizedButton(playIcon);

	/**
	 * True only during normal playback; it is the loop condition of the playback thread, so
	 * clearing it ends that thread.
	 */
	boolean playing = false;

	FRWindow window;

	/**
	 * Maps wall-clock milliseconds to timeline time; start, goToTime and the hold handler replace
	 * it to re-anchor a running playback thread without restarting it.
	 */
	LinearFunction function;

	/**
	 * Raised around each programmatic setSelectedTime call and lowered right after, so it is
	 * nonzero while this controller itself is moving the timeline.
	 */
	int adjustingTimeline = 0;
  
  
	/**
	 * Also counts scrubbing as playing, but only after the half-second hold has passed and the
	 * scrub thread has cleared its waiting flag.
	 */
	public boolean isPlaying() {
		return playing || (conditionalPlaying && !conditionalPlayerIsWaiting);
	}

	/**
	 * Body of the playback thread started by start(); each pass sets the timeline to the
	 * function's current time, then waits for the canvas to repaint before the next pass.
	 */
	Runnable playingRunnable = new Runnable() {

		public void run() {
			long systemTime = System.currentTimeMillis();
			// Audio starts once, anchored to the same clock reading used for the first timeline
			// time.
			playAudio(systemTime, function.evaluate(systemTime));
			window.timeline.setPaintingThumbTime(false);
			double duration = window.timeline.getDuration();
			window.vcp.repaint();
			int idleCtr = 0;
			while (playing && function != null) {
				systemTime = System.currentTimeMillis();
				double time = function.evaluate(systemTime);
				// Clamps negative times, which the function can give when anchored near zero with
				// a negative rate.
				if (time < 0)
					time = 0;
				// On reaching the end the timeline is pinned exactly to the duration before
				// stopping, so playback never leaves it past the end.
				if (time >= duration) {
					adjustingTimeline++;
					window.timeline.setSelectedTime(duration);
					adjustingTimeline--;
					stop();
					continue;
				}
				adjustingTimeline++;
				window.timeline.setSelectedTime(time);
				adjustingTimeline--;
				// On Linux each frame also sleeps 20 ms before waiting for a repaint.
				if(OSTricks.usingLinux){
					try{Thread.sleep(20);}catch(Exception e){Thread.yield();}
				}
				idleCtr = 0;
				// Waits for a repaint newer than this frame's clock reading, polling every 10 ms
				// for at most 30 tries, so a frame waits no more than about 300 ms.
				while (window.vcp.lastRepaint < systemTime) {
					if(idleCtr < 30){
						try{Thread.sleep(10);}catch(Exception e){Thread.yield();}
						idleCtr++;
					}else break;
				}
				// wait until pending events on the event dispatch thread are handled
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
					}
				});
			}
			// After the loop ends, thumb-time painting is restored, state is reset through stop(),
			// and the canvas is set to itself.
			window.timeline.setPaintingThumbTime(true);
			stop();
			window.syncSelectionToTimeline();
			window.vcp.setCanvas(window.vcp.getCanvas());
		}
	};

	/**
	 * Playback flags, mode, listeners, tooltips and the play icon are updated through
	 * MiscAWT.runInEventDispatchThread, then the audio tracks are stopped from the calling thread.
	 */
	public void stop() {
		MiscAWT.runInEventDispatchThread(true, new Runnable() {

			public void run() {
				playing = false;
				window.syncSelectionToTimeline();
				window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
				firePlaybackActionListeners(new ActionEvent(FRController.this, 0, "stop"));
				rewindButton.setToolTipText(Strings.getDefaultStrings(),
																			 REWIND_TOOLTIP_STOPPED);
				fastForwardButton.setToolTipText(Strings.getDefaultStrings(),
																					FASTFORWARD_TOOLTIP_STOPPED);
				playButton.setIcon(playIcon);
			}
		});
		stopAudio();
	}

	public void togglePlay() {
		if (playing)
			stop();
		else
			start();
	}

	/**
	 * Sleeps 2 ms first, then stops every audio track of the window's animation in index order.
	 */
	public void stopAudio() {
		try{Thread.sleep(2);}catch(Exception e){Thread.yield();}
		for (int a = 0; a < window.animation.getAudioTrackCount(); a++) {
			AudioTrack t = window.animation.getAudioTrack(a);
			t.stop();
		}

	}

	/**
	 * Converts the timeline time to the clock moment when time 0 would have begun; for example
	 * systemTime 10000 and time 2.5 give 10000 - 2500 = 7500, which each track receives as its
	 * start reference.
	 */
	public void playAudio(long systemTime, double time) {
		ResourceLabel.stopAllPlayback();
		systemTime -= 1000 * time;
		for (int a = 0; a < window.animation.getAudioTrackCount(); a++) {
			AudioTrack t = window.animation.getAudioTrack(a);
			t.play(systemTime);
		}

	}

	/**
	 * Listeners receive ActionEvents with command "play" or "stop" whenever playback starts or
	 * stops.
	 */
	Vector playbackActionListeners = new Vector();

	/**
	 * A listener already present is not added again, so each is notified once per event.
	 */
	public void addPlaybackActionListener(ActionListener a) {
		if (!playbackActionListeners.contains(a))
			playbackActionListeners.add(a);
	}

	private void firePlaybackActionListeners(ActionEvent e) {
		for (int i = 0; i < playbackActionListeners.size(); i++)
			((ActionListener) playbackActionListeners.get(i)).actionPerformed(e);
	}

	/**
	 * Restarts from 0 when the selected time is within 0.01 of the end; for example duration 10
	 * and selection 9.995 differ by 0.005, so playback begins at 0.
	 */
	public void start() {
		window.getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
		firePlaybackActionListeners(new ActionEvent(this, 0, "play"));
		playing = true;
		playButton.setIcon(stopIcon);
		rewindButton.setToolTipText(Strings.getDefaultStrings(),
																 REWIND_TOOLTIP_PLAYING);
		fastForwardButton.setToolTipText(Strings.getDefaultStrings(),
																			FASTFORWARD_TOOLTIP_PLAYING);
		long st = System.currentTimeMillis();
		double time = window.timeline.getSelectedTime();
		if (Math.abs(time - window.timeline.getDuration()) < .01)
			time = 0;
		window.syncPlaybackToTimeline(time);
		// The function is built from the pairs (st, time) and (st + 1000, time + 1), matching
		// playAudio's conversion of time units to milliseconds.
		function = new LinearFunction(st, time, st + 1000, time + 1);
		Thread play = new Thread(playingRunnable, "Controller");
		play.start();
	}

	public void goToEnd() {
		double time = window.timeline.getDuration();
		goToTime(time);
	}

	/**
	 * While playing, the function and audio are re-anchored at the new time so the running thread
	 * carries on from there instead of restarting.
	 */
	public void goToTime(double time) {
		if (playing) {
			long st = System.currentTimeMillis();
			stopAudio();
			this.function = new LinearFunction(st, time, st + 1000, time + 1);
			playAudio(st, function.evaluate(st));
		}
		// Going to 0 also selects the first child of the visual root and shows its canvas before
		// moving the timeline.
		if (time == 0) {
			window.selectionModel.setSelection(new DocumentNode[] { window.visualRoot.getChildAt(0) });
			window.vcp.setCanvas(window.visualRoot.getCanvas(0));
			window.timeline.setSelectedTime(0);
		}else{
			window.timeline.setSelectedTime(time);
		}
	}

	public void goToStart() {
		goToTime(0);
	}

	/**
	 * Handles the play, start and end buttons; rewind and fast-forward use the change listener so
	 * press and release can be seen.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == playButton)
				togglePlay();
			else if (src == endButton)
				goToEnd();
			else if (src == startButton)
				goToStart();
		}
	};

	/**
	 * Stays true from the moment a scrub thread starts until 500 ms after the press, which keeps
	 * isPlaying false during that delay.
	 */
	private boolean conditionalPlayerIsWaiting = true;

	private boolean conditionalPlaying = false;
	
	public static class FramesPreviewAnimator{
		
	}

	/**
	 * Turns press-and-hold on rewind and fast-forward into either a playback rate change or a
	 * scrub thread.
	 */
	ChangeListener changeListener = new ChangeListener() {
		// Clock time of the last press while stopped; the scrub thread measures its 500 ms delay
		// from it.
		long firstClicked = 0;
		Runnable forwardRunnable = new AccelerateRunnable(2);

		Runnable rewindRunnable = new AccelerateRunnable(-2);
		// Set by the release handler to make a scrub thread that is waiting on repaints end its
		// loop.
		private boolean killSpecialThread = false;

		/** Scrubs the timeline at the given rate once the button has been held for half a second. */
		class AccelerateRunnable implements Runnable {
			int rate;

			public AccelerateRunnable(int i) {
				rate = i;
			}

			public void run() {
				
				double duration = window.timeline.getDuration();
				double time = window.timeline.getSelectedTime();
				// The scrub moves at rate timeline units per 1000 ms, starting from the current
				// time when the 500 ms delay ends.
				conditionalPlayerIsWaiting = true;
				LinearFunction f = new LinearFunction(firstClicked + 500, time,
																							firstClicked + 1500, time + rate);
				boolean setTimelinePaintThumb = false;
				while (conditionalPlaying ) {
					long systemTime = System.currentTimeMillis();
					if (systemTime - firstClicked > 500) {
						conditionalPlayerIsWaiting = false;
						if(!setTimelinePaintThumb){
							setTimelinePaintThumb = true;
							window.timeline.setPaintingThumbTime(false);
						}
						time = f.evaluate(systemTime);
						// Going past either end clears conditionalPlaying instead of clamping,
						// which ends the scrub.
						if (time > duration)
							conditionalPlaying = false;
						else if (time < 0)
							conditionalPlaying = false;
						else{
							adjustingTimeline++;
							window.timeline.setSelectedTime(time);
							adjustingTimeline--;
						}
						// Like the playback loop, waits for a newer repaint before the next step,
						// but without a try limit and leaving early if scrubbing is cancelled.
						while (window.vcp.lastRepaint < systemTime && conditionalPlaying) {
								if(killSpecialThread)
									conditionalPlaying = false;
								try{Thread.sleep(10);}catch(Exception e){Thread.yield();}
						}
					}else{
						try{Thread.sleep(10);}catch(Exception e){Thread.yield();}
					}
				}
				window.timeline.setPaintingThumbTime(true);
				window.syncSelectionToTimeline();
			}
		}

		Thread specialThread = null;

		// Last seen "pressed selected" pair per button, as text such as "true false", used to drop
		// change events that do not alter either flag.
		String rewindString = "false false";
		String forwardString = "false false";
		// Button models also fire change events for rollover and arming, so only real changes to
		// pressed or selected reach the handler below.
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (src == rewindButton) {
				String t = rewindButton.getModel().isPressed() + " "
						+ rewindButton.getModel().isSelected();
				if (!t.equals(rewindString)) {
					rewindString = t;
					stateChanged(rewindButton, -2, rewindRunnable);
				}
			} else {
				String t = fastForwardButton.getModel().isPressed() + " "
						+ fastForwardButton.getModel().isSelected();
				if (!t.equals(forwardString)) {
					forwardString = t;
					stateChanged(fastForwardButton, 2, forwardRunnable);
				}
			}
		}

		// Release (neither selected nor pressed) ends scrubbing or restores normal rate; press
		// speeds up playback or, when stopped, starts stepping and scrubbing.
		private void stateChanged(JButton btn, int rate, Runnable runnable) {
			if (!btn.isSelected() && !btn.getModel().isPressed()) {
					if (conditionalPlaying) {
						conditionalPlaying = false;
						playing = false;
						while (specialThread != null && specialThread.isAlive()) {killSpecialThread = true;
							try{Thread.sleep(20);}catch(Exception e){Thread.yield();}
							killSpecialThread = false;
						}
					} else if (playing) {
						// Releasing during playback re-anchors at rate 1 from the current time and
						// restarts audio from there.
						long st = System.currentTimeMillis();
						double time = window.timeline.getSelectedTime();
						function = new LinearFunction(st, time, st + 1000, time + 1);
						playAudio(st,time);
					}
			} else {
				// Pressing during playback only swaps the function to run at ±2; audio is stopped
				// and stays silent until release.
				if (playing) {
					stopAudio();
					long st = System.currentTimeMillis();
					double time = window.timeline.getSelectedTime();
					function = new LinearFunction(st, time, st + 1000, time + rate);
				} else {
					// Step to the adjacent canvas, then start scrubbing while the button is held
					VisualCanvas vc = window.vcp.getCanvas();
					if (vc != null) {
						if (rate > 0)
							vc = vc.getNextCanvas();
						else
							vc = vc.getPreviousCanvas();
						if (vc != null) {
							window.selectionModel.setSelection(new DocumentNode[] { vc });
						}
					}
					// The press time starts the scrub delay; the thread started below waits 500 ms
					// from it before moving the timeline.
					firstClicked = System.currentTimeMillis();
					conditionalPlaying = true;
					specialThread = new Thread(runnable, "Special Thread");
					specialThread.start();
				}
			}
		}
	};

	/**
	 * Buttons sit in one row at gridx 0 to 4 with equal weights, aligned to the top, and are given
	 * round UIs with the play button largest.
	 */
	public FRController(FRWindow w) {
		this.window = w;
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTH;
		this.add(startButton, c);
		c.gridx++;
		this.add(rewindButton, c);
		c.gridx++;
		this.add(playButton, c);
		c.gridx++;
		this.add(fastForwardButton, c);
		c.gridx++;
		this.add(endButton, c);
		
		startButton.setToolTipText(Strings.getDefaultStrings(), "BEGINNING_TIP");
		rewindButton.setToolTipText(Strings.getDefaultStrings(), REWIND_TOOLTIP_STOPPED);
		playButton.setToolTipText(Strings.getDefaultStrings(), "PLAY_TIP");
		fastForwardButton.setToolTipText(Strings.getDefaultStrings(),
																			FASTFORWARD_TOOLTIP_STOPPED);
		endButton.setToolTipText(Strings.getDefaultStrings(), "END_TIP");

		startButton.setUI(new CircleButtonUI(27f));
		fastForwardButton.setUI(new CircleButtonUI(33f));
		rewindButton.setUI(new CircleButtonUI(33f));
		endButton.setUI(new CircleButtonUI(27f));
		playButton.setUI(new CircleButtonUI(37f));

		startButton.setOpaque(false);
		startButton.setBorderPainted(false);
		endButton.setOpaque(false);
		endButton.setBorderPainted(false);
		rewindButton.setOpaque(false);
		rewindButton.setBorderPainted(false);
		fastForwardButton.setOpaque(false);
		fastForwardButton.setBorderPainted(false);
		playButton.setOpaque(false);
		playButton.setBorderPainted(false);

		startButton.addActionListener(actionListener);
		fastForwardButton.addChangeListener(changeListener);
		rewindButton.addChangeListener(changeListener);
		endButton.addActionListener(actionListener);
		playButton.addActionListener(actionListener);
		// Changes in background jobs recompute whether the buttons are enabled.
		JobManager.background.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				updateEnabledState();
			}
		});
		// Any property change from the canvas panel whose new value is not the playback mode
		// constant stops playback while it is running.
		w.getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener() {
			Integer pm = new Integer(VisualCanvasPanel.PLAYBACK_MODE);

			public void propertyChange(PropertyChangeEvent evt) {
				if (isPlaying() && !pm.equals(evt.getNewValue()))
					stop();
			}
		});
	}

	Runnable checkIfFinished = new Runnable() {
		public void run() {
			updateEnabledState();
		}
	};

	/**
	 * Buttons are enabled only when the window has a canvas panel showing a canvas.
	 */
	protected void updateEnabledState() {
		setEnabled(window.vcp != null && window.vcp.getCanvas() != null);
	}

	/**
	 * Calls from other threads are reposted to the event thread; there, each child button is
	 * enabled or disabled while the panel's own flag is left unchanged.
	 */
	public void setEnabled(boolean b) {
		if (!SwingUtilities.isEventDispatchThread()) {
			final boolean b0 = b;
			Runnable r = new Runnable() {
				public void run() {
					setEnabled(b0);
				}
			};
			SwingUtilities.invokeLater(r);
			return;
		}
		for (int a = 0; a < getComponentCount(); a++)
			getComponent(a).setEnabled(b);
	}
}
