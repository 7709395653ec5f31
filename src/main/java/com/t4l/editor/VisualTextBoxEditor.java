/*
 * Adds a "convert to shape" item to the object menu for text boxes and text bubbles. Choosing it
 * runs ConvertTextToShapeAction through the document editor's action manager. The item's enabled
 * state is recomputed by isConvertible each time the object menu is rebuilt and each time the
 * document manager fires an action event, so it follows edits made elsewhere. The item's label
 * comes from a string key given at construction and is reloaded on locale changes.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConvertTextToShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * An editor that offers a menu item to convert selected text boxes to shapes.
 *
 *
 */
public class VisualTextBoxEditor extends Editor {

    /**
     * One item instance is reused; updateObjectMenu adds this same item every time.
     */
    JMenuItem convertToShape = new JMenuItem();
    String menuItemKey;

    /**
     * Returns false without doing anything when there is no document editor, or when building or
     * performing the action throws; otherwise returns true once the action manager has performed
     * it.
     */
    public boolean convertToShape() {
        try {
            DocumentEditor docEditor = getDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            ConvertTextToShapeAction action = new ConvertTextToShapeAction(docEditor);
            docEditor.getActionManager().perform(action);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean acceptsSelection() {
        // Rejects any selection until a canvas panel with a canvas exists.
        if (appFrame.getVisualCanvasPanel() == null || appFrame.getVisualCanvasPanel().getCanvas() == null) {
            return false;
        }
        return this.acceptsAllInSelection(false);
    }

    /**
     * Returns whether every selected text box (other than text bubbles)
     * contains at least one non-whitespace character.
     */
    protected boolean isConvertible() {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) {
            return false;
        }
        // An empty selection skips the loop and yields true, as does a selection with no text
        // boxes.
        DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (TextBubbleEditor.isTextBubble(selection[i])) {
                continue;
            }
            // A scroll pane is judged by its first child, which is written back into the array
            // slot before the text box test.
            if (selection[i] instanceof VisualScrollPane) {
                selection[i] = ((VisualScrollPane) selection[i]).getChildAt(0);
            }
            if (selection[i] instanceof VisualTextBox) {
                String text = ((VisualTextBox) selection[i]).getText();
                boolean substance = false;
                // Stops at the first non-whitespace character; for example "  x" sets substance at
                // index 2, while "  \n" never does and makes the method return false.
                for (int j = 0; j < text.length() && !substance; j++) {
                    if (!Character.isWhitespace(text.charAt(j))) {
                        substance = true;
                    }
                }
                if (!substance) {
                    return false;
                }
            }
        }
        return true;
    }

    protected void updateMenuItemState() {
        try {
            // Any exception leaves the item's enabled state as it was.
            convertToShape.setEnabled(isConvertible());
        } catch (Exception e) {
        }
    }

    @Override
    public void updateObjectMenu(JMenu objectMenu) {
        this.updateMenuItemState();
        objectMenu.add(convertToShape);
    }

    @Override
    public void updateEditorLocale(Locale l) {
        convertToShape.setText(Strings.Get(menuItemKey));
    }

    @Override
    public boolean acceptsObject(DocumentNode obj) {
        return TextBubbleEditor.isTextOrTextBubble(obj);
    }

    @Override
    public JComponent[][] getComponents() {
        return new JComponent[][] { new JComponent[0] };
    }

    @Override
    public void updateComponents() {

    }

    /**
     * Field initializers run before the constructor body, so this listener is already non-null
     * when it is registered with the document manager.
     */
    ActionListener actionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
        	updateMenuItemState();
        }
        
    };

    public VisualTextBoxEditor(ApplicationFrame frame) {
        this(frame, "TextBoxEditorConvertToShapeMenu");
    }

    public VisualTextBoxEditor(ApplicationFrame frame, String menuItemKey) {
        super(frame);
        convertToShape.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                convertToShape();
            }
        });
        // Stored so updateEditorLocale can look the label up again under a new locale.
        this.menuItemKey = menuItemKey;
        this.getDocumentManager().addActionListener(actionListener);
        convertToShape.setText(Strings.Get(menuItemKey));
    }
}
