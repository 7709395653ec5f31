/*
 * Replaces each selected canvas object with a group of plain shapes and images, obtained by
 * painting the object into a recording graphics writer. A menu item in the object menu triggers
 * convertToGroup, and a document-manager listener re-evaluates whether that item is enabled,
 * disabling it when every selected item is an empty text box or nothing is selected.
 * convertToGroup climbs from each selected node to its outermost VisualMember ancestor, removes
 * duplicates, builds a group for each with createGroup, and performs all the replacements as a
 * single CombinedAction. createGroup temporarily swaps the member's three mouse-state looks for
 * blank ones while painting, then attaches clones of the originals to the new group.
 */
package com.t4l.editor;

import com.obberex.graphics.BasicShapeInstruction;
import com.obberex.graphics.DrawInstruction;
import com.obberex.graphics.FillInstruction;
import com.obberex.graphics.FlattenTextGraphics2D;
import com.obberex.graphics.GraphicInstruction;
import com.obberex.graphics.GraphicsWriter;
import com.obberex.graphics.ImageInstruction;
import com.t4l.action.CombinedAction;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.raster.looks.Look;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

/** Allows an entire selection to be replaced with a VisualGroup.<br>
 *	<br>
 *	The menu item is disabled if every selected item is empty (has no text
 *	and no background fill).
 */
public class ConvertToGroupEditor extends Editor {
	
	/**
	 * Menu item added to the object menu; its enabled state is refreshed by updateMenuItemState.
	 */
	LocalizedMenuItem convertToGroupMenuItem;

	/**
	 * Registered with the document manager in the constructor, so every action it reports
	 * re-evaluates the menu item's enabled state.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updateMenuItemState();
		}
	};

	public ConvertToGroupEditor(ApplicationFrame appFrame) {
		this(appFrame, "Inspector.ConvertToGroup"); //$NON-NLS$
	}

	public ConvertToGroupEditor(ApplicationFrame appFrame,
			String menuItemKey) {
		super(appFrame);
		this.convertToGroupMenuItem = new LocalizedMenuItem(menuItemKey); //$NON-NLS$
		this.convertToGroupMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				convertToGroup();
			}
		});
		
		getDocumentManager().addActionListener(actionListener);
	}
	
	/**
	 * Walks up while the parent is still a VisualMember and returns the highest such node, the one
	 * whose parent is not a VisualMember; returns null for nodes that are not VisualMembers.
	 */
	private VisualMember getCanvasChild(DocumentNode node) {
		if(!(node instanceof VisualMember)) return null;
		VisualMember v = (VisualMember) node;
		while(true) {
			if(v.getParent() instanceof VisualMember) {
				v = (VisualMember) v.getParent();
				continue;
			} else {
				break;
			}
		}
		return v;
	}

	public boolean convertToGroup() {
		try {
			DocumentEditor docEditor = getDocumentEditor();
			if(docEditor == null) return false;

			DocumentNode[] nodes = getSelection();
			
			//find the root-most parent of each selected node:
			
			Vector canvasChildren = new Vector();
			for(int i = 0; i < nodes.length; i++) {
				VisualMember m = this.getCanvasChild(nodes[i]);
				// Selecting two members inside the same top-level object yields that object once,
				// so it is replaced only once.
				if(m != null && !canvasChildren.contains(m)) canvasChildren.add(m);
			}
			
			Vector actions = new Vector();
			for(int i = 0; i < canvasChildren.size(); i++) {
				VisualMember m = (VisualMember) canvasChildren.get(i);
				AbstractVisualGroup group = createGroup(m);
				// createGroup returns null when painting produced nothing usable, and such members
				// are left in place.
				if(group != null) {
					actions.add(new ReplaceAction(docEditor, m, group));
				}
			}
			
			CombinedAction finalAction = new CombinedAction(actions);
			docEditor.getActionManager().perform(finalAction);			
		} catch(Exception e) {
			//since this method can be called from awt.EventQueue, throwing an exception here is NG
			e.printStackTrace();
			// Any failure, including createGroup's IllegalArgumentException for a member that
			// records nothing, aborts the whole conversion before any replacement is performed.
			return false;
		}
		
		return true;
	}
	
	public boolean acceptsSelection() {
		return this.acceptsAllInSelection(false);
	}
	
	protected void updateMenuItemState() {
		try {
			this.convertToGroupMenuItem.setEnabled(!this.isEmpty());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when every selected node is empty; an empty selection also counts as empty, which
	 * disables the menu item.
	 */
	protected boolean isEmpty() {
		DocumentNode sel[] = this.getSelection();
		for(int i = 0; i < sel.length; i++) {
			if(!isEmpty(sel[i])) return false;
		}
		return true;
	}
	
	/**
	 * Only text boxes, possibly wrapped in a scroll pane, can count as empty: a scroll pane with a
	 * visible vertical scroll bar or an active background fill is not empty, otherwise its first
	 * child is tested. Every other node returns false.
	 */
	protected boolean isEmpty(DocumentNode node) {
		if(!(node instanceof Paintable)) return false;
		
		if(node instanceof VisualScrollPane) {
			VisualScrollPane vsp = (VisualScrollPane) node;
			if(vsp.isVerticalScrollBarVisible()) return false;
			if(vsp.isBackgroundFillActive()) return false;
			node = node.getChildAt(0);
		}
		
		if(node instanceof VisualTextBox) {
			VisualTextBox vtb = (VisualTextBox) node;
			if(vtb.isBackgroundFillActive()) return false;
			if(vtb.getText().length() > 0) return false;
			
			return true;
		}
		
		return false;
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		// Requires the node's outermost canvas member to be or contain a text box, and rejects
		// tables, netcasts and groups as well as anything nested inside them.
		boolean returnValue =	this.isOrContainsText(this.getCanvasChild(obj)) &&
								!(obj instanceof VisualTable) &&			//can't convert tables...
								!obj.isDescendantOf(VisualTable.class) &&
								!(obj instanceof VisualNetcast) &&			//nor netcast objects...
								!obj.isDescendantOf(VisualNetcast.class) &&
								!(obj instanceof VisualGroup) &&			//and nor groups... this defeats the purpose of a group!
								!obj.isDescendantOf(VisualGroup.class);
		return returnValue;
	}

	protected AbstractVisualGroup createGroup(DocumentNode n) {
		if(!(n instanceof VisualMember)) return null;
		VisualMember member = (VisualMember) n;
		
		GraphicsWriter writer = new GraphicsWriter(false);
		// Rendering hint set to its false value for controls before the member is painted into the
		// writer.
		writer.setRenderingHint(VisualMember.KEY_INCLUDE_CONTROLS, VisualMember.VALUE_INCLUDE_CONTROLS_FALSE);
		
		// paint with plain looks, so the button looks (normal = 0,
		// rollover = 1, pressed = 2) aren't flattened into the group;
		// they are copied onto the group afterwards.
		Look normalLook = member.getLook(VisualMember.MOUSE_NULL);
		Look pressedLook = member.getLook(VisualMember.MOUSE_PRESSED);
		Look rolloverLook = member.getLook(VisualMember.MOUSE_ROLLOVER);
		member.setLook(VisualMember.MOUSE_NULL, new Look());
		member.setLook(VisualMember.MOUSE_PRESSED, new Look());
		member.setLook(VisualMember.MOUSE_ROLLOVER, new Look());
		
		GraphicInstruction[] instructions;
		try {
			// The finally block restores the original looks even if painting throws, so a failure
			// never leaves the member with blank looks.
			member.paint(new FlattenTextGraphics2D(writer, true), false);
			instructions = writer.getInstructions(true);
		} finally {
			member.setLook(VisualMember.MOUSE_NULL, normalLook);
			member.setLook(VisualMember.MOUSE_PRESSED, pressedLook);
			member.setLook(VisualMember.MOUSE_ROLLOVER, rolloverLook);
		}
		// A member that records no instructions at all is an error, whereas one whose instructions
		// are all dropped below makes this method return null.
		if(instructions.length == 0) {
			TreePosition.println(n);
			throw new IllegalArgumentException();
		}
		
		Vector visualMembers = new Vector();
		// Each instruction becomes one member: basic shapes keep fill and stroke, fills keep only
		// the fill, draws keep only the stroke, and images become VisualImage members placed at
		// their destination rectangle; each also takes the instruction's transform and opacity.
		for(int i = 0; i < instructions.length; i++) {
			VisualMember newMember = null;
			if(instructions[i] instanceof BasicShapeInstruction) {
				BasicShapeInstruction instruction = (BasicShapeInstruction) instructions[i];
				VisualShape newShape = new VisualShape();
				newShape.setShape(instruction.getShape(), true);
				newShape.setFill(instruction.getFillPaint());
				newShape.setStroke(instruction.getStroke());
				newShape.setStrokePaint(instruction.getStrokePaint());
				newShape.transform(instruction.getTransform());
				newShape.setAlpha(instruction.getOpacity());
				newShape.setFillActive(true);
				newShape.setStrokeActive(true);
				newMember = newShape;
			} else if(instructions[i] instanceof FillInstruction) {
				FillInstruction instruction = (FillInstruction) instructions[i];
				VisualShape newShape = new VisualShape();
				newShape.setShape(instruction.getShape(), true);
				newShape.setFill(instruction.getFillPaint());
				newShape.transform(instruction.getTransform());
				newShape.setAlpha(instruction.getOpacity());
				newShape.setFillActive(true);
				newShape.setStrokeActive(false);
				newMember = newShape;
			} else if(instructions[i] instanceof DrawInstruction) {
				DrawInstruction instruction = (DrawInstruction) instructions[i];
				VisualShape newShape = new VisualShape();
				newShape.setShape(instruction.getShape(), true);
				newShape.setFillActive(false);
				newShape.setStroke(instruction.getStroke());
				newShape.setStrokePaint(instruction.getStrokePaint());
				newShape.transform(instruction.getTransform());
				newShape.setAlpha(instruction.getOpacity());
				newShape.setStrokeActive(true);
				newMember = newShape;
			} else if(instructions[i] instanceof ImageInstruction) {
				ImageInstruction instruction = (ImageInstruction) instructions[i];
				VisualImage newImage = new VisualImage(instruction.getImage());
				newImage.setBounds(instruction.getDestRect());
				newImage.transform(instruction.getTransform());
				newImage.setAlpha(instruction.getOpacity());
				newMember = newImage;
			} else {
				//report unsupported instruction types to help debug newly added VisualObjects:
				ErrorManager.printOnce(new StringBuffer("unsupported instruction type: \"")
					.append(instructions[i].getClass().getName())
					.append("\"").toString());		//$NON-NLS$
			}
			
			// Shapes whose outline path is empty are dropped, so they add no members to the group.
			if(newMember instanceof VisualShape) {
				VisualShape shape = (VisualShape) newMember;
				GeneralPath path = new GeneralPath();
				shape.getOutline(false, path);
				if(MiscAWT.isEmpty(path)) {
					newMember = null;
				}
			}

			if(newMember != null) visualMembers.add(newMember);
		}
		
		Object[] checkPublic = visualMembers.toArray();
		// When every instruction was dropped or unsupported, null tells convertToGroup to leave
		// this member unreplaced.
		if(checkPublic.length == 0) {
			member.setLook(VisualMember.MOUSE_NULL, normalLook);
			member.setLook(VisualMember.MOUSE_PRESSED, pressedLook);
			member.setLook(VisualMember.MOUSE_ROLLOVER, rolloverLook);
			return null;
		}

		AbstractVisualGroup newGroup = VisualGroup.createGroup(visualMembers.toArray());
		
		// Clones rather than the original Look objects are attached, so the group and the replaced
		// member do not hold the same Look instances.
		newGroup.setLook(VisualMember.MOUSE_NULL, (Look) normalLook.clone());
		newGroup.setLook(VisualMember.MOUSE_PRESSED, (Look) pressedLook.clone());
		newGroup.setLook(VisualMember.MOUSE_ROLLOVER, (Look) rolloverLook.clone());
		
		member.setLook(VisualMember.MOUSE_NULL, normalLook);
		member.setLook(VisualMember.MOUSE_PRESSED, pressedLook);
		member.setLook(VisualMember.MOUSE_ROLLOVER, rolloverLook);
		
		return newGroup;
	}
	
	/**
	 * Depth-first search for a VisualTextBox or VisualHTMLTextBox at or below the node; null gives
	 * false.
	 */
	private static boolean isOrContainsText(DocumentNode node) {
		if(node == null) return false;
		if(node instanceof VisualTextBox || node instanceof VisualHTMLTextBox) return true;
		for(int i = 0; i < node.getChildCount(); i++) {
			if(isOrContainsText(node.getChildAt(i))) return true;
		}
		return false;
	}
	

	/**
	 * A single empty row: this editor contributes no inspector components, only its menu item.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] { {} };
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
		if(this.shouldShow()) objectMenu.add(this.convertToGroupMenuItem);
	}
	
	public void updateComponents() {
		// Only the menu item's enabled state needs refreshing, since there are no components.
		this.updateMenuItemState();
	}

}
