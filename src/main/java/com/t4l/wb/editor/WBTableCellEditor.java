/*
 * Lets the user set the horizontal alignment, vertical placement and size of document members that
 * sit inside a VisualTable, using two rows of toggle buttons and a slider. A button press or
 * slider move resolves the selection to table members with getCellChildren, then builds one
 * undoable action and hands it to the document editor's action manager. When any SetValueAction is
 * performed, the action manager calls back into updateComponents, which reads the first cell's
 * values back into the controls. The adjusting counter is shared by updateComponents and the
 * slider listener, so setting the controls from code never writes the values back to the document.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.action.TextVerticalAlignmentAction;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for table cells. This handles alignment, primarily.
 */
public class WBTableCellEditor extends Editor
{
	static ImageIcon	vTopAlignIcon		= new javax.swing.ImageIcon(com.t4l.editor.gui.BasicTextStyleEditor.class.getResource("resources/valign_top.png"));
	static ImageIcon	vCenterAlignIcon	= new javax.swing.ImageIcon(com.t4l.editor.gui.BasicTextStyleEditor.class.getResource("resources/valign_center.png"));
	static ImageIcon	vBottomAlignIcon	= new javax.swing.ImageIcon(com.t4l.editor.gui.BasicTextStyleEditor.class.getResource("resources/valign_bottom.png"));
	static ImageIcon	leftAlignIcon		= new javax.swing.ImageIcon(com.t4l.editor.VisualTextBoxEditor.class.getResource("resources/leftalign.png"));
	static ImageIcon	centerAlignIcon		= new javax.swing.ImageIcon(com.t4l.editor.VisualTextBoxEditor.class.getResource("resources/centeralign.png"));
	static ImageIcon	rightAlignIcon		= new javax.swing.ImageIcon(com.t4l.editor.VisualTextBoxEditor.class.getResource("resources/rightalign.png"));
	LocalizedLabel		hLabel				= new LocalizedLabel("tableCellAlignment");
	LocalizedLabel		vLabel				= new LocalizedLabel("tableCellPlacement");
	LocalizedToggleButton	leftAlign = new LocalizedToggleButton(leftAlignIcon);
	LocalizedToggleButton	centerAlign = new LocalizedToggleButton(centerAlignIcon);
	LocalizedToggleButton	rightAlign = new LocalizedToggleButton(rightAlignIcon);
	LocalizedToggleButton	vTopAlign = new LocalizedToggleButton(vTopAlignIcon);
	LocalizedToggleButton	vCenterAlign = new LocalizedToggleButton(vCenterAlignIcon);
	LocalizedToggleButton	vBottomAlign = new LocalizedToggleButton(vBottomAlignIcon);
	JToolBar			hToolbar = new JToolBar();
	JToolBar			vToolbar = new JToolBar();
	/**
	 * Greater than zero while updateComponents runs; the slider listener returns early then. A
	 * counter rather than a flag keeps nested calls balanced, and the finally block always
	 * decrements it.
	 */
	int					adjusting = 0;
	LocalizedLabel		sizeLabel = new LocalizedLabel("tableCellSize");
	FloatSlider			sizeSlider = new FloatSlider();
	
	/**
	 * Picks the setter by comparing the event source with each button by identity. Setting a
	 * toggle from code with setSelected fires no ActionEvent, so only user clicks reach this.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == leftAlign)
				setHorizontalAlignment(JLabel.LEFT);
			else if(src == rightAlign)
				setHorizontalAlignment(JLabel.RIGHT);
			else if(src == centerAlign)
				setHorizontalAlignment(JLabel.CENTER);
			else if(src == vTopAlign)
				setVerticalAlignment(JLabel.TOP);
			else if(src == vCenterAlign)
				setVerticalAlignment(JLabel.CENTER);
			else if(src == vBottomAlign)
				setVerticalAlignment(JLabel.BOTTOM);
		}
	};
	/**
	 * Applies one "tableCellSize" value to every cell child in a single action and passes the
	 * slider's eventKey through. A LockedException is printed and dropped, and the slider is not
	 * resynchronised.
	 */
	public void setCellSize(float size, Object eventKey) {
		Float cellSize = new Float(size);
		try {
			DocumentEditor docEditor = getDocumentEditor();
			VisualMember[] cells = getCellChildren();
			SetValueAction action = new SetValueAction(docEditor, cells, "tableCellSize", cellSize, eventKey);
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e) {
			e.printStackTrace();
		}
	}
	private VisualTextBox[] getTextBoxes(VisualMember[] nodes) {
		VisualTextBox[] filtered = (VisualTextBox[]) DocumentNodeUtils.isolateInstancesOf(nodes, VisualTextBox.class);
		return filtered;
	}
	/**
	 * Copies all nodes, then removes the text boxes with removeAll, which matches by equals. The
	 * remaining members keep their original order.
	 */
	private VisualMember[] getNonTextBoxes(VisualMember[] nodes) {
		ArrayList nonTextMembers = new ArrayList();
		nonTextMembers.addAll(Arrays.asList(nodes));
		VisualMember[] textBoxes = getTextBoxes(nodes);
		nonTextMembers.removeAll(Arrays.asList(textBoxes));
		VisualMember[] filtered = (VisualMember[]) DocumentNodeUtils.toDocumentNodeArray(nonTextMembers, VisualMember.class);
		return filtered;
	}
	/**
	 * LEFT maps to 0.0 and text style 0, CENTER to 0.5 and style 1, and RIGHT to 1.0 and style 2.
	 * Any other constant throws before any action is built.
	 */
	public void setHorizontalAlignment(int swingAlignment)
	{
		Float floatAlignment;
		int textStyleAlignment;
		// text style alignment: 0 = left, 1 = center, 2 = right
		if(swingAlignment == JLabel.LEFT) {
			floatAlignment = new Float(0.0f);
			textStyleAlignment = 0;
		}
		else if(swingAlignment == JLabel.RIGHT) {
			floatAlignment = new Float(1.0f);
			textStyleAlignment = 2;
		}
		else if(swingAlignment == JLabel.CENTER) {
			floatAlignment = new Float(0.5f);
			textStyleAlignment = 1;
		}
		else
			throw new IllegalArgumentException("This must be LEFT, RIGHT, or CENTER");
		try {
			DocumentEditor docEditor = getDocumentEditor();
			VisualMember[] cells = getCellChildren();
			VisualMember[] nonText = getNonTextBoxes(cells);
			Action action = new SetValueAction(docEditor, nonText, "tableHAlign", floatAlignment, null);
			// The lengths differ only when some cells are text boxes. Those cells get no
			// "tableHAlign" of their own, so a SetAlignmentAction sets their paragraph alignment
			// in the same undoable step.
			if(nonText.length != cells.length) {
				// In case edits are textboxes, the text alignment is there as well:
				action = new CombinedAction(action, new SetAlignmentAction(docEditor, getTextBoxes(cells), textStyleAlignment));
				action.setSelectionAfterAction(getSelectionModel().getSelection());
			}
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e) {
			e.printStackTrace();
			// The toggle has already switched on screen, so this resets the buttons to the values
			// the document still holds.
			updateComponents();
		}
	}
	/**
	 * TOP maps to 0.0, CENTER to 0.5 and BOTTOM to 1.0. The Swing constant itself is passed on for
	 * text boxes, and the selection after the action is set to the cell list rather than the raw
	 * selection.
	 */
	public void setVerticalAlignment(int swingAlignment)
	{
		Float floatAlignment;
		if(swingAlignment == JLabel.TOP)
			floatAlignment = new Float(0.0f);
		else if(swingAlignment == JLabel.BOTTOM)
			floatAlignment = new Float(1.0f);
		else if(swingAlignment == JLabel.CENTER)
			floatAlignment = new Float(0.5f);
		else
			throw new IllegalArgumentException("This must be TOP, BOTTOM, or CENTER");
		try {
			DocumentEditor docEditor = getDocumentEditor();
			VisualMember[] cells = getCellChildren();
			VisualMember[] nonText = getNonTextBoxes(cells);
			Action action = new SetValueAction(docEditor, nonText, "tableVAlign", floatAlignment, null);
			if(nonText.length != cells.length) {
				action = new CombinedAction(action, new TextVerticalAlignmentAction(docEditor, getTextBoxes(cells), swingAlignment));
				action.setSelectionAfterAction(cells);
			}
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e) {
			e.printStackTrace();
			updateComponents();
		}
	}
	
	/**
	 * Returns the distinct selected members that have a VisualTable somewhere above them. If no
	 * selection exists or nothing matches, it returns null, not an empty array, so callers must
	 * check for null.
	 */
	public VisualMember[] getCellChildren() {
		DocumentNode[] selection = getSelectionModel().getSelection();
		if(selection != null && selection.length != 0) {
			Vector list = null;
			for(int i = 0; i < selection.length; i++) {
				if(selection[i] instanceof VisualMember) {
					// A scroll pane whose first child is a text box is replaced by that text box.
					// The write goes into the array returned by the selection model.
					if(selection[i] instanceof VisualScrollPane && selection[i].getChildAt(0) instanceof VisualTextBox)
						selection[i] = selection[i].getChildAt(0);
					DocumentNode parent = ((VisualMember) selection[i]).getParent();
					while(parent != null && (! (parent instanceof VisualTable)))
						parent = parent.getParent();
					if(parent instanceof VisualTable) {
						if(list == null)
							list = new Vector();
						// Vector.contains removes duplicates, for example when both a scroll pane
						// and its inner text box are selected.
						if(!list.contains(selection[i]))
							list.add(selection[i]);
					}
				}
			}
			if(list == null)
				return null;
			return (VisualMember[]) list.toArray(new VisualMember[list.size()]);
		}
		else
			return null;
	}
	public WBTableCellEditor(ApplicationFrame frame) {
		super(frame);
		// This listens to every action the frame performs, including those from other editors, and
		// refreshes on any SetValueAction.
		appFrame.getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if(src instanceof SetValueAction) {
					updateComponents();
				}
			}
		});
		leftAlign.setToolTipText(new LocalizedString.Basic("tableCellLeftTip"));
		centerAlign.setToolTipText(new LocalizedString.Basic("tableCellCenterTip"));
		rightAlign.setToolTipText(new LocalizedString.Basic("tableCellRightTip"));
		vTopAlign.setToolTipText(new LocalizedString.Basic("tableCellTopTip"));
		vCenterAlign.setToolTipText(new LocalizedString.Basic("tableCellCenterTip"));
		vBottomAlign.setToolTipText(new LocalizedString.Basic("tableCellBottomTip"));
		installEventKeyListeners(sizeSlider);
		hToolbar.add(leftAlign);
		hToolbar.add(centerAlign);
		hToolbar.add(rightAlign);
		vToolbar.add(vTopAlign);
		vToolbar.add(vCenterAlign);
		vToolbar.add(vBottomAlign);
		// Two separate groups make each row exclusive on its own, so a horizontal and a vertical
		// choice can both be selected.
		ButtonGroup group = new ButtonGroup();
		group.add(leftAlign);
		group.add(centerAlign);
		group.add(rightAlign);
		group = new ButtonGroup();
		group.add(vCenterAlign);
		group.add(vTopAlign);
		group.add(vBottomAlign);
		vTopAlign.addActionListener(buttonListener);
		vCenterAlign.addActionListener(buttonListener);
		vBottomAlign.addActionListener(buttonListener);
		centerAlign.addActionListener(buttonListener);
		rightAlign.addActionListener(buttonListener);
		leftAlign.addActionListener(buttonListener);
		
		ChangeListener sizeListener;
		sizeSlider.addChangeListener(sizeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				if(adjusting > 0)
					return;
				FloatSlider slider = (FloatSlider) e.getSource();
				// Normalises the slider position to a fraction. For example, with minimum 0,
				// maximum 100 and value 25, the fraction is 0.25, and sliderFunction turns it into
				// the cell size.
				float fraction = slider.getValue() - slider.getMinimum();
				fraction = fraction/(slider.getMaximum() - slider.getMinimum());
				setCellSize((float) sliderFunction.evaluate(fraction), eventKey);
			}
		});
	}
	/**
	 * Shared by every instance. updateComponents uses its inverse, so a stored size maps back to
	 * the same slider position that produced it.
	 */
	static LinearFunction sliderFunction = new LinearFunction(0, 0.1, 1, 1);

	/**
	 * Image, group, shape and animation leaves must each pass acceptsObject and are counted. Text
	 * boxes, and scroll panes wrapping one, are skipped without being counted. Any other leaf
	 * rejects the whole selection. An empty selection, or one with only text boxes, gives count 0
	 * and returns false.
	 */
	public boolean acceptsSelection() {
		DocumentNode[] leaves = getSelectionModel().getLeafObjects();
		int count = 0;
		for(int i = 0; i < leaves.length; i++) {
			if(leaves[i] instanceof VisualImage
				|| leaves[i] instanceof VisualGroup 
				|| leaves[i] instanceof VisualShape
				|| leaves[i] instanceof VisualAnimationMember) {
				if(!acceptsObject(leaves[i]))
					return false;
				count++;
			}
			else if(leaves[i] instanceof VisualTextBox
				|| (leaves[i] instanceof VisualScrollPane
					&& ((VisualScrollPane) leaves[i]).getChildAt(0) instanceof VisualTextBox))
					continue;
			else
				return false;
		}
		return count >= 1;
	}
	/**
	 * Rejects non-members and scroll panes that wrap a text box. Otherwise it climbs from the
	 * object itself through VisualComponent parents and returns true at the first VisualTable, so
	 * a table itself is accepted.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if(!(obj instanceof VisualMember))
			return false;
		VisualMember member = (VisualMember) obj;
		if(member instanceof VisualScrollPane) {
			member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
			if(member instanceof VisualTextBox)
				return false;
		}
		// Resets member to the original object, because the scroll-pane check above may have
		// replaced it with the pane's child.
		member = (VisualMember) obj;
		VisualComponent component = member;
		while (component != null) {
			if (component instanceof VisualTable) {
				return true;
			}
			if (!(component.getParent() instanceof VisualComponent))
				return false;
			component = (VisualComponent) component.getParent();
		}
		return false;
	}
	/**
	 * Each inner array pairs a label with its control: horizontal, vertical, then size.
	 */
	public JComponent[][] getComponents()
	{
		return new JComponent[][] { { hLabel, hToolbar }, {vLabel, vToolbar}, {sizeLabel, sizeSlider}};
	}
	/**
	 * Only the first cell is read. A fraction below 0.3 selects left or top, above 0.7 selects
	 * right or bottom, and anything else selects center; a missing value defaults to 0.5, which is
	 * center. For example, 0.25 selects left. The early return still passes through the finally
	 * block.
	 */
	public void updateComponents()
	{
		adjusting++;
		try {
			VisualMember[] members = getCellChildren();
			if(members == null || members.length == 0)
				return;
			Number number = (Number) members[0].getValue("tableHAlign");
			float fraction = (number != null) ? number.floatValue() : 0.5f;
			if(fraction < 0.3f) {
				leftAlign.setSelected(true);
				centerAlign.setSelected(false);
				rightAlign.setSelected(false);
			}
			else if(fraction > 0.7f) {
				leftAlign.setSelected(false);
				centerAlign.setSelected(false);
				rightAlign.setSelected(true);
			}
			else {
				leftAlign.setSelected(false);
				centerAlign.setSelected(true);
				rightAlign.setSelected(false);
			}
			number = (Number) members[0].getValue("tableVAlign");
			fraction = (number != null) ? number.floatValue() : 0.5f;
			if(fraction < 0.3f) {
				vTopAlign.setSelected(true);
				vCenterAlign.setSelected(false);
				vBottomAlign.setSelected(false);
			}
			else if(fraction > 0.7f) {
				vTopAlign.setSelected(false);
				vCenterAlign.setSelected(false);
				vBottomAlign.setSelected(true);
			}
			else {
				vTopAlign.setSelected(false);
				vCenterAlign.setSelected(true);
				vBottomAlign.setSelected(false);
			}
			// The size row is hidden whenever any cell is a text box, because size is stored only
			// as "tableCellSize" on non-text cells.
			VisualTextBox[] textBoxes = getTextBoxes(members);
			if(textBoxes.length > 0) {
				sizeLabel.setVisible(false);
				sizeSlider.setVisible(false);
			}
			else {
				sizeLabel.setVisible(true);
				sizeSlider.setVisible(true);
				number = (Number) members[0].getValue("tableCellSize");
				fraction = (number != null) ? number.floatValue() : 1;
				fraction = (float) sliderFunction.evaluateInverse(fraction);
				// A missing size defaults to 1 before inversion. With a range of 0 to 100 and an
				// inverse fraction of 0.5, the slider is set to 50. Because adjusting is above
				// zero here, this does not call setCellSize.
				sizeSlider.setValue((int)(fraction*(sizeSlider.getMaximum() - sizeSlider.getMinimum())) + sizeSlider.getMinimum());
			}
		}
		finally {
			adjusting--;
		}
	}
}
