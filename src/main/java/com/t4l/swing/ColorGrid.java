package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A grid of color cells. colors[x][y] is the cell of column x and row y. Clicking a cell (or
 * moving with the arrow keys) chooses its color and tells the action listeners; change listeners
 * hear every change of the color, also by setColor.
 */
public class ColorGrid extends JComponent {
	Color[][] colors;
	int minCellWidth, minCellHeight;
	Color color = Color.black;
	Vector actionListeners = new Vector();
	Vector changeListeners = new Vector();

	public ColorGrid(Color[][] colors, int minCellWidth, int minCellHeight) {
		this.colors = colors;
		this.minCellWidth = minCellWidth;
		this.minCellHeight = minCellHeight;
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled())
					return;
				if (isFocusable())
					requestFocus();
				int x = e.getX() * getColumnCount() / Math.max(1, getWidth());
				int y = e.getY() * getRowCount() / Math.max(1, getHeight());
				choose(x, y);
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int[] p = find(color);
				if (p == null) {
					p = new int[] { 0, 0 };
				}
				int x = p[0], y = p[1];
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
					x--;
					break;
				case KeyEvent.VK_RIGHT:
					x++;
					break;
				case KeyEvent.VK_UP:
					y--;
					break;
				case KeyEvent.VK_DOWN:
					y++;
					break;
				default:
					return;
				}
				e.consume();
				choose(x, y);
			}
		});
	}

	/**
	 * The saturation and brightness of the hue columns at a height between 0 (top) and 1
	 * (bottom): pale at the top, full in the middle and dark at the bottom.
	 * @return the saturation and the brightness.
	 */
	public static float[] getSBForY(float y) {
		if (y <= .5f)
			return new float[] { .15f + .85f * y / .5f, 1f };
		return new float[] { 1f, 1f - .8f * (y - .5f) / .5f };
	}

	int getColumnCount() {
		return colors.length;
	}

	int getRowCount() {
		int rows = 0;
		for (int x = 0; x < colors.length; x++) {
			rows = Math.max(rows, colors[x].length);
		}
		return rows;
	}

	void choose(int x, int y) {
		if (x < 0 || x >= colors.length || y < 0 || y >= colors[x].length || colors[x][y] == null)
			return;
		setColor(colors[x][y]);
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color");
		for (int a = 0; a < actionListeners.size(); a++) {
			((ActionListener) actionListeners.get(a)).actionPerformed(e);
		}
	}

	/**
	 * @return the column and row of a color in the grid, or null.
	 */
	int[] find(Color c) {
		for (int x = 0; x < colors.length; x++) {
			for (int y = 0; y < colors[x].length; y++) {
				if (c != null && c.equals(colors[x][y]))
					return new int[] { x, y };
			}
		}
		return null;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * The grid holds any color; a cell of the same color is shown selected.
	 */
	public void setColor(Color c) {
		if (c == null || c.equals(color))
			return;
		color = c;
		repaint();
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < changeListeners.size(); a++) {
			((ChangeListener) changeListeners.get(a)).stateChanged(e);
		}
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l))
			actionListeners.add(l);
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		return new Dimension(getColumnCount() * minCellWidth, getRowCount() * minCellHeight);
	}

	public Dimension getMinimumSize() {
		if (isMinimumSizeSet())
			return super.getMinimumSize();
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g) {
		int columns = getColumnCount();
		int rows = getRowCount();
		int[] selected = find(color);
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < colors[x].length; y++) {
				if (colors[x][y] == null)
					continue;
				int x1 = x * getWidth() / columns;
				int x2 = (x + 1) * getWidth() / columns;
				int y1 = y * getHeight() / rows;
				int y2 = (y + 1) * getHeight() / rows;
				g.setColor(colors[x][y]);
				g.fillRect(x1, y1, x2 - x1, y2 - y1);
				if (selected != null && selected[0] == x && selected[1] == y) {
					g.setColor(Color.white);
					g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 3, y2 - y1 - 3);
					g.setColor(Color.black);
					g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
				}
			}
		}
	}
}
