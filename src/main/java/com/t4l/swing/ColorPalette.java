package com.t4l.swing;

import java.awt.Color;

import javax.swing.event.ChangeListener;

/**
 * A component that offers colors to choose from and holds the chosen one.
 */
public interface ColorPalette {
	public Color getColor();

	public void setColor(Color c);

	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);
}
