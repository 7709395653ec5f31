/*
 * Lets users reorder the selected items of a list by dragging them inside the same list, and pass
 * Delete or Backspace presses to the subclass; subclasses do the actual moving and removing in the
 * abstract drop and delete methods. A replacement mouse handler copies the selected values into
 * draggedObjects on the first drag event and starts a drag with a translucent image of the visible
 * cells. The drop target listener keeps the insertion gap in indicatedPosition, which paint draws
 * as a thin gray bar, and on drop calls drop while holding the model's lock, then reselects the
 * moved objects. Four Swing timers scroll the enclosing scroll pane while the pointer is outside
 * it during a drag. A non-null draggedObjects marks a drag in progress and also freezes selection
 * changes; mouse release, drag end and drop clear it.
 */
package com.t4l.swing;

import com.t4l.datatransfer.JavaClipboardToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.util.WeaklyReferencedComponent;
import com.t4l.util.WeaklyReferencedListener;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ListUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * Subclasses JList and provides easily Draggable functionality.
 * For this functionality, all one has to do is implement the abstract
 * drop() and delete() methods without worrying about displaying the
 * indicator element or handling the transferable.  Also the
 * getCellBounds method has been overloaded to give the bounds
 * for entire selected element rather than just an individual element.
 * One can override these procedures for fine tuning.
 *
 */
abstract public class DraggableList extends FixedJList {
	/**
	 * Shared by all instances; it turns the dragged objects into the Transferable handed to
	 * startDrag.
	 */
	static JavaClipboardToolkit toolkit = new JavaClipboardToolkit();
	/**
	 * The wrapper set in the constructor; indexOf, the inverted flag and setModel all go through
	 * it.
	 */
	private SimpleListModel model;
	
	private boolean draggable = false;
	private boolean acceptingAllDrops = false;
	/**
	 * Gap where dropped items would go, from 0 to the model size; -1 means no indicator bar is
	 * drawn. dragOver and drop set it, while drag exit, drag end and mouse release reset it.
	 */
	protected int indicatedPosition = -1;	
	/**
	 * Non-null only between the first drag event after a press and the end of that drag; dragOver
	 * and drop accept a drag only while it is set, unless all drops are accepted.
	 */
	protected Object[] draggedObjects = null; // one can access this and set it if it's not right
	/**
	 * Built by mouseDragged; only mousePressed clears it, so each press starts at most one drag.
	 */
	private java.awt.dnd.DragGestureEvent dragEvent = null;
	/**
	 * The recognizer needs a listener, but drags are started by DraggableListMouseListener, so
	 * this one does nothing.
	 */
	private java.awt.dnd.DragGestureListener dragListener =
		new java.awt.dnd.DragGestureListener() {
			public void dragGestureRecognized(java.awt.dnd.DragGestureEvent e) {}
		};
    private static DragSource dragSource=DragSource.getDefaultDragSource();
		private DragSourceListener dragSourceListener = new DragSourceListener() {
			public void dragDropEnd(DragSourceDropEvent dsde) {
				// Clearing the drag state here ends the selection freeze and hides the indicator.
				draggedObjects = null;
				indicatedPosition = -1;
				stopScrollers();
				repaint();
			}
			
			public void dragEnter(DragSourceDragEvent dsde) {
			}
			public void dragExit(DragSourceEvent dse) {
				updateScrollers(dse);
				indicatedPosition = -1;
				repaint();
			}
			public void dragOver(DragSourceDragEvent dsde) {
				updateScrollers(dsde);
			}
			// Converts the pointer to scroll pane coordinates and starts the timer for the side it
			// has left. The speed steps from 1 to 2 past 40 pixels out and to 4 past 100; for
			// example, a pane 300 high with p.y at 350 gives i = 50 and a multiplier of 2.
			private void updateScrollers(DragSourceEvent dsde) {
				JScrollPane scrollPane = getScrollPane(DraggableList.this);
				if (scrollPane != null) {
					Point p = dsde.getLocation();
					SwingUtilities.convertPointFromScreen(p, scrollPane);
					if (p.y <= 0) {
						if (p.y < -100) verticalMultiplier = 4;
						else if (p.y < -40) verticalMultiplier = 2;
						else verticalMultiplier = 1;
						scrollUp.start();
						scrollDown.stop();
					} else {
						int i = p.y - scrollPane.getHeight();
						if (i>=0) {
							if (i > 100) verticalMultiplier = 4;
							else if (i > 40) verticalMultiplier = 2;
							else verticalMultiplier = 1;
							scrollUp.stop();
							scrollDown.start();
						} else {
							// Inside the pane vertically, both vertical timers stop.
							verticalMultiplier = 0;
							scrollUp.stop();
							scrollDown.stop();
						}
					}
					if (p.x <= 0) {
						if (p.x < -100) horizontalMultiplier = 4;
						else if (p.x < -40) horizontalMultiplier = 2;
						else horizontalMultiplier = 1;
						scrollLeft.start();
						scrollRight.stop();
					} else {
						int i = p.x - scrollPane.getWidth();
						if (i>=0) {
							if (i > 100) horizontalMultiplier = 4;
							else if (i > 40) horizontalMultiplier = 2;
							else horizontalMultiplier = 1;
							scrollLeft.stop();
							scrollRight.start();
						} else {
							scrollLeft.stop();
							scrollRight.stop();
						}
					}
				}
			}
			public void dropActionChanged(DragSourceDragEvent dsde) {}
		};
		/**
		 * Scale the scroll bar's block increment on each timer tick; updateScrollers writes them
		 * and the timers read them.
		 */
		float verticalMultiplier;
		float horizontalMultiplier;
	
		/**
		 * Every 100 ms moves the vertical bar up by the block increment times the multiplier,
		 * rounded, never below 0; an increment of 30 with multiplier 2 moves 60.
		 */
		Timer scrollUp = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JScrollBar scrollBar = getVerticalScrollBar();
				if (scrollBar != null) {
					int v = scrollBar.getValue();
					int i = scrollBar.getBlockIncrement();
					i = (int)(i*verticalMultiplier+0.5f);
					v = Math.max(0,v-i);
					scrollBar.setValue(v);
				}
			}
		});
		
		/**
		 * The downward twin of scrollUp, capped at the scroll bar's maximum.
		 */
		Timer scrollDown = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JScrollBar scrollBar = getVerticalScrollBar();
				if (scrollBar != null) {
					int v = scrollBar.getValue();
					int i = scrollBar.getBlockIncrement();
					i = (int)(i*verticalMultiplier+0.5f);
					v = Math.min(scrollBar.getMaximum(),v+i);
					scrollBar.setValue(v);
				}
			}
		});
		
		/**
		 * Horizontal counterpart of scrollUp, using horizontalMultiplier and stopping at 0.
		 */
		Timer scrollLeft = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JScrollBar scrollBar = getHorizontalScrollBar();
				if (scrollBar != null) {
					int v = scrollBar.getValue();
					int i = scrollBar.getBlockIncrement();
					i = (int)(i*horizontalMultiplier+0.5f);
					v = Math.max(0,v-i);
					scrollBar.setValue(v);
				}
			}
		});
		
		/**
		 * Horizontal counterpart of scrollDown, capped at the maximum.
		 */
		Timer scrollRight = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JScrollBar scrollBar = getHorizontalScrollBar();
				if (scrollBar != null) {
					int v = scrollBar.getValue();
					int i = scrollBar.getBlockIncrement();
					i = (int)(i*horizontalMultiplier+0.5f);
					v = Math.min(scrollBar.getMaximum(),v+i);
					scrollBar.setValue(v);
				}
			}
		});
		
		
	/**
	 * Passed to the DragGestureEvent that mouseDragged builds by hand.
	 */
	DragGestureRecognizer dragRecognizer;
	
	/**
	 * Hands every selected index to delete; with nothing selected the array is empty.
	 */
	KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				int[] i = getSelectedIndices();
				delete(i);
			}
		}
	};
	protected BufferedImage bi;
	
	/**
	 * Pixels subtracted from the drag image's x position, so the image sits slightly left of the
	 * cells it shows.
	 */
	protected int imageInset = 4;
	
	private DropTargetListener dropTargetListener;

	// Constructors

	public DraggableList(ListModel model) {
		// Not inverted by default.
		this(model, false);
	}
	
	/**
	 * If a list element is added twice, this will always return the first insertion point.
	 */
	public int indexOf(Object obj) {
		// Compares by identity, so an equal but distinct object is not found and gives -1.
		int size = model.getSize();
		for(int index = 0; index < size; index++) {
			if (model.getElementAt(index) == obj) return index;
		}
		return -1;
	}
	
	/**
	 * Called on drag end, on drop and on mouse release so auto-scrolling never outlives the drag.
	 */
	private void stopScrollers() {
		scrollUp.stop();
		scrollDown.stop();
		scrollLeft.stop();
		scrollRight.stop();
	}
	
	public void addMouseListener(MouseListener listener) {
		String className = listener.getClass().getName();
		// Listeners of the UI's own drag recognizer are never added, so only
		// DraggableListMouseListener can start drags from mouse input.
		if (className.equals("javax.swing.plaf.basic.BasicListUI$ListDragGestureRecognizer")) return;
		super.addMouseListener(listener);
	}
	public void addMouseMotionListener(MouseMotionListener listener) {
		String className = listener.getClass().getName();
		if (className.equals("javax.swing.plaf.basic.BasicListUI$ListDragGestureRecognizer")) return;
		super.addMouseMotionListener(listener);
	}
	
	public void repaintCell(int i) {
		Rectangle b;
		// A negative index repaints the whole bounds area instead of one cell.
		if (i<0) b = getBounds();
		else {
			try {
				ListUI ui = getUI();
				b = ui.getCellBounds(this, i, i);
			}
			catch (Exception e) {
				// if the UI view was not correctly set up, our "i" is out of bounds here.
				b = getBounds();
			}
		}
		
		if (b != null) {
			repaint(b);
		}
	}

	public void setInverted(boolean inverted) {
		// Inversion lives in the wrapper model, so this instance only forwards it.
		model.setInverted(inverted);
	}
	public boolean isInverted() {
		return model.isInverted();
	}
  
  protected void fixListeners() {
  	// getUI must be a BasicListUI or this cast throws ClassCastException.
  	MouseInputListener newListener = new DraggableListMouseListener((BasicListUI)getUI());
 		MouseListener[] mouseListeners = getMouseListeners();
		for (int i = 0; i < mouseListeners.length; i++) {
			// Only the UI's MouseInputHandler is swapped out; any other mouse listeners stay.
			if (mouseListeners[i] instanceof BasicListUI.MouseInputHandler) removeMouseListener(mouseListeners[i]);
		}
		this.addMouseListener(newListener);
		MouseMotionListener[] mouseMotionListeners = getMouseMotionListeners();
		for (int i = 0; i < mouseMotionListeners.length; i++) {
			if (mouseMotionListeners[i] instanceof BasicListUI.MouseInputHandler) removeMouseMotionListener(mouseMotionListeners[i]);
		}
		this.addMouseMotionListener(newListener);
  }

	public DraggableList(ListModel model, final boolean inverted) {
		// The caller's model is wrapped before it reaches JList, so getModel returns the wrapper.
		super(new SimpleListModel(model, inverted));
		this.model = (SimpleListModel)getModel();
		setInverted(inverted);
		
		setTransferHandler(new TransferHandler() {
			// Only the source actions are overridden, reporting both copy and move.
			public int getSourceActions(JComponent c) { 
				return TransferHandler.COPY_OR_MOVE;
			}			
		});
		fixListeners();
	
		// The recognizer is created for move actions even though mouseDragged builds its gesture
		// event with ACTION_COPY.
		dragRecognizer = dragSource.createDefaultDragGestureRecognizer(
			this, DnDConstants.ACTION_MOVE, new WeaklyReferencedListener(dragListener));
		this.addKeyListener(new WeaklyReferencedListener(keyListener));
		
		setDragEnabled(true);
		// selection changes are ignored while objects are being dragged
		setSelectionModel(new DefaultListSelectionModel() {
            // Only these three setters are gated; clearSelection and addSelectionInterval still
            // work, which setSelection needs because it runs after a drop while draggedObjects is
            // still set.
            public void setAnchorSelectionIndex(int index) {
                if (draggedObjects == null) {
                	super.setAnchorSelectionIndex(index);
                }
            }

            public void setLeadSelectionIndex(int index) {
                if (draggedObjects == null) {
                	super.setLeadSelectionIndex(index);
                }
            }

            public void setSelectionInterval(int index0, int index1) {
                if (draggedObjects == null) {
                	super.setSelectionInterval(index0, index1);
                }
            }
        });
		
		dropTargetListener = new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent e) {
			}
			
			public void dragExit(DropTargetEvent e) {
				int lastIndicatedPosition = indicatedPosition;
				indicatedPosition = -1;
				// Repaints only when a bar was actually showing.
				if (indicatedPosition != lastIndicatedPosition) repaint();
			}
			
			public void dragOver(DropTargetDragEvent e) {
				// A drag is accepted when all drops are accepted, or when dragging is enabled and
				// draggedObjects is set by a drag from this list; otherwise it is rejected.
				if (!getDragEnabled() && !isAcceptingAllDrops()) {
					e.rejectDrag();
				}
				else {
					if (!isAcceptingAllDrops() && getDragEnabled() && draggedObjects == null) { // we're not in a drag within the copy-mode drag
						e.rejectDrag();
					}
					else {
						e.acceptDrag(e.getDropAction());
						Point p2 = new Point(e.getLocation());
						int lastIndicatedPosition = indicatedPosition;
						// The location arrives in the drop target component's coordinates and is
						// mapped into list coordinates before finding the gap.
						p2 = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), p2, DraggableList.this);
						indicatedPosition = getIndicatedPosition(p2);						
						// Repainting only on a change avoids redrawing on every dragOver event.
						if (indicatedPosition != lastIndicatedPosition) {
							repaint();
						}
					}
				}
			}
			
			public void drop(DropTargetDropEvent e) {
				// Same acceptance test as dragOver.
				stopScrollers();
				if (!getDragEnabled() && !isAcceptingAllDrops()) {
					e.rejectDrop();
				}
				else {
					if (!isAcceptingAllDrops() && getDragEnabled() && draggedObjects == null) { // we're not in a drag within the copy-mode drag
						e.rejectDrop();
					}
					else {
						Point p = e.getLocation();
						// The drop location arrives in the drop target component's coordinates and
						// is mapped into list coordinates.
						p = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), p, DraggableList.this);
						indicatedPosition = getIndicatedPosition(p);
						// Only a drag started in this list reaches drop; a drop from elsewhere,
						// when all drops are accepted, just clears the indicator.
						if (draggedObjects != null) {
							e.acceptDrop(e.getDropAction());
							// A point that maps to no cell leaves -1, which fails here after the
							// drop was already accepted.
							if (indicatedPosition == -1) throw new RuntimeException("An error occurred while dropping an object in this list: I couldn't find the correct position to insert the element.");
							// The subclass's drop runs while holding the wrapper model's monitor.
							synchronized (DraggableList.this.model) {
								DraggableList.this.drop(draggedObjects, indicatedPosition);
							}
							// Reselects the moved objects by identity at their new indices.
							setSelection(draggedObjects);
							e.dropComplete(true);
							draggedObjects = null;
						}
						indicatedPosition = -1;
						draggedObjects = null;
						repaint();
					}
				}
			}
			
			public void dropActionChanged(DropTargetDragEvent e) {
			}
		};
		
		new DropTarget(new WeaklyReferencedComponent(this), new WeaklyReferencedListener(dropTargetListener));
	}
	
	public void setModel(ListModel model) {
		// Swaps the wrapped model inside the existing wrapper, then hands the wrapper back to
		// JList.
		this.model.setModel(model);
		super.setModel(this.model);
	}

	private int getIndicatedPosition(Point p) {
		// locationToIndex gives -1 for an empty list, and that -1 is returned unchanged.
		int i = locationToIndex(p);
		// A point past the middle of a cell indicates the gap after it. With a cell at y=40 and
		// height 20, p.y=55 is past 50, so the index goes up by one. This only applies when the
		// point maps to a cell.
		if (i >= 0) {
			ListUI ui = getUI();
			Rectangle r = ui.getCellBounds(this, i, i);
			if (isVertical()) {
				if (p.y > r.y + r.height/2) i++;
			}
			else {
				// In horizontal wrap the same half-cell test uses x and the width.
				if (p.x > r.x + r.width/2) i++;
			}
		}
		return i;
	}
	
	/**
	 * objects are the values captured at drag start; index is the gap from 0 to size, and the call
	 * holds the model's monitor.
	 */
	public abstract void drop(Object[] objects, int index);
	
	public void setSelection(Object[] objects) {
		ListSelectionModel l = getSelectionModel();
    	// Marking the selection as adjusting makes the clear and every add reach listeners as one
    	// change.
    	l.setValueIsAdjusting(true);
    	l.clearSelection();
    	if (objects != null) {
    		for (int i = 0; i < objects.length; i++) {
    			int ii = indexOf(objects[i]);
    			l.addSelectionInterval(ii, ii);
    		}
    	}
    	l.setValueIsAdjusting(false);
	}

	private static JScrollPane getScrollPane(Component component) {
		// Walks up the parent chain and returns the nearest JScrollPane, or null when there is
		// none.
		while (component != null) {
			if (component instanceof JScrollPane) return (JScrollPane)component;
			component = component.getParent();
		}
		return null;
	}

	private JScrollBar getVerticalScrollBar() {
		JScrollPane scrollPane = getScrollPane(this);
		if (scrollPane != null) return scrollPane.getVerticalScrollBar();
		return null;
	}
	
	private JScrollBar getHorizontalScrollBar() {
		JScrollPane scrollPane = getScrollPane(this);
		if (scrollPane != null) return scrollPane.getHorizontalScrollBar();
		return null;
	}
	
	public final void delete(int i) {
		// Wraps one index in an array for the array form.
		delete(new int[] {i});
	}
	
	/**
	 * Receives the selected indices when Delete or Backspace is pressed.
	 */
	public abstract void delete(int[] i);
	
	public boolean isAcceptingAllDrops() {
		return acceptingAllDrops;
	}
	
	/**
	 * When true, dragOver accepts drags even with dragging disabled or from another source.
	 */
	public void setAcceptingAllDrops(boolean acceptingAllDrops) {
		this.acceptingAllDrops = acceptingAllDrops;
	}
	
	/**
	 * Unions the cell bounds of each object; an empty array gives null. mouseDragged uses it to
	 * place the drag image.
	 */
	public Rectangle getCellBounds(Object[] obj) {
		Rectangle r = null;
		ListUI ui = getUI();
		for(int i = 0; i < obj.length; ++i) {
			int ii = indexOf(obj[i]);
			if (r == null) r = ui.getCellBounds(this, ii, ii);
			else r = r.union(ui.getCellBounds(this, ii, ii));
		}
		return r;
	}
										
	private Rectangle getIndicatedRectangle() {
		ListUI ui = getUI();
		// No gap gives a zero-size rectangle off-screen, which paint draws as nothing.
		if (indicatedPosition < 0) return new Rectangle(-10,-10,0,0);
		
		Rectangle r = ui.getCellBounds(this, indicatedPosition, indicatedPosition);
		// A gap past the last item has no cell, so this walks back to the nearest cell and moves
		// to its far edge. With five rows 20 high, gap 5 finds row 4 at y=80 and moves to y=100.
		if (r == null && indicatedPosition>=0) {
			int ctr = 0;
			while (r == null) {
				r = ui.getCellBounds(this, indicatedPosition-ctr, indicatedPosition-ctr);
				++ctr;
			}
			if (isVertical()) r.y += r.height;
			else r.x += r.width;
		}
		// Shrinks to a 2-pixel bar centred on the edge: y=100 becomes y=99 with height 2.
		if (isVertical()) {
			r.height = 2;
			r.y -= 1;
		}
		else {
			r.width = 2;
			r.x -= 1;
		}
		return r;
	}
	
	private boolean isVertical() {
	    // Looks JList up once and caches it in jListClass. Any reflection failure counts as
	    // vertical, so only HORIZONTAL_WRAP yields false.
	    Class c = jListClass == null ? (jListClass = classForName("javax.swing.JList")) : jListClass;
	    try {
	        // check if the method exists
	        Method method = c.getMethod("getLayoutOrientation");
	        // any failure here ends in the catch block, which treats the list as vertical
	        Integer orientation = (Integer)method.invoke(this);
	        // Returns true if the orientation is VERTICAL or VERTICAL_WRAP, false otherwise
	        Field field = c.getField("HORIZONTAL_WRAP");
	        Integer horizontalWrap = (Integer)field.get(new Object[] {this});
			if (!orientation.equals(horizontalWrap)) return true;
			else return false;
	    }
	    catch (Throwable t) {
	        return true;
	    }
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		Rectangle r = getIndicatedRectangle();
		g.setColor(Color.gray);
		// Pulls a bar at -1 back to 0 so a gap before the first cell stays visible.
		if (r.x < 0) r.x++;
		if (r.y < 0) r.y++;
		g.fillRect(r.x, r.y, r.width, r.height);
		int orientation = getLayoutOrientation();
		// A bar at the very start of a wrapped row also marks the end of the previous row, so it
		// is drawn again at the right edge one row up.
		if (orientation == JList.HORIZONTAL_WRAP) {
			if (r.x == 0) {
				r.y -= r.height;
				r.x = getWidth() - r.width;
				g.fillRect(r.x, r.y, r.width, r.height);
			}
		}
		else if ((orientation == JList.VERTICAL) || (orientation == JList.VERTICAL_WRAP)) {
			// Likewise, a bar at the top of a column is drawn again at the bottom of the column to
			// its left.
			if (r.y == 0) {
				r.x -= r.width;
				r.y = getHeight() - r.height;
				g.fillRect(r.x, r.y, r.width, r.height);
			}
		}
	}
	
	public boolean isDraggingNow() {
		// An empty array counts as not dragging.
		if (draggedObjects == null) return false;
		return draggedObjects.length > 0;
	}
	
	public Object[] getDraggingObjects() {
		if (draggedObjects == null) return new Object[0];
		// The copy means callers cannot alter the array that drop will receive.
		Object[] copy = new Object[draggedObjects.length];
		System.arraycopy(draggedObjects, 0, copy, 0, draggedObjects.length);
		return copy;
	}
	
	/**
	 * Paints the visible cells of the given objects into a translucent image.
	 */
	protected BufferedImage getImage(Object[] obj) {
		ListUI ui = getUI();
		Vector visible = new Vector();
		Rectangle finalRect = null;
		Container parent = getParent();
		Rectangle parentRect;
		// Inside a viewport only the visible view area counts; otherwise the whole list does.
		if (parent instanceof JViewport) parentRect = ((JViewport)parent).getViewRect();
		else parentRect = new Rectangle(0, 0, getWidth(), getHeight());
		
		for (int i = 0; i < obj.length; i++) {
			int ii;
			// When inverted, the stored position is mirrored: in a list of 10, index 2 maps to row
			// 7.
			if (isInverted()) ii = model.getSize() - indexOf(obj[i]) - 1;
			else ii = indexOf(obj[i]);
			Rectangle r = ui.getCellBounds(this, ii, ii);
			// Cells outside the visible area are left out, and finalRect grows to the union of
			// those kept.
			if (r.intersects(parentRect)) {
				visible.add(obj[i]);
				if (finalRect == null) finalRect = r;
				else finalRect = finalRect.union(r);
			}
		}
		
		BufferedImage image = new BufferedImage(finalRect.width, finalRect.height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.createGraphics();
		// Shifts drawing so finalRect's top-left corner lands at the image origin.
		g.translate(-finalRect.x, -finalRect.y);
		for (int i = 0; i < visible.size(); i++) {
			Object t = visible.get(i);
			int row = indexOf(t);
			if (isInverted()) row = model.getSize() - row - 1;
			Component renderer = getCellRenderer().getListCellRendererComponent(this, t, row, true, true);
			Rectangle r = ui.getCellBounds(this, row, row);
			boolean wasOpaque = false;
			// An opaque renderer would fill its background, so it is made transparent while
			// painting and restored after.
			if (renderer instanceof JComponent && ((JComponent)renderer).isOpaque()) {
				wasOpaque = true;
				((JComponent)renderer).setOpaque(false);
			}
			renderer.setSize(r.width, r.height);
			g.translate(r.x, r.y);
			renderer.paint(g);
			g.translate(-r.x, -r.y);
			if (wasOpaque) ((JComponent)renderer).setOpaque(true);
		}
		g.translate(finalRect.x, finalRect.y);
		((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 0.65f));
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		return image;
	}
	
	
	/**
	 * Lazily filled by isVertical.
	 */
	static Class jListClass;
	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// A missing class becomes an unchecked error with the lookup failure as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
	
	/**
	 * Replaces the UI's mouse handler and starts the drags of the selected values itself.
	 */
	private final class DraggableListMouseListener extends BasicListUI.MouseInputHandler {
		/**
		 * Guards the check and creation of dragEvent, so one gesture cannot start two drags.
		 */
		Object dragLock = new Object();
		
		public DraggableListMouseListener(BasicListUI ui) {
			// Qualified superclass construction, binding the inner handler to the given UI
			// instance.
			ui.super();
		}
		
		/**
		 * Set before startDrag and cleared only on press, so a failed start is not retried until
		 * the next press.
		 */
		boolean startedDragYet = false;
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			// Release ends any drag bookkeeping, and with it the selection freeze and
			// auto-scrolling.
			indicatedPosition = -1;
			draggedObjects = null;
			stopScrollers();
		}
		Point clickLoc;
		Point anchorDraggingPoint;
		
		public void mouseDragged(MouseEvent e) {
			// The first drag event after a press captures the selection; with nothing selected the
			// UI's normal drag selection runs instead.
			if (draggedObjects == null) {
				draggedObjects = getSelectedValues();
				if (draggedObjects.length == 0) draggedObjects = null;
				if (draggedObjects == null) {
					super.mouseDragged(e);
					return;
				}
			
				Rectangle r = getCellBounds(draggedObjects);
				Point p = e.getPoint();
				anchorDraggingPoint = e.getPoint();
				SwingUtilities.convertPointToScreen(anchorDraggingPoint, (Component)e.getSource());
				// The anchor is the screen position of the selected cells' top-left corner, moved
				// imageInset left and 1 up. A drag at (50,30) over cells whose bounds start at
				// (0,20) gives a screen anchor at list point (-4,19).
				anchorDraggingPoint.x += -(p.x - r.x) - imageInset;
				anchorDraggingPoint.y += -(p.y - r.y) - 1;
			}
			synchronized(dragLock) {
				if (dragEvent == null && getDragEnabled()) {
					if (startedDragYet) return;
					if (dragEvent == null) {
						Transferable draggingTransferable=toolkit.encodeTransferable(draggedObjects);
						Vector list = new Vector();
						list.add(e);
						// Built by hand with this mouse event as its only event; getTriggerEvent
						// falls back to e so startDrag always has a trigger.
						dragEvent = new DragGestureEvent(dragRecognizer, DnDConstants.ACTION_COPY, e.getPoint(), list) {
							public InputEvent getTriggerEvent() {
								InputEvent trigger = super.getTriggerEvent();
								if (trigger != null) return trigger;
									return e;
							}
						};
						try {
							startedDragYet = true;
                            boolean ret = DragSource.isDragImageSupported();
                            if (ret) {
                                BufferedImage draggingImage = getImage(draggedObjects);
                                Point s = clickLoc;
                                // clickLoc is converted in place, and translation is the image
                                // offset from the press point; a press at (50,30) with the anchor
                                // above gives (-54,-11).
                                SwingUtilities.convertPointToScreen(s, (Component)e.getSource());
    							Point translation = new Point(anchorDraggingPoint.x-s.x, anchorDraggingPoint.y-s.y);
                                dragEvent.startDrag(null, draggingImage, translation, draggingTransferable, new WeaklyReferencedListener(dragSourceListener));
                            }
                            else {
                            	// Without image support the drag starts with the default cursor
                            	// only.
                            	dragEvent.startDrag(null, draggingTransferable, new WeaklyReferencedListener(dragSourceListener));
                            }
						}
						catch (InvalidDnDOperationException ex) {
							// The failure is only logged; startedDragYet stays true, so this press
							// starts no other drag.
							ErrorManager.println(ex);
						}
					}
				}
			} // synchronized
		}
		
		long whenPressed;
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			startedDragYet = false;
			// Recorded even when dragging is disabled, since mouseDragged later turns it into the
			// drag image offset.
			clickLoc = e.getPoint();
			if (!getDragEnabled()) return; // my dragging for this JList is not enabled, bye
			whenPressed = System.currentTimeMillis();
					// Clearing these readies the next drag for this press.
					dragEvent = null;
					draggedObjects = null;
		}
	}
}
