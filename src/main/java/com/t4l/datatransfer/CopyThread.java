/*
 * Runs ClipboardManager.setClipboardContents on its own thread and clears javaObjects only while
 * it still refers to this object. Then, when a frame was given, it updates that frame's controls
 * on the event dispatch thread.
 */
package com.t4l.datatransfer;

import com.t4l.doc.swing.ApplicationFrame;

import javax.swing.SwingUtilities;

class CopyThread extends Thread {
	Object obj;
	ApplicationFrame applicationFrame = null;

	public CopyThread(Object obj, ApplicationFrame af) {
		this.obj = obj;
		applicationFrame = af;
	}

	public CopyThread(Object obj) {
		this.obj = obj;
	}

	public void run() {
		ClipboardManager.setClipboardContents(obj);
		if (ClipboardManager.javaObjects == obj)
			ClipboardManager.javaObjects = null;

		if (applicationFrame != null) {
			Runnable updateMenusRunnable = new Runnable() {
				public void run() {
					applicationFrame.updateControls();
				}
			};
			SwingUtilities.invokeLater(updateMenusRunnable);
		}
	}
}
