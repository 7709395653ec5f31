package com.obberex.window;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps track of the windows of this application: which exist, which show, and the order they
 * were last activated in. Listeners hear of every window that opens, closes, shows, hides or is
 * activated.
 */
public class WindowList {

	/** The windows, from the least to the most recently activated. */
	private static Vector activationOrder = new Vector();
	private static Vector listeners = new Vector();

	static {
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				int id = e.getID();
				Window w = (Window)e.getSource();
				if(id==WindowEvent.WINDOW_ACTIVATED || id==WindowEvent.WINDOW_OPENED) {
					activationOrder.remove(w);
					activationOrder.add(w);
				} else if(id==WindowEvent.WINDOW_CLOSED) {
					activationOrder.remove(w);
				} else if(id!=WindowEvent.WINDOW_CLOSING && id!=WindowEvent.WINDOW_DEACTIVATED) {
					return;
				}
				fireChangeListeners();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	private static void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(WindowList.class);
		for(int a = 0; a < listeners.size(); a++) {
			((ChangeListener)listeners.get(a)).stateChanged(e);
		}
	}

	public static void addChangeListener(ChangeListener l) {
		if(!listeners.contains(l))
			listeners.add(l);
	}

	/**
	 * @param byActivation if true, the windows are in the order they were last activated (the
	 * most recent last); otherwise in the order they were created.
	 * @param includeInvisible whether windows that don't show are included.
	 */
	public static Window[] getWindows(boolean byActivation, boolean includeInvisible) {
		Vector v = new Vector();
		Window[] all = Window.getWindows();
		if(byActivation) {
			for(int a = 0; a < activationOrder.size(); a++) {
				v.add(activationOrder.get(a));
			}
			for(int a = 0; a < all.length; a++) {
				if(!v.contains(all[a]))
					v.add(0, all[a]);
			}
		} else {
			for(int a = 0; a < all.length; a++) {
				v.add(all[a]);
			}
		}
		if(!includeInvisible) {
			for(int a = v.size() - 1; a >= 0; a--) {
				if(!((Window)v.get(a)).isShowing())
					v.remove(a);
			}
		}
		return (Window[])v.toArray(new Window[v.size()]);
	}
}
