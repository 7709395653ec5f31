/*
 * Decides which selected objects the shadow look editor may act on, checking the object's type in
 * a fixed order where the first match wins. Objects WBLookEditor.accepts takes are refused
 * outright; bubbles are accepted even when they could also match a later rule. Groups are accepted
 * whole when they are buttons or clip art; any other group is accepted only if each of its
 * children passes the same test. The class objects for the isDescendantOf checks are loaded by
 * name on first use and cached in static fields.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicShadowLookEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

public class WBShadowEditor extends BasicShadowLookEditor
{
    static Class visualBubbleClass;
    static Class visualScrollPaneClass;

    public WBShadowEditor(ApplicationFrame appFrame)
    {
        super(appFrame);
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        if (WBLookEditor.accepts(obj)) return false;
        // Checked before the scroll pane and text box rules, so a bubble, or anything
        // isDescendantOf reports for the bubble class, is accepted even if it would also fit a
        // later rule.
        if (obj instanceof VisualBubble || obj.isDescendantOf(visualBubbleClass==null? (visualBubbleClass=classForName("com.t4l.visual.VisualBubble")) : visualBubbleClass)) return true;
        if (obj instanceof VisualScrollPane || obj.isDescendantOf(visualScrollPaneClass==null? (visualScrollPaneClass=classForName("com.t4l.visual.VisualScrollPane")) : visualScrollPaneClass)) return false;
        if (obj instanceof VisualTextBox) return false;
        if (obj instanceof VisualGroup)
        {
            VisualGroup g = (VisualGroup)obj;
            if (g.isButton() || g.isClipArt()) return true;
            // Recurses into nested groups; a group with no children leaves the loop at once and is
            // accepted.
            for (int a=0; a<g.getChildCount(); a++) {
                if (!acceptsObject(g.getChildAt(a))) return false;
            }
            return true;
        }

        return obj instanceof VisualShape;
    }

    static Class classForName(String className) {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            // A missing class is rethrown as an unchecked NoClassDefFoundError with the original
            // exception as its cause.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
}
