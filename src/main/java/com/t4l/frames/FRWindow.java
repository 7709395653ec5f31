package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.CardLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 *
 * The main window of the application.  It is the primary GUI interface of the app.
 *
 */
public class FRWindow extends ApplicationFrame implements PreferenceHandler {

    /**
     * The tabs on the left side of the window; tab 0 shows the frame tree, the other the storyboard.
     */
    LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();

    /**
     * The language string used as the initial text in a Text Box added by the end user.
     */
    public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("WINDOW_DEFAULT_TEXT");

    /**
     * The main menu bar of the window.
     */
    JMenuBar mb = new JMenuBar();

    /**
     * This menu item is compared directly as the event source, not through an Action.
     */
    LocalizedMenuItem clearGuidesItem;

    /**
     * The button that copies the selection.
     */
    ToolbarButton copyButton;

    /**
     * The button that pastes a copy of the clipboard contents.
     */
    ToolbarButton pasteButton;

    /**
     * The button that performs a single undo action.
     */
    ToolbarButton undoButton;

    /**
     * The button that replicates the selection.
     */
    ToolbarButton duplicateButton;

    /**
     * The button that groups the selection.
     */
    ToolbarButton groupButton;

    /**
     * The button that ungroups the selection.
     */
    ToolbarButton ungroupButton;

    /**
     * The button that adds a new shape.
     */
    ToolbarButton addShapeButton;

    /**
     * The button that enables mouse input in the arrow tool mode.
     */
    ToolbarButton arrowToolButton;

    /**
     * The button that enables mouse input in the pencil tool mode.
     */
    ToolbarButton pencilToolButton;

    /**
     * The button that enables mouse input in the pen tool mode.
     */
    ToolbarButton penToolButton;

    /**
     * The button that adds a new text box.
     */
    ToolbarButton addTextButton;

    /**
     * The button that adds audio.
     */
    ToolbarButton addAudioButton;

    /**
     * The button that displays the animation resizing dialog.
     */
    ToolbarButton resizeButton;

    /**
     * The toolbar button that adds one frame.
     */
    ToolbarButton addFrameToolbarButton;

    /**
     * The label for the duration of the animation.
     */
    LocalizedLabel durationLabel = new LocalizedLabel();

    LocalizedLabel sizeLabel = new LocalizedLabel();

    /**
     * The digital video capture panel.
     */
    DVCapturePanel capturePanel;

    /**
     * The toggle button for camera capture mode.
     */
    LocalizedToggleButton cameraButton = new LocalizedToggleButton(
            new com.t4l.swing.PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"),
                           new Insets(5, 1, 5, 8)));

    /**
     * The toggle button for edit mode.
     */
    LocalizedToggleButton editButton = new LocalizedToggleButton(
            new com.t4l.swing.PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonEditMode.png"),
                           new Insets(5, 8, 5, 1)));

    /**
     * The button that zooms the timeline in.
     */
    AbstractButton zoomInTimeline = new LocalizedToolbarButton(
            Tech4Learning.getIcon("resources/zoomIn.gif"), "ZoomInTooltip",
            Strings.getDefaultStrings(), "ZoomIn");

    /**
     * The button that zooms the timeline out.
     */
    AbstractButton zoomOutTimeline = new LocalizedToolbarButton(
            Tech4Learning.getIcon("resources/zoomOut.gif"), Strings.Get("ZoomOutTooltip"),
            Strings.getDefaultStrings(), "ZoomOut");


    /**
     * A Runnable that stops any (all) text boxes from editing their texts on the currently visible
     * canvas.
     */
    public Runnable deselectText = new Runnable() {
        public void run() {
            VisualCanvas vc = getCanvas();
            if (vc == null) return;
            // Only the canvas's direct children are checked. Scroll panes, nested at any depth,
            // are unwrapped through child 0 to reach a text box inside.
            for (int childIndex = 0; childIndex < vc.getChildCount(); childIndex++) {
                VisualMember m = (VisualMember)vc.getChildAt(childIndex);
                while (m instanceof VisualScrollPane) m = (VisualMember)m.getChildAt(0);
                if (m instanceof VisualTextBox && ((VisualTextBox)m).isEditing()) {
                    ((VisualTextBox)m).setEditing(false);
                    // Only the text box that stopped editing is repainted, not the whole canvas.
                    getVisualCanvasPanel().getRepaintable().repaint(m);
                }
            }
        }
    };

    /**
     * The time before which a further request to open a new animation window is ignored.
     */
    static long lastNewAnimationTime = 0;

    /**
     * Created on the first resize request and kept for later ones.
     */
    FRCanvasDimensionEditor canvasDimensionEditor;

    /**
     * The batch converter dialog, created the first time
     * {@link FRActions#openBatchConverter} is selected.
     */
    JDialog bcDialog;


    /**
     * The action listener that encompasses much of the action handling of the application.
     */
    ActionListener actionListener = new ActionListener() {

        int width = 200;

        /*
         * The time when a text box was last added.
         */
        long lastAddedText = 0;

        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            // Buttons are mapped back to their Action so that a click and a menu choice for the
            // same command compare equal against the members of actions below; ImageButton sources
            // are left as they are.
            if (!(src instanceof ImageButton) && src instanceof AbstractButton) {
                Action action = ((AbstractButton)src).getAction();
                if (action != null) src = action;
            }
            // Any running playback is stopped first, and only if it was running does the window
            // return to edit mode, before the command itself runs.
            if (stopPlayback()) setEditMode();

            if (src == actions.openBatchConverter) {
                WindowManager.preparingDialog();
                // The batch converter dialog is built on first use and reused afterwards; later
                // requests only show it again.
                if (bcDialog == null) {
                    bcDialog = SimpleBatchConverter.makeDialog
                            (FRWindow.this, Strings.Get("BatchConverterDialogTitle"),
                             new LocalizedString.Basic("BatchConverterWelcomeText"));
                }
                else {
                    bcDialog.show();
                }
            }
            else if (src == actions.doChromakeying) {
                WindowManager.preparingDialog();
                setProjectChromakey();
            }
            else if (src == clearGuidesItem) {
                // Guides are cleared only when a preview exists and its guides are not locked.
                if (vcp != null && !vcp.getGuides().areLocked())
                    vcp.clearGuides();
            }
            else if (src == actions.resize) {
                WindowManager.preparingDialog();
                if (canvasDimensionEditor == null) {
                    // The dimension editor is also created once and reused.
                    canvasDimensionEditor = new FRCanvasDimensionEditor(FRWindow.this);
                }
                canvasDimensionEditor.showDialog();
                // The preview zoom is refreshed after the dialog returns, so it matches any new
                // canvas size.
                vcp.updateZoom();
            }
            else if (src == actions.newAnimation) {
                WindowManager.preparingDialog();
                long t = System.currentTimeMillis();
                // lastNewAnimationTime is static, so the check spans all windows. Because it is
                // set to the creation time plus 500, the next request is ignored for about 1000
                // ms: a window opened at 10000 stores 10500, a request at 10900 gives 400 and is
                // dropped, and one at 11000 goes through.
                if (t - lastNewAnimationTime < 500) {
                    /*
                     * Ignore repeated requests that come in quick succession.
                     */
                    return;
                }
                int openDocs = WindowManager.getOpenWindowCount();
                // At most five windows may be open at once; the sixth request shows an error and
                // opens nothing.
                if (openDocs >= 5) {
                    MessageDialog.showErrorDialog(
                            FRWindow.this,
                            Strings.Get("OpeningExceedingMaxError"));
                    return;
                }

                FRWindow newWindow = new FRWindow();
                newWindow.setVisible(true);
                // This is updated only when a window was actually opened, so rejected or ignored
                // requests do not extend the wait.
                lastNewAnimationTime = System.currentTimeMillis() + 500;
            }
            else if (src == actions.openAnimation) {
                WindowManager.preparingDialog();
                // Opening runs off the event thread, like saving, reverting, exporting and
                // multiple paste below.
                Thread thread = new Thread() {
                        public void run() {
                            open();
                        }
                    };
                thread.start();
            }
            else if (src == actions.makeAnimation) {
                WindowManager.preparingDialog();
                // The export button is disabled before the thread starts, so the toolbar cannot
                // launch a second export while this one runs.
                toolbar.setEnabled(actions.makeAnimation, false);
                Thread thread = new Thread() {
                        public void run() {
                            exportAnimation();
                        }
                    };
                thread.start();
            }
            else if (src == actions.stepNext) {
                VisualCanvas vc = vcp.getCanvas();
                if (vc != null) {
                    // Stepping past the last or first canvas returns null and leaves the selection
                    // unchanged.
                    vc = vc.getNextCanvas();
                    if (vc != null)
                        docEditor.getSelectionModel().setSelection(new DocumentNode[] {vc});
                }
            }
            else if (src == actions.collapse) {
                frameTree.collapseNodes();
                updateControls();
            }
            else if (src == actions.expand) {
                frameTree.expandNodes();
                updateControls();
            }
            else if (src == actions.addAudio || src == actions.addFrame) {
                // These actions need no handling here.
            }
            else if (src == actions.stepPrev) {
                VisualCanvas vc = vcp.getCanvas();
                if (vc != null) {
                    vc = vc.getPreviousCanvas();
                    if (vc != null)
                        docEditor.getSelectionModel().setSelection(new DocumentNode[] {vc});
                }
            }
            else if (src == actions.rename) {
                // Tab 0 renames through the frame tree; any other tab renames through the
                // storyboard list. No lead selection, a null path or index -1, does nothing.
                if (leftTabs.getSelectedIndex() == 0) {
                    TreePath path = frameTree.getLeadSelectionPath();
                    if (path == null) return;
                    frameTree.startEditingAtPath(path);
                }
                else {
                    int i = storyboard.list.getLeadSelectionIndex();
                    if (i == -1) return;
                    storyboard.list.editCellName(i);
                }
            }
            else if (src == actions.cut) {
                cut();
            }
            else if (src == actions.copy) {
                copy();
            }
            else if (src == actions.paste) {
                paste();
            }
            else if (src == actions.pasteMultiple) {
                Thread thread = new Thread() {
                        public void run() {
                            pasteMultiple();
                        }
                    };
                thread.start();
            }
            else if (src == actions.selectAll) {
                selectAll();
            }
            else if (src == actions.selectSimilar) {
                selectSimilar();
            }
            else if (src == actions.cropToGuides) {
                cropToGuides();
            }
            else if (src == actions.unselect) {
                unselect();
            }
            else if (src == actions.duplicate) {
                duplicate();
            }
            else if (src == actions.delete) {
                delete(false);
            }
            else if (src == actions.undo) {
                actionManager.undo();
            }
            else if (src == actions.redo) {
                actionManager.redo();
            }
            else if (src == actions.addFrameBlank) {
                // A null canvas asks addFrame for a blank frame.
                addFrame((VisualCanvas)null);
            }
            else if (src == actions.addFrameFile) {
                WindowManager.preparingDialog();
                FilenameFilter c = new CombinedFilenameFilter(Tech4Learning.getGraphicImageMovieFileFilter(),
                                                              Tech4Learning.getFRVBDFileFilter(),
                                                              Strings.getDefaultStrings().get("SupportedFiles"));
                File file = MiscFileDialog.openFileDialog(null, FRWindow.this, c,
                                                          Strings.Get("SupportedImageTypes"));
                // A null file leaves the document unchanged; a folder is handled by the same
                // addFileOrFolder call.
                if (file != null) addFileOrFolder(file);
            }
            else if (src == actions.addFrameFolder) {
                WindowManager.preparingDialog();
                File file = MiscFileDialog.openFolderDialog(null, FRWindow.this,
                                                            Strings.Get("ChooseFolderDialogTitle"));
                if (file != null) addFileOrFolder(file);
            }
            else if (src == actions.arrowTool ||
                     src == actions.scaleArrowTool ||
                     src == actions.rotateArrowTool ||
                     src == actions.skewArrowTool ||
                     src == actions.pencilTool ||
                     src == actions.penTool ||
                     src == actions.addShape) {
                setMode((AbstractAction)src);
            }
            else if (src == actions.addText) {
                // Text boxes added within 500 ms of the previous one are ignored; lastAddedText
                // belongs to this listener and is set only after a box was really added.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastAddedText < 500) return;
                if (getCanvas() == null) return;
                Point2D desiredCenter = getCenterForNewTextBox();
                if (desiredCenter == null) return;
                VisualTextBox m = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
                formatDefaultTextbox(m);
                add(m, desiredCenter, 0);
                // After adding, the drawing mode is cleared and focus moves to the content panel.
                getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
                vcp.getContentPanel().requestFocus();
                lastAddedText = System.currentTimeMillis();
            }
            else if (src == actions.addImage) {
                WindowManager.preparingDialog();
                File file = MiscFileDialog.openFileDialog
                        (null, FRWindow.this, Tech4Learning.getGraphicImageFileFilter(),
                                Strings.getDefaultStrings().get("SupportedImageFiles"));
                if (file != null) {

                    // The image is loaded, resized and added on a separate thread so the event
                    // thread stays free while the feedback monitor is shown.
                    Thread thread = new Thread() {
                            public void run() {
                                FeedbackMonitor monitor = showFeedbackMonitor
                                        (0.0F, Strings.Get("LoadingFile"),
                                         Strings.Get("LoadingFileDialogTitle"));
                                try {
                                    monitor.setIndeterminate(true);
                                    BufferedImage bi;
                                    // Files ImageUtilities accepts become one VisualImage, flagged
                                    // as JPEG from the file type; any other file goes through
                                    // createVisualMember.
                                    if (ImageUtilities.accepts(file)) {
                                        bi = ImageUtilities.createBufferedImage(file);
                                        monitor.setNote(Strings.Get("Resizing"));
                                        bi = resizeImage(bi, true);
                                        monitor.setNote(Strings.Get("Adding"));
                                        String type = MiscIO.getFileType(file, true);
                                        boolean isJPEG = (type.equals("jpeg")
                                            || type.equals("jpg"));
                                        VisualImage vi = new VisualImage(bi, isJPEG);
                                        vi.setOriginalFile(file);
                                        vi.setName(MiscIO.getHumanReadableFileName(file));
                                        add(vi, 0, true, true);
                                    }
                                    else {
                                        VisualMember[] m = VisualMember.createVisualMember(file, monitor);
                                        monitor.setNote(Strings.Get("Adding"));
                                        // An empty result adds nothing but still closes the
                                        // monitor; every path, including an exception, ends with
                                        // monitor.finish().
                                        if (m.length == 0) {
                                            monitor.finish();
                                            return;
                                        }
                                        VisualMember member;
                                        if (m.length == 1) {
                                            member = m[0];
                                        }
                                        else {
                                            // Several members from one file are added as a single
                                            // group.
                                            member = VisualGroup.group(m);
                                        }
                                        add(member, 0, true, true);
                                    }
                                    monitor.finish();
                                }
                                catch (Exception ex) {
                                    monitor.finish();
                                    ex.printStackTrace();
                                }
                            }
                        };
                    thread.start();
                }
            }
            else if (src == actions.addAudioFile) {
                WindowManager.preparingDialog();
                // Audio space is checked before the file dialog opens.
                checkSpaceForNewAudio(false);
                addAudioFile((File)null, null);
            }
            else if (src == actions.addAudioRecord) {
                WindowManager.preparingDialog();
                recordAudio();
            }
            else if (src == actions.saveAnimation) {
                WindowManager.preparingDialog();
                Thread thread = new Thread("save") {
                        public void run() {
                            docEditor.save();
                        }
                    };
                thread.start();
            }
            else if (src == actions.revertAnimation) {
                WindowManager.preparingDialog();
                // The revert thread carries the same name, "save", as the save thread.
                Thread thread = new Thread("save") {
                        public void run() {
                            try {
                                docEditor.revertFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                thread.start();
            }
            else if (src == actions.saveAnimationAs) {
                WindowManager.preparingDialog();
                Thread t = new Thread() {
                        public void run() {
                            try {
                                // Save As records the current file as the last saved file and
                                // clears the saved file before saving. If the save is cancelled or
                                // leaves no file set, the previous file is restored so the
                                // document keeps its old location.
                                File prevSavedFile = docEditor.getSavedFile();
                                docEditor.setLastSavedFile(prevSavedFile);
                                docEditor.setSavedFile(null);
                                try {
                                    docEditor.save();
                                }
                                catch (UserCancelledException cancel) { }
                                if (docEditor.getSavedFile() == null) {
                                    docEditor.setSavedFile(prevSavedFile);
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                t.start();
            }
            else if (src == actions.closeAnimation) {
                WindowManager.preparingDialog();
                close();
            }
            else if (src == actions.group) {
                frameTree.groupEditor.group();
            }
            else if (src == actions.ungroup) {
                frameTree.groupEditor.ungroup();
            }
            else if (src == actions.printMenu) {
                doPrint();
            }
            else if (src == actions.printStoryboardMenu) {
                doPrintStoryboard();
            }
            else {
                // Unknown sources are only logged, so a newly added action with no branch here
                // does nothing visible.
                System.err.println("Unrecognized action: " + src);
            }
        }
    };

    /**
     * The actions of this application.
     */
    FRActions actions = new FRActions(true, actionListener);

    SimpleDocumentManager docManager;

    FRSelectionModel selectionModel;

    /**
     * The document's action manager responsible for supporting undo and redo actions.
     */
    ActionManager actionManager;

    /**
     * The preferences of this individual project.
     */
    PreferenceManager docPrefs;

    /**
     * The primary document editor responsible for opening, saving and reverting the
     * project file.
     */
    FRDocumentEditor docEditor;

    /**
     * The preview panel showing the current canvas.
     */
    FRPreview vcp;

    CardLayout cardLayout = new CardLayout();

    EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel();

    JPanel cardPanel = new JPanel(cardLayout);

    /**
     * The timeline of the animation.
     */
    public FRTimeline timeline;

    VisualTreeAnimation animation;

    public VisualCanvasGroup visualRoot;

    /**
     * The TreeModel responsible for storing the tree of {@link DocumentNode}s.
     */
    DefaultTreeModel treeModel;

    /**
     * The frame tree, shown when {@link #leftTabs} shows its first tab.
     */
    FRFrameTree frameTree;

    HorizontalToolbar toolbar = new HorizontalToolbar();

    JScrollPane frameScrollPane;

    /**
     * The inspector for attribute editing for selected components.
     */
    FRInspector inspector;

    /**
     * Nonzero while the selection listener is moving the timeline itself.
     */
    int adjustingTimeline = 0;


    /**
     * The listener responsible for adjusting the {@link #timeline} and the shown canvas when the
     * selection model changes.
     */
    ChangeListener selectionModelListener = new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            Object obj = selectionModel.getLeadingSelection();
            VisualCanvas vc = null;
            double timelineTime = timeline.getSelectedTime();
            double startTime, endTime;
            if (obj instanceof VisualComponent) {
                vc = ((VisualComponent)obj).getCanvas();
                // For a component the preview switches to its canvas at once; for groups and audio
                // the preview changes only if the timeline has to move below.
                vcp.setCanvas(vc);
                // A component whose canvas is not under visualRoot takes the whole animation as
                // its range, so any current timeline time is kept.
                if (visualRoot.isAncestorOf(vc)) {
                    startTime = visualRoot.getStartTimeOfCanvas(vc);
                    endTime = startTime + vc.getDuration();
                }
                else {
                    // The component is invisible to the animation.
                    startTime = 0;
                    endTime = visualRoot.getDuration();
                }
            }
            else if (obj instanceof VisualCanvasGroup) {
                VisualCanvasGroup g = (VisualCanvasGroup)obj;
                if (visualRoot.isAncestorOf(g)) {
                    startTime = visualRoot.getStartTimeOfGroup(g);
                    endTime = startTime + g.getDuration();
                }
                else {
                    // The group is invisible to the animation.
                    startTime = 0;
                    endTime = visualRoot.getDuration();
                }
            }
            else if (obj instanceof AudioEntry) {
                AudioEntry audio = (AudioEntry)obj;
                startTime = audio.getStartTime();
                endTime = startTime + audio.getDuration();
            }
            else {
                // Nothing selected.
                if (visualRoot.getCanvasCount() == 0) vcp.setCanvas(null);
                return;
            }

            /*
             * Shrink the range by a small epsilon so that a selected time lying exactly on the
             * boundary of a neighbouring frame does not count as inside this one.
             */
            startTime += 0.0001;
            endTime -= 0.0001;

            if (startTime <= timelineTime && timelineTime <= endTime) {
                /*
                 * The selected time is already within the range, so leave it alone.
                 */
                return;
            }

            // adjustingTimeline is nonzero only while this listener moves the timeline itself; it
            // is a counter, so nested adjustments stay nonzero until the outermost one ends.
            adjustingTimeline++;
            // The shifted start time is used, so the timeline lands just inside the selected item
            // rather than on its boundary with the previous one.
            timeline.setSelectedTime(startTime);
            vc = visualRoot.getCanvasAtTime(startTime);
            // When no canvas covers that time, the preview falls back to the first canvas if
            // startTime is not positive, otherwise to the last canvas.
            if (vc == null) {
                if (startTime <= 0) vc = visualRoot.getFirstCanvas();
                else vc = visualRoot.getLastCanvas();
            }
            vcp.setCanvas(vc);
            adjustingTimeline--;
        }
    };

    /*
     * The storyboard panel.
     */
    FRStoryboard storyboard;

}
