/*
 * Wraps one member in a scrolling viewport. The bounds, scroll position, bar flags, background and
 * stroke are all kept as keyed values; the viewport is the bounds less a 12-unit strip at the
 * right and bottom for each visible bar. When the bounds or a bar flag change, layoutChild resizes
 * the child to the viewport and clamps the position again. Painting clips the child to the
 * viewport, shifts it by the position, then draws the bars and the border over it. Saved panes are
 * rebuilt by read and build from their keys and their first child element.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasStroke;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Shows its one child through a viewport: the child is laid out to the viewport's width
 * (resizeToScrollingPane) and painted clipped to it, shifted by the scroll position. Scroll bars
 * take room at the right and bottom edges when they are visible.
 */
public class VisualScrollPane extends VisualMember implements BackgroundFillable, HasStroke, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys of the stored values. BOUNDS_KEY holds the untransformed frame, and POSITION_KEY holds
	 * a Point2D offset into the child.
	 */
	public static final String BOUNDS_KEY = "bounds";
	public static final String POSITION_KEY = "scroll position";
	public static final String VERTICAL_KEY = "vertical scroll bar";
	public static final String HORIZONTAL_KEY = "horizontal scroll bar";
	public static final String BACKGROUND_KEY = "background";
	public static final String BACKGROUND_ACTIVE_KEY = "background on";
	public static final String STROKE_KEY = "stroke";
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke on";

	/** The thickness of a scroll bar. */
	public static final int SCROLL_BAR_SIZE = 12;

	/** Makes the pane for the child: a VisualScrollPaneTextBox for a text box. */
	public static VisualScrollPane create(VisualMember child, boolean showHorizontal, boolean showVertical,
			Cancellable cancellable) {
		// Text boxes get the subclass; every other member gets a plain pane.
		if (child instanceof VisualTextBox) {
			return new VisualScrollPaneTextBox((VisualTextBox) child, showHorizontal, showVertical, cancellable);
		}
		return new VisualScrollPane(child, showHorizontal, showVertical, cancellable);
	}

	public VisualScrollPane(VisualMember child, boolean showHorizontal, boolean showVertical, Cancellable cancellable) {
		// A cancelled operation stops here, before any state is built.
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		Rectangle2D r = child.getBounds();
		// The pane starts exactly over the child, so with no bars the viewport matches the child's
		// own bounds before layoutChild runs.
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		setValue(HORIZONTAL_KEY, Boolean.valueOf(showHorizontal));
		setValue(VERTICAL_KEY, Boolean.valueOf(showVertical));
		add(child);
		layoutChild();
	}

	public VisualScrollPane(VisualScrollPane other) {
		assign(other);
	}

	/** Reads a pane and its child from the element the reader stands on. */
	public static VisualScrollPane read(StaxDocumentReader docReader, Hashtable resources, FeedbackMonitor pm) {
		Hashtable properties = new Hashtable();
		Long id = null;
		XMLEvent event = docReader.currentEvent();
		if (event.isStartElement()) {
			// The id is parsed with Long.decode, so decimal, 0x hex and leading-zero octal forms
			// are accepted. An id given here wins over one found among the keys in build.
			String cid = XMLUtils.getAttribute(event, "id", null);
			if (cid != null) id = Long.decode(cid);
			DocumentNode.loadKeys(docReader, resources, properties);
		}
		VisualMember child = null;
		try {
			// Only the first child element becomes the member. The scan ends at the first end tag
			// named child, so the reader is left just past it.
			while (docReader.hasNext()) {
				event = docReader.nextEvent();
				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("child")) {
					if (child == null) child = VisualMember.createVisualMember(docReader, resources, pm);
				} else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("child")) {
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException("A scroll pane could not be read.", e);
		}
		return build(child, properties, id);
	}

	public static VisualScrollPane read(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		Hashtable properties = new Hashtable();
		DocumentNode.loadKeys(tag, resources, properties);
		VisualMember child = null;
		// The loop stops once a child is found, so only the first tag named child, in any case, is
		// used.
		for (int a = 0; a < tag.getTagCount() && child == null; a++) {
			XMLTag t = tag.getTag(a);
			if (t.getName().equalsIgnoreCase("child")) {
				child = VisualMember.createVisualMember(t, resources, pm);
			}
		}
		return build(child, properties, null);
	}

	private static VisualScrollPane build(VisualMember child, Hashtable properties, Long id) {
		// A pane cannot exist without its child, so a file lacking one fails here.
		if (child == null) {
			throw new IllegalArgumentException("A scroll pane was saved without its child.");
		}
		// The pane is made with both bars off. The saved keys, copied in next, bring back the
		// stored bar flags, bounds and position.
		VisualScrollPane pane = create(child, false, false, null);
		if (id == null) id = (Long) properties.get(ID_KEY);
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			pane.setValue(key, properties.get(key), true);
		}
		if (id != null) pane.setID(id.longValue());
		// The pane's lock is lifted only for this layout, so the child is fitted to the saved
		// viewport; the lock is then put back.
		boolean locked = pane.isLocked();
		pane.setLocked(false);
		pane.layoutChild();
		pane.setLocked(locked);
		return pane;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	public String getXMLObjectType() {
		return "scroll";
	}

	public DocumentNode cloneNode() {
		return new VisualScrollPane(this);
	}

	public void assign(Object obj) {
		assignMember((VisualMember) obj, true);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	// PRAGMA MARK: viewport

	/** The room the scroll bars take. */
	public Insets getInsets() {
		// Insets are top, left, bottom, right: a horizontal bar takes the bottom and a vertical
		// one the right, each 12 units. Example: bounds of 100 by 50 with both bars leave a
		// viewport of 88 by 38.
		return new Insets(0, 0, isHorizontalScrollBarVisible() ? SCROLL_BAR_SIZE : 0,
				isVerticalScrollBarVisible() ? SCROLL_BAR_SIZE : 0);
	}

	/** The pane's bounds less the scroll bars, untransformed. */
	public Rectangle2D getViewport() {
		Rectangle2D r = getUntransformedBounds();
		Insets i = getInsets();
		// Width and height never drop below 1, even when the bars take all the room.
		return new Rectangle2D.Double(r.getX() + i.left, r.getY() + i.top, Math.max(1, r.getWidth() - i.left - i.right),
				Math.max(1, r.getHeight() - i.top - i.bottom));
	}

	/** How far the child is scrolled. */
	public Point2D getPosition() {
		Point2D p = (Point2D) getValue(POSITION_KEY);
		// A copy is returned, so changing the point does not scroll the pane. With no stored value
		// the position is the top left.
		return p == null ? new Point2D.Double() : (Point2D) p.clone();
	}

	public void setPosition(Point2D p) {
		Rectangle2D content = getContentBounds();
		Rectangle2D view = getViewport();
		// The upper limit is the child's size less the viewport's. The max with 0 comes last, so a
		// child smaller than the viewport pins the position to 0. Example: content 200 high in a
		// 38-high viewport allows y from 0 to 162.
		double x = Math.max(0, Math.min(p.getX(), content.getWidth() - view.getWidth()));
		double y = Math.max(0, Math.min(p.getY(), content.getHeight() - view.getHeight()));
		setValue(POSITION_KEY, new Point2D.Double(x, y), true);
		setDirty(true);
	}

	private Rectangle2D getContentBounds() {
		// With no child the content is the viewport itself, which leaves no room to scroll.
		if (getChildCount() == 0) return getViewport();
		return ((VisualMember) getChildAt(0)).getBounds();
	}

	/** Scrolls as little as needed to show r, given in the child's coordinates. */
	public void scrollTo(Rectangle2D r) {
		Rectangle2D view = getViewport();
		Point2D p = getPosition();
		double x = p.getX(), y = p.getY();
		// The rectangle is made relative to the viewport origin so it can be compared with the
		// scroll position.
		double left = r.getX() - view.getX(), top = r.getY() - view.getY();
		// Each axis moves only when r lies outside the visible span. If r starts before the span,
		// the span moves to its start; if r ends after it, the span moves so both ends meet.
		// Example: a viewport 38 high at position 0 and r from 50 to 60 gives y 22.
		if (left < x) x = left;
		else if (left + r.getWidth() > x + view.getWidth()) x = left + r.getWidth() - view.getWidth();
		if (top < y) y = top;
		else if (top + r.getHeight() > y + view.getHeight()) y = top + r.getHeight() - view.getHeight();
		setPosition(new Point2D.Double(x, y));
	}

	/** Lays the child out to the viewport. */
	protected void layoutChild() {
		if (getChildCount() == 0) return;
		VisualMember child = (VisualMember) getChildAt(0);
		// The child's lock is lifted only for the resize, or a locked child would keep its old
		// size. The position is then clamped again, because the content or viewport size may have
		// changed.
		boolean locked = child.isLocked();
		child.setLocked(false);
		child.resizeToScrollingPane(getViewport());
		child.setLocked(locked);
		setPosition(getPosition());
	}

	public boolean isVerticalScrollBarVisible() {
		return getBooleanValue(VERTICAL_KEY, false, false);
	}

	public void setVerticalScrollBarVisible(boolean b) {
		setValue(VERTICAL_KEY, Boolean.valueOf(b));
		layoutChild();
	}

	public boolean isHorizontalScrollBarVisible() {
		return getBooleanValue(HORIZONTAL_KEY, false, false);
	}

	public void setHorizontalScrollBarVisible(boolean b) {
		setValue(HORIZONTAL_KEY, Boolean.valueOf(b));
		layoutChild();
	}

	/** Whether the child can grow taller than the pane, so that a vertical bar is of use. */
	public boolean isVerticalScrollBarCapable() {
		if (getChildCount() == 0) return false;
		DocumentNode c = getChildAt(0);
		// Only these three child types count; any other child reports false even when it is larger
		// than the pane.
		return c instanceof VisualTextBox || c instanceof VisualHTMLTextBox || c instanceof VisualNetcastChannel;
	}

	// PRAGMA MARK: fills

	public Color getBackgroundFill() {
		return (Color) getValue(BACKGROUND_KEY);
	}

	public void setBackgroundFill(Color c) {
		setValue(BACKGROUND_KEY, c);
		setDirty(true);
	}

	public boolean isBackgroundFillActive() {
		// An active flag with no colour set still counts as inactive.
		return getBooleanValue(BACKGROUND_ACTIVE_KEY, false, false) && getBackgroundFill() != null;
	}

	public void setBackgroundFillActive(boolean b) {
		setValue(BACKGROUND_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	public Stroke getStroke() {
		Stroke s = (Stroke) getValue(STROKE_KEY);
		// With no stroke stored, a new one-unit BasicStroke is made on each call.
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

	public boolean isStrokeActive() {
		return getBooleanValue(STROKE_ACTIVE_KEY, false, false);
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	public Shape getStrokedShape() {
		return getStroke().createStrokedShape(getUntransformedBounds());
	}

	// PRAGMA MARK: geometry

	public Rectangle2D getUntransformedBounds() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		return r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
	}

	public void setUntransformedBounds(Rectangle2D r) {
		// A locked pane ignores new bounds. Otherwise the child is laid out again to the new
		// viewport.
		if (isLocked()) return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		layoutChild();
		setDirty(true);
	}

	public Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedOutline(includeStroke, null);
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) dest = new GeneralPath();
		else dest.reset();
		Rectangle2D r = getUntransformedBounds();
		dest.append(r, false);
		// The stroke's outline is added only when it is both asked for and active.
		if (includeStroke && isStrokeActive()) {
			dest.append(getStroke().createStrokedShape(r), false);
		}
		return dest;
	}

	public void translateMember(double dx, double dy) {
		if (isLocked()) return;
		Rectangle2D r = getUntransformedBounds();
		// The bounds and the child move by the same amount, so the child keeps its place under the
		// viewport and the scroll position stays as it was.
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
		for (int i = 0; i < getChildCount(); i++) {
			((VisualMember) getChildAt(i)).translate(dx, dy);
		}
	}

	// PRAGMA MARK: painting

	public void paintMember(float tick, Graphics2D g) {
		if (isBackgroundFillActive()) {
			g.setColor(getBackgroundFill());
			g.fill(getUntransformedBounds());
		}
	}

	/** The child, clipped to the viewport and scrolled, then the scroll bars and the border. */
	protected void paintMemberChildren(float tick, Graphics g1, boolean previewMode) {
		Rectangle2D view = getViewport();
		Point2D p = getPosition();
		if (getChildCount() > 0) {
			// The child is painted on a copy of the graphics, so the clip and the shift by the
			// scroll position do not reach the bars and border drawn afterwards.
			Graphics2D g = (Graphics2D) g1.create();
			g.clip(view);
			g.translate(-p.getX(), -p.getY());
			((VisualMember) getChildAt(0)).paint(tick, g, false, true, previewMode);
			g.dispose();
		}
		Graphics2D g = (Graphics2D) g1.create();
		Rectangle2D r = getUntransformedBounds();
		Rectangle2D content = getContentBounds();
		g.setStroke(new BasicStroke(1));
		if (isVerticalScrollBarVisible()) {
			// The vertical track runs down the viewport's right edge for the viewport's height,
			// and the horizontal one runs along the bottom for its width. Neither covers the
			// corner square when both are shown.
			Rectangle2D track = new Rectangle2D.Double(view.getMaxX(), r.getY(), SCROLL_BAR_SIZE, view.getHeight());
			paintBar(g, track, p.getY(), view.getHeight(), content.getHeight(), true);
		}
		if (isHorizontalScrollBarVisible()) {
			Rectangle2D track = new Rectangle2D.Double(r.getX(), view.getMaxY(), view.getWidth(), SCROLL_BAR_SIZE);
			paintBar(g, track, p.getX(), view.getWidth(), content.getWidth(), false);
		}
		if (isStrokeActive()) {
			g.setStroke(getStroke());
			g.setPaint(getStrokePaint());
			g.draw(r);
		}
		g.dispose();
	}

	private static void paintBar(Graphics2D g, Rectangle2D track, double position, double visible, double total,
			boolean vertical) {
		g.setColor(new Color(235, 235, 235));
		g.fill(track);
		g.setColor(Color.gray);
		g.draw(track);
		double length = vertical ? track.getHeight() : track.getWidth();
		// The thumb's length is the visible share of the track, or the whole track when everything
		// fits. Its start is the scrolled share. Example: a track of 38, content of 200 and
		// position 162 give a thumb about 7.2 long, starting at about 30.8 and ending at the
		// track's end.
		double extent = total <= visible || total <= 0 ? length : length * visible / total;
		double start = total <= 0 ? 0 : length * position / total;
		Rectangle2D thumb = vertical
				? new Rectangle2D.Double(track.getX() + 2, track.getY() + start, track.getWidth() - 4, extent)
				: new Rectangle2D.Double(track.getX() + start, track.getY() + 2, extent, track.getHeight() - 4);
		g.setColor(new Color(170, 170, 170));
		g.fill(thumb);
	}
}
