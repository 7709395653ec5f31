/*
 * Abstract editor that turns on or off, and colors, the background fill of selected nodes
 * implementing BackgroundFillable, through SetBackgroundFillAction objects run by the document's
 * action manager. It adds a submenu to the object menu; the submenu and its items are built once,
 * then repopulated on each updateObjectMenu call so they offer either Turn On or Turn Off,
 * matching the lead selection, plus Choose Color. Reads come from the lead selection, while writes
 * act on the selection as a whole. Components refresh whenever the document manager reports a
 * SetBackgroundFillAction.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenu;

public abstract class BackgroundFillableEditor extends Editor {
    /**
     * Wraps updateComponents so it can be passed around as a Runnable.
     */
    Runnable updateRunnable = new Runnable() {
        public void run() {
            updateComponents();
        }
    };

    /**
     * Records the last color passed to setBackgroundFill.
     */
    Paint paint;
    /**
     * The menu and its three items are null until the first visible updateObjectMenu call creates
     * them together; updateEditorLocale relies on this by checking only myMenu.
     */
    private LocalizedMenu myMenu;
    private LocalizedMenuItem turnOffItem, turnOnItem, chooseColorItem;
    private SimpleColorChooserPanel colorChooser;

    /**
     * Constructor for BackgroundFillableEditor.
     */
    public BackgroundFillableEditor(ApplicationFrame app) {
        super(app);
        getDocumentManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The source is cast to javax.swing.Action before the type test, so this listener
                // expects every event source to be such an Action.
                Action a = (Action) e.getSource();
                if (a instanceof SetBackgroundFillAction) {
                    updateComponents();
                }
            }
        });
    }

    /**
     * @see Editor#acceptsSelection()
     */
    public boolean acceptsSelection() {
        return super.acceptsAllObjects(getSelectionModel().getSelection(), true);
    }


    public void setBackgroundFill(Color p, Object ek) {
        // The whole selection is passed, not only the background fillables, and ek is passed along
        // as the event key; the color chooser passes null. Failures are printed and swallowed.
        paint = p;
        try {
            DocumentEditor editor = getDocumentManager().getSelectedDocumentEditor();
            SetBackgroundFillAction action = new SetBackgroundFillAction(editor, selectionModel.getSelection(), p, ek);
            editor.getActionManager().perform(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract boolean isMenuItemVisible();


    /**
     * @see Editor#updateObjectMenu(JMenu)
     */
    public void updateObjectMenu(JMenu ddmenu) {
        // Adds nothing unless the subclass reports the item visible and shouldShow also agrees.
        if (isMenuItemVisible() && shouldShow()) {
            // A separator goes in only when the menu already has items, so the submenu never
            // starts with one.
            if (ddmenu.getItemCount() > 0) {
                ddmenu.addSeparator();
            }
            // Built and wired only once; later calls skip this block, so each item keeps exactly
            // one listener.
            if (myMenu == null) {
                myMenu = new LocalizedMenu(Strings.getDefaultStrings(), "BackgroundFillableEditor.Menu");
                turnOffItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "BackgroundFillableEditor.TurnOff");
                turnOnItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "BackgroundFillableEditor.TurnOn");
                chooseColorItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "BackgroundFillableEditor.ChooseColor");

                ActionListener turnlistener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Object s = e.getSource();
                        if (s == turnOffItem) {
                            setBackgroundFillActive(false);
                        } else if (s == turnOnItem) {
                            setBackgroundFillActive(true);
                        } else if (s == chooseColorItem) {
                            // The chooser panel is created on first use and reused after that.
                            if (colorChooser == null) {
                                colorChooser = new SimpleColorChooserPanel();
                            }
                            Paint p = getBackgroundFill();
                            // Starts at gray when there is no lead fill, since getBackgroundFill
                            // returns null in that case.
                            Color c = Color.gray;
                            if (p instanceof Color) {
                                c = (Color) p;
                            }
                            colorChooser.setColor(c);
                            int result = colorChooser.showDialog(appFrame, Strings.Get("BackgroundFillableEditor.ColorChooser"));
                            // 1 means the dialog was approved
                            if (result == 1) {
                                setBackgroundFill(colorChooser.getColor(), null);
                            }
                        }
                    }
                };
                turnOffItem.addActionListener(turnlistener);
                turnOnItem.addActionListener(turnlistener);
                chooseColorItem.addActionListener(turnlistener);
            }
            ddmenu.add(myMenu);
            // The submenu is emptied and refilled on every call, so it matches the current state.
            // An active fill gives Turn Off and Choose Color; an inactive fill gives Turn On and
            // Choose Color.
            myMenu.removeAll();
            if (isBackgroundFillActive()) {
                myMenu.add(turnOffItem);
            } else {
                myMenu.add(turnOnItem);
            }
            myMenu.add(chooseColorItem);
        }
    }

    /**
     * @see Editor#updateEditorLocale(Locale)
     */
    public void updateEditorLocale(Locale l) {
        // Before the menu is first built there is nothing to relabel.
        if (myMenu != null) {
            myMenu.updateLocale(l);
            turnOffItem.updateLocale(l);
            turnOnItem.updateLocale(l);
            chooseColorItem.updateLocale(l);
        }
    }


    /**
     * Whether the background fill of the lead selection is active.
     */
    public boolean isBackgroundFillActive() {
        // Reports false when the lead selection is not a fillable accepted by this editor.
        BackgroundFillable node = getLeadBackgroundFillable();
        if (node != null) {
            return node.isBackgroundFillActive();
        }
        return false;
    }
    /**
     * The background fill of the lead selection, or null.
     */
    public Color getBackgroundFill() {
        BackgroundFillable node = getLeadBackgroundFillable();
        if (node != null) {
            return node.getBackgroundFill();
        }
        return null;
    }

    /**
     * Turns the background fill of the selected background fillables on or off.
     */
    public boolean setBackgroundFillActive(boolean what) {
        // Returns true only once the action has been performed. It returns false when no document
        // is open, when the action throws LockedException, or on any RuntimeException.
        try {
            DocumentEditor editor = getDocumentEditor();
            if (editor == null) {
                return false;
            }
            // Unlike setBackgroundFill, this filters the selection down to BackgroundFillable
            // nodes first.
            DocumentNode[] nodes = getBackgroundFillables();
            try {
                SetBackgroundFillAction action = new SetBackgroundFillAction(editor, nodes, what);
                editor.getActionManager().perform(action);
                return true;
            } catch (LockedException le) {
                return false;
            }

        } catch (RuntimeException re) {
            return false;
        }
    }


    /*****************************************************
     * Gets the background fillables in the selection.
     *
     * @return The backgroundFillables value
     *****************************************************/
    public DocumentNode[] getBackgroundFillables() {
        DocumentNode[] objects = selectionModel.getSelection();
        // The BackgroundFillable class is looked up by name on first use and cached in the static
        // field for later calls.
        return DocumentNodeUtils.isolateInstancesOf(objects,
                backgroundFillableClass == null?(backgroundFillableClass = loadClass("com.t4l.awt.BackgroundFillable")):backgroundFillableClass);
    }

    static Class backgroundFillableClass;

    public BackgroundFillable getLeadBackgroundFillable() {
        // The lead node must both implement BackgroundFillable and pass acceptsObject, which
        // subclasses define; otherwise the result is null.
        DocumentNode node = selectionModel.getLeadingSelection();
        if (node instanceof BackgroundFillable) {
            if (!acceptsObject(node)) {
                return null;
            }
            return (BackgroundFillable) node;
        }
        return null;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException error) {
            // Converts the checked ClassNotFoundException to a NoClassDefFoundError that keeps it
            // as the cause, so callers need no try block.
            throw(NoClassDefFoundError) new NoClassDefFoundError().initCause(error);
        }
    }
}
