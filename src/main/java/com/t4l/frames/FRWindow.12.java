package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.HasStroke;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/** The main Frames application */
public class FRWindow extends ApplicationFrame
                      implements PreferenceHandler
{

    /** The selection model for Frames */
    FRSelectionModel selectionModel;

    /** The action manager for Frames */
    ActionManager actionManager;

    /** The main document editor class for Frames */
    FRDocumentEditor docEditor;

    /** Make a visual canvas panel. This is the main "editing widget"
     * of the animation.
     */
    FRPreview vcp;

    /** The root document node of the animation. */
    VisualTreeAnimation animation;


    /** the root menu of the visual components. */
    public VisualCanvasGroup visualRoot;

    /** the frame tree panel. This is where the user chooses an actor or
     * background to edit.
     */
    FRFrameTree frameTree;

    /** the storyboard panel. this is where the animation can be edited
     * in a storyboard format.
     */
    FRStoryboard storyboard;

    /** the timeline panel.
        this is where the animation can be edited in a timeline format. */
    public FRTimeline timeline;

    /** Fill handles item */
    public LocalizedCheckBoxMenuItem fillHandlesItem;


    /**
     * This class manages Frames documents, specifically opening,
     * saving, resetting, reverting.
     */
    class FRDocumentEditor extends FileDocumentEditor {

        /**
         * Create a new document editor.
         *
         * @param documentManager the DocumentManager for the document.
         * @param selectionModel the selection model for managing selections.
         * @param actionManager the action manager.
         * @param frame the repaintable parent.
         */
        public FRDocumentEditor (DocumentManager documentManager,
                                 SelectionModel selectionModel,
                                 ActionManager actionManager,
                                 PreferenceManager preferenceManager,
                                 Repaintable frame,
                                 File defaultFile,
                                 VisualCanvasPanel panel)
        {
            super (documentManager, selectionModel, actionManager,
                   preferenceManager, frame, defaultFile, panel);
        }

        /**
         * Create a new document editor.
         *
         * @param documentManager the DocumentManager for the document.
         * @param selectionModel the selection model for managing selections.
         * @param actionManager the action manager.
         * @param frame the repaintable parent.
         */
        public FRDocumentEditor (DocumentManager documentManager,
                                 SelectionModel selectionModel,
                                 ActionManager actionManager,
                                 Repaintable frame,
                                 File defaultFile,
                                 VisualCanvasPanel panel)
        {
            super (documentManager, selectionModel, actionManager, frame,
                   defaultFile, panel);
        }

        /** Reset the document.
         * <p>
         * NOTE: This is NOT the same as initializing a document.
         */
        public void reset()
        {

            // Reset the action manager
            FRWindow.this.actionManager.revertPerformed();

            // Release the old lock on the file
            if (getSavedFile() != null) {
                // Unlock before the saved file is cleared, since afterwards the file is no longer
                // known.
                setFileLocking(getSavedFile(), false);
                }

            // Set the new file to null.
            setSavedFile(null);

            // Set the new default name.
            setName(Strings.Get("WINDOW_DEFAULT_DOCUMENT_NAME"));

            // Clear the stored counter so it does not carry over into the reset document.
            animation.setValue("blank_frame_counter", null);

            // The title is refreshed after the saved file and name are cleared, so it shows the
            // default name.
            updateFrameTitle();

            // de-select current frame
            FRWindow.this.vcp.setCanvas(null);

            // clear out all frames
            for (int i = 0; i < animation.getChildCount (); i++)
            {
                // Each top-level child is kept, but its contents are replaced with nothing.
                animation.getChildAt(i).replaceAll(new DocumentNode[0], 0, (DefaultTreeModel)
                                 frameTree.getModel ());
            }

            // clear selection
            docEditor.getSelectionModel().setSelection(new DocumentNode[0]);

            // reset the timeline
            timeline.reset();

            // reset the storyboard
            storyboard.repaint();

            // update controls
            FRWindow.this.updateControls();


            // The document is set last, after every view has been cleared.
            setDocument(animation.getDocument());
        }

        /**
         * Save the file.
         *
         * @return true if successful, false if not
         */
        public boolean save()
        {
            // Background jobs must finish before writing so the saved data is complete.
            waitForBackgroundJobs();
            return super.save();
        }

        /**
         * Revert the file to what is on disk.
         *
         * @exception IOException if revert from file fails.
         */
        public void revertFile() throws IOException
        {
            File savedFile = getSavedFile();
            if (savedFile == null)
            {
                MessageDialog.showErrorDialog(FRWindow.this,
                                              Strings.getDefaultStrings().get("RevertError"));
                return;
            }
            boolean confirmed = MessageDialog.showWarningDialog(FRWindow.this,
                                                                Strings.getDefaultStrings().get("RevertWarning"),
                                                                true);

            if (confirmed == false)
                return;

            // The lock on the saved file is released before it is loaded again.
            setFileLocking(savedFile, false);
            FRWindow.this.load(savedFile, true);
            // Undo history is reset after loading, so it cannot reach back into the discarded
            // edits.
            FRWindow.this.actionManager.revertPerformed();
            FRWindow.this.updateControls();
        }

        /** The last file that was saved to. */
        public File getLastSavedFile()
        {
            return lastSavedFile;
        }

        File lastSavedFile = null;

        public void setLastSavedFile(File lastSavedFile)
        {
            this.lastSavedFile = lastSavedFile;
        }


        /**
         * Save the document.
         */
        public boolean saveFile() throws IOException
        {
            File save = null;
            boolean ret = false;

            FeedbackMonitor	saving = null;
            try
            {
                save = getSavedFile();

                /*
                   Handle the case where the document is
                   already saved. Check for writeability,
                   and make sure it's not version 2 format.
                   If any of these are negative, open a dialog
                   box and do a save-as copy.
                */
                if (save == null ||
                    !save.canWrite() ||
                    isVB2Doc(save))
                {
                    // In the save-as path the old file's lock is released and its channel closed
                    // before the dialog, and the local is cleared even when release fails. The
                    // writer below then takes whatever getFileLock() returns.
                    FileLock lock = getFileLock ();
                    if (lock != null && lock.isValid ())
                        {
                        try
                            {
                            lock.release ();
                            lock.channel ().close ();
                            lock = null;
                            }
                        catch (IOException exception)
                            {
                            ErrorManager.println (exception);
                            lock = null;
                            }
                        }


                    // Show the dialog on the event dispatch thread and wait for it.
                    final File [] destination = { getLastSavedFile() };

                    final String name = getName();
                    if (save != null)
                        {
                        destination[0] = save;
                        }

                    MiscAWT.runInEventDispatchThread
                        (
                        true,
                        new Runnable()
                            {
                            public void run()
                                {
                                   destination[0] = MiscFileDialog.saveFileDialog
                                       (
                                       destination[0],
                                       FRWindow.this,
                                       Strings.Get
                                           (
                                           "SaveAnimationAsDialogTitle"
                                           ),
                                       name,
                                       Tech4Learning.FR_FILE
                                       );
                            }
                        });

                    // A null result means the dialog was cancelled. The exception skips the write,
                    // and its handler restores save, which still holds the original file and may
                    // be null.
                    if (destination[0] == null)
                    {
                        throw new UserCancelledException();
                    }
                    save = destination[0];

                }


                // Initialize a progress dialog.
                saving = showFeedbackMonitor(Strings.Get("WritingFile"),
                                             Strings.Get("SavingProgressDialogTitle"));

                saving.setIndeterminate(true);
                saving.setNote(Strings.Get("CleaningProject"));

                // Clean up the project.
                trimProject (saving);

                // store whether the rulers are visible
                animation.setValue("rulers visible",
                                   new Boolean(FRWindow.this.vcp.areRulersVisible()).toString());

                // write the XML to the file
                XMLZipWriter writer = new XMLZipWriter(save,
                                               new XMLDocumentWrapper (animation,
                                                                       save.getName(),
                                                                       save.getPath()),
                                               true, getFileLock());
                writer.setFeedbackMonitor(saving);
                writer.run();

                // If we're saving as a template, then all we're
                // really doing is exporting the template, and this
                // section of the code should be skipped.
                if (isTemplate() == true)
                {
                    saving.finish();
                    setTemplate(false);
                    return true;
                }

                // set the new file
                setSavedFile(writer.file);

                // The undo state is marked saved only after the write succeeded and the new file
                // is set.
                FRWindow.this.actionManager.savePerformed();

                RecentDocumentList.get().documentOpened(getSavedFile(),
                                                        System.currentTimeMillis());

                // Saved document now has a file, so set the title
                updateFrameTitle();

                // finish the progress dialog
                saving.finish();

                // use the file name as the animation name
                String fileName = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
                // The name is taken from the new file only after writing, so the file just written
                // still holds the previous animation name. For example, saving as "Intro.xyz"
                // renames the animation to "Intro" for the next save.
                animation.setName(fileName);

                ret = true;
            }
            catch (UserCancelledException exception)
            {
                if (saving != null)
                {
                    saving.finish();
                }

                // Restore the file held before the dialog.
                setSavedFile(save);
            }
            catch (Exception e)
            {
                if (saving != null)
                {
                    saving.finish();
                }

                setSavedFile(save);

                ErrorManager.showErrorDialog(Strings.Get("SavingError", e.getLocalizedMessage()));

                ErrorManager.println(e);
            }
            // Runs on every path that reaches the end, so on success and on error finish is called
            // twice. Only the template path returns after a single finish.
            if (saving != null)
            {
                saving.finish();
            }

            return ret;
        }
    }


    /** This derived selection model ensures that only syntactically
        meaningful selections are allowed.
        @see SimpleSelectionModel for more information.
    */
    class FRSelectionModel extends SimpleSelectionModel
    {
        DocumentNode previousSelection;

        public FRSelectionModel()
        {
            // Pre-change listener: captures the leading selection before it changes. In freehand,
            // polygon or shape mode it records the stroke and paint of the shape being left. The
            // HasStroke cast relies on every VisualShape being a HasStroke, and throws otherwise.
            addPreChangeListener (new ChangeListener ()	{
                public void stateChanged (ChangeEvent event)
                {
                    previousSelection=getLeadingSelection();

                    if (vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE
                        || vcp.getMode() == VisualCanvasPanel.POLYGON_MODE
                        || vcp.getMode() == VisualCanvasPanel.SHAPE_MODE)
                        {
                        if (previousSelection instanceof VisualShape)
                            {
                            StrokeEditor.recordStroke
                                ((HasStroke) previousSelection,vcp);
                            }

                        if (previousSelection instanceof VisualShape)
                            FillableEditor.recordPaint
                                ((VisualShape) previousSelection, vcp);
                        }
                    }
                });
        }

        public DocumentNode getPreviousSelection()
        {
            return previousSelection;
        }

        public void addObjects(DocumentNode[] obj)
        {
            if (obj == null || obj.length == 0 || obj[0] == null)
            {
                return;
            }

            DocumentNode[] sel = getSelection();

            // Extend the selection only when the current and added items are all VisualComponents
            // or all AudioTracks. For example, adding a shape to selected audio tracks replaces
            // the selection instead.
            if (sel == null ||
                sel.length <= 0 ||
                sel[0] == null ||
                (!assignableArray(sel, obj, VisualComponent.class)
                 &&
                 !assignableArray(sel, obj, AudioTrack.class)))
            {
                setSelection(obj);
                return;
            }

            super.addObjects(obj);
        }

        private boolean assignableArray(Object[] array1, Object[] array2,
                                        Class type)
        {
            for(int i = 0; i < array1.length; i++)
            {
                // Every element of both arrays must be an instance of type. Empty arrays pass, and
                // a null element throws.
                if(type.isAssignableFrom(array1[i].getClass()) == false)
                    return false;
            }
            for(int i = 0; i < array2.length; i++)
            {
                if(type.isAssignableFrom(array2[i].getClass()) == false)
                    return false;
            }
            return true;
        }

        /** Set the selection to one of a limited number of data types. */
        public boolean setSelection(DocumentNode[] obj)
        {
            // intercept selections of the root menu
            if(obj != null && obj.length == 1 && obj[0] == visualRoot)
                return false;

            // intercept multiple object selection and weed out invalid ones.
            if(obj != null && obj.length > 1 && obj[0] != null)
            {
                // A multi-selection keeps only items of the leading item's kind. Components are
                // listed first and groups after, so the order can change: [group, shape, track]
                // becomes [shape, group]. Other leading types pass through unfiltered.
                if (obj[0] instanceof VisualComponent ||
                    obj[0] instanceof VisualCanvasGroup)
                {
                    ArrayList filteredSelection = new ArrayList();
                    filteredSelection.addAll
                        (Arrays.asList
			 (DocumentNodeUtils.isolateInstancesOf
			  (obj, VisualComponent.class)));
                    filteredSelection.addAll
                        (Arrays.asList
			 (DocumentNodeUtils.isolateInstancesOf
			  (obj, VisualCanvasGroup.class)));
                    obj = DocumentNodeUtils.toDocumentNodeArray(filteredSelection);
                }
                else if (obj[0] instanceof AudioTrack)
                {
                    obj = DocumentNodeUtils.isolateInstancesOf(obj, AudioTrack.class);
                }
            }

            // if we're selecting an object whose root isn't the animation,
            // don't allow the selection
            if (obj != null && obj.length >= 1) {
                DocumentNode t;
                // Walk up from the leading node until reaching a node whose direct parent is the
                // animation. If the walk runs out of parents, only obj[0] is cleared, which sends
                // the selection into the empty-selection fallback below. This writes into the
                // array passed in when no filtering replaced it.
                for (t = obj[0];
                     t != null && t.getParent() != animation;
                     t = t.getParent());
                if (t == null) {
                    obj[0] = null;
                    }
                }

            // if the new selection is empty, make the selection the
            // current frame
            if (obj == null || obj.length == 0 || obj[0] == null) {
                // An empty selection falls back to a canvas. This happens only when the current
                // canvas belongs to another document root: the canvas at the timeline time, or the
                // one before it, is chosen. If no current canvas exists, the selection stays
                // empty.
                VisualCanvas vc = getCanvas();
                if (vc != null && vc.getDocument().getRoot() != animation) {

                    // get the selected time
                    double time = timeline.getSelectedTime();

                    vc = visualRoot.getCanvasAtTime(time);

                    // fall back to the first canvas, otherwise prefer the
                    // canvas before the one at this time
                    if (vc == null) {
                        vc = visualRoot.getCanvas (0);
                        }
                    else {
                        VisualCanvas vc2 = vc.getPreviousCanvas ();
                        if (vc2 != null) {
                           vc = vc2;
                           }
                       }
                    }
                if (vc != null) {
                    obj = new DocumentNode[] { vc };
                    }
                }

            // now set the selection
            boolean returnValue = super.setSelection(obj);

            // if we just selected a menu, it's possible that the
            // canvas panel might have no current frame. thus we
            // set the frame here
            if(obj != null && obj.length == 1 && obj[0] instanceof VisualCanvasGroup)
            {
                // Selecting a group when no canvas is shown displays its first canvas.
                VisualCanvas vc = getCanvas();
                if(vc == null)
                    vcp.setCanvas(((VisualCanvasGroup) obj[0]).getCanvas(0));
            }

            // if we just selected a text object, a text bubble or a
            // shape with its own editor, switch over to the editing panel
            if (obj != null && obj.length == 1 && obj[0] instanceof VisualMember) {
                VisualMember m = (VisualMember) obj[0];
                boolean switchToEditingPanel = false;
                if (TextBubbleEditor.isTextOrTextBubble(m)) {
                    switchToEditingPanel = true;
                    }
                if (m instanceof VisualShape) {
                    VisualShape s = (VisualShape) m;
                    if (s.getVectorizer() != null) {
                        switchToEditingPanel = true;
                        }
                    // Identity comparison, so only the Boolean.TRUE instance counts, not an equal
                    // Boolean.
                    if (s.getTransientValue("CoolShapes.IsCoolShape") ==
                        Boolean.TRUE) {
                        switchToEditingPanel = true;
                        }
                    }
                if (switchToEditingPanel) {
                    showEditingPanel();
                    }
                }

            // if the new selection in a drawing mode isn't the
            // shape being drawn, turn off the drawing mode
            if (getVisualCanvasPanel() != null &&
                (getVisualCanvasPanel().getMode() ==
                 VisualCanvasPanel.FREEHAND_MODE
                 ||
                 getVisualCanvasPanel().getMode() ==
                 VisualCanvasPanel.POLYGON_MODE
                 ||
                 getVisualCanvasPanel().getMode() ==
                 VisualCanvasPanel.SHAPE_MODE))

                {

                boolean switchToArrow = true;

                VisualMember currentShape = getVisualCanvasPanel().
                    getModeShape();
                if (obj != null && obj.length == 1)
                    {
                    // Stay in drawing mode when no shape is in progress and a non-transition
                    // canvas is selected. Also stay when a shape is in progress and the rejected
                    // selection is the canvas already shown. Anything else returns to NO_MODE.
                    if (currentShape == null)
                        {
                            if (obj[0] instanceof VisualCanvas && false == obj[0] instanceof TransitionCanvas)
                                switchToArrow = false;
                        }
                    else if (!returnValue && obj[0] == vcp.getCanvas())
                        {
                        switchToArrow = false;
                        }
                    }

                if (switchToArrow)
                    {
                    getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
                    }
                }

            // previousSelection is the value recorded by the pre-change listener, so this reflects
            // what was selected before this call.
            if (returnValue && previousSelection instanceof VisualMember)
            {
                setTransformControlsMode(VisualTransformControls.MODE_SCALING);
            }

            // if the new selection is a canvas, and if fill information
            // is available, set the fill handles accordingly.
            if (fillHandlesItem != null && fillHandlesItem.isSelected()) {
                // With fill handles enabled, a canvas with an active texture fill hides paint
                // handles. Any other active fill shows them, and an inactive fill leaves them as
                // they are. A non-canvas selection always shows them.
                if (getLeadingSelection() instanceof VisualCanvas) {
                    VisualCanvas vc = (VisualCanvas) getLeadingSelection();
                    if (vc.isFillActive()) {
                        vcp.setShowPaintHandles(!(vc.getFill() instanceof IsTexturePaint));
                        }
                    }
                else {
                    vcp.setShowPaintHandles(true);
                    }
                }
            return returnValue;
        }
    }
}
