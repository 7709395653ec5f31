/*
 * Lays child members out on a grid whose row count, column count, percent strings and outer bounds
 * are all stored as values on the table. Each child's CELL_KEY rectangle picks the cells it
 * covers. getMemberCellBounds turns those cells into a rectangle by adding up column and row
 * shares of the bounds. updateChildrenBounds then resizes scroll panes to their cells or aligns
 * other members in them, and it runs again after every change to bounds, percents or cells.
 * paintMember fills the table and each child's "cell background", while the grid lines, built from
 * every cell rectangle plus the outer bounds, are drawn after the children paint.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * A grid of cells. Each child fills one cell, or a block of merged cells, given by its CELL_KEY
 * value (column, row, columns spanned, rows spanned). The columns and rows share the table's
 * width and height by their percents. Scroll panes fill their cells; other members keep their size
 * and sit in their cells by their "tableHAlign" and "tableVAlign" values (0 to 1, centered unless
 * set).
 */
public class VisualTable extends VisualMember implements HasOptionalFill, HasStroke, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds a Rectangle2D in cell units (column, row, columns spanned, rows spanned); getCell
	 * rounds each part, so fractional values snap to whole cells.
	 */
	public static final String CELL_KEY = "table cell";
	public static final String ROWS_KEY = "rows";
	public static final String COLS_KEY = "cols";
	/**
	 * Both percent keys hold floats separated by spaces; a string whose token count differs from
	 * the row or column count is ignored and even shares are used instead.
	 */
	public static final String ROW_PERCENTS_KEY = "row percents";
	public static final String COL_PERCENTS_KEY = "col percents";
	public static final String BOUNDS_KEY = "bounds";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill on";
	public static final String STROKE_KEY = "stroke";
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke on";

	/** A table of empty text cells, 100 by 30 each. */
	public VisualTable(int rows, int cols) {
		setValue(ROWS_KEY, new Integer(rows));
		setValue(COLS_KEY, new Integer(cols));
		// Starts at 100 units per column and 30 per row, so 3 rows by 4 columns gives bounds of
		// 400 by 90 at the origin.
		setValue(BOUNDS_KEY, new Rectangle2D.Float(0, 0, 100 * cols, 30 * rows));
		setStroke(new BasicStroke(1));
		setStrokePaint(Color.black);
		setStrokeActive(true);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// Every starting cell is a scroll pane around an empty text box, so
				// updateChildrenBounds stretches it to fill its cell rather than aligning it.
				VisualMember cell = VisualScrollPane.create(new VisualTextBox("", true), false, false, null);
				cell.setValue(CELL_KEY, new Rectangle(x, y, 1, 1));
				add(cell);
			}
		}
		// Without this the new panes keep whatever bounds they were created with until the next
		// layout.
		updateChildrenBounds();
	}

	public VisualTable(VisualTable t) {
		assign(t);
	}

	public VisualTable(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		// Cancellation is checked only once here; the children are created with a null
		// cancellable.
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		loadKeys(docReader, resources);
		// The lock state loaded from the keys is set aside and restored at the end, so the table
		// is unlocked while its children are added and laid out.
		boolean locked = isLocked();
		setLocked(false);
		try {
			while (docReader.hasNext()) {
				XMLEvent event = docReader.nextEvent();
				// Each "child" start element is handed to createVisualMember to read that member;
				// the loop stops at the first "child" end element it sees itself, or at the end of
				// the stream.
				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("child")) {
					add(VisualMember.createVisualMember(docReader, resources, null));
				} else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("child")) {
					break;
				}
			}
		} catch (XMLStreamException e) {
			// The checked stream error is rethrown unchecked, so a bad document fails the whole
			// construction.
			throw new RuntimeException(e);
		}
		updateChildrenBounds();
		setLocked(locked);
	}

	public VisualTable(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		loadKeys(tag, resources);
		boolean locked = isLocked();
		setLocked(false);
		for (int a = 0; a < tag.getTagCount(); a++) {
			XMLTag t = tag.getTag(a);
			// Tag names match here without regard to case, unlike the exact local-name match in
			// the streaming constructor.
			if (t.getName().equalsIgnoreCase("child")) {
				add(VisualMember.createVisualMember(t, resources, null));
			}
		}
		updateChildrenBounds();
		setLocked(locked);
	}

	public String getXMLObjectType() {
		return "table";
	}

	public DocumentNode cloneNode() {
		return new VisualTable(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	public void assign(Object obj) {
		assignMember((VisualMember) obj, true);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	// PRAGMA MARK: grid

	public int getRows() {
		// A missing count means one row; getCols does the same for columns.
		Number n = (Number) getValue(ROWS_KEY);
		return n == null ? 1 : n.intValue();
	}

	public int getCols() {
		Number n = (Number) getValue(COLS_KEY);
		return n == null ? 1 : n.intValue();
	}

	private float[] getPercents(String key, int count) {
		float[] f = new float[count];
		String s = (String) getValue(key);
		// When nothing is stored, the empty tokenizer has zero tokens, which for any positive
		// count falls into the even-share branch, e.g. 4 columns give 0.25 each.
		StringTokenizer t = new StringTokenizer(s == null ? "" : s);
		if (t.countTokens() != count) {
			for (int i = 0; i < count; i++) {
				f[i] = 1f / count;
			}
			return f;
		}
		for (int i = 0; i < count; i++) {
			// A token that is not a float makes parseFloat throw NumberFormatException.
			f[i] = Float.parseFloat(t.nextToken());
		}
		return f;
	}

	private void setPercents(String key, float[] f) {
		// Joins the floats with single spaces, so {0.25, 0.75} is stored as "0.25 0.75", the form
		// getPercents reads back.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < f.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(f[i]);
		}
		setValue(key, sb.toString());
	}

	public float[] getColPercents() {
		return getPercents(COL_PERCENTS_KEY, getCols());
	}

	/** The share of the width each column takes; they should add up to 1. */
	public void setColPercents(float[] f) {
		// The array is stored as given, with no check on its length or sum; a length that differs
		// from getCols is ignored at read time in favour of even shares.
		setPercents(COL_PERCENTS_KEY, f);
		updateChildrenBounds();
	}

	public float[] getRowPercents() {
		return getPercents(ROW_PERCENTS_KEY, getRows());
	}

	public void setRowPercents(float[] f) {
		setPercents(ROW_PERCENTS_KEY, f);
		updateChildrenBounds();
	}

	/** The cells a member covers: column, row, columns and rows spanned. */
	public static Rectangle getCell(DocumentNode m) {
		Object o = m.getValue(CELL_KEY);
		// Members without a Rectangle2D cell get null and are skipped by the layout, the location
		// map and the grid.
		if (!(o instanceof Rectangle2D)) return null;
		Rectangle2D r = (Rectangle2D) o;
		return new Rectangle((int) Math.round(r.getX()), (int) Math.round(r.getY()), (int) Math.round(r.getWidth()),
				(int) Math.round(r.getHeight()));
	}

	/** The member covering each cell, as [column][row]; a merged member fills several places. */
	public VisualMember[][] getChildLocations() {
		// Sized from the current counts, so cells beyond the grid are cut off by the loop bounds;
		// where children overlap, the later child overwrites the earlier one.
		VisualMember[][] m = new VisualMember[getCols()][getRows()];
		for (int i = 0; i < getChildCount(); i++) {
			Rectangle c = getCell(getChildAt(i));
			if (c == null) continue;
			for (int x = c.x; x < c.x + c.width && x < m.length; x++) {
				for (int y = c.y; y < c.y + c.height && y < m[x].length; y++) {
					m[x][y] = (VisualMember) getChildAt(i);
				}
			}
		}
		return m;
	}

	public VisualMember getChildAt(int col, int row) {
		// Rebuilds the whole map on every call, so each lookup walks every child.
		VisualMember[][] m = getChildLocations();
		if (col < 0 || col >= m.length || row < 0 || row >= m[col].length) return null;
		return m[col][row];
	}

	/** The member whose cell holds p, given in the table's parent's coordinates. */
	public VisualMember getChildAt(Point2D p) {
		try {
			// The point is brought into the table's untransformed space, the space
			// getMemberCellBounds works in; the first child in child order whose cell holds it
			// wins.
			p = getTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			if (getMemberCellBounds(m, false).contains(p)) return m;
		}
		return null;
	}

	/** Puts m in the cell at (col, row) in place of what was there. */
	public void add(VisualMember m, int col, int row) {
		VisualMember old = getChildAt(col, row);
		// A replacement takes the old member's whole span and its child index, so merged blocks
		// and paint order stay the same; an empty cell gets a 1 by 1 span and the new member goes
		// last.
		Rectangle cell = old == null ? new Rectangle(col, row, 1, 1) : getCell(old);
		int index = old == null ? getChildCount() : getIndex(old);
		if (old != null) remove(old);
		m.setValue(CELL_KEY, cell, true);
		insert(m, index);
		updateChildrenBounds();
	}

	/** The bounds of the cells the member covers, in the table's space or transformed. */
	public Rectangle2D getMemberCellBounds(VisualMember m, boolean transformed) {
		Rectangle c = getCell(m);
		if (c == null) return null;
		Rectangle2D r = getUntransformedBounds();
		float[] cols = getColPercents(), rows = getRowPercents();
		// Example: with column shares 0.25 and 0.75, bounds at x 10 and width 400, and a cell at
		// column 1 spanning 1, x becomes 10 + 0.25 * 400 = 110 and w becomes 0.75 * 400 = 300.
		double x = r.getX(), y = r.getY(), w = 0, h = 0;
		// Columns or rows past the end of the share arrays add nothing, so a span reaching outside
		// the grid stops at the table's edge.
		for (int i = 0; i < c.x + c.width && i < cols.length; i++) {
			if (i < c.x) x += cols[i] * r.getWidth();
			else w += cols[i] * r.getWidth();
		}
		for (int i = 0; i < c.y + c.height && i < rows.length; i++) {
			if (i < c.y) y += rows[i] * r.getHeight();
			else h += rows[i] * r.getHeight();
		}
		Rectangle2D cell = new Rectangle2D.Double(x, y, w, h);
		// For a rotated or sheared table the transformed result is the bounding box of the turned
		// cell, which can be larger than the cell itself.
		return transformed ? getTransform().createTransformedShape(cell).getBounds2D() : cell;
	}

	/** Fits every member to its cell. */
	public void updateChildrenBounds() {
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			Rectangle2D cell = getMemberCellBounds(m, false);
			if (cell == null) continue;
			// Each child is unlocked only while it is moved, so locked children still follow their
			// cells, and its own lock state is put back afterwards.
			boolean locked = m.isLocked();
			m.setLocked(false);
			if (m instanceof VisualScrollPane) {
				m.setBounds(cell);
			} else {
				Rectangle2D b = m.getBounds();
				float ha = getAlignment(m, "tableHAlign"), va = getAlignment(m, "tableVAlign");
				// The slack is shared by the alignment; for a cell at x 110 and width 300, a
				// member 100 wide at alignment 0.5 goes to 110 + 200 * 0.5 = 210. A member wider
				// than its cell gets negative slack and overhangs.
				double x = cell.getX() + (cell.getWidth() - b.getWidth()) * ha;
				double y = cell.getY() + (cell.getHeight() - b.getHeight()) * va;
				m.translate(x - b.getX(), y - b.getY());
			}
			m.setLocked(locked);
		}
		// The table is marked dirty once, after all the children have moved.
		setDirty(true);
	}

	private static float getAlignment(VisualMember m, String key) {
		Number n = (Number) m.getValue(key);
		// An unset alignment centers the member; 0 puts it at the left or top and 1 at the right
		// or bottom.
		return n == null ? 0.5f : n.floatValue();
	}

	/**
	 * Merges the selected cells (a cell counts as selected when it or something in it is) into
	 * the block that spans them all; the top left one stays and takes the block.
	 * @return the member that stays, or null when fewer than two cells are selected.
	 */
	public VisualComponent mergeCells() {
		Vector selected = new Vector();
		for (int i = 0; i < getChildCount(); i++) {
			// The isSelected check counts a child as selected when anything nested inside it is
			// selected.
			if (isSelected(getChildAt(i))) selected.add(getChildAt(i));
		}
		if (selected.size() < 2) return null;
		Rectangle block = null;
		VisualMember kept = null;
		for (int i = 0; i < selected.size(); i++) {
			VisualMember m = (VisualMember) selected.get(i);
			Rectangle c = getCell(m);
			// The block grows to the union of the selected cells, so cells (0,0,1,1) and (1,1,1,1)
			// give the block (0,0,2,2).
			if (block == null) block = new Rectangle(c);
			else block.add(c);
			// The kept member is the one in the lowest row, with ties going to the lowest column.
			if (kept == null || c.y < getCell(kept).y || (c.y == getCell(kept).y && c.x < getCell(kept).x)) kept = m;
		}
		// Walks backwards so that each removal leaves the indices still to be visited unchanged.
		// Every other child lying wholly inside the block goes, selected or not, while children
		// only partly inside keep their cells.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			DocumentNode n = getChildAt(i);
			if (n != kept && block.contains(getCell(n))) remove(n);
		}
		kept.setValue(CELL_KEY, block, true);
		updateChildrenBounds();
		return kept;
	}

	private static boolean isSelected(DocumentNode n) {
		// Depth first, stopping at the first selected node found.
		if (n.isSelected()) return true;
		for (int i = 0; i < n.getChildCount(); i++) {
			if (isSelected(n.getChildAt(i))) return true;
		}
		return false;
	}

	// PRAGMA MARK: fill and stroke

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		setDirty(true);
	}

	public boolean isFillActive() {
		// Fill counts as active only when its flag is set and a fill paint exists.
		return getBooleanValue(FILL_ACTIVE_KEY, false, false) && getFill() != null;
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	public Stroke getStroke() {
		Stroke s = (Stroke) getValue(STROKE_KEY);
		// With no stroke stored, each call builds a new stroke 1 unit wide.
		return s == null ? new BasicStroke(1) : s;
	}

	public void setStroke(Stroke s) {
		setValue(STROKE_KEY, s);
		setDirty(true);
	}

	public Paint getStrokePaint() {
		Paint p = (Paint) getValue(STROKE_PAINT_KEY);
		return p == null ? Color.black : p;
	}

	public void setStrokePaint(Paint p) {
		setValue(STROKE_PAINT_KEY, p);
		setDirty(true);
	}

	/** The width of a grid line drawn with the stroke. */
	public float getStrokeWidth(Stroke s) {
		// Strokes other than BasicStroke count as 1 unit wide.
		return s instanceof BasicStroke ? ((BasicStroke) s).getLineWidth() : 1f;
	}

	/** The color of the grid lines. */
	public Color getGridColor() {
		Paint p = getStrokePaint();
		// Paints that are not plain colors, such as gradients, are reported as black.
		return p instanceof Color ? (Color) p : Color.black;
	}

	public boolean isStrokeActive() {
		return getBooleanValue(STROKE_ACTIVE_KEY, false, false);
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	/** The grid lines around every cell, stroked. */
	public Shape getStrokedShape() {
		// The grid is stroked whether or not the stroke is active.
		return getStroke().createStrokedShape(getGrid());
	}

	private GeneralPath getGrid() {
		GeneralPath p = new GeneralPath();
		for (int i = 0; i < getChildCount(); i++) {
			Rectangle2D r = getMemberCellBounds((VisualMember) getChildAt(i), false);
			// Neighbouring cells share edges, so those edges appear twice in the path; the outer
			// bounds added next also cover areas with no child.
			if (r != null) p.append(r, false);
		}
		p.append(getUntransformedBounds(), false);
		return p;
	}

	// PRAGMA MARK: geometry

	public Rectangle2D getUntransformedBounds() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		// The stored rectangle is cloned, so callers may change the result freely; a missing value
		// gives an empty rectangle at the origin.
		return r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
	}

	public void setUntransformedBounds(Rectangle2D r) {
		// A locked table ignores new bounds; otherwise a Double copy is stored and the cells are
		// laid out again.
		if (isLocked()) return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		updateChildrenBounds();
	}

	public Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedOutline(includeStroke, null);
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		// A given path is reset and reused. The outline is only the outer bounds, plus that
		// rectangle stroked when the stroke is active; it does not include the inner grid.
		if (dest == null) dest = new GeneralPath();
		else dest.reset();
		dest.append(getUntransformedBounds(), false);
		if (includeStroke && isStrokeActive()) {
			dest.append(getStroke().createStrokedShape(getUntransformedBounds()), false);
		}
		return dest;
	}

	public void translateMember(double dx, double dy) {
		if (isLocked()) return;
		Rectangle2D r = getUntransformedBounds();
		// The table moves by changing its stored bounds, and the layout that follows carries every
		// child along.
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
		updateChildrenBounds();
	}

	public void paintMember(float tick, Graphics2D g) {
		if (isFillActive()) {
			g.setPaint(getFill());
			g.fill(getUntransformedBounds());
		}
		for (int i = 0; i < getChildCount(); i++) {
			// A child's "cell background" value must be a Color; it fills that child's cell
			// rectangle.
			Color c = (Color) getChildAt(i).getValue("cell background");
			if (c != null) {
				g.setColor(c);
				g.fill(getMemberCellBounds((VisualMember) getChildAt(i), false));
			}
		}
	}

	/** The cells, then the grid over them. */
	protected void paintMemberChildren(float tick, Graphics g1, boolean previewMode) {
		// Children paint first and the grid is drawn over them on a copy of the graphics, so the
		// stroke and paint set here do not carry over to the caller's context.
		super.paintMemberChildren(tick, g1, previewMode);
		if (isStrokeActive()) {
			Graphics2D g = (Graphics2D) g1.create();
			g.setStroke(getStroke());
			g.setPaint(getStrokePaint());
			g.draw(getGrid());
			g.dispose();
		}
	}
}
