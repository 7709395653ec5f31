/*
 * Lets the user switch selected text boxes between numbered, plain bullet and no bullet lists,
 * using a checkbox and two toggle buttons. Each control's action calls setBulletType, which wraps
 * the change in a SetBulletsAction performed through the document's action manager. Whenever the
 * document manager reports any SetBulletsAction, updateComponents reads the first selected text
 * box's bullet type back into the controls. The adjusting counter keeps the shared listener from
 * acting while those controls are being set. The editor also adds itself to a Vector kept in the
 * document manager under the key "font editor ptr".
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicTextBoxEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlender;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.text.AttributeSet;

public class WBTextListEditor extends Editor {
	static ImageIcon numberIcon = new ImageIcon(
			WebBlender.class.getResource("resources/text_list_numbers.png")); //$NON-NLS-0$ //$NON-NLS-1$
	static ImageIcon bulletsIcon = new ImageIcon(
			WebBlender.class.getResource("resources/text_list_bullets.png")); //$NON-NLS-0$ //$NON-NLS-1$

	LocalizedToggleButton numbersButton = new LocalizedToggleButton(numberIcon);
	LocalizedToggleButton bulletsButton = new LocalizedToggleButton(bulletsIcon);

	JToolBar toolbar = new JToolBar();

	LocalizedCheckBox checkBox = new LocalizedCheckBox("TextListEditor.Bullets");

	/**
	 * The checkbox maps selected to plain bullets and cleared to no bullets, so numbering can be
	 * chosen only through the numbers button.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjusting > 0)
				return;
			if (e.getSource() == numbersButton) {
				setBulletType(BasicElement.BULLET_TYPE_NUMBER);
			} else if (e.getSource() == bulletsButton) {
				setBulletType(BasicElement.BULLET_TYPE_PLAIN);
			} else if (e.getSource() == checkBox ) {
				if(checkBox.isSelected())
					setBulletType(BasicElement.BULLET_TYPE_PLAIN);
				else
					setBulletType(BasicElement.BULLET_TYPE_NONE );
			}
		}
	};

	private int adjusting = 0;

	public WBTextListEditor(ApplicationFrame frame) {
		super(frame);
		numbersButton.setUI(new EmptyButtonUI(true));
		bulletsButton.setUI(new EmptyButtonUI(true));
		numbersButton.setOpaque(false);
		bulletsButton.setOpaque(false);
		toolbar.setFloatable(false);
		toolbar.add(bulletsButton);
		toolbar.add(numbersButton);
		
		checkBox.addActionListener(actionListener);
		numbersButton.addActionListener(actionListener);
		bulletsButton.addActionListener(actionListener);
		
		// Any SetBulletsAction reported by the document manager, not only the ones started here,
		// resyncs the controls.
		frame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Action action = (Action) e.getSource();
				if (action instanceof SetBulletsAction)
					updateComponents();
			}
		});
		numbersButton.setToolTipText(new LocalizedString.Basic("TextListEditor.numbersButtonTip"));
		bulletsButton.setToolTipText(new LocalizedString.Basic("TextListEditor.bulletsButtonTip"));
		
		Vector fontEditors = (Vector) getDocumentManager().get(
				"font editor ptr", null);
		// The first editor to register creates the shared Vector, and later ones append to it.
		if (fontEditors == null) {
			fontEditors = new Vector();
			getDocumentManager()
					.set("font editor ptr", fontEditors);
		}
		fontEditors.add(this);

	}

	protected void setBulletType(Object s) {
		try {
			DocumentEditor editor = getDocumentEditor();
			VisualTextBox[] boxes = getTextBoxes();
			Action action = new SetBulletsAction(editor, boxes, s);
			// Setting the after-selection to the before-selection keeps the selection unchanged
			// once the action runs.
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			editor.getActionManager().perform(action);
		} catch (LockedException ex) {
			ex.printStackTrace();
			updateComponents();
		}
	}

	/**
	 * Returns the first selected node that is, or wraps, a text box. A bubble is unwrapped to its
	 * child at index 1 and then a scroll pane to child 0, and the method returns null when no text
	 * box is found.
	 */
	protected VisualTextBox getTextBox() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		for (int x = 0; x < nodes.length; x++) {
			if (nodes[x] instanceof VisualBubble)
				nodes[x] = nodes[x].getChildAt(1);
			if (nodes[x] instanceof VisualScrollPane)
				nodes[x] = nodes[x].getChildAt(0);
			if (nodes[x] instanceof VisualTextBox) {
				return (VisualTextBox) nodes[x];
			}
		}
		return null;
	}
	protected VisualTextBox[] getTextBoxes() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector v = new Vector();
		BasicTextBoxEditor.getTextBoxes(nodes, v);
		
		return (VisualTextBox[])
					v.toArray(new VisualTextBox[v.size()]);
	}
	public boolean acceptsObject(DocumentNode obj) {
		// A group passes only if every child passes, and an empty group passes.
		if (obj instanceof VisualGroup) {
			for (int i = 0; i < obj.getChildCount(); i++) {
				if (!acceptsObject(obj.getChildAt(i)))
					return false;
			}
			return true;
		}

		if (obj instanceof VisualBubble)
			obj = obj.getChildAt(1);
		if (obj instanceof VisualScrollPane)
			obj = obj.getChildAt(0);
		if (obj instanceof VisualTextBox) {
			return true;
		}
		return false;
	}

	
	public JComponent[][] getComponents() {
		return new JComponent[][]{{checkBox, toolbar }};
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public void updateComponents() {
		adjusting++;
		try {
			VisualTextBox tb = getTextBox();
			// With no text box in the selection, the controls keep their previous state.
			if (tb != null) {
				AttributeSet set = tb.getAttributes();
				Object bulletType = set
						.getAttribute(BasicElement.BulletType);
				if (BasicElement.BULLET_TYPE_NUMBER.equals(bulletType)) {
					bulletsButton.setSelected(false);
					numbersButton.setSelected(true);
					checkBox.setSelected(true);
				} else if (BasicElement.BULLET_TYPE_PLAIN.equals(bulletType)) {
					bulletsButton.setSelected(true);
					numbersButton.setSelected(false);
					checkBox.setSelected(true);
				}
				else {
					bulletsButton.setSelected(false);
					numbersButton.setSelected(false);
					checkBox.setSelected(false);
				}

			}
		} finally {
			adjusting--;
		}
	}
}
