/*
 * Implements an undoable editor action that changes one stroke property on a set of document
 * nodes, along with static helpers that build replacement Stroke objects. Each constructor picks
 * the nodes (either given, or the HasStroke leaves of the editor's selection), the change type and
 * the single value field that type reads. doWork records the prior state in originals once,
 * applies the matching static setter to each node, then passes serializable records through
 * writeObject. undoWork restores the records in the same node order. Strokes wrapped in
 * HasInnerStroke are edited by building a new inner stroke, setting it on a cloneStroke result and
 * installing that wrapper.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

public class SetStrokeAction extends Action {
	/**
	 * Values for type, selecting which property doWork changes and which value field it reads:
	 * floatValue for width, angle and wave settings; intValue for join, cap, opacity and stroke
	 * kind; dash, paint or active for the others.
	 */
	public static final int
		TYPE_CHANGE_WIDTH = 0,
		TYPE_CHANGE_DASH = 1,
		TYPE_CHANGE_PAINT = 2,
		TYPE_CHANGE_JOIN = 3, TYPE_CHANGE_STROKE = 4,
		TYPE_CHANGE_CAP = 5, TYPE_CHANGE_CALLIGRAPHY_ANGLE = 6,
		TYPE_CHANGE_OPACITY = 7, TYPE_CHANGE_ACTIVE = 8,
		TYPE_CHANGE_WAVE_AMPLITUDE = 9, TYPE_CHANGE_WAVE_LENGTH = 10;
	/**
	 * Stroke kinds accepted by setStrokeType and setNewStroke; with TYPE_CHANGE_STROKE, intValue
	 * holds one of these.
	 */
	public static final int STROKE_TYPE_DASHED = 0,
		STROKE_TYPE_CALLIGRAPHY = 1, STROKE_TYPE_WAVE = 2,
		STROKE_TYPE_PLAIN = 3;

	/**
	 * Merge key for concatenateAfter; when it is null on either action, the two actions are never
	 * merged.
	 */
	Object eventKey;
	int type;
	float floatValue;
	float dash[];
	Paint paint;
	int intValue;
	boolean active;
	/**
	 * Prior states, one per changed node and in node order, so undoWork can pair entry i with node
	 * i; null until the first doWork.
	 */
	Vector originals;
	/**
	 * Lazily cached HasStroke class, filled on the first isolateHasStrokes call.
	 */
	static Class hasStrokeClass;

protected SetStrokeAction( DocumentEditor docEditor, DocumentNode nodes[], Object eventKey, int type ) throws LockedException {
	super( docEditor, nodes );
	this.eventKey = eventKey;
	this.type = type;
	}
protected SetStrokeAction( DocumentEditor docEditor, Object eventKey, int type ) throws LockedException {
	// Works on the current selection's leaves, narrowed by isolateHasStrokes, so the casts to
	// HasStroke in doWork apply to these nodes.
	this( docEditor, isolateHasStrokes( docEditor.getSelectionModel().getLeafObjects() ), eventKey, type );
	}
	public SetStrokeAction( DocumentEditor docEditor, Paint paint, Object eventKey ) throws LockedException {
		this( docEditor,  eventKey, TYPE_CHANGE_PAINT );
		this.paint = paint;
	}
	public SetStrokeAction( DocumentEditor docEditor, DocumentNode nodes[], Paint paint, Object eventKey ) throws LockedException {
		this( docEditor, nodes,  eventKey, TYPE_CHANGE_PAINT );
		this.paint = paint;
		}
	public SetStrokeAction( DocumentEditor docEditor, float dash[], int styleType, Object eventKey ) throws LockedException {
		this( docEditor, eventKey, styleType);
		// The dash array is copied, so later changes to the caller's array do not change what this
		// action applies on redo.
		this.dash = new float[dash.length];
		System.arraycopy( dash, 0, this.dash, 0, dash.length );
		}
	public SetStrokeAction( DocumentEditor docEditor, VisualMember nodes[], float dash[], int type, Object eventKey ) throws LockedException {
		this( docEditor, nodes, eventKey, type);
		this.dash = new float[dash.length];
		System.arraycopy( dash, 0, this.dash, 0, dash.length );
	}
	public SetStrokeAction( DocumentEditor docEditor, DocumentNode nodes[], int intValue, int type, Object eventKey ) throws LockedException {
		this( docEditor, nodes, eventKey, type);
		this.intValue = intValue;
		}
	public SetStrokeAction( DocumentEditor docEditor, float floatValue, int type, Object eventKey ) throws LockedException {
		this( docEditor, eventKey, type);
		this.floatValue = floatValue;
	}
	public SetStrokeAction( DocumentEditor docEditor, DocumentNode nodes[], float floatValue, int type, Object eventKey ) throws LockedException {
		this( docEditor, nodes, eventKey, type);
		this.floatValue = floatValue;
	}
	public SetStrokeAction( DocumentEditor docEditor, boolean on ) throws LockedException {
		// Passes a null event key with the editor's selection, so an on/off change is never merged
		// with a neighbouring action.
		this( docEditor, (DocumentNode[])null, TYPE_CHANGE_ACTIVE );
		this.active = on;
		}
	public SetStrokeAction( DocumentEditor docEditor, VisualMember nodes[], boolean on ) throws LockedException {
		this( docEditor, nodes, null, TYPE_CHANGE_ACTIVE );
		this.active = on;
		}
public static DocumentNode[] isolateHasStrokes( DocumentNode nodes[] ) {
	// Passes the HasStroke class, loaded on first use through classForName, to isolateInstancesOf.
	return DocumentNodeUtils.isolateInstancesOf( nodes,
		hasStrokeClass == null ?
			( hasStrokeClass = classForName("com.t4l.awt.HasStroke") ) :
			hasStrokeClass
		);
	}
/**
 *
 * The concatenateAfter method is used to combine two reversible actions into one
 * reversible action.  If these Actions can be concatenated, then return true
 *
 * @param action the action to be combined.
 * @return boolean returns true if the action was concatenated, false if the actions
 * should remain separate
 */
public boolean concatenateAfter( Action action ) {
	// The argument must be a SetStrokeAction, because the cast fails otherwise.
	SetStrokeAction a = (SetStrokeAction)action;
	// The keys are only tested for null, not compared with each other, so any two keyed actions of
	// the same type merge.
	if( a.eventKey == null || this.eventKey == null )
		return false;
	if( a.type != this.type )
		return false;
	// Taking the earlier action's originals makes a single undo return the nodes to the state
	// before the first merged change, not the state before this one.
	this.originals = a.originals;
	return true;
	}
/**
 * This method performs the change to the object specified.
 */
public void doWork() {
	// Nodes are taken in the same order on every call, which keeps the positions in originals
	// aligned with them.
	DocumentNode nodes[] = getChangedObjects();
	// If there are no original objects then
	if( originals == null ) {
		// Save a clone of each original object that is about to be changed
		originals = new Vector();
		// The prior state is recorded only on the first run, so a redo after undo does not
		// overwrite it with already-changed values.
		switch( type ) {
			case TYPE_CHANGE_DASH:
			case TYPE_CHANGE_STROKE:
			case TYPE_CHANGE_CALLIGRAPHY_ANGLE:
			case TYPE_CHANGE_WIDTH:
			case TYPE_CHANGE_CAP:
			case TYPE_CHANGE_JOIN:
			case TYPE_CHANGE_WAVE_AMPLITUDE:
			case TYPE_CHANGE_WAVE_LENGTH:
			for( int i=0; i<nodes.length; i++ ) {
				DocumentNode node = nodes[i];
				// A text bubble is not edited itself; its shape is edited instead, and every loop
				// here and in undoWork redirects the same way.
				if( TextBubbleEditor.isTextBubble(node) )
					node = (DocumentNode)TextBubbleEditor.getShape( (VisualMember)node );
				// A node with several strokes is recorded by cloning the whole node, because one
				// Stroke would not capture them all. Undo then restores it through
				// Assignable.assign, so that interface is required.
				if( node instanceof HasMultipleStrokes ) {
					if( !(node instanceof Assignable) )
						throw new RuntimeException( "The class \"" + nodes[i].getClass().getName() + "\" implements HasMultipleStrokes, but not Assignable.  This makes it impossible clone a copy to undo this SetStrokeAction." );
					originals.add( node.cloneNode() );
					}
				else
					originals.add( ((HasStroke)node).getStroke() );
				}
			break;
			// Opacity changes only the paint's alpha, so the whole previous paint is recorded for
			// both cases.
			case TYPE_CHANGE_PAINT:
			case TYPE_CHANGE_OPACITY:
				for( int i=0; i<nodes.length; i++ ) {
					DocumentNode node = nodes[i];
					if( TextBubbleEditor.isTextBubble(node) )
						node = (DocumentNode)TextBubbleEditor.getShape( (VisualMember)node );
					originals.add( ((HasStroke)node).getStrokePaint() );
					}
				break;
			case TYPE_CHANGE_ACTIVE:
				for( int i=0; i<nodes.length; i++ ) {
					DocumentNode node = nodes[i];
					if( TextBubbleEditor.isTextBubble(node) )
						node = (DocumentNode)TextBubbleEditor.getShape( (VisualMember)node );
					// The flag is boxed so that undoWork can tell it apart from Paint and Stroke
					// records by its type.
					originals.add( new Boolean( ((HasStroke)node).isStrokeActive()) );
					}
				break;
			}
		}
	// Perform the action to each object
	for( int i=0; i<nodes.length; i++ ) {
		DocumentNode node = nodes[i];
		if( TextBubbleEditor.isTextBubble(node) )
			node = (DocumentNode)TextBubbleEditor.getShape( (VisualMember)node );
		switch( type ) {
			case TYPE_CHANGE_WIDTH:
				setStrokeWidth( floatValue, (HasStroke)node );
				break;
			case TYPE_CHANGE_DASH:
				setStrokeDash( dash, (HasStroke)node );
				break;
			case TYPE_CHANGE_PAINT:
				setStrokePaint( paint, (HasStroke)node );
				break;
			case TYPE_CHANGE_JOIN:
				setStrokeJoin( intValue, (HasStroke)node );
				break;
			case TYPE_CHANGE_STROKE:
				setStrokeType( intValue, (HasStroke)node );
				break;
			case TYPE_CHANGE_CAP:
				setStrokeCap( intValue, (HasStroke)node );
				break;
			case TYPE_CHANGE_CALLIGRAPHY_ANGLE:
				setStrokeAngle( floatValue, (HasStroke)node );
				break;
			case TYPE_CHANGE_OPACITY:
				// Opacity uses intValue as the new alpha, not floatValue.
				setStrokeOpacity( intValue, (HasStroke)node );
				break;
			case TYPE_CHANGE_ACTIVE:
				((HasStroke)node).setStrokeActive( active );
				break;
			case TYPE_CHANGE_WAVE_AMPLITUDE:
				setStrokeWaveAmplitude( floatValue, (HasStroke)node );
				break;
			case TYPE_CHANGE_WAVE_LENGTH:
				setStrokeWaveLength( floatValue, (HasStroke)node );
				break;
			}
		}
	// If large amounts of data have been stored in the clipboard, then
	// send them to disk
	for( int i=0; i<originals.size(); i++ ) {
		Object original = originals.get(i);
		if( original instanceof Serializable
				&& !(original instanceof Color)
				&& !(original instanceof Boolean)
				&& !(original instanceof File) ) {
				original = writeObject( original );
				originals.setElementAt( original, i );
			}
		}
	}
public static void setStrokeDash( final float[] dash, final HasStroke s ) {
	// Converting to the dashed kind first ensures that the stroke (or the inner stroke) is a
	// BasicStroke before the cast below.
	setStrokeType( STROKE_TYPE_DASHED, s );
	Stroke os = s.getStroke();
	BasicStroke b = null;
	boolean hasInnerStroke = false;
	if( os instanceof HasInnerStroke ) {
		hasInnerStroke = true;
		b = (BasicStroke)((HasInnerStroke)os).getInnerStroke();
	}
	else
		b = (BasicStroke)os;
	// Width, cap, join and miter limit are kept; only the dash pattern changes, and its phase is
	// reset to 0.
	Stroke newStroke = new BasicStroke( b.getLineWidth(),
	 	b.getEndCap(),
	 	b.getLineJoin(),
		b.getMiterLimit(),
		dash, 0.0f );
	if( newStroke != null ) {
		if( hasInnerStroke ) {
			// The wrapper is re-read from s because setStrokeType above may already have replaced
			// it.
			HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
			s3.setInnerStroke( newStroke );
			newStroke = s3;
		}
		s.setStroke( newStroke );
	}
}
public static void setStrokeWidth( final float newWidth, final HasStroke s ) {
	Stroke s2 = s.getStroke();
	s.setStroke( setStrokeWidth( newWidth, s2 ) );
	}
/**
 * Returns a new stroke with the given width and the other settings of s2, dispatching on the
 * concrete class. A stroke of any other class throws IllegalArgumentException.
 */
public static Stroke setStrokeWidth( final float newWidth, Stroke s2 ) {
		if( s2 instanceof BasicStroke ) {
			BasicStroke b = (BasicStroke)s2;
			b = new BasicStroke( newWidth,
				 	b.getEndCap(),
				 	b.getLineJoin(),
					b.getMiterLimit(),
					b.getDashArray(),
					b.getDashPhase() );
			return b;
			}
		else if( s2 instanceof WaveStroke ) {
			WaveStroke w = (WaveStroke)s2;
			w = new WaveStroke( newWidth, w.getWaveLength(), w.getWaveAmplitude(), w.getEndCap(),
					w.getLineJoin() );
			return w;
			}
		else if( s2 instanceof CalligraphyStroke ) {
			CalligraphyStroke c = (CalligraphyStroke)s2;
			// The calligraphy angle is carried over; only the width changes.
			c = new CalligraphyStroke( newWidth, c.angle );
			return c;
			}
		else if( s2 instanceof HasInnerStroke ) {
			// The inner stroke is rebuilt recursively, so nested wrappers are also handled, and it
			// is set on the cloneStroke result rather than on s2.
			HasInnerStroke inner = ((HasInnerStroke)s2).cloneStroke();
			Stroke innerStroke = inner.getInnerStroke();
			innerStroke = setStrokeWidth( newWidth, innerStroke );
			inner.setInnerStroke( innerStroke );
			return inner;
			}
		else {
			throw new IllegalArgumentException( "The stroke \"" + s2.getClass().getName() + "\" does not support changing widths within this program at this time." );
			}
	}
	/**
	 * Scales the current width; for example, factor 2 on a BasicStroke of width 3 gives width 6,
	 * with cap, join and dash kept. Only one level of HasInnerStroke is unwrapped.
	 */
	public static void multipyStrokeWidth( final float factor, final HasStroke s ) {
		Stroke s2 = s.getStroke();
		boolean hasInnerStroke = s2 instanceof HasInnerStroke;
		if( hasInnerStroke )
			s2 = ((HasInnerStroke)s2).getInnerStroke();
		Stroke newStroke = null;
		if( s2 instanceof BasicStroke ) {
			BasicStroke b = (BasicStroke)s2;
			newStroke = new BasicStroke( factor * b.getLineWidth(),
			 	b.getEndCap(),
			 	b.getLineJoin(),
				b.getMiterLimit(),
				b.getDashArray(),
				b.getDashPhase() );
			}
		else if( s2 instanceof WaveStroke ) {
			WaveStroke w = (WaveStroke)s2;
			newStroke = new WaveStroke( factor * w.getLineWidth(),
				w.getWaveLength(), w.getWaveAmplitude(), w.getEndCap(),
				w.getLineJoin() );
			}
		else if( s2 instanceof CalligraphyStroke ) {
			CalligraphyStroke c = (CalligraphyStroke)s2;
			newStroke = new CalligraphyStroke( factor * c.getLineWidth(), c.angle );
			}
		else {
			throw new IllegalArgumentException( "The stroke \"" + s2.getClass().getName() + "\" does not support changing widths within this program at this time." );
			}
		if( newStroke != null ) {
			if( hasInnerStroke ) {
				HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
				s3.setInnerStroke( newStroke );
				newStroke = s3;
			}
			s.setStroke( newStroke );
		}
	}
/**
 * Applies setNewStroke to the inner stroke if the stroke is wrapped, then re-wraps it.
 */
public static void setStrokeType( final int newType, final HasStroke s ) {
	Stroke s2 = s.getStroke();
	boolean hasInnerStroke = s2 instanceof HasInnerStroke;
	if( hasInnerStroke )
		s2 = ((HasInnerStroke)s2).getInnerStroke();
	Stroke newStroke = setNewStroke( newType, s2 );
	// setNewStroke returns the same instance when the stroke is already of the requested kind, and
	// then the node is left untouched.
	if( s2 == newStroke )
		return;
	if( hasInnerStroke ) {
		HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
		s3.setInnerStroke( newStroke );
		newStroke = s3;
		}
	s.setStroke( newStroke );
	}
/**
 * Builds a stroke of the given kind from s2, keeping its width and, where readable, its cap and
 * join. It returns s2 itself when no change is needed.
 */
public static Stroke setNewStroke( final int newType, Stroke s2  ) {
		if( s2 instanceof HasInnerStroke ) {
			HasInnerStroke s = ((HasInnerStroke)s2).cloneStroke();
			s.setInnerStroke( setNewStroke( newType, s.getInnerStroke() ) );
			return s;
			}
		float oldWidth = getStrokeWidth( s2 );
		// An unknown stroke reports width -1 from getStrokeWidth, and a zero width is also
		// replaced; both become width 2.
		if( oldWidth <= 0.0f )
			oldWidth = 2.0f;
		// The miter limit is reset to 10 rather than copied, even for a BasicStroke input.
		float miterLimit = 10.0F;
		switch( newType ) {
			case STROKE_TYPE_DASHED :
				if( s2 instanceof BasicStroke
						&& ((BasicStroke)s2).getDashArray() != null )
					return s2; // It is already dashed
				// getEndCap and getLineJoin throw for strokes such as CalligraphyStroke; the
				// caught exception leaves these butt/miter defaults in place.
				int endCap = BasicStroke.CAP_BUTT;
				int lineJoin = BasicStroke.JOIN_MITER;
				try {
					endCap = getEndCap( s2 );
					lineJoin = getLineJoin( s2 );
					}
				catch( Exception e ) {
				}
				// Dash and gap lengths are both 1.5 times the width; for example, width 4 gives
				// the pattern {6, 6} with phase 0.
				return new BasicStroke(
						oldWidth, endCap, lineJoin,
						miterLimit,
						new float [] { 1.5f*oldWidth, 1.5f*oldWidth }, 0.0f);
			case STROKE_TYPE_CALLIGRAPHY :
				if( s2 instanceof CalligraphyStroke )
					return s2;	// It is already calligraphic
				return new CalligraphyStroke( oldWidth, 0.0F );
			// There is no already-wave check, so asking for a wave always builds a new WaveStroke,
			// even from an existing one.
			case STROKE_TYPE_WAVE :
				// endCap and lineJoin were declared in the dashed case; they are reassigned here
				// because all cases share the scope of the switch block.
				endCap = BasicStroke.CAP_BUTT;
				lineJoin = BasicStroke.JOIN_MITER;
				try {
					endCap = getEndCap( s2 );
					lineJoin = getLineJoin( s2 );
					}
				catch( Exception e ) {
					// Unlike the other cases, a failure to read cap or join here is reported once
					// through ErrorManager.
					ErrorManager.printOnce( e );
					}
				return new WaveStroke( oldWidth, endCap, lineJoin );
			case STROKE_TYPE_PLAIN :
				if( s2 instanceof BasicStroke
						&& ((BasicStroke)s2).getDashArray() == null )
					return s2; // It is already plain
				endCap = BasicStroke.CAP_BUTT;
				lineJoin = BasicStroke.JOIN_MITER;
				try {
					endCap = getEndCap( s2 );
					lineJoin = getLineJoin( s2 );
					}
				catch( Exception e ) {
					}
				// The four-argument constructor gives a stroke without a dash array, which is what
				// the plain check above tests for.
				return new BasicStroke( oldWidth, endCap, lineJoin, miterLimit );
			default :
				throw new IllegalArgumentException( "Unrecognized stroke type.  The parameter to setStrokeType() should be STROKE_TYPE_PLAIN, STROKE_TYPE_DASHED, STROKE_TYPE_WAVE, or STROKE_TYPE_CALLIGRAPHY." );
			}
		}
public static void setStrokeJoin( final int newJoin, final HasStroke s ) {
	Stroke s2 = s.getStroke();
	boolean hasInnerStroke = s2 instanceof HasInnerStroke;
	if( hasInnerStroke )
		s2 = ((HasInnerStroke)s2).getInnerStroke();
	// The overload returns null for unsupported strokes, and then the node keeps its current
	// stroke.
	s2 = setStrokeJoin( newJoin, s2 );
	if( s2 != null ) {
		if( hasInnerStroke ) {
			HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
			s3.setInnerStroke( s2 );
			s2 = s3;
			}
		s.setStroke( s2 );
		}
	}
/**
 * Only BasicStroke and WaveStroke can take a join. Any other stroke is reported once and null is
 * returned.
 */
public static Stroke setStrokeJoin( final int newJoin, final Stroke stroke ) {
	Stroke newStroke = null;
	if( stroke instanceof BasicStroke ) {
		BasicStroke b = (BasicStroke)stroke;
		newStroke = new BasicStroke( b.getLineWidth(),
			b.getEndCap(), newJoin,
			b.getMiterLimit(), b.getDashArray(),
			b.getDashPhase() );
		}
	else if( stroke instanceof WaveStroke ) {
		WaveStroke w = (WaveStroke)stroke;
		newStroke = new WaveStroke( w.getLineWidth(),
				w.getWaveLength(),
				w.getWaveAmplitude(), w.getEndCap(), newJoin );
		}
	else
		ErrorManager.printOnce( "The stroke \"" + stroke.getClass().getName() + "\" does not support changing joins within this program." );
	return newStroke;
	}
public static void setStrokeCap( final int newCap, final HasStroke s ) {
	Stroke s2 = s.getStroke();
	boolean hasInnerStroke = s2 instanceof HasInnerStroke;
	if( hasInnerStroke )
		s2 = ((HasInnerStroke)s2).getInnerStroke();
	s2 = setStrokeCap( newCap, s2 );
	if( s2 != null ) {
		if( hasInnerStroke ) {
			HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
			s3.setInnerStroke( s2 );
			s2 = s3;
			}
		s.setStroke( s2 );
		}
	}
/**
 * Same rules as setStrokeJoin: only BasicStroke and WaveStroke are rebuilt with the new cap;
 * otherwise the stroke is reported once and null is returned.
 */
public static Stroke setStrokeCap( final int newCap, final Stroke stroke ) {
	Stroke newStroke = null;
	if( stroke instanceof BasicStroke ) {
		BasicStroke b = (BasicStroke)stroke;
		newStroke = new BasicStroke( b.getLineWidth(),
				newCap,
			 	b.getLineJoin(),
				b.getMiterLimit(),
				b.getDashArray(), b.getDashPhase() );
		}
	else if( stroke instanceof WaveStroke ) {
		WaveStroke w = (WaveStroke)stroke;
		newStroke = new WaveStroke( w.getLineWidth(),
			w.getWaveLength(), w.getWaveAmplitude(),
			newCap, w.getLineJoin() );
		}
	else
		ErrorManager.printOnce( "The stroke \"" + stroke.getClass().getName() + "\" does not support changing end caps within this program." );
	return newStroke;
	}
public static void setStrokeAngle( final float newAngle, final HasStroke s ) {
	CalligraphyStroke c;
	Stroke s2 = s.getStroke();
	boolean hasInnerStroke = s2 instanceof HasInnerStroke;
	if( hasInnerStroke )
		s2 = ((HasInnerStroke)s2).getInnerStroke();
	// A non-calligraphy stroke is first converted, then re-read from s, so that the width carried
	// over is that of the converted stroke.
	if( ! (s2 instanceof CalligraphyStroke) ) {
		setStrokeType( STROKE_TYPE_CALLIGRAPHY, s );
		c = (CalligraphyStroke)( hasInnerStroke ? ((HasInnerStroke)s.getStroke()).getInnerStroke() : s.getStroke() );
		}
	else
		c = (CalligraphyStroke)s2;
	// Only width and angle are kept, since the new CalligraphyStroke is built from just those two.
	Stroke newStroke = new CalligraphyStroke( c.getLineWidth(), newAngle );
	if( hasInnerStroke ) {
		HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
		s3.setInnerStroke( newStroke );
		newStroke = s3;
		}
	s.setStroke( newStroke );
	}
public static void setStrokeWaveAmplitude( final float newAmplitude, final HasStroke s ) {
	Stroke newStroke;
	WaveStroke w;
	Stroke s2 = s.getStroke();
	boolean hasInnerStroke = s2 instanceof HasInnerStroke;
	if( hasInnerStroke )
		s2 = ((HasInnerStroke)s2).getInnerStroke();
	// Any other stroke kind is first converted to a wave, so the amplitude is always applied to a
	// WaveStroke; width, wave length, cap and join are kept.
	if( s2 instanceof WaveStroke )
		w = (WaveStroke)s2;
	else {
		setStrokeType( STROKE_TYPE_WAVE, s );
		w = (WaveStroke)( hasInnerStroke ? ((HasInnerStroke)s.getStroke()).getInnerStroke() : s.getStroke() );
		}
	newStroke = new WaveStroke( w.getLineWidth(),
		w.getWaveLength(), newAmplitude, w.getEndCap(),
		w.getLineJoin() );
	 if( newStroke != null ) {
		if( hasInnerStroke ) {
			HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
			s3.setInnerStroke( newStroke );
			newStroke = s3;
		}
		s.setStroke( newStroke );
	}
	}
public static void setStrokeWaveLength( final float newLength, final HasStroke s ) {
	Stroke newStroke;
	WaveStroke w;
	Stroke s2 = s.getStroke();
	boolean hasInnerStroke = s2 instanceof HasInnerStroke;
	if( hasInnerStroke )
		s2 = ((HasInnerStroke)s2).getInnerStroke();
	// Mirrors setStrokeWaveAmplitude, but replaces the wave length and keeps the amplitude.
	if( s2 instanceof WaveStroke )
		w = (WaveStroke)s2;
	else {
		setStrokeType( STROKE_TYPE_WAVE, s );
		w = (WaveStroke)( hasInnerStroke ? ((HasInnerStroke)s.getStroke()).getInnerStroke() : s.getStroke() );
		}
	newStroke = new WaveStroke( w.getLineWidth(),
		newLength, w.getWaveAmplitude(), w.getEndCap(),
		w.getLineJoin() );
	 if( newStroke != null ) {
		if( hasInnerStroke ) {
			HasInnerStroke s3 = ((HasInnerStroke)s.getStroke()).cloneStroke();
			s3.setInnerStroke( newStroke );
			newStroke = s3;
		}
		s.setStroke( newStroke );
	}
	}
/**
 * Only a Color paint is changed; other paints are left as they are. The Color constructor requires
 * opacity between 0 and 255.
 */
public static void setStrokeOpacity( final int opacity, final HasStroke s ) {
	Paint p = s.getStrokePaint();
	if( p instanceof Color ) {
		Color c = (Color)p;
    p = new Color( c.getRed(), c.getGreen(), c.getBlue(), opacity );
    s.setStrokePaint( p );
		}
	}
public static void setStrokePaint( final Paint newPaint, final HasStroke s ) {
	Paint p = s.getStrokePaint();
	Paint p2 = newPaint;
	// The old alpha is kept when both paints are Colors; for example, with old alpha 128, an
	// opaque red becomes red with alpha 128.
	if( p instanceof Color && p2 instanceof Color ) {
		int opacity = ((Color)p).getAlpha();
		Color c = (Color)p2;
		p2 = new Color( c.getRed(), c.getGreen(), c.getBlue(), opacity );
		}
	s.setStrokePaint( p2 );
	}
/**
 * This method undoes the doWork() method.
 */
public void undoWork() {
	// Entry i of originals is restored onto node i, relying on getChangedObjects keeping the order
	// that doWork recorded.
	Object nodes[] = getChangedObjects();
	// Restore each original object that has been changed
	for( int i=0; i<originals.size(); i++ ) {
		Object original = originals.get( i );
		File f = null;
		if( original instanceof File ) {
			f = (File)original;
			// A File entry is a record written out by doWork and is read back before it is
			// applied.
			original = readObject( (File)original );
			}
		Object node = nodes[i];
		if( node instanceof DocumentNode && TextBubbleEditor.isTextBubble(node) )
			node = (DocumentNode)TextBubbleEditor.getShape( (VisualMember)node );
		// The record's type chooses how it is restored: a whole-node clone is assigned, while a
		// paint, flag or stroke is set back on the node.
		if( original instanceof HasMultipleStrokes )
			((Assignable)node).assign( original );
		else if( original instanceof Paint )
			((HasStroke)node).setStrokePaint( (Paint)original );
		else if( original instanceof Boolean )
			((HasStroke)node).setStrokeActive( ((Boolean)original).booleanValue() );
		else if( original instanceof Stroke )
			((HasStroke)node).setStroke( (Stroke)original );
		// Keep only the file reference instead of the loaded original
		if( f != null )
			originals.setElementAt( f, i );
		}
	}
/**
 * Returns -1 for a stroke of an unrecognised class, a value setNewStroke treats as invalid.
 */
public static float getStrokeWidth( final Stroke s ) {
	if( s instanceof BasicStroke )
		return ((BasicStroke)s).getLineWidth();
	if( s instanceof CalligraphyStroke )
		return ((CalligraphyStroke)s).getLineWidth();
	if( s instanceof WaveStroke )
		return ((WaveStroke)s).getLineWidth();
	if( s instanceof HasInnerStroke )
		return ((HasInnerStroke)s).getLineWidth();
	return -1.0f;
	}
/**
 * Unwraps one level of HasInnerStroke, then throws IllegalArgumentException for strokes without a
 * cap, which setNewStroke catches to fall back to butt caps.
 */
public static int getEndCap( Stroke s ) throws IllegalArgumentException {
	if( s instanceof HasInnerStroke )
		s = ((HasInnerStroke)s).getInnerStroke();
	if( s instanceof BasicStroke )
		return ((BasicStroke)s).getEndCap();
	if( s instanceof WaveStroke )
		return ((WaveStroke)s).getEndCap();
	throw new IllegalArgumentException( "The stroke type \"" + s.getClass().getName() + "\" is not recognized as supporting an end cap style." );
	}
/**
 * Same rules as getEndCap, but for the line join; callers fall back to a miter join when it
 * throws.
 */
public static int getLineJoin( Stroke s ) throws IllegalArgumentException {
	if( s instanceof HasInnerStroke )
		s = ((HasInnerStroke)s).getInnerStroke();
	if( s instanceof BasicStroke )
		return ((BasicStroke)s).getLineJoin();
	if( s instanceof WaveStroke )
		return ((WaveStroke)s).getLineJoin();
	throw new IllegalArgumentException( "The stroke type \"" + s.getClass().getName() + "\" is not recognized as supporting a line join style." );
	}
/**
 * A missing class is rethrown as NoClassDefFoundError carrying the original exception as its
 * cause, so callers need no checked exception handling.
 */
static Class classForName(final String className) { 
    try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
}
}
