/*
 * Provides a "site preferences" command in the object menu and in the canvas right-click menu,
 * which opens a preference dialog with info, publishing and hyperlink pages. Both menu items share
 * one action listener that calls showPreference. That method localizes and loads the dialog before
 * showing it and, when the dialog returns 1, forces the document's action manager dirty. The
 * editor adds no inspector controls of its own and accepts any selection.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.preferences.HyperlinkSitePreference;
import com.t4l.wb.preferences.InfoSitePreference;
import com.t4l.wb.preferences.PublishingSitePreference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WBSitePreferenceEditor extends Editor
{

    public WBSitePreferenceEditor(ApplicationFrame frame)
    {
        super(frame);
        menuItem = makeMenuItem(Strings.Get("sitePrefs"), null, true, Strings.getDefaultStrings(), "sitePrefs");
        // The actionListener field initializer runs after super(frame) but before this constructor
        // body, so the listener is already set when it is added here.
        menuItem.addActionListener(actionListener);
        contextualMenuItem = makeMenuItem(Strings.Get("sitePrefs"), null, true, Strings.getDefaultStrings(), "sitePrefs");
        contextualMenuItem.addActionListener(actionListener);
        sitePrefDialog = new PreferenceDialog(frame);
        sitePrefDialog.addPreference(new InfoSitePreference(frame));
        sitePrefDialog.addPreference(new PublishingSitePreference(frame));
        sitePrefDialog.addPreference(new HyperlinkSitePreference(frame));
    }
    ActionListener actionListener = new ActionListener() {
                     public void actionPerformed(ActionEvent e) {
                         showPreference();
                     }
                 };

    public boolean acceptsObject(DocumentNode obj)
    {
        return obj instanceof VisualCanvas;
    }

    public JComponent[][] getComponents()
    {
        // One row with no components, so the editor adds nothing to the inspector.
        return new JComponent[][] {new JComponent[0] };
    }

    public boolean acceptsSelection()
    {
        return true;
    }

    public void updateComponents()
    {
    }

    private void showPreference()
    {
        // Failures while localizing or loading are reported, and the dialog is not shown.
        try
        {
            sitePrefDialog.updateLocale(Locale.getDefault());
            sitePrefDialog.load();
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        int val = sitePrefDialog.showDialog(appFrame, Strings.Get("sitePreferencesTitle"));
        // When showDialog returns 1, a document that is not already dirty is force-marked dirty; a
        // null action manager skips this.
        if (val == 1 && appFrame.getActionManager()!=null && !appFrame.getActionManager().isDirty())
            appFrame.getActionManager().setForcedDirty(true);
        return;
    }

    public void updateObjectMenu(JMenu objectMenu)
    {
        // A separator is added only when the menu already has items, so it never appears at the
        // top.
        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();
        objectMenu.add(menuItem);
    }

    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
    {
        // The contextual entry is offered only when the click landed on a canvas.
        if (!(clickedObject instanceof VisualCanvas))
            return;
        if (menu.getComponentCount() > 0)
            menu.addSeparator();
        menu.add(contextualMenuItem);
    }

    public void updateEditorLocale(Locale l)
    {
        ((LocalizedMenuItem)menuItem).updateLocale(l);
        ((LocalizedMenuItem)contextualMenuItem).updateLocale(l);
    }

    JMenuItem menuItem;
    JMenuItem contextualMenuItem;
    PreferenceDialog sitePrefDialog;
}
