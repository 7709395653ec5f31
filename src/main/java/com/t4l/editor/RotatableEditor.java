/*
 * Provides rotate commands for the current selection, either as fixed quarter turns from menu
 * items or as a typed angle from a small dialog. The menu items share one listener that calls
 * rotateClockwise, rotateCounterClockwise or the dialog. Each of these paths ends in rotate(float,
 * boolean, Object), which builds SetTransformAction objects and performs them through the
 * document's action manager. When visual transform controls are stored on the document editor, the
 * quarter-turn and radian paths let those controls handle the request first. Cloned members are
 * cached and dropped on selection changes, unknown actions and completed rotations, while centers
 * captured per event key keep repeated absolute rotations turning about the same points.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * Base class for editors that rotate. This class keeps copies of the
 * selected members as they were before they are edited.
 * 
 *  
 */

public abstract class RotatableEditor extends Editor {

	/**
	 * Cached clones of the selected transformable root members, built lazily by
	 * getOriginalMembers; null until first needed and emptied by the listeners and rotate methods.
	 */
	Vector originals;

	/**
	 * Empties the clone cache on every selection change, so the clones never belong to an earlier
	 * selection.
	 */
	ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (originals != null)
				originals.clear();
		}
	};

	/**
	 * Bit flag that enables the clockwise and counterclockwise quarter-turn items; it combines
	 * with FREE_ROTATE using |, so a mask of 3 enables all three items.
	 */
	public static final int NINETY_INCREMENTS = 1;

	/**
	 * Bit flag that enables the item opening the angle dialog.
	 */
	public static final int FREE_ROTATE = 2;

	/**
	 * Decides which rotate items updateObjectMenu adds; 0 adds none, and the single-argument
	 * constructor leaves it at 0.
	 */
	int objectMenuMask = 0;

	/**
	 * Same flags as the object mask, applied by updateContextualMenu.
	 */
	int contextualMenuMask = 0;

	protected LocalizedMenuItem clockwiseItem = new LocalizedMenuItem(Strings
	        .getDefaultStrings(), "RotateClockwise");

	protected LocalizedMenuItem counterClockwiseItem = new LocalizedMenuItem(
	        Strings.getDefaultStrings(), "RotateCounterClockwise");

	protected LocalizedMenuItem rotateItem = new LocalizedMenuItem(Strings
	        .getDefaultStrings(), "ROTATE_MENU");

	/**
	 * Dispatches by the identity of the source item; the dialog title is looked up in the default
	 * strings at the time of the click.
	 */
	private ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == clockwiseItem)
				RotatableEditor.this.rotateClockwise();
			else if (src == counterClockwiseItem)
				RotatableEditor.this.rotateCounterClockwise();
			else if (src == rotateItem) {
				rotate(Strings.getDefaultStrings().get("ROTATE_DIALOG_TITLE"));
			}
		}
	};

	/**
	 * Event key of the replacing rotation whose centers are held in lastCenters; a null or
	 * different key causes new centers to be captured.
	 */
	private Object lastEventKey;

	/**
	 * Maps member IDs, boxed as Long, to the bounds centers captured at the start of a keyed
	 * replacing rotation, so each step of one gesture turns about the same point even though the
	 * bounds change.
	 */
	private Hashtable lastCenters;

	/**
	 * Returns the cached clones, building them from the current selection when the cache is empty:
	 * transformable members are isolated and reduced to root objects, then each is cloned (images
	 * through clone(true), others through cloneNode) and given the original's ID so that a clone
	 * can be matched to its live member.
	 */
	private VisualMember[] getOriginalMembers() {

		if (originals == null)
			originals = new Vector();

		if (originals.size() == 0) {
			DocumentNode[] selected = getSelectionModel().getSelection();
			VisualMember[] members = SetTransformAction
			        .isolateTransformableMembers(selected);

			members = (VisualMember[]) DocumentNodeUtils
			        .filterRootObjects(members);
			for (int i = 0; i < members.length; i++) {
				VisualMember clone;
				if (members[i] instanceof VisualImage) {
					clone = ((VisualImage) members[i]).clone(true);
				} else {
					clone = (VisualMember) members[i].cloneNode();
				}
				clone.requestID(members[i].getID());
				originals.add(clone);
			}
		}

		return (VisualMember[]) originals.toArray(new VisualMember[originals
		        .size()]);

	}

	/**
	 * Each mask must lie between 0 and NINETY_INCREMENTS|FREE_ROTATE, which is 3; for example 4 or
	 * -1 throws IllegalArgumentException, while 0 is allowed and shows no items. The listeners are
	 * already registered by the delegated constructor before this check runs.
	 */
	public RotatableEditor(ApplicationFrame appFrame, int objectMenuMask,
	        int contextualMenuMask) {
		this(appFrame);
		if (objectMenuMask < 0 || objectMenuMask > (NINETY_INCREMENTS | FREE_ROTATE))
			throw new IllegalArgumentException(
			        "objectMenuMask should be a sum of possible menu options (NINETY_INCREMENTS or FREE_ROTATE).");
		if (contextualMenuMask < 0
		        || contextualMenuMask > (NINETY_INCREMENTS | FREE_ROTATE))
			throw new IllegalArgumentException(
			        "contextualMenuMask should be a sum of possible menu options (NINETY_INCREMENTS or FREE_ROTATE).");
		this.objectMenuMask = objectMenuMask;
		this.contextualMenuMask = contextualMenuMask;
	}

	/**
	 * Registers the canvas modes NO_MODE and MARQUEE_MODE, then wires the listeners: transform and
	 * object-change actions refresh the controls, while any other action and any selection change
	 * clears the clone cache.
	 */
	public RotatableEditor(ApplicationFrame appFrame) {
		super(appFrame, new int[] { VisualCanvasPanel.NO_MODE,
		        VisualCanvasPanel.MARQUEE_MODE } );
		getDocumentManager().addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == null)
					return;
				if (src instanceof SetTransformAction
				        || src instanceof ChangeObjectsAction) {
					RotatableEditor.this.updateComponents();
				} else {
					// we don't know how this action affects the objects; clear
					// the originals table
					if (originals != null)
						originals.clear();
				}
			}
		} );

		getSelectionModel().addChangeListener(selectionListener);
		clockwiseItem.addActionListener(menuListener);
		counterClockwiseItem.addActionListener( menuListener ) ;
		rotateItem.addActionListener(menuListener);

	}

	/**
	 * return true if a rotation action should apply specified rotations
	 * separately for selected objects. Returning false indicates that all
	 * rotations should be applied as a whole to the selection.
	 */

	public boolean isRotatingSeparately() {
		// The default of false sends rotate through the branch that turns the whole selection
		// about the center of its combined bounds.
		return false;
	}

	/**
	 * 
	 * return true if specified rotations should replace current rotations. If
	 * false, then rotations are relative to existing rotation.
	 */

	public boolean isReplacingTransform() {
		return false;
	}

	/**
	 * Removes from the list the parent of every ImageSelection found in it.
	 * 
	 * @return the nodes without those parents
	 */
	private DocumentNode[] filter(DocumentNode[] nodes) {
		// size starts at the array length and drops once for each slot set to null, so equality
		// below means nothing was removed and the same array is returned. Otherwise the input
		// array is left with null slots. Example: for [img, sel], where sel is an ImageSelection
		// whose parent is img, img's slot is nulled, size becomes 1, and the result is [sel].
		int size = nodes.length ;

		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof ImageSelection) {
				DocumentNode parent = ((ImageSelection) nodes[i]).getParent();

				for (int j = 0; j < nodes.length; j++) {
					if (nodes[j] == parent && parent != null) {
						nodes[j] = null;
						size-- ;
					}
				}
			}
		}

		if ( size == nodes.length ) return nodes ;

		DocumentNode[] filtered = new DocumentNode[size] ;

		int ctr = 0 ;
		for ( int i = 0 ; i < nodes.length ; i++ ) {
			if (nodes[i] != null) {
				filtered[ctr++] = nodes[i];
			}
		}

		return filtered;
	}

	/**
	 * Rotate by the specified angle.
	 *  
	 */

	public void rotate(float degrees, boolean replacingTransform, Object eventKey) {

		// The angle arrives in degrees; 90, for example, becomes about 1.5708 radians for
		// AffineTransform.
		float theta = (float) ( Math.toRadians(degrees)  ) ;
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		SelectionModel selectionModel = docEditor.getSelectionModel();
		DocumentNode obj[] = selectionModel.getSelection();
		obj = filter( obj ) ;
		obj = DocumentNodeUtils.filterRootObjects(obj);
		boolean happy;

		if (isRotatingSeparately()) {

			// Reads the selection again instead of using obj, so the ImageSelection filtering
			// above does not apply on this path.
			VisualMember m[] = SetTransformAction
			        .isolateTransformableMembers(selectionModel.getSelection());
			m = (VisualMember[]) DocumentNodeUtils.filterRootObjects(m);

			if (m.length == 0)
				return;

			AffineTransform transforms[] = new AffineTransform[m.length];
			if ( replacingTransform ) {

				// A null key, or a key that differs from the stored one, forces new centers; the
				// same non-null key given again reuses the centers captured on its first call.
				if ( eventKey == null
				        || ( lastEventKey != null && !lastEventKey.equals(eventKey) ) )
					lastEventKey = null ;

				if ( lastEventKey == null ) {
					lastEventKey = eventKey;
					if ( lastCenters == null )
						lastCenters = new Hashtable() ;
					lastCenters.clear() ;
					for (int i = 0; i < m.length; i++) {
						Rectangle2D r = m[i].getBounds() ;
						// Keys are boxed IDs; the lookups below build equal Long objects, which
						// Hashtable matches through equals.
						lastCenters.put( new Long( m[i].getID() ), new Point2D.Float( (float) r.getCenterX(), (float) r.getCenterY() ) ) ;
					}
				}

				// Outlines are fetched per member only when its canvas constrains children, then
				// reused on every retry.
				GeneralPath[] scratch = new GeneralPath[m.length];

				// the idea here is to check to see if our desired rotation
				// causes
				// objects to
				// go out of bounds of the canvas. If so, it tries
				// rotating by an extra offset in either direction, growing
				// in increments of 0.01 radians, until a rotation is found
				// that keeps
				// the objects
				// inside of the canvas, giving up past pi radians.

				happy = false;
				// Extra offset tried on both sides of theta; it grows by 0.01 after each failed
				// pass, so about 315 passes run before passing pi ends the attempt.
				float incr = 0.0f;
				AffineTransform combined = new AffineTransform();
				AffineTransform rotationTransform = new AffineTransform() ;
				Rectangle2D scratchR = new Rectangle2D.Double() ;
				for (int i = 0; i < transforms.length; i++)
					transforms[i] = new AffineTransform();

				while ( !happy ) {
					happy = true;

					// The pass stops at the first member that leaves the canvas, and the whole
					// pass restarts with a larger offset for all members.
					for (int i = 0; i < m.length && happy; i++) {
						AffineTransform base = m[i].getTransform();

						if (m[i] instanceof VisualShape)
							base = ( (VisualShape) m[i] )
							        .getAppliedTransform();

						double cx = ( (Point2D) lastCenters.get( new Long( m[i].getID() ) ) ).getX() ;
						double cy = ( (Point2D) lastCenters.get( new Long( m[i].getID() ) ) ).getY() ;


						if (incr == 0.0f) {

							// The applied turn is the requested angle minus the member's current
							// rotation, which gives replacing semantics: a member at 30 degrees
							// with 90 requested is turned by 60 degrees about its captured center.
							rotationTransform.setToRotation( - Math.toRadians( m[i].getRotation() ) + theta, cx, cy ) ;
							combined = transforms[i] ;
							// Reuses the transform object held in transforms[i], so retries
							// allocate nothing; setTransform followed by preConcatenate applies
							// the base transform first and the rotation after it.
							combined.setTransform( base ) ;
							combined.preConcatenate( rotationTransform ) ;

							if (m[i].getCanvas().isConstrainingChildren()) {

								if ( scratch[i] == null ) {
									scratch[i] = m[i].getOutline( true, null ) ;
								}
								// Only the rotation is applied to the outline before it is tested
								// against the canvas bounds.
								if ( !m[i].getCanvas().getBounds().contains(
								        MiscAWT.getBounds( scratch[i], rotationTransform, scratchR ) ) )
									happy = false;
								else
									happy = true;
							}

							transforms[i] = combined;
						} else {
							// The positive offset is tried first.
							rotationTransform.setToRotation( - Math.toRadians( m[i].getRotation() ) + theta + incr,
							        cx, cy ) ;
							combined = transforms[i] ;
							combined.setTransform( base ) ;
							combined.preConcatenate( rotationTransform )  ;

							if (m[i].getCanvas().isConstrainingChildren() ) {
								if ( scratch[i] == null ) {
									scratch[i] = m[i].getOutline( true, null ) ;
								}
								if ( !m[i].getCanvas().getBounds().contains(
								        MiscAWT.getBounds( scratch[i],
								                rotationTransform, scratchR ) ) )
									happy = false;
								else
									happy = true;
							}

							transforms[i] = combined;

							if ( !happy ) {
								// The negative offset is tried only when the positive one left the
								// canvas.
								rotationTransform.setToRotation( - Math.toRadians( m[i].getRotation() ) + theta - incr,
								        cx, cy );
								combined = transforms[i] ;
								combined.setTransform( base ) ;
								combined.preConcatenate( rotationTransform );

								if (m[i].getCanvas().isConstrainingChildren() ) {
									if ( scratch[i] == null ) {
										scratch[i] = m[i].getOutline( true, null ) ;
									}
									if ( !m[i].getCanvas().getBounds().contains(
									        MiscAWT.getBounds( scratch[i],
									                rotationTransform,
									                scratchR ) ) )
										happy = false;
									else
										happy = true;
								}

								transforms[i] = combined;

							}
						}

					}
					// A pass in which every member fits ends the loop with transforms holding the
					// chosen combined transforms.
					if ( !happy ) {
						incr += 0.01 ;
						// If no offset up to pi keeps the members inside, the controls are
						// refreshed and the rotation is dropped without performing any action.
						if ( incr > Math.PI ) {
							updateComponents() ;
							return ;
						}
					}

				}

			} else {
				// Relative rotation: each member turns by theta about the center of its current
				// bounds, with no canvas check.
				for (int i = 0; i < m.length; i++) {
					Rectangle2D r = m[i].getBounds();
					AffineTransform rotation = new AffineTransform();
					rotation.setToRotation(theta, r.getCenterX(), r
					        .getCenterY());
					transforms[i] = rotation;
				}
			}

			try {
				SetTransformAction action = new SetTransformAction(docEditor, m,
				        transforms, replacingTransform, eventKey);
				// Keeps the selection after the action equal to the selection before it, so the
				// same members stay selected.
				action.setSelectionAfterAction(action
				        .getSelectionBeforeAction());
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				// A locked document makes the rotation print the stack trace and do nothing else.
				e.printStackTrace();
			}
		} else {

			Rectangle2D r = null;

			// Unions the bounds of the VisualComponent nodes among the filtered roots; other nodes
			// are still passed to the action but do not move the center.
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualComponent) {
					VisualComponent component = (VisualComponent) obj[i];
					if (r == null)
						r = component.getBounds();
					else {
						r.add(component.getBounds());
					}
				}
			}

			// A selection with no components throws instead of returning quietly.
			if (r == null)
				throw new RuntimeException(
				        "No rotatable components were selected.");

			AffineTransform transform = new AffineTransform();
			transform.setToRotation(theta, r.getCenterX(), r.getCenterY());

			try {
				SetTransformAction action = new SetTransformAction(docEditor,
				        obj, transform, replacingTransform, eventKey);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		}

		// After a replacing rotation the cached clones no longer match the members, so they are
		// dropped.
		if (replacingTransform && originals != null)
			originals.clear();
	}

	/**
	 * Looks up the controls in the document editor under "visualTransformControls"; returns null
	 * when there is no document editor.
	 */
	private VisualTransformControls getVisualTransformControls() {

		DocumentEditor docEditor = getDocumentEditor();

		if (docEditor == null)
			return null;

		return (VisualTransformControls) docEditor.get(
		        "visualTransformControls", null);

	}

	/**
	 * A true result from the transform controls means they handled the turn; otherwise this
	 * applies a relative 90 degree turn with no event key.
	 */
	public void rotateClockwise() {
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null && vtc.rotateClockwise())
			return;

		rotate(90.0f, false, null);
		if (originals != null)
			originals.clear();

	}

	/**
	 * angle is in radians and is converted for the degree-based rotate, so pi/2 becomes 90.
	 */
	public void rotate(double angle) {

		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null && vtc.rotate(angle))
			return;

		rotate((float) Math.toDegrees(angle), false, null);

		if (originals != null)
			originals.clear();
	}

	DialogPanel dp;

	/**
	 * A new dialog is made on each call, loaded with the current rotation; saving it applies the
	 * typed value as a replacing rotation.
	 */
	public void rotate(String dialogTitle) {
		dp = new DialogPanel();
		dp.load();
		dp.showDialog(appFrame, dialogTitle);
	}

	/**
	 * Mirrors rotateClockwise with -90 degrees.
	 */
	public void rotateCounterClockwise() {
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null && vtc.rotateCounterClockwise())
			return;

		rotate(-90.0f, false, null);
		if (originals != null)
			originals.clear();

	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(false);
	}

	/**
	 * Resolved by name on the first acceptsObject call and cached afterwards.
	 */
	static Class visualTableClass = null;

	public boolean acceptsObject(DocumentNode obj) {

		// Rejects tables and any node inside a table; otherwise a node must be an unlocked,
		// transformable member that is not heavyweight.
		if (obj.isDescendantOf( visualTableClass == null ? ( visualTableClass = classForName( "com.t4l.visual.VisualTable" ) ) : visualTableClass ) || obj instanceof VisualTable)
			return false ;
		
		return obj instanceof VisualMember && obj instanceof CanTransform && !( (VisualMember) obj ).isLocked()
		        && !( obj instanceof HeavyweightVisualMember );

	}

	/**
	 * Prefers the leading selection, then the first member in selection order, and returns null
	 * when there is none.
	 */
	public VisualMember getVisualMember() {
		SelectionModel sm = getSelectionModel();
		Object obj = sm.getLeadingSelection();

		if (obj instanceof VisualMember)
			return (VisualMember) obj;

		Object[] selection = sm.getSelection();
		for (int i = 0; i < selection.length; i++)
			if (selection[i] instanceof VisualMember)
				return (VisualMember) selection[i];

		return null;
	}

	/**
	 * Counts in a first pass and fills in a second, so the array has exactly the right size and
	 * keeps the selection order.
	 */
	public VisualMember[] getVisualMembers() {
		SelectionModel sm = getSelectionModel();
		Object[] selection = sm.getSelection();

		int ctr = 0;

		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				ctr++;
			}
		}

		VisualMember[] result = new VisualMember[ctr];
		ctr = 0;

		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				result[ctr++] = (VisualMember) selection[i];
			}
		}

		return result;

	}

	/**
	 * Returns 0 when nothing is selected; this value seeds the dialog and is the reference for
	 * isDirty.
	 */
	public float getRotation() {
		VisualMember m = getVisualMember();
		if (m == null)
			return 0.0f;

		return m.getRotation();
	}

	public void updateObjectMenu(JMenu menu) {

		// Re-enables the shared items on each call, because the contextual menu may have disabled
		// them for a locked member.
		clockwiseItem.setEnabled(true);
		counterClockwiseItem.setEnabled(true);
		rotateItem.setEnabled(true);

		if (objectMenuMask > 0) {

			if (menu.getItemCount() > 0)
				menu.addSeparator();

			if ((objectMenuMask & NINETY_INCREMENTS) > 0) {
				menu.add(clockwiseItem);
				menu.add(counterClockwiseItem);
			}
			if ((objectMenuMask & FREE_ROTATE) > 0) {
				if ( shouldShowFreeRotate() )
					menu.add(rotateItem);
			}
		}

	}

	public void updateContextualMenu(JPopupMenu menu,
	        DocumentNode clickedObject, Point2D point) {
		// Adds nothing when the contextual mask is 0, the click was not on a member, or a text box
		// is being edited.
		if (contextualMenuMask <= 0
		        || !( clickedObject instanceof VisualMember ) || appFrame.isTextBoxInEditingMode())
			return;

		// The items are shared with the object menu, so this enabled state lasts until
		// updateObjectMenu resets it.
		boolean locked = ( (VisualMember) clickedObject ).isLocked();
		clockwiseItem.setEnabled(!locked);
		counterClockwiseItem.setEnabled(!locked);
		rotateItem.setEnabled(!locked);

		if (menu.getComponentCount() > 0)
			menu.addSeparator();

		if ((contextualMenuMask & NINETY_INCREMENTS) > 0) {
			menu.add(clockwiseItem);
			menu.add(counterClockwiseItem);
		}
		if ((contextualMenuMask & FREE_ROTATE) > 0) {
			if ( shouldShowFreeRotate() )
				menu.add(rotateItem);
		}

	}

	/**
	 * Dialog body: a label, the angle field, a degrees label and a filler panel.
	 */
	class DialogPanel extends SaveablePanel {

		FloatPanel rotationField = new FloatPanel(6, -360.0f, 360.0f, 0.0f, 1.0f);

		JLabel rotationLabel = new JLabel(Strings.Get("RotatableEditor.Rotate"));

		JLabel degreesLabel = new JLabel(Strings
		        .Get("RotatableEditor.Degrees"));

		public DialogPanel() {

			setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;

			c.insets = new Insets(3, 3, 3, 3);

			add(rotationLabel, c);
			c.gridx++;
			add(rotationField, c);
			c.gridx++;
			add(degreesLabel, c);

			c.gridx++;
			// The filler takes all extra width, so the three controls stay to the left.
			c.weightx = 1.0;
			add(new JPanel(), c);

		}

		protected String getRevertText() {
			return null;
		}

		public void load() {
			rotationField.setFloat(RotatableEditor.this.getRotation());
		}

		public boolean isDirty() {
			// Compares the field's value with the current rotation as exact floats.
			return rotationField.getFloat() != RotatableEditor.this
			        .getRotation();
		}

		public boolean save() {
			// Commits before reading, so text still being typed is taken into account.
			rotationField.commit();
			// Replacing rotation with a null key, so each save captures fresh centers.
			RotatableEditor.this.rotate(rotationField.getFloat(), true, null);
			return true;
		}

	}

	/**
	 * Refreshes the text of the three shared items after the base class updates.
	 */
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		rotateItem.updateLocale(locale);
		clockwiseItem.updateLocale(locale);
		counterClockwiseItem.updateLocale(locale);
	}
	
	protected boolean shouldShowFreeRotate() {
		return shouldShow();
	}

	/**
	 * Reports a missing class as NoClassDefFoundError with the ClassNotFoundException attached as
	 * its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError() ;
			throw (NoClassDefFoundError) error.initCause(e) ;
		}
	}

}
