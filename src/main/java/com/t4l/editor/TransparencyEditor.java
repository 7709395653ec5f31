/*
 * Edits transparency. It applies SetTransparencyAction to the selection, reads the alpha of the
 * leading or first transparent selected object, and publishes "opacity.<class name>" values on the
 * document editor. Those values are republished whenever the selection changes or a transparency
 * action runs.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetTransparencyAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TransparencyEditor extends Editor {
	/**
	 * Class names seen by recordOpacity. The list is created lazily and only grows, so later
	 * clears reach every type seen so far.
	 */
	private Vector registeredTypes;
	
	public void setTransparency(
		float newTransparency,
		Object eventKey) 
	{
		DocumentEditor docEditor = getDocumentEditor();
		setTransparency(docEditor, selectionModel.getSelection(), newTransparency, eventKey);
	}

	/**
	 * A static overload so that any set of nodes can be changed. It does nothing without a
	 * document editor, and a locked document is silently ignored.
	 */
	public static void setTransparency(
		DocumentEditor docEditor,
		DocumentNode[] objects,
		float newTransparency,
		Object eventKey)
	{
		if (docEditor == null) return;
		try
		{
			SetTransparencyAction action = 
				new SetTransparencyAction(
					docEditor,
					objects,
					newTransparency,
					eventKey);
			docEditor.getActionManager().perform(action);		
		} catch (LockedException e)
		{
		}
	}
	
	/**
	 * The leading selection wins. Otherwise the first selected object with transparency is used,
	 * and 1f is returned when none has any.
	 */
	public float getTransparency()
	{
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasTransparency) {
			return ((HasTransparency)obj).getAlpha();
		}
		Object[] t = selectionModel.getSelection();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof HasTransparency) {
				return ((HasTransparency)t[i]).getAlpha();
			}
		}
		return 1f;
	}
	
	public TransparencyEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
		
		// After a transparency action, the controls refresh and the leading selection's opacity is
		// republished.
		getDocumentManager().addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() instanceof SetTransparencyAction) {
						updateComponents();
						recordOpacity(selectionModel.getLeadingSelection());
					}
				}
			});
		
				
		// Every selected object is recorded first and the leading selection last, so its result
		// wins. A leading object without transparency, null included, clears all the keys set just
		// before it.
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Object[] obj = selectionModel.getSelection();
				for (int i = 0; i < obj.length; i++) {
					recordOpacity(obj[i]);
				}
				recordOpacity(selectionModel.getLeadingSelection());				
			}
		});
	}
	
	/**
	 * Publishes "opacity.<class name>" on the document editor for obj and, recursively, for its
	 * children. Every class seen is remembered. A passed object without transparency, null included,
	 * clears the key for all of them; children without transparency are passed over.
	 */
	public void recordOpacity(Object obj) {
		if (registeredTypes == null) {
			registeredTypes = new Vector();
		}
		String key= null;
		if (obj != null) {
			// The runtime class name is used, so each subclass gets its own key.
			key = obj.getClass().getName();
			if (!registeredTypes.contains(key)) {
				registeredTypes.add(key);			
			}
		}
			
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		// Example: an object of class X with alpha 0.5 sets "opacity.X" to 0.5.
		if (obj instanceof HasTransparency) {			
			docEditor.set("opacity." + key, new Float(((HasTransparency)obj).getAlpha()));		
		} else {
			for (int i = 0; i < registeredTypes.size(); i++) {
				key = (String)registeredTypes.get(i);
				docEditor.set("opacity." + key, null);		
			}
		}
		
		// Children are visited even after a clear, so transparent descendants still publish their
		// own keys.
		if (obj instanceof DocumentNode) {
			DocumentNode node = (DocumentNode)obj;
			int childCount = node.getChildCount();
			for (int i = 0; i < childCount; i++) {
				recordChildOpacity(node.getChildAt(i));
			}
		}
	}
	
	/**
	 * Descends until it meets a transparent node on each branch. That node goes to recordOpacity,
	 * which walks its children in turn.
	 */
	private void recordChildOpacity(Object obj) {
		if (obj instanceof HasTransparency) {
			recordOpacity(obj);
		} else if (obj instanceof DocumentNode) {
			DocumentNode node = (DocumentNode)obj;
			int childCount = node.getChildCount();
			for (int i = 0; i < childCount; i++) {
				recordChildOpacity(node.getChildAt(i));
			}
		}
	}
	
	public boolean acceptsSelection()
	{
		return acceptsAllInSelection(false);
	}

	/**
	 * Accepts only objects whose alpha can be read and set.
	 */
	public boolean acceptsObject(DocumentNode obj)
	{
		return obj instanceof HasTransparency;
	}
	
}
