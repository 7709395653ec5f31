/*
 * Adds spell checking to the editor through the object menu, the contextual menu and an optional
 * one-button panel, and offers suggestion, learn and ignore items for the misspelled word under
 * the pointer. A spell check run gathers text boxes from the selection or from every page, selects
 * each box's top-level canvas member in turn and passes the box to a lazily created SpellCheck,
 * then restores the original selection. When a contextual menu is built, the clicked text box and
 * the word's character range are stored as client properties on shared, reused menu items. The
 * single suggestion listener reads those properties back when an item is chosen, so the menu must
 * be built before its items fire.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextBubbleEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.Misspelling;
import com.t4l.spell.SpellCheck;
import com.t4l.spell.SpellCheckSummary;
import com.t4l.swing.MessageDialog;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.action.VisualHTMLAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;

/**
 * An editor that allows the user to check spelling in all pages of the document or just one.
 */
public class SpellCheckEditor extends Editor {
    
    /**
     * Caps how many suggestion items a contextual menu shows; it also fixes the size of the
     * suggestion item array, so raising it adds reusable items.
     */
    static final int SUGGESTION_LIMIT = 8;
    
    LocalizedMenuItem menuItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "SpellCheckEditor.SpellCheckMenu");
    LocalizedMenuItem menuItemAll = new LocalizedMenuItem(Strings.getDefaultStrings(), "SpellCheckEditor.SpellCheckAllMenu");
    /**
     * Created on the first contextual menu update and reused afterwards, so its locale is only
     * updated once it exists.
     */
    LocalizedMenuItem contextualMenuItem;
    /**
     * Created on the first spell check run and reused by later runs.
     */
    SpellCheck spellCheck;
    
    /**
     * Defines whether a panel containing a button ("Check Spelling") will be displayed in the GUI
     */
    boolean showPanel = false;
    
    /**
     * Whether or not the initial items in the contextual menu will include a separator if there are items
     * above the Spellcheck menu item.
     */
    boolean includeContextualSeparator = false;
    
    LocalizedMenuItem noSuggestionsItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "SpellCheckEditor.NoSuggestions");
    LocalizedMenuItem learnItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "SpellCheckEditor.Learn");
    LocalizedMenuItem ignoreItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "SpellCheckEditor.Ignore");
    /**
     * Filled in the constructor and reused by every contextual menu, so their text and client
     * properties are overwritten each time suggestions are shown.
     */
    JMenuItem[] suggestionItems = new JMenuItem[SpellCheckEditor.SUGGESTION_LIMIT];
    
    /**
     * Constructs a new spell check editor.  Calls {@link #SpellCheckEditor(ApplicationFrame, boolean, boolean)}.
     * @param appFrame The application frame that will contain the spell check components.
     */
    public SpellCheckEditor(ApplicationFrame appFrame) {
        // Builds an editor with no panel and with a separator before the contextual item.
        this(appFrame, false, true);
    }

    
    /**
     * Constructs a new spell check editor.  If <code>showPanel</code> is true, a panel is built for the Editor Panel.
     * @param appFrame The application frame that will contain the spell check components.
     * @param showPanel Whether or not the Spell Check editor will contain a panel component in the Editor Panel.
     * @param includeContextualSeparator Whether or not the contextual menu items will be preceded by a separator (for readability if
     * the items are embedded into some other type of contextual menu).
     */
    public SpellCheckEditor(ApplicationFrame appFrame, boolean showPanel, boolean includeContextualSeparator) {
        super(appFrame);
        this.includeContextualSeparator = includeContextualSeparator;
        this.showPanel = showPanel;
        // One listener serves both menu items and tells them apart by event source: the single
        // item checks the selection and the all-pages item checks every page.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == menuItem) {
                    spellCheck(false);
                } else if (e.getSource() == menuItemAll) {
                    spellCheck(true);
                }
            }
        };
        menuItem.addActionListener(actionListener);
        menuItemAll.addActionListener(actionListener);
        
        // The learn, ignore and suggestion items all share the listener declared at the end of the
        // class, which tells them apart by source and by client properties.
        learnItem.addActionListener(suggestionListener);
        ignoreItem.addActionListener(suggestionListener);
        // The no-suggestions item is only a disabled label and never fires.
        noSuggestionsItem.setEnabled(false);
        for (int a = 0; a < this.suggestionItems.length; a++) {
            this.suggestionItems[a] = new JMenuItem();
            this.suggestionItems[a].addActionListener(this.suggestionListener);
        }
    }
    
    
    /* @overrides com.t4l.editor.Editor#acceptsSelection() */
    public boolean acceptsSelection() {
        return acceptsLeadingSelection();
    }
    
    
    /* @overrides com.t4l.editor.Editor#acceptsObject(com.t4l.tree.DocumentNode) */
    public boolean acceptsObject(DocumentNode obj) {
        // A scroll pane is judged by its first child, so a scrolled text box is accepted like a
        // bare one.
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }
        return obj instanceof VisualTextBox || TextBubbleEditor.isTextBubble(obj);
    }
    
    /* @overrides com.t4l.editor.Editor#getComponents() */
    public JComponent[][] getComponents() {
        // Returns a single row holding the button panel, or a single empty row when no panel is
        // shown.
        if (showPanel) {
            return new JComponent[][] {{simplePanel}};
        } else {
            return new JComponent[][]{new JComponent[0]};
        }
    }
    
    SimplePanel simplePanel = new SimplePanel();
    
    /**
     * A simple panel with a single button that starts a spell check of the current selection.
     */
    class SimplePanel extends JPanel {
        
        /**
         * The button reuses the single-selection menu item's label and, like that item, checks
         * only the current selection.
         */
        JButton checkSpelling = new JButton(Strings.Get("SpellCheckEditor.SpellCheckMenu"));
        
        public SimplePanel() {
            super(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.gridwidth = 1;
            add(checkSpelling, c);
            checkSpelling.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    spellCheck(false);
                }
            });
            learnItem.addActionListener(suggestionListener);
            ignoreItem.addActionListener(suggestionListener);
        }
    }

    
    /**
     * Collects text boxes depth first into dest, skipping any already there. A clip-art group
     * returns at once, so no text inside it is collected, while text boxes still have their
     * children searched.
     */
    private void identifyText(VisualComponent c, Vector dest) {
        if (c instanceof VisualTextBox) {
            if (!dest.contains(c)) dest.add(c);
        } else if (c instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) c;
            if (g.isClipArt()) return;
        }
        for (int a = 0; a < c.getChildCount(); a++) {
            identifyText((VisualComponent) c.getChildAt(a), dest);
        }
    }
    
    
    /**
     * Runs a spell check over the selected text box, or over every text box on every page when
     * allPages is true. Checking starts at the selected box, goes on to the end of the list, then
     * wraps to the start. It stops early if a check is cancelled.
     */
    public void spellCheck(boolean allPages) {
        if (spellCheck == null) {
            spellCheck = new SpellCheck(this.getDocumentManager());
        }
        // When several leaf objects are text boxes, the last one in selection order becomes the
        // starting box. Text bubbles are resolved to their deepest last descendant, and scroll
        // panes to their first child.
        Object[] selection = this.selectionModel.getLeafObjects();
        VisualTextBox textBox = null;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualScrollPane) {
                selection[i] = ((VisualScrollPane) selection[i]).getChildAt(0);
            }
            if (BasicTextBubbleEditor.isTextBubble(selection[i])) {
                selection[i] = digInside((VisualMember) selection[i], null);
            }
            if (selection[i] instanceof VisualTextBox) {
                textBox = (VisualTextBox) selection[i];
            }
        }
        Vector textBoxes = new Vector();
        if (allPages) {
            VisualDocumentEditor docEditor = (VisualDocumentEditor) getDocumentEditor();
            for (int a = 0; a < docEditor.getPageCount(); a++) {
                VisualComponent[] page = docEditor.getPage(a);
                for (int b = 0; b < page.length; b++) {
                    identifyText(page[b], textBoxes);
                }
            }
        } else if (textBox != null) {
            textBoxes.add(textBox);
        }
        // Saved so the selection can be put back after each box has been selected during checking.
        DocumentNode[] originalSelection = this.getSelection();
        // indexOf returns -1 when the box is absent or null, and this is clamped to start at 0.
        // Example with boxes A, B, C and B selected: ctr is 1, then B and C are removed at index
        // 1; with only A left, ctr equals the size and wraps to 0; A is removed and the loop ends.
        int ctr = Math.max(0, textBoxes.indexOf(textBox));
        SpellCheckSummary overallSummary = new SpellCheckSummary();
        VisualTextBox currentTextBox;
        while (ctr < textBoxes.size()) {
            // Removing at ctr shifts the next box into the same index, so ctr only has to change
            // when it runs past the end.
            currentTextBox = (VisualTextBox) textBoxes.remove(ctr);
            DocumentNode canvasChild = currentTextBox;
            // Climbs to the ancestor directly under the canvas so that the whole top-level member
            // is selected while its box is checked.
            while (!(canvasChild.getParent() instanceof VisualCanvas)) {
                canvasChild = canvasChild.getParent();
            }
            this.getSelectionModel().setSelection(new DocumentNode[]{canvasChild});
            SpellCheckSummary summary = spellCheck.check(currentTextBox);
            overallSummary.addValues(summary);
            // A cancelled check ends the whole run at once: the original selection is not restored and
            // the completion dialog is skipped.
            if (summary.getStatus() == SpellCheckSummary.STATUS_CANCELLED) {
                VisualCanvasPanel.checkCanvasesSpelling();
                return;
            }
            // Wraps to the first box once the boxes after the starting one are all checked, so the
            // boxes before it are checked last.
            if (ctr == textBoxes.size()) {
                ctr = 0;
            }
            // Called after every box, on both the normal path and the cancelled path.
            VisualCanvasPanel.checkCanvasesSpelling();
        }
        // The combined summary is only printed when the roaming verbose preference is set.
        if (PreferenceManager.roaming.getBoolean("verbose", false)) {
            System.out.println(overallSummary);
        }
        this.getSelectionModel().setSelection(originalSelection);
        // The no-errors dialog is shown whenever the run ends without a cancel, even when the list
        // of boxes was empty.
        String noSpellingErrorsMsg = Strings.Get("SpellCheck.NoErrorsFound");
        MessageDialog.showDialog(this.appFrame, Strings.Get("SpellCheck.DialogTitle"), MessageDialog.INFORMATION_ICON, 
                                 noSpellingErrorsMsg, null, null, null, null, null, true);
    }
    
    
    /* @overrides com.t4l.editor.Editor#updateComponents() */
    public void updateComponents() {
        
    }
    
    /* @overrides com.t4l.editor.Editor#updateObjectMenu(javax.swing.JMenu) */
    public void updateObjectMenu(JMenu menu) {
        // A separator only goes in when earlier editors have already put items in the menu.
        if (menu.getItemCount() > 0) {
            menu.addSeparator();
        }
        // The item stays in the menu but is disabled while spell checking is inactive.
        this.menuItem.setEnabled(SpellCheck.isActive());
        menu.add(this.menuItem);
        DocumentEditor docEditor = getDocumentEditor();
        // The all-pages item is only offered for a visual document with more than one page.
        if ((docEditor instanceof VisualDocumentEditor) && ((VisualDocumentEditor) getDocumentEditor()).getPageCount() > 1) {
            menu.add(this.menuItemAll);
        }
    }
    
    /**
     * Holds the objects that the contextual spell check item acts on. The item's listener reads
     * this array when clicked, so the item uses the objects from the most recent menu update.
     */
    DocumentNode[] contextualArray = new DocumentNode[0];
    
    
    /* @overrides com.t4l.editor.Editor#updateContextualMenu(javax.swing.JPopupMenu, com.t4l.tree.DocumentNode, Point2D) */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        if (!acceptsObject(clickedObject)) {
            return;
        }
        // A right-click on part of the current selection targets the whole selection; otherwise
        // only the clicked object is targeted.
        contextualArray = new DocumentNode[]{clickedObject};
        SelectionModel s = this.getSelectionModel();
        if (s.contains(this.contextualArray)) {
            this.contextualArray = s.getSelection();
        }
        if (contextualMenuItem == null) {
            contextualMenuItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "SpellCheckEditor.SpellCheckMenu");
            contextualMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Selects the stored targets first, because spellCheck starts from the
                    // selection model's leaf objects.
                    select(contextualArray, true);
                    spellCheck(false);
                }
            });
        }
        boolean enabled = false;
        // Scroll panes are replaced in the array by their first child. The item is enabled when
        // any target is text or a text bubble that is not locked, and only while spell checking is
        // active.
        for (int a = 0; a < this.contextualArray.length; a++) {
            if (this.contextualArray[a] instanceof VisualScrollPane) {
                this.contextualArray[a] = ((VisualScrollPane) this.contextualArray[a]).getChildAt(0);
            }
            if (TextBubbleEditor.isTextOrTextBubble(this.contextualArray[a]) && !((VisualMember) this.contextualArray[a]).isLocked()) {
                enabled = true;
            }
        }
        contextualMenuItem.setEnabled(enabled && SpellCheck.isActive());
        // The item is added only once per menu. A separator goes before it only when the menu
        // already has items, the flag is set and the last component is not already a separator.
        if (menu.getComponentIndex(this.contextualMenuItem) == -1) {
            if (menu.getComponentCount() > 0 && this.includeContextualSeparator && 
                                    !(menu.getComponent(menu.getComponentCount() - 1) instanceof JSeparator)) {
                menu.addSeparator();
            }
            menu.add(this.contextualMenuItem);
        }
    }
    
    
    /* @overrides com.t4l.editor.Editor#updateEditorLocale(java.util.Locale) */
    public void updateEditorLocale(Locale l) {
        menuItem.updateLocale(l);
        menuItemAll.updateLocale(l);
        noSuggestionsItem.updateLocale(l);
        learnItem.updateLocale(l);
        ignoreItem.updateLocale(l);
        // The contextual item is null until the first contextual menu update.
        if (contextualMenuItem != null) {
            contextualMenuItem.updateLocale(l);
        }
    }
    
    /**
     * Get the "deepest" descendant of <code>m</code> that contains the point, or null if <code>m</code> does not
     * contain it. A null point matches everything.
     * @param m the member to search in
     * @param p the point to look for, or null
     */
    protected VisualMember digInside(VisualMember m, Point2D p) {
        if (p != null && !m.contains(p)) return null;
        // Children are searched from last to first, and the first match is returned. With a null
        // point every member matches, so the result is the deepest member reached by always
        // following the last child.
        for (int a = m.getChildCount()-1; a >= 0; a--) {
            VisualMember m2 = (VisualMember) m.getChildAt(a);
            VisualMember m3 = digInside(m2, p);
            if (m3 != null) return m3;
        }
        return m;   
    }
    
    
    /* @overrides com.t4l.editor.Editor#updateContextualMenuSuggestions(javax.swing.JPopupMenu, java.lang.Object, Point2D, MouseEvent) */
    public void updateContextualMenuSuggestions(JPopupMenu menu, Object clickedObject, Point2D p, MouseEvent e) {
        if (clickedObject instanceof VisualMember) {
            int[] location = new int[2];
            String[] suggestions = null;
            String word = null;
            VisualMember vm = (VisualMember) clickedObject;
            // The deepest member under the pointer becomes the leading selection, so later actions
            // see the same member that this menu describes.
            VisualMember vm2 = this.digInside(vm, p);
            if (vm2 != null) {
                vm = vm2;
                VisualCanvasPanel vcp = this.appFrame.getVisualCanvasPanel();
                vcp.getSelectionModel().setLeadingSelection(vm);
            }
            if (vm instanceof VisualScrollPane) {
                vm = (VisualMember) ((VisualScrollPane) vm).getChildAt(0);
            }
            if (vm instanceof VisualTextBox) {
                // The character index is clamped to 0, and the attributes at that index carry the
                // suggestions and the misspelled word's start and end. If start or end is missing,
                // that bound stays 0. No word is stored for plain text boxes; the listener reads
                // it back from the box's text using the range.
                TextHitInfo hitInfo = ((VisualTextBox) vm).getTextHitInfo(p);
                if (hitInfo != null) {
                    int index = Math.max(0, hitInfo.getCharIndex());
                    AttributeSet attrs = ((VisualTextBox) vm).getAttributes(index);
                    Object obj = attrs.getAttribute(BasicElement.Misspelling);
                    if (obj instanceof String[]) {
                        suggestions = (String[]) obj;
                        Object startObject = attrs.getAttribute(BasicElement.MisspellingStart);
                        if (startObject instanceof Integer) {
                            location[0] = ((Integer) startObject).intValue();
                        }
                        Object endObject = attrs.getAttribute(BasicElement.MisspellingEnd);
                        if (endObject instanceof Integer) {
                            location[1] = ((Integer) endObject).intValue();
                        }
                    }
                }
            } else if (vm instanceof VisualHTMLTextBox) {
                VisualHTMLTextBox b = (VisualHTMLTextBox) vm;
                // The mouse point is converted to screen coordinates before viewToModel is called
                // on the HTML pane.
                Point screenLoc = e.getPoint();
                SwingUtilities.convertPointToScreen(screenLoc, e.getComponent());
                int pos = b.getHTMLPane().viewToModel(screenLoc);
                Misspelling misspelling = b.getHTMLPane().getMisspelling(pos);
                location[0] = misspelling.position;
                // The end is derived from the word's length. For example, a word of three
                // characters at position 10 gives the range 10 to 13.
                location[1] = location[0] + misspelling.misspelledWord.length();
                suggestions = misspelling.suggestions;
                word = misspelling.misspelledWord;
            }
            if (suggestions != null) {
                if (suggestions.length > 0) {
                    // At most SUGGESTION_LIMIT suggestions are shown. Each item holds the same
                    // location array, which the listener uses as the range to replace.
                    int count = Math.min(SUGGESTION_LIMIT, suggestions.length);
                    for (int i = 0; i < count; i++) {
                        this.suggestionItems[i].setText(suggestions[i]);
                        this.suggestionItems[i].putClientProperty("t4l.textbox", vm);
                        this.suggestionItems[i].putClientProperty("t4l.textRange", location);
                        menu.add(suggestionItems[i]);
                    }
                } else if (suggestions.length == 0) {
                    // With an empty suggestion list, the disabled no-suggestions label goes to the
                    // top of the menu rather than after the existing items.
                    menu.add(this.noSuggestionsItem, 0);
                }
                // Learn and ignore are added whenever misspelling data was found, with or without
                // suggestions. They carry the same box and range, plus the word for HTML boxes.
                menu.addSeparator();
                menu.add(learnItem);
                learnItem.putClientProperty("t4l.textbox", vm);
                learnItem.putClientProperty("t4l.textRange", location);
                learnItem.putClientProperty("t4l.word", word);
                menu.add(ignoreItem);
                ignoreItem.putClientProperty("t4l.textbox", vm);
                ignoreItem.putClientProperty("t4l.textRange", location);
                ignoreItem.putClientProperty("t4l.word", word);
            }
        }
    }
    
    
    
    
    /**
     * Handles the learn, ignore and suggestion items. For a suggestion, the item's own text is the
     * replacement, and the client properties set by updateContextualMenuSuggestions give the
     * target box and the range. It does nothing when there is no document editor.
     */
    ActionListener suggestionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            if (obj instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem) obj;
                String label = mi.getText();
                DocumentEditor docEditor = getDocumentEditor();
                if (docEditor == null) return;
                VisualMember vm = (VisualMember) mi.getClientProperty("t4l.textbox");
                AttributedString newText = new AttributedString(label);
                int[] i = (int[]) mi.getClientProperty("t4l.textRange");
                VisualTextBox vtb = (vm instanceof VisualTextBox) ? (VisualTextBox) vm : null;
                if (obj == learnItem) {
                    // For a plain text box, the word is cut from the box's text by the stored
                    // range; an HTML box uses the word stored on the item. The box is then checked
                    // again so its marks reflect the learned word.
                    String newWord = (vtb != null) ? vtb.getText().substring(i[0], i[1]) : (String) mi.getClientProperty("t4l.word");
                    SpellCheck.learn(newWord);
                    if (vm instanceof VisualTextBox) {
                        ((VisualTextBox) vm).checkSpelling();
                    } else {
                        ((VisualHTMLTextBox) vm).checkSpelling();
                    }
                } else if (obj == ignoreItem) {
                    // The ignored word is chosen the same way as for learn, and the box is checked
                    // again afterwards.
                    String newWord = (vtb != null) ? vtb.getText().substring(i[0], i[1]) : (String) mi.getClientProperty("t4l.word");
                    if (null == newWord && vm instanceof VisualTextBox) {
                        Vector v = new Vector();
                        identifyText(vm, v);
                        int[] tr = (int[]) mi.getClientProperty("t4l.textRange");
                        String s = v.get(0).toString();
                        if (2 <= tr.length) newWord = s.substring(tr[0], tr[1]);
                    }
                    SpellCheck.ignore(newWord);
                    if (vm instanceof VisualTextBox) {
                        ((VisualTextBox) vm).checkSpelling();
                    } else {
                        ((VisualHTMLTextBox) vm).checkSpelling();
                    }
                } else if (vtb != null) {
                    try {
                        // Builds a new paragraph with the range replaced. If the box is being
                        // edited, the caret goes just after the replacement: a range starting at
                        // 10 with the label "the" gives 13. Otherwise both positions are -1.
                        Paragraph p = SpellCheck.replaceText(vtb.getTextBox().getParagraph(), newText, i[0], i[1]);
                        int newSelectionStart = i[0] + label.length();
                        int newSelectionEnd = newSelectionStart;
                        if (!vtb.isEditing()) {
                            newSelectionStart = -1;
                            newSelectionEnd = -1;
                        }
                        Action action = new ReplaceTextAction(docEditor, vtb, p, newSelectionStart, newSelectionEnd, null);
                        // Setting the after-selection to the before-selection keeps the object
                        // selection unchanged when the action is performed, undone or redone.
                        action.setSelectionAfterAction(action.getSelectionBeforeAction());
                        docEditor.getActionManager().perform(action);
                    } catch (LockedException ex) {
                        ex.printStackTrace();
                    }
                } else if (vm instanceof VisualHTMLTextBox) {
                    // The word is replaced in the HTML pane, and the edit is recorded as an undoable
                    // action, as typing in the box does.
                    VisualHTMLTextBox b = (VisualHTMLTextBox) vm;
                    // The old HTML and the selection are captured before the replacement, so the
                    // action can record both states. If the action manager refuses with a
                    // LockedException, the old HTML is written back to undo the change.
                    String oldHTML = b.getHTMLPane().getText();
                    int[] selection = b.getSelection();
                    b.replaceText(i[0], i[1], label);
                    try {
                        docEditor.getActionManager().perform(new VisualHTMLAction(docEditor, b, oldHTML, selection, b.getHTMLPane().getText(), selection));
                    } catch (LockedException ex) {
                        b.setHTML(oldHTML);
                        ex.printStackTrace();
                    }
                }
            }
        }
    };
    
}
