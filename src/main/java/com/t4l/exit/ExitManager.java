package com.t4l.exit;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Connects the platform's quit command to WindowManager.tryToQuit, which lets the user save each
 * open window first.
 */
public class ExitManager {

	/**
	 * Where the system supplies a Quit menu item (Mac OS X) it is handled there and null is
	 * returned. Elsewhere an action for an Exit menu item is returned.
	 */
	public static Action addExitHandler() {
		try {
			Application.getApplication().addApplicationListener(new ApplicationAdapter() {
				public void handleQuit(ApplicationEvent e) {
					// The quit goes on in its own thread, and the system is told not to quit by
					// itself; tryToQuit ends the process once every window has closed.
					e.setHandled(false);
					new Thread() {
						public void run() {
							WindowManager.tryToQuit(true, false);
						}
					}.start();
				}
			});
			return null;
		} catch (Throwable t) {
		}
		Action exitAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				WindowManager.tryToQuit(true, false);
			}
		};
		exitAction.putValue(Action.NAME, Strings.Get("exit"));
		exitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
		return exitAction;
	}
}
