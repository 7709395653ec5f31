package com.obberex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ruler of ticks with a playhead. Clicking or dragging moves the playhead; when the timeline is
 * selectable, dragging also selects the range between the press and the playhead.
 */
public class Timeline extends JComponent {

	int index;
	int totalTicks;
	int minorSpacing;
	int majorSpacing;
	int labelSpacing;
	boolean selectable = true;
	boolean adjusting = false;
	int selectionStart = -1;
	int selectionEnd = -1;
	JLabel timeIndicator;
	Vector listeners = new Vector();

	/**
	 * @param index the starting position of the playhead.
	 * @param totalTicks the number of ticks of the ruler.
	 * @param minorSpacing ticks between two short marks.
	 * @param majorSpacing ticks between two tall marks.
	 * @param labelSpacing ticks between two numbered marks.
	 */
	public Timeline(int index, int totalTicks, int minorSpacing, int majorSpacing, int labelSpacing) {
		this.totalTicks = totalTicks;
		this.minorSpacing = minorSpacing;
		this.majorSpacing = majorSpacing;
		this.labelSpacing = labelSpacing;
		this.index = clip(index);
		setPreferredSize(new Dimension(totalTicks * 3 + 10, 32));
		setForeground(Color.darkGray);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				adjusting = true;
				int i = getIndex(e.getX());
				if(selectable) {
					selectionStart = i;
					selectionEnd = i;
					repaint();
				}
				setIndex(i);
			}

			public void mouseReleased(MouseEvent e) {
				adjusting = false;
				fireChangeListeners();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				int i = getIndex(e.getX());
				if(selectable)
					selectionEnd = i;
				setIndex(i);
			}
		});
	}

	private int clip(int i) {
		return Math.max(0, Math.min(totalTicks, i));
	}

	private int getX(int tick) {
		return 5 + (int)((long)tick * (getWidth() - 10) / Math.max(1, totalTicks));
	}

	private int getIndex(int x) {
		float f = (float)(x - 5) / Math.max(1, getWidth() - 10);
		return clip(Math.round(f * totalTicks));
	}

	public int getIndex() {
		return index;
	}

	public int getTotalTicks() {
		return totalTicks;
	}

	/** Moves the playhead, and tells the listeners if it moved. */
	public void setIndex(int i) {
		i = clip(i);
		if(i==index) return;
		index = i;
		repaint();
		fireChangeListeners();
	}

	/** Whether the user is dragging the playhead. */
	public boolean isValueAdjusting() {
		return adjusting;
	}

	/** Whether dragging selects a range. Turning this off clears the selection. */
	public void setSelectable(boolean b) {
		selectable = b;
		if(!b) {
			selectionStart = -1;
			selectionEnd = -1;
		}
		repaint();
	}

	/** A label that shows the playhead's position as "index / total". */
	public void setTimeIndicator(JLabel label) {
		timeIndicator = label;
		updateTimeIndicator();
	}

	private void updateTimeIndicator() {
		if(timeIndicator!=null)
			timeIndicator.setText(index + " / " + totalTicks);
	}

	public void addChangeListener(ChangeListener l) {
		if(!listeners.contains(l))
			listeners.add(l);
	}

	protected void fireChangeListeners() {
		updateTimeIndicator();
		ChangeEvent e = new ChangeEvent(this);
		for(int a = 0; a < listeners.size(); a++) {
			((ChangeListener)listeners.get(a)).stateChanged(e);
		}
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D)g0;
		int h = getHeight();
		if(selectionStart!=-1 && selectionStart!=selectionEnd) {
			int x1 = getX(Math.min(selectionStart, selectionEnd));
			int x2 = getX(Math.max(selectionStart, selectionEnd));
			g.setColor(new Color(120, 160, 230, 100));
			g.fillRect(x1, 0, x2 - x1, h);
		}
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		for(int t = 0; t <= totalTicks; t++) {
			int x = getX(t);
			if(majorSpacing>0 && t % majorSpacing==0) {
				g.drawLine(x, h - 10, x, h - 1);
			} else if(minorSpacing>0 && t % minorSpacing==0) {
				g.drawLine(x, h - 5, x, h - 1);
			}
			if(labelSpacing>0 && t % labelSpacing==0) {
				String s = Integer.toString(t);
				int sx = Math.max(0, Math.min(getWidth() - fm.stringWidth(s), x - fm.stringWidth(s) / 2));
				g.drawString(s, sx, fm.getAscent());
			}
		}
		int x = getX(index);
		g.setColor(Color.red);
		g.drawLine(x, 0, x, h - 1);
		g.fillPolygon(new int[] {x - 4, x + 4, x}, new int[] {h - 6, h - 6, h - 1}, 3);
	}
}
