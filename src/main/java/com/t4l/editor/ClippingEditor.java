/*
 * Editor that adds Clip and Unclip items to the object menu. Clip requires exactly two selected
 * nodes; after they are ordered by the canvas's sortChildren, the second must be a VisualShape. A
 * SetClipAction then clips the first node with that shape. Unclip passes the whole selection to a
 * SetClipAction with a true flag. updateComponents enables each item by the same selection rules
 * plus lock and existing-clip checks, and updateEditorLocale relabels both items.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetClipAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;

/** This Editor provides convenience methods to allow users
 *  to "clip" graphic components using a shape to define the bounds
 *  of the clip.
 */
public class ClippingEditor extends Editor {


    /**
     * Created while fields are initialized, before the constructor body attaches their listener.
     * The string key is used both for the first label and for later relabeling.
     */
    LocalizedMenuItem clipItem =
      makeMenuItem(Strings.Get("ClippingEditor.Clip"), null,
                   Strings.getDefaultStrings(), "ClippingEditor.Clip");

    LocalizedMenuItem unclipItem =
      makeMenuItem(Strings.Get("ClippingEditor.Unclip"), null,
                   Strings.getDefaultStrings(), "ClippingEditor.Unclip");


    public ClippingEditor(ApplicationFrame appFrame) {
        super(appFrame);

        // A single listener serves both items and chooses the operation by comparing the event
        // source with each item.
        ActionListener menuListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();
                    if (src == clipItem)
                        clip();
                    else if (src == unclipItem)
                        unclip();
                }
        };

        clipItem.addActionListener(menuListener);
        unclipItem.addActionListener(menuListener);

    }


    public void clip() {
        DocumentNode[] s = getSelection();
        VisualCanvas c = getCanvas(s);
        // When no selected node is a VisualComponent, the selection is used in its original order,
        // unsorted.
        DocumentNode[] n = (c == null) ? s : c.sortChildren(s);

        // Any count other than two, including an empty selection, shows an error dialog on the
        // root frame and performs nothing.
        if (n.length != 2) {
            JFrame frame = getDocumentManager().getRootFrame();
            MessageDialog.showErrorDialog(frame,
                  Strings.Get("ClippingEditor.OneObjectAndShapeToMakeClipping"));
        }
        else if (!(n[1] instanceof VisualShape)) {
            JFrame frame = getDocumentManager().getRootFrame();
            MessageDialog.showErrorDialog(frame,
                     Strings.Get("ClippingEditor.TopmostSelectedToMakeClipping"));
        }
        else {
            DocumentEditor docEditor = getDocumentManager()
              .getSelectedDocumentEditor();
            try {
                SetClipAction action =
                  new SetClipAction(docEditor,
                                    (VisualMember)n[0],
                                    (VisualShape)n[1]);

                docEditor.getActionManager().perform(action);

            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the canvas of the first VisualComponent in the array, or null when the array is
     * empty or holds none.
     */
    public static VisualCanvas getCanvas(Object[] obj) {
        for (int i = 0; i < obj.length; i++) {
            Object t = obj[i];
            if (t instanceof VisualComponent)
                return ((VisualComponent)t).getCanvas();
        }

        return null;
    }

    public void unclip() {
        DocumentEditor docEditor = getDocumentManager()
          .getSelectedDocumentEditor();
        try {
            // Acts on the full selection of the selected document editor, not just the leading
            // node.
            SetClipAction action =
              new SetClipAction(docEditor,
                                docEditor.getSelectionModel().getSelection(),
                                                true);

            docEditor.getActionManager().perform(action);

        } catch (LockedException e) {
            e.printStackTrace();
        }
    }


    public  boolean acceptsSelection() {
        DocumentNode obj   = getLeadingSelection();
        return acceptsObject(obj);
    }


    public boolean acceptsObject(DocumentNode obj) {
        return obj instanceof VisualMember;
    }

    /**
     * This editor has no panel components, so it returns a single empty row.
     */
    public JComponent[][] getComponents() {
        return new JComponent[][] { new JComponent[0] };
    }

    /**
     * Unlike the static overload, this looks only at the leading selection.
     */
    private VisualCanvas getCanvas() {

        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualComponent)
            return ((VisualComponent)obj).getCanvas();

        return null;

    }

    public void updateComponents() {
        DocumentNode[] s = selectionModel.getSelection();
        VisualCanvas vc = getCanvas();
        // With no canvas for the leading selection, the method returns before either menu item's
        // enabled state is changed.
        if (vc == null) return;

        s = vc.sortChildren(s);

        boolean canClip = false;

        // Clip is enabled only for two nodes where the second is an unlocked shape and the first
        // is an unlocked VisualMember that has no clipping yet.
        if (s.length == 2) {
            VisualCanvas c = getCanvas(s);
            if (c != null) {
                c.sortChildren(s);

                canClip = true;
                if (!(s[1] instanceof VisualShape))
                    canClip = false;
                else
                    canClip = !((VisualShape)s[1]).isLocked();

                if (!(s[0] instanceof VisualMember))
                    canClip = false;
                else if (((VisualMember)s[0]).getClipping() != null)
                    canClip = false;
                else
                    canClip = canClip && !((VisualMember)s[0]).isLocked();
            }
        }

        clipItem.setEnabled(canClip);

        boolean canUnclip = false;

        // Each clipped VisualMember overwrites canUnclip with its own unlocked state, so the last
        // clipped member in sorted order decides.
        for (int i = 0; i < s.length; i++) {
            if (s[i] instanceof VisualMember) {
                if (((VisualMember)s[i]).getClipping() != null) {
                    canUnclip = !((VisualMember)s[i]).isLocked();
                }
            }
        }

        unclipItem.setEnabled(canUnclip);

    }


    /**
     * A separator is added only when the menu already has items, so the menu never starts with
     * one.
     */
    public void updateObjectMenu(JMenu menu) {
        if (menu.getItemCount() > 0)
            menu.addSeparator();

        menu.add(clipItem);
        menu.add(unclipItem);
    }


    public void updateEditorLocale(Locale l) {
        clipItem.updateLocale(l);
        unclipItem.updateLocale(l);
    }


}
