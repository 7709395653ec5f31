/*
 * Base editor that reads and writes object-animation settings (looping, timing, opacity fade,
 * scale, motion path, trigger) for the selected visual members. It filters the selection down to
 * members that may be animated, reads values from the lead member's sequence, and falls back to
 * fixed defaults when there is none. Each write is packed into a Hashtable of keyed values and
 * wrapped in a SetObjectAnimationValuesAction, which the document's action manager performs. When
 * such an action runs, the listener registered in the constructor calls updateComponents so the
 * panel shows the new values. The static setValue/getValue pair maps string keys onto sequence
 * accessors.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetObjectAnimationValuesAction;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Timer;

/**
 * Abstract base class for editor panels that display panels for changing object
 * animation properties.
 */
public abstract class ObjAnimationPropertiesEditor extends Editor implements ObjAnimationPropertiesConstants {
	private static final long serialVersionUID = 1L;

	public ObjAnimationPropertiesEditor(ApplicationFrame in_appFrame) {
		super(in_appFrame);
		
		// Any action whose source is a SetObjectAnimationValuesAction, including ones started by
		// this editor's own setValues, makes the panel re-read its values.
		in_appFrame.getActionManager().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {

				if(e.getSource() instanceof SetObjectAnimationValuesAction){
					updateComponents();
				}
			}
		});
	}
	
	/**
	 * Both class fields start null and are filled by loadClass the first time acceptsObject2 needs
	 * them, then reused.
	 */
	static Class visualButtonClass;
	static Class visualTableClass;
	
	public static void initLocalizedComboBox(
			LocalizedComboBox jcbControl,
			String tooltipText, 
			String textItems[],
			int	defaultItemIdx
	){
		// A fresh model replaces any items the box already held, so calling this twice does not
		// duplicate entries.
		jcbControl.setModel(
				new DefaultComboBoxModel<LocalizedString>()
		);
		
		jcbControl.setToolTipText(
				new LocalizedString.Basic(
						tooltipText
				)
		);
		
		for( int i=0; i<textItems.length; i++ ){
			jcbControl.addItem(
					(LocalizedString) 
					new LocalizedString.Basic(
							textItems[i]
					)
			);
		}
		
		// The check runs after the items are added, so the valid range is 0 to textItems.length -
		// 1. With three items, index 2 selects the last one and index 3 throws. An empty array
		// makes every index throw.
		if(		defaultItemIdx >= jcbControl.getModel().getSize() 
				||
				defaultItemIdx < 0
		){
			throw new IllegalArgumentException(
					"The default index = " +
					defaultItemIdx +
					" is outside the range of the timingComboBox ComboModel size"
			);
		} else {
			jcbControl.setSelectedIndex(
					defaultItemIdx
			);
		}
		
	}
	
	public static int getIndexFromString(
		String[] in_array,
		Object	in_value
	){
		// The first match wins. A null in_value never matches and gives -1, but a null element in
		// in_array throws NullPointerException.
		for( int i=0; i<in_array.length; i++ ){
			if(in_array[i].equals( in_value )){
				return i;
			}
		}
		return( -1 );
	}
	
	protected static String checkForUninitializedDouble(
			double i_value
	){
		// Double.MIN_VALUE (the smallest positive double, not the most negative) is compared
		// exactly and reported as the marker text. Every other value, including 0.0, is returned
		// as its decimal string.
		if( Double.MIN_VALUE == i_value ){
			return "UNINITIALIZED_DOUBLE";
		} else {
			return( new Double( i_value ).toString() );
		}

	}

	public VisualPathControls getVisualPathControls() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// Both control getters return null when no canvas panel is available.
		if (vcp == null) return null;
		return VisualPathControls.get(vcp);
	}
	public VisualTransformControls getVisualTransformControls() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) return null;
		return VisualTransformControls.get(vcp);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return acceptsObject2(obj);
	}
	
	private static boolean acceptsObject2(DocumentNode obj) {
		// A null node fails the instanceof test, so a null lead selection is simply rejected.
		if (!(obj instanceof VisualMember)) return false;
		VisualMember vm = (VisualMember)obj;

		//Members whose parent group is a button can be animated
		VisualGroup g = vm.getParentGroup(vm);
		// The parent-group test runs first, so a member whose parent group reports isButton is
		// accepted even where the descendant checks below would reject it.
		// isObjectAnimationSupported is not consulted for such members.
		if (g != null && g.isButton()) return true;
		//Descendants of a VisualButton are not accepted
		if (vm.isDescendantOf((visualButtonClass == null)? (visualButtonClass = loadClass("com.t4l.visual.VisualButton")) : visualButtonClass)) return false;
		//If a member is a table cell, do not accept it
		if (vm.isDescendantOf((visualTableClass == null)? (visualTableClass = loadClass("com.t4l.visual.VisualTable")) : visualTableClass)) return false;

		return vm.isObjectAnimationSupported();
	}
	public boolean acceptsSelection() { return acceptsAllInSelection(true); }
	
	public VisualMember getLeadObjectAnimationMember() {
		DocumentNode leading = getSelectionModel().getLeadingSelection();
		if (acceptsObject(leading)) return (VisualMember)leading;
		return null;
	}
	public VisualMember[] getObjectAnimationMembers() { return getObjectAnimationMembers(getSelectionModel().getSelection()); }
	public static VisualMember[] getObjectAnimationMembers(DocumentNode[] nodes) {
		// Two passes: count the accepted nodes, then copy them into an exact-size array. Rejected
		// entries are overwritten with null in the caller's array, and the second pass depends on
		// those nulls to skip them.
		int ctr = 0;
		for (int a = 0; a < nodes.length; a++) {
			if (acceptsObject2(nodes[a])) ctr++;
			else nodes[a] = null;
		}
		VisualMember[] array = new VisualMember[ctr];
		ctr = 0;
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] != null) array[ctr++] = (VisualMember)nodes[a];
		}
		return array;
	}

	public ObjectAnimationMgr getObjectAnimationMgr() {
		VisualCanvas  c= getVisualCanvas();
		if (c == null) return null;
		ObjectAnimationMgr animMgr = c.getObjectAnimationMgr();
		if (null == animMgr)
		{
			// A manager is created only when the canvas has none; the arguments include the fixed
			// value 30.
			animMgr = new ObjectAnimationMgr( c, 30,getVisualCanvasPanel(), getVisualPathControls(), getSelectionModel());
			if ( null == animMgr)
			{
				throw new NullPointerException("Failed to create a new ObjectAnimationMgr");
			}
		}
		
		// The manager is attached on every call, including when it already existed, and the
		// canvas's manager is then read back as the result.
		c.attachObjectAnimationMgr(animMgr);

		if (c == null) return null;
		return c.getObjectAnimationMgr();
	}

	public boolean isLooping() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return false;
		return seq.isLooping();
	}
	public boolean isOscillating() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return false;
		return seq.isOscillating();
	}

	public int getLoopCycleIdx() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		// The loop cycle count is returned as is; with no sequence the result is 0.
		if (seq == null) return 0;
		return seq.getLoopCycles();
	}

	public int getTimingIdx() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return 0;
		return seq.getTimingIdx();
	}

	public double getInitialDelay() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return 0.0;
		return seq.getInitialDelay();
	}

	public boolean isFading() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return false;
		return seq.isFading();
	}

	public double getInitialOpacity() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		// With no sequence both opacity getters report 1.0, the same value getDefaultValues uses.
		if (seq == null) return 1.0;
		return seq.getInitialOpacity();
	}

	public double getFinalOpacity() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return 1.0;
		return seq.getFinalOpacity();
	}

	public Timer getTimer() {
		// Requires a visual canvas, because getObjectAnimationMgr returns null without one.
		return getObjectAnimationMgr().getMasterAnimClock();
	}

	/**
	 * Writes straight to the member's sequence with no undo action. Booleans must be Boolean and
	 * numeric keys accept any Number, so a Float from the float overload works. An unknown key
	 * throws IllegalArgumentException.
	 */
	public static void setValue(VisualMember member, String keyName, Object value) {
		if (keyName.equals("looping")) {
			member.getObjectAnimationSequence().setLooping(((Boolean)value).booleanValue());
		} else if (keyName.equals("triggerType")) {
			member.getObjectAnimationSequence().setTriggerType(((Number)value).intValue());
		} else if (keyName.equals("oscillating")) {
			member.getObjectAnimationSequence().setOscillating(((Boolean)value).booleanValue());
		} else if (keyName.equals("duration")) {
			member.getObjectAnimationSequence().setDuration(((Number)value).doubleValue());
		} else if (keyName.equals("loopCycles")) {
			member.getObjectAnimationSequence().setLoopCycles(((Number)value).intValue());
		} else if (keyName.equals("initialDelay")) {
			member.getObjectAnimationSequence().setInitialDelay(((Number)value).doubleValue());
		} else if (keyName.equals("fading")) {
			member.getObjectAnimationSequence().setFading((Boolean)value);
		} else if (keyName.equals("initialOpacity")) {
			member.getObjectAnimationSequence().setInitialOpacity(((Number)value).doubleValue());
		} else if (keyName.equals("finalOpacity")) {
			member.getObjectAnimationSequence().setFinalOpacity(((Number)value).doubleValue());
		} else if (keyName.equals("timingIdx")) {
			member.getObjectAnimationSequence().setTimingIdx(((Number)value).intValue());
		} else if (keyName.equals("scaleX")) {
			member.getObjectAnimationSequence().setScaleX(((Number)value).doubleValue());
		} else if (keyName.equals("scaleY")) {
			member.getObjectAnimationSequence().setScaleY(((Number)value).doubleValue());
		} else if (keyName.equals("pathType")) {
			member.getObjectAnimationSequence().setPathType((String)value);
		} else if (keyName.equals("shape")) {
			// A Number equal to 0 clears the path shape; any other value is cast to Shape.
			if (value instanceof Number && ((Number)value).intValue() == 0) member.getObjectAnimationSequence().setPathShape(null);
			else member.getObjectAnimationSequence().setPathShape((Shape)value);
		} else if (keyName.equals("active")) {
			member.getObjectAnimationSequence().setEnabled(((Boolean)value).booleanValue());
		} else if (keyName.equals("trigger")) {
			// The trigger may be null (clears it), a Long, any other Number (converted to long),
			// or a VisualMember (its ID is used). A value of any other type matches no branch and
			// leaves the trigger unchanged.
			if (value == null) member.getObjectAnimationSequence().setTriggerID(null);
			else if (value instanceof Long) member.getObjectAnimationSequence().setTriggerID((Long)value);
			else if (value instanceof Number) member.getObjectAnimationSequence().setTriggerID(new Long(((Number)value).longValue()));
			else if (value instanceof VisualMember) member.getObjectAnimationSequence().setTriggerID(new Long(((VisualMember)value).getID()));
		} else {
			throw new IllegalArgumentException("unrecognized key \"" + keyName + "\"");
		}
	}
	/**
	 * Each key has a fallback for members without a sequence, e.g. false for flags, 0.0 for
	 * duration and delay, 1.0 for opacity and scale, 2 for triggerType, and an empty GeneralPath
	 * for shape.
	 */
	public static Object getValue(VisualMember member, String keyName) {
		ObjectAnimationSequence seq = member.getObjectAnimationSequence();
		if (keyName.equals("looping")) {
			if (seq == null) return Boolean.FALSE;
			return new Boolean(seq.isLooping());
		} else if (keyName.equals("oscillating")) {
			if (seq == null) return Boolean.FALSE;
			return new Boolean(seq.isOscillating());
		} else if (keyName.equals("duration")) {
			if (seq == null) return new Double(0.0);
			return new Double(seq.getDuration());
		} else if (keyName.equals("initialDelay")) {
			if (seq == null) return new Double(0.0);
			return new Double(seq.getInitialDelay());
		} else if (keyName.equals("triggerType")) {
			if (seq == null) return new Integer(2);
			return new Integer(seq.getTriggerType());
		} else if (keyName.equals("loopCycles")) {
			if (seq == null) return new Integer(0);
			return new Integer(seq.getLoopCycles());
		} else if (keyName.equals("fading")) {
			if (seq == null) return Boolean.FALSE;
			return new Boolean(seq.isFading());
		} else if (keyName.equals("initialOpacity")) {
			if (seq == null) return new Double(1.0);
			return new Double(seq.getInitialOpacity());
		} else if (keyName.equals("finalOpacity")) {
			if (seq == null) return new Double(1.0);
			return new Double(seq.getFinalOpacity());
		} else if (keyName.equals("timingIdx")) {
			if (seq == null) return new Integer(0);
			return new Integer(seq.getTimingIdx());			
		} else if (keyName.equals("scaleX")) {
			if (seq == null) return new Double(1.0);
			return new Double(seq.getScaleX());
		} else if (keyName.equals("scaleY")) {
			if (seq == null) return new Double(1.0);
			return new Double(seq.getScaleY());
		} else if (keyName.equals("pathType")) {
			if (seq == null) return "objAnimProps.path.none";
			return seq.getPathType();
		} else if (keyName.equals("active")) {
			if (seq == null) return Boolean.FALSE;
			return new Boolean(seq.isEnabled());
		} else if (keyName.equals("shape")) {
			if (seq == null) return new GeneralPath();
			return seq.getPath();
		} else if (keyName.equals("trigger")) {
			if (seq == null) return null;
			return seq.getTriggerID();
		} else {
			throw new IllegalArgumentException("unrecognized key \"" + keyName + "\"");
		}
	}
	public void setAnimationActive(boolean b) {
		setValue("active", b);
	}
	public boolean isAnimationActive() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return false;
		return seq.isEnabled();
	}
	/**
	 * The float and boolean overloads box their value. The boolean one passes a null eventKey,
	 * which setAnimationActive relies on.
	 */
	public void setValue(String key, float value, Object eventKey) { setValue(key, new Float(value), eventKey); }
	public void setValue(String key, boolean value) { setValue(key, new Boolean(value), null); }
	public void setValues(Hashtable values, Object eventKey) { setValues(values, false, eventKey); }
	/**
	 * With replace set, the defaults are the base and the caller's entries override them through
	 * putAll. When the caller supplies pathType, any "shape" entry in the defaults is dropped
	 * first.
	 */
	public void setValues(Hashtable values, boolean replace, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		try {
			if (replace) {
				Hashtable newValues = getDefaultValues();
				if (values.containsKey("pathType")) newValues.remove("shape");
				newValues.putAll(values);
				values = newValues;
			}
			VisualMember[] members = getObjectAnimationMembers();
			// With no acceptable member selected, no action is created and nothing changes.
			if (members == null || members.length <= 0 || members[0] == null) return;
			SetObjectAnimationValuesAction action = new SetObjectAnimationValuesAction(docEditor, members, values, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	public static void setValue(DocumentEditor docEditor, VisualMember theMember, String key, Object value, Object eventKey) {
		setValue(docEditor, new VisualMember[] { theMember }, key, value, eventKey);
	}
	/** Uses docEditor's selection model to determine which members to set the value for */
	public static void setValue(DocumentEditor docEditor, String key, Object value, Object eventKey) {
		setValue(docEditor, getObjectAnimationMembers(docEditor.getSelectionModel().getSelection()), key, value, eventKey);
	}
	/**
	 * Hashtable rejects null values with a NullPointerException. A null value is therefore sent as
	 * SetObjectAnimationValuesAction.NULL_VALUE.
	 */
	public static void setValue(DocumentEditor docEditor, VisualMember[] members, String key, Object value, Object eventKey) {
		try {
			Hashtable values = new Hashtable();
			if (value != null) values.put(key, value);
			else values.put(key, SetObjectAnimationValuesAction.NULL_VALUE);
			SetObjectAnimationValuesAction action = new SetObjectAnimationValuesAction(docEditor, members, values, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	/** This method creates a hash table with an entry for each value with the proper default value, used to reset
	 * the animation properties to their default values.
	 */
	public Hashtable getDefaultValues() {
		// There is no "shape" or "trigger" entry, so a reset applies a line path type without
		// setting an explicit shape and leaves the trigger unchanged. The 5.0 duration matches the
		// fallback in getDuration.
		Hashtable values = new Hashtable();

		values.put("duration", new Double(5.0));
		values.put("initialDelay", new Double(0.0));
		values.put("pathType", "objAnimProps.path.line");
		values.put("looping", Boolean.FALSE);
		values.put("oscillating", Boolean.FALSE);
		values.put("loopCycles", new Integer(1));
		values.put("timingIdx", new Integer(0));
		//Defaults for animated opacity fade
		values.put("fading", Boolean.FALSE);
		values.put("initialOpacity", new Double(1.0));
		values.put("finalOpacity", new Double(1.0));
		values.put("scaleX", new Double(1.0));
		values.put("scaleY", new Double(1.0));
		
		return values;
	}
	
	public void resetAllPropertiesToDefaults() {
		// Passes replace as false, so only the default keys are written to every selected member
		// in one action.
		setValues(getDefaultValues(), null);
	}
	
	public void setValue(String key, Object value, Object eventKey) {
		Hashtable values = new Hashtable();
		values.put(key, value);
		setValues(values, eventKey);
	}
	/**
	 * <p> This method is used to obtain the duration property from
	 * the obj. anim. sequence.  If no obj. anim. sequence is selected
	 * then the default value for duration is returned. </p>
	 *
	 * @return double - The duration of the object animation sequence
	 */
	public double getDuration() {
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null) return 5.0;
		return seq.getDuration();
	}
	/**
	 * <p> Convenience method to get the current object animation sequence. </p>
	 *
	 */
	public ObjectAnimationSequence getObjectAnimationSequence() {
		// The support check is repeated because a member accepted through its button parent group
		// skips isObjectAnimationSupported in acceptsObject2.
		VisualMember vm = getLeadObjectAnimationMember();
		if (vm == null) return null;
		if (!vm.isObjectAnimationSupported()) return null;
		return vm.getObjectAnimationSequence();
	}

	/**
	 * The editor that explains this editor's controls, placed after it in the inspector.
	 */
	public abstract Editor createInstructionalText();

	static Class loadClass(String className){
		try {
			// A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException
			// kept as its cause, so acceptsObject2 fails with an Error rather than a checked
			// exception.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
