package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A color chooser to show in a dialog. The saved color is the one last approved (or set); the
 * chooser's color follows the user, and change listeners hear each change of it.
 */
public class SimpleColorChooserPanel extends SaveablePanel {
	JColorChooser chooser;
	Color savedColor;
	Vector listeners = new Vector();

	public SimpleColorChooserPanel() {
		this(Color.gray);
	}

	public SimpleColorChooserPanel(Color c) {
		super(new BorderLayout());
		savedColor = c;
		chooser = new JColorChooser(c);
		chooser.setPreviewPanel(new javax.swing.JPanel());
		add(chooser, BorderLayout.CENTER);
		chooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				ChangeEvent e2 = new ChangeEvent(SimpleColorChooserPanel.this);
				for (int a = 0; a < listeners.size(); a++) {
					((ChangeListener) listeners.get(a)).stateChanged(e2);
				}
			}
		});
	}

	public String getDialogTitle() {
		return Strings.Get("SimpleColorChooserPanel.Title");
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * @return the color the chooser shows now.
	 */
	public Color getColor() {
		return chooser.getColor();
	}

	/**
	 * Sets both the saved color and the color the chooser shows.
	 */
	public void setColor(Color c) {
		savedColor = c;
		load();
	}

	public void setSavedColor(Color c) {
		setColor(c);
	}

	public Color getSavedColor() {
		return savedColor;
	}

	public void load() {
		chooser.setColor(savedColor);
	}

	public boolean save() {
		savedColor = chooser.getColor();
		return true;
	}

	public boolean isDirty() {
		return !chooser.getColor().equals(savedColor);
	}
}
