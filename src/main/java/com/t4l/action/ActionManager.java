package com.t4l.action;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLogger;
import com.t4l.io.SessionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.util.Strings;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ActionManager {
	public static long undoLimit = 50;

	static {
		if (PreferenceManager.roaming != null) {
			// keep undo limit up to date
			PropertyChangeListener limitListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String name = (evt == null ? null : evt.getPropertyName());
					if (name == null || name.equals(UndoLimitPreference.prefKey))
						undoLimit = PreferenceManager.roaming.getLong(UndoLimitPreference.prefKey, 50);
				}
			};
			// A null event stands for "all properties", so this call loads the current limit once
			// before listening for changes. 50 is the fallback when no value is stored.
			limitListener.propertyChange(null);
			PreferenceManager.roaming.addPropertyChangeListener(limitListener);
		}
	}

	// logging
	public static File actionLogFile = null;
	public static FileLogger logger = null;

	public static Preference createUndoLimitPanel() {
		return (new UndoLimitPreference());
	}

	private static class ActionManagerJob {
		private Action action;
		private Integer type;

		public ActionManagerJob(Action action, Integer type) {
			if (action == null) {
				throw new IllegalArgumentException("ActionManagerJob cannot be instantiated with null Action");
			}
			this.action = action;
			this.type = type;
		}

		public Action getAction() {
			return (this.action);
		}

		public Integer getType() {
			return (this.type);
		}
	}

	private static File getActionLogFile() {
		try {
			// Returns null if the session file or its parent cannot be obtained, since any
			// Throwable is caught here.
			return (new File(SessionManager.getFile().getParentFile(), "Action Log.txt"));
		} catch (Throwable t) {
			return (null);
		}
	}

	private boolean forcedDirty = false;

	public void setForcedDirty(boolean newState) {
		forcedDirty = newState;
	}

	/**
	 * Clears the action history so that the document is no longer dirty.
	 */
	public void revertPerformed() {
		if (actionState != null) {
			actionState.clear();
		}
		if (undone != null) {
			undone.clear();
		}
		if (done != null) {
			done.clear();
		}
		forcedDirty = false;
	}

	Vector done = new Vector();
	Vector undone = new Vector();
	Vector actionListeners = new Vector();
	Vector preActionListeners = new Vector();
	Stack pending = new Stack();

	private Thread queueHandler;

	/**
	 * Schedules a repeating runnable with the shared timer.
	 * 
	 * @param r
	 *            the runnable to schedule
	 * @param wait
	 *            the time between running
	 */
	public static void scheduleTimedRunnable(Runnable r, long wait) {
		scheduleTimedRunnable(r, wait, true);
	}

	static class ScheduledRunnableTask extends TimerTask {
		boolean cancelled = false;
		int running = 0;
		final Runnable runnable;

		public ScheduledRunnableTask(Runnable r) {
			this.runnable = r;
		}

		/**
		 * This only sets a flag, so the timer keeps firing the task; run() skips the wrapped
		 * runnable once the flag is set.
		 */
		public boolean cancel() {
			cancelled = true;
			return (false);
		}

		long lastRun = 0;

		public void run() {
			// Runs that start within 25 ms of the end of the previous run are skipped. This
			// collapses the catch-up bursts that scheduleAtFixedRate produces after a delay.
			if (System.currentTimeMillis() - lastRun < 25)
				return;
			try {
				// stopRunnable polls this counter when asked to wait for a run in progress.
				running++;
				if (!cancelled)
					runnable.run();
			} catch (Throwable t) {
				ErrorManager.println(t);
			} finally {
				running--;
			}
			lastRun = System.currentTimeMillis();
		}
	}

	private static Timer timer = null;
	private static Hashtable timerTasks = null;

	/**
	 * Schedules a runnable with the shared timer. A runnable that is already scheduled as
	 * repeating is not scheduled again.
	 * 
	 * @param runnable
	 *            the runnable to schedule
	 * @param wait
	 *            the time between successive running
	 * @param repeating
	 *            true to run indefinitely or false to only run once
	 */
	public static void scheduleTimedRunnable(Runnable runnable, long wait, boolean repeating) {
		if (timer == null) {
			// The timer thread is a daemon, so scheduled tasks never keep the JVM alive.
			timer = new Timer(true);
		}
		if (timerTasks != null) {
			// Only repeating runnables are recorded here. A one-shot runnable can be scheduled
			// again any number of times and cannot be stopped through stopRunnable.
			if (timerTasks.get(runnable) != null) {
				return;
			}
		}
		final TimerTask task;
		// A TimerTask is scheduled as-is, so it gets neither the 25 ms guard nor the running count
		// used by stopRunnable.
		if (runnable instanceof TimerTask) {
			task = (TimerTask) runnable;
		} else {
			task = new ScheduledRunnableTask(runnable);
		}
		if (repeating) {
			if (timerTasks == null) {
				timerTasks = new Hashtable();
			}
			timerTasks.put(runnable, task);
		}
		if (repeating) {
			timer.scheduleAtFixedRate(task, 0, wait);
		} else {
			// For one-shot tasks the wait argument is ignored and the task runs as soon as the
			// timer thread is free.
			timer.schedule(task, 0);
		}
	}

	/**
	 * Runs the garbage collector once on the timer, unless the program is trying to quit.
	 * 
	 * @see #timer
	 */
	public static void cleanMemory() {
		TimerTask cleanMemory = new TimerTask() {
			public void run() {
				System.out.println("ActionManager running gc");
				long start = System.currentTimeMillis();
				System.gc();
				System.runFinalization();
				System.out.println("cleanMemory: " + (System.currentTimeMillis() - start) + "ms");
			}
		};
		if (!WindowManager.isTryingToQuit()) {
			scheduleTimedRunnable(cleanMemory, 1, false);
		}
	}

	/**
	 * stop a timed runnable (created with scheduleTimedRunnable)
	 * 
	 * @param runnable
	 *            the runnable to stop
	 */
	public static void stopRunnable(Runnable runnable) {
		stopRunnable(runnable, false);
	}

	/**
	 * stop a timed runnable (created with scheduleTimedRunnable)
	 * 
	 * @param runnable
	 *            the runnable to stop
	 * @param waitForRunnableToFinish
	 *            true to wait until a current run has finished
	 */
	public static void stopRunnable(Runnable runnable, boolean waitForRunnableToFinish) {
		if (timerTasks == null)
			return;
		if (runnable == null)
			return;
		TimerTask task = (TimerTask) timerTasks.get(runnable);
		if (task == null)
			return;
		task.cancel();
		timerTasks.remove(runnable);

		// Waiting applies only to wrapped runnables, because only they keep a running count; it
		// polls every 20 ms.
		if (task instanceof ScheduledRunnableTask && waitForRunnableToFinish) {
			ScheduledRunnableTask srt = (ScheduledRunnableTask) task;
			while (srt.running > 0) {
				try {
					Thread.sleep(20);
				} catch (Throwable t) {
					Thread.yield();
				}
			}
		}
	}

	public static boolean isRunning(Runnable r) {
		if (timerTasks == null)
			return (false);
		TimerTask task = (TimerTask) timerTasks.get(r);
		return (task != null);
	}

	public static void cancelTimedEvents() {
		if (timer != null) {
			timer.cancel();
		}
	}

	public ActionManager() {
		try {
			// The listener is loaded by name. If it cannot be created, the error is only printed
			// and the manager works without it.
			Class listenerClass = Class.forName("com.t4l.visual.action.ThumbnailActionListener");
			this.addActionListener((ActionListener) listenerClass.newInstance());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private DocumentEditor document;

	public void setDocumentEditor(DocumentEditor doc) {
		document = doc;
	}

	public DocumentEditor getDocumentEditor() {
		return (document);
	}

	public void addActionListener(ActionListener a) {
		if (actionListeners.contains(a))
			return;
		actionListeners.add(a);
	}

	public static class ActionManagerEvent extends ActionEvent {
		Integer eventType;

		public ActionManagerEvent(Action action, Integer eventType, int id, String description) {
			super(action, id, description);
			this.eventType = eventType;
		}

		public Action getSourceAction() {
			return ((Action) getSource());
		}

		public Integer getEventType() {
			return (eventType);
		}
	}

	private void fireActionListeners(Action a, Integer eventType) {
		Action[] actions = new Action[] { a };

		// A CombinedAction is reported as one event per contained action. An exception from a
		// listener skips that listener's remaining events but not the other listeners.
		if (a instanceof CombinedAction) {
			actions = ((CombinedAction) a).getActions();
		}

		for (int i = 0; i < actionListeners.size(); i++) {
			try {
				ActionListener al = (ActionListener) actionListeners.elementAt(i);

				for (int actionIndex = 0; actionIndex < actions.length; actionIndex++) {
					al
							.actionPerformed(new ActionManagerEvent(actions[actionIndex], eventType, 0, (String) actions[actionIndex]
									.getValue(Action.SHORT_DESCRIPTION)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addPreActionListener(ActionListener a) {
		if (preActionListeners.contains(a))
			return;
		preActionListeners.add(a);
	}

	private void firePreActionListeners(Action a) {
		for (int i = 0; i < preActionListeners.size(); i++) {
			try {
				((ActionListener) preActionListeners.elementAt(i)).actionPerformed(new ActionEvent(a, 0,
						(String) a.getValue(Action.SHORT_DESCRIPTION)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * returns number of actions waiting to be serviced
	 * 
	 * @return number of actions waiting to be serviced
	 */
	public int getPendingActionCount() {
		return pending.size();
	}

	/**
	 * returns number of completed actions
	 * 
	 * @return number of completed actions
	 */
	public int getPerformedActionCount() {
		return (done.size());
	}

	public int getUndoneActionCount() {
		return (undone.size());
	}

	public boolean canUndo() {
		return (done.size() > 0);
	}

	public boolean canRedo() {
		return (undone.size() > 0);
	}

	public Action peek() {
		if (done.size() == 0)
			return null;
		return ((Action) done.elementAt(done.size() - 1));
	}

	public Action pop() {
		if (done.size() == 0)
			return null;
		return ((Action) done.remove(done.size() - 1));
	}

	public Action popUndo() {
		if (undone.size() == 0)
			return null;
		return ((Action) undone.remove(undone.size() - 1));
	}

	public boolean removeAction(Action a) {
		boolean removed = done.remove(a);
		if (!removed) {
			removed = undone.remove(a);
		}
		return (removed);
	}

	/**
	 * True whenever at least one action has been done, the same test as canUndo.
	 */
	public boolean isBusy() {
		return ((done.size() > 0));
	}

	public boolean redo() {
		if (logger != null) {
			System.out.println("redo");
			logger.println("redo");
		}

		if (undone.size() > 0) {
			// count backwards over the run of transparent actions so that they are
			// redone together with the next non-transparent action
			int i = undone.size() - 2;
			if (i >= 0) {
				if (((Action) undone.get(i)).isTransparent()) {
					while (i - 1 >= 0 && ((Action) undone.get(i - 1)).isTransparent()) {
						i--;
					}
				} else {
					i = undone.size() - 1;
				}
			} else {
				i = 0;
			}

			while (undone.size() > i) {
				Action action = (Action) undone.remove(i);
				pending.add(new ActionManagerJob(action, REDO));
				if (logger != null) {
					System.out.println(action);
					logger.println(action);
				}
			}
			handlePending();
			return (true);
		}
		return (false);
	}

	public boolean undo() {
		if (logger != null) {
			System.out.println("undo");
			logger.println("undo");
		}

		if (done.size() > 0) {
			int highestNonTransparent = done.size() - 1;
			// count backwards until we find the most recent non-transparent action
			while (highestNonTransparent > 0 && ((Action) done.get(highestNonTransparent)).isTransparent()) {
				highestNonTransparent--;
			}

			// Each removal at the same index shifts the rest down, so the group is pushed oldest
			// first. Because pending is a stack, it pops newest first. For example, with done =
			// [A, B, t1, t2], B, t1 and t2 are pushed and then undone in the order t2, t1, B.
			while (done.size() > highestNonTransparent) {
				Action action = (Action) done.remove(highestNonTransparent);
				pending.add(new ActionManagerJob(action, UNDO));
				if (logger != null) {
					System.out.println(action);
					logger.println(action);
				}
			}
			handlePending();
			return (true);
		}
		return (false);
	}

	private Object handlingLock = new Object();
	private boolean isAlreadyHandlingPending;
	private Object threadLock = new Object();
	private volatile boolean isThreadRunning = false;

	private Thread thread;

	/**
	 * Attempts to process all of the actions in the pending queue if it has not already been called.
	 * Note: If SwingUtilities.isEventDispatchThread() returns true, then the actions at the top of
	 * the queue that should be processed inside the AWT thread (see Action.shouldRunInsideAWT())
	 * will be executed immediately (that is, handlePending() will not return until these actions
	 * are completed). Any remaining actions are handed to a separate thread.
	 */
	protected void handlePending() {
		// in case handlePending() is called from more than one place,
		// make sure we don't run it twice, but only do this if we know
		// that no actions that need to be handled inside AWT are
		// waiting to be run (because we still want to give them a chance
		// to be executed, even if the last call to handlePending() was
		// nested.
		synchronized (handlingLock) {
			// if there are actions that need to be run inside AWT
			// then we have a reason to execute this potentially
			// nested call to completion
			if (waitingInsideAWT == false) {
				if (isAlreadyHandlingPending) {
					return;
				}
				isAlreadyHandlingPending = true;
			}
		}

		// if we're inside the AWT, then handle any AWT-destined actions first
		if (SwingUtilities.isEventDispatchThread()) {
			boolean doTopmostActionsWantAWT = true;
			synchronized (pending) {
				while (pending.size() > 0 && doTopmostActionsWantAWT) {
					ActionManagerJob actionJob = ((ActionManagerJob) pending.peek());
					final Action a = actionJob.getAction();

					if (!a.shouldRunInsideAWT()) {
						doTopmostActionsWantAWT = false;
						break;
					}
					pending.pop();
					if (a.isEnabled()) {
						processActionJob(actionJob);
					}
				}
			}
		}

		boolean shouldThreadRun = false;
		if (pending.size() > 0) {
			shouldThreadRun = true;
		}

		if (shouldThreadRun == true) {
			synchronized (threadLock) {
				// start the thread running, or make sure that it's running
				if (!isThreadRunning || thread == null) {
					startThread();
					isThreadRunning = true;
				}
			}
		}

		synchronized (handlingLock) {
			if (waitingInsideAWT == false) {
				isAlreadyHandlingPending = false;
			}
		}
	}

	private Runnable handleActionsRunnable = new Runnable() {
		public void run() {
			boolean run = true;
			while (run) {
				ActionManagerJob actionJob = null;
				synchronized (pending) {
					int s = pending.size();
					if (s == 0) {
						run = false;
						synchronized (threadLock) {
							isThreadRunning = false;
						}
					} else {
						actionJob = ((ActionManagerJob) pending.pop());
					}
				}

				if (actionJob != null) {
					Action a = actionJob.getAction();
					if (a.shouldRunInsideAWT()) {
						ActionRunnable runnable = new ActionRunnable(actionJob);

						// While the event thread is blocked inside waitForActionsToFinish,
						// invokeLater would not run until it returns. The runnable is instead
						// queued on waitingList, which that wait loop drains itself.
						boolean added = false;
						synchronized (waitingLock) {
							if (waitingInsideAWT) {
								waitingList.add(runnable);
								added = true;
							}
						}
						if (added == false) {
							SwingUtilities.invokeLater(runnable);
						}
						// The worker polls every 20 ms, so AWT-bound actions still run one at a
						// time in stack order with the rest.
						while (!runnable.isFinished()) {
							try {
								Thread.sleep(20);
							} catch (Exception e) {
								Thread.yield();
							}
						}

					} else {
						processActionJob(actionJob);
					}
				}
			}
		}
	};

	private Vector actionState;

	class ActionRunnable implements Runnable {
		ActionManagerJob job;
		boolean finished = false;
		String stackTrace;

		public ActionRunnable(ActionManagerJob job) {
			this.job = job;
			// The stack is captured when the job is queued, so an exception later thrown on the
			// event thread can be traced to where the action was requested.
			stackTrace = ErrorManager.getStackTrace();
		}

		public boolean isFinished() {
			return finished;
		}

		public void run() {
			try {
				processActionJob(job);
				finished = true;
			} catch (RuntimeException e) {
				System.err.println("An exception occurred while processing a " + job.getAction().getClass().getName() + ".\n"
						+ "This exception occurred in the event dispatch thread, but the following is the stack trace from "
						+ "when this action was invoked:\n" + stackTrace);
				throw e;
			}
		}
	}

	private void startThread() {
		thread = new Thread(handleActionsRunnable);
		thread.start();
	}

	private void processActionJob(ActionManagerJob actionJob) {
		Integer type = actionJob.getType();
		Action a = actionJob.getAction();

		// Types are compared by reference, so a job's type must be one of the DO/UNDO/REDO/EXTRA
		// constants; an equal but separate Integer falls through to the exception below.
		if ((type == DO) || (type == REDO) || (type == EXTRA)) {
			try {
				firePreActionListeners(a);
				boolean concatenate = false;

				// if the new action absorbs the most recent done action,
				// remove that one from the done list
				if (type == DO || type == REDO) {
					Action last = peek();
					if (last != null) {
						if (a.concatenate(last)) {
							concatenate = true;
							pop();
						}
					}
				}

				// if we are in an ApplicationFrame,
				// set the mode to the mode we were in when this action was
				// originally added
				DocumentEditor docEditor = getDocumentEditor();
				// -1 means no canvas mode was recorded when the action was performed; otherwise
				// the canvas is switched back to that mode first.
				int actionMode = a.getActionMode();
				if (docEditor != null && docEditor.getRootFrame() instanceof ApplicationFrame && actionMode != -1) {
					try {
						if (((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().getMode() != actionMode) {
							((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().setMode(actionMode);
						}
					} catch (Throwable t) {
						ErrorManager.println(t);
					}
				}

				a.doAction();

				if (!concatenate && (type == DO || type == REDO)) {
					Action last = peek();
					if (last != null) {
						if (a.concatenate(last)) {
							pop();
						}
					}
				}

				done.add(a);

				trimDoneVector();

				fireActionListeners(a, type);
			} catch (Exception e) {
				// On failure the action is rolled back with undoAction and never reaches done.
				// Errors from the rollback are dropped so the first exception is the one reported.
				ErrorManager.println(e);
				try {
					a.undoAction();
				} catch (Exception e2) {
					// we don't care about this exception
				}
				String msg = e.getLocalizedMessage();
				// An empty message or a TechnicalException is replaced by the generic localized
				// text. ConstraintsException and UserCancelledException are logged but show no
				// dialog.
				if (msg == null || msg.length() <= 0 || e instanceof TechnicalException) {
					msg = Strings.Get("ActionManager.ActionError");
				}
				if (!(e instanceof ConstraintsException) && !(e instanceof UserCancelledException)) {
					ErrorManager.showErrorDialog(e, Strings.Get("ActionManager.ActionErrorLabel") + " " + msg, false);
				}
			}
		} else if (type == UNDO) {
			try {
				firePreActionListeners(a);
				a.undoAction();
				// select the mode the action was performed in
				DocumentEditor docEditor = getDocumentEditor();
				int actionMode = a.getActionMode();
				if (docEditor != null && docEditor.getRootFrame() instanceof ApplicationFrame && actionMode != -1) {
					try {
						if (((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().getMode() != actionMode) {
							((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().setMode(actionMode);
						}
					} catch (Throwable t) {
						ErrorManager.println(t);
					}
				}
				undone.add(a);
				fireActionListeners(a, type);
			} catch (Exception e) {
				ErrorManager.println(e);
				// A failed undo is re-applied with doAction, and the action stays off both done
				// and undone.
				try {
					a.doAction();
				} catch (Exception e2) {
					// don't care about this exception
				}
				ErrorManager.showErrorDialog(e, Strings.Get("ActionManager.UndoActionError") + " " + e.getMessage(), false);
			}
		} else {
			throw new IllegalArgumentException(Strings.Get("ActionManager.UnrecognizedActionError") + type);
		}
		pending.remove(actionJob);
	}

	private void trimDoneVector() {
		// Nothing is trimmed until done reaches undoLimit. After that, the oldest entries are
		// removed until only undoLimit non-transparent actions remain; transparent ones ahead of
		// or between them go too. For example, with a limit of 50 and 53 non-transparent actions,
		// the first three non-transparent ones and any transparent ones before the third are
		// removed.
		if (done.size() < undoLimit)
			return;
		int nonTransparentCount = 0;
		for (int i = 0; i < done.size(); i++) {
			if (!((Action) done.get(i)).isTransparent()) {
				nonTransparentCount++;
			}
		}

		if (nonTransparentCount > undoLimit) {
			int c = 0;
			long needToTrim = nonTransparentCount - undoLimit;
			while (needToTrim > 0 && done.size() > 0) {
				Action a = (Action) done.get(0);
				if (!a.isTransparent()) {
					needToTrim--;
					// The removed actions can no longer be matched against a saved snapshot, so
					// the document is marked dirty until the next save or revert.
					setForcedDirty(true);
				}
				done.remove(0);
			}
		}
	}

	// /////////////////////////////////////////////////
	// ACTION RECORD CLASS
	// /////////////////////////////////////////////////
	/**
	 * the ActionRecord class is how we can find out if the document is dirty or not
	 */
	private static class ActionRecord {
		private Action action;
		private long lastCompleted;

		public ActionRecord(Action action, long lastCompleted) {
			this.action = action;
			this.lastCompleted = lastCompleted;
		}

		public Action getAction() {
			return (this.action);
		}

		public long getLastCompleted() {
			return (this.lastCompleted);
		}
	}

	/**
	 * Saves the performed actions so that we can find out if things become dirty.
	 */
	public void savePerformed() {
		forcedDirty = false;

		// save the stack
		actionState = new Vector();
		for (int i = 0; i < done.size(); i++) {
			Action action = (Action) done.get(i);
			actionState.add(new ActionRecord(action, action.getLastCompleted()));
		}
	}

	public boolean isDirty() {
		boolean debugThis = false;
		if (forcedDirty) {
			if (debugThis)
				System.out.println(" isDirty() = true (forcedDirty==true)");
			return (true);
		}

		int actionStateSize = 0;
		if (actionState != null) {
			actionStateSize = actionState.size();
		}

		// subtract out the transparent actions from the back end of the saved actionState
		// vector, along with the ones at the back end of the done vector
		int doneSize = done.size();
		// Trailing transparent actions are left out of the size comparison on both sides. After
		// that, each saved record must match the done entry at the same index by identity. A
		// changed completion time counts only for non-transparent actions.
		while (doneSize > 0 && ((Action) done.get(doneSize - 1)).isTransparent()) {
			doneSize--;
		}
		while (actionStateSize > 0 && ((ActionRecord) actionState.get(actionStateSize - 1)).getAction().isTransparent()) {
			actionStateSize--;
		}

		// if the sizes don't match, we must be dirty
		if (!(actionStateSize == doneSize)) {
			if (debugThis)
				System.out.println(" isDirty() = true (actionStateSize=" + actionStateSize + " doneSize=" + doneSize + ")");
			return (true);
		}

		if (actionState != null) {

			for (int i = 0; i < actionState.size(); i++) {

				ActionRecord record = (ActionRecord) actionState.get(i);
				Action savedAction = record.getAction();

				// if we're about to trip off the end of the done array,
				// we must be dirty
				if (i >= done.size()) {
					if (debugThis)
						System.out.println(" isDirty() = true (a = " + i + " actionState.size() = " + actionState.size()
								+ " done.size() = " + done.size() + ")");
					return (true);
				}

				// the saved action differs from the action
				// out in done, so we must be dirty.
				Action doneAction = (Action) done.get(i);
				if (doneAction != savedAction) {
					if (debugThis)
						System.out.println(" isDirty() = true (savedAction instanceof " + savedAction.getClass().getName()
								+ " doneAction instanceof " + doneAction.getClass().getName() + ")");
					return (true);
				}

				// if the last completed time listed isn't current
				// we also must be dirty
				if (doneAction.getLastCompleted() != record.getLastCompleted()) {
					if (!doneAction.isTransparent()) {
						if (debugThis)
							System.out.println(" isDirty() = true (action[" + i + "] instanceof "
									+ doneAction.getClass().getName() + ")");
						return (true);
					}
				}

			}
		}

		if (debugThis)
			System.out.println(" isDirty() = false");
		return (false);
	}

	public void reset() {
		// Unlike revertPerformed, this also drops queued jobs but leaves forcedDirty as it is.
		done.clear();
		pending.clear();
		undone.clear();
		if (actionState != null) {
			actionState.clear();
		}
	}

	Object waitingLock = new Object();
	boolean waitingInsideAWT = false;
	Vector waitingList = new Vector();

	public void waitForActionsToFinish() {
		boolean activated = false;
		synchronized (waitingLock) {
			if (SwingUtilities.isEventDispatchThread()) {
				waitingInsideAWT = true;
				activated = true;
			}
		}
		while (pending.size() > 0 || (!activated && isThreadRunning)) {
			while (activated && waitingList.size() > 0) {
				Runnable r = (Runnable) waitingList.remove(0);
				r.run();
			}
			if (activated)
				handlePending();
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				Thread.yield();
			}
		}

		synchronized (waitingLock) {
			if (activated) {
				waitingInsideAWT = false;
			}
		}
	}

	// /////////////////////////////////////////////////
	// MAIN ACTION PERFORMING
	// /////////////////////////////////////////////////
	public void perform(Action action) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null && docEditor.getRootFrame() instanceof ApplicationFrame) {
			try {
				// Records the current canvas mode so undo and redo can restore it.
				action.setActionMode(((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().getMode());
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}

		if (logger != null) {
			Integer i = (Integer) editorTable.get(docEditor);
			if (i == null) {
				i = new Integer(editorCtr++);
				editorTable.put(docEditor, i);
			}
			String name = action.getClass().getName();
			if (name.indexOf(".") != -1) {
				name = name.substring(name.lastIndexOf(".") + 1);
			}
			// A run of consecutive actions of the same class is logged only once.
			if (!name.equals(lastName)) {
				lastName = name;

				// Used memory in hundredths of a percent. For example, 25 free of 100 total gives
				// 10000 - 2500 = 7500, printed as 75.0%.
				long fraction = 10000 - (10000 * (Runtime.getRuntime().freeMemory()) / (Runtime.getRuntime().totalMemory()));
				long ms = System.currentTimeMillis() - startingTime;
				long s = ms / 1000;
				long min = s / 60;
				s -= (min * 60);
				long hr = min / 60;
				min -= (hr * 60);
				// Unpadded hours:minutes:seconds since the class loaded. For example, 3725000 ms
				// prints as 1:2:5.
				String time = hr + ":" + min + ":" + s;
				logger.println("doc: " + i + " action: " + name + " at " + ((float) fraction / 100) + "% of "
						+ (Runtime.getRuntime().totalMemory()) + " at " + time);
				System.out.println("doc: " + i + " action: " + name + " at " + ((float) fraction / 100) + "% of "
						+ (Runtime.getRuntime().totalMemory()) + " at " + time + " // " + action);
				if (action instanceof CombinedAction) {
					Action[] actions = ((CombinedAction) action).getActions();
					for (int a = 0; a < actions.length; a++) {
						logger.println("\t" + (a + 1) + ".  " + actions[a].getClass().getName());
						System.out.println("\t" + (a + 1) + ".  " + actions[a].getClass().getName());
					}
				}
			}
		}

		synchronized (pending) {
			if (pending.size() > 0) {
				Action lastDoneAction = null;
				ActionManagerJob lastDoneJob = null;
				for (int i = pending.size() - 1; lastDoneAction == null && i >= 0; i--) {
					ActionManagerJob actionJob = ((ActionManagerJob) pending.get(i));
					if (actionJob.getType() == DO) {
						lastDoneAction = actionJob.getAction();
						lastDoneJob = actionJob;
					}
				}
				if (action.concatenate(lastDoneAction)) {
					action.setLastCompleted(0);
					pending.remove(lastDoneJob);
				}
			}
		}
		if (!action.isTransparent()) {
			// A new undoable action discards the redo history. Transparent actions go in as EXTRA:
			// they are done and recorded, but they neither absorb the previous action nor clear
			// redo.
			pending.add(new ActionManagerJob(action, DO));
			if (undone.size() > 0) {
				undone.clear();
			}
		} else {
			pending.add(new ActionManagerJob(action, EXTRA));
		}

		handlePending();
	}

	// LOGGING
	static String lastName = "";
	static Hashtable editorTable = new Hashtable();
	static int editorCtr = 1;
	static long startingTime = System.currentTimeMillis();

	// /////////////////////////////////////////////////
	// REQUEST TYPES
	// /////////////////////////////////////////////////
	public static final Integer DO = new Integer(1);
	public static final Integer UNDO = new Integer(2);
	public static final Integer REDO = new Integer(3);
	private static final Integer EXTRA = new Integer(4);

	static {
		// The logger is rebuilt or dropped whenever the debug mask changes; the block below
		// applies the current mask once at load time.
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					if (Debugger.getMask(Debugger.ACTION_LOG_MASK)) {
						actionLogFile = getActionLogFile();
						logger = new FileLogger(actionLogFile, true, 1);
					} else {
						actionLogFile = null;
						logger = null;
					}
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		});
		try {
			if (Debugger.getMask(Debugger.ACTION_LOG_MASK)) {
				actionLogFile = getActionLogFile();
				logger = new FileLogger(actionLogFile, true, 1);
			} else {
				actionLogFile = null;
				logger = null;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}
}
