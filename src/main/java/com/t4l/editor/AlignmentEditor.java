/*
 * Adds an Align submenu whose eight items move the selected visual members so their edges or
 * centers line up, or spread them evenly along one axis. Every item reports to the shared
 * listener, which maps the event source to a mode constant and calls align. align reduces the
 * selection to its outermost VisualMember ancestors and computes an x and y offset for each object
 * in that mode. It then hands all offsets to one AlignmentAction, run through the document's
 * action manager. updateComponents enables the items according to how many nodes are selected, and
 * it also runs whenever the document manager reports a ChangeOrderAction.
 */
package com.t4l.editor;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AlignmentAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class AlignmentEditor extends Editor {
	LocalizedMenuItem alignLeft;
	LocalizedMenuItem alignRight;
	LocalizedMenuItem alignTop;
	LocalizedMenuItem alignBottom;
	LocalizedMenuItem alignHorizontal;
	LocalizedMenuItem alignVertical;
	LocalizedMenuItem alignCenterHorizontal;
	LocalizedMenuItem alignCenterVertical;

	/**
	 * Mode codes read by align and HasBoundsComparator; they are compared with ==, so each must
	 * keep a distinct value.
	 */
	public static int RIGHT = 0, LEFT = 1, TOP = 2, BOTTOM = 3, HORIZONTAL = 4, VERTICAL = 5, CENTERH = 6, CENTERV = 7;
	
	private void align(int mode) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		DocumentNode[] objs = selectionModel.getSelection();
		// Nested members are replaced by their outermost VisualMember ancestor so a group moves as
		// one unit, and nodes that are not VisualMembers are dropped here.
		objs = getTopmostMembers(objs);
		if (objs.length < 1)
			return;
		// rect, from MiscAWT.getBounds over the whole set, is the reference box: edge and center
		// modes move objects to its sides or center, and distribute modes lay objects out starting
		// from its min edge.
		Rectangle2D rect = MiscAWT.getBounds(objs);
		Rectangle2D cumrect = null;
		double averagespacing = 0, sumoffset = 0;
		if ((mode == HORIZONTAL) || (mode == VERTICAL)) {
			HasBoundsComparator comparator = new HasBoundsComparator();
			comparator.setMode(mode);
			List list = Arrays.asList(objs);
			// Distribution sorts by center X or Y, and because Arrays.asList is backed by objs,
			// the sort also reorders that array, so offsets follow positional order.
			Collections.sort(list, comparator);
			objs = DocumentNodeUtils.toDocumentNodeArray(list);
			cumrect = getCumBounds(objs);
			if (mode == HORIZONTAL) {
				// The free space left after the summed widths is split across the n-1 gaps: a
				// 300-wide rect holding three 50-wide objects gives (300-150)/2 = 75. With one
				// object this divides by zero, but the value is never read because only i > 0 uses
				// it.
				averagespacing = (rect.getWidth() - cumrect.getWidth()) / (objs.length - 1.0);
				sumoffset = rect.getMinX();
			} else if (mode == VERTICAL) {
				averagespacing = (rect.getHeight() - cumrect.getHeight()) / (objs.length - 1.0);
				sumoffset = rect.getMinY();
			}
		}
		// One offset pair per entry of objs, in sorted order, for the action to apply; entries
		// that are not HasBounds keep 0 and 0.
		double[] dxa = new double[objs.length];
		double[] dya = new double[objs.length];
		// A single timestamp key is passed with the action for the whole batch.
		Long key = new Long(System.currentTimeMillis());
		for(int i=0;i<objs.length;i++) {
			double dx=0, dy=0;
			if (objs[i] instanceof HasBounds) {
				HasBounds obj = (HasBounds)objs[i];
				Rectangle2D r = obj.getBounds();
				if (mode == RIGHT)
					dx = rect.getMaxX() - r.getMaxX();
				else if (mode == LEFT)
					dx = rect.getMinX() - r.getMinX();
				else if (mode == BOTTOM)
					dy = rect.getMaxY() - r.getMaxY();
				else if (mode == TOP)
					dy = rect.getMinY() - r.getMinY();
				else if (mode == CENTERH)
					dx = rect.getCenterX() - r.getCenterX();
				else if (mode == CENTERV)
					dy = rect.getCenterY() - r.getCenterY();
				else if (mode == HORIZONTAL) {
					// The first sorted object stays put, and each later one starts where the
					// previous one ended plus the spacing. In the example, with rect starting at
					// x=0, object 1 goes to 0+50+75=125 and object 2 to 125+50+75=250, ending at
					// 300.
					if (i > 0) {
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getWidth() + averagespacing;
						dx = sumoffset - r.getMinX();
					}
				} else if (mode == VERTICAL) {
					if (i > 0) {
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getHeight() + averagespacing;
						dy = sumoffset - r.getMinY();
					}
				}
			}
			dxa[i] = dx;
			dya[i] = dy;
		}
		// Exceptions from building or performing the action are printed and not rethrown, so the
		// menu command fails without telling the user.
		try {
			AlignmentAction ta = new AlignmentAction(docEditor, objs, dxa, dya, key);
			docEditor.getActionManager().perform(ta);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds up x, y, width and height over every HasBounds entry, and entries without bounds add
	 * nothing. align reads only the summed width and height, the total space the objects take up
	 * along each axis.
	 */
	private Rectangle2D getCumBounds(Object[] objs) {
		double x=0,y=0,w=0,h=0;
		for(int i=0;i<objs.length;i++) {
			if (objs[i] instanceof HasBounds) {
				Rectangle2D r = ((HasBounds)objs[i]).getBounds();
				x += r.getX();
				y += r.getY();
				w += r.getWidth();
				h += r.getHeight();
			}
		}
		return new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * Dispatches on the identity of the event source, so it acts only for the eight items created
	 * in the constructor.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == alignLeft) {
				align(LEFT);
			} else if (src == alignRight) {
				align(RIGHT);
			} else if (src == alignTop) {
				align(TOP);
			} else if (src == alignBottom) {
				align(BOTTOM);
			} else if (src == alignHorizontal) {
				align(HORIZONTAL);
			} else if (src == alignVertical) {
				align(VERTICAL);
			} else if (src == alignCenterHorizontal) {
				align(CENTERH);
			} else if (src == alignCenterVertical) {
				align(CENTERV);
			}
		}
	};

	/**
	 * actionListener is already assigned when the items are wired, because field initializers run
	 * before the constructor body. The document-manager listener refreshes item enablement after
	 * reorder actions.
	 */
	public AlignmentEditor(ApplicationFrame appFrame) {
		super(appFrame);
		alignLeft = makeMenuItem(Strings.Get("AlignmentEditor.Left"), null, Strings.getDefaultStrings(), "AlignmentEditor.Left");
		alignRight = makeMenuItem(Strings.Get("AlignmentEditor.Right"), null, Strings.getDefaultStrings(), "AlignmentEditor.Right");
		alignTop = makeMenuItem(Strings.Get("AlignmentEditor.Top"), null, Strings.getDefaultStrings(), "AlignmentEditor.Top");
		alignBottom = makeMenuItem(Strings.Get("AlignmentEditor.Bottom"), null, Strings.getDefaultStrings(), "AlignmentEditor.Bottom");
		alignCenterHorizontal = makeMenuItem(Strings.Get("AlignmentEditor.CenterH"), null, Strings.getDefaultStrings(), "AlignmentEditor.CenterH");
		alignCenterVertical = makeMenuItem(Strings.Get("AlignmentEditor.CenterV"), null, Strings.getDefaultStrings(), "AlignmentEditor.CenterV");
		alignHorizontal = makeMenuItem(Strings.Get("AlignmentEditor.DistributeH"), null, Strings.getDefaultStrings(), "AlignmentEditor.DistributeH");
		alignVertical = makeMenuItem(Strings.Get("AlignmentEditor.DistributeV"), null, Strings.getDefaultStrings(), "AlignmentEditor.DistributeV");
		alignLeft.addActionListener(actionListener);
		alignRight.addActionListener(actionListener);
		alignTop.addActionListener(actionListener);
		alignBottom.addActionListener(actionListener);
		alignHorizontal.addActionListener(actionListener);
		alignVertical.addActionListener(actionListener);
		alignCenterHorizontal.addActionListener(actionListener);
		alignCenterVertical.addActionListener(actionListener);
		getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeOrderAction) {
					updateComponents();
				}
			}
		});
	}

	/**
	 * Alignment is offered only outside marquee mode, and only when the selection reduces to at
	 * least two distinct outermost members that acceptsAllObjects accepts.
	 */
	public boolean acceptsSelection() {
		VisualCanvasPanel vcp =	appFrame.getVisualCanvasPanel();
		if (vcp != null) {
			int mode = vcp.getMode();
			if (mode == VisualCanvasPanel.MARQUEE_MODE) {
				return false;
			}
		}
		DocumentNode[] selection = getSelection();
		selection = getTopmostMembers(selection);
		if (selection.length < 2)
			return false;
		return acceptsAllObjects(selection, true);
	}

	/**
	 * Returns outermost ancestors in first-seen order; the contains check removes duplicates, so
	 * two selected children of one group yield that group once.
	 */
	protected VisualMember[] getTopmostMembers(DocumentNode[] array) {
		Vector set = new Vector();
		for(int a=0;a<array.length;a++) {
			if (array[a] instanceof VisualMember) {
				VisualMember m = (VisualMember)array[a];
				// Walk up to the outermost VisualMember ancestor
				while(m.getParent() instanceof VisualMember)
					m = (VisualMember)m.getParent();
				if (! set.contains(m))
					set.add(m);
			}
		}
		return (VisualMember[])set.toArray(new VisualMember[set.size()]);
	}

	/**
	 * A VisualMember is accepted only when getParentTable on it returns null; any other non-canvas
	 * node is accepted only if it has bounds.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualCanvas)
			return false;
		if (obj instanceof VisualMember)
			return (((VisualMember)obj).getParentTable((VisualMember)obj) == null);
		return (obj instanceof HasBounds);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0] };
	}

	public void updateComponents() {
		Object[] obj = selectionModel.getSelection();
		// Counts the raw selection rather than the outermost members that align uses: edge and
		// center items need more than one entry, and distribution items need more than two.
		boolean enable = (obj.length > 1);
		alignLeft.setEnabled(enable);
		alignRight.setEnabled(enable);
		alignTop.setEnabled(enable);
		alignBottom.setEnabled(enable);
		alignCenterHorizontal.setEnabled(enable);
		alignCenterVertical.setEnabled(enable);
		enable = (obj.length > 2);
		alignHorizontal.setEnabled(enable);
		alignVertical.setEnabled(enable);
		return;
	}

	/**
	 * Does nothing when shouldShow is false. Otherwise it appends one Align submenu, separated
	 * from any earlier items, with the alignment items above a separator and the distribution
	 * items below it.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (! shouldShow()) return;
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		JMenu amenu = new JMenu(Strings.Get("AlignmentEditor.Align"));
		amenu.add(alignLeft);
		amenu.add(alignRight);
		amenu.add(alignTop);
		amenu.add(alignBottom);
		amenu.add(alignCenterHorizontal);
		amenu.add(alignCenterVertical);
		amenu.addSeparator();
		amenu.add(alignHorizontal);
		amenu.add(alignVertical);
		objectMenu.add(amenu);
	}

	public void updateEditorLocale(Locale l) {
		alignLeft.updateLocale(l);
		alignRight.updateLocale(l);
		alignTop.updateLocale(l);
		alignBottom.updateLocale(l);
		alignHorizontal.updateLocale(l);
		alignVertical.updateLocale(l);
		alignCenterHorizontal.updateLocale(l);
		alignCenterVertical.updateLocale(l);
	}

	/**
	 * Orders HasBounds objects by center X in HORIZONTAL mode or center Y in VERTICAL mode. Pairs
	 * involving other objects, and any other mode, compare as equal, which leaves their order to
	 * the stable sort.
	 */
	class HasBoundsComparator implements Comparator {
		private int cmode = HORIZONTAL;
		public void setMode(int cmode) {
			this.cmode = cmode;
		}
		public int compare(Object a, Object b) {
			if (a instanceof HasBounds && b instanceof HasBounds) {
				double ca = 0, cb = 0;
				if (cmode == HORIZONTAL) {
					ca = ((HasBounds)a).getCenter().getX();
					cb = ((HasBounds)b).getCenter().getX();
				} else if (cmode == VERTICAL) {
					ca = ((HasBounds)a).getCenter().getY();
					cb = ((HasBounds)b).getCenter().getY();
				}
				if (ca < cb) return -1;
				if (ca > cb) return 1;
				return 0;
			}
			return 0;
		}
	}
}
