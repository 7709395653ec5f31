/*
 * Edits the page transition of the selected canvas through a combo box of transitions, an edit
 * button that opens the inherited library panel, and the base class's detailed transition
 * controls. User choices flow through setPageTransition, which performs one combined undoable
 * action setting the transition key, option key and duration together. Model changes come back
 * through the document manager's action listener, which calls updateComponents to reselect the
 * matching combo item. The adjustingControls counter lets the combo box be set from the model
 * without that change being sent back as a new edit.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.gui.BasicTransitionEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JComponent;

public class WBPageTransitionEditor extends BasicTransitionEditor
{
    /**
     * Shared, sorted set of the offered transitions, filled once by the static block and read by
     * both the combo box and getAvailableTransitions.
     */
    static final Set transitions;
    LocalizedLabel label = new LocalizedLabel("textPageTransitionLabel");
    LocalizedButton edit = new LocalizedButton("textPageTransitionEditButton");
    LocalizedString none = new LocalizedString.Basic("Links.None");
    LocalizedComboBox comboBox = new LocalizedComboBox();
    /**
     * Above zero while updateComponents is writing to the combo box, so the combo listener ignores
     * those programmatic selections.
     */
    private int adjustingControls;
    ActionListener actionListener;
    /**
     * One small canvas reused across calls by getModelTransitionCanvas; it is created lazily the
     * first time a transition exists.
     */
    private TransitionCanvas dummyCanvas;

    static
    {
        // The NaturalStringComparator orders the set, which fixes the order transitions appear in
        // the combo box and in the library array.
        transitions = new TreeSet(new NaturalStringComparator());
        // The flag is set before the transitions are added to the set.
        BricTransitionRenderer.USE_LIMITED_BLINDS = true;
        transitions.add(BricTransitionRenderer.BLEND);
        transitions.add(BricTransitionRenderer.BLINDS_2);
        transitions.add(BricTransitionRenderer.WIPE);
        transitions.add(BricTransitionRenderer.BOX);
        transitions.add(BricTransitionRenderer.COMB);
        transitions.add(BricTransitionRenderer.SPLIT);
    }

    public WBPageTransitionEditor(final WebBlenderFrame frame)
    {
        super(frame);

        // The "none" entry is added first, so it precedes the sorted transitions and is what maps
        // to a null transition.
        comboBox.addItem(none);

        for (Iterator iter = transitions.iterator(); iter.hasNext();)
            comboBox.addItem(iter.next());

        adjustingControls = 0;
        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Skips selections made by updateComponents, which would otherwise write the
                // model's own value back as a new action.
                if (adjustingControls > 0)
                    return;

                Object selected = comboBox.getSelectedItem();
                // A null option and -1 duration let setPageTransition fill in the transition's
                // default option and the default duration.
                if (none.equals(selected))
                    setPageTransition(null, null, -1);
                else
                    setPageTransition((Transition) selected, null, -1);
            }
        };
        edit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Settings are reloaded from the model before the panel is shown so it opens with
                // the current values.
                libraryPanel.loadSettings();
                showSubpanel(libraryPanel, "textPageTransitionDetailedPanelLabel");
            }
        });
        comboBox.addActionListener(actionListener);
        // Every action performed through the document manager is routed to processActionPerformed,
        // which decides whether the controls need a refresh.
        getDocumentManager().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                processActionPerformed(e);
            }
        });
    }

    public void updateEditorLocale(Locale l)
    {
        super.updateEditorLocale(l);
        updateComponents();
        // The library panel is a separate component, so it needs its own locale update in addition
        // to the inherited one.
        Localization.update(libraryPanel, l);
    }

    public boolean acceptsSelection()
    {
        // The background page counts as showing only when the visual canvas panel holds exactly
        // that master page object.
        boolean backgroundPageShowing = appFrame.getVisualCanvasPanel().getCanvas() == ((WebBlenderFrame) appFrame).getBackgroundMasterPage();
        // Every selected object must be accepted, and the master list must be hidden unless the
        // canvas on display is the background master page.
        return acceptsAllInSelection(true) && (!((WebBlenderFrame) appFrame).isMasterListVisible() || backgroundPageShowing);
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        return obj instanceof VisualCanvas;
    }

    public JComponent[][] getComponents()
    {
        return (new JComponent[][] { {
                                      label, comboBox, edit
                                  }
        });
    }

    public boolean addToInspector(InspectorLayout layout)
    {
        layout.addRow(label, comboBox, true, edit);
        return true;
    }

    public void updateComponents()
    {
        // The counter is dropped in the finally block, so an exception here cannot leave the combo
        // listener muted.
        adjustingControls++;
        try
        {
            if (libraryPanel != null)
                libraryPanel.loadSettings();
            // A selection that is not a canvas, or a canvas with no transition, selects the "none"
            // entry.
            Transition t = getModelTransition();
            if (t == null)
                comboBox.setSelectedItem(none);
            else
                comboBox.setSelectedItem(t);
        }
        finally
        {
            adjustingControls--;
        }
    }

    protected Transition getModelTransition()
    {
        DocumentNode selection = getSelectionModel().getLeadingSelection();
        if (!(selection instanceof VisualCanvas))
            return null;
        else
            return ((VisualCanvas) selection).getPageTransition();
    }

    protected TransitionOption getModelTransitionOption()
    {
        DocumentNode selection = getSelectionModel().getLeadingSelection();
        if (!(selection instanceof VisualCanvas))
            return null;
        else
            return ((VisualCanvas) selection).getPageTransitionOption();
    }

    /**
     * The canvas stores the duration in milliseconds and this returns seconds, so 1500 becomes
     * 1.5; a selection that is not a canvas gives 0.
     */
    protected double getModelTransitionDuration()
    {
        DocumentNode selection = getSelectionModel().getLeadingSelection();
        if (!(selection instanceof VisualCanvas))
            return 0.0D;
        else
            return (double) ((VisualCanvas) selection).getPageTransitionDuration() / 1000D;
    }

    public void setPageTransition(Transition transition, TransitionOption option, int duration)
    {
        // Uses the inherited adjusting counter to refuse nested calls while an edit is being built
        // or performed.
        if (adjusting > 0)
            return;

        adjusting++;

        DocumentEditor docEditor = getDocumentEditor();
        // The counter is decremented before this early return; otherwise later calls would be
        // refused.
        if (docEditor == null)
        {
            adjusting--;
            return;
        }

        try
        {
            // Clearing the transition also clears the option; a transition given with no option
            // gets the transition's default option.
            if (transition == null)
                option = null;
            else if (option == null)
                option = transition.getDefaultOption();

            // Zero or negative durations, such as the -1 passed from the combo box, are replaced
            // by the default page transition duration.
            if (duration <= 0)
                duration = PageTransition.getDefaultDuration();

            String t = transition == null ? null : transition.getKey();
            String o = option == null ? null : option.getKey();
            // All three values go into one CombinedAction so they are applied as a single step;
            // only the duration action is given the current selection explicitly.
            CombinedAction action = new CombinedAction(new SetValueAction(docEditor, "page transition", t, null), new SetValueAction(docEditor, "page transition option", o, null),
                    new SetValueAction(docEditor, docEditor.getSelectionModel().getSelection(), "page transition duration", new Integer(duration), null));

            docEditor.getActionManager().perform(action);
        }
        catch (LockedException e)
        {
            e.printStackTrace();
            // When the document is locked, the controls are reset from the unchanged model so the
            // combo box does not show a value that was never applied.
            updateComponents();
        }

        adjusting--;
    }

    protected void applyTransition()
    {
        Transition t = getUITransition();
        TransitionOption o = getUITransitionOption();
        double duration = getUITransitionDuration();
        Transition currentT = getModelTransition();
        TransitionOption currentO = getModelTransitionOption();
        double currentD = getModelTransitionDuration();
        boolean dirty = false;
        // Each branch checks one difference between the UI and the model: duration, then
        // transition, then option; any one is enough to mark the edit dirty.
        if (currentD != duration)
            dirty = true;
        else if (currentT == null && t != null)
            dirty = true;
        else if (currentT != null && !currentT.equals(t))
            dirty = true;
        else if (currentO == null && o != null)
            dirty = true;
        else if (currentO != null && !currentO.equals(o))
            dirty = true;
        if (dirty)
            setPageTransition(t, o, (int) Math.round(duration * 1000D));
        // The return value is not used here; the call updates the reused dummy canvas with the
        // model's current transition and option.
        getModelTransitionCanvas();
    }

    protected TransitionCanvas getModelTransitionCanvas()
    {
        Transition t = getModelTransition();
        TransitionOption o = getModelTransitionOption();
        // Gives no canvas when there is no model transition, so the dummy canvas is only created
        // or updated when a real transition is present.
        if (t == null)
            return null;
        if (dummyCanvas == null)
            dummyCanvas = new TransitionCanvas(t, o, 10, 10);
        else
        {
            dummyCanvas.setTransition(t);
            dummyCanvas.setTransitionOption(o);
        }
        return dummyCanvas;
    }

    protected boolean showDuration()
    {
        return true;
    }

    protected boolean showBackground()
    {
        return false;
    }

    protected ResourceObject[] getAvailableTransitions()
    {
        Iterator iter = transitions.iterator();
        ResourceObject objects[] = new ResourceObject[transitions.size()];
        // Fills the array in the set's sorted order, wrapping each transition as a library
        // resource.
        for (int i = 0; iter.hasNext() && i < objects.length; i++)
        {
            Transition t = (Transition) iter.next();
            objects[i] = new TransitionLibraryObject.TransitionObject(t);
        }

        return objects;
    }

    protected void processActionPerformed(ActionEvent e)
    {
        Action a = (Action) e.getSource();
        // Only actions of type SetValueAction, which setPageTransition uses, trigger a refresh.
        if (a instanceof SetValueAction)
            updateComponents();
    }
}
