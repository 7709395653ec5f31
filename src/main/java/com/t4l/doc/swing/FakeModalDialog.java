package com.t4l.doc.swing;

import com.t4l.error.ErrorManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

/**this is a faux modal dialog.  it is meant to be used with an ApplicationFrame as its owner: while it is visible, the ApplicationFrame is blocked and its menu bar disabled, and the dialog is pulled to the front whenever the frame is activated.  however, it allows actions within the dialog.
 */
public class FakeModalDialog extends JDialog {
	Cursor defaultCursor = Cursor.getDefaultCursor();
	public FakeModalDialog(Frame owner) throws HeadlessException {
		// Created non-modal so the dialog itself keeps receiving input. The owner is instead
		// blocked by hand and its menu bar disabled while the dialog shows.
		super(owner, false);
		initialize(owner);
	}

	public FakeModalDialog(Frame owner, String title) throws HeadlessException {
		super(owner, title, false);
		initialize(owner);
	}

	private void initialize(Frame owner) {
		// Any other owner only triggers a one-time warning. Such an owner is never blocked, but it
		// still gets the puller.
		if( !(owner instanceof ApplicationFrame) ) {
			String name = null;
			if( owner != null ) {
				name = owner.getClass().getName();
			}
			ErrorManager
					.printOnce("Warning: the FakeModalDialog class is designed to work with the ApplicationFrame.  It was instead attached to a "
							+ name);
		}
		frame = owner;
	}
	Frame  frame;

	/**
	 * Each time the owner is activated, the dialog is brought back to the front, so it never hides
	 * behind the blocked frame.
	 */
	WindowListener puller = new WindowAdapter() {
		/**drags dialog to front*/
		public void windowActivated(WindowEvent event) {
			FakeModalDialog.this.toFront();
		}
	};

	public void setVisible(boolean visible) {
		// Repeated calls return early, which keeps block/unBlock and adding/removing the puller
		// paired.
		if(visible == isVisible())
				return;
		if(visible) {
			if(frame instanceof ApplicationFrame) {
				((ApplicationFrame)frame).block(defaultCursor);
				((ApplicationFrame)frame).getJMenuBar().setEnabled(false);
			}
			if(frame != null)
				frame.addWindowListener(puller);
		} else {
			if(frame instanceof ApplicationFrame) {
				((ApplicationFrame)frame).unBlock();
				((ApplicationFrame)frame).getJMenuBar().setEnabled(true);
			}
			if(frame != null)
				frame.removeWindowListener(puller);
		}
		super.setVisible(visible);
	}

	/**
	 * Applies the same blocking steps for callers that use the older show/hide entry points.
	 */
	public void show() {
		if(isVisible()) {
			return;
		}
		if(frame instanceof ApplicationFrame) {
			((ApplicationFrame)frame).block(defaultCursor);
			((ApplicationFrame)frame).getJMenuBar().setEnabled(false);
		}
		if(frame != null)
			frame.addWindowListener(puller);
		super.show();
	}

	public void hide() {
		if(!isVisible()) {
			return;
		}
		if(frame instanceof ApplicationFrame) {
			((ApplicationFrame)frame).unBlock();
			((ApplicationFrame)frame).getJMenuBar().setEnabled(true);
		}
		if(frame != null)
			frame.removeWindowListener(puller);
		super.hide();
	}
}
