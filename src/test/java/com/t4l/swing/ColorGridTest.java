/*
 * Checks that a mouse press on a ColorGrid cell selects that cell's colour and fires one action
 * event, and that setColor accepts a colour outside the grid without firing.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class ColorGridTest {

	@Test
	public void clickingACellChoosesItsColorAndOtherColorsAreKept() {
		Color[][] colors = { { Color.red, Color.pink }, { Color.blue, Color.cyan }, { Color.black, Color.white } };
		ColorGrid grid = new ColorGrid(colors, 10, 10);
		grid.setSize(30, 20);
		final int[] calls = new int[1];
		grid.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calls[0]++;
			}
		});
		// With 10-pixel cells the press at (15, 15) falls in the cell at index 1 on both axes,
		// colors[1][1], which is cyan.
		grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0, 0, 15, 15, 1, false, MouseEvent.BUTTON1));
		assertEquals(Color.cyan, grid.getColor());
		assertEquals(1, calls[0]);

		Color custom = new Color(1, 2, 3);
		grid.setColor(custom);
		assertEquals(custom, grid.getColor());
		// A programmatic setColor does not notify action listeners, so the count stays at one.
		assertEquals(1, calls[0]);
	}
}
