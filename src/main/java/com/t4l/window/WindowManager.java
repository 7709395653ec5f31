/*
 * Tracks the foremost frame and window from global AWT window events, and coordinates closing
 * windows and quitting the application. Closing flows through tryToClose: for an object with a
 * mutable document manager it first handles dirty editors, then askToClose prompts about the
 * object itself. Non-blocking requests made on the event dispatch thread are queued and drained in
 * order by one background thread. tryToQuit walks the showing frames through tryToClose and stops
 * if any stays open; otherwise it waits for the saving thread group to empty, and forceQuit runs
 * its cleanup steps and exits. When the last showing frame closes outside a quit, closed-windows
 * listeners are told, or a quit starts if none are registered.
 */
package com.t4l.window;

import com.t4l.DebuggerException;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.Saveable;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.reflect.Reflection;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WindowManager {
	/**
	 * Cached on first use by getScreenBounds and not recomputed afterwards, so a later change to
	 * the screen size or insets is not reflected.
	 */
	private static Rectangle screenBounds = null;
	/**
	 * Time in milliseconds of the last accepted preparingDialog call; -1 until the first call, so
	 * the first call passes the 800 ms check.
	 */
	private static long lastBigDialog = -1;
	/**
	 * The last stage of tryToQuit polls this group's active count every 60 ms, so any thread
	 * running in it holds off the exit until it ends.
	 */
	private static ThreadGroup savingThreads = new ThreadGroup("Saving Threads");
	public static boolean debugging = Debugger.getMask(Debugger.WINDOW_MANAGER_MASK);
	/**
	 * Read without a lock by windowClosed and by blocking waiters in tryToQuit; it is set under
	 * quittingLock and cleared when a frame refuses to close.
	 */
	private static volatile boolean tryingToQuit = false;
	static {
		// Re-reads the mask whenever Debugger reports a change, so toggling window-manager
		// debugging takes effect at run time.
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				debugging = Debugger.getMask(Debugger.WINDOW_MANAGER_MASK);
			}
		});
	}
	/**
	 * Set once forceQuit begins its cleanup; later forceQuit calls return at once, so cleanup and
	 * System.exit are not repeated.
	 */
	public static boolean systemClosing = false;
	/**
	 * The last frame activated or opened, set by the global window listener; it stays set after
	 * that frame closes.
	 */
	protected static Frame foremostFrame = null;
	protected static Window foremostWindow = null;
	/**
	 * Guards the test-and-set of tryingToQuit and serialises the body of forceQuit.
	 */
	private static Object quittingLock = new Object();
	
	/**
	 * FIFO of close jobs queued by tryToClose; this Vector is also the lock for both the queue and
	 * closingThread.
	 */
	private static Vector waitingRunnables = new Vector();
	/**
	 * Drains queued close requests oldest first until the queue is empty, then lets its thread
	 * end; tryToClose starts a new thread whenever none is draining.
	 */
	private static Runnable closingRunnable = new Runnable() {
		public void run() {
			while (true) {
				Runnable r = null;
				synchronized (waitingRunnables) {
					// closingThread is cleared while the lock is held, so a tryToClose that queues
					// a job right after sees null and starts a new drainer; no job is left without
					// a thread.
					if (waitingRunnables.size() == 0) {
						closingThread = null;
						return;
					}
					r = (Runnable) waitingRunnables.remove(0);
				}
				// The job runs outside the lock so tryToClose can keep queueing while a prompt or
				// save is in progress.
				r.run();
			}
		}
	};
	/**
	 * The current drainer, or null when idle; read and written only while holding the
	 * waitingRunnables lock.
	 */
	private static Thread closingThread;

	public static Rectangle createScreenBounds() {
		// The one-element array carries the rectangle out of the runnable, and it is read right
		// after the call.
		final Rectangle[] result = new Rectangle[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				// Insets come from the first screen device, while the size comes from the
				// Toolkit's screen size; e.g. a 1440x900 screen with a 25-pixel top inset gives
				// x=0, y=25, width 1440, height 875.
				GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getScreenDevices()[0].getDefaultConfiguration();
	
				Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
				Rectangle r = new Rectangle();
				// The rectangle starts at 0,0, so these additions set its origin to the left and
				// top insets.
				r.x += insets.left;
				r.y += insets.top;
				r.width = screenSize.width - insets.left - insets.right;
				r.height = screenSize.height - insets.top - insets.bottom;
	
				result[0] = r;
			}
		});
		
		return result[0];
	}

	/**
	 * Synchronized so that concurrent first calls compute the bounds only once; the copy lets
	 * callers change the result without altering the cache.
	 */
	public synchronized static Rectangle getScreenBounds() {
		if (screenBounds==null) {
			screenBounds = createScreenBounds();
		}
		return new Rectangle(screenBounds);
	}

	public static boolean isForemostFrameFocused() {
		return isForemostFocused(foremostFrame);
	}
	
	/**
	 * True when the frame is focused or any owned window holds focus, searching owned frames
	 * recursively to any depth; null gives false.
	 */
	private static boolean isForemostFocused(Frame f) {
		if (f==null) {
			return false;
		}
		
		if (f.isFocused()) {
			return true;
		}

		Window[] w = f.getOwnedWindows();
		for (int i = 0; i < w.length; i++) {
			// When an owned window is not both visible and focused but is a Frame, it is still
			// searched recursively, since one of its own owned windows may hold focus.
			if (w[i].isVisible() && w[i].isFocused()) {
				return true;

			} else if (w[i] instanceof Frame) {
				Frame f2 = (Frame) w[i];
				boolean focused = isForemostFocused(f2);
				if (focused) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A call within 800 ms of the last accepted one throws DebuggerException and leaves the
	 * timestamp unchanged; e.g. calls at 1000 and 1500 ms make the second throw, while calls at
	 * 1000 and 1900 ms both pass and the timestamp becomes 1900.
	 */
	public static void preparingDialog() throws com.t4l.DebuggerException {
		long t = System.currentTimeMillis();
		if (t - lastBigDialog < 800) {
			throw new DebuggerException();
		}
		lastBigDialog = t;
	}

	public static boolean isTryingToQuit() {
		return tryingToQuit;
	}
	
	/**
	 * Counts only showing frames; hidden frames still listed by Frame.getFrames are not counted.
	 */
	public static int getOpenWindowCount() {
		int ctr = 0;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			
			// If any of these windows are showing...
			if (frames[i].isShowing()) {
				ctr++;
			}
		}
		return ctr;
	}
	
	/**
	 * With letUserSaveWindows false no frame is offered for closing, and the code goes straight to
	 * waiting for saving threads and forceQuit. With blocking true the closing walk runs on the
	 * caller's thread, and each close runs inline instead of being queued.
	 */
	public static void tryToQuit(final boolean letUserSaveWindows, boolean blocking) {
		if (debugging) {
			System.out.println("tryToQuit("+letUserSaveWindows+","+blocking+")");
		}
		if (debugging) {
			Thread.dumpStack();
		}
		boolean alreadyQuitting;
		// Test-and-set under the lock, so of two concurrent calls only the first goes on to close
		// windows.
		synchronized (quittingLock) {
			alreadyQuitting = tryingToQuit;
			tryingToQuit = true;
		}
		if (alreadyQuitting) {
			// A later caller returns at once unless blocking, in which case it polls every 100 ms
			// until the first quit is cancelled or the process exits.
			while (blocking && tryingToQuit) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					Thread.yield();
				}
			}
			return;
		}
		final Thread closer = new Thread("Closing Windows") {
			public void run() {
				try {
					if (debugging) {
						System.out.println("Running the thread to close windows... letUsersSaveWindows="+letUserSaveWindows);
					}
					if (letUserSaveWindows) {
						Frame[] frames;
						// A snapshot of the frames; frames opened during the walk are not visited.
						frames = Frame.getFrames();
						for (int i = 0; i < frames.length; i++) {
							boolean frameWasVisible = false;
							if (frames[i].isShowing()) {
								if (debugging) System.out.println("Trying to close: "+frames[i]);
								// Here tryToClose always runs inline: blocking forces that, and
								// without blocking this code is on the closer thread, not the
								// event dispatch thread. So the check below sees the outcome of
								// this close.
								tryToClose(frames[i], true, blocking); // cancellable is 'true'
								frameWasVisible = true;
							}
							
							// Window Closed?
							// * If the window didn't close, the user probably clicked
							// "Cancel"
							if (frames[i].isShowing()) {
								if (debugging) {
									System.out.println("Refused to close that window...");
								}
								i = frames.length; // Break the loop!
								tryingToQuit = false;
							} else if (frameWasVisible) {
								if (debugging) {
									System.out.println("That window closed successfully...");
								}
							}

						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
					
				} finally {
					// Also reached after an exception in the walk, in which case tryingToQuit is
					// still true and the program still quits.
					if (tryingToQuit) {
						
						// Wait for all the save threads to finish,
						// then force the program to quit
						while (savingThreads.activeCount() > 0) {
							try {
								Thread.sleep(60);
							} catch (Exception ex) {
								Thread.yield();
							}
						}
						forceQuit();
					}
				}
			}
		};
		// When blocking, this call returns only if the quit was cancelled, since forceQuit
		// otherwise ends the process.
		if (blocking) {
			if (debugging) {
				System.out.println("The closer runnable was called run...");
			}
			closer.run();
		} else {
			if (debugging) {
				System.out.println("The closer thread was called started...");
			}
			closer.start();
		}
		
	}


	/**
	 * Each cleanup step has its own catch of Throwable, so a failing step does not stop the later
	 * steps or the exit.
	 */
	public static void forceQuit() {
		if (systemClosing) {
			return;
		}
		synchronized(quittingLock) {
			try {
				if (debugging) System.out.println("WindowManager: asking FileManager to delete temp files.");
				FileManager.deleteTempFiles();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Set before the reflective shutdown calls, so any forceQuit reached from them returns
			// at once.
			systemClosing = true;
			try {
				if (debugging) System.out.println("WindowManager: cancelling ActionManager timed events.");
				// These calls go by class and method name through Reflection, so this class needs
				// no compile-time link to those packages; a failed lookup or call only prints a
				// stack trace.
				Reflection.invokeStaticMethod("com.t4l.action.ActionManager", "cancelTimedEvents");
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				if (debugging) System.out.println("WindowManager: shutting down MovieUtilities.");
				Reflection.invokeStaticMethod("com.t4l.animation.MovieUtilities", "shutdown");
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				if (debugging) System.out.println("WindowManager: shutting down AudioUtilities.");
				Reflection.invokeStaticMethod("com.t4l.audio.AudioUtilities", "shutdown");
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (debugging) System.out.println("WindowManager: calling System.exit(0).");
			System.exit(0); // Force quit the program
		}
	}

	/**
	 * If the object is a Saveable and dirty, asks the user if they'd like to
	 * save. If they answer No, or the object isn't dirty, the object is
	 * closed (a Window is hidden and disposed).
	 */
	public static void tryToClose(Object obj, boolean canCancel) {
		// Non-blocking form: when called on the event dispatch thread the close is queued for the
		// background drainer, and on any other thread it runs inline.
		tryToClose(obj, canCancel, false);
	}
	/**
	 * Builds one close job and then picks where it runs. For an object with a mutable document
	 * manager, more than one dirty editor brings up a batch dialog that finishes the job itself.
	 * Zero or one dirty editor goes through askToClose and then all editors are removed. After
	 * that, askToClose is applied to the object itself, and if closing is allowed a Window is
	 * hidden and disposed, or a DocumentEditor is removed from its manager.
	 */
	public static void tryToClose(Object o, boolean canCancel, boolean blocking) {
		if (debugging) System.out.println("tryToClose("+o+","+canCancel);
		final Object obj = o;
		Runnable runnable = new Runnable() {
			public void run() {
				if (obj instanceof HasDocumentManager) {

					Frame frame = null;
					if (obj instanceof Frame) {
						frame = (Frame) obj;
					}

					// Prepare to close documents, if possible
					DocumentManager manager = ((HasDocumentManager) obj).getDocumentManager();
					if (frame==null) {
						// When the object is not itself a Frame, the manager's root frame parents
						// the dialogs.
						frame = manager.getRootFrame();
					}
					if (manager instanceof MutableDocumentManager) {
						MutableDocumentManager dm = (MutableDocumentManager) manager;
						if (debugging) {  
							System.out.println("tryToClose a DocumentManager: closing "+dm.getDocumentEditorCount()+" DocumentEditors...");
						}
						
						// Are there more than 1 dirty DocumentEditor objects here?  If so, offer a special dialog
						LinkedList dirtyDocs = new LinkedList();
						// Dirty editors are gathered in the manager's order.
						for (int i=0; i<dm.getDocumentEditorCount(); i++) {
							DocumentEditor e = dm.getDocumentEditor(i);
							if (e.isDirty()) {
								dirtyDocs.add(e);
							}
						}
						
						if (dirtyDocs.size() > 1) {
							String title = Strings.Get("WindowManager.SaveBeforeClosingMessageDialogTitle");
							String text = Strings.Get("WindowManager.SaveAllBeforeClosingMessage");
							String[] options = new String[] {
								MessageDialog.getCancelText(),
								Strings.Get("MessageDialog.NoAll"),
								Strings.Get("MessageDialog.YesAll")
							};
							int choice = MessageDialog.showDialog(frame, title, MessageDialog.QUESTION_ICON, text, null, options, null, null, null, true);
							// Choice 0 or -1 (dialog dismissed) cancels, 1 closes every editor
							// without saving, and any other value saves them all.
							if (choice == -1 || choice==0) {
								// Cancelled...
								return;
								
							} else if (choice==1) {
								// Close them all without saving
								dm.removeAllDocumentEditors();
								
							} else {
								// Save them all, starting with the selected one
								int i = dirtyDocs.indexOf(dm.getSelectedDocumentEditor());
								if (i>0) {
									dirtyDocs.remove(i);
									dirtyDocs.add(0, dm.getSelectedDocumentEditor());
								}
								Iterator iter = dirtyDocs.iterator();
								while (iter.hasNext()) {
									DocumentEditor dirtyEditor = (DocumentEditor)iter.next();
									try {
										dm.setSelectedDocumentEditor(dirtyEditor);
										boolean result = dirtyEditor.save();
										// A false save result is turned into
										// UserCancelledException so cancel and error share one
										// exit, which leaves the frame open and the remaining
										// dirty editors in place.
										if (!result) {
											throw new UserCancelledException();
										}
										// Each editor is removed as soon as it is saved, so after
										// a failure the manager holds only editors that were not
										// yet saved.
										dm.removeDocumentEditor(dirtyEditor);
									} catch (Exception ex) {
										ex.printStackTrace();
										// Whoops - an error occured
										return;
									}
								}
								
								// And close the rest
								dm.removeAllDocumentEditors();
								
							}
							
							// Close the frame now that its documents are gone
							frame.setVisible(false);
							frame.dispose();
							return;
						}

						System.out.println("WindowManager: route 3");
						// With one dirty editor, it is selected and prompted for with the frame as
						// parent; a refusal or failed save leaves every editor in place.
						if (dirtyDocs.size() > 0) {
							// Ask to close the document
							DocumentEditor e = (DocumentEditor) dirtyDocs.get(0);
							dm.setSelectedDocumentEditor(e);
							boolean closed = askToClose(e, canCancel, frame);
							if (!closed) {
								return;
								
							} else if (debugging) {
								System.out.println("calling docManager.removeDocumentEditor()...");
							}
						}

						// Removes the clean editors along with any one just saved or discarded.
						dm.removeAllDocumentEditors();
						if (debugging) {
							System.out.println("tryToClose a DocumentManager: closed all DocumentEditors");
						}
					}
				}
				// Also reached for objects without a document manager; for a Saveable object this
				// prompts about the object itself.
				boolean mayClose = askToClose(obj, canCancel, null);
				if (obj instanceof Window && mayClose) {
					if (debugging) {
						System.out.println("tryToClose: the obj is a Window, and askToClose returned true");
					}
					final Window w = (Window) obj;

					final Runnable r = new Runnable() {
						public void run() {
							w.setVisible(false);
							try {
								w.dispose();
							} catch (Throwable t) {
								System.err.println("The window \""+w+"\" ("+w.getClass().getName()+") could not be disposed:");
								ErrorManager.println(t);
							}
						}
					};

					try {
						// invokeAndWait throws when called from the event dispatch thread itself,
						// which a blocking close can do; the fallback then hides and disposes on
						// the current thread.
						SwingUtilities.invokeAndWait(r);
					} catch (Throwable t) {
						r.run();
					}
				} else if (obj instanceof DocumentEditor && mayClose) {
					// Pull the DocumentEditor out of its DocumentManager
					DocumentEditor d = (DocumentEditor)obj;
					DocumentManager m = d.getDocumentManager();
					// Only a mutable manager can drop the editor; otherwise nothing more is done.
					if (m instanceof MutableDocumentManager) {
						((MutableDocumentManager)m).removeDocumentEditor(d);
					}

				}
			} // end run
		};
		
		// Runs inline when blocking or off the event thread. From the event thread the job is
		// queued, so that thread returns at once and queued closes run one at a time in request
		// order.
		if (blocking || (!EventQueue.isDispatchThread())) {
			if (debugging) {
				System.out.println("tryToClose invoked runnable in the thread \""+Thread.currentThread().getName()+"\"");
			}
			runnable.run();
		} else {
			if (debugging) {
				System.out.println("tryToClose invoked runnable in a separate thread");
			}
			synchronized (waitingRunnables) {
				waitingRunnables.add(runnable);
				// isAlive also covers a drainer that ended through an exception in a job without
				// clearing the field.
				if (closingThread == null || !closingThread.isAlive()) {
					closingThread = new Thread(closingRunnable);
					closingThread.start();
				}
			}
		}
	}
	
	/**
	 * Returns a DocumentEditor in a showing frame that is managing
	 * the given File object.
	 * <P>
	 * Otherwise, returns null
	 * <P>
	 * Can be used to prevent duplicate application windows open
	 * all focused on the same file.
	 */
	public static DocumentEditor getDocumentEditor(File file) {
		if (file==null) {
			return null;
		}
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++) {
			// Single-editor frames are checked first, so a frame that offers both interfaces is
			// searched only through its one editor.
			if (f[i].isShowing()
					&& f[i] instanceof HasDocumentEditor) {
				DocumentEditor e = ((HasDocumentEditor) f[i])
						.getDocumentEditor();
				if (e instanceof FileDocumentEditor) {
					File file2 = ((FileDocumentEditor) e)
							.getSavedFile();
					// Unsaved editors, whose saved file is null, never match; File.equals compares
					// paths, so two different path spellings of one file do not match.
					if (file2 != null
							&& file2.equals(file)) {
						return e;
					}
				}
			} else if (f[i].isShowing()
					&& f[i] instanceof HasDocumentManager) {
				DocumentManager m = ((HasDocumentManager) f[i])
						.getDocumentManager();
				for (int j = 0; j < m.getDocumentEditorCount(); j++) {
					DocumentEditor e = m.getDocumentEditor(j);
					if (e instanceof FileDocumentEditor) {
						FileDocumentEditor fileEditor = (FileDocumentEditor) e;
						File file2 = fileEditor.getSavedFile();
						if (file2 != null
								&& file2.equals(file)) {
							return fileEditor;
						}
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Returns true when closing may go ahead: the object is not Saveable, is not dirty, the user
	 * declined to save, or the save succeeded. It returns false on cancel, a dismissed dialog, a
	 * save returning false, UserCancelledException, or any other save error (after an error
	 * dialog). host parents the prompt; when it is null, the object itself is used if it is a
	 * Frame, otherwise a temporary Frame.
	 */
	public static boolean askToClose(Object obj, boolean canCancel, Frame host) {
		if (debugging) {
			System.out.println("askToClose("+obj+","+canCancel+"), (obj instanceof Saveable): "+(obj instanceof Saveable));
		}
		if (!(obj instanceof Saveable)) {
			// If the object can't be saved, it can't be dirty!
			return true;
		}
		Saveable s = (Saveable) obj;
		if (!s.isDirty()) {
			if (debugging) {
				System.out.println("leaving askToClose()... document not dirty.");
			}
			return true;
		}
		Frame frame = host;
		boolean useAsFrame = false;
		boolean createdFrame = false;
		if (frame==null && s instanceof Frame) {
			frame = (Frame) s;
			useAsFrame = true;

		} else if (frame==null) {
			frame = new Frame(); // Parent for the dialog
			createdFrame = true;
			if (Tech4Learning.frameIconImage != null) {
				frame.setIconImage(Tech4Learning.frameIconImage);
			}
		}
		
		// A Saveable that is itself a window is raised before the question appears.
		if (s instanceof Window) { 
			((Window)s).toFront();
		}

		// Name of the document shown in the prompt
		String title = "";
		if (useAsFrame && !frame.getTitle().equals("")) {
			title = " \"" + frame.getTitle() + "\"";
		}
		if (s instanceof Nameable) {
			title = " \"" + ((Nameable)s).getName() + "\"";
		}

		boolean saved = false;
		boolean cancelled = false;
		if (canCancel) {
			// Choice 0 or -1 cancels, 2 saves, and 1 or any other value closes without saving.
			int choice = MessageDialog.showQuestionDialog(frame, Strings
					.Get("WindowManager.SaveBeforeClosingMessage", title),
					MessageDialog.CANCEL_NO_YES_OPTIONS, Strings
							.Get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
			if (choice == 0) {
				cancelled = true;
			}
			if (choice == 2) {
				saved = true;
			}
			if (choice == -1) {
				cancelled = true;
			}

		} else {
			int choice = MessageDialog.showQuestionDialog(frame, Strings
					.Get("WindowManager.SaveBeforeClosingMessage", title),
					MessageDialog.NO_YES_OPTIONS, Strings
							.Get("WindowManager.SaveBeforeClosingMessageDialogTitle"));
			// Choice 1 saves and -1 cancels even though cancelling was not offered; any other
			// value closes without saving.
			if (choice == 1) {
				saved = true;
			}
			if (choice == -1) { 
				cancelled = true;
			}
		}

		// The temporary parent is disposed as soon as the question is answered.
		if (createdFrame) {
			frame.dispose();
		}
		if (saved) {
			try {
				// A false result or UserCancelledException counts as a cancel and shows no error
				// dialog.
				boolean saveResult = s.save();
				if (!saveResult) {
					return false; // Cancelled!
				}
				
			} catch (UserCancelledException ex) {
				return false; // Cancelled!
			
			} catch (Exception ex) {
				// Any other exception is logged and reported with the document name placed between
				// two message parts.
				ErrorManager.println(ex);
				MessageDialog.showErrorDialog(frame, Strings
						.Get("WindowManager.SaveError1")
						+ title
						+ Strings.Get("WindowManager.SaveError2"));
				if (createdFrame) {
					frame.dispose();
				}
				if (debugging) {
					System.out
					.println("leaving askToClose()... error while saving; returning false");
				}
				return false;
			}
			
			// Successful save!
			if (debugging) {
				System.out
					.println("leaving askToClose()... save successful.  returning true");
			}
			return true;

		} else if (cancelled) {
			// Don't close, since the user cancelled the operation
			if (debugging) {
				System.out.println("leaving askToClose()... user cancelled close.  returning false");
			}
			return false;
		} else {
			// The user chose not to save; close anyway
			if (debugging) {
				System.out.println("leaving askToClose()... no action taken.  returning true");
			}
			return true;
		}
	}

	public static Frame getForemostFrame() {
		return foremostFrame;
	}
	
	/**
	 * Refreshes foremostWindow from the foremost frame before returning it: the last visible modal
	 * dialog in the owned-window order wins; otherwise a hidden remembered window is replaced by
	 * the frame. With no frame activated yet, the stored value is returned unchanged.
	 */
	public static Window getForemostWindow() {
		if (foremostFrame != null) {
			new Vector();
			Window[] w = foremostFrame.getOwnedWindows();
			Window lastVisibleModalDialog = null;
			for (int i = 0; i < w.length; i++) {
				if (w[i].isVisible()
						&& w[i] instanceof Dialog
						&& ((Dialog) w[i]).isModal()) {
					lastVisibleModalDialog = w[i];
				}
			}
	
			if (lastVisibleModalDialog != null) {
				setForemostWindow(lastVisibleModalDialog);
			} else if (!foremostWindow.isVisible()) {
				setForemostWindow(foremostFrame);
			}
		}
		return foremostWindow;
		
	}

	/**
	 * The first pass nulls out non-showing entries in the local array and counts the rest, and the
	 * second copies the survivors, keeping their order.
	 */
	public static Frame[] getVisibleFrames() {
		Frame[] frames = Frame.getFrames();
		int ctr = 0;
		for (int i = 0; i < frames.length; i++) {
			// Only look at the VISIBLE frames
			if (!frames[i].isShowing()) {
				frames[i] = null;
			} else {
				ctr++;
			}
		}
		Frame[] visibleFrames = new Frame[ctr];
		ctr = 0;
		for (int i=0; i<frames.length; i++) {
			if (frames[i]!=null) {
				visibleFrames[ctr++] = frames[i];
			}
		}
		return visibleFrames;
	}


	/**
	 * Created on the first add; while it is null or empty, fireClosedWindowsEvent starts a quit
	 * instead of notifying listeners.
	 */
	private static Vector closedWindowsListeners;
	public static void addClosedWindowsListener(ClosedWindowsListener l) {
		if (closedWindowsListeners == null) {
			closedWindowsListeners = new Vector();
		}
		closedWindowsListeners.add(l);
	}
	/**
	 * The identity check keeps listeners from hearing about an unchanged window.
	 */
	private static void setForemostWindow(Window w) {
		if (foremostWindow!=w) {
			foremostWindow = w;
			fireWindowChangeListener(new ChangeEvent(foremostWindow));
		}
	}
	public static void removeClosedWindowsListener(ClosedWindowsListener l) {
		if (closedWindowsListeners == null) {
			return;
		}
		closedWindowsListeners.remove(l);
	}
	/**
	 * The notification runs off the event dispatch thread via MiscAWT. With no listeners
	 * registered, closing the last window starts a non-blocking quit that lets the user save.
	 */
	protected static void fireClosedWindowsEvent() {
		// Always run off the event dispatch thread
		if (debugging) {
			System.out.println("Firing closedWindows event... ");
		}
		
		Runnable runnable = new Runnable() {
			public void run() {
				if (closedWindowsListeners == null
						|| closedWindowsListeners.size() == 0) {
					
					// If no closedWindowsListener was specified, quit the program
					tryToQuit(true, false);
					
				} else {
					for (int i = 0; i < closedWindowsListeners.size(); i++) {
						((ClosedWindowsListener) closedWindowsListeners.get(i))
								.windowsClosed();
					}
				}
			}
		};

		MiscAWT.runOffEventDispatchThread(false, true, runnable);
	}

	
	/**
	 * Entries are WeaklyReferencedListener wrappers; removal builds a new wrapper around the same
	 * listener and removes the entry equal to it.
	 */
	private static Vector windowChangeListeners;
	public static void removeWindowChangeListener(ChangeListener l) {
		if (windowChangeListeners == null) {
			return;
		}
		windowChangeListeners.remove(new WeaklyReferencedListener(l));
	}
	public static void addWindowChangeListener(ChangeListener l) {
		if (windowChangeListeners==null) {
			windowChangeListeners = new Vector();
		}
		windowChangeListeners.add(new WeaklyReferencedListener(l));
	}
	public static void fireWindowChangeListener(ChangeEvent e) {
		if (windowChangeListeners==null) {
			return;
		}
		// Each stored wrapper is called as a ChangeListener; null entries are skipped.
		for (int i=0; i<windowChangeListeners.size(); i++) {
			ChangeListener changeListener = (ChangeListener) windowChangeListeners.elementAt(i);
			if (changeListener != null) {
				changeListener.stateChanged(e);
			}
		}
	}

	
	/**
	 * Centers the given window on the screen, with the given width and height
	 * 
	 * @param w
	 * @param width
	 * @param height
	 */
	public static void centerWindow(Window w, int width, int height) {
		centerWindow(w, 0.5f, 0.5f, width, height);
	}

	/**
	 * Centers the given window on the screen, keeping its current size
	 * 
	 * @param w
	 */
	public static void centerWindow(Window w) {
		centerWindow(w, w.getWidth(), w.getHeight());
	}

	/**
	 * Positions the given window on the screen, with the given width and height
	 * 
	 * @param w
	 * @param horizontalPosition
	 * @param verticalPosition
	 * @param width
	 * @param height
	 */
	public static void centerWindow(Window w, float horizontalPosition,
			float verticalPosition, int width, int height) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Places the window at a fraction of the leftover screen space, rounded to the nearest
		// pixel, using the full screen size without insets; e.g. screen width 1280, width 800,
		// fraction 0.5 gives 480*0.5+0.5 = 240.5, so x = 240.
		Point p = new Point((int) (((screenSize.width - width)
				* horizontalPosition) + 0.5f), (int) (((screenSize.height - height)
				* verticalPosition) + 0.5f));
		w.setBounds(p.x, p.y, width, height);
	}
	
	/**
	 * Sets the frame's title, with a check to ensure the frame's title is unique
	 * (within all of the visible frames' titles)
	 * If the new frame's title is null or "", will enter an empty title
	 */
	public static String setFrameTitle(Frame f, String s) {
		// On a clash with another showing frame's title it appends " 2", " 3" and so on,
		// restarting the scan with each new candidate; e.g. with "Doc" and "Doc 2" showing, "Doc"
		// becomes "Doc 2", then "Doc 3", which is used. The frame itself and hidden frames are
		// ignored, and the window menus are refreshed after every title change.
		if (f==null) {
			return "";
		}
		if (s==null || s.equals("")) {
			f.setTitle("");
			WindowMenu.updateMenus();
			return "";
		}
		Frame[] list = Frame.getFrames();
		int run = 1;
		String title = s;
		for (int i = 0; i < list.length; i++) {
			if (list[i] != f) {
				if (list[i].isShowing() && list[i].getTitle().equals(title)) {
					run++;
					title = s + " " + run;
					// Set to -1 so the loop increment restarts the scan at index 0.
					i = -1; // Repeat this search with the new title!
				}
			}
		}
		f.setTitle(title);
		WindowMenu.updateMenus();
		return title;
	}
	
	
	
	  private static Method focusable;
	  /**
	   * The method is looked up on the first call and cached for later windows; it is invoked with
	   * true, and any failure in the lookup or the call leaves the window unchanged.
	   */
	  public static void makeFloating(Window w) {
	    try {
	      if (focusable==null) {
	        Class windowClass = w.getClass();
	        Class[] paramTypes = new Class[1];
	        paramTypes[0] = boolean.class;
	        focusable = windowClass.getDeclaredMethod("setFocusableWindowState", paramTypes);
	      }
	      Object[] args = new Object[1];
	      args[0] = new Boolean(true);
	      focusable.invoke(w, args);
	    } catch (Throwable ex) {
	    	// Ignored: the method may not be available
	    }
	  }

	  public static WindowListener inactiveWindowListener = new WindowAdapter() {};


	static {
		
		// Works around oversized window heights on the Mac
		if (OSTricks.usingMac) {
			// Mac-only listener run on every window event: a window taller than both 768 pixels
			// and the screen height gets oversized combo boxes clamped, is repacked, and may be
			// recentred. E.g. on a 900-pixel-tall screen a 1000-pixel window triggers it and an
			// 850-pixel one does not.
			AWTEventListener windowHeightListener = new AWTEventListener() {
				public void checkWindowHeight(Window w) {
					if (w!=null) {
						int height = w.getHeight();
						int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
						if (height > 768 && height > maxHeight) {
							fixWindowHeight(w);
						}
					}
				}
				
				private void fixWindowHeight(Window w) {
					String title = null;
					if (w instanceof Frame) {
						title = ((Frame)w).getTitle();
					} else if (w instanceof Dialog) {
						title = ((Dialog)w).getTitle();
					}
					if (title==null) {
						System.err.println("A window height of "+w.getHeight()+" was detected for a "+w.getClass().getName());
					} else {
						System.err.println("A window height of "+w.getHeight()+" was detected for \""+title+"\" (a "+w.getClass().getName()+")");
					}
					if (w instanceof RootPaneContainer) {
						JLayeredPane pane = ((RootPaneContainer)w).getLayeredPane();
						
						String timeKey = "WindowManager.windowHeightFixTimeStamp";
						Number timeStamp = (Number) pane.getClientProperty(timeKey);
						long now = System.currentTimeMillis();
						// Throttled per window through layered-pane client properties, to once per
						// 5000 ms; the component-tree dump is printed to standard error only the
						// first time.
						if (timeStamp==null || (now - timeStamp.longValue()>5000)) {
							String profileKey = "WindowManager.windowHeightFixProfiledYet";
							Object profiledYet = pane.getClientProperty(profileKey);
							if (profiledYet==null) {
								pane.putClientProperty(profileKey, Boolean.TRUE);
								profile(w, "");
							}

							// The timestamp is recorded before the repair runs.
							pane.putClientProperty(timeKey, new Long(now));
							boolean recenter = false;
							// For a JFrame the search starts at the content pane, otherwise at the
							// window itself.
							if (w instanceof JFrame) {
								recenter = fixPanelHeight(((JFrame)w).getContentPane());
							} else {
								recenter = fixPanelHeight(w);
							}
							w.invalidate();
							w.validate();
                            w.pack();
							if (recenter) {
								w.setLocationRelativeTo(null);
							}
						}
					}
				}
				
				// Walks the component tree. Any JComboBox taller than 100 pixels gets a preferred
				// height of 27 and makes the result true. The result is combined over all
				// descendants, so the window is recentred if any combo box changed, and components
				// taller than 1000 pixels are logged.
				private boolean fixPanelHeight(Component c) {
					boolean returnValue = false;
					if (c instanceof JComboBox && c.getHeight() > 100) {
						Thread.dumpStack();
						Dimension d = c.getPreferredSize();
						d.height = 27;
						((JComboBox)c).setPreferredSize(d);
						((JComboBox)c).invalidate();
						((JComboBox)c).revalidate();
						((JComboBox)c).validate();
						((JComboBox)c).invalidate();
						((JComboBox)c).revalidate();
						((JComboBox)c).validate();
						returnValue = true;
					}
					if (c.getHeight()>1000) {
						System.err.println(""+c.getClass()+" "+c.getHeight());
					}
					if (c instanceof Container) {
						Container container = (Container) c;
						for (int i = 0; i < container.getComponentCount(); i++) {
							if (fixPanelHeight(container.getComponent(i))) {
								returnValue = true;
							}
						}
					}
					return returnValue;
				}
				
				// Prints each component's class, height and any tooltip, indented one tab per
				// level; a root pane container is replaced by its content pane.
				private void profile(Component c, String indent) {
					if (c instanceof RootPaneContainer) {
						profile(((RootPaneContainer)c).getContentPane(), indent);
						return;
					}
					String text = ""+indent+c.getClass().getName()+" "+c.getHeight();
					if (c instanceof JComponent) {
						JComponent jc = (JComponent) c;
						if (jc.getToolTipText()!=null) {
							text+=" "+jc.getToolTipText();
						}
					}
					System.err.println(text);
					if (c instanceof Container) {
						Container container = (Container) c;
						for (int i = 0; i < container.getComponentCount(); i++) {
							profile(container.getComponent(i), indent+"\t");
						}
					}
				}
				
				public void eventDispatched(AWTEvent e) {
					if (e instanceof WindowEvent) {
						Window w = (Window) e.getSource();
						checkWindowHeight(w);
					}
				}
			};
			Toolkit.getDefaultToolkit().addAWTEventListener(windowHeightListener, AWTEvent.WINDOW_EVENT_MASK);
		}
		
		
		// Global listener for all window events; it routes activated and opened, closed, and
		// closing events, and ignores other window event IDs.
		AWTEventListener windowListener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event instanceof WindowEvent) {
					WindowEvent e = (WindowEvent) event;
					if (event.getID() == WindowEvent.WINDOW_ACTIVATED || event.getID() == WindowEvent.WINDOW_OPENED) {
						windowActivated(e);
					} else if (event.getID() == WindowEvent.WINDOW_CLOSED) {
						windowClosed(e);
					} else if (event.getID() == WindowEvent.WINDOW_CLOSING) {
						windowClosing(e);
					}
				} else {
					System.err.println("Unrecognized event type: "+event.getClass().getName());
				}
			}
			
			// A frame becomes both the foremost frame and the foremost window, a dialog only the
			// window. For a frame, listeners are notified again with the frame as source, even
			// when setForemostWindow already fired or saw no change.
			public void windowActivated(WindowEvent e) {
				Window w = e.getWindow();
				if (w instanceof Frame) {
					foremostFrame = (Frame) w;
					setForemostWindow(w);
					fireWindowChangeListener(new ChangeEvent(foremostFrame));
				} else if (w instanceof Dialog) {
					setForemostWindow(w);
				}
				paint(w);
			}
			
			// Components with a repaint pending, so repeated activations before it runs schedule
			// only one.
			Vector painting = new Vector();
			
			private void paint(final Component c) {
				if (painting.contains(c)) {
					return;
				}
				painting.add(c);
				// Sleeps until at least 100 ms have passed, retrying after an interrupt, then asks
				// for a repaint of the whole component within 50 ms and clears the pending mark.
				Runnable runnable = new Runnable() {
					public void run() {
						// Wait about 100 ms. before repainting
						long start = System.currentTimeMillis();
						long delay = 100;
						while (System.currentTimeMillis()-start < delay) {
							try {
								long remaining = delay - (System.currentTimeMillis()-start);
								if (remaining <= 0) {
									remaining = 1;
								}
								Thread.sleep(remaining);
							} catch (InterruptedException ex) {
								Thread.yield();
							}
						}
						c.repaint(50, 0, 0, c.getWidth(), c.getHeight());
						painting.remove(c);
					}
				};
				SwingUtilities.invokeLater(runnable);
			}
	
			
	
			public void windowClosed(WindowEvent e) {
	
				if (debugging) {
					System.out.println("WindowClosed.  TryingToQuit: " + tryingToQuit);
				}
				
				// During a quit, frames closing must not fire the closed-windows event, which with
				// no listeners would start another quit.
				if (tryingToQuit) {
					return;
				}
				
				// Count to see if any windows are still open
				Frame[] frames = Frame.getFrames();
				boolean windowVisible = false;
				for (int i = 0; i < frames.length; i++) {
					
					// If any of these windows are showing...
					if (frames[i].isShowing()) {
						windowVisible = true;
					}
				}
	
				if (!windowVisible && !tryingToQuit) {
					// No frames are left showing
					fireClosedWindowsEvent();
					
				}
				
				// Listeners are told after every close, with the refreshed foremost window as
				// source.
				fireWindowChangeListener(new ChangeEvent(getForemostWindow()));
			}
			
	
	  
	  
			// Acts only on JFrames whose default close operation is DO_NOTHING_ON_CLOSE. For an
			// MDIApplicationFrame, closing means quitting, done on a new thread because a blocking
			// tryToQuit waits for the whole walk; other frames go through tryToClose, which queues
			// the close when on the event thread.
			public void windowClosing(WindowEvent e) {
				if (debugging) {
					System.out.println("windowClosing... (w instanceof JFrame): "+(e.getWindow() instanceof JFrame));
				}
				Window w = e.getWindow();          
				if (w instanceof JFrame) {
	
					if (((JFrame)w).getDefaultCloseOperation()==WindowConstants.DO_NOTHING_ON_CLOSE) {
						if (w instanceof MDIApplicationFrame) {
							Thread quitter = new Thread() {
								public void run() {
									tryToQuit(true, true);
								}
							};
							quitter.start();
						} else {
							tryToClose(w, true);
						}
					}
				}      
			}
		};

		// Registered in the static initializer, so tracking starts when this class is loaded.
		Toolkit.getDefaultToolkit().addAWTEventListener(windowListener, WindowEvent.WINDOW_EVENT_MASK);
	}
	

	/**
	 * The action command is matched against frame titles, which setFrameTitle keeps unique among
	 * showing frames. The first match is raised, and it is recentred at its current size first if
	 * it is already the foremost frame; setting the index to the length ends the search.
	 */
	static AbstractAction summonWindow = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++) {
				if (e.getActionCommand().equals(frames[i].getTitle())) {
					if (foremostFrame == frames[i]) {
						// Re-center the frame that is already in front
						centerWindow(frames[i]);
					}
					frames[i].toFront();
					i = frames.length; // Break the loop!
				}
			}
		}
	};
}
