/*
 * Shows a progress panel made of a note label, an idle indicator and a progress bar, which a
 * worker thread updates through the FeedbackMonitor methods, and can wrap it in a dialog that
 * hides itself once the panel reports done. launchMonitoredRunnable wraps a task as a
 * MonitoredRunnable, then on the event dispatch thread builds the panel and a modal dialog and
 * starts the task on its own thread. Once the dialog closes, it passes any cancel on to the task.
 * Change listeners hear about bar values and about done, title and note changes; cancel listeners
 * hear only about cancel() calls.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicLabelUI;

public class FeedbackPanel extends JPanel implements FeedbackMonitor {


	/**
	 * Builds a dialog to monitor a FeedbackPanel that will be hidden once the FeedbackPanel is done
	 *
	 * @param owner The parent frame.
	 * @param name   The title of the dialog
	 * @param minimumDisplayTime  Don't display the dialog unless FeedbackPanel takes longer than this amount of time 
	 * @return The dialog that may be shown until done.
	 */
	public  JDialog createDialog(JFrame owner, String name, long minimumDisplayTime) {
		// The content pane is sized to 300x115 only when it is a JComponent; the other dialog
		// settings go to ProgressDialog.
		JDialog d = new ProgressDialog(this, owner, name, minimumDisplayTime);
		if (d.getContentPane() instanceof JComponent) {
			JComponent jc = (JComponent) d.getContentPane();
			jc.setPreferredSize(new Dimension(300, 115));
			jc.setMinimumSize(new Dimension(300, 115));
		}
		// The icon sits top-left in row 0 and the panel takes the rest of that row's width; the
		// cancel button is centred below, spanning the whole row.
		JLabel iconLabel = new JLabel(MessageDialog.INFORMATION_ICON);
		d.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(9, 9, 9, 9);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;
		d.getContentPane().add(iconLabel, c);
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty=1.0;
		d.getContentPane().add(this, c);
		c.gridy++;
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0.0;
		c.weighty = 0.0;

		// The button is made once and kept in the public field, so a button already assigned there
		// is reused instead of a new one.
		if (cancel == null)
			cancel = new JButton(SaveablePanel.cancel);
		final JButton cancelButton = cancel;
		d.getContentPane().add(cancelButton, c);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Walks up the parents to the enclosing dialog, then cancels the panel before
				// hiding the dialog, so the worker can see isCancelled() by then.
				Component c=(Component) e.getSource();
				while(!(c instanceof JDialog)) c=c.getParent();
				FeedbackPanel.this.cancel();
				  ((JDialog) c).setVisible(false);

			}});
		// Closing the window from its frame controls counts as a cancel too.
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				FeedbackPanel.this.cancel();
			}
		});
		// Registered on both the bar and the panel, so the event source is either one; walking up
		// parents finds the dialog, and the null check covers a panel that is not inside one.
		// finish() is often called from the worker thread, hence invokeLater when off the event
		// dispatch thread.
		this.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (FeedbackPanel.this.isDone()) {
					  Runnable r=new Runnable() {
					  


						public void run() {
							Component c = (Component) e.getSource();
							while (c != null && !(c instanceof JDialog)) {
								c = c.getParent();
							}
							if (c != null) {
								((JDialog) c).setVisible(false);
							}
						}
					};
					if (SwingUtilities.isEventDispatchThread())
						r.run();
					else
						SwingUtilities.invokeLater(r);
				}
			}
		});

		// After packing, a null argument centres the dialog on the screen.
		d.pack();
		d.setLocationRelativeTo(null);
		return d;
	}
	public JButton cancel=null;

	private JIdler idler;

	private JProgressBar myBar;

	private JLabel noteLabel;

	private boolean done = false;

	private int progressValue;

	private int min;

	private int max;

	/**
	 * Last value actually pushed to the bar; setProgress measures its throttling from here.
	 */
	private int lastDisp;

	/**
	 * Smallest step that is worth repainting the bar for, about one percent of the range.
	 */
	private int reportDelta;

	private boolean updateLabel = true;

	private String note;

	private Vector listeners = new Vector();

	Vector cancelListeners = new Vector();

	/**
	 * min is stored before setMaximum, because setMaximum derives reportDelta from it. The bar's
	 * paint logs any exception through ErrorManager instead of letting it escape.
	 */
	public FeedbackPanel(String note, int min, int max) {
		super(new GridBagLayout());
		this.min = min;
		idler = new JIdler();
		myBar = new JProgressBar(min, max) {
			public void paint(Graphics g) {
				try {
					super.paint(g);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}

		};

		setMaximum(max);
		this.note = note;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);

		// A null or empty note shows as a single space so the label keeps its height; the note
		// field keeps the value as it was passed.
		if (note == null || note.equals(""))
			note = " ";
		noteLabel = new JLabel(note);
		add(noteLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;

		add(idler, c);
		c.weightx = 1.0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy++;
		add(myBar, c);
		
		// Only on Mac does the label get the width-capping UI below.
		if (OSTricks.usingMac) {
			this.noteLabel.setUI(new StableLabelUI());
		}
	}
	
			// This keeps a label with a filename from shaking all over
			// your screen when using Mac OS
			class StableLabelUI extends BasicLabelUI {
				/**
				 * Caps the label's preferred width so it never pushes past the bar. Before layout
				 * the bar width is 0, so its preferred width minus 5 is used. Example: bar 300
				 * wide and idler 20 wide and visible gives a cap of 300-20-10=270.
				 */
				public Dimension getPreferredSize(JComponent c) {
					Dimension d = super.getPreferredSize(c);
					int k = myBar.getWidth();
					if (k == 0)
						k = myBar.getPreferredSize().width - 5;
					if (idler.isVisible()) {
						k = k - idler.getWidth() - 10;
					}
					if (d.width > k)
						d.width = k;
					return d;
				}
			}

	public void setMaximum(int i) {
		max = i;
		// Example: min 0, max 1000 gives 10; min 0, max 50 gives 0, which is raised to 1.
		reportDelta = (max - min) / 100;
		if (reportDelta < 1) {
			reportDelta = 1;
		}
		myBar.setMaximum(max);
	}
	
	public void setCancelButtonVisible(boolean b) {
		if (cancel!=null) cancel.setVisible(b);
	}

	public int getMaximum() {
		return max;
	}

	/**
	 * Adding the listener to the bar makes every bar value change reach it, on top of the panel's
	 * own events.
	 */
	public void addChangeListener(ChangeListener c) {
		myBar.addChangeListener(c);
		listeners.add(c);
	}

	public void removeChangeListener(ChangeListener c) {
		myBar.removeChangeListener(c);
		listeners.remove(c);
	}

	public JProgressBar getProgressBar() {
		return myBar;
	}

	public int getProgress() {
		return myBar.getValue();
	}

	/**
	 * The raw value is kept before clamping. While indeterminate, the bar is left untouched.
	 * Otherwise the bar moves only when the value grows by reportDelta or more, goes backwards, or
	 * reaches max. Example with reportDelta 10 and lastDisp 20: 25 is skipped, 30 is shown, 15 is
	 * shown.
	 */
	public void setProgress(int nv) {
		progressValue = nv;
		
		if (nv >= max) nv = max;
		
		if (isIndeterminate()) return;
		
		if (nv >= lastDisp + reportDelta || nv < lastDisp || nv == max) {
			updateLabel = true;

			lastDisp = nv;

			if (myBar != null)
				myBar.setValue(nv);
		}
	}

	/**
	 * Adding the same listener twice has no extra effect.
	 */
	public void addCancelListener(ChangeListener l) {
		if (!cancelListeners.contains(l))
			cancelListeners.add(l);
	}
	public void removeCancelListener(ChangeListener l) {
		cancelListeners.remove(l);
	}

	/**
	 * Each listener gets a fresh event with the panel as its source; an exception is printed so
	 * the remaining listeners still run.
	 */
	protected void fireCancelListeners() {
		for (int i = 0; i < cancelListeners.size(); i++) {
			final ChangeListener l =
				(ChangeListener) cancelListeners.get(i);
			 
			try {
				l.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean cancelled = false;

	/**
	 * A second call does nothing. cancelled is set before setDone, so the listeners that setDone
	 * fires, such as the one that hides the dialog, already see isCancelled() as true; cancel
	 * listeners run last.
	 */
	public void cancel() {
		if (cancelled) return;
		myBar.setValue(myBar.getMaximum());
		updateLabel = true;
		cancelled = true;
		setNote("Operation Cancelled.");
		setDone(true);
		fireCancelListeners();
		
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Resets the panel for reuse; the bar goes back to 0, not to min, and setDone(false) notifies
	 * listeners.
	 */
	public void clearStatus() {

		myBar.setValue(0);
		cancelled = false;
		myBar.setEnabled(true);
		updateLabel = true;
		setDone(false);
	}

	/**
	 * Catches Throwable, so one failing listener cannot stop the others or the caller.
	 */
	private void fireListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((ChangeListener) listeners.elementAt(i)).stateChanged(new ChangeEvent(this));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	String title="";

	private boolean indeterminate;

	/**
	 * null counts as empty, and an unchanged title fires nothing.
	 */
	public void setTitle(String s) {
		if (s==null) s="";
		if (title.equals(s)) return;
		this.title=s;
		fireListeners();
	}
	
	public String getTitle() {
		return title;
	}

	public boolean setIndeterminate(boolean b) {
		// The flag is set at once so that setProgress stops moving the bar right away; the bar
		// itself is changed only on the event dispatch thread.
		this.indeterminate=b;
		Runnable runnable=new Runnable() {
			public void run() {
				myBar.setIndeterminate(indeterminate);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) runnable.run();
		else SwingUtilities.invokeLater(runnable);
		return true;
	}
	public boolean isIndeterminate() {
		return indeterminate;
	}

	/**
	 * @param b
	 */
	private void setDone(boolean b) {
		// Listeners are notified even when the value does not change.
		done=b;
		fireListeners();
	}
	public boolean isDone() {
		return done;
	}
	
	/**
	 * With a dialog from createDialog, this hides the dialog.
	 */
	public void finish() {
		setDone(true);
	}

	/**
	 * @param note
	 */
	public void setNote(final String note) {
		// A null note always counts as a change; an equal note returns with no label update and no
		// event. The label is set on the event dispatch thread, and listeners are then notified
		// through runOffEventDispatchThread.
		boolean updateLabel = note == null ? true : !note.equals(this.note);
		if (!updateLabel)
			return;
		this.note = note;
		MiscAWT.runInEventDispatchThread(
			false,
			new Runnable() {
				public void run() {
					if (noteLabel != null && updateLabel) {

						noteLabel.setText(note);
					}

					MiscAWT.runOffEventDispatchThread(false, new Runnable() {
						public void run() {
							if (updateLabel)
								fireListeners();
						}
					});

				}
			});
	}
	public String getNote() {
		return note;
	}
	/**
	 * Each call halves the bar's preferred and minimum widths again.
	 */
	public void halfSize() {
		Dimension d = myBar.getPreferredSize();
		d.width = d.width / 2;
		myBar.setPreferredSize(d);
		d = myBar.getMinimumSize();
		d.width = d.width / 2;
		myBar.setMinimumSize(d);
	}

	/**
	 * The monitor field must be assigned before run or setProgress is called;
	 * createFeedbackMonitorRunnable does this before starting the thread.
	 */
	public static abstract class MonitoredRunnable implements Runnable {
		private boolean cancelled=false;
		/**
		 * performs the work
		 */
		public abstract void execute();
		
		/**
		 * subclasses may override cancel() to act on user cancellation 
		 */
		public void cancel() {}

		FeedbackMonitor monitor;
		
		/**
		 * sets the progress of the feedback monitor associated with
		 * this task.
		 * 
		 * @param status
		 */
		protected final void setProgress(int status) {
			this.monitor.setProgress(status);
		}
		
		/**
		 * Runs execute() and then finishes the monitor.
		 */
		public final void run() {
			// The monitor is finished only when execute returns normally; an exception skips
			// finish().
			execute();
			monitor.finish();
		}

		/**
		 * execute() implementations must check isCancelled() periodically to interrupt 
		 * out of their job.
		 */
		protected boolean isCancelled() {
			return cancelled;
		}
		
		/**
		 * The monitor is cancelled first (a no-op if that already happened), then the flag is set
		 * and the subclass hook is called.
		 */
		protected void setCancelled() {
			monitor.cancel();
			cancelled=true;
			cancel();
		}
	}

	/**
	 * Runs a task in a worker thread while a modal monitor dialog is shown.
	 * 
	 * @param r
	 *            The task to perform
	 * @param owner
	 *            A parent for the monitor window
	 * @param dialogName
	 *            The Name to display on the monitor window
	 * @param dialogNote
	 *            Note to put on the monitor
	 * @param minimumDisplayTime
	 *            This is roughly the minimum amount of time that should elapse
	 *            before the monitor window is displayed.
	 * @param indeterminate -
	 *            if true, just show an indeterminate monitor bar
	 * @param blockCaller
	 *            if true, wait until the monitor has been run on the event dispatch thread
	 */
	public static void launchMonitoredRunnable(
		final Runnable r,
		final JFrame owner,
		final String dialogName,
		final String dialogNote,
		final int minimumDisplayTime,
		final boolean indeterminate,
		final int start,
		final int finish,
		boolean blockCaller) {
		// The task is wrapped first so that its monitor field can be filled in once the panel
		// exists.
		final MonitoredRunnable workerRunnable = getMonitoredRunnable(r);
		Runnable runFeedbackMonitor = createFeedbackMonitorRunnable(workerRunnable, owner, dialogName, dialogNote, minimumDisplayTime, indeterminate, start, finish);
		MiscAWT.runInEventDispatchThread(blockCaller,runFeedbackMonitor);
	}

	/**
	 * The returned runnable builds the panel and starts the worker before the dialog is shown, so
	 * work begins at once. The modal show() blocks until the dialog is hidden by done or cancel.
	 * Only after that is a cancel passed on to the task.
	 */
	private static Runnable createFeedbackMonitorRunnable(final MonitoredRunnable workerRunnable, final JFrame owner, final String dialogName, final String dialogNote, final int minimumDisplayTime, final boolean indeterminate, final int start, final int finish) {
		Runnable runFeedbackMonitor = new Runnable() {
			public void run() {
				FeedbackPanel f =
					new FeedbackPanel(dialogNote, start, finish);
				if (indeterminate) f.setIndeterminate(true);
				workerRunnable.monitor = f;
				Thread worker = new Thread(workerRunnable);
				worker.start();

				JDialog progressDialog = f.createDialog(owner, dialogName, minimumDisplayTime);
				progressDialog.setModal(true);
				progressDialog.show();
				System.out.println("checking for cancelled (returned from monitor)");
				if (f.isCancelled()) {
					workerRunnable.setCancelled();
				}
			}
		};
		return runFeedbackMonitor;
	}

	/**
	 * A task that is already a MonitoredRunnable is used as is, so its own cancel() hook takes
	 * part in cancelling.
	 */
	private static MonitoredRunnable getMonitoredRunnable(final Runnable r) {
		MonitoredRunnable myRunnable;
		if (r instanceof MonitoredRunnable) {
			myRunnable = (MonitoredRunnable) r;
		} else {
			myRunnable = new MonitoredRunnable() {

				public void execute() {
					r.run();
				}
			};
		}
		return myRunnable;
	}

	/**
	 * Demo: counts 0 to 99 at 100 ms per step, with a range of 0 to 100 and no minimum display
	 * time. Its cancel() hook sets its own flag, which ends the loop.
	 */
	public static void main(String[] args) {
		Strings.Get("hello");

		MonitoredRunnable r = new MonitoredRunnable() {
			boolean isCancelled=false;
			

			public void cancel() {
				isCancelled=true;
			}

			public void execute() {
				for(int i = 0; i<100&&!isCancelled;i++) {
					System.out.println(i);
					this.setProgress(i);
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		};
		JFrame myFrame = new JFrame();
		myFrame.pack();
		myFrame.setVisible(true);
		myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		Runnable go = new Runnable() {
			public void run() {

				
				try {
					launchMonitoredRunnable(r, myFrame, "hello", "hello again", 0, false,0,100,false);
			
				} catch (Throwable e) {
					e.printStackTrace();
				}
				System.out.println("returned to caller");
			}



		};
		// Launched through invokeLater, so the monitor is built on the event dispatch thread; with
		// blockCaller false, the caller does not wait.
		SwingUtilities.invokeLater(go);
	}

}
