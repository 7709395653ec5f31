/*
 * Records mouse events passing through the AWT event queue into a text file, and replays such a
 * file with a Robot. The constructor opens a FileLogger and pushes a LoggingEventQueue onto the
 * system event queue. That queue writes a line for each mouse event it posts or dispatches while
 * the counter ctr is non-zero. Each line holds the event kind, the point relative to the event's
 * window, and the time in milliseconds since the queue was created. runLog reads these lines back,
 * waits until each line's time has passed since the replay started, and moves the pointer or
 * presses or releases button 1, offset by the window's location. The menu item toggles one
 * recorder on and off.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.swing.BetterCheckBoxMenuItem;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

public class MouseLogger {
	FileLogger logger;

	public static BetterCheckBoxMenuItem createCheckBoxMenuItem(final Frame host) {
		BetterCheckBoxMenuItem mouseLogItem = new BetterCheckBoxMenuItem("Log Mouse");
		// The listener owns at most one recorder: the first toggle asks for a file and starts one,
		// and the next stops and forgets it. Its pushed queue stays installed but records nothing
		// once ctr is back to zero.
		mouseLogItem.addItemListener(new ItemListener() {
			MouseLogger logger;
			final Object lock = new Object();

			public void itemStateChanged(ItemEvent e) {
				Thread t = new Thread() {
					public void run() {
						long t = System.currentTimeMillis();
						while (System.currentTimeMillis() - t < 200)
							Thread.yield();
						// The lock keeps two quick toggles from both creating a recorder or both
						// stopping the same one.
						synchronized (lock) {
						if (logger == null) {
							File dest = MiscFileDialog.saveFileDialog(null, host, "Mouse Script", "msc");
							// Cancelling the dialog leaves no recorder, so the next toggle asks
							// again; a constructor failure also leaves it null.
							if (dest == null)
								return;
							try {
								logger = new MouseLogger(dest, true);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						} else {
							logger.stop();
							logger = null;
						}
						}
					}
				};
				t.start();
			}
		});
		return mouseLogItem;
	}

	public static void runLog(File file, Window w) throws IOException, AWTException {
		try {
			long startingTime = System.currentTimeMillis();
			Point p1 = w.getLocation();
			FileInputStream in = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			try {
			String s = br.readLine();
			Robot robot = new Robot();
			for (; s != null; s = br.readLine()) {
				// With " (),", as delimiters, the line "pressed (10, 20) at 350" splits into
				// pressed, 10, 20, at, 350; the "at" token is skipped. A line with fewer tokens
				// throws NoSuchElementException out of this method.
				StringTokenizer t = new StringTokenizer(s, " (),");
				String type = t.nextToken();
				String x = t.nextToken();
				String y = t.nextToken();
				t.nextToken();
				long time = -1;
				try {
					// If the time does not parse, the error is reported and the action runs at
					// once without waiting.
					time = Long.parseLong(t.nextToken());
				} catch (NumberFormatException e) {
					ErrorManager.println(e);
				}
				if (time != -1)
					while (System.currentTimeMillis() - startingTime - time < 0)
						Thread.yield();
				if (type.equalsIgnoreCase("moved") || type.equalsIgnoreCase("dragged")) {
					try {
						robot.mouseMove(Integer.parseInt(x) + p1.x, Integer.parseInt(y) + p1.y);
					} catch (NumberFormatException e) {
					}
				} else if (type.equalsIgnoreCase("pressed")) {
					robot.mousePress(InputEvent.BUTTON1_MASK);
				} else if (type.equalsIgnoreCase("released")) {
					robot.mouseRelease(InputEvent.BUTTON1_MASK);
				}
			}
			} finally {
				br.close();
			}
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Recording is on whenever this is non-zero, so each start needs a matching stop to end it.
	 */
	private int ctr = 0;

	public MouseLogger(File file, boolean startImmediately) throws IOException {
		// An existing file is kept; a missing one is created empty before FileLogger opens it.
		file.createNewFile();
		logger = new FileLogger(file, true, 1);
		// The queue installs itself in its own constructor, so no reference is kept; each new
		// MouseLogger pushes one more queue.
		new LoggingEventQueue();
		if (startImmediately)
			start();
	}

	public boolean isLogging() {
		return ctr != 0;
	}

	public void stop() {
		ctr--;
	}

	public void start() {
		ctr++;
	}

	class LoggingEventQueue extends EventQueue {
		long startTime = System.currentTimeMillis();

		public LoggingEventQueue() {
			Toolkit t = Toolkit.getDefaultToolkit();
			EventQueue e = t.getSystemEventQueue();
			e.push(this);
		}

		long lastTime = 0;

		protected void recordEvent(AWTEvent e) {
			if (ctr == 0)
				return;
			if (e instanceof MouseEvent) {
				// MouseEvent sources are always Components; an event with no enclosing window,
				// which is not itself a window, is not recorded.
				Component c = (Component) e.getSource();
				Window w = SwingUtilities.getWindowAncestor(c);
				if (w == null && c instanceof Window)
					w = (Window) c;
				if (w == null)
					return;
				try {
					MouseEvent m = (MouseEvent) e;
					Point p = null;
					if (w == c)
						p = m.getPoint();
					else
						p = SwingUtilities.convertPoint(c, m.getPoint(), w);
					// Times count from queue creation. An event not later than the last one is
					// dropped, but it still resets lastTime.
					long time = m.getWhen() - startTime;
					if (time <= lastTime) {
						lastTime = time;
						return;
					}
					lastTime = time;
					String s = "(" + p.x + ", " + p.y + ") at " + time;
					// Entered, exited, wheel and other mouse events are written as "moved", so
					// replaying them just moves the pointer.
					if (m.getID() == MouseEvent.MOUSE_CLICKED) {
						logger.println("clicked " + s);
					} else if (m.getID() == MouseEvent.MOUSE_DRAGGED) {
						logger.println("dragged " + s);
					} else if (m.getID() == MouseEvent.MOUSE_PRESSED) {
						logger.println("pressed " + s);
					} else if (m.getID() == MouseEvent.MOUSE_RELEASED) {
						logger.println("released " + s);
					} else {
						logger.println("moved " + s);
					}
				} catch (Throwable t) {
					System.out.println(c);
					System.out.println(w);
					ErrorManager.println(t);
				}
			}
		}

		/**
		 * An event seen by both postEvent and dispatchEvent carries the same getWhen, so if
		 * nothing later was recorded in between, the second sighting fails the time check and is
		 * dropped.
		 */
		protected void dispatchEvent(AWTEvent e) {
			recordEvent(e);
			super.dispatchEvent(e);
		}

		public AWTEvent getNextEvent() throws InterruptedException {
			return super.getNextEvent();
		}

		public AWTEvent peekEvent() {
			return super.peekEvent();
		}

		public AWTEvent peekEvent(int id) {
			return super.peekEvent(id);
		}

		public void postEvent(AWTEvent e) {
			recordEvent(e);
			super.postEvent(e);
		}

		public void push(EventQueue q) {
			super.push(q);
		}
	}
}
