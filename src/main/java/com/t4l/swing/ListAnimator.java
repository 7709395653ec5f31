package com.t4l.swing;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.LayerUI;

/**
 * Animates the cells of a list: when the order of the list changes they glide to their new
 * places, and while something is dragged over the list they move aside to open a gap where it
 * would be dropped. The animator paints the list: a list that wants to be painted only by it can
 * check for the FROM_LIST_ANIMATOR rendering hint. The list must be the view of a scroll pane.
 * Subclasses move the dragged elements and take drops. A "animating" property change is fired
 * when an animation starts and ends.
 */
public abstract class ListAnimator {
	/**
	 * Set to Boolean.TRUE on the graphics the animator paints the list with.
	 */
	public static final RenderingHints.Key FROM_LIST_ANIMATOR = new RenderingHints.Key(6201) {
		public boolean isCompatibleValue(Object val) {
			return val instanceof Boolean;
		}
	};

	static final int DURATION = 250;

	protected final JList list;
	boolean enabled = true;
	boolean animating = false;
	PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/** The elements being dragged inside the list, or null. */
	Object[] draggedElements = null;
	/** Where the dragged elements would be inserted, in indices of the whole list; or -1. */
	int insertionIndex = -1;
	Point dragLocation = null;

	/** The bounds each element was last painted at, and where its animation started. */
	Hashtable paintedBounds = new Hashtable();
	Hashtable startBounds = new Hashtable();
	long animationStart;
	Timer timer = new Timer(20, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (System.currentTimeMillis() - animationStart >= getDuration()) {
				timer.stop();
				setAnimating(false);
			}
			list.repaint();
		}
	});

	CellRendererPane rendererPane = new CellRendererPane();

	LayerUI layerUI = new LayerUI() {
		public void paint(Graphics g, JComponent c) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(FROM_LIST_ANIMATOR, Boolean.TRUE);
			if (!enabled || (!animating && insertionIndex < 0)) {
				super.paint(g2, c);
				rememberBounds();
			} else {
				paintAnimatedList(g2);
			}
			g2.dispose();
		}
	};

	public ListAnimator(JList list) {
		this.list = list;
		Container parent = list.getParent();
		if (!(parent instanceof JViewport))
			throw new IllegalArgumentException("The list must be in a scroll pane.");
		((JViewport) parent).setView(new JLayer(list, layerUI));
		list.add(rendererPane);
		list.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				startAnimation();
			}

			public void intervalRemoved(ListDataEvent e) {
				startAnimation();
			}

			public void contentsChanged(ListDataEvent e) {
				startAnimation();
			}
		});
	}

	/**
	 * Moves elements of the list.
	 * @param toIndex where they go, in indices of the list before they are taken out.
	 */
	protected abstract void move(int[] fromIndices, int toIndex);

	/**
	 * Takes something dropped from outside the list.
	 */
	protected abstract void drop(Transferable t, int index);

	/**
	 * @return an element to paint (faintly) in the gap that is opened for a drop.
	 */
	protected abstract Object getPlaceholder();

	/**
	 * @return whether changes are animated; without animation the cells jump to their places.
	 */
	protected boolean shouldAnimate() {
		return true;
	}

	int getDuration() {
		return shouldAnimate() ? DURATION : 0;
	}

	public void setEnabled(boolean b) {
		enabled = b;
		if (!b) {
			timer.stop();
			draggedElements = null;
			insertionIndex = -1;
			setAnimating(false);
		}
		list.repaint();
	}

	public boolean isAnimating() {
		return animating;
	}

	void setAnimating(boolean b) {
		if (animating == b)
			return;
		animating = b;
		propertyChangeSupport.firePropertyChange("animating", new Boolean(!b), new Boolean(b));
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Starts moving the cells from where they were last painted to where they belong now.
	 */
	void startAnimation() {
		if (!enabled)
			return;
		startBounds = new Hashtable(paintedBounds);
		animationStart = System.currentTimeMillis();
		if (getDuration() > 0) {
			setAnimating(true);
			timer.restart();
		}
		list.repaint();
	}

	void rememberBounds() {
		paintedBounds.clear();
		ListModel model = list.getModel();
		for (int a = 0; a < model.getSize(); a++) {
			Rectangle r = list.getCellBounds(a, a);
			if (r != null && model.getElementAt(a) != null)
				paintedBounds.put(model.getElementAt(a), r);
		}
	}

	// Layout

	/**
	 * @return the bounds of the cell at a position of the list's layout, also past its end.
	 */
	Rectangle getSlotBounds(int slot) {
		int size = list.getModel().getSize();
		if (slot < size) {
			Rectangle r = list.getCellBounds(slot, slot);
			if (r != null)
				return r;
		}
		Insets i = list.getInsets();
		Rectangle first = size > 0 ? list.getCellBounds(0, 0) : null;
		int w = first != null ? first.width : Math.max(1, list.getFixedCellWidth());
		int h = first != null ? first.height : Math.max(1, list.getFixedCellHeight());
		if (list.getLayoutOrientation() == JList.HORIZONTAL_WRAP) {
			int columns = Math.max(1, (list.getWidth() - i.left - i.right) / Math.max(1, w));
			return new Rectangle(i.left + (slot % columns) * w, i.top + (slot / columns) * h, w, h);
		}
		if (list.getLayoutOrientation() == JList.VERTICAL_WRAP) {
			int rows = Math.max(1, (list.getHeight() - i.top - i.bottom) / Math.max(1, h));
			return new Rectangle(i.left + (slot / rows) * w, i.top + (slot % rows) * h, w, h);
		}
		return new Rectangle(i.left, i.top + slot * h, w, h);
	}

	boolean isDragged(Object element) {
		if (draggedElements == null)
			return false;
		for (int a = 0; a < draggedElements.length; a++) {
			if (draggedElements[a] == element)
				return true;
		}
		return false;
	}

	/**
	 * @return where each element belongs, by its index: the dragged ones are taken out, and the others move
	 *         aside to leave a slot free at the insertion index.
	 */
	Hashtable getTargetBounds() {
		Hashtable table = new Hashtable();
		ListModel model = list.getModel();
		int slot = 0;
		for (int a = 0; a < model.getSize(); a++) {
			Object element = model.getElementAt(a);
			if (a == insertionIndex)
				slot++;
			if (isDragged(element))
				continue;
			table.put(Integer.valueOf(a), getSlotBounds(slot));
			slot++;
		}
		return table;
	}

	/**
	 * @return the slot left free for the dragged elements, or -1.
	 */
	int getGapSlot() {
		if (insertionIndex < 0)
			return -1;
		ListModel model = list.getModel();
		int slot = 0;
		for (int a = 0; a < insertionIndex && a < model.getSize(); a++) {
			if (!isDragged(model.getElementAt(a)))
				slot++;
		}
		return slot;
	}

	/**
	 * @return the insertion index for a point of the list: the index of the cell under it, or the
	 *         next one if the point is past the cell's middle.
	 */
	public int getInsertionIndex(Point p) {
		int size = list.getModel().getSize();
		if (size == 0)
			return 0;
		int i = list.locationToIndex(p);
		if (i < 0)
			return size;
		Rectangle r = list.getCellBounds(i, i);
		if (r == null)
			return i;
		boolean past;
		if (list.getLayoutOrientation() == JList.VERTICAL)
			past = p.y > r.y + r.height / 2;
		else
			past = p.x > r.x + r.width / 2 || p.y > r.y + r.height;
		return past ? i + 1 : i;
	}

	// Painting

	void paintAnimatedList(Graphics2D g) {
		g.setColor(list.getBackground());
		g.fillRect(0, 0, list.getWidth(), list.getHeight());
		float f = getDuration() == 0 ? 1 : Math.min(1, (System.currentTimeMillis() - animationStart) / (float) getDuration());
		Hashtable target = getTargetBounds();
		ListModel model = list.getModel();
		ListCellRenderer renderer = list.getCellRenderer();
		Hashtable painted = new Hashtable();
		for (int a = 0; a < model.getSize(); a++) {
			Object element = model.getElementAt(a);
			Rectangle to = (Rectangle) target.get(Integer.valueOf(a));
			if (to == null)
				continue;
			Rectangle from = element == null ? null : (Rectangle) startBounds.get(element);
			Rectangle r = to;
			if (from != null && f < 1) {
				r = new Rectangle((int) (from.x + (to.x - from.x) * f), (int) (from.y + (to.y - from.y) * f), to.width, to.height);
			}
			if (element != null)
				painted.put(element, r);
			paintCell(g, renderer, element, a, list.isSelectedIndex(a), r);
		}
		int gap = getGapSlot();
		if (gap >= 0) {
			Object placeholder = getPlaceholder();
			if (placeholder != null) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .3f));
				paintCell(g2, renderer, placeholder, -1, false, getSlotBounds(gap));
				g2.dispose();
			}
		}
		if (draggedElements != null && dragLocation != null && draggedElements.length > 0) {
			Rectangle r = getSlotBounds(0);
			r.setLocation(dragLocation.x - r.width / 2, dragLocation.y - r.height / 2);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .6f));
			paintCell(g2, renderer, draggedElements[0], list.getSelectedIndex(), true, r);
			g2.dispose();
		}
		paintedBounds = painted;
	}

	void paintCell(Graphics2D g, ListCellRenderer renderer, Object value, int index, boolean selected, Rectangle r) {
		Component c = renderer.getListCellRendererComponent(list, value, index, selected, false);
		rendererPane.paintComponent(g, c, list, r.x, r.y, r.width, r.height, true);
	}

	// Drags from outside the list

	public void startDragOver(Point p) {
		setDragOverInsertionLocation(p);
	}

	public void setDragOverInsertionLocation(Point p) {
		if (!enabled)
			return;
		int i = getInsertionIndex(p);
		if (i == insertionIndex)
			return;
		insertionIndex = i;
		startAnimation();
	}

	public void cancelDragOver() {
		if (insertionIndex < 0 && draggedElements == null)
			return;
		insertionIndex = -1;
		draggedElements = null;
		dragLocation = null;
		startAnimation();
	}

	public void endDragOver(Point p, Transferable t) {
		int index = getInsertionIndex(p);
		insertionIndex = -1;
		startAnimation();
		drop(t, index);
	}

	/**
	 * Drags the selected elements of the list to a new place: add it to the list as a mouse and
	 * mouse motion listener.
	 */
	public static class Listener extends MouseAdapter {
		ListAnimator animator;
		Point pressLocation;
		int[] pressedIndices;

		public Listener(ListAnimator animator) {
			this.animator = animator;
		}

		public void mousePressed(MouseEvent e) {
			pressLocation = null;
			if (!animator.enabled || !SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger())
				return;
			int i = animator.list.locationToIndex(e.getPoint());
			Rectangle r = i < 0 ? null : animator.list.getCellBounds(i, i);
			if (r != null && r.contains(e.getPoint()))
				pressLocation = e.getPoint();
		}

		public void mouseDragged(MouseEvent e) {
			if (pressLocation == null)
				return;
			if (animator.draggedElements == null) {
				if (pressLocation.distance(e.getPoint()) < 5)
					return;
				pressedIndices = animator.list.getSelectedIndices();
				if (pressedIndices.length == 0)
					return;
				Object[] elements = new Object[pressedIndices.length];
				for (int a = 0; a < elements.length; a++) {
					elements[a] = animator.list.getModel().getElementAt(pressedIndices[a]);
				}
				animator.draggedElements = elements;
				animator.insertionIndex = -1;
			}
			animator.dragLocation = e.getPoint();
			animator.setDragOverInsertionLocation(e.getPoint());
			animator.list.repaint();
		}

		public void mouseReleased(MouseEvent e) {
			pressLocation = null;
			if (animator.draggedElements == null)
				return;
			int index = animator.getInsertionIndex(e.getPoint());
			animator.draggedElements = null;
			animator.dragLocation = null;
			animator.insertionIndex = -1;
			animator.startAnimation();
			animator.move(pressedIndices, index);
		}
	}
}
