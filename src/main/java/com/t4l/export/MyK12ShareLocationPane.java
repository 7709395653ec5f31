/*
 * Builds and shows a modal dialog holding a location pane whose look and behaviour come from
 * MyK12ShareLocationPaneUI. The pane fixes its UI class on every updateUI, and main starts a
 * stand-alone demo against a mock runtime.
 */
package com.t4l.export;

import com.obberex.plaf.LocationPaneUI;
import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.LocationPane;
import com.obberex.util.JVM;
import com.t4l.Application;
import com.t4l.awt.MiscAWT;
import com.t4l.online.MockWebBlender;
import com.t4l.prefs.PreferenceManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class MyK12ShareLocationPane extends LocationPane {
	private static final String uiClassID = "MyK12ShareLocationPaneUI";
	
	
	public static void showDialog(Frame parent) {
		final JDialog d = new JDialog(parent);
		d.setTitle("My K12Share");
		d.setModal(true);
		d.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		AbstractAction escapeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent arg0) {
				// Escape disposes the dialog, as DISPOSE_ON_CLOSE does for the window's close
				// control.
				d.dispose();
			}
		};
		// escapeKey is both the keystroke and the action name, linking the key to escapeAction
		// while any component in the dialog has focus.
		d.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, escapeKey);
		d.getRootPane().getActionMap().put(escapeKey, escapeAction);
		if(JVM.isMac) {
			// On Mac, command-period is bound to the same action name, so it also closes the
			// dialog.
			d.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(commandPeriodKey, escapeKey);
		}
		
		d.getContentPane().add(new MyK12ShareLocationPane());
		d.pack();
		d.setLocationRelativeTo(parent);
		// The dialog is modal, so this call blocks until it is closed.
		d.setVisible(true);
	}
	
	public MyK12ShareLocationPane() {
		this(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
	}
	public MyK12ShareLocationPane(LocationHistory directoryStack, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(directoryStack, selectionModel, graphicCache);
	}

	public String getUIClassID() {
		return uiClassID;
	}
	
	/**
	 * Any RuntimeException from the UI constructor passes through unchanged; any other Throwable
	 * is wrapped as the cause of a new RuntimeException.
	 */
	public void updateUI() {
		try {
			this.setUI( new MyK12ShareLocationPaneUI(this) );
		} catch(RuntimeException e) {
			throw e;
		} catch(Throwable t) {
			RuntimeException e = new RuntimeException();
			e.initCause(t);
			throw e;
		}
	}
	public void setUI(MyK12ShareLocationPaneUI ui) {
		super.setUI(ui);
	}
	public MyK12ShareLocationPaneUI getUI() {
		// The cast holds as long as the UI was installed by updateUI, which always installs a
		// MyK12ShareLocationPaneUI.
		return (MyK12ShareLocationPaneUI)this.ui;
	}
	public LocationPaneUI getLocationPaneUI() {
		return this.getUI();
	}	
	
	public static void main(String[] args) throws IOException {
		PreferenceManager.initialize("DemoGUI", "DemoGUIHidden");
		Application.runtimeInstance = new MockWebBlender();
		Application.setLookAndFeel();
		
		MiscAWT.runInEventDispatchThread(true, new Runnable() { 
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
				MyK12ShareLocationPane.showDialog(frame);
				// Reached once the modal dialog has closed, which ends the demo.
				System.exit(0);
			}
		});
	}

}
