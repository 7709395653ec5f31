/*
 * Builds an inspector editor for the text inside button-like nodes: a compact row holding a font
 * box and an edit button, plus a subpanel with rows for font, size, style, color, alignment and
 * vertical placement. Anonymous subclasses point the stock editors at the selection: the font
 * editor collects HasText children of selected buttons, the style editor reads through the font
 * editor, and the color editor finds a text box inside each selected group. A document action
 * listener refreshes the font editor after ChangeObjectsAction events, and updateComponents
 * refreshes all four sub-editors.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorGridBagLayout;
import com.t4l.awt.Fillable;
import com.t4l.awt.FontList;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.editor.gui.BasicTextVerticalAlignmentEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.FontComboBox;
import com.t4l.swing.FontSafeComboBox;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualButton;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Editor for the font, size, style, color and alignment of text in buttons.
 */
public class WBButtonFontEditor extends Editor {

    LocalizedButton editButton = new LocalizedButton(Strings.getDefaultStrings(), "fontEditorEdit");
    LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(), "fontEditorFontLabel");    

    BasicFontEditor fontEditor;
    BasicTextStyleEditor styleEditor;
    BasicTextVerticalAlignmentEditor vAlignEditor;
    WBTextColorEditor fillEditor;

    FontSafeComboBox fontComboBox;
    JPanel subpanel = new JPanel(new GridBagLayout());
    JPanel controls = new JPanel(new GridBagLayout());

    public WBButtonFontEditor(WebBlenderFrame frame) {
        super(frame);

        // create the pieces
        styleEditor = new BasicTextStyleEditor(frame) {
            // fontEditor is assigned only after this object is built, so these overrides must not
            // run before the constructor reaches that assignment.
            public Font getSelectedFont() {
                return fontEditor.getSelectedFont();
            }

            public HasText[] getHasTexts() {
                return fontEditor.getHasTexts();
            }
        };

        fontEditor = new BasicFontEditor(frame, true, true) {
            public Font getSelectedFont() {
                HasText[] hasTexts = getHasTexts();
                // An empty selection yields null; otherwise the first collected text stands for
                // the whole selection.
                if (hasTexts.length == 0) return null;
                return hasTexts[0].getFont();
            }

            protected FontComboBox createFontComboBox() {
                return new FontComboBox("fontEditor.SelectFontTip", new FontList[] { FontList.recentFontList, FontList.websafeFontList, FontList.basicFontList });
            }

            public HasText[] getHasTexts() {
                DocumentEditor docEditor = getDocumentEditor();
                if (docEditor == null) return new HasText[0];
                // Only groups flagged as buttons and VisualButton nodes are searched, and only
                // their direct children, not deeper descendants.
                DocumentNode selection[] = docEditor.getSelectionModel().getSelection();

                Vector found = new Vector();
                for (int i = 0; i < selection.length; i++) {
                    boolean search = false;
                    if (selection[i] instanceof VisualGroup) {
                        VisualGroup group = (VisualGroup) selection[i];
                        if (group.isButton()) search = true;
                    } else if (selection[i] instanceof VisualButton) {
                        search = true;
                    }
                    if (search) {
                        // Children are scanned from last index to first, so hasTexts[0] is the
                        // last HasText child of the first searched node; the contains check drops
                        // a text reached twice.
                        for (int j = selection[i].getChildCount() - 1; j >= 0; j--) {
                            if (selection[i].getChildAt(j) instanceof HasText && !found.contains(selection[i].getChildAt(j))) found.add(selection[i].getChildAt(j));
                        }
                    }
                }
                return (HasText[]) found.toArray(new HasText[found.size()]);
            }
        };

        vAlignEditor = new BasicTextVerticalAlignmentEditor(frame, true);

        fillEditor = new WBTextColorEditor(frame) {
            public Fillable getLeadFillable() {
                // Returns the first entry that is Fillable, or null when the array is empty or
                // holds none.
                Object arr[] = getFillables();
                if (arr.length == 0) return null;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] instanceof Fillable) return (Fillable) arr[i];
                }
                return null;
            }

            private VisualTextBox findHighestText(VisualGroup group) {
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    VisualMember member = (VisualMember) group.getChildAt(i);
                    // A scroll pane is looked through to its first child, so text wrapped in a
                    // scroll pane still counts.
                    if (member instanceof VisualScrollPane) member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
                    if (member instanceof VisualTextBox) return (VisualTextBox) member;
                    // Nested groups are searched depth-first, still from the last child down, and
                    // the first text box found anywhere wins.
                    if (member instanceof VisualGroup) {
                        VisualTextBox text;
                        if ((text = findHighestText((VisualGroup) member)) != null) return text;
                    }
                }
                return null;
            }

            public DocumentNode[] getFillableSelection() {
                // The selection array is overwritten in place: each group becomes its found text
                // box or null, and every non-group becomes null.
                DocumentNode selection[] = getSelectionModel().getSelection();
                int size = 0;
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i] instanceof VisualGroup) {
                        selection[i] = findHighestText((VisualGroup) selection[i]);
                        if (selection[i] != null) size++;
                    } else {
                        selection[i] = null; // unacceptable object
                    }
                }

                // collect the text boxes that were found
                DocumentNode result[] = new DocumentNode[size];
                // Example: selecting [group with text, plain shape, group without text] leaves
                // [text, null, null] with size 1, so the result holds just that one text box.
                size = 0;
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i] != null) result[size++] = selection[i];
                }
                return result;
            }
        };

        // create the layout
        InspectorGridBagLayout layout = new InspectorGridBagLayout(subpanel, false);
        // Each row pairs a sub-editor's label with its control; the size row also carries the
        // spinner beside the slider.
        layout.addRow(fontEditor.getFontLabel(), fontEditor.getFontComboBox(), true);
        layout.addRow(fontEditor.getSizeLabel(), fontEditor.getSizeSlider(), true, fontEditor.getSizeSpinner());

        layout.addRow(styleEditor.getStyleLabel(), styleEditor.getStyleToolbar(), false);
        layout.addRow(fillEditor.getFillLabel(), fillEditor.getColorWell()[1], false);
        layout.addRow(styleEditor.getAlignmentLabel(), styleEditor.getAlignmentToolbar(), false);
        layout.addRow(vAlignEditor.getPlacementLabel(), vAlignEditor.getPlacementToolbar(), false);

        // The slider's own label is hidden, leaving the size row labeled only by getSizeLabel.
        fontEditor.getSizeSlider().getLabel().setVisible(false);
        Inspector.standardize(subpanel);
        subpanel.setBorder(new EmptyBorder(7,7,7,7));

        // create the font box shown in the controls panel, sharing the font editor's model
        fontComboBox = new FontSafeComboBox();
        // The shared model must be set before bind, which throws when the two boxes use different
        // models.
        fontComboBox.setModel(fontEditor.getFontComboBox().getModel());
        bind(fontComboBox, fontEditor.getFontComboBox());

        // keep the font box narrow
        Dimension fcbDim = fontComboBox.getPreferredSize();
        // A 16-pixel preferred and maximum width keeps the box from widening the panel; the
        // HORIZONTAL fill with weightx 1 below still stretches it across spare space.
        fcbDim.width = 16;
        fontComboBox.setMaximumSize(fcbDim);

        fontComboBox.setPreferredSize(fcbDim);
        // Reusing the sub-editor's renderer makes both boxes draw entries the same way.
        fontComboBox.setRenderer(fontEditor.getFontComboBox().getRenderer());

        frame.getDocumentManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Object src = event.getSource();
                // Only ChangeObjectsAction sources trigger a refresh, and only the font editor is
                // refreshed here.
                if (src instanceof ChangeObjectsAction) {
                    // objects were changed, so refresh the font controls
                    fontEditor.updateComponents();
                }
            }
        });

        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The edit button opens the full subpanel built above.
                showSubpanel(subpanel, "BUTTON_FONT_DISPLAY_NAME");
            }
        });

        // create the controls panel
        GridBagConstraints constraints = new GridBagConstraints();
        // The font box in column 0 takes all extra width; the edit button in column 1 keeps its
        // preferred size.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        controls.add(fontComboBox, constraints);
        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        controls.add(editButton, constraints);
    }

    /** Syncs the selection in two comboboxes. They must reference the same model.
     */
    protected static void bind(final JComboBox first, final JComboBox second) {
        // Comparison is by identity, so two separate models with equal contents are still
        // rejected.
        if (first.getModel() != second.getModel()) throw new IllegalArgumentException(
        "Two comboboxes must use the same model to be bound together.");

        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // One listener serves both boxes: the source's selected item is copied to the
                // other box, whichever side the user changed.
                if (event.getSource() == first) {
                    second.setSelectedItem(first.getSelectedItem());
                } else {
                    first.setSelectedItem(second.getSelectedItem());
                }
            }
        };
        first.addActionListener(actionListener);
        second.addActionListener(actionListener);
    }

    public JComponent[][] getComponents() {
        // A single inspector row: the font label beside the controls panel.
        return new JComponent[][] { new JComponent[] { label, controls } };
    }

    public boolean acceptsObject(DocumentNode obj) {
        // VisualButton nodes are accepted outright; any other member is replaced by its parent
        // group when it has one.
        if (obj instanceof VisualButton) return true;
        if (obj instanceof VisualMember) {
            VisualGroup group = ((VisualMember) obj).getParentGroup((VisualMember) obj);
            if (group != null) obj = group;
        }
        // Example: a text box inside a group flagged as button is lifted to that group and
        // accepted; the same text box in a plain group is rejected.
        if (obj instanceof VisualGroup) {
            VisualGroup group = (VisualGroup) obj;
            if (group.isButton()) return true;
        }
        return false;
    }    

    public boolean acceptsSelection() {
        // Delegates to the base class with true, letting leaf nodes such as text inside a button
        // count toward acceptance.
        return acceptsLeafNodesInSelection(true);
    }

    public void updateComponents() {
        // fillEditor is the last of the four sub-editors the constructor assigns, so a non-null
        // fillEditor means all four can be refreshed.
        if (fillEditor != null) {
            fillEditor.updateComponents();
            fontEditor.updateComponents();
            styleEditor.updateComponents();
            vAlignEditor.updateComponents();
        }
    }
}
