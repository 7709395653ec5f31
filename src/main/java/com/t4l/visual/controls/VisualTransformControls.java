package com.t4l.visual.controls;

import com.obberex.geom.TransformUtils;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Transform;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.RectangularTransformAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A visual control that handles the logic of using transform 
 * handles (scaling, rotating, shearing) with a selection of objects.  
 * The controls register themselves with the canvas panel and the
 * document editor, so one instance is expected per canvas panel.
 */
public class VisualTransformControls extends VisualComponentControls {

	/* handle modes */
	private static final int HANDLE_SCALING  = 0;
	private static final int HANDLE_ROTATING = 1;
	private static final int HANDLE_SHEARING = 2;
	private static final int HANDLE_LOCKED   = 3;
	
	/** counter used to assign the mode values */
	private static int modeCtr=0;
	/** this mode allows the user to scale the objects by dragging the handles */
	public  static final int MODE_SCALING    = modeCtr++;
	/** this mode allows the user to rotate the objects by dragging the handles */
	public  static final int MODE_ROTATING   = modeCtr++;
	/** this mode allows the user to shear/skew the objects by dragging the handles */
	public  static final int MODE_SHEARING   = modeCtr++;
	/**
	 * MODE_PERSPECTIVE is 3 and MODE_WARPING is 4, assigned in declaration order after modeCtr
	 * starts at 0. setMode stores them but keeps whatever handles were current.
	 */
	public  static final int MODE_PERSPECTIVE= modeCtr++;
	public  static final int MODE_WARPING    = modeCtr++;
	
	/** The <code>DocumentEditor</code> key used to store the currently active <code>VisualTransformControls</code> */
	public static final String VISUAL_TRANSFORM_CONTROLS_KEY = "visualTransformControls";
	
	public static String UNCOMMITTED_TRANSFORM = "uncommitted transform key";
	public static String UNCOMMITTED_TRANSFORM_OFFSET = "uncommitted transform offset key";

	/** The directional resize cursors, indexed by handle: NW, N, NE, W, E, SW, S, SE */
	protected static Cursor[] cursors;
    /** the cursor used for rotating objects */
    protected static Cursor rotateCursor;
	static {
		rotateCursor = Tech4Learning.createCursor("resources/cursorRotate.gif", new java.awt.Point(5,4), "rotate cursor");
	}


	VisualTransformHandles[] handles;
	
	/** index to the current handle */
	int currentHandle = 0;

	/** are they active? */
	boolean active = true;
	/** nesting depth of mouse events being processed; action events are ignored meanwhile */
	int processingMouseEvent = 0;
	/** are they visible? */
	boolean visible  = true;

	/** are any of the current members locked? */
	boolean someLocked = false;
		
	/** the current mode */
	int mode  = MODE_SCALING;
	/** the document editor to whom these controls belong */
	DocumentEditor docEditor;
	
	/** are we editing an image? */
	boolean imageMode;
	/** the canvas panel these controls draw on */
	VisualCanvasPanel vcp;
	/** the key associated with the current transform */
	Object eventKey;
	
	/** constructs a new <code>VisualTransformControls</code> */
	public VisualTransformControls(VisualCanvasPanel vcp, DocumentEditor docEditor, boolean includeRotation){
			
		// The array order must match the HANDLE_* indices used for currentHandle.
		handles = new VisualTransformHandles[] {
			new ScalingHandles(vcp, includeRotation),
			new RotatingHandles(vcp),
			new ShearingHandles(vcp),
			new LockedHandles(vcp)
		};
		
		for(int i=0; i<handles.length; i++){
			// handlesListener and selectionListener are field initializers, so they are already
			// set when the constructor body runs.
			handles[i].addChangeListener(this.handlesListener);
		}
		
		// Registration is by key, so a later instance built for the same panel or editor replaces
		// this one in get().
		vcp.putClientProperty(VISUAL_TRANSFORM_CONTROLS_KEY, this);
		docEditor.set(VISUAL_TRANSFORM_CONTROLS_KEY, this);
		this.docEditor = docEditor;
		this.vcp = vcp;
		
		docEditor.getSelectionModel().addChangeListener(selectionListener);
		
		docEditor.getActionManager().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				// Changes made while a mouse event is being handled are ignored here, because the
				// release path calls resetHandles itself; resetting mid-drag would rebuild the
				// handles under the mouse.
				if(processingMouseEvent>0) return;
				resetHandles();
			}
		});
	}
	
	/** get the transform controls associated with a document editor */
	public static VisualTransformControls get(DocumentEditor docEditor){
		if(docEditor==null) return null;
		return (VisualTransformControls)docEditor.get(VISUAL_TRANSFORM_CONTROLS_KEY, null);
	}
	
	/** get the transform controls associated with a canvas panel */
	public static VisualTransformControls get(VisualCanvasPanel vcp){
		if(vcp==null) return null;
		return (VisualTransformControls)vcp.getClientProperty(VISUAL_TRANSFORM_CONTROLS_KEY);
	}
		
	/** are we editing an image? */
	public boolean isImageMode(){
		return imageMode;
	}
	
	/** set the image mode */
	public boolean setImageMode(boolean imageMode){
		// Returns whether the value changed; nothing is repainted or notified.
		if(imageMode==this.imageMode) return false;
		this.imageMode = imageMode;
		return true;
	}
	
	/** are they active? */
	public boolean isActive(){
		return active;
	}
	
	/** set whether these transform controls are "active". 
	 * @return whether the state was changed.  */
	public boolean setActive(boolean active){
		if(active==this.active) return false;
	    this.active = active;
        handles[currentHandle].repaint();
		// Only a change in activity notifies listeners; setVisible repaints without notifying.
		fireChangeListeners();
		return true;
	}

	/** Are they visible? This is different than &quot;active&quot;.
	 *  Sometimes, you want to be able to have the transform handles be active [resizeable] but not visible.
	 */
	public boolean isVisible(){
		return visible;
	}
	
	/** set whether these transform controls are "visible". 
	 * @return whether the state was changed. */
	public boolean setVisible(boolean visible){
		if(visible==this.visible) return false;
	    this.visible = visible;
        handles[currentHandle].repaint();
		return true;
	}
	
	public int getMode(){
		return mode;
	}
	
	/**
	 *	Not supported; always returns false.
	 */
	public boolean rotateClockwise() {
	    return false;
	}
	
	/**
	 * Not supported; always returns false.
	 */
	public boolean rotate(double angle) {
	    return false;
	}
	
    public void resetWarpHandles() {
    }
	
    
	/**
	 *	Not supported; always returns false.
	 */
	public boolean flipHorizontal() {
	    return false;
	}
	
	/**
	 *	Not supported; always returns false.
	 */
	public boolean flipVertical() {
	    return false;
	}
    
    /**
     *	Not supported; always returns false.
     */
    public boolean rotateCounterClockwise() {
        return false;
    }
	
	/** add a change listener */
	public void addChangeListener(ChangeListener listener){
		// Adding the same listener twice has no effect.
		if(changeListeners.contains(listener)) return;
		changeListeners.add(listener);
	}
	
	/** remove a change listener */
	public void removeChangeListener(ChangeListener listener){
		changeListeners.remove(listener);		
	}
	
	/** the change listeners */
	Vector changeListeners = new Vector();
	protected void fireChangeListeners(){
		// A new event is made for each listener, and one listener's exception does not stop the
		// rest.
		for(int i=0; i<changeListeners.size(); i++){
			ChangeListener listener = (ChangeListener)changeListeners.get(i);
			try{
				listener.stateChanged(new ChangeEvent(this));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Whether a handle is currently being dragged.
	 */
	 public boolean isDragging(){
	 	// -1 means no handle is being dragged.
	 	return handles[currentHandle].getCurrentHandle()!=-1;
	 }
	 
	 /** get the current transformation */
	 public Transform getTransform(){
	 	return handles[currentHandle].getTransform();
	 }
	 
	 /** set the mode */
	 public boolean setMode(int newMode){
		// While any selected object is locked, the locked handles stay current and only the stored
		// mode changes, so the chosen mode comes back once the lock goes away. The return value
		// reports a change of mode, not of handles.
		boolean modeChanged = this.mode!=newMode;
	 
		mode = newMode;
		if(!someLocked){
			if(mode==MODE_SCALING){
				currentHandle = HANDLE_SCALING;
			}else if(mode==MODE_ROTATING){
				currentHandle = HANDLE_ROTATING;
			}else if(mode==MODE_SHEARING){
				currentHandle = HANDLE_SHEARING;
			}
		}
		
		return modeChanged;
	 }
	 
	 /** does this contain the given point */
	public boolean contains(VisualComponent comp, Point2D pt){
		return false;
	}
	
	public void eventWasConsumed(AWTEvent e) {
	}
	
	/**
	 * Handles are drawn only in the overlay pass, where component is null. They are drawn only
	 * when both visible and active, and true is returned only then.
	 */
	public boolean paint(Graphics2D g, VisualComponent component, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// if component is not null, we shouldn't do anything here.
		if(component!=null){
			return false;
		}
		
		if(visible && active){
			g.setTransform(screenTransform);
			
			// set up for drawing the handles
			RenderingHints oldHints = g.getRenderingHints();
		
			if(handles[currentHandle].isAntialiased()){
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}else{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}

			try{
				/* tells the handles to draw themselves */
				handles[currentHandle].paint(g, screenTransform, abstractTransform);
			}finally{
				g.setTransform(abstractTransform);
				g.setRenderingHints(oldHints);
			}
			return true;
		}
		return false;
	}
	
	public boolean processEvent(AWTEvent e, VisualMember member, Point2D logicalXForm, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if(!active) return false;
		
		// The counter is raised before the MouseEvent check so that the finally block always
		// balances it, including for the early non-mouse return.
		processingMouseEvent++;
		try{
			if(!(e instanceof MouseEvent)) return false;
			MouseEvent me = (MouseEvent)e;
			
			boolean handled = handles[currentHandle].processMouseEvent(me, screenTransform, abstractTransform);
				
			if(handled && me.getID()==MouseEvent.MOUSE_PRESSED){
				// Every change fired during one drag carries this key, taken from the press time,
				// and it is handed to the actions built in transform.
				eventKey = new Long(me.getWhen());
				
				if(me.getClickCount()>1 && handled){
					if(isDoubleClickCyclingHandles()){
						// Cycles scaling (0), rotating (1), shearing (2), then back to 0.
						// Perspective (3) and warping (4) are never reached; from them, (3+1)%3 =
						// 1 and (4+1)%3 = 2.
						setMode((mode+1)%3); // cycle through modes
					}
				}
			} else if(me.getID()==MouseEvent.MOUSE_RELEASED){
				resetHandles();
			}
		
			return handled;
		}finally{
			processingMouseEvent--;
		}
	}
	
	private Boolean doubleClickCycles;
	
	/** does a double-click cycle the handles? */
	public boolean isDoubleClickCyclingHandles(){
		// An explicit setting on this instance overrides the preference, which defaults to true.
		if(doubleClickCycles!=null) return doubleClickCycles.booleanValue();
		
		return PreferenceManager.roaming.getBoolean("doubleClickCyclesTransformHandles", true);
	}
	
	/** 
	 * set whether a double-click cycles the handles between scaling, rotating, and shearing.
	 */
	public void setDoubleClickCyclingHandles(boolean cyclingEnabled){
		doubleClickCycles = new Boolean(cyclingEnabled);
		PreferenceManager.roaming.setBoolean("doubleClickCyclesTransformHandles", cyclingEnabled);
	}
	
	public Cursor getCursor(MouseEvent me, Point2D logicalXForm) {
		// create the cursors if needed
		if(cursors==null){
			cursors = new Cursor[] {
				Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
				null
			};
		}

		if(visible && active && currentHandle!=-1){
			VisualTransformHandles v = handles[currentHandle];
			if(v!=null){
				return v.getCursor(me);
			}else if(v==null){
				return null;
			}
		}
		
		return null;
	}
	
	public void transform(java.awt.geom.Rectangle2D originalRect, Transform transform, Object eventKey) {
		Object transformObject = transform.getTransform();
		
		try {
			DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
			
			// figure out which selected objects are "First Borns"
			selection = stripToFirstBornsOrImageSelections(selection);
			
			// determine which selected objects are members we can work with
			VisualMember[] members = isolateVisualMembers(selection);
			
			Action action;
			// RectangularTransform results need the original rectangle to rescale from, while
			// affine results are applied as a set transform. Any other transform type throws.
			if(transformObject instanceof RectangularTransform){
				RectangularTransform rt = (RectangularTransform)transformObject;
				action = new RectangularTransformAction(docEditor, members, originalRect, rt, eventKey);
			}else if(transformObject instanceof AffineTransform){
				AffineTransform at = (AffineTransform)transformObject;
				action = new SetTransformAction(docEditor, members, at, false, eventKey);
			}else{
				throw new RuntimeException("unsupport transform object: "+transformObject);
			}

			// update the handles whenever the action runs
			action.addActionHook(new Runnable(){
				public void run(){
					updateHandles();
				}
			});
			
			docEditor.getActionManager().perform(action);
		} catch (LockedException damn) {
			damn.printStackTrace();
		}
	}
	
	/** determine which selected objects are members we can work with */
	protected static VisualMember[] isolateVisualMembers(DocumentNode[] objects){
		int ctr = 0;
		
		for(int i=0; i<objects.length; i++){
			if(objects[i] instanceof VisualMember){
				ctr++;
			}
		}
		
		VisualMember[] members = new VisualMember[ctr];
		
		ctr = 0;
		for(int i=0; i<objects.length; i++){
			if(objects[i] instanceof VisualMember){
				members[ctr++] = (VisualMember)objects[i];
			}
		}
		
		return members;
	}
	
	/* resets the handles every time the selection changes */
	ChangeListener selectionListener = new ChangeListener(){
		public void stateChanged(ChangeEvent ce){
			resetHandles();
		}
	};
	
	/* applies a non-identity transform from the handles to the selection */
	ChangeListener handlesListener = new ChangeListener(){
		public void stateChanged(ChangeEvent ce){
			VisualTransformHandles vth = (VisualTransformHandles)ce.getSource();
			Transform transform = vth.getTransform();
			if(!transform.isIdentity()){
				transform(vth.getOriginalRectangle(), transform, eventKey);
			}
		}
	};
	
	public void resetHandles() {
		// The locked handles are chosen before setMode, which leaves currentHandle alone whenever
		// someLocked is true.
		someLocked = getSelectionLocked(false);
		if(someLocked){
			this.currentHandle = HANDLE_LOCKED;
		}
		
		setMode(mode);
		handles[currentHandle].repaint();
		
		// This is null when no visible member drawn with handles contributes an outline.
		Rectangle2D selectionBounds = getSelectionBounds(vcp);
		handles[currentHandle].reset(selectionBounds);
	}
	
	public void updateHandles() {
		someLocked = getSelectionLocked(false);
		if(someLocked){
			this.currentHandle = HANDLE_LOCKED;
		}
		
		setMode(mode);
		handles[currentHandle].repaint();
		
		handles[currentHandle].updateHandles();
		handles[currentHandle].repaint();
	}
	
	/**
	 * With all set, true means every first-born is locked; an empty selection then returns true.
	 * Otherwise true means at least one is locked.
	 */
	protected boolean getSelectionLocked(boolean all) {
		DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
		selection = stripToFirstBornsOrImageSelections(selection);
		if (all) {
			if (selection == null) {
				return false;
			}
			for (int i=0; i<selection.length; i++) {
				if (!selection[i].isLocked()) {
					return false;
				}
			}
			return true;
		} else {
			if (selection == null) {
				return false;
			}
			for (int i=0; i<selection.length; i++) {
				if (selection[i].isLocked()) {
					return true;
				}
			}
			return false;
		}
	}
	
	/** returns the bounds in abstract coordinates */
	protected static Rectangle2D getSelectionBounds(VisualCanvasPanel vcp){
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		
		// figure out which selected objects are "First Borns"
		selection = stripToFirstBornsOrImageSelections(selection);
		
		if(selection==null) return null;
		
		Rectangle2D sum = null;
		
		int ctr=0;
		
		GeneralPath g = new GeneralPath();
		
		for(int i=0; i<selection.length; i++){
			if(selection[i] instanceof VisualMember){
				VisualMember m = (VisualMember)selection[i];
				if(!m.isVisible() || !vcp.isDrawingHandles(m)) continue;

				m.getUntransformedOutline(true, g);
				g.transform(m.getTransform());
				
				g.reset();
				m.getOutline(true, g);

				try{
					Rectangle2D memberBounds = MiscAWT.getBounds(g, null, null);
					if(sum==null){
						sum = memberBounds;
					}else{
						sum.add(memberBounds);
					}
					
					ctr++;
				}catch(EmptyShapeException e){
					System.err.println("selection["+i+"] had no outline");
					ErrorManager.printOnce(e);
				}
			}
		}
		
		// A null result also covers a selection where nothing was visible or drawn with handles.
		if(sum==null) return null;
		
		return sum;
	}
	
	/** figures out which selected objects are "first borns"
	 * also removes null and duplicate elements
	 */
	private static DocumentNode[] stripToFirstBornsOrImageSelections(DocumentNode[] selection){
		/* replace each selected member by its top-most VisualMember ancestor */
		for (int i=0; i<selection.length; i++) {
			if(!(selection[i] instanceof ImageSelection)){
				// if selection[i] is a VisualMember, and its parent is also a VisualMember
				// keep looking until we get to something whose parent is not a VisualMember
				while(selection[i] instanceof VisualMember){
					if(((VisualMember)selection[i]).getParent() instanceof VisualMember){
						selection[i] = (VisualMember)((VisualMember)selection[i]).getParent();
					}else{
						break;
					}
				}
				// remove null if needed (parent could be null)
				if(selection[i] instanceof VisualMember){
					// A top-most member with no parent is dropped, so nodes whose chain ends in a
					// null parent contribute nothing.
					if(((VisualMember)selection[i]).getParent()==null){
						selection[i] = null;
					}
				}
				// drop an image if one of its image selections is also selected
				if (selection[i] instanceof VisualImage) {
					VisualImage parent = (VisualImage)selection[i];
					for (int child=0; child<parent.getChildCount(); child++) {
						VisualComponent childChild = (VisualComponent)parent.getChildAt(child);
						for (int x=0; x<selection.length; x++) {
							if (selection[x] instanceof ImageSelection) {
								if (selection[x]==childChild) {
									selection[i] = null;
								}
							}
						}
					}
				}
			}
		}
		
		int result = 0;
		
		// remove duplicates and count the remaining non-null values
		for(int i=0; i<selection.length; i++){
			if(selection[i]!=null){
				for(int i2=i+1; i2<selection.length; i2++){
					if(selection[i]==selection[i2]){
						selection[i2] = null;
					}
				}
				result++;
			}
		}
		
		DocumentNode[] obj = new DocumentNode[result];
		
		result = 0;
		for (int i=0; i<selection.length; i++) {
			if (selection[i]!=null) {
				obj[result++] = selection[i];
			}
		}
		
		return obj;
	}
	
	static class ScalingHandles extends VisualTransformHandles {
		public static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("scaleHandleColor", new Color(103,203,51));
		
		public ScalingHandles(VisualCanvasPanel component, boolean includeRotation){
			super(
				component, 
				HANDLES_CORNER | HANDLES_EDGE | (includeRotation ? HANDLES_ROTATION : 0),
				HANDLE_COLOR,
				HANDLE_COLOR.darker(), 
				HANDLE_COLOR.darker().darker()
			);
			
			/* 
			 * whenever the selection changes, only use the rotation handles
			 * if every selected object is transformable
			 */
			component.getSelectionModel().addChangeListener(
				new ChangeListener(){
					public void stateChanged(ChangeEvent ce){
						 DocumentNode[] selection = ScalingHandles.this.vcp.getSelectionModel().getSelection();
						 VisualMember[] transformables = SetTransformAction.isolateTransformableMembers(selection);
						 
						 // Rotation handles are offered only when every selected node is
						 // transformable. After the first selection change, this replaces the
						 // includeRotation value given to the constructor.
						 boolean includeRotation = transformables.length==selection.length;
						 setHandlesUsed(HANDLES_CORNER | HANDLES_EDGE | (includeRotation ? HANDLES_ROTATION : 0));
					}
				}
			);
		}
	
		/**
		 * Returns the cursor for the handle being dragged, or else for
		 * the first handle under the mouse.
		 */
		public Cursor getCursor(MouseEvent me) {
			int x = me.getX();
			int y = me.getY();
			// While dragging, the dragged handle decides the cursor; otherwise the first handle
			// under the mouse does, and -1 means none.
			int myHandle = currentHandle;
			for (int i=0; myHandle==-1 && i<handles.length; i++) {
				if (handles[i].contains(x, y)) {
					myHandle = i;
				}
			}
        
			if (myHandle == HANDLE_ROTATION) {
				return VisualTransformControls.rotateCursor;
			}
        
			// This relies on VisualTransformControls.cursors having been built first, which the
			// outer getCursor does before it delegates here.
			int cursorIndex = calculateDirectionalCursorIndex(myHandle, x, y);
        
			if (cursorIndex != -1) {
				return VisualTransformControls.cursors[cursorIndex];
			} else {
				return null;
			}
		}
		
		/**
		 * Determines which cursor (stored in VisualTransformControls.cursors) should be used for the
		 * given handle; the index is the handle index itself.
		 */
		protected int calculateDirectionalCursorIndex(int handleIndex, float x, float y) {
			Transform transform = getTransform();
			AffineTransform af;
			if (transform.getTransform() instanceof AffineTransform) {
				af = (AffineTransform)transform.getTransform();
			} else {
				af = ((RectangularTransform)transform.getTransform()).createAffineTransform();
			}
			// The handle index is returned unchanged, which matches the NW, N, NE, W, E, SW, S, SE
			// order of the cursors array.
			return handleIndex;
		}
	
		protected Point2D[] getAbstractCorners() {
			Rectangle2D bounds = VisualTransformControls.getSelectionBounds(vcp);
			// Live selection bounds are used, except while the rotation handle is dragged or when
			// there are no bounds.
			if ((bounds!=null) && (getCurrentHandle()!=HANDLE_ROTATION)) {
				Point2D[] pts = new Point2D[4];
				pts[0] = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
				pts[1] = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
				pts[2] = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
				pts[3] = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
				return pts;
			} else {
				return super.getAbstractCorners();
			}
		}
		
		protected void mouseDragged(int handle, int modifiers, Point2D originalAbstractPt, Point2D currentAbstractPt, Point2D newPt){
			// Rotation is around the centre of the rectangle at press time, measured from the
			// press point. With the anchor at (0,0), a press at (10,0) (angle 0) and a drag to
			// (0,10) (angle π/2) rotate by π/2.
			if(handle==HANDLE_ROTATION){
				Point2D anchor = new Point2D.Double(originalAbstractRect.getCenterX(), originalAbstractRect.getCenterY());

				double startAngle = Math.atan2(originalAbstractPt.getY()-anchor.getY(), originalAbstractPt.getX()-anchor.getX());
				double newAngle = Math.atan2(newPt.getY()-anchor.getY(), newPt.getX()-anchor.getX());

				AffineTransform af = new AffineTransform();
				af.setToRotation(newAngle-startAngle, anchor.getX(), anchor.getY());

				this.setTransform(new Transform(af));
			} else {
				boolean changeProportion = false;
				boolean shift = (modifiers & MouseEvent.SHIFT_MASK)>0;
				changeProportion = shouldScaleProportionally(currentHandle, shift);
				
				Rectangle2D newRect = VisualTransformHandles.scaleRectangle(originalAbstractRect, newPt, handle, changeProportion, null);

				// The minimum is applied before the RectangularTransform is built, so the target
				// rectangle is never narrower or shorter than 0.1.
				enforceMinimumSize(newRect, handle);
				
				RectangularTransform rt = new RectangularTransform(originalAbstractRect, newRect);
				this.setTransform(new Transform(rt));
			}
		}
		
		/** prevent the objects from being scaled to less than a set minimum */
		private double MIN_WIDTH = 1/10d;
		private double MIN_HEIGHT = 1/10d;
		protected void enforceMinimumSize(Rectangle2D rect, int handle){
			if(rect.getWidth() < MIN_WIDTH){
				// east-side handles keep the left edge, all others keep the right edge
				if(handle!=HANDLE_EAST && handle!=HANDLE_NORTHEAST && handle!=HANDLE_SOUTHEAST){
					rect.setFrame(rect.getMaxX() - MIN_WIDTH, rect.getY(), MIN_WIDTH, rect.getHeight());
				}else{
					rect.setFrame(rect.getMinX(), rect.getY(), MIN_WIDTH, rect.getHeight());
				}
			}
			
			if(rect.getHeight() < MIN_HEIGHT){
				// south-side handles keep the top edge, all others keep the bottom edge
				if(handle!=HANDLE_SOUTH && handle!=HANDLE_SOUTHWEST && handle!=HANDLE_SOUTHEAST){
					rect.setFrame(rect.getX(), rect.getMaxY() - MIN_HEIGHT, rect.getWidth(), MIN_HEIGHT);
				}else{
					rect.setFrame(rect.getX(), rect.getY(), rect.getWidth(), MIN_HEIGHT);
				}
			}
		}		
		
		public boolean isAntialiased(){
			return true;
		}
		
		/**
		 * decides whether objects should be scaled anamorphically or not
		 */
		protected boolean shouldScaleProportionally(int handleIndex, boolean shiftDown) {
			boolean changeProportion = false;
			switch (handleIndex) {
				// corner handles
				case HANDLE_NORTHWEST:
				case HANDLE_NORTHEAST:
				case HANDLE_SOUTHWEST:
				case HANDLE_SOUTHEAST:
					changeProportion = true;
					DocumentNode[] selection = vcp.getDocumentEditor().getSelectionModel().getSelection();
					if (selection!=null) {
						selection = DocumentNodeUtils.filterRootObjects(selection);
						if ((selection.length==1) && (selection[0] instanceof VisualMember)) {
							changeProportion = ((VisualMember)selection[0]).scalesProportionally();
						}
					}
					break;
				// edge handles
				case HANDLE_NORTH:
				case HANDLE_WEST:
				case HANDLE_EAST:
				case HANDLE_SOUTH:
					changeProportion = false;
					break;
			}
			if (shiftDown) {
				changeProportion = !changeProportion;
			}
			return changeProportion;
		}
	
	}
	
	static class RotatingHandles extends VisualTransformHandles {
		private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("rotateHandleColor", new Color(151,51,203));
		public RotatingHandles(VisualCanvasPanel component){
			super(
				component, 
				HANDLES_CORNER | HANDLES_EDGE,
				HANDLE_COLOR,
				HANDLE_COLOR.darker(), 
				HANDLE_COLOR.darker().darker()
			);
		}
	
		public Cursor getCursor(MouseEvent me) {
			// rotating never has a cursor
			return null;
		}
		
		/**
		 * The angle is measured again from the press point on every drag, so each transform holds
		 * the full rotation since the press, not the step since the last event.
		 */
		protected void mouseDragged(int handle, int modifiers, Point2D originalAbstractPt, Point2D currentAbstractPt, Point2D newPt){
			Point2D anchor = new Point2D.Double(originalAbstractRect.getCenterX(), originalAbstractRect.getCenterY());
			double startAngle = Math.atan2(originalAbstractPt.getY()-anchor.getY(), originalAbstractPt.getX()-anchor.getX());
			double newAngle = Math.atan2(newPt.getY()-anchor.getY(), newPt.getX()-anchor.getX());
			AffineTransform af = new AffineTransform();
			af.setToRotation(newAngle-startAngle, anchor.getX(), anchor.getY());
			this.setTransform(new Transform(af));
		}
	}
	static class ShearingHandles extends VisualTransformHandles {
		private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("shearHandleColor", new Color(233,147,59));
		public ShearingHandles(VisualCanvasPanel component){
			super(
				component, 
				HANDLES_CORNER | HANDLES_EDGE,
				HANDLE_COLOR,
				HANDLE_COLOR.darker(), 
				HANDLE_COLOR.darker().darker()
			);
		}
		
		public Cursor getCursor(MouseEvent me) {
			// shearing never has a cursor
			return null;
		}
	
		protected void mouseDragged(int handle, int modifiers, Point2D originalAbstractPt, Point2D currentAbstractPt, Point2D newPt){
			Point2D p1 = new Point2D.Double();
			Point2D p2 = new Point2D.Double();
			Rectangle2D r = originalAbstractRect;
			
			// p1 and p2 are the points that stay fixed while the handle is dragged
			if (handle == HANDLE_NORTHWEST) {
				p1.setLocation(r.getX()+r.getWidth(), r.getY());
				p2.setLocation(r.getX(), r.getY()+r.getHeight());
			} else if (handle == HANDLE_NORTHEAST) {
				p1.setLocation(r.getX(), r.getY());
				p2.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight());
			} else if (handle == HANDLE_SOUTHWEST) {
				p1.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight());
				p2.setLocation(r.getX(), r.getY());
			} else if (handle == HANDLE_SOUTHEAST) {
				p1.setLocation(r.getX(), r.getY()+r.getHeight());
				p2.setLocation(r.getX()+r.getWidth(), r.getY());
			} else if (handle == HANDLE_NORTH) {
				p1.setLocation(r.getX(), r.getY()+r.getHeight());
				p2.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight());
			} else if (handle == HANDLE_SOUTH) {
				p1.setLocation(r.getX(), r.getY());
				p2.setLocation(r.getX()+r.getWidth(), r.getY());
			} else if (handle == HANDLE_EAST) {
				p1.setLocation(r.getX(), r.getY());
				p2.setLocation(r.getX(), r.getY()+r.getHeight());
			} else if (handle == HANDLE_WEST) {
				p1.setLocation(r.getX()+r.getWidth(), r.getY());
				p2.setLocation(r.getX()+r.getWidth(), r.getY()+originalAbstractRect.getHeight());
			} else {
				throw new IllegalArgumentException("Unexpected handle: "+handle);
			}
			
			AffineTransform transform = TransformUtils.createAffineTransform(originalAbstractPt.getX(), originalAbstractPt.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY(), newPt.getX(), newPt.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY());
			
			this.setTransform(new Transform(transform));
		}
	}

	static class LockedHandles extends VisualTransformHandles {
        private static Color HANDLE_COLOR = PreferenceManager.roaming.getColor("lockedHandleColor", Color.gray);
        public LockedHandles(VisualCanvasPanel component){
            super(
                component, 
                HANDLES_CORNER | HANDLES_EDGE,
                HANDLE_COLOR,
                HANDLE_COLOR.darker(), 
                HANDLE_COLOR.darker().darker()
            );
        }
		
		public Cursor getCursor(MouseEvent me) {
			// locked handles have no cursor
			return null;
		}
		
		protected void mouseDragged(int handle, int modifiers, Point2D originalAbstractPt, Point2D currentAbstractPt, Point2D newPt){
			// locked handles ignore dragging
		}
	}

}
