/*
 * One component stamps every cell: getListCellRendererComponent stores the cell's label and
 * selection in shared fields, and getPreferredSize and paintComponent read them straight after, so
 * they only describe the most recently configured cell. setList attaches a single listener to the
 * list, and forward moves each list event into cell coordinates before calling the selected label.
 * As a RendererCallback, isRenderable limits background rendering to rows in view, and update
 * schedules repaints of the matching cells on the event thread.
 */
package com.t4l.swing;

import com.t4l.swing.library.ResourceObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Renders ResourceLabels (or the ResourceObjects that hold them) in a list: the preview above its
 * name in ICON_MODE, or a small preview beside its name in LIST_MODE. Previews are rendered in
 * the background; a cell is repainted when its preview is ready. Mouse events on the selected
 * cell are passed to its label, so that its hotspot and play buttons work.
 */
public class ResourceLabelListCellRenderer extends JComponent implements ListCellRenderer, RendererCallback {
	public static final int ICON_MODE = 0;
	public static final int LIST_MODE = 1;

	/**
	 * Pixels between cell edge, preview and text; in icon mode the preferred width is
	 * renderingSize.width + 8.
	 */
	static final int PAD = 4;

	/**
	 * Either ICON_MODE or LIST_MODE; any other value takes the icon layout, though its text is
	 * then not centered.
	 */
	int mode;
	JList list;
	/**
	 * setRenderingSize stores a copy, so later changes to the caller's Dimension have no effect
	 * here.
	 */
	Dimension renderingSize = new Dimension(64, 64);
	boolean showAddHotspot = true;
	boolean growImageToFit = false;
	boolean paintDecorations = true;
	boolean paintUnselectedFrame = true;
	boolean antialiasFont = true;
	float fontSize = 11;
	/**
	 * Added to the painting graphics when not null.
	 */
	RenderingHints renderingHints;
	float playbackVolume = 1f;

	/**
	 * Set for the cell being stamped by getListCellRendererComponent, then read by the sizing and
	 * painting methods.
	 */
	ResourceLabel label;
	boolean isSelected;

	/**
	 * Enter and exit are dropped; the other five kinds go to forward, which dispatches on the
	 * event ID.
	 */
	class LabelMouseListener implements MouseListener, MouseMotionListener {
		public void mousePressed(MouseEvent e) {
			forward(e);
		}

		public void mouseReleased(MouseEvent e) {
			forward(e);
		}

		public void mouseClicked(MouseEvent e) {
			forward(e);
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
			forward(e);
		}

		public void mouseMoved(MouseEvent e) {
			forward(e);
		}
	}

	LabelMouseListener mouseListener = new LabelMouseListener();

	public ResourceLabelListCellRenderer() {
		this(ICON_MODE, null);
	}

	public ResourceLabelListCellRenderer(int mode, JList list) {
		this.mode = mode;
		setList(list);
	}

	/**
	 * The list this renderer repaints when previews are ready, and whose selected label gets the
	 * mouse events.
	 */
	public void setList(JList l) {
		// The early return keeps the listener from being added twice to the same list.
		if (list == l)
			return;
		// Detaching stops the old list from sending its events to labels of a list this renderer
		// no longer serves.
		if (list != null) {
			list.removeMouseListener(mouseListener);
			list.removeMouseMotionListener(mouseListener);
		}
		list = l;
		if (list != null) {
			list.addMouseListener(mouseListener);
			list.addMouseMotionListener(mouseListener);
		}
	}

	/**
	 * Passes a mouse event of the list to the selected label, in the coordinates of its cell.
	 */
	void forward(MouseEvent e) {
		// Consumed events and empty or multiple selections are left alone.
		if (e.isConsumed() || list.getSelectedIndices().length != 1)
			return;
		ResourceLabel l = getSelectedResourceLabel();
		if (l == null)
			return;
		int index = list.getSelectedIndex();
		Rectangle r = list.getCellBounds(index, index);
		if (r == null)
			return;
		// The copy has the label as source and is shifted by the cell origin; a press at (130, 75)
		// in a cell at (120, 60) reaches the label at (10, 15).
		MouseEvent e2 = new MouseEvent(l, e.getID(), e.getWhen(), e.getModifiers(), e.getX() - r.x, e.getY() - r.y,
				e.getClickCount(), e.isPopupTrigger(), e.getButton());
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			l.mousePressed(e2);
			break;
		case MouseEvent.MOUSE_RELEASED:
			l.mouseReleased(e2);
			break;
		case MouseEvent.MOUSE_CLICKED:
			l.mouseClicked(e2);
			break;
		case MouseEvent.MOUSE_DRAGGED:
			l.mouseDragged(e2);
			break;
		case MouseEvent.MOUSE_MOVED:
			l.mouseMoved(e2);
			break;
		}
		// Repaints the cell so that the label's response to the event shows.
		list.repaint(r);
	}

	/**
	 * @return the label of the one selected element of the list, or null.
	 */
	public ResourceLabel getSelectedResourceLabel() {
		if (list == null)
			return null;
		// Both an empty and a multiple selection give null.
		Object[] selected = list.getSelectedValues();
		if (selected.length != 1)
			return null;
		return getLabel(selected[0]);
	}

	/**
	 * Anything that is neither a label nor a ResourceObject, null included, gives null, and such a
	 * cell paints nothing.
	 */
	static ResourceLabel getLabel(Object value) {
		if (value instanceof ResourceLabel)
			return (ResourceLabel) value;
		if (value instanceof ResourceObject)
			return ((ResourceObject) value).getResourceLabel();
		return null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setRenderingSize(Dimension d) {
		renderingSize = new Dimension(d);
	}

	public void setShowAddHotspot(boolean b) {
		showAddHotspot = b;
	}

	public void setGrowImageToFit(boolean b) {
		growImageToFit = b;
	}

	public void setPaintDecorations(boolean b) {
		paintDecorations = b;
	}

	public void setPaintUnselectedFrame(boolean b) {
		paintUnselectedFrame = b;
	}

	public void setAntialiasFont(boolean b) {
		antialiasFont = b;
	}

	/**
	 * Stored as a float because deriveFont(float) sets the size, while deriveFont(int) would set
	 * the style.
	 */
	public void setFontSize(int size) {
		fontSize = size;
	}

	/**
	 * The volume at which the labels of this list play their audio.
	 */
	public void setPlaybackVolume(float volume) {
		playbackVolume = volume;
		// Only the selected label changes now; the others pick up the volume when their cells are
		// next configured.
		ResourceLabel l = getSelectedResourceLabel();
		if (l != null)
			l.setPlaybackVolume(volume);
	}

	public float getPlaybackVolume() {
		return playbackVolume;
	}

	public void setRenderingHints(RenderingHints hints) {
		renderingHints = hints;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
		// A renderer made without a list adopts the first list that asks it to render, so
		// callbacks and mouse forwarding start working.
		if (this.list == null)
			setList(list);
		label = getLabel(value);
		this.isSelected = isSelected;
		if (label != null) {
			label.setSelected(isSelected);
			label.setPlaybackVolume(playbackVolume);
		}
		// The font is derived again on every call, from the list font at fontSize.
		setFont(list.getFont().deriveFont(fontSize));
		setEnabled(label == null || label.isEnabled());
		return this;
	}

	protected int getTextHeight() {
		return getFontMetrics(getFont()).getHeight();
	}

	public Dimension getPreferredSize() {
		if (mode == LIST_MODE) {
			// PAD goes before the preview, between it and the text, and after; a 64x64 preview
			// with text 50 px wide gives width 126 and height max(64, text height) + 8.
			int w = renderingSize.width + 3 * PAD;
			if (label != null && label.getText() != null)
				w += getFontMetrics(getFont()).stringWidth(label.getText());
			return new Dimension(w, Math.max(renderingSize.height, getTextHeight()) + 2 * PAD);
		}
		// Preview above text: 64x64 with a 14 px text height gives 72 by 90.
		return new Dimension(renderingSize.width + 2 * PAD, renderingSize.height + getTextHeight() + 3 * PAD);
	}

	/**
	 * @return the bounds of the preview within a cell of the given size.
	 */
	protected Rectangle getIconBounds(int width, int height) {
		if (mode == LIST_MODE)
			return new Rectangle(PAD, (height - renderingSize.height) / 2, renderingSize.width, renderingSize.height);
		// The width shrinks to fit a narrow cell but never grows; a 60-wide cell gives w = 52 at x
		// = 4.
		int w = Math.min(renderingSize.width, width - 2 * PAD);
		return new Rectangle((width - w) / 2, PAD, w, renderingSize.height);
	}

	protected void paintComponent(Graphics g0) {
		if (label == null)
			return;
		// A copy, so the hints, colors and font set below stay out of the caller's graphics;
		// dispose at the end releases it.
		Graphics2D g = (Graphics2D) g0.create();
		if (renderingHints != null)
			g.addRenderingHints(renderingHints);
		int width = getWidth();
		int height = getHeight();
		// Without a list, the selection fill falls back to light gray.
		Color background = list == null ? Color.lightGray : list.getSelectionBackground();
		Color foreground = Color.black;
		if (isSelected) {
			g.setColor(background);
			g.fillRoundRect(1, 1, width - 2, height - 2, 8, 8);
			if (list != null)
				foreground = list.getSelectionForeground();
		}

		Rectangle iconBounds = getIconBounds(width, height);
		BufferedImage preview = label.getPreview(this);
		// With no preview, only the image and its frame are skipped; text and decorations are
		// still drawn.
		if (preview != null) {
			int w = preview.getWidth();
			int h = preview.getHeight();
			// The smaller of the two fits keeps the aspect ratio; a 128x64 image in 64x64 bounds
			// gives ratio 0.5, so 64x32, drawn 16 px below the top of the bounds.
			double ratio = Math.min(iconBounds.width / (double) w, iconBounds.height / (double) h);
			// Images only shrink unless growImageToFit is set.
			if (ratio < 1 || growImageToFit) {
				// Math.max keeps a very thin image at least one pixel wide or high.
				w = Math.max(1, (int) (w * ratio));
				h = Math.max(1, (int) (h * ratio));
			}
			int x = iconBounds.x + (iconBounds.width - w) / 2;
			int y = iconBounds.y + (iconBounds.height - h) / 2;
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(preview, x, y, w, h, null);
			if (isSelected || paintUnselectedFrame) {
				g.setColor(isSelected ? foreground : Color.gray);
				// The frame sits one pixel outside the image on every side.
				g.drawRect(x - 1, y - 1, w + 1, h + 1);
			}
		}

		String text = label.getText();
		if (text != null && text.length() > 0) {
			g.setFont(getFont());
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasFont ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
					: RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setColor(isEnabled() ? foreground : Color.gray);
			FontMetrics fm = g.getFontMetrics();
			int textX, textWidth;
			int textY;
			if (mode == LIST_MODE) {
				textX = iconBounds.x + iconBounds.width + PAD;
				textWidth = width - textX - PAD;
				// The text line is centered vertically, and the baseline is its top plus the
				// ascent.
				textY = (height - fm.getHeight()) / 2 + fm.getAscent();
			} else {
				textX = PAD;
				textWidth = width - 2 * PAD;
				// In icon mode the baseline falls one PAD below the preview bounds, plus the
				// ascent.
				textY = iconBounds.y + iconBounds.height + PAD + fm.getAscent();
			}
			// The text is cut to the width first, so that centering uses the width of the
			// shortened string.
			text = abbreviate(text, fm, textWidth);
			if (mode == ICON_MODE)
				textX += (textWidth - fm.stringWidth(text)) / 2;
			g.drawString(text, textX, textY);
		}

		if (paintDecorations) {
			// The hotspot is skipped when showAddHotspot is off; the play button and web marker
			// are drawn whenever decorations are.
			if (showAddHotspot)
				ResourceLabel.paintHotspot(g, label, isSelected, iconBounds);
			paintPlaybutton(g, label, isSelected, iconBounds, mode == LIST_MODE);
			ResourceLabel.paintWebResource(g, label, isSelected, false, iconBounds, mode == LIST_MODE);
		}
		g.dispose();
	}

	/**
	 * Cuts text that is wider than the given width so that it ends in "...".
	 */
	static String abbreviate(String text, FontMetrics fm, int width) {
		if (fm.stringWidth(text) <= width)
			return text;
		String s = text;
		// Drops one character per pass until the text plus "..." fits; if even "..." is too wide,
		// the result is "..." alone.
		while (s.length() > 0 && fm.stringWidth(s + "...") > width) {
			s = s.substring(0, s.length() - 1);
		}
		return s + "...";
	}

	protected void paintPlaybutton(Graphics g2, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
		ResourceLabel.paintPlaybutton(g2, label, isSelected, bounds, listView);
	}

	/**
	 * @return whether an element of the list model is the object that a label callback is about.
	 */
	protected boolean matchesForCallback(Object fromListModel, Object fromLabelCallback) {
		// Matches by identity, either with the model element itself or with the label it holds, so
		// models of ResourceObjects work with label callbacks.
		return fromListModel == fromLabelCallback || getLabel(fromListModel) == fromLabelCallback;
	}

	/**
	 * A label is rendered while its cell can be seen.
	 */
	public boolean isRenderable(ResourceLabel label) {
		if (list == null)
			return true;
		// A list that is not on screen shows no rows, so nothing of it is rendered.
		if (!list.isShowing())
			return false;
		// JList gives -1 when no row is in view; the Math.max below clamps the start, and a last
		// of -1 keeps the loop from running.
		int first = list.getFirstVisibleIndex();
		int last = list.getLastVisibleIndex();
		ListModel model = list.getModel();
		for (int i = Math.max(0, first); i <= last && i < model.getSize(); i++) {
			if (matchesForCallback(model.getElementAt(i), label))
				return true;
		}
		return false;
	}

	public void update(final ResourceLabel label) {
		if (list == null)
			return;
		// Running later on the event dispatch thread keeps model and list access on Swing's
		// thread, whatever thread calls update.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ListModel model = list.getModel();
				// Every row is scanned, not just the visible ones, and each match is repainted, so
				// a label that appears in several rows is refreshed in all of them.
				for (int i = 0; i < model.getSize(); i++) {
					if (matchesForCallback(model.getElementAt(i), label)) {
						Rectangle r = list.getCellBounds(i, i);
						if (r != null)
							list.repaint(r);
					}
				}
			}
		});
	}

	/**
	 * Lays the cells out in a given number of columns across the width of the list.
	 */
	public static class Columns extends ResourceLabelListCellRenderer {
		int columns;

		/**
		 * Starts in ICON_MODE with no list; the list is adopted on the first render.
		 */
		public Columns(int columns) {
			this.columns = columns;
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			if (list != null) {
				// The visible width is split into columns, less one pixel; 400 px over 3 columns
				// gives 132. Before the list has any width, the superclass size stands.
				int w = list.getVisibleRect().width;
				if (w <= 0)
					w = list.getWidth();
				if (w > 0)
					d.width = Math.max(1, w / columns - 1);
			}
			return d;
		}
	}
}
