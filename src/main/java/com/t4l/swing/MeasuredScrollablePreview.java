/*
 * Lays out a content panel with a horizontal ruler above it, a vertical ruler to its left, a
 * corner cell where they meet, and the two scroll bars, all in one grid. The rulers draw ticks and
 * labels in the chosen units, a highlight band, a gray line that follows the mouse, and knobs for
 * the guides. A press on a ruler selects the nearest guide or creates one, and a drag moves it. A
 * release outside the ruler removes it. Each change is a SetGuideAction run through the abstract
 * action manager, and actions that carry the same press-time key can be merged into one undoable
 * step. The horizontal ruler edits vertical guides (x positions) and the vertical ruler edits
 * horizontal guides (y positions). Ruler.selectedGuide and Ruler.disableGuide are read by
 * paintGuides, so a guide dragged off its ruler disappears from the content.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.math.Fraction;
import com.t4l.math.UnitConversion;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A preview that shows rulers with units of measure and provides some support for
 * moving Guides on a Guides object.
 */
public abstract class MeasuredScrollablePreview extends ScrollablePreview
{
	/**
	 * The knob images drawn on the rulers to mark the guide positions.
	 */
	private static BufferedImage verticalKnob;	
	/**
	 * Drawn on the horizontal ruler for each vertical guide; verticalKnob is drawn on the vertical
	 * ruler for each horizontal guide.
	 */
	private static BufferedImage horizontalKnob;	
	/**
	 * Paints the knob of the guide being dragged at 70% opacity over what is already drawn.
	 */
	private static AlphaComposite draggingImageComposite =
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
	
	/**
	 * Multiplies the knob image's pixel size when it is drawn; the static block sets it to 0.5, so
	 * knobs appear at half their image size.
	 */
	private static float knobScale = 1f;
	
	static
	{
		knobScale = 0.5f;
		// Chooses the Aqua-style knob images when OSTricks reports a Mac, and the plain images
		// otherwise.
		if (OSTricks.usingMac)
		{
			horizontalKnob = Tech4Learning.getImage("swing/resources/aquaHorizontalGuide.png");
			verticalKnob = Tech4Learning.getImage("swing/resources/aquaVerticalGuide.png");
		}
		else
		{
			horizontalKnob = Tech4Learning.getImage("swing/resources/horizontalGuide.png");
			verticalKnob = Tech4Learning.getImage("swing/resources/verticalGuide.png");
		}
	}


	public static final String RULER_HIGHLIGHT_BOUNDS_PROPERTY = "rulers highlight bounds property";
	final public static String RULERS_VISIBLE_PROPERTY = "rulers visible property";
	final public static String HORIZONTAL_RULER_VISIBLE_PROPERTY = "horizontal ruler visible property";
	final public static String VERTICAL_RULER_VISIBLE_PROPERTY = "vertical ruler visible property";
	/**
	 * The ruler along the top edge; it edits and shows the vertical guides, while vRuler handles
	 * the horizontal guides.
	 */
	Ruler hRuler;
	Ruler vRuler;
	final public static String CORNER_COLOR_PROPERTY = "corner color property";
	/**
	 * Holds value of property cornerColor.
	 */
	Color topLeftCornerColor = Color.WHITE;
	/**
	 * Fills the top-left grid cell where the two rulers meet; the visibility setters show it only
	 * while both rulers are visible.
	 */
	JPanel corner;
	/**
	 * Preferred and minimum thickness in pixels of each ruler. It is read in the instance
	 * initializer, so a change affects only previews built afterwards.
	 */
	public static int RULER_MINIMUM_SIZE = 20;
	public static final String RULER_UNITS_PROPERTY = "ruler units property";
	/**
	 * Holds value of property rulerUnits.
	 */
	int rulerUnits = 1;
	/**
	 * Holds value of property rulerHighlightBounds.
	 */
	Rectangle rulerHighlightBounds;
	
	
	/**
	 * The two rulers and corner are constructed at the same time.
	 */
	{
		// Instance initializers run before the constructor body, so both rulers and the corner
		// already exist when the constructor adds them to the grid. Each Ruler constructor has
		// already registered its listeners by then.
		hRuler = new Ruler(RULER_MINIMUM_SIZE, SwingConstants.HORIZONTAL);
		vRuler = new Ruler(RULER_MINIMUM_SIZE, SwingConstants.VERTICAL);
		// The corner draws a gray line along its top and left edges when includeRulerLineBorders
		// is set, matching the border lines the rulers draw.
		corner = new JPanel()
		{
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				if (includeRulerLineBorders)
				{
					g.setColor(Color.GRAY);
					g.drawLine(0,0,getWidth()-1,0);
					g.drawLine(0,0,0,getHeight()-1);
				}
			};
		};
	}

	/**
	 * Holds value of property guides.
	 */
	private Guides guides;
	
	/**
	 * Sets the Guides object that this preview displays.
	 */
	public void setGuides(Guides g)
	{
		// Only repaints; no property change is fired for a new Guides object.
		guides = g;
		repaint();
	}

	/**
	 * Returns the Guides object that is associated with this preview.
	 */
	final public Guides getGuides()
	{
		return guides;
	}

	/**
	 * The action that clears the guides in the preview.  The document guides are
	 *	cleared.
	 */
	class ClearGuidesAction extends Action
	{
		/**
		 * Snapshot taken when the action is built, so undo restores the guides as they were at
		 * construction, not as they were when doWork ran.
		 */
		Guides oldCopy;
		Guides guides;
		public ClearGuidesAction (Guides g)
			throws LockedException
		{
			super (null, new DocumentNode [0], null);
			oldCopy = (Guides) g.clone();
			guides = g;
		}
		
		/**
		 * Returning false keeps a clear from ever being merged with the action before it, so it
		 * always undoes on its own.
		 */
		public boolean concatenateAfter (Action other)
		{
			return false;
		}

		/**
		 * Clears all of the guide locations.
		 */
		public void doWork ()
		{
			guides.clear ();
			repaint ();
		}
		
		/**
		 * Restores the previous set of guide locations.
		 */
		public void undoWork()
		{
			guides.assign(oldCopy);
			repaint ();
		}
	}

	/**
	 * Wraps the clear in an action so it can be undone. A LockedException thrown while building or
	 * performing it is swallowed, so a locked document just leaves the guides as they are.
	 */
	public void clearGuides ()
	{
		try
		{
			ClearGuidesAction action =
				new ClearGuidesAction(guides);
			getActionManager ().perform (action);
		}
		catch (LockedException ex)
		{}
	}

	/**
	 * Sets the top left corner color property.
	 * @param c New value of property cornerColor.
	 * @return <code>true</code> if the value was changed.
	 */
	public boolean setTopLeftCornerColor(Color c)
	{
		// A null color is rejected. An equal color returns false without touching the corner or
		// firing an event.
		if (c == null)
			throw new NullPointerException("the color provided was null");
		if (c.equals(this.topLeftCornerColor))
			return false;
		
		Color oldColor = topLeftCornerColor;
		topLeftCornerColor = c;
		// The corner's background is updated at once, so the new color shows without waiting for a
		// property listener.
		corner.setBackground(c);
		firePropertyListeners(CORNER_COLOR_PROPERTY, oldColor, c);
		return true;
	}

	/**
	 * Get the ruler units.  This value is the value in
	 *	{@link UnitConversion}
	 */
	public int getRulerUnits ()
	{
		return rulerUnits;
	}

	/**
	 * Sets the ruler units.  This value is the value in
	 *	{@link UnitConversion}
	 * @return <code>true</code> if the value was changed.
	 */
	public boolean setRulerUnits(int newUnits)
	{
		// Validation runs before the equality test, so an unsupported code throws even when it
		// equals the current units.
		if (!UnitConversion.isUnitSupported(newUnits))
			throw new IllegalArgumentException("Unrecognized ruler units: \""
				+ newUnits + "\".  The units should be supported by "
				+ UnitConversion.class.getName() + ".");
		Integer oldMode = new Integer(rulerUnits);
		if (rulerUnits == newUnits)
			return false;
			
		rulerUnits = newUnits;
		// Both rulers repaint. Their paint cache key includes the units, so the tick spacing is
		// recalculated on that paint.
		firePropertyListeners(RULER_UNITS_PROPERTY, oldMode, new Integer(newUnits));
		hRuler.repaint();
		vRuler.repaint();
		return true;
	}

	/**
	 * The resolution (dpi) used to convert the ruler units.
	 */
	double resolution;
	public final static String RULER_RESOLUTION_PROPERTY = "ruler resolution";

	/**
	 * Dots per inch used by UnitConversion to turn ruler units into drawing coordinates. The test
	 * is exact double equality. The field starts at 0 until the constructor sets 72.
	 */
	public boolean setResolution (double newResolution)
	{
		if (resolution == newResolution)
			return false;
			
		double oldResolution = resolution;
		resolution = newResolution;
		firePropertyListeners(RULER_RESOLUTION_PROPERTY, 
			new Double(oldResolution),
			new Double(newResolution));
		// Both rulers repaint, and since the resolution is part of their cache key they recompute
		// their tick spacing.
		hRuler.repaint();
		vRuler.repaint();
		return true;
	}
	
	public double getResolution ()
	{
		return resolution;
	}

	/**
	 * Fires HORIZONTAL_RULER_VISIBLE_PROPERTY only on a real change, then shows the corner only if
	 * both rulers end up visible.
	 */
	public boolean setHorizontalRulerVisible(boolean b)
	{
		if (hRuler.isVisible() == b)
			return false;
		hRuler.setVisible(b);
		if (b)
			firePropertyListeners(HORIZONTAL_RULER_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		else
			firePropertyListeners(HORIZONTAL_RULER_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
		corner.setVisible(hRuler.isVisible() && vRuler.isVisible());
		return true;
	}

	public boolean areRulersVisible ()
	{
		// True only when both rulers are showing; one ruler alone counts as rulers not visible.
		return hRuler.isVisible() && vRuler.isVisible();
	}

	// property includeRulerLineBorders
	final public static String INCLUDE_RULER_LINE_BORDERS_KEY = 
		"include ruler line borders key";
	protected boolean includeRulerLineBorders;
	public boolean isIncludingRulerLineBorders()
	{
		return includeRulerLineBorders;
	}
	/**
	 * Unlike the other setters this one fires through firePropertyChange and asks nothing to
	 * repaint. The new value shows the next time the rulers or corner paint.
	 */
	public boolean setIncludeRulerLineBorders(boolean b)
	{
		if (b == includeRulerLineBorders)
			return false;
		includeRulerLineBorders = b;
		if (b)
			firePropertyChange(INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.FALSE, Boolean.TRUE);
		else
			firePropertyChange(INCLUDE_RULER_LINE_BORDERS_KEY, Boolean.TRUE, Boolean.FALSE);
		return true;
	}

	/**
	 * Mirrors setHorizontalRulerVisible for the vertical ruler, including the corner rule.
	 */
	public boolean setVerticalRulerVisible(boolean b)
	{
		if (vRuler.isVisible() == b)
			return false;
		vRuler.setVisible(b);
		if (b)
			firePropertyListeners(VERTICAL_RULER_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		else
			firePropertyListeners(VERTICAL_RULER_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
		corner.setVisible(hRuler.isVisible() && vRuler.isVisible());
		return true;
	}
	
	/**
	 * Paints the guides as blue lines across the preview.
	 */
	public void paintGuides (Graphics2D g, AffineTransform screenTransform,
		AffineTransform abstractTransform)
	{
		paintGuides(g, Color.blue, screenTransform, abstractTransform);
	}
	
	/**
	 * Paints the guides as lines across the preview with the given paint.
	 *	A guide that is being dragged off its ruler is skipped.
	 */
	public void paintGuides (Graphics2D g,  Paint guidePaint, 
		AffineTransform screenTransform,
		AffineTransform abstractTransform)
	{
		// Callers must only paint guides after setGuides has supplied an object; null guides
		// throw. Guides that are switched off draw nothing.
		Guides guides = getGuides ();
		if (guides == null)
			throw new RuntimeException(
				"Illegal request to paint the guides when getGuides() returns null.");
		if (!guides.areVisible())
			return;		
		g.setPaint (guidePaint);
		AffineTransform old = g.getTransform();
		// Lines are drawn in screenTransform's space, and the caller's transform is put back at
		// the end.
		g.setTransform(screenTransform);
		
		Point2D p = new Point2D.Double();
		
		int w = getWidth(), h = getHeight();

		double [] values = guides.getHorizontalGuides ();

		g.setStroke (new BasicStroke());
		for (int i = 0; i < values.length; i++)
		{
			// vRuler owns horizontal guides. While its selected guide is being dragged out of the
			// ruler the line is skipped, so the user sees the guide vanish before the release
			// removes it.
			if (i == vRuler.selectedGuide && vRuler.disableGuide)
				continue;
			// Both coordinates get the same value so one transform serves either axis; only y is
			// used here and only x in the vertical loop below.
			p.setLocation (values[i], values[i]);
			p = transformToScreen (p);
			// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values,
			// e.g. 40.6 becomes 41 and 40.4 becomes 40.
			int t = (int) (p.getY() + .5);
			g.drawLine (0, t, w, t);
		}
		
		values = guides.getVerticalGuides ();

		for (int i = 0; i < values.length; i++)
		{
			if (i == hRuler.selectedGuide && hRuler.disableGuide)
				continue;
			p.setLocation (values[i], values[i]);
			p = transformToScreen (p);
			int t = (int) (p.getX() + .5);
			g.drawLine (t, 0, t, h);
		}
		
		g.setTransform(old);
	}

	/**
	 * Shows or hides both rulers.
	 * @return <code>true</code> if the value was changed.
	 */
	public boolean setRulersVisible(boolean b)
	{
		// Turning off hides both rulers if either is showing; turning on shows both if either is
		// hidden. Each sub-setter fires its own event before RULERS_VISIBLE_PROPERTY fires.
		if (!b && (hRuler.isVisible() || vRuler.isVisible()))
		{
			setHorizontalRulerVisible(false);
			setVerticalRulerVisible(false);
			firePropertyListeners(RULERS_VISIBLE_PROPERTY, Boolean.TRUE, Boolean.FALSE);
			return true;
		}
		else if (b && (!hRuler.isVisible() || !vRuler.isVisible()))
		{
			setHorizontalRulerVisible(true);
			setVerticalRulerVisible(true);
			firePropertyListeners(RULERS_VISIBLE_PROPERTY, Boolean.FALSE, Boolean.TRUE);
			return true;
		}
		return false;
	}

	/**
	 * Setter for property rulerHighlightBounds.
	 * @param r New value of property rulerHighlightBounds.
	 */
	public void setRulerHighlightBounds(Rectangle r)
	{
		// A copy is stored, so later changes to the caller's rectangle don't move the highlight.
		// The rulers listen for this property name and repaint when they see it.
		Rectangle oldValue = rulerHighlightBounds;
		rulerHighlightBounds = 
			r == null ? null : (Rectangle) r.clone();
		firePropertyListeners(RULER_HIGHLIGHT_BOUNDS_PROPERTY, oldValue, 
			rulerHighlightBounds);
	}

	protected BasicStroke dottedStroke =
		new BasicStroke (1, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 10, new float [] {0,1}, 0);
	/**
	 * Reused by the two sliver-repaint methods so each guide move doesn't allocate a new rectangle
	 * and point.
	 */
	Rectangle scratchRectangle = new Rectangle ();
	Point2D scratchPoint = new Point2D.Float ();

	/**
	 * Maps a horizontal guide's document y through calculateTransform and repaints a 3-pixel strip
	 * starting one pixel above it. For example, a guide at screen y 40.7 repaints rows 39 to 41
	 * across the content panel, then the same rows across vRuler's width.
	 */
	private void repaintHorizontalSliver (float y)
	{
		AffineTransform t = calculateTransform ();
		scratchPoint.setLocation (y, y);
		t.transform (scratchPoint, scratchPoint);
		scratchRectangle.y = (int) (scratchPoint.getY() - 1);
		scratchRectangle.x = 0;
		scratchRectangle.height = 3;
		scratchRectangle.width= getContentPanel().getWidth();
		getContentPanel().repaint (scratchRectangle);
		
		scratchRectangle.width= vRuler.getWidth();
		vRuler.repaint (scratchRectangle);
	}

	/**
	 * Same idea for a vertical guide: a screen x of 120.2 gives a 3-pixel-wide strip at columns
	 * 119 to 121 over the full content height. The rectangle is cloned before each repaint call.
	 */
	private void repaintVerticalSliver (float x)
	{
		AffineTransform t = calculateTransform ();
		scratchPoint.setLocation (x, x);
		t.transform (scratchPoint, scratchPoint);
		scratchRectangle.x = (int) (scratchPoint.getX() - 1);
		scratchRectangle.y = 0;
		scratchRectangle.width = 3;
		scratchRectangle.height = getContentPanel().getHeight();
		getContentPanel().repaint ((Rectangle)scratchRectangle.clone());
		
		scratchRectangle.height= vRuler.getHeight();
		vRuler.repaint ((Rectangle)scratchRectangle.clone());
	}
	
	/**
	 * The action that sets the guide.  The document guides are updated when 
	 *	this action is applied.
	 */
	class SetGuideAction extends Action
	{
		Guides guides;
		int guideIndex;
		boolean horizontal;
		float newValue;
		// The guides before this guide was removed; null until a removal stores them.
		double [] oldGuides = null;
		/**
		 * The guide's value before the first doWork. It is only set while still null, so a redo
		 * never replaces it with a value this action itself wrote.
		 */
		Float oldValue;
		/**
		 * The press timestamp shared by every action of one mouse gesture; concatenateAfter only
		 * merges actions whose keys are equal.
		 */
		Object eventKey;
		/**
		 * True when guideIndex was at or past the guide count at construction, meaning this action
		 * appends the guide rather than moving an existing one.
		 */
		boolean addedThisGuide = false;
		boolean removedThisGuide = false;
		
		/**
		 * Builds an action that removes the guide at guideIndex. newValue stays at its default of
		 * 0, and doWork writes that into the slot just before removing it.
		 */
		public SetGuideAction (Guides g, int guideIndex, boolean horizontal,
			Object eventKey)
			throws LockedException
		{
			super (null, new DocumentNode [0], null);
			this.eventKey = eventKey;
			this.guideIndex = guideIndex;
			guides = g;
			this.horizontal = horizontal;
			removedThisGuide = true;
		}
		
		/**
		 * Builds a move or add. For example, with 3 vertical guides an index of 3 marks the action
		 * as adding a fourth, while an index of 1 moves an existing guide.
		 */
		public SetGuideAction (Guides g, int guideIndex, float newValue, boolean horizontal,
			Object eventKey)
			throws LockedException
		{
			super (null, new DocumentNode [0], null);
			this.eventKey = eventKey;
			this.guideIndex = guideIndex;
			guides = g;
			this.horizontal = horizontal;
			this.newValue = newValue;
			if (horizontal)
				addedThisGuide = guideIndex >= guides.getHorizontalGuideCount();
			else
				addedThisGuide = guideIndex >= guides.getVerticalGuideCount();
		}
	
		/**
		 * Sets the guide location.  If the guide doesn't exist it is created.
		 */
		public void doWork ()
		{
			if (horizontal)
			{
				// The count check appends only when the guide is actually absent. A redo after an
				// undo that removed it adds it again, and a repeated doWork does not add a
				// duplicate.
				if (addedThisGuide && guideIndex >= guides.getHorizontalGuideCount())
					guides.addHorizontalGuide(newValue);
				if (oldValue == null)
					oldValue = new Float ((float)guides.getHorizontalGuide(guideIndex));
				// The value being replaced, kept so its old strip can be repainted along with the
				// new one.
				float prevValue = (float) guides.getHorizontalGuide(guideIndex);
				guides.setHorizontalGuide (guideIndex, newValue);
				if (removedThisGuide)
				{
					// The snapshot is taken after newValue was written, so it holds newValue at
					// guideIndex. undoWork then overwrites that slot with oldValue.
					if (oldGuides == null)
						oldGuides = guides.getHorizontalGuides ();
					guides.removeHorizontalGuide (guideIndex);
				}
				// Repaints the old and new strips, then the whole vertical ruler, which draws the
				// knobs for horizontal guides.
				repaintHorizontalSliver (prevValue);
				repaintHorizontalSliver (newValue);
				vRuler.repaint ();
			}
			else
			{
				if (addedThisGuide && guideIndex >= guides.getVerticalGuideCount())
					guides.addVerticalGuide(newValue);
				if (oldValue == null)
					oldValue = new Float ((float)guides.getVerticalGuide(guideIndex));
				float prevValue = (float) guides.getVerticalGuide(guideIndex);
				guides.setVerticalGuide (guideIndex, newValue);
				if (removedThisGuide)
				{
					if (oldGuides == null)
						oldGuides = guides.getVerticalGuides ();
					guides.removeVerticalGuide (guideIndex);
				}
				repaintVerticalSliver (prevValue);
				repaintVerticalSliver (newValue);
				hRuler.repaint ();
			}
		}
		
		/**
		 * Restores the guide to its previous location.
		 */
		public void undoWork()
		{
			if (horizontal)
			{
				// Order matters. The saved array is restored first so guideIndex exists again,
				// then the original value is written, and only then is an added guide removed. For
				// a gesture that created a guide, dragged it and dropped it off the ruler, the
				// merged action has both flags set. Undo restores the array, resets the slot, then
				// removes the guide, leaving the guides as they were before the press.
				if (removedThisGuide)
				{
					if (oldGuides != null)
						guides.setHorizontalGuides(oldGuides);
					repaint ();
				}
				float prevValue = (float) guides.getHorizontalGuide(guideIndex);
				guides.setHorizontalGuide (guideIndex, oldValue.floatValue ());
				if (addedThisGuide)
					guides.removeHorizontalGuide (guideIndex);
				repaintHorizontalSliver (prevValue);
				repaintHorizontalSliver (oldValue);
				vRuler.repaint ();
			}
			else
			{
				// Vertical counterpart of the restore, reset and remove sequence above.
				if (removedThisGuide)
				{
					if (oldGuides != null)
						guides.setVerticalGuides(oldGuides);
					repaint ();
				}
				float prevValue = (float) guides.getVerticalGuide(guideIndex);
				guides.setVerticalGuide (guideIndex, oldValue.floatValue ());
				if (addedThisGuide)
					guides.removeVerticalGuide (guideIndex);
				repaintVerticalSliver (prevValue);
				repaintVerticalSliver (oldValue);
				hRuler.repaint ();
			}
		}
		
		/**
		 * Merges this action with a previous one for the same guide and the same
		 * mouse gesture, keeping the previous action's original value.
		 * @return true if the actions were merged.
		 */
		public boolean concatenateAfter (Action a)
		{
			// The preceding action must be a SetGuideAction for the cast. A missing key on either
			// side, a different key, guide, direction or Guides object means no merge.
			SetGuideAction other = (SetGuideAction) a;
			if (other.eventKey == null || eventKey == null)
				return false;
			if (!(other.eventKey.equals (eventKey)))
				return false;
			if (!(other.horizontal == horizontal && other.guideIndex ==
				guideIndex && other.guides == guides))
				return false;
			// Taking the earlier action's original value means undoing the merged action returns
			// the guide to where it was before the gesture began.
			this.oldValue = other.oldValue;
			// Flags are ORed so a merged action still knows the gesture created or removed the
			// guide, and undoWork can reverse that.
			addedThisGuide = addedThisGuide || other.addedThisGuide;
			removedThisGuide = removedThisGuide || other.removedThisGuide;
			if (other.oldGuides != null)
				oldGuides = other.oldGuides;
			return true;
		}
	}
	
	/**
	 * One ruler strip. direction is SwingConstants.HORIZONTAL or VERTICAL and decides which axis
	 * it measures and which guide list it edits.
	 */
	class Ruler extends JPanel implements SwingConstants
	{
		/**
		 * Creates the text boxes for the tick labels.
		 */
		SimpleTextBoxFactory textBoxFactory =
			new SimpleTextBoxFactory ("Default", 11, Color.black, true, true);
		int direction;

		/**
		 * The listener fields are declared further down, but field initializers run before this
		 * body, so they are already set when registered here.
		 */
		public Ruler (int minimumSize, int direction)
		{
			setPreferredSize (new Dimension (minimumSize, minimumSize));
			setMinimumSize (new Dimension (minimumSize, minimumSize));
			this.direction = direction;
			
			// The same mouse listener also hears the content panel, so the ruler's position line
			// follows the mouse over the content. The handlers check e.getSource() and only select
			// or drag guides for events from the ruler itself.
			getContentPanel().addMouseListener (mouseInputListener);
			getContentPanel().addMouseMotionListener (mouseInputListener);
		
			addMouseListener (mouseInputListener);
			addMouseMotionListener (mouseInputListener);
			MeasuredScrollablePreview.this.addPropertyChangeListener (propertyChangeListener);
		}
		
		// An index (into the horizontal or vertical guides) for the selected guide
		int selectedGuide = -1;
		/**
		 * True while the dragged guide is outside the ruler's allowed area; paintGuides then skips
		 * that guide. It has no effect while selectedGuide is -1.
		 */
		protected boolean disableGuide = true;
		/**
		 * Last mouse point, in the event source's coordinates; null after the mouse exits, which
		 * hides the position line.
		 */
		Point mouseLoc;
	
		/**
		 * The start mouse click point.
		 */
		Point clickLoc;
		
		// Handles the mouse movements that create, move and remove guides.
		MouseInputListener mouseInputListener = new MouseInputAdapter ()
		{
			/**
			 * If the mouse has moved, then repaint the strip where the line
			 *	indicating the mouse position is drawn.
			 */
			public void mouseMoved (MouseEvent e)
			{
				// Repaints the 2-pixel strip of the old line, then the strip of the new one. For
				// example, on the horizontal ruler, a move from x 100 to x 104 repaints columns 99
				// to 100 and then 103 to 104. The first move only paints the new strip.
				if (!isVisible())
					return;

				Rectangle r = null;
				Point p = e.getPoint();
				if (mouseLoc == null)
					mouseLoc = p;
				else
				{
					if (mouseLoc.x != p.x || mouseLoc.y != p.y)
					{
						if (direction == SwingConstants.HORIZONTAL)
							r = new Rectangle (mouseLoc.x-1, 0, 2, getHeight());
						else
							r = new Rectangle (0, mouseLoc.y-1, getWidth(), 2);
						mouseLoc = p;
					}
				}
				
				if (r != null)
					repaint (r);
					
				if (direction == SwingConstants.HORIZONTAL)
					r = new Rectangle (mouseLoc.x-1, 0, 2, getHeight());
				else
					r = new Rectangle (0, mouseLoc.y-1, getWidth(), 2);
				repaint (r);
			}
			
			// Set on each press to the press time, so every action built during that gesture
			// carries the same key.
			Object eventKey = null;
			public void mouseDragged (MouseEvent e)
			{
				if (!isVisible())
					return;

				Guides guides = getGuides();
				Point p1 = e.getPoint();
				// On the horizontal ruler the guide counts as pulled off when the point is above
				// the ruler or past its left or right end. Dragging down into the content keeps
				// it, e.g. p1.y = 300 with x inside stays enabled. The vertical ruler tests left,
				// top and bottom instead.
				if (direction == SwingConstants.HORIZONTAL)
					disableGuide = p1.y < 0 || p1.x < 0 || p1.x > getWidth();
				else
					disableGuide = p1.y < 0 || p1.x < 0 || p1.y > getHeight();
				// A drag without an editable selection, or one coming from the content panel, only
				// moves the position line.
				if (guides ==  null || guides.areLocked()
					|| selectedGuide == -1 || e.getSource() != Ruler.this
					|| !areGuidesEditable())
				{
					mouseMoved (e);
					return;
				}
				else // Set the new value of the guide
				{
					Point2D p2 = null;
					AffineTransform transform = calculateTransform ();
					try
					{			
						// Turns the screen point back into document coordinates. A non-invertible
						// transform leaves p2 null.
						p2 = transform.inverseTransform (e.getPoint(), null);
					}
					catch (NoninvertibleTransformException ex)
					{}
					// Clamps the guide to the contents, e.g. with contents 800 wide a drag to x =
					// 850 becomes 800 and x = -5 becomes 0.
					if (isConstrainingGuidesToContents())
					{
						if (direction == SwingConstants.HORIZONTAL)
						{
							if (p2.getX() < 0)
								p2.setLocation (0, p2.getY());
							else if (p2.getX() >  getContentsWidth())
								p2.setLocation (getContentsWidth(), p2.getY());
						}
						else
						{
							if (p2.getY() < 0)
								p2.setLocation (p2.getX(), 0);
							else if (p2.getY() >  getContentsHeight())
								p2.setLocation (p2.getX(), getContentsHeight());
						}
					}
					try
					{
						SetGuideAction action;
						// The horizontal ruler drags a vertical guide (horizontal = false) along
						// x; the vertical ruler drags a horizontal guide along y.
						if (direction == SwingConstants.HORIZONTAL)
							action = new SetGuideAction (guides, selectedGuide, (float) p2.getX(),
								false, eventKey);
						else
							action = new SetGuideAction (guides, selectedGuide, (float) p2.getY(),
								true, eventKey);
						getActionManager().perform (action);
					}
					catch (LockedException ex)
					{}
				}
			}
			
			// Cleanup stuff and perform actions.
			public void mouseReleased (MouseEvent e)
			{
				if (!isVisible())
					return;

				Guides guides = getGuides();
				if (guides == null)
					return;
					
				if (!guides.areVisible ())
					return;

				// Clears the drag state first so the guide reappears in paintGuides whatever
				// happens next.
				disableGuide = false;
				clickLoc = null;
				if (selectedGuide != -1)
				{
					Point p1 = e.getPoint();
					SetGuideAction action = null;
					try
					{			
						// Uses the same bounds test as mouseDragged. A release past those edges
						// builds a removal with the gesture's eventKey, so it can merge with the
						// drag and undo as one step.
						if (direction == SwingConstants.HORIZONTAL
							&& (p1.x < 0 || p1.x > getWidth() || p1.y < 0))
							action = new SetGuideAction (guides, selectedGuide,
								false, eventKey);
						else if (direction == SwingConstants.VERTICAL
							&& (p1.x < 0 || p1.y < 0 || p1.y > getHeight()))
							action = new SetGuideAction (guides, selectedGuide,
								true, eventKey);
						if (action != null)
							getActionManager().perform (action);
					}
					catch (LockedException ex)
					{}
				
				}
				// The selection ends on every release, and the repaint shows the knob at full
				// opacity again.
				selectedGuide = -1;
				repaint ();
			}

			/**
			 * Selects the guide under the mouse press, or creates a new guide if
			 *	there is none.
			 */
			public void mousePressed (MouseEvent e)
			{
				if (!isVisible())
					return;

				// A popup trigger on the ruler goes to showRulerPopup first. Only when that
				// returns true is the event consumed and guide handling skipped.
				if (e.getSource() == Ruler.this && VisualCanvasPanel.isPopupTrigger(e)
					&& showRulerPopup(e))
				{
					e.consume();
					return;
				}

				Guides guides = getGuides();
				// The key is taken before the guide checks, so each press starts a new gesture.
				// Two presses with the same millisecond timestamp would share a key.
				eventKey = new Long(e.getWhen ());
				if (guides == null)
					return;
					
				if (!guides.areVisible ())
					return;

				disableGuide = false;
				clickLoc = e.getPoint();
				
				// Moves the position line to the press point before any selection happens.
				mouseMoved (e);

				if (e.getSource() == Ruler.this && !guides.areLocked() &&
					guides.areVisible() && areGuidesEditable())
				{
					int oldSelectedGuide = selectedGuide;
					// Picks the nearest existing guide; if none is close enough, a new guide is
					// appended at the press point.
					selectedGuide = getGuide (e, guides);
					if (selectedGuide == -1)
						selectedGuide = createNewGuide  (e, guides);
					// Repaints only when the selection changed, so the knob drawn at 70% opacity
					// moves to the new guide.
					if (selectedGuide != oldSelectedGuide)
						repaint ();
				}
			}

			// Returns -1 when guides are constrained to the contents and the press lies outside
			// them. Otherwise the index is the current guide count, so SetGuideAction treats it as
			// an append. For example, with 2 vertical guides the new one gets index 2. The index
			// is also stored in selectedGuide.
			public int createNewGuide (MouseEvent e, Guides guides)
			{
				Point2D p2 = null;
				AffineTransform transform = calculateTransform ();
				try
				{			
					p2 = transform.inverseTransform (e.getPoint(), null);
				}
				catch (NoninvertibleTransformException ex)
				{}
				if (isConstrainingGuidesToContents())
				{
					if (direction == SwingConstants.HORIZONTAL)
					{
						if (p2.getX() < 0)
							return -1;
						else if (p2.getX() >  getContentsWidth())
							return -1;
					}
					else
					{
						if (p2.getY() < 0)
							return -1;
						else if (p2.getY() >  getContentsHeight())
							return -1;
					}
				}
				try
				{
					SetGuideAction action;
					if (direction == SwingConstants.HORIZONTAL)
					{
						selectedGuide = guides.getVerticalGuideCount();
						action = new SetGuideAction (guides, selectedGuide, (float) p2.getX(),
							false, eventKey);
					}
					else
					{
						selectedGuide = guides.getHorizontalGuideCount();
						action = new SetGuideAction (guides, selectedGuide, (float) p2.getY(),
							true, eventKey);
					}
					getActionManager().perform (action);
				}
				catch (LockedException ex)
				{}
				return selectedGuide;
			}
			
			/**
			 * Corrects the mouse event for display position and scaling, and then locates the closest guide
			 *		
			 */
			public int getGuide (MouseEvent e, Guides guides)
			{
				// Converts the press to document coordinates and asks Guides for a guide near that
				// x or y, passing a tolerance of 6 in those same coordinates.
				AffineTransform t = calculateTransform ();
				Point2D p = null;
				try
				{			
					p = t.inverseTransform (e.getPoint(), null);
				}
				catch (NoninvertibleTransformException ex)
				{}
				if (direction == SwingConstants.HORIZONTAL)
					return guides.getVerticalGuideCloseTo (p.getX(), 6);
				else
					return guides.getHorizontalGuideCloseTo (p.getY(), 6);
			}

			/**
			 * Removes the mouse line when the mouse leaves the window.
			 */
			public void mouseExited (MouseEvent e)
			{
				if (!isVisible())
					return;

				// Clearing mouseLoc hides the position line, and the full repaint removes it.
				mouseLoc = null;
				repaint ();
			}
		};

		/**
		 * Repaints this ruler when the highlight bounds property fires, so the highlight band
		 * follows the new rectangle.
		 */
		PropertyChangeListener propertyChangeListener = new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent e)
			{
				String name = e.getPropertyName();
				if (name.equals (RULER_HIGHLIGHT_BOUNDS_PROPERTY))
					repaint ();
			}
		};
		
		/**
		 * Cache key from the last paint; the tick spacing is only recalculated when zoom, units,
		 * resolution or transform change.
		 */
		String lastKey = null;
		protected void paintComponent (Graphics g)
		{
			super.paintComponent (g);
			Guides guides = getGuides();
			AffineTransform t = calculateTransform ();
			String key = getZoom() + " "
				+ getRulerUnits () + " " + getResolution() + " " + t.toString ();
			// Both tick arrays are rebuilt whenever anything in the key differs, or on the first
			// paint when major is still -1.
			if (major == -1 || lastKey == null || !lastKey.equals (key))
			{
				calculateTickSpacing  (false);
				calculateTickSpacing  (true);
			}
			lastKey = key;
			
			// The background is filled white, then a gray line is drawn on the edge that faces the
			// other ruler.
			g.setColor (Color.white);
			g.fillRect (0, 0, getWidth(), getHeight());
			g.setColor (Color.gray);
			if (direction == SwingConstants.HORIZONTAL)
			{
				g.drawLine (0,0,0, getHeight());
			}
			else
				g.drawLine (0,0, getWidth(),0);

			Graphics2D g2 = (Graphics2D) g;
			if (direction == SwingConstants.HORIZONTAL)
			{				
				drawHorizontalTicks (g2, t, guides);
				if (includeRulerLineBorders)
				{
					g.setColor(Color.gray);
					g.drawLine(0, 0, getWidth() - 1, 0);
					g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
				}
			}
			else
			{
				drawVerticalTicks (g2, t, guides);
				if (includeRulerLineBorders)
				{
					g.setColor(Color.gray);
					g.drawLine(0, 0, 0, getHeight() - 1);
					g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
				}
			}
		}
		
		// The minor tick mark size.
		int minorTickSize = 3;
		// The major tick mark size.
		int majorTickSize = 5;
		double [] hTicks;
		double [] vTicks;
		int minor = -1;
		int major = -1;
		/**
		 * Picks the major and minor tick steps for the current units. Each candidate step is
		 * converted to drawing units, scaled by the transform's x scale (also for the vertical
		 * ruler), and made positive. The first step over 50 pixels becomes major and the one
		 * before it minor. For example, steps coming out as 4.5, 9, 18, 36, 72 and 360 give major
		 * = 4 and minor = 3.
		 */
		protected void calculateTickSpacing  (boolean horizontal)
		{
			AffineTransform t = calculateTransform ();
			double [] ticks;
			// A fresh array is built on every call because the loop overwrites the entries with
			// pixel sizes.
			if (rulerUnits == 1)
				ticks = new double [] {.0625,.125,.25,.5,1,5};
			else if (rulerUnits == 0)
				ticks = new double [] {1,10,50,100,200,500,1000};
			else if (rulerUnits == 2)
				ticks = new double [] {.5,1,5,10,100};
			else if (rulerUnits == 3)
				ticks = new double [] {3,6,12,36,72,144,288};
			else if (rulerUnits == 6)
				ticks = new double [] {1, 10,50,100,200,500};
			else
			{
				// Only unit codes 0, 1, 2, 3 and 6 have tick tables; any other code throws here.
				throw new RuntimeException ("Unsupported units type ("
					+ rulerUnits + ") \""
					+ UnitConversion.global.getUnitsName (rulerUnits) + "\"");
			}

			if (horizontal)
				hTicks = ticks;
			else
				vTicks = ticks;
				
			minor = -1;
			major = -1;
			for (int a = 0; a < ticks.length; a++)
			{
				// Units 6 are a percentage of the contents size.
				if (rulerUnits == 6)
				{
					int width = getContentsWidth();
					int height = getContentsHeight();
					// Percent steps use 800 by 600 when the contents have no size yet, e.g. 10% of
					// a zero-width page becomes 80.
					if (width <= 0)
						width = 800;
					if (height <= 0)
						height = 600;
					if (horizontal)
						ticks[a] = ticks[a] / 100.0 * width;
					else
						ticks[a] = ticks[a] / 100.0 * height;
				}
				else
					ticks[a] = UnitConversion.convert(ticks[a], rulerUnits,
						0, resolution);
				ticks[a] *= t.getScaleX();
				// Taking the absolute value keeps the steps positive under a mirrored transform.
				ticks[a] = Math.abs(ticks[a]);
				if (ticks[a] > 50 && major == -1)
				{
					minor = a - 1;
					major = a;
				}
			}
			// Fallbacks: if no step exceeds 50 pixels the two largest are used; if the very first
			// one already does, the first two are used.
			if (major == -1)
			{
				major = ticks.length - 1;
				minor = major - 1;
			}
			else if (minor == -1)
			{
				major = 1;
				minor = 0;
			}
		}
		/**
		 * Fill for the highlight band; the band's edges are drawn in gray.
		 */
		Color reallyLightGray = new Color (240, 240, 240);
		
		private void drawHorizontalTicks (Graphics2D g, AffineTransform t,
			Guides guides)
		{
			// Highlighter
			g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
			// The highlight's x and width are used directly as ruler pixels, with the band running
			// the full ruler height.
			if (rulerHighlightBounds != null)
			{
				int height = getHeight();
				int w = rulerHighlightBounds.width;
				g.setColor(reallyLightGray);
				g.fillRect(rulerHighlightBounds.x, 0, w, height);
				g.setColor(Color.GRAY);
				g.drawLine(rulerHighlightBounds.x, 0,
					rulerHighlightBounds.x, height);
				g.drawLine(rulerHighlightBounds.x + w, 0,
					rulerHighlightBounds.x + w, height);
			}

			// The position line is hidden while a guide is being dragged.
			if (mouseLoc != null && selectedGuide == -1)
			{
				g.setColor (Color.gray);
				g.drawLine (mouseLoc.x, 0, mouseLoc.x, getHeight());
			}
			g.setColor (Color.gray);
			double x = 0;
			origin.setLocation (x,x);
			t.transform (origin, origin);
			int w = getWidth ();
			x = origin.getX();
			
			// Backs the start up so a major tick lands exactly on the document origin, starting
			// left of the visible area. For example, an origin at screen x 130 with a 50-pixel
			// major step starts at 130 - 2*50 - 50 = -20. Ticks then fall at -20, 30, 80, 130 and
			// so on.
			x = x - (int) (x/ hTicks [major] ) * hTicks [major] - hTicks [major];
			while (x < w)
			{
				double mini = x;
				// The major tick is drawn at the segment start, while the label is computed for
				// the segment end after x advances, so each label matches the next iteration's
				// major tick.
				int rounded = (int) (x+.5);
				x += hTicks [major];
				p.setLocation (x,x);
				try 
				{
					t.inverseTransform (p,p);
				} catch (NoninvertibleTransformException ex) {}
				double z = p.getX();
				// The screen position is mapped back to document units and converted from unit
				// code 0 into the ruler's units for the label.
				z = UnitConversion.convert (z, 0,
					rulerUnits, resolution);
				boolean showText = true;
				if (rulerUnits == 6)
				{
					int width = getContentsWidth();
					if (width <= 0)
						width = 800;
					z = z / width * 100;
					// Percent labels outside 0 to 100, or with no contents width, are skipped;
					// their ticks are still drawn.
					if (z < 0 || z > 100 || getContentsWidth() <= 0)
						showText = false;
				}
				g.drawLine (rounded, 0, rounded, majorTickSize);
				// Fills the segment with minor ticks up to the next major one. The 0.1 margin
				// stops rounding error from adding a tick on top of the major.
				while (mini < x - .1)
				{
					mini += hTicks [minor];
					rounded = (int) (mini+.5);
					g.drawLine (rounded, 0, rounded, minorTickSize);
				}
				if (!showText)
					continue;
				SimpleTextBox scratch =
					textBoxFactory.get("" + Fraction.expressWithFraction(
					MeasuredDimension2D.round(z, 3)));
				double textW = scratch.getWidth (g) +1;
				double textH = scratch.getHeight (g);
				scratch.setBounds (x - textW / 2, majorTickSize, textW, textH);
				// A label that would stick out past either end of the ruler is skipped rather than
				// clipped.
				if (x - textW / 2 < 0)
					continue;
				else if (x + textW / 2 > w)
					continue;
				scratch.draw (g, false, false);
			}

			g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);


			if (guides != null)
			{
				if (!guides.areVisible())
					return;
				// Knobs are drawn last, over the ticks, at each vertical guide's screen x. The
				// selected one is drawn translucent.
				double [] guideValues = guides.getVerticalGuides ();
				for (int i = 0; i < guideValues.length; i++)
				{
					p.setLocation (guideValues[i], guideValues[i]);
					t.transform (p, p);
					guideValues[i] = p.getX ();
					drawVerticalGuide (g, guideValues[i], i == selectedGuide);
				}
			}
		}

		/**
		 * Draws the knob marking a vertical guide on the ruler.
		 */
		public void drawVerticalGuide (Graphics2D g, double x, boolean isSelected)
		{
			Rectangle2D r = new Rectangle2D.Double(x
				- horizontalKnob.getWidth() * knobScale / 2.0f, 0,
				horizontalKnob.getWidth() * knobScale,
				horizontalKnob.getHeight() * knobScale);
			// The knob is centred on x at the top of the ruler and scaled by knobScale. The
			// composite is restored so later drawing is not left translucent.
			Composite originalComposite = g.getComposite();
			if(isSelected)
			{
				g.setComposite(draggingImageComposite);
			}
			VisualComponent.drawImage(g,horizontalKnob, r, null);
			g.setComposite(originalComposite);
		}

		/**
		 * Draws a horizontal guide's knob on the vertical ruler: centred on y at the left edge,
		 * translucent when selected.
		 */
		public void drawHorizontalGuide(Graphics2D g, double y, boolean isSelected)
		{
			Rectangle2D r = new Rectangle2D.Double(0, y - verticalKnob.getHeight()
				* knobScale / 2.0f, verticalKnob.getWidth() * knobScale,
				verticalKnob.getHeight() * knobScale);
			Composite originalComposite = g.getComposite();
			if(isSelected)
			{
				g.setComposite(draggingImageComposite);
			}
			VisualComponent.drawImage(g, verticalKnob, r, null);
			g.setComposite(originalComposite);
		}

		/**
		 * Scratch objects reused by every paint to avoid allocation; origin, p and the two
		 * transforms are overwritten on each use.
		 */
		Point2D origin = new Point2D.Double ();
		Point2D p = new Point2D.Double ();
		AffineTransform rotate90 = new AffineTransform ();
		AffineTransform temp = new AffineTransform ();

		private void drawVerticalTicks (Graphics2D g, AffineTransform t,
			Guides guides)
		{
			g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);

			// Unlike the horizontal ruler, the highlight band here is hidden while a guide is
			// selected.
			if (rulerHighlightBounds != null && selectedGuide == -1)
			{
				int width = getWidth();
				int h = rulerHighlightBounds.height;
				g.setColor(reallyLightGray);
				g.fillRect(0, rulerHighlightBounds.y, width, h);
				g.setColor(Color.GRAY);
				g.drawLine(0, rulerHighlightBounds.y, 
					width,
					rulerHighlightBounds.y);
				g.drawLine(0, rulerHighlightBounds.y + h, width,
					rulerHighlightBounds.y + h);
			}

			if (mouseLoc != null && selectedGuide == -1)
			{
				g.setColor (Color.gray);
				g.drawLine (0, mouseLoc.y, getWidth(), mouseLoc.y);
			}

			g.setColor (Color.gray);
			double y = 0;
			origin.setLocation (y,y);
			t.transform (origin, origin);
			int h = getHeight ();
			y = origin.getY();
			// Same origin alignment as the horizontal ruler, e.g. an origin at y 75 with a
			// 30-pixel step starts at 75 - 2*30 - 30 = -15.
			y = y - (int) (y/ vTicks [major] ) * vTicks [major] - vTicks [major];
			
			AffineTransform old = g.getTransform();
			while (y < h)
			{
				double mini = y;
				int rounded = (int) (y+.5);
				g.drawLine (0, rounded, majorTickSize, rounded);
				y += vTicks [major];
				while (mini < y - .1)
				{
					mini += vTicks [minor];
					rounded = (int) (mini + .5);
					g.drawLine (0, rounded, minorTickSize, rounded);
				}
				p.setLocation (y, y);
				try 
				{
					t.inverseTransform (p,p);
				} catch (NoninvertibleTransformException ex) {}
				double z = p.getY();
				z = UnitConversion.convert (z, 0, 
					rulerUnits, resolution);
				boolean showText = true;
				if (rulerUnits == 6)
				{
					int height = getContentsHeight();
					if (height <= 0)
						height = 600;
					z = z / height * 100;
					// The upper percent limit is checked on the rounded value, so 100.4 still
					// shows a label and 100.6 does not.
					if (z < 0 ||
						(int) (z+.5) > 100 || getContentsHeight() <= 0)
						showText = false;
				}

				SimpleTextBox scratch = 
					textBoxFactory.get("" + MeasuredDimension2D.roundString(z, 3));
				double textW = scratch.getWidth (g) + 1f;
				double textH = scratch.getHeight (g);
				// After the quarter turn the text's height lies along x, so its centre sits half a
				// text height in from the right edge.
				double centerTextX =  getWidth() - textH / 2.0;
				
				scratch.setBounds (centerTextX - textW / 2,
					y - textH / 2, textW, textH);
				// Rotates the label -90 degrees about its own centre, composed with the transform
				// saved before the loop. The saved transform is put back after each label.
				rotate90.setToRotation (-Math.PI/2, centerTextX, y);
				temp.setTransform(old);
				temp.concatenate(rotate90);
				g.setTransform(temp);
				
				// The rotated label spans textW along y, so it is dropped if it would cross the
				// top or bottom of the ruler.
				if (!(y - textW / 2 < 0) && !(y + textW / 2 > h) && showText)
					scratch.draw (g, false, false);
				g.setTransform(old);
			}
		
			g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);


			if (guides != null)
			{
				if (!guides.areVisible())
					return;

				// Knobs for the horizontal guides are drawn at their screen y, after the ticks,
				// with antialiasing on.
				double [] guideValues = guides.getHorizontalGuides ();
				for (int i = 0; i < guideValues.length; i++)
				{
					p.setLocation (guideValues[i], guideValues[i]);
					t.transform (p, p);
					guideValues[i] = p.getY ();
					drawHorizontalGuide (g, guideValues[i], i == selectedGuide);
				}
			}
		}
	}

	/**
	 * Creates a new preview, the rulers can be on or off.
	 */
	public MeasuredScrollablePreview (boolean rulersVisible)
	{
		// Removes any children already added, then builds a three-by-three grid. Row 0 holds the
		// corner and the horizontal ruler, and row 1 the vertical ruler and the content. The
		// vertical scroll bar spans rows 0 and 1 in column 2, and the horizontal scroll bar spans
		// columns 0 and 1 in row 2.
		removeAll ();
		setLayout(new GridBagLayout());
		// Layout
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(hRuler, c);
		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.VERTICAL;
		add (vRuler, c);
		c.gridx = 2;
		c.gridy = 0;
		// A grid height of 2 lets the vertical scroll bar run beside both the ruler row and the
		// content row.
		c.gridheight = 2;
		c.fill = GridBagConstraints.VERTICAL;
		add (getVerticalScrollBar(), c);
		c.gridy = 2;
		c.gridx = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		add (getHorizontalScrollBar(), c);
		c.gridx = 1;
		c.gridy = 1;
		// Only the content cell has non-zero weight, so it takes all extra space and the rulers
		// keep their fixed thickness.
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridheight = 1;
		add (getContentPanel(), c);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		add(corner,c);
		// The corner is made opaque so its background color is actually painted.
		corner.setOpaque(true);
		corner.setBackground(Color.white);
		// New JPanels are visible by default, so true changes nothing here and false hides both
		// rulers and the corner.
		setRulersVisible(rulersVisible);
		// Resolution starts at 0, so this call always changes it and fires the ruler resolution
		// property.
		setResolution (72.0);
		// End Layout
		addPropertyChangeListener (panelListener);
	}
	
	public MeasuredScrollablePreview ()
	{
		this (false);
	}
	
	/**
	 * Repaints both rulers when a property named "center" changes, since their ticks depend on
	 * where the view is placed.
	 */
	PropertyChangeListener panelListener = new PropertyChangeListener ()
	{
		public void propertyChange (PropertyChangeEvent e)
		{
			String s = e.getPropertyName();
			if (s.equals ("center"))
			{
				hRuler.repaint();
				vRuler.repaint();
			}
		}
	};
	
	public void repaintRulers ()
	{
		hRuler.repaint ();
		vRuler.repaint ();
	}
	
	/**
	 * Returns true if the guides should be constrained to the contents. 
	 *	The default is false.
	 */
	public boolean isConstrainingGuidesToContents ()
	{
		// Subclasses return true to keep guides inside the contents: drags are clamped, and
		// presses outside the contents create no guide.
		return false;
	}
	
	/**
	 * Subclasses return true after showing a popup for a ruler popup trigger; the press is then
	 * consumed and no guide is selected.
	 */
	public boolean showRulerPopup (MouseEvent e)
	{
		return false;
	}
	
	/**
	 * Returning false stops guide selection and dragging; the position line still follows the
	 * mouse.
	 */
	public boolean areGuidesEditable ()
	{
		return true;
	}
	
	/**
	 * Returns the action manager that performs the guide actions.
	 */
	public abstract ActionManager getActionManager ();
}
