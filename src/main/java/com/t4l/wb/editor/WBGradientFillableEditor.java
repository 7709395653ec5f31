/*
 * Configures a gradient fill editor that narrows which document nodes it fills and rewrites the
 * fill selection so that tables drop out and anything inside a netcast is represented by that
 * netcast. Whenever components refresh, the two inherited colour wells get a text-specific tooltip
 * when the selection holds only text boxes. When that text carries a hyperlink, the wells are also
 * disabled. Changing the locale resets the default Strings and refreshes, so the tooltips are
 * re-read in the new language.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.util.ArrayList;
import java.util.Locale;

public class WBGradientFillableEditor extends BasicGradientFillableEditor implements Localizable {

    public WBGradientFillableEditor(ApplicationFrame appFrame) {
        super(appFrame, true, true);
    }

    /**
     * Switches the default Strings locale before refreshing, so the Strings.Get calls in
     * updateComponents return text in the new language.
     */
    public void updateEditorLocale(Locale l) {
        Strings.getDefaultStrings().setLocale(l);
        updateComponents();
    }

    public boolean shouldShow() {
        return super.shouldShow();
    }

    /**
     * Objects are rejected in this order: a netcast or anything below one, tables, canvases,
     * buttons or clip art, then anything WBTextColorEditor.accepts claims. Only an object that
     * passes all of these reaches the base class test.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualNetcast || obj.isDescendantOf(VisualNetcast.class))
            return false;
        if (obj instanceof VisualTable)
            return false;
        if (obj instanceof VisualCanvas)
            return false;
        if (VisualGroup.isButtonOrClipArt(obj))
            return false;
        if (WBTextColorEditor.accepts(obj))
            return false;
        return super.acceptsObject(obj);
    }

    /** Skips tables and replaces anything inside a netcast with the netcast itself. */
    public DocumentNode[] getFillableSelection() {
        // Example: a base selection of [table, shape inside netcast N, text box] becomes [N, text
        // box]. Two children of N give N twice, since nothing removes duplicates.
        DocumentNode fillables[] = super.getFillableSelection();
        ArrayList filteredFillables = new ArrayList();
        for (int i = 0; i < fillables.length; i++) {
            DocumentNode node = fillables[i];
            if (node instanceof VisualTable)
                continue;
            DocumentNode netcast = node.getAncestor(VisualNetcast.class);
            if (netcast != null)
                filteredFillables.add(netcast);
            else
                filteredFillables.add(node);
        }
        // The typed array argument is sized exactly, so toArray fills it and returns it as a
        // DocumentNode array.
        return (DocumentNode[])filteredFillables.toArray(new DocumentNode[filteredFillables.size()]);
    }

    public void updateComponents() {
        super.updateComponents();
        ColorWell colorWells[] = {colorWell1, colorWell2};
        if (colorWells == null)
            return;
        for (int i = 0; i < colorWells.length; i++) {
            // This is evaluated once per well, and both wells always end up in the same state.
            if (isSelectionOnlyText()) {
                colorWells[i].setToolTipText(Strings.Get("fillEditorColorWellTextToolTip"));
                // Text that carries a hyperlink locks both wells, so its colour cannot be changed
                // here; plain text re-enables them.
                if (isSelectedTextLink())
                    colorWells[i].setEnabled(false);
                else
                    colorWells[i].setEnabled(true);
            } else {
                colorWells[i].setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
                colorWells[i].setEnabled(true);
            }
        }
    }

    /**
     * Only the first selected item decides the result. A scroll pane is swapped for its first
     * child, and a non-text-box gives false. Otherwise the hyperlink check on that box is returned
     * at once. An empty selection gives false.
     */
    public boolean isSelectedTextLink() {
        Object obj[] = getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualScrollPane)
                obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);
            if (!(obj[i] instanceof VisualTextBox))
                return false;
            VisualTextBox t = (VisualTextBox)obj[i];
            boolean b;
            if (t.isEditing()) {
                // While editing, the check covers the current text selection, and an end of -1 is
                // collapsed onto the start, so {5, -1} is checked as 5 to 5. Outside editing, the
                // whole text from 0 to getTextLength() is checked.
                int range[] = t.getSelection();
                if (range[1] == -1)
                    range[1] = range[0];
                b = t.isAttributeDefined(range[0], range[1], BasicElement.Hyperlink, true);
            } else
                b = t.isAttributeDefined(0, t.getTextLength(), BasicElement.Hyperlink, true);
            return b;
        }
        return false;
    }

    /**
     * Every item must be a text box, either directly or as the first child of a scroll pane. An
     * empty selection returns true, which updateComponents then treats as text-only.
     */
    public boolean isSelectionOnlyText() {
        Object obj[] = getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualScrollPane)
                obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);
            if (!(obj[i] instanceof VisualTextBox))
                return false;
        }
        return true;
    }

}
