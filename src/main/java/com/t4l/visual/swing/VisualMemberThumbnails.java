/*
 * Keeps one picked index, -1 for none, that painting, key moves, the transfer handler and the
 * getters all read. setVisualMembers renders each member once into a thumbnail image and clears
 * the pick. Mouse presses and arrow keys change the pick through setSelected, which repaints. A
 * mouse release or Enter reports it to the action listeners through fire. A drag exports the
 * picked member through the transfer handler.
 */
package com.t4l.visual.swing;

import com.t4l.awt.CoolShapes;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A grid of member thumbnails to pick from, such as the shapes to draw. A click picks a member
 * ("Mouse Select"); the arrow keys move the pick and Enter takes it ("Key Select"). When drag is
 * enabled a thumbnail can be dragged away as its member.
 */
public class VisualMemberThumbnails extends JComponent {

	private static final long serialVersionUID = 1L;

	final int columns;
	final int cellWidth;
	final int cellHeight;
	VisualMember[] members = new VisualMember[0];
	BufferedImage[] images = new BufferedImage[0];
	int selected = -1;
	boolean dragEnabled = true;
	final Vector listeners = new Vector();

	public VisualMemberThumbnails(int columns, int cellWidth, int cellHeight) {
		this.columns = columns;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		setFocusable(true);
		setTransferHandler(new TransferHandler() {
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			protected Transferable createTransferable(JComponent c) {
				VisualMember m = getSelectedMember();
				// The drag carries the result of cloneNode, not the grid's own member object.
				return m == null ? null : new JavaObjectTransferable(m.cloneNode());
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocus();
				// A press outside every cell gives -1, which clears the pick.
				setSelected(indexAt(e.getX(), e.getY()));
			}

			public void mouseReleased(MouseEvent e) {
				// Fires only when the release lands on the cell the press picked.
				if (indexAt(e.getX(), e.getY()) == selected) fire("Mouse Select");
			}

			public void mouseDragged(MouseEvent e) {
				if (dragEnabled && selected != -1) getTransferHandler().exportAsDrag(VisualMemberThumbnails.this, e, TransferHandler.COPY);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// With nothing picked, moves start from cell 0, so Right picks cell 1.
				int s = selected == -1 ? 0 : selected;
				switch (e.getKeyCode()) {
					case KeyEvent.VK_LEFT: s--; break;
					case KeyEvent.VK_RIGHT: s++; break;
					case KeyEvent.VK_UP: s -= VisualMemberThumbnails.this.columns; break;
					case KeyEvent.VK_DOWN: s += VisualMemberThumbnails.this.columns; break;
					case KeyEvent.VK_ENTER:
						if (selected != -1) fire("Key Select");
						return;
					default: return;
				}
				// A move off the grid keeps the pick, but the key is still consumed. Left from a
				// row's first cell goes to the end of the row above: with 4 columns, Left from 4
				// picks 3.
				if (s >= 0 && s < members.length) setSelected(s);
				e.consume();
			}
		});
	}

	public void setVisualMembers(VisualMember[] m) {
		// The array is cloned, so later changes to the caller's array do not reach the grid.
		members = m.clone();
		images = new BufferedImage[m.length];
		for (int i = 0; i < m.length; i++) {
			// Images are 4 pixels smaller than the cell, leaving a 2 pixel margin once paint
			// centres them.
			images[i] = CoolShapes.colorize(m[i], cellWidth - 4, cellHeight - 4);
		}
		selected = -1;
		revalidate();
		repaint();
	}

	public VisualMember getSelectedMember() {
		return selected == -1 ? null : members[selected];
	}

	public void clearSelectedMember() {
		setSelected(-1);
	}

	/** A copy of the picked member, to be added somewhere; null when none is picked. */
	public VisualMember exportSelectedMember() {
		VisualMember m = getSelectedMember();
		return m == null ? null : (VisualMember) m.cloneNode();
	}

	public void setDragEnabled(boolean b) {
		dragEnabled = b;
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	void fire(String command) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		// Looping over a snapshot lets a listener add listeners while the event is fired.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((ActionListener) l[i]).actionPerformed(e);
		}
	}

	void setSelected(int i) {
		selected = i;
		repaint();
	}

	int indexAt(int x, int y) {
		// With 50 by 40 cells and 3 columns, the point (120, 45) is row 1, column 2, giving index
		// 5.
		int i = (y / cellHeight) * columns + x / cellWidth;
		// The x check rejects points right of the last column, which would otherwise count as
		// cells of the next row.
		return x < columns * cellWidth && i >= 0 && i < members.length ? i : -1;
	}

	public Dimension getPreferredSize() {
		// Rounds up, so 7 members in 3 columns need 3 rows; an empty grid keeps one row.
		int rows = Math.max(1, (members.length + columns - 1) / columns);
		return new Dimension(columns * cellWidth, rows * cellHeight);
	}

	protected void paintComponent(Graphics g1) {
		Graphics2D g = (Graphics2D) g1;
		g.setColor(getBackground() == null ? Color.white : getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < images.length; i++) {
			Rectangle r = new Rectangle((i % columns) * cellWidth, (i / columns) * cellHeight, cellWidth, cellHeight);
			if (i == selected) {
				g.setColor(new Color(180, 200, 255));
				g.fillRect(r.x, r.y, r.width, r.height);
			}
			if (images[i] != null) {
				g.drawImage(images[i], r.x + (r.width - images[i].getWidth()) / 2, r.y + (r.height - images[i].getHeight()) / 2, null);
			}
		}
	}
}
