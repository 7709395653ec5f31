package com.t4l.frames;

import com.t4l.Application;
import com.t4l.NonReportableException;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.AddToMultipleAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.Animation;
import com.t4l.animation.DVCapturePanel;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.geom.RectangularTransform;
import com.t4l.gif.Gif;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ResourceMenuItem;
import com.t4l.job.JobManager;
import com.t4l.job.swing.JobManagerLabeledIdler;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ImageButton;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.job.RenderThumbnailJob;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.MenuElement;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;
import org.apache.commons.lang.ArrayUtils;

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
     * Created in initializeMenuBar and wired to actionListener rather than viewMenuListener, so
     * clearing guides is dispatched with the other commands. It is null until the menu bar is
     * built, and updateControls enables it only while the shown canvas has guides.
     */
    LocalizedMenuItem clearGuidesItem;

    // ----------------------------------------------
    // toolbar
    // ----------------------------------------------
    ToolbarButton copyButton;
    /**
     * The copy and paste buttons, like the other toolbar button fields, are assigned by
     * HorizontalToolbar.init while the toolbar field is being initialized, so they exist before
     * the constructor body runs.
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

    /**
     * Shows the animation's width and height. updateControls sets its text and enables it only
     * while the total duration is positive. It is added to the preview controls only outside
     * low-resolution mode, although updateControls still updates it there.
     */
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
            Tech4Learning.getIcon("resources/zoomOut.gif"), "ZoomOutTooltip",
            Strings.getDefaultStrings(), "ZoomOut");


    /**
     * A Runnable that stops any (all) text boxes from editing their texts on the currently visible
     * canvas.
     */
    public Runnable deselectText = new Runnable() {
        // Only the direct children of the shown canvas are examined, each unwrapped through any
        // chain of scroll panes to its first child before the text box test.
        public void run() {
            VisualCanvas vc = getCanvas();
            // With no canvas shown, for example while the empty-animation card is up, there is
            // nothing to stop.
            if (vc == null) return;
            for (int childIndex = 0; childIndex < vc.getChildCount(); childIndex++) {
                VisualMember m = (VisualMember)vc.getChildAt(childIndex);
                while (m instanceof VisualScrollPane) m = (VisualMember)m.getChildAt(0);
                if (m instanceof VisualTextBox && ((VisualTextBox)m).isEditing()) {
                    ((VisualTextBox)m).setEditing(false);
                    // Only the stopped box's area is repainted, through the panel's Repaintable,
                    // rather than the whole canvas.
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
     * Created the first time the resize action runs and reused for later requests.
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

        // Turns the event source into the FRActions entry behind a plain button, so a menu item, a
        // toolbar button and a key binding for the same command all compare equal, then stops
        // playback and dispatches by identity against the actions fields. Long-running commands
        // start their own threads so the event thread stays free.
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            // ImageButton sources are kept as they are. For other buttons the attached Action
            // replaces the source, because the branches below compare against actions.* objects
            // and not against button instances.
            if (!(src instanceof ImageButton) && src instanceof AbstractButton) {
                Action action = ((AbstractButton)src).getAction();
                if (action != null) src = action;
            }
            // stopPlayback returns true only when the controller was playing, and only then does
            // the window drop back to edit mode before the command runs.
            if (stopPlayback()) setEditMode();

            if (src == actions.openBatchConverter) {
                WindowManager.preparingDialog();
                // On first use the batch converter dialog is built by makeDialog. Later uses call
                // show on the stored dialog instead of rebuilding it.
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
                // Clearing happens only when a preview exists and its guides are not locked;
                // locked guides make the command do nothing.
                if (vcp != null && !vcp.getGuides().areLocked())
                    vcp.clearGuides();
            }
            else if (src == actions.resize) {
                WindowManager.preparingDialog();
                if (canvasDimensionEditor == null) {
                    canvasDimensionEditor = new FRCanvasDimensionEditor(FRWindow.this);
                }
                // The preview zoom is updated after the dimension dialog returns, because the
                // animation's size may have changed while it was open.
                canvasDimensionEditor.showDialog();
                vcp.updateZoom();
            }
            else if (src == actions.newAnimation) {
                WindowManager.preparingDialog();
                // The stored time is the creation time plus 500 ms. Example: a window made at 10
                // 000 ms stores 10 500, so a request at 10 900 gives 400, below 500, and is
                // ignored, while one at 11 000 gives 500 and proceeds. Repeats are thus dropped
                // for about one second after each new window.
                long t = System.currentTimeMillis();
                if (t - lastNewAnimationTime < 500) {
                    /*
                     * Ignore repeated requests that come in quick succession.
                     */
                    return;
                }
                // At most five windows may be open. A request that would open a sixth shows an
                // error and creates nothing; open() applies the same limit.
                int openDocs = WindowManager.getOpenWindowCount();
                if (openDocs >= 5) {
                    MessageDialog.showErrorDialog(
                            FRWindow.this,
                            Strings.Get("OpeningExceedingMaxError"));
                    return;
                }

                // The new window builds its own document, selection and action managers in its
                // constructor, so the two windows do not share a document model.
                FRWindow newWindow = new FRWindow();
                newWindow.setVisible(true);
                lastNewAnimationTime = System.currentTimeMillis() + 500;
            }
            else if (src == actions.openAnimation) {
                WindowManager.preparingDialog();
                // open() is called from a fresh thread; it checks the window limit and starts its
                // own worker, which shows the chooser on the event thread and then loads the
                // chosen file.
                Thread thread = new Thread() {
                        public void run() {
                            open();
                        }
                    };
                thread.start();
            }
            else if (src == actions.makeAnimation) {
                WindowManager.preparingDialog();
                // The toolbar's make button is disabled here and re-enabled in the finally block
                // of exportAnimation's export runnable once the export dialog closes.
                toolbar.setEnabled(actions.makeAnimation, false);
                Thread thread = new Thread() {
                        public void run() {
                            exportAnimation();
                        }
                    };
                thread.start();
            }
            else if (src == actions.stepNext) {
                // Stepping changes the selection, not the preview directly; selectionModelListener
                // then shows the new canvas and moves the timeline. At the last frame the next
                // canvas is null and nothing changes.
                VisualCanvas vc = vcp.getCanvas();
                if (vc != null) {
                    vc = vc.getNextCanvas();
                    if (vc != null)
                        docEditor.getSelectionModel().setSelection(new DocumentNode[] {vc});
                }
            }
            else if (src == actions.collapse) {
                // Collapsing or expanding changes how many tree nodes can still be collapsed or
                // expanded, so updateControls recounts them to enable the matching menu items.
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
                // Mirrors stepNext: at the first frame the previous canvas is null and the
                // selection stays as it is.
                VisualCanvas vc = vcp.getCanvas();
                if (vc != null) {
                    vc = vc.getPreviousCanvas();
                    if (vc != null)
                        docEditor.getSelectionModel().setSelection(new DocumentNode[] {vc});
                }
            }
            else if (src == actions.rename) {
                // Rename edits in whichever left tab is showing: tab 0 is the frame tree,
                // otherwise the storyboard list. With no lead selection in that view the request
                // is dropped.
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
                // pasteMultiple shows a feedback monitor and performs an action through the action
                // manager, so it runs on its own thread.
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
                // Undo and redo go straight to this window's ActionManager; actionManagerListener
                // then refreshes the views for the undone or redone action.
                actionManager.undo();
            }
            else if (src == actions.redo) {
                actionManager.redo();
            }
            else if (src == actions.addFrameBlank) {
                // A null canvas makes addFrame create a blank frame at the animation's size with
                // the next untitled name.
                addFrame((VisualCanvas)null);
            }
            else if (src == actions.addFrameFile) {
                WindowManager.preparingDialog();
                // The combined filter accepts images, movies and project files in one dialog;
                // addFileOrFolder then decides how the chosen file is added.
                FilenameFilter c = new CombinedFilenameFilter(Tech4Learning.getGraphicImageMovieFileFilter(),
                                                              Tech4Learning.getFRVBDFileFilter(),
                                                              Strings.getDefaultStrings().get("SupportedFiles"));
                File file = MiscFileDialog.openFileDialog(null, FRWindow.this, c,
                                                          Strings.Get("SupportedImageTypes"));
                if (file != null) addFileOrFolder(file);
            }
            else if (src == actions.addFrameFolder) {
                WindowManager.preparingDialog();
                // A chosen folder goes through addFileOrFolder too, which sends it to addFolder
                // off the event thread.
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
                // Every tool action shares setMode, which maps it to a canvas panel mode and
                // refreshes the tool buttons.
                setMode((AbstractAction)src);
            }
            else if (src == actions.addText) {
                // A text box requested within 500 ms of the previous one is ignored. Example:
                // boxes at 2 000 ms and 2 300 ms give 300 ms, so the second request is dropped.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastAddedText < 500) return;
                if (getCanvas() == null) return;
                // The inherited getCenterForNewTextBox may return null, in which case nothing is
                // added.
                Point2D desiredCenter = getCenterForNewTextBox();
                if (desiredCenter == null) return;
                // The box starts with the localized default text and default formatting and is
                // added centred on that point. The panel then leaves any drawing mode and takes
                // focus so the box can be edited at once.
                VisualTextBox m = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
                formatDefaultTextbox(m);
                add(m, desiredCenter, 0);
                getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
                vcp.getContentPanel().requestFocus();
                // The time is read after the add, so the 500 ms guard counts from when the box
                // actually appeared.
                lastAddedText = System.currentTimeMillis();
            }
            else if (src == actions.addImage) {
                WindowManager.preparingDialog();
                File file = MiscFileDialog.openFileDialog
                        (null, FRWindow.this, Tech4Learning.getGraphicImageFileFilter(),
                                Strings.getDefaultStrings().get("SupportedImageFiles"));
                if (file != null) {

                    // Loading and scaling an image can take a while, so it runs on its own thread
                    // behind an indeterminate feedback monitor.
                    Thread thread = new Thread() {
                            public void run() {
                                FeedbackMonitor monitor = showFeedbackMonitor
                                        (0.0F, Strings.Get("LoadingFile"),
                                         Strings.Get("LoadingFileDialogTitle"));
                                try {
                                    monitor.setIndeterminate(true);
                                    BufferedImage bi;
                                    // Plain raster images become one VisualImage scaled to the
                                    // frame size by resizeImage. Other graphic files go through
                                    // VisualMember.createVisualMember, which may yield several
                                    // members.
                                    if (ImageUtilities.accepts(file)) {
                                        bi = ImageUtilities.createBufferedImage(file);
                                        monitor.setNote(Strings.Get("Resizing"));
                                        bi = resizeImage(bi, true);
                                        monitor.setNote(Strings.Get("Adding"));
                                        String type = MiscIO.getFileType(file, true);
                                        // A jpeg or jpg file type is passed to VisualImage as its
                                        // JPEG flag.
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
                                        // A file that yields no members adds nothing, and the
                                        // monitor is still finished.
                                        if (m.length == 0) {
                                            monitor.finish();
                                            return;
                                        }
                                        VisualMember member;
                                        if (m.length == 1) {
                                            member = m[0];
                                        }
                                        else {
                                            // Several members from one file are grouped so the
                                            // file is added as a single object.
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
                // checkSpaceForNewAudio throws UserCancelledException when no audio track has room
                // at the insertion time, so in that case the chooser below is never opened.
                checkSpaceForNewAudio(false);
                // A null file makes addAudioFile open its own audio file chooser.
                addAudioFile((File)null, null);
            }
            else if (src == actions.addAudioRecord) {
                WindowManager.preparingDialog();
                recordAudio();
            }
            else if (src == actions.saveAnimation) {
                WindowManager.preparingDialog();
                // Saving runs on a thread named save because FRDocumentEditor.save first waits for
                // background jobs and shows progress.
                Thread thread = new Thread("save") {
                        public void run() {
                            docEditor.save();
                        }
                    };
                thread.start();
            }
            else if (src == actions.revertAnimation) {
                WindowManager.preparingDialog();
                Thread thread = new Thread("save") {
                        public void run() {
                            try {
                                // revertFile asks for confirmation and reloads the saved file; an
                                // IOException is only printed.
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
                                // Save As works by clearing the saved file so save() must ask for
                                // a destination. The old file is kept as the last saved file,
                                // which seeds the save dialog.
                                File prevSavedFile = docEditor.getSavedFile();
                                docEditor.setLastSavedFile(prevSavedFile);
                                docEditor.setSavedFile(null);
                                try {
                                    docEditor.save();
                                }
                                catch (UserCancelledException cancel) { }
                                // After a cancel saveFile leaves the saved file null, so the
                                // previous file is put back and the window keeps pointing at it.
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
                // close() decides between closing this window and resetting it when it is the last
                // one.
                close();
            }
            else if (src == actions.group) {
                // Grouping and ungrouping are delegated to the frame tree's group editor.
                frameTree.groupEditor.group();
            }
            else if (src == actions.ungroup) {
                frameTree.groupEditor.ungroup();
            }
            else if (src == actions.printMenu) {
                // Printing opens a page dialog for the shown canvas; the storyboard variant prints
                // every storyboard frame.
                doPrint();
            }
            else if (src == actions.printStoryboardMenu) {
                doPrintStoryboard();
            }
            else {
                // Any other source, such as an action wired to this listener but not handled
                // above, is only logged.
                System.err.println("Unrecognized action: " + src);
            }
        }
    };

    // ----------------------------------------------
    // the application actions (menu items) to be used by the UI elements
    // ----------------------------------------------
    FRActions actions = new FRActions(true, actionListener);

	// -- model --
	SimpleDocumentManager docManager;
	/**
	 * FrameSelectionModel, model for the selections performed by the user
	 */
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

    // ----------------------------------------------
    // other stuff
    // ----------------------------------------------
    // the visual canvas panel
    FRPreview vcp;

    // The card layout switching between the preview, the empty panel and the camera capture
    CardLayout cardLayout = new CardLayout();

    /**
     * Shown in cardPanel under the name empty when the animation has no canvases and camera mode
     * is off; see updateControls.
     */
    EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel();

    /**
     * Holds three cards named vcp (preview), empty (emptyPanel) and capture (camera panel);
     * cardLayout.show switches between them by these names.
     */
    JPanel cardPanel = new JPanel(cardLayout);

    /** the timeline panel.
        this is where the animation can be edited in a timeline format. */
    public FRTimeline timeline;

    /** The root document node of the animation. */
    VisualTreeAnimation animation;

    /**
     * The first child of animation, set in init and kept when setAnimation assigns new content.
     * Frames and groups live beneath it, and its width and height define the frame size, with 0 or
     * less meaning the stored preference is used.
     */
    public VisualCanvasGroup visualRoot;

    /**
     * The TreeModel responsible for storing the tree of {@link DocumentNode}s.
     */
    DefaultTreeModel treeModel;

    /** the frame tree panel. This is where the user chooses an actor or
     * background to edit.
     */
    FRFrameTree frameTree;

    /**
     * Its constructor assigns the toolbar button fields through HorizontalToolbar.init, which
     * reads actions. Field initializers run in textual order, so this field must stay declared
     * after actions.
     */
    HorizontalToolbar toolbar = new HorizontalToolbar();

    /**
     * Wraps frameTree inside tab 0 of leftTabs; the constructor turns off its horizontal scroll
     * bar.
     */
    JScrollPane frameScrollPane;

    /**
     * The inspector for attribute editing for selected components.
     */
    FRInspector inspector;

    /**
     * Raised while selectionModelListener moves the timeline, so timelineListener ignores that
     * change instead of selecting a canvas in turn. It is a counter, so it stays positive until
     * every increment has been matched by a decrement.
     */
    int adjustingTimeline = 0;


    /**
     * The listener responsible for adjusting the {@link #timeline} and the shown canvas when the
     * selection model changes.
     */
    ChangeListener selectionModelListener = new ChangeListener() {

        // Works out the time span of the lead selection, which may be a component's frame, a
        // canvas group or an audio entry, and moves the timeline to the start of that span only
        // when the selected time lies outside it.
        public void stateChanged(ChangeEvent e) {
            Object obj = selectionModel.getLeadingSelection();
            VisualCanvas vc = null;
            double timelineTime = timeline.getSelectedTime();
            double startTime, endTime;
            // A component's canvas is shown at once; its span is the canvas start within
            // visualRoot plus its duration.
            if (obj instanceof VisualComponent) {
                vc = ((VisualComponent)obj).getCanvas();
                vcp.setCanvas(vc);
                // A canvas not under visualRoot has no place on the timeline, so the whole
                // animation span is used and any selected time counts as inside it.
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
                // A group's span runs from its start time to that plus its total duration.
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
                // An audio entry's span is its own start and duration, independent of the frames.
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
            // Example: a frame from 2.0 s to 3.0 s becomes 2.0001 to 2.9999. With the selected
            // time at 3.0, where the next frame starts, the check fails and the timeline moves to
            // 2.0001.
            endTime -= 0.0001;

            if (startTime <= timelineTime && timelineTime <= endTime) {
                /*
                 * The selected time is already within the range, so leave it alone.
                 */
                return;
            }

            // The counter is raised around setSelectedTime so timelineListener does not answer
            // this change by reselecting the canvas at the new time.
            adjustingTimeline++;
            timeline.setSelectedTime(startTime);
            // The shown canvas is looked up at the new start time. When none lies there, a start
            // at or before 0 shows the first canvas and any later start shows the last.
            vc = visualRoot.getCanvasAtTime(startTime);
            if (vc == null) {
                if (startTime <= 0) vc = visualRoot.getFirstCanvas();
                else vc = visualRoot.getLastCanvas();
            }
            vcp.setCanvas(vc);
            adjustingTimeline--;
        }
    };
	/**
	 * Built by initializeShapes as a PressupMenu attached to addShapeButton; null until then.
	 */
	JPopupMenu extraShapesPopup;
	ActionListener addTimelineZoomActionListener = new ActionListener() {
		
		// Steps the timeline zoom by 0.1 per click and keeps it within 0 to 1, disabling the
		// button that would pass a bound. Example: from 0.95 a zoom-in gives 1.05, which is set to
		// 1 with zoom-in disabled; from 0.05 a zoom-out gives about -0.05, set to 0 with zoom-out
		// disabled.
		public void actionPerformed(ActionEvent e) {
			stopPlayback();
			Object src = e.getSource();
			float zoom = timeline.getZoom();
			if (src == zoomInTimeline)
				zoom += .1f;
			else if (src == zoomOutTimeline)
				zoom -= .1f;
			
			// The lower bound is tested before the upper one; each test also re-enables its button
			// when the zoom is back inside the range.
			if (zoom <= 0) {
				zoom = 0;
				zoomOutTimeline.setEnabled(false);
			} else {
				zoomOutTimeline.setEnabled(true);
			}
			
			if (zoom >= 1) {
				zoom = 1;
				zoomInTimeline.setEnabled(false);
			} else {
				zoomInTimeline.setEnabled(true);
			}
			
			timeline.setZoom(zoom);
			
		}
	};

	PropertyChangeListener timelineListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Changes made while adjustingTimeline is positive come from selectionModelListener
			// and are ignored.
			if (adjustingTimeline > 0)
				return;
			// During playback only the shown canvas follows the time and the selection is left
			// alone; when stopped, syncSelectionToTimeline selects the canvas at that time.
			if (evt.getPropertyName().equals("selected time")) {
				if (controller.isPlaying())
					syncPlaybackToTimeline(timeline.getSelectedTime());
				else
					syncSelectionToTimeline();
			}
		}
	};

	KeyListener timelineKeyListener = new KeyAdapter() {
		// When every selected object is an audio entry, left and right arrows nudge them on the
		// timeline by 1 pixel of time, or 5 with Shift. Other keys, and arrows on mixed
		// selections, fall through to the playback and delete handling below.
		public void keyPressed(KeyEvent e) {
			int	keyCode = e.getKeyCode();
			Object [] selected = selectionModel.getSelection();
			
			// allow audio entries to be moved using the arrow keys
			int audioCount = 0;
			for (int i = 0; i < selected.length; i++) {
				if (selected[i] instanceof AudioEntry) {
					audioCount++;
				}					
			}
			// An empty selection also counts as all audio (0 equals 0), so arrows then call
			// nudgeAudio with an empty list and return without pressing the rewind or fast-forward
			// buttons.
			if (audioCount == selected.length) {
				Vector list = new Vector();
				for (int i = 0; i < selected.length; i++)
					list.add(selected[i]);
				if (keyCode == KeyEvent.VK_LEFT) {
					nudgeAudio(SwingConstants.LEFT, e.isShiftDown() ? 5 : 1, list);
					return;
				} else if (keyCode == KeyEvent.VK_RIGHT) {
					nudgeAudio(SwingConstants.RIGHT, e.isShiftDown() ? 5 : 1, list);
					return;
				} 
			}
			
			//otherwise, handle the keys as usual
			if (keyCode == KeyEvent.VK_SPACE) {
				if (isCaptureMode())
					snapshotButton.doClick();
				else
					controller.playButton.doClick();
			} else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP) {
				// Arrow keys hold the rewind or fast-forward button pressed; keyReleased releases
				// it.
				controller.rewindButton.getModel().setPressed(true);
			} else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN) {
				controller.fastForwardButton.getModel().setPressed(true);
			} else if (keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE) {
				// Delete and Backspace remove the selection as a key delete that is also allowed
				// to remove the shown frame.
				deleteSelection(true, true);
			}
		}
		
		public void nudgeAudio(int direction, int numPixels, Vector list) {
			// The pixel count becomes a time delta through the timeline UI's x-to-time mapping, so
			// the step follows the current zoom. Example: if x 0 maps to 0 s and x 5 to 0.25 s,
			// Shift with an arrow moves by 0.25 s.
			double delta = timeline.getUI().getTimeForX(numPixels) - timeline.getUI().getTimeForX(0);
			if ( direction == SwingConstants.LEFT) {
				delta = -delta;
			} else if (direction != SwingConstants.RIGHT) 
				throw new IllegalArgumentException("Unrecognized direction content: should be SwingConstants.LEFT or SwingConstants.RIGHT");
			// Each entry can shrink or cancel the move. An entry that would start before 0 limits
			// a leftward delta to its own start, one already at 0 cancels it, and one whose bounds
			// would end left of x 30 or start right of the width minus 30 also cancels it.
			for (int i = 0; i < list.size(); i++) {
				AudioEntry entry = (AudioEntry)list.get(i);
				Rectangle r = timeline.getUI().getBounds(entry);
				if (entry.getStartTime() + delta < 0) {
					// Example: entries at 0.3 s and 1.0 s with a delta of -0.5 give max(-0.3,
					// -0.5) = -0.3, so both move left by 0.3 s and the first lands at 0.
					if (entry.getStartTime() > 0)
						delta = Math.max(-entry.getStartTime(), delta);
					else
						return;
				} else if (r.x + r.width + delta < 30) {
					return;
				} else if (r.x + delta > timeline.getWidth() - 30) {
					return;
				}
			}
			// A delta of 0, for example when a few pixels map to no time, needs no action.
			if (delta == 0)
				return;
			// All entries move by the single clamped delta, so their spacing is kept.
			timeline.translateEntries(list, delta, 0, new Long(0));
		} // END of nudgeAudio 
		
		public void keyReleased(KeyEvent e) {
			int	keyCode = e.getKeyCode();
			// Releasing an arrow key lets go of the button that keyPressed held down.
			if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP) {
				controller.rewindButton.getModel().setPressed(false);
			} else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN) {
				controller.fastForwardButton.getModel().setPressed(false);
			}
		}
	};
	
	
	/**
	 * The animation controller
	 */
	public FRController controller;

	/**
	 * Checkbox panel under the frame list. updateControls enables it once there are at least two
	 * canvases, or one in camera mode, and toggling it repaints the preview.
	 */
	OnionSkinPanel onionSkin = new OnionSkinPanel();
	
	/**
	 * Stacks previewControls1 (mode buttons and labels) over previewControls2 (edit or camera
	 * controls) through OverlayLayout.
	 */
	JPanel previewControls = new JPanel();
	
	/**
	 * Holds the edit and camera mode toggles and the duration and size labels, anchored at its top
	 * left.
	 */
	JPanel previewControls1 = new JPanel(new GridBagLayout());
	
	/**
	 * Switches previewControls2 between its cards named edit and camera.
	 */
	CardLayout controlsLayout = new CardLayout();
	
	/**
	 * Shows background job progress in the edit controls; waitForBackgroundJobs reads its fraction
	 * to drive its own progress bar.
	 */
	JobManagerLabeledIdler jobMangerMonitor;
	
	/**
	 * Panel of controls for recording in edit mode
	 */
	JPanel editModeControls = new JPanel(new GridBagLayout());
	/**
	 * Panel of controls for recording in camera mode
	 */
	JPanel cameraModeControls = new JPanel(new GridBagLayout());
	
	/**
	 * Snapshot button (camera)
	 */
	LocalizedButton snapshotButton = new LocalizedButton();
	
	/**
	 * Panel displaying the contents of a library
	 */
	FRLibraryPanel library;
	
	/**
	 * Toolbar for adding a frame in edit mode
	 */
	Toolbar addFrameToolbar = new Toolbar();
		


		// Options //
		LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");		
		
		// RecentDocMenu //
		LocalizedMenu recentDocMenu;
		/**
		 * These menus and items are created in initializeMenuBar; until then they are null.
		 */
		LocalizedMenuItem unselectItem;
		/**
		 * updateControls returns at once while this is still null, which is how it is kept from
		 * running before the menu bar exists.
		 */
		LocalizedMenu editMenu;
		LocalizedMenu frameMenu;
		
		//Zoom//
		LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu");
		/**
		 * The instance initializer after ViewMenuListener assigns these fields again. It runs
		 * later in textual order, so its items are the ones initializeMenuBar adds to the menu and
		 * viewMenuListener compares against.
		 */
		LocalizedMenuItem zoomItem_25 = new LocalizedMenuItem("25%"),
						zoomItem_50 = new LocalizedMenuItem("50%"),
						zoomItem_100 = new LocalizedMenuItem("100%"),
						zoomItem_200 = new LocalizedMenuItem("200%"),						
						zoomItem_500 = new LocalizedMenuItem("500%"),
						zoomItem_1000 = new LocalizedMenuItem("1000%"),
						zoomItem_TOFIT = new LocalizedMenuItem("ApplicationFrame.ZoomToFitMenu");

		// File //
		LocalizedMenu fileMenu = new LocalizedMenu("FileMenuName");
		/**
		 * The View menu holds zoom, rulers, guides, handles, tree collapse and the library's view
		 * controls.
		 */
		LocalizedMenu viewMenu = new LocalizedMenu("ViewMenuName");
		LocalizedMenu helpMenu = new LocalizedMenu("HelpMenuName");
		
		

	ActionListener actionManagerListener = new ActionListener() {
		// After each ActionManager event, refreshes the views that each visual part of the action
		// touched and, when a done action leaves visualRoot empty, adds a blank frame so the
		// project keeps one frame.
		public void actionPerformed(ActionEvent e) {
			if (e instanceof ActionManager.ActionManagerEvent) {
				com.t4l.action.Action src = ((ActionManager.ActionManagerEvent)e).getSourceAction();
				
				// A CombinedAction is unpacked one level so each part is judged by its own type.
				if (src instanceof CombinedAction) {
					com.t4l.action.Action [] actions = ((CombinedAction)src).getActions();
					for (int i = 0; i < actions.length; i++) {
						evaluate(actions[i]);
					}
				} else
					evaluate(src);
				
				// keep at least one frame in the project
				if (visualRoot.getChildCount() == 0 && ((ActionManager.ActionManagerEvent)e).getEventType() == ActionManager.DO) {
					com.t4l.action.Action action = addFrame(null);
					action.setTransparent(true);
				}
			}
		}
		
		private void evaluate(com.t4l.action.Action src) {
			// Non-visual actions change nothing on screen and are skipped.
			if (!src.isVisual()) return;
			// Actions that can change frame order, durations, audio placement or membership make
			// the timeline recompute its times; a rename only needs a repaint.
			if (src instanceof ReorderAction ||
					src instanceof SetDurationAction ||
					src instanceof AddAction ||
					src instanceof ChangeAudioEntryAction ||
					src instanceof RemoveAction) {
				timeline.notifyTimeChanged();
			} else if (src instanceof SetNameAction) {
				timeline.repaint();
			}
			// Only the objects this action changed are repainted in the frame tree and storyboard.
			frameTree.repaint(src.getChangedObjects(false));
			storyboard.repaint(src.getChangedObjects(false));
			controller.updateEnabledState();
			// In camera mode any add other than type 4, the type addFrame uses for camera
			// snapshots, returns to edit mode; snapshot frames leave the camera running.
			if (isCaptureMode() && src instanceof AddAction) {
				int type = ((AddAction)src).getType();
				if (type != 4)
					setEditMode();
			}
			
			// Outside camera mode, an add made while no drawing mode is active returns to edit
			// mode and focuses the canvas on a later event-queue turn. Drawing modes are left
			// alone so the user can keep drawing.
			if (!isCaptureMode() && src instanceof AddAction && 
					getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE &&
					getVisualCanvasPanel().getMode() != VisualCanvasPanel.POLYGON_MODE &&
					getVisualCanvasPanel().getMode() != VisualCanvasPanel.SHAPE_MODE) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setEditMode();
						vcp.getContentPanel().requestFocus();
					}
				});
			}
		}
	};
	
	/**
	* Enables the controller once the thumbnails are rendered
	*/
	ChangeListener renderFinishedListener = new ChangeListener() {
		// Runs on every change of the background job manager; the controller is enabled only while
		// RenderThumbnailJob reports this window's thumbnails finished.
		public void stateChanged(ChangeEvent e) {
			controller.setEnabled(RenderThumbnailJob.isFinished(FRWindow.this));
		}
	};
	
	ChangeListener modeListener = new ChangeListener() {
		// Records whether camera mode was entered, so repeated change events from the same toggle
		// do not switch again.
		boolean wasInCameraMode = false;
		// Toggle buttons fire change events for rollover, press and selection alike. Camera mode
		// is entered only when the camera button has focus, is selected and the window was not
		// already in camera mode, and edit mode only when leaving camera mode.
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (src == cameraButton && cameraButton.hasFocus() && cameraButton.isSelected() && !wasInCameraMode) {
				// setCameraMode returns true, so the flag records that the switch took place.
				wasInCameraMode = setCameraMode();
			} else if (src == editButton && editButton.isSelected() && wasInCameraMode) {
				setEditMode();
				wasInCameraMode = false;
			}
		}
	};

	
	
	/**
	 * Created on first use by getSortedSelection.
	 */
	SelectionComparator selectionComparator;
	
	/**
	 * Handles both the view toggles (item events) and the zoom items (action events).
	 */
	ViewMenuListener viewMenuListener = new ViewMenuListener();
	
	private ChangeListener captureRepaintListener;
	
	/**
	 * The same key as the literal that assignRecordedAttributes sets on nodes it adjusts.
	 */
	private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";
	
	/**
	 * Adds a folder, a project file or, for any other file, a frame,
	 * off the event dispatch thread.
	 */
	public void addFileOrFolder(final File file) {
		 // Directories go to addFolder, files accepted by the project filter to addFRFile, and
		 // anything else becomes a frame through addFrame. Each path shows progress and waits on
		 // actions, which is why it runs off the event thread.
		 if (MiscIO.isDirectory(file, true)) {
		 	MiscAWT.runOffEventDispatchThread(false, new Runnable() {
					public void run() {
						addFolder(file);
					}
				});
		 } else if (Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName())) {
		 	MiscAWT.runOffEventDispatchThread(false, new Runnable() {
					public void run() {
						addFRFile(file);
					}
				});
		 } else {
		 	MiscAWT.runOffEventDispatchThread(false, new Runnable() {
				public void run() {
					// The monitor is finished in finally, so a failed or cancelled import still
					// closes it.
					FeedbackPanel pm = showFeedbackMonitor(Strings.Get("importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(file)), Strings.Get("LoadingFileDialogTitle"));
					pm.setIndeterminate(true);
					try {
						// cache true makes createCanvas render the thumbnail and cache the canvas
						// before it is added; an animated file goes to addAnimation instead.
						addFrame(file, true /*cache*/, pm);
					} finally {
						pm.finish();
					}
				}
			});
		}
	}
	
	/**
	 * Sets the selection model to match that of the timeline
	 */
	public void syncSelectionToTimeline() {
		Runnable runnable = new Runnable() {
			// Finds the canvas under the timeline's selected time and how far into it that time
			// lies, then selects and shows it.
			public void run() {
				double time = timeline.getSelectedTime();
				VisualCanvas vc = visualRoot.getCanvasAtTime(time);
				float percent = 0;
				if (vc == null) {
					// no frame at this time: fall back to the first or the last frame
					if (time == 0)
						vc = visualRoot.getFirstCanvas();
					else
						vc = visualRoot.getLastCanvas();
				} else
					percent = vc.getPercentForTime(
								time - visualRoot.getStartTimeOfCanvas(vc));
				
				// Returns early when the preview has no canvas, or already shows this canvas at
				// the same position, so repeated time events do no work.
				if (vcp.getCanvas() == null ||
						(vcp.getCanvas() == vc && percent == vcp.canvasTick))
					return;
				DocumentNode topmost = vc;
				// The selection is replaced only when it does not already contain the canvas, so a
				// multi-selection that includes it survives.
				if (!selectionModel.contains(topmost))
					selectionModel.setSingleSelection(topmost);
				timeline.setSelectedTime(time);
				// Example: a 2 s frame starting at 4 s with the time at 5 s gives a canvas time of
				// 1 s, which getPercentForTime turns into the position the preview shows.
				vcp.setCanvas(vc, true, percent);
			}
		};
		// Swing components are touched, so the work runs at once on the event thread and is queued
		// there from any other thread.
		if (SwingUtilities.isEventDispatchThread()) runnable.run();
		else SwingUtilities.invokeLater(runnable);
	}
	
	/**
	 * Trims the project of objects that are outside the camera view.
	 */
	public void trimProject(FeedbackMonitor p) {
		// Called while saving, before the project is written; a cancel on the monitor aborts
		// through UserCancelledException.
		trimNode(animation, p);
	}
	
	protected void trimNode(DocumentNode n, FeedbackMonitor p) {
		// Cancellation is checked at every node visited, not only once per canvas.
		if (p.isCancelled()) throw new UserCancelledException();
		
		if (n instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)n;
			for (int i = 0; i < vc.getChildCount(); i++) {
				VisualMember member = (VisualMember)vc.getChildAt(i);
				// A member is kept when its bounds intersect the canvas bounds; members lying
				// wholly outside the canvas are removed.
				if (vc.getBounds().intersects(member.getBounds())) continue;
				try {
					// Each removal is a transparent RemoveAction performed through the action
					// manager. The loop then polls every 40 ms until that action is finished, so
					// the child list it reads next reflects the removal.
					RemoveAction rm = new RemoveAction(docEditor, new DocumentNode [] { member });
					rm.setTransparent(true);
					actionManager.perform(rm);
					// wait until the removal has finished
					while (rm.getState() != com.t4l.action.Action.STATE_FINISHED) {
						try {
							Thread.sleep(40);
						} catch (Exception sleepEx) {
							Thread.yield();
						}
					}
					// The index steps back because the next member has moved into slot i after the
					// removal.
					i--;
				} catch (LockedException lockedEx) {
					System.err.println("The following error occurred while trying to remove a member from a frame:");
					ErrorManager.println(lockedEx);
				}
			}
		} else if (n instanceof AudioTrack) {
			AudioTrack track = (AudioTrack)n;
			double duration = visualRoot.getDuration();
			for (int i = 0; i < track.getChildCount(); i++) {
				AudioEntry entry = (AudioEntry)track.getChildAt(i);
				// An entry is removed when it starts after the animation ends or ends before 0.
				// Example: with a 10 s animation, an entry at 12 s is removed while one at 9 s
				// lasting 5 s stays.
				if (entry.getStartTime() > duration || entry.getStartTime() + entry.getDuration() < 0) { 
					try {
						RemoveAction rm = new RemoveAction(docEditor, new DocumentNode [] { entry });
						rm.setTransparent(true);
						actionManager.perform(rm);
						while (rm.getState() != com.t4l.action.Action.STATE_FINISHED) {
							try {
								Thread.sleep(40);
							} catch (Exception sleepEx) {
								Thread.yield();
							}
						}
					} catch (LockedException lockedEx) {
						System.err.println("The following error occurred while trying to remove an audio entry from an audio track:");
						ErrorManager.println(lockedEx);
					}
				}
			}
		} else {
			// Any other node, such as the document root, visualRoot or a group, is searched
			// recursively.
			for (int i = 0; i < n.getChildCount(); i++) {
				DocumentNode child = n.getChildAt(i);
				trimNode(child, p);
			}
		}
	}

    WindowListener soundWindowListener = new WindowAdapter() {
        // When the window loses activation, any text box being edited on the shown canvas stops
        // editing.
        public void windowDeactivated(WindowEvent e) {
            deselectText.run();
        }
    };
    // holds the edit and camera mode controls
    JPanel previewControls2 = new JPanel(controlsLayout);

    private Runnable blockRegRunnable = new Runnable() {
        // Scheduled by the constructor right after block(). Once the registration check reports
        // done, it removes itself from the schedule and unblocks the window.
        public void run() {
            if (Frames.checkedRegistration()) {
                ActionManager.stopRunnable(blockRegRunnable);
                unBlock();
            }
        }
    };

    /**
     * Builds the window in a fixed order: the document model (init), then the timeline, frame
     * tree, capture panel, inspector and storyboard that read it, then the layout, menus and
     * listeners, and finally blocks the window until registration is checked.
     */
    public FRWindow() {
        super("Frames");
        LibraryUtils.initialize(this, FRRegistrar.global.getCode());
        library = new FRLibraryPanel(this);
        // The close button does nothing by itself; closing is left to application code such as
        // close(), which can ask about unsaved changes first.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setIconImage();

        // init() sets up the data structures and members used below
        init();

        // Built after init because it needs the animation's list model view, the selection model,
        // the editor and the action manager; it is then set to inverted display.
        timeline = new FRTimeline(this, animation.getListModelView(), 0, 24,
                selectionModel, docEditor, actionManager);
        timeline.setInverted(true);

        // A failure building the frame tree is printed and construction continues.
        try {
            frameTree = new FRFrameTree(this);
        }
        catch (Throwable e) {
            System.out.println(e);
            e.printStackTrace();
        }

        // The camera mirror preference gets a stored default of false the first time any window
        // starts.
        if( ! PreferenceManager.roaming.containsKey("dvcamera.mirror")){
        	PreferenceManager.roaming.setBoolean("dvcamera.mirror", false);
        }
        
    	getDefaultDimension();
        // The capture panel's own doSnapshot is overridden to do nothing; snapshots come from
        // snapshotButton's listener, which reads getCaptureImage.
        capturePanel = new DVCapturePanel(this, new Dimension(324, 240), false, false) {
            public void doSnapshot() {}
        };
        capturePanel.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				// A mode change whose new value is capture_panel shows the preview card and
				// enables the snapshot button; any other value shows the capture card with
				// snapshots disabled.
				if(evt.getPropertyName() != null && evt.getPropertyName().equals("mode change")){
					if(evt.getNewValue() == "capture_panel"){
						cardLayout.show(cardPanel, "vcp");
						snapshotButton.setEnabled(true);
					}
					else {
						cardLayout.show(cardPanel, "capture");
						snapshotButton.setEnabled(false);
					}
				}
			}
        });
        cardPanel.add(capturePanel, "capture");

        // Registers this window's single document editor with its document manager.
        docManager.addDocumentEditor(docEditor);
        selectionModel.addChangeListener(selectionModelListener);

        // The inspector must exist before buildDurationEditorPanel runs below, since that panel
        // comes from the inspector's duration editor.
        inspector = new FRInspector(this);
        storyboard = new FRStoryboard(this);

        vcp.addPropertyChangeListener(vcpListener);

        // The content pane is a grid: the toolbar across row 0, the left tabs spanning two rows in
        // column 0, the preview cards above the preview controls in column 1, the right tabs
        // spanning two rows in column 2, and the timeline panel across row 4.
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // The add-frame tools below the frame list
        LocalizedToolbarButton addBlankFrameButton = new LocalizedToolbarButton(
                actions.addFrameBlank,
                3, false, false, false,
                Strings.getDefaultStrings(), "Frames.addFrameBlank");
        LocalizedToolbarButton addFrameFromFileButton = new LocalizedToolbarButton(
                actions.addFrameFile,
                3, false, false, false,
                Strings.getDefaultStrings(), "Frames.addFrameFile");
        LocalizedToolbarButton addFrameFromFolderButton = new LocalizedToolbarButton(
                actions.addFrameFolder,
                3, false, false, false,
                Strings.getDefaultStrings(), "Frames.addFrameFolder");

        // The three add-frame buttons under the left tabs show icons only.
        addFrameToolbar.add(addBlankFrameButton);
        addFrameToolbar.add(addFrameFromFileButton);
        addFrameToolbar.add(addFrameFromFolderButton);
        addFrameToolbar.setTextVisible(false);
        snapshotButton.setIcon(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonSnapPicture.png"),
                new Insets(0, 1, 0, 0)));
        snapshotButton.setToolTipText(new LocalizedString.Basic("CAPTURE_TIP"));
        snapshotButton.setOpaque(false);
        snapshotButton.setBorderPainted(false);
        
        // Padding around the outer panels shrinks in low-resolution mode, from 5 to 2 pixels above
        // and below and from 10 to 4 pixels at the sides.
        int frameTopPadding = 5;
        int frameBottomPadding = 5;
        int frameLeftPadding = 10;
        int frameRightPadding = 10;
        if (Application.LOW_RESOLUTION_MODE) {
            frameTopPadding = 2;
            frameBottomPadding = 2;
            frameLeftPadding = 4;
            frameRightPadding = 4;
        }
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 10.0;
        c.weighty = 0.0;
        c.anchor= GridBagConstraints.WEST;
        c.insets = new Insets(frameTopPadding, frameLeftPadding,5, frameRightPadding);
        c.gridwidth = GridBagConstraints.REMAINDER;

        // Holds the main toolbar on the left and the screen warning button on the right.
        JPanel toolbarPanel = new JPanel(new GridBagLayout());

        getContentPane().add(toolbarPanel, c);

        c.gridy++;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        
        c.insets = new Insets(0, frameLeftPadding,
                0, frameRightPadding);
        // The frame tree scrolls only vertically.
        frameScrollPane = new JScrollPane(frameTree);
        frameScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Both tab panes use the options tab UI, set before any tabs are added.
        OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(leftTabs);
        OptionsTabbedPaneUI ui2 = new OptionsTabbedPaneUI(rightTabs);
        leftTabs.setUI(ui);
        rightTabs.setUI(ui2);
        leftTabs.add(frameScrollPane, "FrameList");
        
        leftTabs.add(storyboard, "Storyboard");
        // The left tabs and both of their panes are held at exactly 250 by 200 pixels through
        // equal minimum, preferred and maximum sizes.
        int lwidth = 250;
        int lheight = 200;
        frameScrollPane.setMinimumSize(new Dimension(lwidth, lheight));
        storyboard.setMinimumSize(new Dimension(lwidth, lheight));
        leftTabs.setMinimumSize(new Dimension(lwidth, lheight));
        frameScrollPane.setPreferredSize(new Dimension(lwidth, lheight));
        storyboard.setPreferredSize(new Dimension(lwidth, lheight));
        leftTabs.setPreferredSize(new Dimension(lwidth, lheight));
        frameScrollPane.setMaximumSize(new Dimension(lwidth, lheight));
        storyboard.setMaximumSize(new Dimension(lwidth, lheight));
        leftTabs.setMaximumSize(new Dimension(lwidth, lheight));
        JPanel middlePanel = new JPanel(new GridBagLayout());

        // leftPanel spans the preview row and the controls row beneath it.
        c.gridheight = 2;
        JPanel leftPanel = new JPanel(new GridBagLayout());
        getContentPane().add(leftPanel, c);
        c.gridx++;
        c.weightx = 1.0;
        c.gridheight = 1;

        // The preview and empty cards join the capture card added earlier; cardLayout picks among
        // them by name.
        cardPanel.add(vcp, "vcp");
        cardPanel.add(emptyPanel, "empty");

        getContentPane().add(cardPanel, c);
        c.gridy++;
        c.weighty = 0;

        getContentPane().add(middlePanel, c);

        c.gridx++;
        c.weightx = 0.0;
        c.gridy--;
        c.gridheight = 2;
        c.fill = GridBagConstraints.BOTH;
  
        c.insets = new Insets(0, frameLeftPadding,
                0, frameRightPadding);

        // The inspector fills the panel with the duration editor strip pinned at its bottom; the
        // whole panel becomes the Options tab.
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BorderLayout(0, 4));
        optionsPanel.add(inspector, BorderLayout.CENTER);
        JPanel durationPanel = buildDurationEditorPanel();
        optionsPanel.add(durationPanel, BorderLayout.SOUTH);

        
        getContentPane().add(rightTabs, c);
        JPanel ppp = new JPanel();
        ppp.add(new JLabel("hello"));
        ppp.setBorder(new RoundedBorder());

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(new JPanel(), c);

        c.gridy += 2;
        // The timeline panel on row 4 spans the full width.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.weighty = 0.0;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, frameLeftPadding,
                frameBottomPadding, frameRightPadding);
        c.gridheight = 1;
        // Holds the zoom buttons in column 0 and the timeline in column 1.
        JPanel timelinePanel = new JPanel(new GridBagLayout());
        getContentPane().add(timelinePanel, c);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        leftPanel.add(leftTabs, c);

        // Strip under the left tabs with the add-frame toolbar on the left, which is left out in
        // low-resolution mode, and the onion skin checkbox on the right.
        StubPanel stubPanel = new StubPanel(new GridBagLayout());
        c.gridy++;
        c.weighty = 0.0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        leftPanel.add(stubPanel, c);

        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 4, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        if (!Application.LOW_RESOLUTION_MODE) {
            stubPanel.add(addFrameToolbar, c);
        }
        
        c.gridx = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 0, 2, 8);
        stubPanel.add(onionSkin, c);

        // initializeShapes builds Swing popups and uses vcp, so it is run on the event thread; a
        // failure is logged and construction continues.
        try {
            MiscAWT.runInEventDispatchThread(true,
                    new Runnable() {
                        public void run() {
                            initializeShapes();
                        }
                    });
        }
        catch (Exception e) {
            ErrorManager.println(e);
        }

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 1;
        c.gridheight = 1;
        middlePanel.add(previewControls, c);

        
        // OverlayLayout stacks both control panels in one area; both are made non-opaque below so
        // the one beneath shows through.
        previewControls.setLayout(new OverlayLayout(previewControls));
        
        previewControls.add(previewControls1);
        previewControls.add(previewControls2);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 0, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        
        // A fixed toolbar holding the edit and camera mode toggles.
        JToolBar modeToolbar = new JToolBar();
        modeToolbar.setFloatable(false);
        modeToolbar.add(editButton);
        modeToolbar.add(cameraButton);
        editButton.setToolTipText(new LocalizedString.Basic("EDIT_MODE_TIP"));
        cameraButton.setToolTipText(new LocalizedString.Basic("CAMERA_MODE_TIP"));
        previewControls1.add(modeToolbar, c);

        // In low-resolution mode a filler pushes the duration label to the bottom and the size
        // label is left out.
        if (Application.LOW_RESOLUTION_MODE) {
            c.gridy++;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.VERTICAL;
            previewControls1.add(new JPanel(), c);
            c.gridy++;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;
            previewControls1.add(durationLabel, c);
        }
        else {
            c.gridy++;
            previewControls1.add(durationLabel, c);
            c.gridy++;
            previewControls1.add(sizeLabel, c);
        }
        // Both labels use an 11 point font derived from the size label's font.
        sizeLabel.setFont(sizeLabel.getFont().deriveFont(11f));
        durationLabel.setFont(sizeLabel.getFont());
        
        c.anchor = GridBagConstraints.SOUTHWEST;
        previewControls.setOpaque(false);
        previewControls1.setOpaque(false);
        previewControls2.setOpaque(false);
        previewControls2.add(editModeControls, "edit");
        previewControls2.add(cameraModeControls, "camera"); 
        
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 0, 0, 0);
        c.anchor = GridBagConstraints.NORTH;
        c.anchor = GridBagConstraints.NORTH;
        // The playback controller sits at the top of the edit card, with the background job
        // indicator below it.
        controller = new FRController(this);
        // The controller is usable only while no thumbnail of this window waits to be rendered.
        JobManager.background.addChangeListener(renderFinishedListener);
        editModeControls.add(controller, c);
        
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        jobMangerMonitor = new JobManagerLabeledIdler(
                JobManager.background);
        editModeControls.add(jobMangerMonitor, c); 
        
        c.gridy++;
        c.anchor = GridBagConstraints.SOUTHEAST;
        
        c.gridy++;
        c.gridx = 0; 
        c.gridy = 0;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        
        c.gridx = 0;
        c.gridy = 0;

        // The zoom buttons are pushed down by the timeline's thumb height plus its top inset plus
        // 5 pixels, which places them below the thumb row.
        BasicTimelineUI tui = timeline.getUI();
        
        int trackOffset =
            tui.getThumbHeight() + timeline.getInsets().top + 5;
        
        c.insets = new Insets(trackOffset, 0, 0, 5);
        c.weightx = 0.0;
        c.weighty = 0.0;
        timelinePanel.add(zoomInTimeline, c);
        c.gridy++;
        c.insets = new Insets(0, 0, 0, 5);
        timelinePanel.add(zoomOutTimeline, c);
        c.gridy++;
        c.weighty = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        timelinePanel.add(new JPanel(), c);
        
        c.gridx++;
        c.gridy = 0;
        c.weightx = 1.0;
        // The timeline spans every row of its column.
        c.gridheight = GridBagConstraints.REMAINDER;
        timelinePanel.add(timeline, c);
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(5, 0, 0, 0);
        // The camera card holds the round snapshot button above its own background job indicator.
        cameraModeControls.add(snapshotButton, c);
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        cameraModeControls.add(new JobManagerLabeledIdler(
                JobManager.background), c);

        // Both zoom buttons share one listener, which also keeps their enabled states matching the
        // zoom bounds.
        zoomInTimeline.addActionListener(addTimelineZoomActionListener);
        zoomOutTimeline.addActionListener(addTimelineZoomActionListener);
        zoomOutTimeline.setEnabled(false);
        timeline.addKeyListener(timelineKeyListener);
        timeline.addPropertyChangeListener(timelineListener);

        // Tab 0 is Options and tab 1 is Library; code elsewhere selects them by these indexes. The
        // tab pane may grow from 300 to 900 pixels high while its width stays 250.
        rightTabs.add(optionsPanel, "Options");
        rightTabs.add(library, "Library");
        Dimension d2 = new Dimension(250, 300);
        rightTabs.setPreferredSize(d2);
        rightTabs.setMinimumSize(d2);
        d2.height = 900;
        rightTabs.setMaximumSize(d2);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.WEST;
        
        toolbarPanel.add(toolbar, c);
        c.gridx++;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.NORTHEAST;
        // Visible only when the startup check flagged the screen size; clicking it repeats the
        // minimum-requirements check against 1024 by 768.
        JButton warningButton = new JButton(new ImageIcon(
                Tech4Learning.class.getResource("resources/warning.gif")));
        warningButton.setUI(new EmptyButtonUI(true));
        warningButton.setVisible(Frames.screenSizeWrong);
        warningButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Frames.checkMinimumRequirements(FRWindow.this,
                        new Dimension(1024, 768), "Frames", false, false, false);
            }
        });
        
        
        toolbarPanel.add(warningButton, c);
        
        // Sizes the window from the preferred sizes set above.
        pack();
        addWindowListener(soundWindowListener);
        cameraButton.addChangeListener(modeListener);
        editButton.addChangeListener(modeListener);
        snapshotButton.setUI(new CircleButtonUI(37f));
        
        // The ButtonGroup makes the two mode toggles mutually exclusive, and edit mode starts
        // selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(cameraButton);
        bg.add(editButton);
        editButton.setSelected(true);
       
        cameraButton.setUI(new RoundedBorderUI());
        editButton.setUI(new RoundedBorderUI());
        
        // Padding around the mode buttons
        cameraButton.setBorder(new EmptyBorder(3,4,3,4));
        
        editButton.setBorder(new EmptyBorder(3,4,3,4));
        cameraButton.setOpaque(false);
        
        editButton.setOpaque(false);
        
        // Hide the border and the background
        cameraButton.setBorderPainted(false);
        editButton.setBorderPainted(false);
        cameraButton.setContentAreaFilled(false);
        editButton.setContentAreaFilled(false);
        
        snapshotButton.addActionListener(
        		new ActionListener(){
        			// Takes the current camera image and adds it as a new frame named from a
        			// per-document counter stored on visualRoot. With no counter the name uses 1
        			// and 2 is stored for the next snapshot.
        			public void actionPerformed(ActionEvent e) {
                        Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800,600));
                        int w = visualRoot.getWidth();
                        int h = visualRoot.getHeight();
                        if(w <= 0) w = d.width;
                        if(h <= 0) h = d.height;
                        Dimension cd = new Dimension(w, h);
                        
                        BufferedImage bi = capturePanel.getCaptureImage(false);
                          
                        // Get the counter
                        Number n = (Number)visualRoot.getValue("snapshotCounter");
                        
                        if(n == null) n = new Integer(1);                        
                        int c = n.intValue();
                        String name = Strings.Get("SnapshotFrameName", c++);
                        
                        // increment it
                        visualRoot.setValue("snapshotCounter", new Integer(c));
                        // add the frame
                        addFrame(bi, name, true, true);
        			}
        		});
        // The last chosen left tab is restored from the roaming preference and stored again on
        // every change, which also refreshes the controls.
        int p = PreferenceManager.roaming.getInt("frame.storyboard.tab", 0);
        leftTabs.setSelectedIndex(p);
        leftTabs.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                int p = leftTabs.getSelectedIndex();
                PreferenceManager.roaming.setInt("frame.storyboard.tab", p);
                updateControls();
            }
        });
        // A double click on the canvas or timeline brings the Options tab forward.
        MouseListener doubleClickListener = new MouseAdapter(){
        	public void mouseClicked(MouseEvent e){
        		if(e.getClickCount() == 2){
        			rightTabs.setSelectedIndex(0);
        		}
        	}
        };      
        vcp.getContentPanel().addMouseListener(doubleClickListener);
        timeline.addMouseListener(doubleClickListener);
        rightTabs.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent event) {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                
                if(vcp == null) return;
                
                // Opening the Library tab while a drawing mode is active leaves that mode and
                // clears the selection.
                if (rightTabs.getSelectedIndex() == 1) {
                	int mode = vcp.getMode();
                	if(mode != VisualCanvasPanel.NO_MODE){
                		vcp.setMode(VisualCanvasPanel.NO_MODE);
                		getSelectionModel().setSelection(new DocumentNode[0]);
                		if(rightTabs.getSelectedIndex() != 1){
                			rightTabs.setSelectedIndex(1);
                		}
                	}
                }                
            }
        });
        // updateControls only takes effect from here on, because it returns early until
        // initializeMenuBar has created editMenu.
        preferencesPrepare();
        initializeMenuBar();
        this.getActionManager().addActionListener(actionManagerListener);
        updateControls();
        // Block the window until the registration has been checked
        block();
        ActionManager.scheduleTimedRunnable(blockRegRunnable, 50);
        // Focusing the storyboard or the frame tree ends any text box editing on the canvas.
        FocusListener textFocusListener = new FocusListener(){
			public void focusGained(FocusEvent e) {
				deselectText.run();
			}
			public void focusLost(FocusEvent e) {
			}
        };
        storyboard.addFocusListener(textFocusListener);
        frameTree.addFocusListener(textFocusListener);
        leftTabs.setToolTipTextAt(0, Strings.Get("FrameList_tip"));
        leftTabs.setToolTipTextAt(1, Strings.Get("Storyboard_tip"));
        rightTabs.setToolTipTextAt(0, Strings.Get("Options_tip"));
        rightTabs.setToolTipTextAt(1, Strings.Get("Library_tip"));
        // Gaining and losing focus both record the component and the time, so selectAll can tell
        // which of storyboard list, frame tree, timeline or canvas was used last even after focus
        // moved to a menu.
        FocusListener focusListener = new FocusListener(){
			public void focusLost(FocusEvent e) {
				Object src = e.getSource();
				lastMainComponentWithFocus = src;
				lastMainComponentFocusTime = System.currentTimeMillis();
			}
			public void focusGained(FocusEvent e) {
				focusLost(e);
			}
        };
    	storyboard.list.addFocusListener(focusListener);

    	frameTree.addFocusListener(focusListener);
    	timeline.addFocusListener(focusListener);
    	vcp.getContentPanel().addFocusListener(focusListener);
        // Playback is stopped before any action is performed.
        actionManager.addPreActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent event){
    			com.t4l.action.Action action = (com.t4l.action.Action)event.getSource();
    			stopPlayback();
    		}
    	});
        
        controller.addPlaybackActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				// On play the timeline's play repaint starts on the event queue; every playback
				// event also refreshes the inspector.
				if("play".equals(e.getActionCommand())){
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
				    		timeline.startPlayRepaint();
						}
					});
				}
		        inspector.updateSheet();
			}
        });
        // Applies recorded stroke and fill to newly added objects and repaints after undone adds.
        actionManager.addActionListener(new AddActionListener(this));
    }

    /**
     * Listens to the action manager: adds of type 0 get the recorded stroke and fill through
     * assignRecordedAttributes, and an undone add repaints the canvas content.
     */
    class AddActionListener implements ActionListener {

        ApplicationFrame frame;

        public AddActionListener(ApplicationFrame frame) {
        	this.frame = frame;
        }

        public void actionPerformed(ActionEvent e) {
        	Object src = e.getSource();
        	if (src instanceof AddAction) {
        		AddAction action = (AddAction) src;
        		// Only adds of type 0 receive recorded attributes; each changed object is passed
        		// in turn.
        		if (action.getType() == 0) {
        			Object[] obj = action.getChangedObjects();
        			for (int i = 0; i < obj.length; i++) {
        				assignRecordedAttributes(obj[i]);
        			}
                    // The inspector is not refreshed in freehand mode, so it is left as it is
                    // while strokes are drawn.
                    if (getVisualCanvasPanel().getMode() !=
                            VisualCanvasPanel.FREEHAND_MODE) {
                        inspector.updateSheet();
                    }
        		}
                // For an undone action, the canvas content is repainted when a panel exists.
                if (action.getState() == com.t4l.action.Action.STATE_UNDONE) {
                	 VisualCanvasPanel vcp = getVisualCanvasPanel();
             		if(vcp != null)
             			vcp.getContentPanel().repaint();
                }
        	}
        }
    }
    
    long lastMainComponentFocusTime = 0;
    /**
     * Listener added to the main preview panel. Updates the controls
     * when its "VisualCanvas Property" changes.
     */
    PropertyChangeListener vcpListener = new PropertyChangeListener() {

        // Any change of the preview's VisualCanvas Property refreshes the controls.
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("VisualCanvas Property")) {
                updateControls();
            }
        }
    };
   
   LocalizedMenuItem
      newItem,
      openItem,
      closeItem,
      revertItem,
      saveItem,
      saveAsItem,
      printItem,
      printStoryboardItem,
      makeItem,
      batchItem,
      chromaItem,
      
      collapseItem,
      expandItem;

   public LocalizedCheckBoxMenuItem
      showRulersItem,
      showGuidesItem;

   LocalizedCheckBoxMenuItem
      snapGuidesItem;

   LocalizedMenuItem
      cropToGuidesItem; 

   LocalizedMenuItem
      undoItem,
      redoItem;

   public LocalizedMenuItem
      cutItem,
      copyItem,
      pasteItem,
      selectAllItem,
      selectSimilarItem,
      deleteItem,
      duplicateItem;

   public LocalizedCheckBoxMenuItem nodeHandlesItem;

   private JPanel buildDurationEditorPanel()
   {
      // Wraps the inspector's canvas duration editor panel in a rounded, darker-backed frame for
      // the bottom of the Options tab; the inspector must already exist.
      FRCanvasDurationEditor durationEditor = inspector.getCanvasDurationEditor();
      JPanel durationPanel = new JPanel();
      durationPanel.setLayout(new GridLayout(1, 1));
      durationPanel.setBorder(new RoundedBorder(MiscAWT.getDarkenedBackgroundColor(), 1));
      durationPanel.add(durationEditor.getStaticPanel());
      MiscAWT.tintPanel(durationEditor.getStaticPanel(), MiscAWT.getDarkenedBackgroundColor());
      durationEditor.getStaticPanel().setBackground(MiscAWT.getDarkenedBackgroundColor());
      // the frame is chosen before the panel exists, so it shows that frame's duration now
      durationEditor.updateComponents();
      return durationPanel;
   }

   private void doPrint()
   {
      // Prints only the canvas currently shown. Print preferences are reset before the page dialog
      // opens in page-scale mode, and failures are only printed.
      try
      {
         Paintable r[] = { getCanvas() };
         Print.resetPrefs();
         PrintPageDialog ppd = new PrintPageDialog(this, r, PrintPageDialog.Mode.PAGE_SCALE);
         ppd.setVisible(true);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   /**
    * Class object for the canvas type, resolved through class$ on first use and cached.
    */
   static Class class$com$t4l$visual$VisualCanvas;

   
   private void doPrintStoryboard()
   {
      // Counts the storyboard nodes that hold a canvas, then collects them in a second pass into
      // an array of exactly that size. Both passes use the same test, so the count and the fill
      // agree.
      try
      {
         // first count the storyboard nodes that contain a canvas, then collect them
         DocumentNode dn[] = storyboard.getDocumentNodeList();
         int ctr = 0;
         for(int i = 0; i < dn.length; i++)
         {
            DocumentNode node = dn[i];
            DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass
               (node, class$com$t4l$visual$VisualCanvas == null ? (class$com$t4l$visual$VisualCanvas = class$("com.t4l.visual.VisualCanvas")) : class$com$t4l$visual$VisualCanvas, false);
            if (aCanvas != null)
               ctr++;
         }
         Paintable r[] = new Paintable[ctr];
         ctr = 0;
         for(int i = 0; i < dn.length; i++)
         {
            DocumentNode node = dn[i];
            DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass
               (node, class$com$t4l$visual$VisualCanvas == null ? (class$com$t4l$visual$VisualCanvas = class$("com.t4l.visual.VisualCanvas")) : class$com$t4l$visual$VisualCanvas, false);
            if (aCanvas != null)
               r[ctr++] = (Paintable)node;
         }
         // Both page format mode preferences are set to the same fixed value before the dialog
         // opens in mode NONE.
         Print.resetPrefs();
         PreferenceManager.roaming.setInt("print.pageformat.mode", 7);
         PreferenceManager.roaming.setInt("print.pageformat.mode.dialog", 7);
         PrintPageDialog ppd = new PrintPageDialog(this, r, PrintPageDialog.Mode.NONE);
         ppd.setVisible(true);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   protected void initializeMenuBar()
   {
      // Builds the File, Edit, View, Frame, Options, Window and Help menus from the shared
      // FRActions, wires the view toggles to viewMenuListener and restores the handle settings. It
      // needs vcp, library and the toolbar, and its creation of editMenu lets updateControls
      // proceed.
      JMenuItem i;

      editMenu =  new LocalizedMenu("EditMenuName");
      frameMenu = new LocalizedMenu("FrameMenuName");
      
      // Frame menu entries come from the same action objects as the toolbar, so enabling an action
      // in one place matches the other.
      frameMenu.add(actions.makeMenuItem(actions.addFrameBlank, false));
      frameMenu.add(actions.makeMenuItem(actions.addFrameFile, true));
      frameMenu.add(actions.makeMenuItem(actions.addFrameFolder, true));
      frameMenu.addSeparator();
      frameMenu.add(actions.makeMenuItem(actions.addImage, true));
      frameMenu.add(actions.makeMenuItem(actions.addAudioFile, true));
      frameMenu.add(actions.makeMenuItem(actions.addText, false));
      frameMenu.addSeparator();
      frameMenu.add(actions.makeMenuItem(actions.stepNext, false));
      frameMenu.add(actions.makeMenuItem(actions.stepPrev, false));
      
      newItem = actions.makeMenuItem(actions.newAnimation, false);
      openItem = actions.makeMenuItem(actions.openAnimation, true);
      revertItem = actions.makeMenuItem(actions.revertAnimation, true);
      saveItem = actions.makeMenuItem(actions.saveAnimation, false);
      closeItem = actions.makeMenuItem(actions.closeAnimation, false);
      saveAsItem = actions.makeMenuItem(actions.saveAnimationAs, true);
      makeItem = actions.makeMenuItem(actions.makeAnimation, true);
      batchItem = actions.makeMenuItem(actions.openBatchConverter, true);
      chromaItem = actions.makeMenuItem(actions.doChromakeying, true);
      cropToGuidesItem = actions.makeMenuItem(actions.cropToGuides, false);
      
      // The recent documents menu borrows the close item's icon.
      recentDocMenu = new RecentDocumentMenu(this, this, 10);
      recentDocMenu.setIcon(closeItem.getIcon());
      
      printItem = actions.makeMenuItem(actions.printMenu, true);
      printStoryboardItem = actions.makeMenuItem(actions.printStoryboardMenu, true);
      collapseItem = actions.makeMenuItem(actions.collapse, false);
      expandItem = actions.makeMenuItem(actions.expand, false);
      showRulersItem = new LocalizedCheckBoxMenuItem("Frames.showRulers");
      showGuidesItem = new LocalizedCheckBoxMenuItem("Frames.showGuides");
      snapGuidesItem = new LocalizedCheckBoxMenuItem("Frames.snapGuides");
      lockGuidesItem = new LocalizedCheckBoxMenuItem("Frames.lockGuides");
      clearGuidesItem= new LocalizedMenuItem("Frames.clearGuides");
      
      nodeHandlesItem = new LocalizedCheckBoxMenuItem("Frames.nodeHandles");
      fillHandlesItem = new LocalizedCheckBoxMenuItem("Frames.fillHandles");

      // The crop-to-guides item borrows the clear-guides item's icon.
      cropToGuidesItem.setIcon(clearGuidesItem.getIcon());

      zoomMenu.add(zoomItem_25);
      zoomMenu.add(zoomItem_50);
      zoomMenu.add(zoomItem_100);
      zoomMenu.add(zoomItem_200);
      zoomMenu.add(zoomItem_500);
      zoomMenu.add(zoomItem_1000);
      zoomMenu.addSeparator();
      zoomMenu.add(zoomItem_TOFIT);

      // Zoom items send action events and the toggles below send item events, both to
      // viewMenuListener; clear guides goes to actionListener.
      zoomItem_25.addActionListener(viewMenuListener);
      zoomItem_50.addActionListener(viewMenuListener);
      zoomItem_100.addActionListener(viewMenuListener);
      zoomItem_200.addActionListener(viewMenuListener);
      zoomItem_500.addActionListener(viewMenuListener);
      zoomItem_1000.addActionListener(viewMenuListener);
      zoomItem_TOFIT.addActionListener(viewMenuListener);
      
      showRulersItem.addItemListener(viewMenuListener);
      showGuidesItem.addItemListener(viewMenuListener);
      snapGuidesItem.addItemListener(viewMenuListener);
      lockGuidesItem.addItemListener(viewMenuListener);
      clearGuidesItem.addActionListener(actionListener);
      nodeHandlesItem.addItemListener(viewMenuListener);
      fillHandlesItem.addItemListener(viewMenuListener);
      
      // Both kinds of handle are hidden until the stored preferences are applied at the end of
      // this method.
      vcp.setShowNodeHandles(false);
      vcp.setShowPaintHandles(false);
      
      fileMenu.add(newItem);
      fileMenu.add(openItem);
      fileMenu.add(recentDocMenu);
      fileMenu.add(revertItem);
      fileMenu.add(closeItem);

      fileMenu.addSeparator();
      fileMenu.add(saveItem);
      fileMenu.add(saveAsItem);

      fileMenu.addSeparator();
      fileMenu.add(printItem);
      fileMenu.add(printStoryboardItem);

      fileMenu.addSeparator();
      fileMenu.add(makeItem);
      fileMenu.add(batchItem);

      // When ExitManager supplies no action, no exit item is added.
      Action exitAction = ExitManager.addExitHandler();
      if(exitAction != null)
      {
         fileMenu.addSeparator();
         LocalizedMenuItem exitItem = new LocalizedMenuItem(exitAction, Strings.getDefaultStrings(), "exit");
         exitItem.setIcon(closeItem.getIcon());
         fileMenu.add(exitItem);
      }

      viewMenu.add(zoomMenu);
      viewMenu.addSeparator();
      viewMenu.add(showRulersItem);
      viewMenu.addSeparator();
      viewMenu.add(showGuidesItem);
      viewMenu.add(snapGuidesItem);
      viewMenu.add(lockGuidesItem);
      viewMenu.add(clearGuidesItem);
      viewMenu.addSeparator();
      viewMenu.add(cropToGuidesItem);
      
      viewMenu.addSeparator();
      viewMenu.add(nodeHandlesItem);
      viewMenu.add(fillHandlesItem);
      
      viewMenu.addSeparator();
      viewMenu.add(collapseItem);
      viewMenu.add(expandItem);
      expandItem.setIcon(fillHandlesItem.getIcon());
      collapseItem.setIcon(fillHandlesItem.getIcon());
      
      // The library adds its own view controls to the View menu.
      library.addViewControls(viewMenu, true);
      
      undoItem = actions.makeMenuItem(actions.undo, false);
      redoItem = actions.makeMenuItem(actions.redo, false);
      copyItem= actions.makeMenuItem(actions.copy, false);
      cutItem = actions.makeMenuItem(actions.cut, false);
      pasteItem = actions.makeMenuItem(actions.paste, false);
      deleteItem = actions.makeMenuItem(actions.delete, false);
      duplicateItem = actions.makeMenuItem(actions.duplicate, false);
      selectAllItem = actions.makeMenuItem(actions.selectAll, false);
      selectSimilarItem = actions.makeMenuItem(actions.selectSimilar, false);
      unselectItem = actions.makeMenuItem(actions.unselect, false);

      editMenu.add(undoItem);
      editMenu.add(redoItem);

      editMenu.addSeparator();
      editMenu.add(cutItem);
      editMenu.add(copyItem);
      editMenu.add(pasteItem);
      editMenu.addSeparator();
      editMenu.add(deleteItem);
      editMenu.add(duplicateItem);
      editMenu.add(selectAllItem);
      editMenu.add(selectSimilarItem);
      editMenu.add(unselectItem);
      editMenu.addSeparator();
      editMenu.add(chromaItem);

      // When PreferenceManager supplies a preferences action, it is added below the chroma key
      // item.
      Action prefAction = PreferenceManager.addPreferenceHandler(this);
      if(prefAction != null)
      {
         editMenu.addSeparator();
         i = actions.makeMenuItem(prefAction, true);
         editMenu.add(i);
      }

      ResourceMenuItem r = null;
      // The help item opens a different resource path on Windows.
      if (OSTricks.usingWindows)
         r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPathWindows");
      else
         r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPath");
      helpMenu.add(r);
      r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHomePage", "FRWindow.menuHomePageURL");
      helpMenu.add(r);
      
      // The update check is given the application's major version and full version.
      r = createCheckForUpdatesMenuItem
      	("FR", (int)Frames.getApplicationMajorVersion(), Frames.getApplicationVersion());
      helpMenu.add(r);

      helpMenu.addSeparator();

      FRRegistrar.global.getCode();
      LocalizedString aboutText = new LocalizedString.Complex()
      	.append(new LocalizedString.Basic(Strings.getDefaultStrings(), "AboutLine1",
      		new String[] { Float.toString(Frames.getApplicationVersion()), BuildInfo.buildNumber }))
      	.append("\n").append(Strings.getDefaultStrings(), "AboutLine2");
      LocalizedMenuItem aboutItem
      	= AboutDialogManager.createAboutMenuItem(this, (class$com$t4l$Tech4Learning == null ? (class$com$t4l$Tech4Learning = class$("com.t4l.Tech4Learning")) : class$com$t4l$Tech4Learning).getResource("frames/resources/fr_about.png"), FRRegistrar.global, Strings.getDefaultStrings(),
      		"AboutFRMenuItem", "AboutFRDialogTitle", aboutText);
      if (aboutItem != null)
      {
      	helpMenu.add(aboutItem);
      	helpMenu.addSeparator();
      }
      r = new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success", "Recipes4SuccessURL", false);
      helpMenu.add(r);

      // Frame menu items are shown without icons.
      for (int a = 0; a < frameMenu.getItemCount(); a++)
      {
         if (frameMenu.getItem(a) != null)
         {
            i = frameMenu.getItem(a);
            i.setIcon(null);
         }
      }
      
      // On Windows a 6 pixel strut separates each menu.
      mb.add(fileMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(editMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(viewMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(frameMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(optionsMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(WindowMenu.createJMenu(this));
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(helpMenu);

      setJMenuBar(mb);

      // Node and fill handle visibility default to true; viewMenuListener stores them when
      // toggled.
      nodeHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("node.handles", true));
      fillHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("fill.handles", true));
      vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
      vcp.setShowPaintHandles(fillHandlesItem.isSelected());
      
      // The debug menu attaches itself to the menu bar.
      new DebugMenu(mb);
   }

   public static String toString(TreePath p)
   {
      // Describes each path component as its class name and node name; every component must be a
      // DocumentNode or the cast throws.
      Vector v = new Vector();
      for(int a = 0; a < p.getPathCount(); a++)
      {
         Object obj = p.getPathComponent(a);
         v.add(obj.getClass().getName() + " " + ((DocumentNode)obj).getName());
      }
      return v.toString();
   }

   public boolean isResolvingFiles()
   {
      return false;
   }

   public void ungroup()
   {
      // Takes the last selected canvas group, moves its children to the group's position and
      // removes the group. With no group selected it throws a NullPointerException carrying the
      // localized message.
      Object obj[] = selectionModel.getSelection();
      VisualCanvasGroup vcg = null;
      for(int a = 0; a < obj.length; a++)
         if (obj[a] instanceof VisualCanvasGroup)
            vcg = (VisualCanvasGroup)obj[a];

      if (vcg == null)
         throw new NullPointerException(Strings.Get("UngroupError1"));

      TreePosition tp = TreePosition.forNode(vcg);

      DocumentNode n[] = vcg.getChildArray();

      try
      {
         // The children are reordered first; the removal is made transparent only when there were
         // children, so the reorder and the removal undo together.
         if (n.length > 0)
            docEditor.getActionManager().perform
            (new ReorderAction(docEditor,
                               n, tp, frameTree));

         RemoveAction a = new RemoveAction(docEditor, new DocumentNode[] { vcg });
         a.setTransparent(n.length > 0);
         docEditor.getActionManager().perform(a);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Class object cached by class$ for resource lookup.
    */
   static Class class$com$t4l$Tech4Learning;

	// -- pop up menu for additional shapes -- //
	VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7,
			35, 35);

	// -- userinterface --
	LocalizedTabbedPane rightTabs = new LocalizedTabbedPane();

	// set once initializeShapes has run in any window
	private static boolean addedGlobalShapes = false;

	public void createNewGroup(boolean fromSelection) {
		// Creates an untitled canvas group and, when fromSelection is true, moves the selected
		// frames and groups into it. It is placed relative to the frame tree's lead selection, or
		// at the start of visualRoot without one.
		DocumentNode[] selected = getSortedSelection();
		selected = DocumentNodeUtils.filterRootObjects(selected);
		int count = 0;
		// Only root-most selected frames and groups take part; selected members inside frames are
		// left out by this pass.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas
					|| selected[i] instanceof VisualCanvasGroup) {
				count++;
			}
		}
		DocumentNode[] canvases = new DocumentNode[count];
		count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas
					|| selected[i] instanceof VisualCanvasGroup) {
				canvases[count++] = selected[i];
			}
		}
		selected = canvases;
		VisualCanvasGroup group = new VisualCanvasGroup(true);
		// The counter is kept on the animation: the first group is named UNTITLED_FIRST_GROUP and
		// stores 1, the next stores 2 and is named with 2, and so on. addGroup uses the same
		// counter.
		Number counter = (Number) animation.getValue("new_group_counter");
		if (counter == null) {
			group.setName(Strings.Get("UNTITLED_FIRST_GROUP"));
			counter = new Integer(1);
		} else {
			counter = new Integer(counter.intValue() + 1);
			group.setName(Strings.Get("UNTITLED_NTH_GROUP", counter.toString()));
		}
		animation.setValue("new_group_counter", counter);
		TreePosition position;
		int index;
		if (frameTree.getLeadSelectionPath() != null) {
			DocumentNode lead = ((DocumentNode.TreeNodeView) frameTree
					.getLeadSelectionPath().getLastPathComponent())
					.getDocumentNode();
			// walk up from the lead node to the nearest selected ancestor, or past the root
			while (lead != null) {
				if (ArrayUtils.contains(selected, lead))
					break;
				lead = lead.getParent();
			}
			// When no ancestor of the lead is selected, the first selected frame or group stands
			// in for it.
			if (lead == null)
				lead = selected[0];
			TreePath path = TreePosition.getPath(lead,
					((DocumentNode.TreeNodeView) frameTree.getRoot())
							.getDocumentNode());
			if (fromSelection) {
				position = TreePosition
						.forNode((DocumentNode) path.getLastPathComponent());
			} else {
				position = TreePosition
						.forSibling((DocumentNode) path.getLastPathComponent());
			}
			// The position climbs the tree until its parent accepts a canvas group as a child.
			while (!TreePosition.canAcceptChild(position.parent, group, false)) {
				position = TreePosition.forSibling(position.parent);
			}
			// The new group goes right after the position's sibling in the parent.
			index = position.parent.getIndex(position.sibling) + 1;
		} else {
			// Without a lead path the group goes first in visualRoot.
			position = TreePosition.forChildIndex(visualRoot, 0);
			index = 0;
		}
		try {
			com.t4l.action.Action action = new AddAction(docEditor,
					position.parent, group, index, false, 0);
			docEditor.getActionManager().perform(action);
			// The chosen nodes are then moved into the group by a reorder that ends with the group
			// selected.
			if (fromSelection) {
				Vector list = new Vector();
				for (int i = 0; i < selected.length; i++) {
					if (selected[i] instanceof VisualCanvas) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualCanvasGroup) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualComponent) {
						list.add(((VisualComponent) selected[i]).getCanvas());
					}
				}
				selected = (DocumentNode[]) list
						.toArray(new DocumentNode[list.size()]);
				position = TreePosition.forNewChild(group);
				action = new ReorderAction(docEditor, selected, position,
						frameTree);
				action.setTransparent(true); // don't undo in two separate steps
				action.setSelectionAfterAction(new DocumentNode[] { group });
				docEditor.getActionManager().perform(action);
			}

		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	
	
	public boolean setCameraMode() {
		// Switches to camera mode: camera controls and capture card shown, camera preview started,
		// inspector and controls refreshed, and the canvas panel put in playback mode. Returns
		// true.
		stopPlayback();
		controlsLayout.show(previewControls2, "camera");

		cardLayout.show(cardPanel, "capture");
		capturePanel.startPreviewing();
		inspector.updateSheet();
		updateControls();
		getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
		return true;
	}

	public void setEditMode() {
		// controls
		controlsLayout.show(previewControls2, "edit");
		cardLayout.show(cardPanel, "vcp");
		capturePanel.stopPreviewing();

		editButton.setSelected(true);
		updateControls();
		getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);

		inspector.updateSheet();
	}


	// send the editor pane to front when we create
	// text or shapes (or other items which are editable)
	public void showEditingPanel() {
		// Brings the Options tab forward when another tab is showing.
		if (rightTabs.getSelectedIndex() != 0) {
			rightTabs.setSelectedIndex(0);
		}
	}

	protected boolean shouldRunGCJob() {
		// No garbage collection job runs while the preview is playing.
		if (controller.isPlaying()) {
			return false;
		} else {
			return super.shouldRunGCJob();
		}
	}

	public com.t4l.action.Action addAudioTrack(double time, AudioTrack track,
			boolean changeSelection) {
		// Re-adds each entry of a track shifted by time, collected into one CombinedAction
		// performed on the event thread. Entries that get no action are dropped, and null is
		// returned when none could be added.
		Vector actions = new Vector();
		for (int i = 0; i < track.getChildCount(); i++) {
			AudioEntry entry = track.getAudioEntry(i);
			com.t4l.action.Action action = addAudioEntry(
					time + entry.getStartTime(), entry);
			if (action != null)
				actions.add(action);
		}
		if (actions.size() < 1)
			return null;
		try {
			final CombinedAction combined = new CombinedAction(actions);

			// With changeSelection false, the current selection is restored after the action.
			if (changeSelection == false)
				combined.setSelectionAfterAction(docEditor.getSelectionModel()
						.getSelection());

			// add audio entry
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					docEditor.getActionManager().perform(combined);
				}
			});
			return combined;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void checkSpaceForNewAudio(boolean isRecording) {

		// Tries each track from last to first at the insertion time, asking for 1 s of room for a
		// recording and 0 for a file. If none fits, an error is shown and UserCancelledException
		// ends the caller's work.
		double currentTime = getAudioInsertionTime();
		double duration = isRecording ? 1 : 0;

		for (int i = animation.getAudioTrackCount() - 1; i >= 0; i--) {
			if (JTimeline.proofInsertion(animation.getAudioTrack(i), null,
					currentTime, duration)) {
				return;
			}
		}

		if (isRecording)
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForRecording"));
		else
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForFile"));

		throw new UserCancelledException();
	}

	// downloads the audio in the background with a progress monitor, then adds it
	public void addAudioFile(final ExtendedURL url, final String name) {
		// The room check runs on the calling thread before the download starts, so a full timeline
		// stops the download from starting.
		checkSpaceForNewAudio(false);

		Thread t = new Thread("Downloading: " + name) {
			public void run() {
				FeedbackMonitor pm = showFeedbackMonitor(name, Strings
						.Get("LibraryDownloadingFileDialogTitle"));

				try {
					File f = MiscIO.downloadURLToTempFile(url
							.getAuthenticatingURL(), pm);
					// The downloaded file is added under the URL's name through the file overload.
					FRWindow.this.addAudioFile(f, url.getName());
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				} finally {
					pm.finish();
				}
			}
		};
		t.start();
	}

	public void addAudioFile(File file, String name) {
		// At least one canvas is required. With a null file a chooser opens, and cancelling it
		// returns without change.
		if (visualRoot.getAllCanvases() == null
				|| visualRoot.getAllCanvases().length == 0)
			throw new NonReportableException(Strings.Get("AudioErrorNoFrames"));

		if (file == null) {
			file = MiscFileDialog.openFileDialog(null, this, AudioUtilities
					.getFilenameFilter(), Strings.Get("AudioFileDialogTitle"));
			if (file == null) {
				return;
			}
		}
		AudioEntry entry;
		// A file that cannot become an AudioEntry is reported as a NonReportableException naming
		// it; failures while adding are only logged.
		try {
			entry = new AudioEntry(file);
			if (name != null) {
				entry.setName(name);
			}
		} catch (Exception ex) {
			ErrorManager.println(ex);
			throw new NonReportableException(Strings.Get("AudioError1", file
					.getName()));
		}

		try {
			addAudioEntry(entry, file);
		} catch (RuntimeException ex) {
			ErrorManager.println(ex);
		}
	}

	public void addAudioEntry(AudioEntry e, File file) {
		// Places the entry at the insertion time and performs its add. A null action makes this
		// throw a RuntimeException, naming the file when one is given.
		final double selectedTime = getAudioInsertionTime();

		final com.t4l.action.Action action = addAudioEntry(selectedTime, e);
		if (action != null) {
			docEditor.getActionManager().perform(action);
		} else {
			if (file == null) {
				throw new RuntimeException(Strings.Get("AudioError2"));
			} else {
				throw new RuntimeException(Strings.Get("AudioError3", file
						.getName()));
			}
		}
	}

	private double getAudioInsertionTime() {
		// at or past the end of the timeline, insert at the start of the
		// last frame instead
		double selectedTime = timeline.getSelectedTime();
		// Example: on a 10 s timeline with the time at 10 and a last frame starting at 8.5 s, the
		// audio goes in at 8.5 s.
		if (selectedTime >= timeline.getDuration()) {

			final VisualCanvas last = visualRoot.getLastCanvas();
			if (last != null) {
				selectedTime = visualRoot.getStartTimeOfCanvas(last);
			}
		}
		return selectedTime;
	}

	protected void pasteAudioEntry(AudioEntry e) {
		// The clipboard entry is cloned, so it stays usable for further pastes.
		final com.t4l.action.Action action = addAudioEntry(
				timeline.getSelectedTime(), (AudioEntry) e.cloneNode());

		if (action != null) {
			docEditor.getActionManager().perform(action);
		}
	}

	private void addAudioEntries(AudioEntry[] entries) {

		// Each duplicated entry goes in at the timeline's selected time and gets its own action.
		for (int i = 0; i < entries.length; i++) {
			com.t4l.action.Action action = addAudioEntry(
					timeline.getSelectedTime(), entries[i]);

			if (action != null) {
				docEditor.getActionManager().perform(action);
			}
		}
	}

	private com.t4l.action.Action addAudioEntry(final double startTime,
			AudioEntry e) {
		com.t4l.action.Action action;
		try {
			// The start is set first, because the room on each track is measured from the entry's
			// own start and duration.
			e.setStartTime(startTime);
			
			int trackToUse = -1;
			double allowedTime = 0.0;
			// The track offering the most room wins, checked from last to first with a strict
			// comparison. Example: tracks offering 3 s and 5 s pick the 5 s one, and two tracks
			// offering 4 s keep the higher index, found first.
			for (int i = animation.getAudioTrackCount() - 1; i >= 0; i--) {
				double openTime = JTimeline.getInsertionLength(animation
						.getAudioTrack(i), e, e.getStartTime(), e.getDuration());
				if (openTime > allowedTime) {
					trackToUse = i;
					allowedTime = openTime;
				}
			}
			// this will clip the audio file to fit
			if (allowedTime > 0 && allowedTime < e.getDuration()) {
				MessageDialog.showWarningDialog(this, Strings
						.Get("AudioError.clippedAudio"));
				e.setDuration(allowedTime);
				e.setLooping(true);
			}

			action = null;
			if (trackToUse != -1)
				action = new AddAction(docEditor,
						animation.getAudioTrack(trackToUse), e, false, 0);
			// With no track offering room: fewer than two tracks means a new track is added
			// transparently and the entry added to it, both performed here with null returned;
			// with two tracks an error is shown.
			if (action == null) {
				if (animation.getAudioTrackCount() < 2) {
					AudioTrack newTrack = new AudioTrack();
					com.t4l.action.Action addTrackAction = new AddAction(
							docEditor, animation, newTrack, false, 0);
					addTrackAction.setTransparent(true);
					docEditor.getActionManager().perform(addTrackAction);
					com.t4l.action.Action addEntryAction = new AddAction(
							docEditor, newTrack, e, false, 0);
					docEditor.getActionManager().perform(addEntryAction);
				} else {
					MessageDialog.showErrorDialog(this, Strings.Get(
							"AudioError3", e.getName()));
				}
			}
			return action;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected void initializeShapes() {
		////////// build ExtraShapes pop up
		extraShapesPopup = new PressupMenu(addShapeButton.getName(),
				addShapeButton, false);
		extraShapesPopup.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		extraShapesPopup.add(extraShapesThumbs, constraints);
		addShapeButton.setPopupMenu(extraShapesPopup);
		// Key forwarding is set up only when the running Java version is 1.5 or later.
		if (SystemConfiguration.getJavaVersion() >= 1.5) {
			extraShapesPopup.addMenuKeyListener(new MenuKeyListener() {

				public void menuKeyPressed(MenuKeyEvent e) {
					KeyListener[] kl = extraShapesThumbs.getKeyListeners();
					for (int i = 0; i < kl.length; i++) {
						kl[i].keyPressed(e);
					}
				}

				public void menuKeyReleased(MenuKeyEvent e) {
					KeyListener[] kl = extraShapesThumbs.getKeyListeners();
					for (int i = 0; i < kl.length; i++) {
						kl[i].keyReleased(e);
					}
				}

				public void menuKeyTyped(MenuKeyEvent e) {
					KeyListener[] kl = extraShapesThumbs.getKeyListeners();
					for (int i = 0; i < kl.length; i++) {
						kl[i].keyTyped(e);
					}
				}
			});
		}
		extraShapesThumbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Choosing a shape leaves camera mode, copies the shape and puts the panel in
				// shape mode with the copy; the current canvas becomes the selection.
				VisualMember member = extraShapesThumbs.getSelectedMember();
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp == null || vcp.getCanvas() == null)
					return;
				if (member != null) {
					if (isCaptureMode())
						setEditMode();
					
					// a copy is named, so the list's shape keeps its name and place
					member = (VisualMember) member.cloneNode();
					member.setName(Strings.Get("COOL_SHAPES_NAME"));
					vcp.setShapeMode((VisualShape) member);
					selectionModel.setSelection(new DocumentNode[] { vcp
							.getCanvas() });
				} else {
					// A click that picks no shape leaves shape mode.
					vcp.setMode(VisualCanvasPanel.NO_MODE);
				}
				extraShapesPopup.setVisible(false);
				updateModeButtons();
			}
		});

		extraShapesThumbs.setDragEnabled(false); // the thumbnails cannot be dragged

		////////// fill ExtraShapes pop up

		if (!addedGlobalShapes) {
			addedGlobalShapes = true;
		}
		// setting the shape updates the addShapeButton icon
		vcp.setShape(CoolShapes.global.getVisualShapes()[0]);
		// The grid shows the shared shape list, whose first entry was also made the panel's
		// current shape just above.
		extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualShapes());
	}

	public Dimension getDefaultDimension() {
		// fall back to the stored preference size
		Dimension pd = PreferenceManager.roaming.getDimension(
				"Frames.frameDimension", new Dimension(800, 600));
		int w = -1;
		int h = -1;
		if (visualRoot != null) {
			w = visualRoot.getWidth();
			h = visualRoot.getHeight();
		}
		if (w <= 0)
			w = pd.width;
		if (h <= 0)
			h = pd.height;
		return new Dimension(w, h);
	}

	public boolean isCaptureMode() {
		// Safe to call before the camera button exists, returning false then.
		if (cameraButton == null)
			return false;
		return cameraButton.isSelected();
	}

	public DVCapturePanel getCapturePanel() {
		return capturePanel;
	}

	private void init() {
		// Returns at once on every call after the first, so getSimpleDocumentManager and the
		// constructor can both call it and end with one model.
		if (docManager != null)
			return;
		docManager = new SimpleDocumentManager(this);
		selectionModel = new FRSelectionModel();
		actionManager = new ActionManager();
		docPrefs = new PreferenceManager("FR Doc Properties",
				new Properties());
		docEditor = new FRDocumentEditor(docManager, selectionModel,
				actionManager, docPrefs, null, null, null);

		vcp = new FRPreview(this, docEditor);
		// Entering a drawing mode brings the Options tab forward; a shape change redraws the
		// add-shape icon from a colorized 26 by 26 copy of the new shape.
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("mode")) {
					if (vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE
							|| vcp.getMode() == VisualCanvasPanel.POLYGON_MODE
							|| vcp.getMode() == VisualCanvasPanel.SHAPE_MODE) {
						showEditingPanel();
					}
				} else if (evt.getPropertyName().equals("shape change")) {
					VisualMember m = vcp.getShape();
					if (m != null) {
						m = (VisualMember) m.cloneNode();
						BufferedImage b = CoolShapes.colorize(m, 26, 26);
						addShapeButton
								.setIcon(new PaddedIcon(new ImageIcon(b), 3));
					}
				}
			}
		});
		// Routes repaints between views: audio entries and tracks repaint the timeline, everything
		// else goes to the preview's Repaintable, and repaintAll does both.
		Repaintable repaintable = new Repaintable() {
			public Rectangle getBounds(Object[] obj) {
				return vcp.getRepaintable().getBounds(obj);
			}

			public void repaint(Object obj) {
				if ((obj instanceof AudioEntry) || (obj instanceof AudioTrack)) {
					timeline.repaint();
				} else {
					vcp.getRepaintable().repaint(obj);
				}
			}

			public void repaint(Object[] obj) {
				// Any audio object in the array repaints the timeline; the whole array is then
				// passed to the preview as well.
				for (int i = 0; i < obj.length; i++) {
					if ((obj[i] instanceof AudioEntry)
							|| (obj[i] instanceof AudioTrack))
						timeline.repaint();
				}
				vcp.getRepaintable().repaint(obj);
			}

			public void repaint(java.awt.Rectangle rect) {
				vcp.getRepaintable().repaint(rect);
			}

			public void repaintAll() {
				vcp.getRepaintable().repaintAll();
				timeline.repaint();
			}
		};

		docEditor.setRepaintable(repaintable);
		docEditor.setVisualCanvasPanel(vcp);
		actionManager.setDocumentEditor(docEditor);
		// visualRoot is the new animation's first child, and one blank frame is added, shown and
		// selected so a new window starts with a frame.
		animation = new VisualTreeAnimation(2);
		visualRoot = (VisualCanvasGroup) animation.getChildAt(0);
		VisualCanvas blankFrame = createBlankFrame();
		visualRoot.add(blankFrame);
		vcp.setCanvas(blankFrame);
		selectionModel.setSingleSelection(blankFrame);

		// The tree model is rooted at visualRoot's tree view, not at the animation.
		treeModel = new DefaultTreeModel(visualRoot.getTreeNodeView());
		docEditor.setDocument(animation.getDocument());
	}

	public boolean supportsTabbedDocuments() {
		return false;
	}

	public void exportAnimation() {
		// Waits for background jobs, builds the export dialog, and when any visible window's
		// document is dirty or unsaved asks whether to save first. On a yes, every dirty document
		// is saved on a save thread before the dialog opens.
		waitForBackgroundJobs();
		final Animation toExport = animation.new ExportableAnimation();
		final JDialog exportDialog = new SimpleAnimationExportDialog(this, toExport);

		// Re-enables the toolbar's make button in finally, whatever happens in the dialog.
		final Runnable exportRunnable = new Runnable() {
			public void run() {
				try {
					exportDialog.setVisible(true);
				} finally {
					toolbar.setEnabled(actions.makeAnimation, true);
				}
			}
		};

		String exportSaveKey = "save.before.export";
		Frame[] frames = WindowManager.getVisibleFrames();
		boolean isDirty = false;
		// Every visible application window counts, not only this one; each window's first document
		// editor is cast to FileDocumentEditor.
		for (int i = 0; i < frames.length; i++) {
			Frame frame = frames[i];
			if (frame instanceof ApplicationFrame) {
				DocumentManager docManager = ((ApplicationFrame)frame).
					getDocumentManager();
				FileDocumentEditor de = (FileDocumentEditor)
					docManager.getDocumentEditor(0);
				File saved = de.getSavedFile();
				if (de.isDirty() || saved == null) {
					isDirty = true;
				}
			}
		}

		if (isDirty) {
			String msg = Strings.Get("SaveBeforeExportMessage");
			String title = Strings.Get("SaveBeforeExportTitle");
			int result = MessageDialog.showDialog(this, title, MessageDialog.QUESTION_ICON,
				msg, null,
				MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS),
				null, null, exportSaveKey, true);
			// A result of 1 starts saving; any other answer exports without saving.
			if (result == 1) {
				Thread thread = new Thread("save") {
					public void run() {
						// The foremost window is remembered before saving and brought back to the
						// front and un-minimized before the export dialog opens.
						Frame front = WindowManager.getForemostFrame();
						Frame[] frames = WindowManager.getVisibleFrames();
						for (int i = 0; i < frames.length; i++) {
							Frame frame = frames[i];
							if (frame instanceof ApplicationFrame) {
								DocumentManager docManager = ((ApplicationFrame)frame).
									getDocumentManager();
								FileDocumentEditor de = (FileDocumentEditor)
									docManager.getDocumentEditor(0);
								if (de.isDirty()) {
									de.save();
								}
							}
						}
						// bring the previously-on-top document back on top
						front.toFront();
						front.setState(Frame.NORMAL);
						MiscAWT.runInEventDispatchThread(false, exportRunnable);
					}
				};
				MiscAWT.runOffEventDispatchThread(false, thread);
				return;
			}
		}

		// Without saving, the dialog opens on a later turn of the event queue.
		SwingUtilities.invokeLater(exportRunnable);
	}

	public void waitForBackgroundJobs() {
		// wait for the background jobs to finish first
		if (!JobManager.background.isActive()) return; // nothing to wait for

		FeedbackMonitor monitor = showFeedbackMonitor(0f,
			Strings.Get("BackgroundJobs"), Strings.Get("BackgroundJobsDialogTitle"));
		monitor.setMaximum(100);
		while (JobManager.background.isActive() && !monitor.isCancelled()) {
			if (!JobManager.background.isEnabled())
				JobManager.background.setEnabled(true);

			// Example: a fraction of 0.374 gives 37; any value outside 0 to 1 is clamped to 0 or
			// 100.
			int i = (int)(100f * jobMangerMonitor.getFraction());
			if (i < 0) i = 0;
			if (i > 100) i = 100;
			monitor.setProgress(i);
			try { Thread.sleep(50);
			} catch (Exception e) { Thread.yield(); }
		}
		if (monitor.isCancelled()) throw new UserCancelledException();
		monitor.finish();

		// On the Mac the call pauses another 50 ms after finishing.
		if (OSTricks.usingMac) {
			try { Thread.sleep(50);
			} catch (Exception e) { Thread.yield(); }
		}
	}

    public VisualCanvasPanel getVisualCanvasPanel() {
        return vcp;
    }

    protected void setIconImage() {
	    // Off the Mac the window icon is set and also stored in a shared static field.
	    if (!OSTricks.usingMac) {
            Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
            Tech4Learning.frameIconImage = appIcon;
            setIconImage(Tech4Learning.frameIconImage);
        }
    }

	public Inspector getInspector() {
		return inspector;
	}

	public SimpleDocumentManager getSimpleDocumentManager() {
		// init runs here too, so the manager exists even when this is called before the
		// constructor reaches init.
		init();
		return docManager;
	}

    public LocalizedMenu getObjectMenu() {
        return optionsMenu;
    }

    public void setSelectedCanvas(VisualCanvas canvas) {
        vcp.setCanvas(canvas);
    }

	public boolean loadDocument(Object obj, File file,
		boolean resultOfRevert, String creatorName, FeedbackMonitor cancellable) {

        // Only VisualTreeAnimation objects can be loaded.
        if (!(obj instanceof VisualTreeAnimation)) {
            throw new IllegalArgumentException("Unsupported class type: "
                + obj.getClass().getName());
        }

		// test for blankness
		ActionManager manager = getDocumentEditor().getActionManager();
		// A window counts as untouched when its action manager is not dirty and has performed no
		// actions.
		boolean documentUntouched = !manager.isDirty() &&
			manager.getPerformedActionCount() == 0;
		// see if this has been saved before
		boolean savedFile = false;
		File currentSavedFile = docEditor.getSavedFile();
		if (currentSavedFile != null && currentSavedFile.exists())
			savedFile = true;

		FRWindow window = null;
		// A revert, or an untouched window never saved to an existing file, reuses this window;
		// otherwise a new window is built on the event thread.
		if (resultOfRevert || (documentUntouched && !savedFile)) {
			window = this;
		} else {
			final FRWindow[] results = new FRWindow[] { null };
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					try {
						results[0] = new FRWindow();
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			});
			window = results[0];
		}

		// A failed window creation or a cancel returns false.
		if (window == null || (cancellable != null && cancellable.isCancelled()))
			return false;

		window.setAnimation((VisualTreeAnimation)obj);

		VisualCanvas[] canvases = window.visualRoot.getCanvases();
		if (cancellable != null) {
			cancellable.setIndeterminate(false);
			cancellable.setProgress(0);
			cancellable.setMaximum(canvases.length);
		}
		for (int i = 0; i < canvases.length; i++) {
			if (cancellable != null) {
				if (cancellable.isCancelled()) return false;
				cancellable.setProgress(i);
			}
			// Only dirty canvases are uncached and cached again, with progress counted per canvas.
			if (canvases[i].isDirty()) {
				canvases[i].uncache();
				canvases[i].cache();
			}
		}

		VisualCanvas vc = window.visualRoot.getFirstCanvas();
		if (vc != null)
			window.selectionModel.setSelection(new DocumentNode[] { vc });

		window.docEditor.setSavedFile(file);
		// Files detected by isVB2Doc are forced dirty, so the loaded document counts as changed.
		if (isVB2Doc(file))
			window.actionManager.setForcedDirty(true);
		window.updateFrameTitle();
		// Only a new window needs packing and showing.
		if (window != this) {
			window.pack();
			window.setVisible(true);
		}

		return true;
	}

	public void setAnimation(VisualTreeAnimation newAnimation) {
		long time = System.currentTimeMillis();

		// The new content is assigned into the existing animation object, so visualRoot and the
		// views keep their references; the tree and timeline are then reloaded.
		animation.assign(newAnimation, false);

		// check for attributes to set, like rulers
		String rulersVisible = (String)newAnimation.getValue("rulers visible");
		// The rulers setting is stored by saveFile as the string true or false.
		if (rulersVisible != null) {
			vcp.setRulersVisible(rulersVisible.equalsIgnoreCase("true"));
		}

		treeModel.nodeStructureChanged(visualRoot.getTreeNodeView());
        frameTree.reloadAnimation();
		timeline.revalidate();
		timeline.notifyTimeChanged();
		time = System.currentTimeMillis() - time;
		System.out.println("BUILDING TIME = " + time);
	}

	protected void open() {
		// At most five windows may be open; a request beyond that shows an error.
		int openDocs = WindowManager.getOpenWindowCount();
		if (openDocs >= 5) {
			MessageDialog.showErrorDialog(this, Strings.Get("OpeningExceedingMaxError"));
			return;
		}

		Thread thread = new Thread() {
			public void run() {
				final File[] selection = new File[] { null };
				// The chooser runs on the event thread while this worker waits for its answer; a
				// cancel ends the worker with UserCancelledException.
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						selection[0] = MiscFileDialog.openFileDialog(null, FRWindow.this,
							Tech4Learning.getFRVBDFileFilter(), Strings.Get("FRFiles"));
					}
				});
				if (selection[0] == null) throw new UserCancelledException();
				FRWindow.this.open(selection[0]);
			}
		};
		thread.start();
	}

	/**
	* Returns the action associated with this operation, which may
	* be pushed onto the undo/redo stack.
	*/
    private com.t4l.action.Action addFolder(File folder) {
		// Only directories are accepted.
		if (!folder.isDirectory())
			throw new IllegalArgumentException("This method requires a directory.  The file \""
				+ folder.getName() + "\" is not a directory.");

        // Turns each visible image or graphic file of the folder into a frame and adds them all in
        // one action. Files are sorted in natural name order except for album folders, which keep
        // their own order and supply frame names.
        Vector v = new Vector();
        File[] files = folder.listFiles();
        // An unreadable folder lists as null and is treated as empty.
        if (files == null) files = new File[0];

        FeedbackPanel monitor = showFeedbackMonitor(0f,
			Strings.getDefaultStrings().get("LoadingFiles"),
			Strings.Get("OpeningFolderDialogTitle"));
		// Progress runs from 0 to the file count minus 1.
		monitor.setMaximum(files.length - 1);

		try {

			boolean sort = !(folder instanceof IPhotoAlbumFile);
			if (sort)
				Arrays.sort(files, new NaturalFileComparator(true));
			for (int i = 0; i < files.length; i++) {
				monitor.setProgress(i);
				if (monitor.isCancelled())
					throw new UserCancelledException();

				if (!files[i].isHidden() && !files[i].isDirectory()) {
					// The folder's index icon file is skipped.
					if (!FileLabel.INDEX_ICON.equals(files[i].getName()) &&
						(ImageUtilities.getFilenameFilter().accept(files[i].getParentFile(), files[i].getName()) ||
						Tech4Learning.getGraphicFileFilter().accept(files[i].getParentFile(), files[i].getName()))
					) {
						// A file that fails to load is printed and skipped.
						try {
							String name = null;
							if (folder instanceof IPhotoAlbumFile)
								name = ((IPhotoAlbumFile)folder).getName(files[i]);
							VisualCanvas vc = createCanvas(files[i], true, name, monitor);
							v.add(vc);
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
			}
			// The monitor turns indeterminate and pauses 20 ms before the frames are added.
			monitor.setIndeterminate(true);
			try { Thread.sleep(20);
			} catch (InterruptedException e) { Thread.yield(); }

			return addFramesOrGroups((VisualCanvas[])
				v.toArray(new VisualCanvas[v.size()]));
		} finally {
			monitor.finish();
		}
    }

	protected void filterUnsupportedFeatures(VisualMember m) {

		// Hides the scroll bars of scroll panes at any depth of the member, and turns a button
		// group that is not a text bubble into a plain group.
		m.accept(new DocumentNodeInterface.Visitor() {
			public boolean visit(DocumentNode node) {
				if (node instanceof VisualScrollPane) {
					// set the scrollbars to invisible
					((VisualScrollPane)node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane)node).setVerticalScrollBarVisible(false);
				}
				return true; // continue visiting
			}
		});

		// buttons are not supported in Frames, downgrade them
		if (m instanceof VisualGroup && !TextBubbleEditor.isTextBubble(m) && ((VisualGroup)m).isButton())
			((VisualGroup)m).setButton(false);
	}

	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent) {

		// Delegates with no feedback monitor.
		add(member, loc, type, center, resize, transparent, null);
	}

	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent, FeedbackPanel monitor) {

		// with no current canvas, add the members as new canvases
		if (getCanvas() == null) {
			addAsCanvases(member, monitor);
			return;
		}

		// checkPrefs is false, so images are scaled to fit without consulting preferences.
		resizeComponents(member, type, false);

		for (int i = 0; i < member.length; i++) {
			// if not ready for Frames, rasterize
			if (!isMemberSupported(member[i])) {
				member[i] = rasterizeVisualMember(member[i]);
			}

			filterUnsupportedFeatures(member[i]);

			member[i].setLocked(false);
		}

		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();

		// The inherited add places the prepared members on the current canvas.
		super.add(member, loc, type, center, resize, transparent, monitor);
	}

	public void addAsCanvases(VisualMember[] member, FeedbackPanel monitor) {
		// Makes one cached canvas per member and adds them all together. Progress runs to count
		// plus 1; example: three members give a maximum of 4 with steps 1 to 3.
		boolean foundActionYet = false;
		if (monitor != null) {
			monitor.setIndeterminate(false);
			monitor.setMaximum(member.length + 1);
		}
		VisualCanvas[] vc = new VisualCanvas[member.length];
		for (int i = 0; i < member.length; i++) {
			if (monitor != null && monitor.isCancelled())
				throw new UserCancelledException();
			if (monitor != null)
				monitor.setProgress(i + 1);
			VisualMember m = member[i];
			vc[i] = getNewCanvasForMember(m, m.getName(), true);
			vc[i].cache();
		}
		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();

		if (monitor != null)
			monitor.setIndeterminate(true);

		// whole bunch of cached canvases, ready-to-use
		addFramesOrGroups(vc);
	}

	protected void resizeComponents(VisualComponent[] components, int type, boolean checkPrefs) {
		// Does nothing without visualRoot or when either of its sides is 0.
		if (visualRoot == null) return;

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		if (w == 0 || h == 0) return;

		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof VisualImage)
				resizeImage((VisualImage)components[i], type, checkPrefs);
			else if (components[i] instanceof VisualMember)
				resizeMember((VisualMember)components[i], type);
		}
    }

	private void resizeMember(VisualMember m, int type) {
		// Add type 1 keeps the member's size.
		if (type == 1) return;
		double lockedScale = 1.0;

		if (visualRoot == null) return;

		// the largest side is scaled to half of the canvas's smaller side
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		// Example: on an 800 by 600 canvas the limit is 300, so a 150 by 100 member gets ratio 2
		// and becomes 300 by 200.
		double max = w >= h ? h * 0.5 : w * 0.5;

		// Text boxes and scroll panes keep their size.
		if (m instanceof VisualScrollPane ||
			m instanceof VisualTextBox
		) return;

		AffineTransform af = new AffineTransform();
		double ratio = 1.0;
		// Locked members keep their size as well.
		boolean locked = m.isLocked();
		if (!locked) {
			// first, the bounding box
			Rectangle2D mbounds = m.getBounds();
			ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
			mbounds.setFrame(mbounds.getX(), mbounds.getY(),
				mbounds.getWidth() * ratio, mbounds.getHeight() * ratio);
			m.setBounds(mbounds);
		}
	}

    private void resizeImage(VisualImage vi, int type, boolean checkPrefs) {
		// Does nothing without visualRoot or with a zero side; checkPrefs decides whether the
		// scale and proportion preferences are consulted.
		if (visualRoot == null) return;

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		if (w == 0 || h == 0) return;
        if (checkPrefs) {
            boolean scale = PreferenceManager.roaming.getBoolean(
                "Frames.scaleToFit", true);
            boolean proportional = PreferenceManager.roaming.getBoolean(
                "Frames.scaleProportionally", true);
            vi.scaleToFitInside(w, h, proportional, scale);
        } else {
            vi.scaleToFitInside(w, h);
        }
    }

	// scales the image to the frame size, unless it already fits and scaling to fit is off
    protected BufferedImage resizeImage(BufferedImage bi, boolean checkInImage) {

		// The target is visualRoot's size where positive, otherwise the stored frame dimension or
		// 800 by 600.
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension",
			new Dimension(800, 600));
        int w = d.width;
        int h = d.height;
        if (visualRoot != null) {
			int vw = visualRoot.getWidth();
			int vh = visualRoot.getHeight();
			if (vw > 0) w = vw;
			if (vh > 0) h = vh;
		}

		// Example: a 640 by 480 image on an 800 by 600 frame with scale-to-fit off is returned as
		// it is; an image larger than the frame is scaled in every case.
		if (bi.getWidth() <= w && bi.getHeight() <= h)
			if (!PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true))
				return bi;

		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);

		return ImageUtilities.createScaledImage(bi, w, h, proportional, checkInImage);
	}

	protected void resizeCanvas(VisualCanvas vc) {
		// Brings a canvas to the animation's frame size and transforms its contents to match. A
		// canvas larger than the frame on either side is scaled in every case; a smaller one only
		// when scale-to-fit is on.
		if (visualRoot == null) return;
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension",
			new Dimension(800, 600));

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		if (w <= 0) w = d.width;
		if (h <= 0) h = d.height;

		// A canvas already at the frame size is left untouched.
		if (vc.getWidth() == w && vc.getHeight() == h) return; // no need to rescale

		boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
		if (vc.getWidth() > w || vc.getHeight() > h) scale = true;
		if (scale) {
			RectangularTransform t = null;
			// Proportional scaling fits the contents by scaleInto's size and centres them in the
			// frame.
			if (proportional) {
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Dimension targetSize = MiscAWT.scaleInto(
					new Dimension(vc.getWidth(), vc.getHeight()), new Dimension(w, h));
				double targetWidth = targetSize.getWidth();
				double targetHeight = targetSize.getHeight();
				Rectangle2D targetRect = new Rectangle2D.Double(
					(double)(w / 2) - (targetWidth / 2),
					(double)(h / 2) - (targetHeight / 2),
					targetWidth, targetHeight);
				t = new RectangularTransform(oldRect, targetRect);
			} else {
				// Non-proportional scaling stretches the contents to fill the frame.
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Rectangle2D newRect = new Rectangle2D.Double(0, 0, w, h);
				t = new RectangularTransform(oldRect, newRect);
			}
			vc.transformContents(t);
		} else {
			// Without scaling the contents keep their size and are centred. Example: a 400 by 300
			// canvas in an 800 by 600 frame gives ratios of 2, so the ratio stays 1 and the
			// contents move by 200 and 150.
			float wRatio = (float)w / (float)vc.getWidth();
			float hRatio = (float)h / (float)vc.getHeight();
			float ratio = 1f;
			if (wRatio < 1f || hRatio < 1f)
				ratio = Math.min(wRatio, hRatio);

			float newW = vc.getWidth() * ratio;
			float newH = vc.getHeight() * ratio;
			RectangularTransform t = new RectangularTransform(
				ratio, ratio, (w - newW) / 2f, (h - newH) / 2f);
			vc.transformContents(t);
		}

		vc.setWidth(w);
		vc.setHeight(h);

		// Caching after the size change renders the canvas at its new size.
		vc.cache(); // actually resize
	}

  protected VisualCanvas createCanvas(File f, boolean cache, String newName,
   FeedbackPanel pm)
    { String fileName = null;

      // The given name wins; otherwise a readable name is built from the file name.
      if (newName != null) fileName = newName;
      else
        fileName = MiscIO.getHumanReadableFileName(f);

      // See if it's an image file
      if (ImageUtilities.getFilenameFilter().accept(f.getParentFile(),
       f.getName()))
        {
         // Create a VisualImage...
         BufferedImage iMap = ImageUtilities.createBufferedImage(f);

         // An image that cannot be read aborts with a NullPointerException.
         if (iMap == null) throw new NullPointerException();
         // und resizen
         BufferedImage before = iMap;
         iMap = resizeImage(iMap, true);
         // When resizeImage returned a new image, the original file is not recorded, since the
         // stored image no longer matches it.
         boolean resized = (before != iMap);

         if (pm != null && pm.isCancelled()) throw new UserCancelledException();

         String fType = MiscIO.getFileType(f, true);
         boolean isJPEG = (fType.equals("jpeg") || fType.equals("jpg"));

         VisualImage vi = new VisualImage(iMap, isJPEG);
           vi.setTransientValue("source", f, true);
           if (!resized) vi.setOriginalFile(f);

         if (newName != null) vi.setName(newName);
         else
           vi.setName(Strings.Get("Image", fileName));

         // The canvas starts at the image's own size with the background colour preference;
         // resizeCanvas then brings it to the frame size.
         VisualCanvas vc = new VisualCanvas(
          PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",
           FramePreference.BACKGROUND_COLOR_DEFAULT), iMap.getWidth(),
          iMap.getHeight());
           vc.setName(fileName);

           // The document's global image filter is set on the canvas while the thumbnail and cache
           // are made, and cleared again before returning.
           Object pf = visualRoot.getDocument().getValue(
            ImageFilter.IMAGEFILTER_GLOBAL_KEY);
           vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);

           resizeCanvas(vc);
           vc.add(vi, true);

         if (pm != null && pm.isCancelled()) throw new UserCancelledException();
           // The thumbnail and the decoded image are checked in around the cache call.
           if (cache)
             {ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE,
               null, null, false));
              vc.cache(); ImageUtilities.checkinImage(iMap);
             }

           vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
         if (pm != null && pm.isCancelled()) throw new UserCancelledException();

         return vc;
        }

      // Hmm. See if there's something valid in it...
      try
       {DocumentNode v = parse(f, null, false);
          v.setTransientValue("source", f, true);
        if (pm != null && pm.isCancelled()) throw new UserCancelledException();
        filterParsedNode(v);

        VisualMember m;
        // A parsed canvas is turned into a single member; any other non-member type is rejected.
        if (v instanceof VisualCanvas)
          m = ((VisualCanvas)v).convertToVisualMember(true);
        else if (v instanceof VisualMember)
          m = (VisualMember)v;
        else throw new IllegalArgumentException(
         "The file \"" + f.getName() + "\" contained an unexpected data " +
         "type.  (" + v.getClass().getName() + ")");

        // Set up the member...
        if (m instanceof VisualGroup) ((VisualGroup)m).setClipArt(true);
        m.setTransientValue("source", f, true);
        VisualCanvas vc = getNewCanvasForMember(m, fileName, cache);

        if (pm != null && pm.isCancelled()) throw new UserCancelledException();
        return vc;
       }
      catch (Exception e)
       {// rethrow ...
        // User-friendly exceptions pass through; other failures except cancellation are logged and
        // replaced by ReadError1 naming the file. A cancellation falls through to return null.
        if (e instanceof UserFriendlyException)
          throw (UserFriendlyException)e;
        if (!(e instanceof UserCancelledException))
          {ErrorManager.println(e);
           throw new IllegalArgumentException(
            Strings.Get("ReadError1", f.getName()));
          }
       }

  return null; }

  private VisualCanvas getNewCanvasForMember(VisualMember m, String newName,
   boolean cache)
    { VisualCanvas vc = new VisualCanvas(
       PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",
       FramePreference.BACKGROUND_COLOR_DEFAULT), m.getWidth(), m.getHeight());

        // Audio attached to the member moves to the canvas, and the member keeps none.
        if (m.getValue(AudioUtilities.KEY_AUDIO) != null)
          {vc.setValue(AudioUtilities.KEY_AUDIO, m.getValue(
            AudioUtilities.KEY_AUDIO));
           m.setValue(AudioUtilities.KEY_AUDIO, null);
          }

        // As in createCanvas, the global image filter is on the canvas only while the thumbnail
        // and cache are made.
        Object pf = visualRoot.getDocument().getValue(
         ImageFilter.IMAGEFILTER_GLOBAL_KEY);
        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
        m.setLocked(false);

      fitMemberOnCanvas(vc, m, 0);
      vc.setName(newName); m.setName(newName);
      vc.add(m, true);

      resizeCanvas(vc);
      if (cache)
        {ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE, null,
          null, false)); vc.cache();
        }

        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
   return vc; }

  private void addFRFile(final File file)
    {Runnable runnable = new Runnable()
      {@Override
       public void run()
        {FeedbackPanel pm = showFeedbackMonitor(Strings.Get("AddingFRFile"),
          Strings.Get("ReadingFileDialogTitle"));

         // Check it's filetype
         if (isVB2Doc(file))
           {FileInputStream fileIn = null;
            boolean converted = false;
            try
             {fileIn = new FileInputStream(file);
                VBAnimation vba = new VBAnimation(fileIn, pm);
              pm.setIndeterminate(true);
              pm.setNote(Strings.Get("Converting20File"));

              VisualTreeAnimation a = vba.convertToVisualAnimation();
              if (a.getChildAt(0) instanceof VisualCanvasGroup)
                a.getChildAt(0).setName(MiscIO.getHumanReadableFileName(file));
              addFRFile(a);
              converted = true;
             }
            catch (Exception e)
             {e.printStackTrace();}
            finally
             {try
               {fileIn.close();
               }catch (Exception e) {}
              pm.finish();}
            // If the conversion failed, fall back to the regular parser below
            if (converted) return;
           }

         try
          {DocumentNode n = parse(file, pm, false);
           VisualTreeAnimation a = (VisualTreeAnimation)n;
           if (a.getChildAt(0) instanceof VisualCanvasGroup)
             a.getChildAt(0).setName(MiscIO.getHumanReadableFileName(file));
           addFRFile(a);
          }
         catch (Exception e)
          {ErrorManager.println(e);
           // A read failure becomes ReadError2 naming the file, unless the user cancelled.
           if (!pm.isCancelled())
             throw new RuntimeException(Strings.Get("ReadError2",
              file.getName()));
          }
         finally
          {pm.finish();}
        }
      };
    // Runs on a new thread when called on the event thread, otherwise in place.
    if (SwingUtilities.isEventDispatchThread())
      {Thread t = new Thread(runnable); t.start();}
    else
      runnable.run();
  }

  public void close()
    {Frame[] f = WindowManager.getVisibleFrames(); int ctr = 0;
      for (int a = 0; a < f.length; a++) if (f[a] instanceof FRWindow) ctr++;

     if (ctr > 1)
       WindowManager.tryToClose(this, true);

      else

       {// Last visible FRWindow: ask to close the document and reset the editor
        Runnable runnable = new Runnable()
         {@Override
          public void run()
           {if (WindowManager.askToClose(docEditor, true, FRWindow.this))
             // The views follow the cleared frames and selection on the event thread, where the
             // selection model's listeners run while it holds its lock.
             MiscAWT.runInEventDispatchThread(true, new Runnable()
               {public void run() {docEditor.reset();}});
           }
         };

     Thread t = new Thread(runnable); t.start();
       }
  }

  protected void addFRFile(VisualTreeAnimation a)
    {
     // Adds the other animation's top group, then polls every 50 ms for up to 1.5 s until the
     // group belongs to this animation before placing its audio.
     a.setStrictRules(false);
     VisualCanvasGroup g = (VisualCanvasGroup)a.getChildAt(0);
     addFrameOrGroup(g);

     long startTime = System.currentTimeMillis();
     while ((g.getDocument().getRoot() != this.animation) &&
      ((System.currentTimeMillis() - startTime) < 1500))
       try
         {Thread.sleep(50);
         }catch (Exception e) {Thread.yield();}

     // Add audio to track...
     double t = visualRoot.getStartTimeOfGroup(g);
     for (int i = (a.getChildCount() - 1); i >= 0; i--)
       {DocumentNode dn = a.getChildAt(i);
        if (dn instanceof AudioTrack)
          {com.t4l.action.Action action =
            addAudioTrack(t, (AudioTrack)dn, false);
           if (action != null) action.setTransparent(true);
          }
       }
  }

  private com.t4l.action.Action addFrame(File f, boolean cache,
   FeedbackPanel monitor)
    {if (addAnimation(f, null, monitor)) return null;
     VisualCanvas c = createCanvas(f, cache, null, monitor);
   return addFrame(c); }

  public boolean addAnimation(File f, String startName, FeedbackPanel monitor)
    {if (MiscIO.getSuffix(f).equalsIgnoreCase("gif") &&
      !(Gif.isAnimatedGif(f))) return false;
     FrameImporter i = MovieUtilities.getFrameImporter(f);
     if (i == null) return false;
     if (startName == null) startName = MiscIO.getFileNameWithoutSuffix(f);

     Thread importerThread = new ImporterThread(this, i, startName, monitor);
       // The importer runs as a thread from the event thread, and in place on any other thread.
       if (SwingUtilities.isEventDispatchThread()) importerThread.start();
       else
          importerThread.run();
   return true;
  }

  public boolean addAnimation(final ExtendedURL url, String chosenName)
    {final String filename = url.getFileName();
     if (MovieUtilities.getFilenameFilter().accept(null, filename))
       {// start new Thread...
        Thread t = new Thread("Downloading: " + filename)
          {@Override
           public void run()
            {FeedbackPanel pm = showFeedbackMonitor(filename,
              Strings.Get("LibraryDownloadingFileDialogTitle"));
             try
              {File dest = FileManager.createTempFile(-1, null,
                MiscIO.getFileNameWithoutSuffix(filename),
                MiscIO.getSuffix(filename), true);
               dest = MiscIO.downloadURL(url.getAuthenticatingURL(),
                dest, pm);
               addAnimation(dest, MiscIO.getFileNameWithoutSuffix(filename), pm);
              } catch (Exception e) {e.printStackTrace();}
        finally {pm.finish();}
       }};

        t.start(); return true;
       }
   return false;
  }

  public void addAnimation(final Animation animation, final String dialogText,
   final String dialogTitle)
    {Runnable runnable = new Runnable()
      {@Override
       public void run()
        {FeedbackMonitor monitor = showFeedbackMonitor(dialogTitle, dialogText);
         // The animation is turned into one canvas group at the current frame size and added as a
         // single node.
         try
          {Dimension d = new Dimension(visualRoot.getWidth(),
             visualRoot.getHeight());
           VisualCanvasGroup vcg = new VisualCanvasGroup(animation, monitor,
            d, null, null, true);
           addFramesOrGroups(new DocumentNode[] {vcg});
          }
         finally
          {monitor.finish();}
        }
      };

     // Runs on a new thread when called on the event thread, otherwise in place.
     if (SwingUtilities.isEventDispatchThread())
       {Thread t = new Thread(runnable); t.start();}
     else
       runnable.run();
  }

  protected void filterParsedNode(DocumentNode n)
    {if (n instanceof VisualImage)
      {BufferedImage bi = ((VisualImage)n).getBufferedImage();
       CropJob j = new CropJob((VisualImage)n);
       j.run();
        bi = ((VisualImage)n).getBufferedImage();

       // A 1 by 1 image whose single pixel reads 0 after cropping is removed from its parent.
       if ((bi.getWidth() == 1) && (bi.getHeight() == 1))
         {int[] i = new int[1];
          bi.getRaster().getDataElements(0, 0, 1, 1, i);
          if (i[0] == 0) n.removeFromParent();
         }
      }

     for (int a = 0; a < n.getChildCount(); a++)
       filterParsedNode(n.getChildAt(a));

     // A text box becomes a shape with its stroke off and the same name. A scroll pane wrapping it
     // is replaced as a whole, at the same index in the parent.
     if (n instanceof VisualTextBox)
       {VisualShape s = ((VisualTextBox)n).toShape(); s.setStrokeActive(false);
          s.setName(n.getName());
        DocumentNode parent = n.getParent();
        if (parent instanceof VisualScrollPane)
          {n = parent; parent = n.getParent();}
        int idx = parent.getIndex(n);
          n.removeFromParent(); parent.insert(s, idx);
       }

     // Parsed canvases get an active white background fill.
     if (n instanceof VisualCanvas)
       {VisualCanvas vc = (VisualCanvas)n;
          vc.setBackgroundFill(Color.white);
          vc.setBackgroundFillActive(true);
       }
  }

  public void addFrame(BufferedImage bi, String chosenName,
   boolean convertToJPEG, boolean fromCamera)
    {VisualImage vi = new VisualImage(bi, convertToJPEG);
       Dimension d = PreferenceManager.roaming.getDimension(
        "Frames.frameDimension", new Dimension(800, 600));
       int w = visualRoot.getWidth(); int h = visualRoot.getHeight();
       if (w <= 0) w = d.width; if (h <= 0) h = d.height;

     VisualCanvas vc = new VisualCanvas(PreferenceManager.roaming.getColor(
      "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
       w, h);
        if (fromCamera) vi.setBounds(vc.getBounds());
        Object pf = visualRoot.getDocument().getValue(
         ImageFilter.IMAGEFILTER_GLOBAL_KEY);
         vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);

       vc.add(vi, true);
     // The thumbnail is made and checked in before caching, with the global image filter set only
     // for that time.
     ImageUtilities.checkinImage(vc.getThumbnail(0, null, null, false));
     vc.cache();
     if (chosenName != null) vc.setName(chosenName);
     vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);

     // Camera frames are added with type 4, which evaluate checks so the camera stays on.
     if (fromCamera) addFrame(vc, 4);
     else
       addFrame(vc);
  }

  public com.t4l.action.Action addFrame(VisualCanvas c)
   {return addFrame(c, 0); }
  public com.t4l.action.Action addFrame(VisualCanvas c, int addType)
   {if (c == null) c = createBlankFrame(); return addFrameOrGroup(c, addType); }

  private VisualCanvas createBlankFrame()
    {// Dimension...
     // Example: with no stored counter the frame is named UNTITLED_FIRST_FRAME and 1 is stored;
     // the next is named with 2 and stores 2. reset clears the counter.
     Dimension d = PreferenceManager.roaming.getDimension(
       "Frames.frameDimension", new Dimension(800, 600));
       int w = visualRoot.getWidth(); int h = visualRoot.getHeight();
       if (w <= 0) w = d.width; if (h <= 0) h = d.height;

     VisualCanvas c = new VisualCanvas(PreferenceManager.roaming.getColor(
      "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
      w, h);

     Number t = (Number)animation.getValue("blank_frame_counter");
     if (t == null)
       {c.setName(Strings.Get("UNTITLED_FIRST_FRAME"));
        t = new Integer(1);
       }
     else
       {t = new Integer(t.intValue() + 1);
        c.setName(Strings.Get("UNTITLED_NTH_FRAME", t.toString()));
       }

     animation.setValue("blank_frame_counter", t);
     // Blank frames get the default duration from preferences.
     setDefaultDuration(new DocumentNode[] {c});
   return c; }

  public void addGroup(VisualCanvasGroup vcg)
    {if (vcg == null)
      {vcg = new VisualCanvasGroup(true);
       Number t = (Number)animation.getValue("new_group_counter");
       if (t == null)
         {vcg.setName(Strings.Get("UNTITLED_FIRST_GROUP"));
          t = new Integer(1);
         }
       else
         {t = new Integer(t.intValue() + 1);
          vcg.setName(Strings.Get("UNTITLED_NTH_GROUP", t.toString()));
         }

       animation.setValue("new_group_counter", t);
      }

     addFrameOrGroup(vcg);
  }

  protected com.t4l.action.Action addFrameOrGroup(DocumentNode c)
    {return addFrameOrGroup(c, 0); }
  protected com.t4l.action.Action addFrameOrGroup(DocumentNode c, int addType)
    {return addFramesOrGroups (new DocumentNode[] {c}, addType); }
  protected com.t4l.action.Action addFramesOrGroups(DocumentNode[] c)
    {return addFramesOrGroups(c, 0); }

	protected com.t4l.action.Action addFramesOrGroups(DocumentNode[] docNodeArray, int pasteType) {
		// Inserts frames or groups after the selected frame or group and places any audio they
		// carry, all as one performed action. Types 1 and 2, which pasteObjects and
		// duplicateSelection pass, keep the nodes' own durations.
		DocumentNode[] selection = getSortedSelection();

		// get target node
		DocumentNode targetNode = null;
		// The target is the last node of the sorted selection, or the lead selection when nothing
		// is selected.
		if (selection != null && selection.length > 0)
			targetNode = selection[selection.length-1];
		else
			targetNode = selectionModel.getLeadingSelection();

		// make sure its a visual canvas or a group
		com.t4l.action.Action paste = null;

		// A member selection stands for its canvas.
		if (targetNode instanceof VisualMember)
			targetNode = ((VisualMember) targetNode).getCanvas();
		
		try {
			DocumentNode parentNode = visualRoot;
			int ix;

			int groupCtr = 0;
			for (int i = 0; i < docNodeArray.length; i++)
				if (docNodeArray[i] instanceof VisualCanvasGroup) groupCtr++;

			// In the frame tree tab the tree's visible structure decides the place; otherwise the
			// nodes go at the top level.
			if (leftTabs.getSelectedIndex() == 0) {
				if (targetNode instanceof VisualCanvas || targetNode instanceof VisualCanvasGroup) {
					// while the target node's path is hidden in the frame tree,
					// move up to its parent
					TreePath tp = TreePosition.getTreeNodePath(targetNode, visualRoot);
					// While the target is hidden inside a collapsed branch, it climbs to its
					// parent so the new nodes appear where the user can see them.
					while (targetNode != null && !frameTree.isVisible(tp)) {
						targetNode = targetNode.getParent();
						if (targetNode != null) tp = TreePosition.getTreeNodePath(targetNode, visualRoot);
					}
				}
				// After a canvas the nodes go right behind it within its parent.
				if (targetNode instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) targetNode;
					if (vc.getParent() != null) parentNode = vc.getParent();
					ix = parentNode.getIndex(vc)+1;
				} else if (targetNode instanceof VisualCanvasGroup) {
					
					TreePath tp = TreePosition.getTreeNodePath(targetNode, visualRoot);
					VisualCanvasGroup group = (VisualCanvasGroup) targetNode;
					parentNode = group;

					if (parentNode == null) {
						parentNode = visualRoot;
						ix = parentNode.getChildCount();
					} else if (groupCtr <= 0 && docNodeArray.length <= 1 && (parentNode.getChildCount() <= 0 || !frameTree.isCollapsed(tp)) ) {
						ix = parentNode.getChildCount();
					} else {
						parentNode = parentNode.getParent();
						ix = parentNode.getIndex(group)+1;
					}
				} else {
					ix = parentNode.getChildCount();
				}
			} else {
				// if the target node is in the structure area but the library tab
				// is showing, we need to get the top-level group that the target node
				// string exists on
				while (targetNode != null && targetNode.getParent() != visualRoot)
					targetNode = targetNode.getParent();

				// the target node is the top-level group, we'll use it to determine the ix
				// and we'll insert the nodes at the top level of the animation
				if (targetNode != null && targetNode.getParent() == visualRoot) {
					ix = parentNode.getIndex(targetNode)+1;
				} else {
					ix = parentNode.getChildCount();
				}
			}
			if (parentNode == null)
				throw new NullPointerException("No parent node.");

			// Other add types give the nodes the default duration.
			if (pasteType != 2 && pasteType != 1)
				setDefaultDuration(docNodeArray);
			// Every canvas, including those inside groups, is brought to the frame size first.
			resizeCanvases(docNodeArray);

			paste = new AddAction(getDocumentEditor(), parentNode, docNodeArray, ix, false, pasteType);

			// Audio carried by the new canvases is placed from the end of the canvas before the
			// insertion index. Example: after a frame starting at 4 s lasting 2 s, two 1.5 s
			// frames with audio put it at 6 s and 7.5 s.
			double insertionTime = 0;
			VisualCanvas prevCanvas = visualRoot.getCanvas(ix-1);
			if (prevCanvas != null) {
				insertionTime = visualRoot.getStartTimeOfCanvas(prevCanvas) + prevCanvas.getDuration();
			}
			Vector audioEntries = new Vector();
			for (int i = 0; i < docNodeArray.length; i++) {
				insertionTime = getMatchedAudioAction(audioEntries, docNodeArray[i], insertionTime);
			}
			// The frame add and its audio adds are combined so they undo together.
			if (audioEntries.size() > 0) {
				CombinedAction audioPaste = new CombinedAction(audioEntries);
				paste = new CombinedAction(paste,audioPaste);
			}
			if (paste != null) docEditor.getActionManager().perform(paste);

			// Off the event thread the caller waits, polling every 20 ms, until no actions are
			// pending, so later code sees the frames in place.
			if (!SwingUtilities.isEventDispatchThread()) {
				while (docEditor.getActionManager().getPendingActionCount() > 0) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
			}
			return paste;
		} catch (LockedException e) {
			e.printStackTrace();
		}
		return null;
	}
	private double getMatchedAudioAction(Vector actions, DocumentNode node, double insertionTime) {
		// Returns the time after this node: a canvas adds its duration and queues an add for its
		// audio, and a group recurses over its canvases in order.
		if (node instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) node;
			AudioEntry ae = vc.getAudioEntry();
			if (ae != null) {
				com.t4l.action.Action action = addAudioEntry(insertionTime, ae);
				if (action != null) actions.add(action);
			}
			insertionTime += vc.getDuration();
		} else if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup group = (VisualCanvasGroup) node;
			for (int i = 0; i < group.getCanvasCount(); i++) {
				insertionTime = getMatchedAudioAction(actions, group.getCanvas(i), insertionTime);
			}
		}
		return insertionTime;
	}
	private void resizeCanvases(DocumentNode[] nodes) {
		// Groups are resized recursively, canvas by canvas.
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode node = nodes[i];
			if (node instanceof VisualCanvas)
				resizeCanvas((VisualCanvas) node);
			else if (node instanceof VisualCanvasGroup)
				resizeCanvases(((VisualCanvasGroup) node).getChildArray());
		}
	}
	private void setDefaultDuration(DocumentNode[] nodes) {
		// get default duration from the preferences
		int newTimeScale = 600;
		// Example: with the stored 0.5 the cadence is (int)(0.5 * 600 + 0.5) = 300 on a time scale
		// of 600.
		int newCadence = (int) (PreferenceManager.roaming.getFloat("Frames.frameTicks", 0.5F)*newTimeScale+0.5);

		for (int i = 0; i < nodes.length; i++) {
			DocumentNode node = nodes[i];
			if (node instanceof VisualCanvas) {
				Number cadence = (Number) ((VisualCanvas) node).getValue("cadence");
				Number timescale = (Number) ((VisualCanvas) node).getValue("timescale");
				// Only canvases missing a cadence or time scale get the defaults.
				if (cadence == null || timescale == null) {
					((VisualCanvas) node).setCadence(newCadence);
					((VisualCanvas) node).setTimeScale(newTimeScale);
				}
				AudioEntry ae = ((VisualCanvas) node).getAudioEntry();
				// A canvas with audio gets a cadence matching the audio's length. Example: 2.3 s
				// at a time scale of 600 gives (int)(1380 + 0.5) = 1380.
				if (ae != null) {
					((VisualCanvas) node).setCadence((int) (ae.getDuration()*((VisualCanvas) node).getTimeScale()+0.5));
				}
			} else if (node instanceof VisualCanvasGroup) {
				setDefaultDuration(((VisualCanvasGroup) node).getChildArray());
			}
		}
	}
	public static boolean isVB2Doc(File f) {
		// A .vbd suffix is enough; image, graphic and movie files are excluded before any bytes
		// are read.
		if (f.getAbsolutePath().endsWith(".vbd")) return true;
		if (Tech4Learning.getGraphicImageMovieFileFilter().accept(f.getParentFile(), f.getName())) return false;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			// VB 2.0 documents begin with the byte 'P'; current documents are zip archives,
			// which begin with "PK"
			int firstByte = fin.read();
			if (firstByte == 'P') return fin.read() != 'K';
			return false;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				fin.close();
			} catch (Exception ex) {
			}
		}
	}
	public DocumentNode parse(File document, FeedbackPanel pm, boolean convertToCurrentFormat, boolean finish) throws Exception {
		// import VB20 file
		if (isVB2Doc(document)) {
			VisualTreeAnimation animation = null;
			FileInputStream fin = null;
			if (pm != null) {
				pm.setNote(Strings.Get("OpeningDocument"));
				pm.setTitle(Strings.Get("OpeningDocumentDialogTitle"));
			}
			try {
				fin = new FileInputStream(document);
				VBAnimation anim = new VBAnimation(fin, pm);
				if (pm != null) {
					pm.setIndeterminate(true);
					pm.setNote(Strings.Get("Converting20Format"));
				}
				animation = anim.convertToVisualAnimation();
				if (pm != null && finish) pm.finish();
				return animation;
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			} finally {
				try {
					fin.close();
				} catch (Exception ex) {
				}
			}
		}

		return super.parse(document, pm, convertToCurrentFormat, finish);
	}
	public DocumentNode parseNewDocument(File file, FeedbackPanel pm, boolean convertToCurrentFormat, boolean finish) throws Exception {
		// An image file opened as a document becomes a new animation with one frame holding it.
		if (Tech4Learning.getGraphicImageFileFilter().accept(file, file.getName())) {
			VisualTreeAnimation animation = new VisualTreeAnimation(2);
			// the new document starts with a canvas holding the image
			VisualCanvas canvas = createCanvas(file, true, MiscIO.getHumanReadableFileName(file), pm);
			setDefaultDuration(new DocumentNode[] { canvas });
			animation.getChildAt(0).add(canvas);
			return animation;
		}
		return super.parseNewDocument(file, pm, convertToCurrentFormat, finish);
	}
	public void paste() {
		// A selection of components on other frames, or of groups, pastes into every selected
		// frame through pasteMultiple on a thread, falling back to a normal paste if that fails.
		boolean selectionBeyondFrame = false;
		Object[] selected = selectionModel.getSelection();

		// determine if the selection reaches beyond the current frame
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualComponent) {
				if (((VisualComponent) selected[i]).getCanvas() != vcp.getCanvas()) {
					selectionBeyondFrame = true;
					break;
				}
			} else if (selected[i] instanceof VisualCanvasGroup) {
				selectionBeyondFrame = true;
				break;
			}
		}
		if (!selectionBeyondFrame) {
			super.paste();
		} else {
			Thread thread = new Thread() {
				public void run() {
					try {
						pasteMultiple();
					} catch (Exception ex) {
						System.err.println("The following error occurred while attempting to paste into multiple frames:");
						ErrorManager.println(ex);
						System.err.println("... attempting a normal paste operation instead.");
						normalPaste();
					}
				}
			};
			thread.start();
		}
	}
	private void normalPaste() {
		// Calls the inherited paste, which the thread in paste cannot reach through super.
		super.paste();
	}
	protected void pasteMultiple() {
		// get the objects on the clipboard
		Object data = ClipboardManager.javaObjects;
		// Objects held in-process take priority; the system clipboard is read in the preferred
		// types only when none are held.
		if (data == null) {
			data = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		}

		Object[] array;
		// A Vector is pasted element by element; anything else is a single object.
		if (data instanceof Vector) {
			array = ((Vector) data).toArray();
		} else {
			array = new Object[]{data};
		}

		// make sure the vector contains no canvases or groups (frames or groups)
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualCanvas ||
			    array[i] instanceof VisualCanvasGroup)
				throw new RuntimeException("Cannot paste a frame or a group into multiple frames.");
		}

		// lets duplicate all the nodes
		for (int i = 0; i < array.length; i++) {
			// Clones are used so the clipboard contents stay unchanged for later pastes.
			if (array[i] instanceof DocumentNode)
				array[i] = ((DocumentNode) array[i]).cloneNode();
		}

		Vector vmOnly = new Vector();

		// iterate through the members again and create drawable versions of each
		for (int i = 0; i < array.length; i++) {
			// Members are unlocked and used directly; other objects are converted by
			// createVisualMember and laid out, and a failed conversion is logged and skipped.
			if (array[i] instanceof VisualMember) {
				((VisualMember) array[i]).setLocked(false);
				vmOnly.add(array[i]);
			} else {
				try {
					VisualMember[] newMembers = VisualMember.createVisualMember(array[i], null);
					layoutPastedObjects(newMembers);
					for (int j = 0; j < newMembers.length; j++) vmOnly.add(newMembers[j]);
				} catch (Exception ex) {
					ErrorManager.println(ex);
				}
			}
		}

		// With nothing usable the paste fails with MultiplePasteError1.
		if (vmOnly.size() == 0) throw new RuntimeException(Strings.Get("MultiplePasteError1"));

		// lets build up a list of all the visual canvases in the selection
		HashSet canvases = new HashSet();
		Object[] selection = selectionModel.getSelection();
		for (int i = 0; i < selection.length; i++) {
			// Targets are each selected component's canvas and every canvas of each selected
			// group.
			if (selection[i] instanceof VisualComponent) {
				VisualCanvas vc = ((VisualComponent) selection[i]).getCanvas();
				if (!canvases.contains(vc))
					canvases.add(vc);
			} else if (selection[i] instanceof VisualCanvasGroup) {
				VisualCanvas[] vcArr = ((VisualCanvasGroup) selection[i]).getCanvases();
				for (int b = 0; b < vcArr.length; b++)
					if (!canvases.contains(vcArr))
						canvases.add(vcArr[b]);
			}
		}
		// if we didn't get any, throw an exception
		if (canvases.size() == 0)
			throw new RuntimeException(Strings.Get("PasteError1"));

		// An indeterminate monitor shows during the paste, after a 50 ms pause.
		FeedbackMonitor pm = showFeedbackMonitor(Strings.Get("PASTING"), Strings.Get("PASTING"));
		pm.setIndeterminate(true);
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
			Thread.yield();
		}
		try {
			DocumentNode[] parents = (DocumentNode[]) canvases.toArray(new DocumentNode[canvases.size()]);
			DocumentNode[] children = (DocumentNode[]) vmOnly.toArray(new DocumentNode[vmOnly.size()]);

			parents = AddToMultipleAction.filterParents(parents, children);

			if (parents.length > 0) {
				AddToMultipleAction paste = new AddToMultipleAction(docEditor, parents, children, -1, false, 1);
				// After the paste, rows expanded in the frame tree are saved, the tree model is
				// reloaded on the event thread and the same paths are expanded again.
				paste.addActionHook(new Runnable() {
					public void run() {
						int c = frameTree.getRowCount();
						int ctr = 0;
						for (int i = 0; i < c; i++) {
							if (frameTree.isExpanded(i)) ctr++;
						}
						TreePath[] expanded = new TreePath[ctr];
						ctr = 0;
						for (int i = 0; i < c; i++) {
							if (frameTree.isExpanded(i)) {
								expanded[ctr++] = frameTree.getPathForRow(i);
							}
						}
						MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							treeModel.reload();
						}});
						for (int i = 0; i < expanded.length; i++) {
							int r = frameTree.getRowForPath(expanded[i]);
							if (r != -1) frameTree.expandRow(r);
						}
					}
				});
				// A cancel is ignored, a locked action manager is printed, and the monitor is
				// finished in every case.
				actionManager.perform(paste);
			}
		} catch (UserCancelledException ex) {
			// do nothing
		} catch (LockedException ex) {
			ex.printStackTrace();
		} finally {
			pm.finish();
		}
	}
	public void pasteObjects(Object[] obj) {
		// Groups take precedence: if any group is on the clipboard only the groups are added,
		// otherwise any canvases; with neither, the inherited paste handles the objects.
		int groupCtr = 0;
		int canvasCtr = 0;

		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvasGroup)
				groupCtr++;
			else if (obj[i] instanceof VisualCanvas)
				canvasCtr++;
		}

		if (groupCtr > 0) {
			VisualCanvasGroup[] group = new VisualCanvasGroup[groupCtr];
			groupCtr = 0;
			for (int i = 0; i < obj.length; i++)
				if (obj[i] instanceof VisualCanvasGroup)
					group[groupCtr++] = (VisualCanvasGroup) obj[i];
			addFramesOrGroups(group, 1);
			return;
		} else if (canvasCtr > 0) {
			VisualCanvas[] c = new VisualCanvas[canvasCtr];
			canvasCtr = 0;
			for (int i = 0; i < obj.length; i++)
				if (obj[i] instanceof VisualCanvas)
					c[canvasCtr++] = (VisualCanvas) obj[i];
			addFramesOrGroups(c, 1);
			return;
		}
		super.pasteObjects(obj);
	}
	public void cropToGuides() {
		// Crops every canvas to the guides of the shown one. Example: on an 800 by 600 canvas with
		// horizontal guides at 100 and 500 and a single vertical guide, the rectangle becomes 0,
		// 100, 800 by 400.
		VisualCanvas vc = getCanvas();

		Guides guides = vc.getGuides();
		// With no guides the crop fails with a NullPointerException.
		if (guides == null) throw new NullPointerException("There are no guides.");
		Rectangle2D r = vc.getBounds();
		if (guides.getHorizontalGuideCount() >= 2) {
			double y1 = guides.getMinHorizontalGuide();
			double y2 = guides.getMaxHorizontalGuide();
			r.setFrame(r.getX(), y1, r.getWidth(), y2-y1);
		}
		if (guides.getVerticalGuideCount() >= 2) {
			double x1 = guides.getMinVerticalGuide();
			double x2 = guides.getMaxVerticalGuide();
			r.setFrame(x1, r.getY(), x2-x1, r.getHeight());
		}
		try {
			CropCanvasAction crop = new CropCanvasAction(docEditor, visualRoot.getCanvases(), r);
			// The selection is kept after the crop.
			crop.setSelectionAfterAction(selectionModel.getSelection());
			docEditor.getActionManager().perform(crop);
		} catch (LockedException ex) {
			ex.printStackTrace();
		}
	}
	public boolean isFileAddedToRecentDocuments(Object d, File f) {
		// Only files accepted by the project filter go on the recent documents list.
		if (f != null && Tech4Learning.getFRVBDFileFilter().accept(f, f.getName())) return true;
		return false;
	}

	public void preferencesRequested() {
		showPreferences();
	}
	public boolean usesMagnificationSlider() {
		return false;
	}

	public void updateControls() {
		// Recomputes the card shown, the enabled state of menus and toolbar, labels and
		// selection-dependent items from the selection, the action manager and the shown canvas.
		if (editMenu == null) {
			return; // needs to be constructed first
		}

		// The empty card shows when there are no canvases, and the preview card otherwise, unless
		// camera mode is on.
		if (visualRoot.getCanvasCount() == 0 && !isCaptureMode()) {
			cardLayout.show(cardPanel, "empty");
		} else if (!isCaptureMode()) {
			cardLayout.show(cardPanel, "vcp");
		}

		DocumentNode[] obj = getSelectionModel().getSelection();
		DocumentNode lead = getSelectionModel().getLeadingSelection();

		boolean isAnythingLocked = false;

		boolean containsAnyShapes = false;
		boolean containComplicatedFills = false;
		int groupCount = 0;
		boolean multipleCanvases = false;
		boolean canvasPresent = false;
		int unGroupedCanvasCount = 0;
		// One pass over the selection finds locked components, shapes and non-colour fills.
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualComponent) {
				VisualComponent vc = (VisualComponent) obj[a];
				if (vc.isLocked()) {
					isAnythingLocked = true;
				}
			}
			if (obj[a] instanceof VisualCanvas) {
				unGroupedCanvasCount++;
				if (!canvasPresent) {
					canvasPresent = true;
				} else {
					multipleCanvases = true;
				}
			} else if (obj[a] instanceof VisualCanvasGroup) {
				int i = ((VisualCanvasGroup) obj[a]).getCanvasCount();
				if (i > 1) {
					multipleCanvases = true;
				} else if (i == 1) {
					if (!canvasPresent) {
						canvasPresent = true;
					} else {
						multipleCanvases = true;
					}
				}
			}
			if (obj[a] instanceof VisualShape) {
				containsAnyShapes = true;
			}
			if (obj[a] instanceof Fillable) {
				Paint p = ((Fillable) obj[a]).getFill();
				if (!(p instanceof Color)) {
					containComplicatedFills = true;
				}
			}
			if (obj[a] instanceof VisualCanvasGroup) {
				groupCount++;
			}
		}

		// Fill handles make sense only for gradient or texture fills, node handles only for
		// shapes.
		fillHandlesItem.setEnabled(containComplicatedFills);
		nodeHandlesItem.setEnabled(containsAnyShapes);

		// A dirty action manager marks the window as modified through the windowModified client
		// property.
		boolean saveable = actionManager.isDirty();
		getRootPane().putClientProperty("windowModified", new Boolean(saveable));

		boolean isDocumentEmpty = visualRoot.getChildCount() == 0;
		boolean isDocumentWithoutCanvases = visualRoot.getCanvasCount() == 0;

		// Save needs changes and a non-empty root; Save As needs only a non-empty root; printing
		// needs at least one canvas.
		MiscAWT.setEnabled(fileMenu, actions.saveAnimation, saveable && !isDocumentEmpty);
		MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);
		MiscAWT.setEnabled(fileMenu, actions.printMenu, !isDocumentWithoutCanvases);
		MiscAWT.setEnabled(fileMenu, actions.printStoryboardMenu, !isDocumentWithoutCanvases);
		MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);

		toolbar.setEnabled(actions.saveAnimation, saveable && !isDocumentEmpty);

		MiscAWT.setEnabled(fileMenu, actions.makeAnimation, visualRoot.getCanvasCount() > 0);
		toolbar.setEnabled(actions.makeAnimation, visualRoot.getCanvasCount() > 0);

		MiscAWT.setEnabled(editMenu, actions.undo, actionManager.canUndo());
		MiscAWT.setEnabled(editMenu, actions.redo, actionManager.canRedo());

		toolbar.setEnabled(actions.undo, actionManager.canUndo());

		// Collapsible counts are refreshed before the expand and collapse items read them.
		frameTree.updateCollapsibleCounts();

		expandItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getExpandableNodeCount() > 0);
		collapseItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getCollapsibleNodeCount() > 0);

		boolean canvasVisible = vcp.getCanvas() != null;
		// Editing tools need a canvas that is not a transition canvas; recording only needs a
		// visible canvas.
		boolean canvasEditable = (vcp.getCanvas() != null) && !(vcp.getCanvas() instanceof TransitionCanvas);

		updateModeButtons();

		toolbar.setEnabled(actions.addShape, canvasEditable);
		toolbar.setEnabled(actions.arrowTool, canvasEditable);
		toolbar.setEnabled(actions.pencilTool, canvasEditable);
		toolbar.setEnabled(actions.penTool, canvasEditable);
		toolbar.setEnabled(actions.addText, canvasEditable);
		toolbar.setEnabled(actions.addAudioRecord, canvasVisible);

		boolean pasteEnabled;

		// Without a visible canvas, paste stays enabled only for a PaintableVector on the
		// clipboard.
		if (canvasVisible) {
			pasteEnabled = true;
		} else {
			Object clipboardObj = ClipboardManager.getClipboardContents(null);
			if (clipboardObj instanceof PaintableVector) {
				pasteEnabled = true;
			} else {
				pasteEnabled = false;
			}
		}

		toolbar.setEnabled(actions.paste, pasteEnabled);

		MiscAWT.setEnabled(editMenu, actions.paste, pasteEnabled);
		MiscAWT.setEnabled(frameMenu, actions.addText, canvasEditable);
		MiscAWT.setEnabled(frameMenu, actions.addImage, canvasEditable);

		double duration = visualRoot.getDuration();

		// The duration is rounded to two decimals. Example: 12.345 s gives (int)(1234.5 + 0.5) =
		// 1235, shown as 12.35.
		String s = " " + ((int) (duration * 100.0 + .5)) / 100.f;
		durationLabel.setText(new LocalizedString.Complex().append(new LocalizedString.Basic("durationLabel1")).append(s).append(
																					   new LocalizedString.Basic("durationLabel2")));
		durationLabel.setEnabled(duration > 0);

		int width = visualRoot.getWidth();
		int height = visualRoot.getHeight();
		sizeLabel.setEnabled(duration > 0);
		sizeLabel.setText(new LocalizedString.Basic("sizeLabelCombined", new String[]{width + "", height + ""}));

		// Revert needs unsaved changes and a saved file.
		MiscAWT.setEnabled(fileMenu, actions.revertAnimation, actionManager.isDirty() && docEditor.getSavedFile() != null);

		toolbar.setEnabled(actions.resize, canvasVisible);

		MiscAWT.setEnabled(frameMenu, actions.newGroup, canvasVisible);
		showRulersItem.setEnabled(canvasVisible);

		// Select All is disabled only for an empty root with nothing to undo.
		if (!actionManager.canUndo() && visualRoot.getChildCount() == 0) {
			MiscAWT.setEnabled(editMenu, actions.selectAll, false);
		} else {
			MiscAWT.setEnabled(editMenu, actions.selectAll, true);
		}

		MiscAWT.setEnabled(editMenu, actions.unselect, obj.length > 0);

		// Onion skinning needs two canvases, or one in camera mode, where it can show against the
		// live camera.
		int minCanvasCountForOS = 2;
		if (isCaptureMode()) {
			minCanvasCountForOS = 1;
		}
		onionSkin.setEnabled(visualRoot.getCanvasCount() >= minCanvasCountForOS);

		// Copy and duplicate need a selection; cut and delete also need nothing locked and
		// isDeleteAllowed.
		if (obj.length > 0) {
			MiscAWT.setEnabled(editMenu, actions.copy, true);
			toolbar.setEnabled(actions.copy, true);
			MiscAWT.setEnabled(editMenu, actions.duplicate, true);
			toolbar.setEnabled(actions.duplicate, true);

			MiscAWT.setEnabled(editMenu, actions.cut, !isAnythingLocked && isDeleteAllowed());
			toolbar.setEnabled(actions.cut, !isAnythingLocked && isDeleteAllowed());
			MiscAWT.setEnabled(editMenu, actions.delete, !isAnythingLocked && isDeleteAllowed());
		} else {
			MiscAWT.setEnabled(editMenu, actions.copy, false);
			toolbar.setEnabled(actions.copy, false);
			MiscAWT.setEnabled(editMenu, actions.cut, false);
			toolbar.setEnabled(actions.cut, false);
			MiscAWT.setEnabled(editMenu, actions.duplicate, false);
			toolbar.setEnabled(actions.duplicate, false);
			MiscAWT.setEnabled(editMenu, actions.delete, false);
		}

		// Only one of group and ungroup is visible at a time; group shows, disabled, when neither
		// applies.
		if (frameTree.groupEditor.canGroup(obj)) {
			groupButton.setVisible(true);
			ungroupButton.setVisible(false);
			toolbar.setEnabled(actions.group, true);
		} else if (frameTree.groupEditor.canUngroup(obj)) {
			groupButton.setVisible(false);
			ungroupButton.setVisible(true);
			toolbar.setEnabled(actions.ungroup, true);
		} else {
			groupButton.setVisible(true);
			ungroupButton.setVisible(false);
			toolbar.setEnabled(actions.group, false);
		}

		Guides guides = null;
		if (vcp != null) {
			if (vcp.getCanvas() != null) {
				guides = vcp.getCanvas().getGuides();
			}
		}

		// Guide items are disabled without guides, or when guides are visible but none exist and
		// rulers are hidden.
		if (guides == null) {
			showGuidesItem.setEnabled(false);
			clearGuidesItem.setEnabled(false);
			snapGuidesItem.setEnabled(false);
			lockGuidesItem.setEnabled(false);
			cropToGuidesItem.setEnabled(false);
		} else {
			if (guides.areVisible()) {
				if (guides.getGuidesCount() == 0 && !vcp.areRulersVisible()) {
					showGuidesItem.setEnabled(false);
					clearGuidesItem.setEnabled(false);
					snapGuidesItem.setEnabled(false);
					lockGuidesItem.setEnabled(false);
					cropToGuidesItem.setEnabled(false);
				} else {
					showGuidesItem.setSelected(true);
					snapGuidesItem.setSelected(guides.isGuideSnapOn());

					showGuidesItem.setEnabled(true);
					// Clear, lock and snap need at least one guide; cropping needs two guides
					// along one axis.
					clearGuidesItem.setEnabled(guides.getGuidesCount() > 0);
					lockGuidesItem.setEnabled(guides.getGuidesCount() > 0);
					snapGuidesItem.setEnabled(guides.getGuidesCount() > 0);
					cropToGuidesItem.setEnabled(guides.getHorizontalGuideCount() >= 2 ||
												guides.getVerticalGuideCount() >= 2);
				}
			} else {
				showGuidesItem.setSelected(false);
				snapGuidesItem.setSelected(false);
				lockGuidesItem.setEnabled(false);

				showGuidesItem.setEnabled(true);
				clearGuidesItem.setEnabled(false);
				snapGuidesItem.setEnabled(false);
				cropToGuidesItem.setEnabled(false);
			}

			zoomMenu.setEnabled(vcp != null && vcp.getCanvas() != null);
		}

		// Step items follow whether the shown canvas has a neighbour.
		VisualCanvas vc = vcp.getCanvas();

		controller.updateEnabledState();

		if (vc == null) {
			MiscAWT.setEnabled(frameMenu, actions.stepNext, false);
			MiscAWT.setEnabled(frameMenu, actions.stepPrev, false);
		} else {
			MiscAWT.setEnabled(frameMenu, actions.stepNext, vc.getNextCanvas() != null);
			MiscAWT.setEnabled(frameMenu, actions.stepPrev, vc.getPreviousCanvas() != null);
		}

		boolean textBoxFound = false;

		boolean multipleFramesSelected = false;

		Object[] sel = getSelectionModel().getSelection(); // note we don't sort

		VisualCanvas fCanvas = null;
		for (int i = 0; i < sel.length; i++) {
			Object o = sel[i];
			if (o instanceof VisualComponent) {
				o = ((VisualComponent) o).getCanvas();
			}
			if (o instanceof VisualCanvas) {
				if (fCanvas != null && fCanvas != o) {
					multipleFramesSelected = true;
					break;
				}
				fCanvas = (VisualCanvas) o;
			}
		}

		if (fCanvas != null && !multipleFramesSelected) {
			for (int a = 0; a < fCanvas.getChildCount(); a++) {
				VisualMember m = (VisualMember) fCanvas.getChildAt(a);
				if (m instanceof VisualScrollPane) {
					m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
				}
				if (m instanceof VisualTextBox) {
					textBoxFound = true;
				}
			}
		}

		// Chroma key needs an image or group on any canvas.
		chromaItem.setEnabled(getFirstChromaKeyableMember(false) != null);

		boolean show = false;
		// For a single selection, the Select Similar item names what it would select, or is hidden
		// otherwise.
		if (obj.length == 1) {
			if (TextBubbleEditor.isTextOrTextBubble(lead) || lead instanceof VisualTextBox) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_TEXT"));
			} else if (lead instanceof VisualImage || lead instanceof VisualGroup) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_GRAPHICS"));
			} else if (lead instanceof VisualShape) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_SHAPES"));
			} else if (lead instanceof TransitionCanvas) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_TRANSITIONS"));
			} else if (lead instanceof VisualCanvas) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_FRAMES"));
			}
		}
		selectSimilarItem.setVisible(show);
	}

	private void setMode(AbstractAction src) {
		// Hands the action to the panel, maps it to a mode and refreshes the tool buttons. Drawing
		// modes select the shown canvas, and shape mode falls back to the first shared shape.
		vcp.setAction(src);
		if (src == actions.arrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else if (src == actions.scaleArrowTool) {
			// The arrow variants stay in no mode and only switch the transform controls.
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			setTransformControlsMode(VisualTransformControls.MODE_SCALING);
		} else if (src == actions.rotateArrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			setTransformControlsMode(VisualTransformControls.MODE_ROTATING);
		} else if (src == actions.skewArrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			setTransformControlsMode(VisualTransformControls.MODE_SHEARING);
		} else if (src == actions.pencilTool) {
			vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
			selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
		} else if (src == actions.penTool) {
			vcp.setMode(VisualCanvasPanel.POLYGON_MODE);
			selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
		} else if (src == actions.addShape) {
			vcp.setMode(VisualCanvasPanel.SHAPE_MODE);
			selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
			if (vcp.getShape() == null) {
				vcp.setShapeMode(CoolShapes.global.getVisualShapes()[0]);
			}
		}
		updateModeButtons();
	}

	private void setTransformControlsMode(int mode) {
		// The controls come from the selected editor's visualTransformControls value; the canvas
		// repaints only when the mode actually changed.
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null) {
			VisualTransformControls vtc = (VisualTransformControls) docEditor.get("visualTransformControls", null);
			if (vtc != null) {
				if (vtc.setMode(mode)) {
					vcp.repaint();
				}
			}
		}
	}

	private int getTransformControlsMode() {
		// Returns -1 when there is no editor or no controls.
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null) {
			VisualTransformControls vtc = (VisualTransformControls) docEditor.get("visualTransformControls", null);
			if (vtc != null) {
				return vtc.getMode();
			}
		}
		return -1;
	}

	public void updateModeButtons() {
		// Each tool button shows as selected while the panel is in its mode.
		arrowToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.NO_MODE);
		addShapeButton.setSelected(vcp.getMode() == VisualCanvasPanel.SHAPE_MODE);
		pencilToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE);
		penToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.POLYGON_MODE);
	}

	private DocumentNode[] getSortedSelection() {
		// Sorts the selection by tree position with SelectionComparator; a null selection returns
		// null.
		if (selectionComparator == null) {
			selectionComparator = new SelectionComparator();
		}

		DocumentNode[] obj = selectionModel.getSelection();
		if (obj == null) {
			return null;
		}

		List selection = Arrays.asList(obj);
		Collections.sort(selection, selectionComparator);
		obj = DocumentNodeUtils.toDocumentNodeArray(selection);
		return obj;
	}

	protected void deleteSelection(boolean fromKey) {
		deleteSelection(fromKey, false);
	}

	protected boolean isDeleteAllowed() {
		// The only frame of a document whose root has one child cannot be deleted.
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		DocumentNode[] s = docEditor.getSelectionModel().getSelection();
		// the only frame of the document may not be deleted
		if (s.length == 1 && visualRoot.getChildCount() == 1) {
			if (s[0] == visualRoot.getChildAt(0) && s[0] instanceof VisualCanvas) {
				return false;
			}
		}
		return true;
	}
	
	/** for determining which content component last had focus */
	Object lastMainComponentWithFocus;
	
	/**
	 * Returns early when deletion is not allowed, the selection is empty, or a key delete targets
	 * only the shown frame without canDeleteFrame.
	 */
	protected void deleteSelection(boolean fromKey, boolean canDeleteFrame) {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		DocumentNode[] s = docEditor.getSelectionModel().getSelection();

		if(!isDeleteAllowed()) return;

		if(s.length == 0 || (s.length == 1 && s[0] == getCanvas() && fromKey && !canDeleteFrame)) return;
	
		int r = -1;
		// When a frame is deleted, r remembers the row above the lead.
		for(int i = 0; i < s.length; i++) {
			if(s [i] instanceof VisualCanvas) {
				r = frameTree.getLeadSelectionRow() - 1;
			}
		}

		super.deleteSelection(false);

		// After deleting at the end of the tree, the nearest row at or above r whose node is not
		// selected gets selected. Example: with five rows and the last one deleted, r is 3 and row
		// 3 becomes the selection.
		if(r >= frameTree.getRowCount()-1 && frameTree.getRowCount() > 1) {
			TreePath p = null;

			for(; r >= 0; r--) {
				p = frameTree.getPathForRow(r);

				if(p != null) {
					DocumentNode obj = 
						((DocumentNode.TreeNodeView)p.getLastPathComponent()).getDocumentNode();
					DocumentNode[] array = new DocumentNode[] {obj};
		
					if(!selectionModel.contains(obj)) {
						selectionModel.setSelection(array);
						break;
					}
				}
			}
		}
	}
	
	protected boolean duplicateSelection(boolean offset) {
		// Frames, groups and audio entries are cloned. Frames and groups are added with type 2,
		// keeping their durations, and audio goes in at the timeline time; a selection with none
		// of these uses the inherited duplicate.
		Object[] obj = getSortedSelection();
		
		Vector clones = null;
		Vector audio = null;

		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof VisualCanvas) {
				if(clones == null) {
					clones = new Vector();
				}

				clones.add(((VisualCanvas)obj[i]).cloneNode()); 
			} else if(obj[i] instanceof VisualCanvasGroup) {
				if(clones == null) {
					clones = new Vector();
				}
				
				clones.add(((VisualCanvasGroup)obj[i]).cloneNode());
			} else if(obj[i] instanceof AudioEntry) {
				if(audio == null) {
					audio = new Vector();
				}
				
				audio.add(((AudioEntry)obj[i]).cloneNode()); 
			}
		}
		
		if(clones == null && audio == null) {
			return super.duplicateSelection(offset);
		} else {
			if(clones != null) {
				addFramesOrGroups((DocumentNode[])clones.toArray(new DocumentNode[clones.size()]), 2);
			}
			
			if(audio != null) {
				addAudioEntries((AudioEntry[])audio.toArray(new AudioEntry[audio.size()]));
			}
			
			return true;
		}
	}
	
	public void selectAll() {
		// Select All goes to the view that has focus or had it last: storyboard, frame tree,
		// timeline, then the canvas.
		if(storyboard.hasFocus() || lastMainComponentWithFocus == storyboard.list) {
			storyboard.selectAll();
		} else if(frameTree.hasFocus() || lastMainComponentWithFocus == frameTree) {
			frameTree.selectAll();
		} else if(timeline.hasFocus() || lastMainComponentWithFocus == timeline) {
			timeline.selectAll();
		} else {
			super.selectAll();
		}
	}
	
	public DefaultTreeModel getTreeModel() {
		return treeModel;
	}
	
	public JMenuItem[][] getRulerContextualMenuItems() {
		// Rulers form the first group of the ruler context menu, guide items the second.
		return new JMenuItem[][] {
			{showRulersItem},
			{showGuidesItem, snapGuidesItem, lockGuidesItem, clearGuidesItem}
		};
	}
	
	public void setProjectChromakey() {
		// Shows the chroma key dialog for the first keyable image or group and applies the
		// accepted filter to the whole document or to that member only.
		Chromakey chromakeyFilter = new Chromakey();
		
		// These stored values are only defaults; a copy of a global filter already on the document
		// replaces this object, so a key for one image leaves the document's own untouched.
		chromakeyFilter.setChromaKeying(false);
		chromakeyFilter.setGlobalKey(PreferenceManager.roaming.getBoolean("filter.chromakey.global", true));
		chromakeyFilter.setChromaKeyColor(PreferenceManager.roaming.getColor("filter.chromakey.color", Color.green));
		chromakeyFilter.setChromaRange(PreferenceManager.roaming.getFloat("filter.chromakey.tolerance", -.5f));
				
		// A global filter lives on the document root and is applied from there.
		DocumentNode realRoot = visualRoot.getDocument().getRoot();

		Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		
		if(pf != null && pf instanceof Chromakey) {
			chromakeyFilter = (Chromakey)((Chromakey)pf).clone();
		}
		
		VisualMember chromaMember = getFirstChromaKeyableMember(true);
		
		if(chromaMember == null) throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
		
		BufferedImage image = null;
		boolean cached = false;
		if(chromaMember instanceof VisualImage) {
			cached = chromaMember.isCached();
			image = ((VisualImage)chromaMember).getBufferedImage();
		} else if(chromaMember instanceof VisualGroup) {
			// The group is painted with its filters removed, so the dialog sees the unkeyed image;
			// the filters are then restored.
			VisualGroup vg = (VisualGroup)chromaMember;
			cached = chromaMember.isCached();
			ImageFilter[] f = vg.getImageFilter();
			vg.setImageFilter(null);
			vg.setDirty(true);
			image = MiscAWT.paint(new Object[] {vg}, null, false, false, true);
			vg.setImageFilter(f);
		}
		
		
		if(image == null) throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
		
		Chromakey originalFilter = null;
		
		originalFilter = (Chromakey)chromakeyFilter.clone();
		
		int value = FRChromakeyDialog.showDialog(this, image, chromakeyFilter);	
		
		
		// A member that was cached before is cached again after the dialog.
		if(cached) chromaMember.cache();
		
		// A result of 1 with a changed filter stores the settings as new defaults and performs the
		// filter action.
		if(value == 1 && !chromakeyFilter.equals(originalFilter)) {
			PreferenceManager.roaming.setBoolean("filter.chromakey.global", chromakeyFilter.isGlobalKey());
			PreferenceManager.roaming.setColor("filter.chromakey.color", chromakeyFilter.getChromaKeyColor());
			PreferenceManager.roaming.setFloat("filter.chromakey.tolerance", chromakeyFilter.getChromaRange());
			
			try {
				com.t4l.action.Action a;
				
				if(chromakeyFilter.isGlobalKey()) {
					a = new SetImageFilterAction(docEditor, new DocumentNode[] {realRoot}, chromakeyFilter, true, false);
				} else {
					a = new SetImageFilterAction(docEditor, new DocumentNode[] {chromaMember}, chromakeyFilter, false, false);
				}
				
				docEditor.getActionManager().perform(a);
			} catch(Exception e) {
				ErrorManager.println(e);
				MessageDialog.showErrorDialog(this, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
			}
		} 
	}
	
	private VisualMember getFirstChromaKeyableMember(boolean checkSelection) {
		// Looks for an image or group in order: the lead selection, the rest of the selection, the
		// shown canvas's direct children, then every canvas. With checkSelection false only the
		// last step runs.
		if(checkSelection) {
			Object sel = selectionModel.getLeadingSelection();
			
			if(sel != null) {
				if(sel instanceof VisualImage) {
					return (VisualImage)sel;
				} else if(sel instanceof VisualGroup) {
					return (VisualGroup)sel;
				}
			}
			
			Object[] s = selectionModel.getSelection();
			
			for(int i = 0; i < s.length; i++) {
				sel = s[i];
				if(sel != null) {
					if(sel instanceof VisualImage) {
						return (VisualImage)sel;
					} else if(sel instanceof VisualGroup) {
						return (VisualGroup)sel;
					}
				}
			}
			
			VisualCanvas vc = vcp.getCanvas();
			int c = vc.getChildCount();
			for(int i = 0; i < c; i++) {
				DocumentNode node = vc.getChildAt(i);
				
				if(node instanceof VisualImage) {
					return (VisualImage)node;
				} else if(node instanceof VisualGroup) {
					return (VisualGroup)node;
				}
			}
		}
		
		Iterator iter = visualRoot.getCanvasIterator();
		
		while(iter.hasNext()) {
			VisualCanvas vc = (VisualCanvas)iter.next();
			int c = vc.getChildCount();
			for(int i = 0; i < c; i++) {
				DocumentNode node = vc.getChildAt(i);
				
				if(node instanceof VisualImage) {
					return (VisualImage)node;
				} else if(node instanceof VisualGroup) {
					return (VisualGroup)node;
				}
			}
		}
		
		return null;
	}
	
	public boolean getMediaLibraryDefaultState(String key) {
		// Three library keys start hidden, one of them only on the Mac.
		if(key.equals(LibraryPanel.KEY_MYDOCUMENTS)) return false;
		
		if(OSTricks.usingMac && key.equals(LibraryPanel.KEY_MYPICTURES)) return false;

		if(key.equals(LibraryPanel.KEY_PHOTOS)) return false;
		
		return true;
	}
	
	public String[] getMediaLibraryKeys() {
		// One key is left out on Linux and one more is added on the Mac.
		ArrayList keys = new ArrayList();
		
		keys.add(LibraryPanel.KEY_MYDOCUMENTS);
		keys.add(LibraryPanel.KEY_MYPICTURES);
		keys.add(LibraryPanel.KEY_MYMUSIC);
		keys.add(LibraryPanel.KEY_CAMERA);
		keys.add(LibraryPanel.KEY_CLIPART);
		keys.add(LibraryPanel.KEY_PHOTOS);
		keys.add(LibraryPanel.KEY_SOUNDS);
		if(!OSTricks.usingLinux) keys.add(LibraryPanel.KEY_ITUNES);
		keys.add(LibraryPanel.KEY_TUTORIALS);
		keys.add(LibraryPanel.KEY_PICS4LEARNING);
		keys.add(LibraryPanel.KEY_DVCAMERA);
		keys.add(LibraryPanel.KEY_MEDIASERVER);
		
		if(OSTricks.usingMac) {
			keys.add(LibraryPanel.KEY_IPHOTO);
		}

		return (String[])keys.toArray(new String[keys.size()]);
	}
	
	protected void selectSimilar() {
		// Selects everything like the lead: transitions select all transition canvases, frames all
		// other canvases, text all text and bubbles, images and groups each other except bubbles,
		// and anything else members of exactly the same class.
		DocumentNode cur = getSelectionModel().getLeadingSelection();
		
		boolean isText = TextBubbleEditor.isTextOrTextBubble(cur);
		boolean isImageOrGroup = !isText && (cur instanceof VisualImage || cur instanceof VisualGroup);
		boolean isTransition = cur instanceof TransitionCanvas;
		boolean isCanvas = !isTransition && cur instanceof VisualCanvas;
		
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		Vector list = new Vector();
		VisualCanvas[] canvii = visualRoot.getCanvases();
		
		for(int i = 0; i < canvii.length; i++) {
			VisualCanvas canvas = canvii[i];
			
			if(isTransition && canvas instanceof TransitionCanvas) {
				list.add(canvas);
			} else if(isCanvas && !(canvas instanceof TransitionCanvas)) {
				list.add(canvas);
			} else {
				for(int a = 0; a < canvas.getChildCount(); a++) {
					DocumentNode c = canvas.getChildAt(a);
					if(isText && TextBubbleEditor.isTextOrTextBubble(c)) {
						list.add(c);
					} else if(c.getClass().equals(cur.getClass())) {
						list.add(c);
					} else if(isImageOrGroup && (c instanceof VisualImage || c instanceof VisualGroup) && !TextBubbleEditor.isTextBubble(c)) {
						list.add(c);
					}
				}
			}
		}
		
		getSelectionModel().setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
				
		// Focus moves to the canvas after the selection changes.
		vcp.getContentPanel().requestFocus();
	}
	
	protected Collection getDefinedPreferences() {
		// The general preferences without print handling, plus movie, frame, drawing shape and
		// sound preferences.
		Vector prefs = ApplicationFrame.makeGeneralPrefs(this);
		CollectionUtils.filter(prefs, new NotPredicate(new InstanceofPredicate(PrintHandlingPreference.class)));
		prefs.add(new MoviePreference());
		prefs.add(new FramePreference());
		prefs.add(new DrawingShapePreference());
		prefs.add(new SoundAndVideoPreference(AudioUtilities.VALUE_QUALITY_LOW, false, true));
		return prefs;
	}
	
	protected void handlePreferencesUpdate() {
		// The library refreshes on the event thread after preferences change.
		if(library != null) {
			Runnable u = new Runnable() {
				public void run() {
					library.update();
				}
			};
			
			MiscAWT.runInEventDispatchThread(false, u);
		}
	}
	
	public void addTransition(Transition transition, TransitionOption option) {
		// Inserts a transition canvas the size of the shown frame next to it. An existing
		// transition at or right after the shown frame is replaced in the same action, which ends
		// with the new transition selected.
		VisualCanvas oldCanvas = getCanvas();
		
		if(oldCanvas == null) return;
		
		VisualCanvas newCanvas = new TransitionCanvas(transition, option, oldCanvas.getWidth(), oldCanvas.getHeight());
		setDefaultDuration(new DocumentNode[] {newCanvas});

		
		VisualCanvas toRemove = null;
		
		if(oldCanvas instanceof TransitionCanvas) {
			toRemove = oldCanvas;
		} else if(oldCanvas.getNextCanvas() instanceof TransitionCanvas) {
			toRemove = oldCanvas.getNextCanvas();
		}
		
		try {
			com.t4l.action.Action add = new AddAction(getDocumentEditor(), TreePosition.forSibling(oldCanvas), new DocumentNode[] {newCanvas}, false, 0);
	
			if(toRemove != null) {
				RemoveAction remove = new RemoveAction(getDocumentEditor(), new DocumentNode[] {toRemove});
				
				add = new CombinedAction(add, remove);
				add.setSelectionAfterAction(new DocumentNode[] {newCanvas});
			}
			
			getActionManager().perform(add);
			
			showEditingPanel();
		} catch(Exception e) {
			ErrorManager.println(e);
		}
	}
	
	public Object assignRecordedAttributes(Object obj) {
		// Gives new objects the recorded stroke and fill, except library members, canvases,
		// groups, freehand sketches and objects straight from graphic files. Pasted text and nodes
		// marked should not reassign are returned with only the adjusted yet mark set.
		if(obj == null) return null;
		
		if(obj instanceof VisualMember && ((VisualMember)obj).getValue("library member") != null) return obj;
		
		if((obj instanceof VisualCanvas) || (obj instanceof VisualCanvasGroup)) return obj;
				
		getDocumentEditor();
				
		boolean shouldIgnore = obj instanceof VisualTextBox && ((VisualTextBox)obj).getTransientValue("pasted from attributed string") != null; 
		shouldIgnore = shouldIgnore || (obj instanceof DocumentNode && ((DocumentNode)obj).getTransientValue("should not reassign") != null);
		
		boolean isFreeHandSketch = obj instanceof VisualShape && ((VisualShape)obj).getVectorizer() instanceof SimpleVectorizer;
		boolean isPolygon = obj instanceof VisualShape && ((VisualShape)obj).getVectorizer() instanceof PolygonVectorizer;

		if(isFreeHandSketch) return obj;
		
		Object src = null;
		
		if(obj instanceof DocumentNode) {
			src = ((DocumentNode)obj).getTransientValue("source");
		}
		
		// nodes that come straight from a graphic file keep their own attributes
		if(src instanceof File) {
			File file = (File)src;
			
			if(Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName())) return obj;
		}
		
		// The mark is set only once per node.
		if(((DocumentNode)obj).getTransientValue("adjusted yet") == null) {
			((DocumentNode)obj).setTransientValue("adjusted yet", Boolean.TRUE);
		}
		
		if(obj instanceof HasStroke && !shouldIgnore) {
			StrokeEditor.assignRecordedStroke((HasStroke)obj, vcp);
		}
		
		if(obj instanceof HasOptionalFill && !shouldIgnore) {
			FillableEditor.assignRecordedPaint((HasOptionalFill)obj, vcp);
		}
		
		return obj;
	}
	
	public boolean isMemberSupported(VisualMember m) {
		// Netcasts and tables are rasterized when added.
		if(m instanceof VisualNetcast || m instanceof VisualTable) return false;
		
		return true;
	}
	
	private void recordAudio() {
		// Records, resamples to the recording quality preference, and adds a new entry built from
		// the resampled data at the insertion time.
		checkSpaceForNewAudio(true);
		
		AudioEntry r = AudioUtilities.record(this);
		
		if(r != null) {
			String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_LOW);

			try {
				AudioUtilities.resampleAudioEntry(r, quality);
				AudioEntry resampled = new AudioEntry(r.getStartTime(), r.getFile(), r.getName(), r.getDuration());
				addAudioEntry(resampled, null);
			} catch(Exception e) {
				ErrorManager.println(e);
			}
		}
	}
	
	private boolean stopPlayback() {
		// Returns true only when playback was running and has been stopped.
		if(controller.isPlaying()) {
			controller.stop();
			return true;
		} else {
			return false;
		}
	}
	
	public void syncPlaybackToTimeline(double time) {
		// Shows the canvas at the time during playback; outside the animation a later time shows
		// the last canvas and an earlier one the first at position 0.
		VisualCanvas vc;
		
		vc = visualRoot.getCanvasAtTime(time);
		
		if(vc == null) {
			if(time > 0) {
				vc = visualRoot.getLastCanvas();
			} else {
				vc = visualRoot.getFirstCanvas();
				time = 0;
			}
		}
		
		float percent = 0;
		
		if(vc != null) {
			double canvasTime = time - visualRoot.getStartTimeOfCanvas(vc);
			percent = vc.getPercentForTime(canvasTime);
		}
		
		vcp.setPlaybackCanvas(vc, percent);
	}

    /**
     * Panel for empty animations.
     */
    class EmptyAnimationPanel extends LocalizedPanel {

        /**
         * Both texts are rebuilt by updateLocale when the language changes.
         */
        SimpleTextBoxComponent text1 = new SimpleTextBoxComponent(
                Strings.getDefaultStrings().get("emptyAnimationText1"), 18.0f);

        SimpleTextBoxComponent text2 = new SimpleTextBoxComponent(
                Strings.getDefaultStrings().get("emptyAnimationText2"), 14.0f);

        public void updateLocale(Locale l) {
            text1.setText(Strings.Get("emptyAnimationText1"));
            text2.setText(Strings.Get("emptyAnimationText2"));
        }

        Toolbar myToolbar = new Toolbar();

        /**
         * Accepts files dropped on the empty card by passing the drop to the preview panel, with a
         * thicker border while something is dragged over it.
         */
        DropTargetListener dropTargetListener = new DropTargetListener() {

            /**
             * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
             */
            public void dragEnter(DropTargetDragEvent e) {
                dragOver(e);
            }

            /**
             * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
             */
            public void dragExit(DropTargetEvent e) {
                setDraggingOver(false);
            }

            /**
             * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
             */
            public void dragOver(DropTargetDragEvent e) {
                // A move is accepted as a move; any other drop action is accepted as a copy.
                setDraggingOver(true);
                int preferredAction = e.getDropAction();
                if (preferredAction == DnDConstants.ACTION_MOVE) {
                    e.acceptDrag(DnDConstants.ACTION_MOVE);
                } else {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }

            // The border is reset in finally, so a failed drop still clears it.
            public void drop(DropTargetDropEvent e) {
                try {
                    FRPreview vcp = (FRPreview) getVisualCanvasPanel();
                    if (vcp != null)
                        vcp.drop(e);
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    setDraggingOver(false);
                }
            }

            /**
             * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
             */
            public void dropActionChanged(DropTargetDragEvent e) {

            }
        };

        public void setDraggingOver(boolean b) {
            if (b) {
                setBorder(draggingBorder);
            } else {
                setBorder(normalBorder);
            }
        }

        /**
         * A 1 pixel gray border normally and a 2 pixel dark gray one while dragging.
         */
        Border normalBorder = new LineBorder(Color.gray, 1);

        Border draggingBorder = new LineBorder(Color.darkGray, 2);

        public EmptyAnimationPanel() {
            // Fillers above and below centre the text, add-frame toolbar and second text
            // vertically.
            super(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 1.0;
            add(new JPanel(), c);
            c.gridy++;
            c.weighty = 0;
            c.insets = new Insets(5, 5, 5, 5);
            add(text1, c);

            c.gridy++;
            c.fill = GridBagConstraints.NONE;

            ToolbarButton addBlankFrameButton = new LocalizedToolbarButton(
                    actions.addFrameBlank, 3, false, false, false,
                    Strings.DEFAULT, "Frames.addFrameBlank");

            ToolbarButton addFrameFromFileButton = new LocalizedToolbarButton(
                    actions.addFrameFile, 3, false, false, false,
                    Strings.DEFAULT, "Frames.addFrameFile");

            ToolbarButton addFrameFromFolderButton = new LocalizedToolbarButton(
                    actions.addFrameFolder, 3, false, false, false,
                    Strings.DEFAULT, "Frames.addFrameFolder");

            // The add-frame buttons here use the toolbar menu icons loaded relative to this class.
            addBlankFrameButton.setIcon(new ImageIcon((class$com$t4l$frames$FRWindow == null ? (class$com$t4l$frames$FRWindow = class$("com.t4l.frames.FRWindow"))
                    : class$com$t4l$frames$FRWindow).getResource("resources/toolbarMenuFrameBlank.png")));
            addFrameFromFileButton.setIcon(new ImageIcon((class$com$t4l$frames$FRWindow == null ? (class$com$t4l$frames$FRWindow = class$("com.t4l.frames.FRWindow"))
                    : class$com$t4l$frames$FRWindow).getResource("resources/toolbarMenuFrameFile.png")));
            addFrameFromFolderButton.setIcon(new ImageIcon((class$com$t4l$frames$FRWindow == null ? (class$com$t4l$frames$FRWindow = class$("com.t4l.frames.FRWindow"))
                    : class$com$t4l$frames$FRWindow).getResource("resources/toolbarMenuFrameFolder.png")));

            myToolbar.add(addBlankFrameButton);
            myToolbar.add(addFrameFromFileButton);
            myToolbar.add(addFrameFromFolderButton);

            myToolbar.setTextVisible(false);
            add(myToolbar, c);

            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(text2, c);
            c.gridy++;
            c.weighty = 1.0;
            add(new JPanel(), c);
            setBorder(normalBorder);
            new DropTarget(this, dropTargetListener);
        }

    }

    // ----------------------------------------------
    // for handling menu items, toolbar buttons, keystrokes, etc.
    // ----------------------------------------------
    /**
     * Listens for selection state changes of the menu items of view toggles.
     */
    class ViewMenuListener implements ItemListener, ActionListener {

        /**
         * Called when the selection state of one of the view toggles change.
         */
        public void itemStateChanged(ItemEvent e) {
            // Playback stops first; each toggle then applies its setting and the controls are
            // refreshed.
            stopPlayback();
            // turn on and off rulers, guides, fill and node handles
            Object src = e.getSource();

            // get the guides from the visual canvas, so their
            // settings can be changed
            Guides guides = null;
            if (vcp != null && vcp.getCanvas() != null){
                guides = vcp.getCanvas().getGuides();
            }

            // Node and fill handle settings are also stored as the user's defaults.
            if (src == showRulersItem) {
                vcp.setRulersVisible(showRulersItem.isSelected());

            } else if (src == nodeHandlesItem) {
                vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
                // save as the user's default value
                PreferenceManager.roaming.setBoolean("node.handles",
                        nodeHandlesItem.isSelected());

            } else if (src == fillHandlesItem) {
                vcp.setShowPaintHandles(fillHandlesItem.isSelected());
                // save as the user's default value
                PreferenceManager.roaming.setBoolean("fill.handles",
                        fillHandlesItem.isSelected());

            } else if (src == showGuidesItem && guides != null) {
                guides.setVisible(showGuidesItem.isSelected());
                vcp.repaint();

            } else if (src == lockGuidesItem && guides != null) {
                // Lock and snap take effect only while the guides are visible.
                if (guides.areVisible())
                    guides.setLocked(lockGuidesItem.isSelected());

            } else if (src == snapGuidesItem && guides != null) {
                if (guides.areVisible())
                    guides.setGuideSnapOn(snapGuidesItem.isSelected());
            }
            updateControls();
        }

        /**
         * Called when zooming operations are requested from the menu.
         */
        public void actionPerformed(ActionEvent e) {
            // Zoom items set fixed scales, 0.25 to 10, or fit to window.
            stopPlayback();
            Object src = e.getSource();

            if (src == zoomItem_25) {
                vcp.setZoom(.25);
            } else if (src == zoomItem_50) {
                vcp.setZoom(.5);
            } else if (src == zoomItem_100) {
                vcp.setZoom(1.0);
            } else if (src == zoomItem_200) {
                vcp.setZoom(2.0);
            } else if (src == zoomItem_500) {
                vcp.setZoom(5.0);
            } else if (src == zoomItem_1000) {
                vcp.setZoom(10.0);
            } else if (src == zoomItem_TOFIT) {
                vcp.setZoom("ZOOM TO FIT");
            }
            updateControls();
        }
    } // toggle for guide snapping
    /**
     * Toggle for locking guides; its state is applied by viewMenuListener only while guides are
     * visible.
     */
    LocalizedCheckBoxMenuItem lockGuidesItem; // toggle for locking guides
    public LocalizedCheckBoxMenuItem fillHandlesItem;

    {
        // Runs after the field initializers above it and replaces the zoom items created there.
        zoomItem_25 = new LocalizedMenuItem("25%");
        zoomItem_50 = new LocalizedMenuItem("50%");
        zoomItem_100 = new LocalizedMenuItem("100%");
        zoomItem_200 = new LocalizedMenuItem("200%");
        zoomItem_500 = new LocalizedMenuItem("500%");
        zoomItem_1000 = new LocalizedMenuItem("1000%");
        zoomItem_TOFIT = new LocalizedMenuItem(
                "ApplicationFrame.ZoomToFitMenu");
    }

    // cached class object used to load resources
    static Class class$com$t4l$frames$FRWindow;

    /**
     * Resolves a class by name, turning a missing class into NoClassDefFoundError.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Orders nodes by their position in the document tree.
     */
    class SelectionComparator implements Comparator {

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object first, Object second) {
            // Orders nodes by the sum of their indexes on the path up to visualRoot. Example: a
            // canvas at index 2 inside a group at index 1 scores 3.
            if (first instanceof DocumentNode.TreeNodeView
                    && second instanceof DocumentNode.TreeNodeView) {
                first = ((DocumentNode.TreeNodeView) first).getDocumentNode();
                second = ((DocumentNode.TreeNodeView) second).getDocumentNode();
            }
            if (first instanceof DocumentNode && second instanceof DocumentNode) {
                DocumentNode node = (DocumentNode) first;
                DocumentNode parent = ((DocumentNode) first).getParent();
                int index0 = parent.getIndex(node);
                while ((parent.getParent() != null)
                        && (parent != visualRoot)) {
                    node = parent;
                    parent = parent.getParent();
                    index0 += parent.getIndex(node);
                }

                node = (DocumentNode) second;
                parent = ((DocumentNode) second).getParent();
                int index1 = parent.getIndex(node);
                while ((parent.getParent() != null)
                        && (parent != visualRoot)) {
                    node = parent;
                    parent = parent.getParent();
                    index1 += parent.getIndex(node);
                }

                return index0 - index1;
            }
            return 0;
        }

    }

    /**
     * The onion skin panel.
     */
    class OnionSkinPanel extends JPanel {

        /**
         * The onion skin checkbox; toggling it only repaints the preview.
         */
        LocalizedCheckBox button = new LocalizedCheckBox("OnionSkin");

        ActionListener onionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                vcp.repaint();
            }
        };

        public boolean isActive() {
            return button.isSelected();
        }

        public OnionSkinPanel() {
            super(new GridBagLayout());
            // make sure the font isn't too big
            Font f = button.getFont();
            float prefSize = 11f;
            if (f.getSize2D() > 14)
                prefSize = 14f;
            button.setFont(f.deriveFont(prefSize));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.BOTH;
            add(button, c);

            button.addActionListener(onionListener);

            button.setToolTipText(new LocalizedString.Basic("OnionSkin_tip"));
        }

        /**
         * Enabling the panel enables only its checkbox.
         */
        public void setEnabled(boolean b) {
            button.setEnabled(b);
        }

    }

    class HorizontalToolbar extends Toolbar {

        /**
         * init runs from the field initializer of toolbar, so it fills the outer button fields
         * before the FRWindow constructor body.
         */
        public HorizontalToolbar() {
            init();
        }

        public void init() {

            copyButton = actions.makeToolbarButton(actions.copy, false, false);
            pasteButton = actions
                    .makeToolbarButton(actions.paste, false, false);
            undoButton = actions.makeToolbarButton(actions.undo, false, false);
            duplicateButton = actions.makeToolbarButton(actions.duplicate,
                    false, false);
            groupButton = actions.makeToolbarButton(actions.group, false, false);
            ungroupButton = actions.makeToolbarButton(actions.ungroup, false,
                    false);
            addTextButton = actions
                    .makeToolbarButton(actions.addText, false, false);
            resizeButton = actions.makeToolbarButton(actions.resize, false,
                    false);
            // The shape button's popup menu is replaced by initializeShapes with the shape grid.
            addShapeButton = actions.makeToolbarPopup(actions.addShape,
                    new AbstractAction[] {}, new boolean[] {}, false, true,
                    false, false, true);
            // The arrow tool popup holds scale, rotate and skew in that order; the listener below
            // relies on those indexes.
            arrowToolButton = actions.makeToolbarPopup(actions.arrowTool,
                    new AbstractAction[] { actions.scaleArrowTool,
                            actions.rotateArrowTool, actions.skewArrowTool },
                    new boolean[] { false, false, false }, false, true, true,
                    false, true);

            // arm the menu item of the current transform mode
            arrowToolButton.getPopupMenu().addPopupMenuListener(
                    new PopupMenuListener() {

                        public void popupMenuCanceled(PopupMenuEvent e) {
                        }

                        public void popupMenuWillBecomeInvisible(
                                PopupMenuEvent e) {
                        }

                        public void popupMenuWillBecomeVisible(
                                PopupMenuEvent e) {
                            // Arms the popup item matching the current transform mode; with no
                            // controls it leaves the items as they are.
                            int mode = getTransformControlsMode();
                            if (mode == -1)
                                return;

                            ((JMenuItem) arrowToolButton.getPopupMenu()
                                    .getComponent(0)).setArmed(false);
                            ((JMenuItem) arrowToolButton.getPopupMenu()
                                    .getComponent(1)).setArmed(false);
                            ((JMenuItem) arrowToolButton.getPopupMenu()
                                    .getComponent(2)).setArmed(false);

                            if (mode == VisualTransformControls.MODE_SCALING) {
                                ((JMenuItem) arrowToolButton.getPopupMenu()
                                        .getComponent(0)).setArmed(true);
                            } else if (mode == VisualTransformControls.MODE_ROTATING) {
                                ((JMenuItem) arrowToolButton.getPopupMenu()
                                        .getComponent(1)).setArmed(true);
                            } else if (mode == VisualTransformControls.MODE_SHEARING) {
                                ((JMenuItem) arrowToolButton.getPopupMenu()
                                        .getComponent(2)).setArmed(true);
                            }
                        }

                    });

            // The pencil and pen tools are made as toggle-style toolbar buttons.
            pencilToolButton = actions.makeToolbarButton(actions.pencilTool,
                    false, true);
            penToolButton = actions.makeToolbarButton(actions.penTool, false,
                    true);
            addAudioButton = actions.makeToolbarButton(actions.addAudioRecord,
                    false, false);

            // The add-frame popup lists blank, file and folder in that order, matching the icons
            // set below.
            addFrameToolbarButton = actions.makeToolbarPopup(actions.addFrame,
                    new AbstractAction[] { actions.addFrameBlank,
                            actions.addFrameFile, actions.addFrameFolder },
                    new boolean[] { true, true, true }, false, false, true,
                    false, true);

            // give the menu items of the popup menu their icons
            MenuElement[] me = addFrameToolbarButton.getPopupMenu()
                    .getSubElements();

            ((JMenuItem) me[0]).setIcon(new ImageIcon((class$com$t4l$frames$FRWindow == null ? (class$com$t4l$frames$FRWindow = class$("com.t4l.frames.FRWindow"))
                    : class$com$t4l$frames$FRWindow).getResource("resources/toolbarMenuFrameBlank.png")));
            ((JMenuItem) me[1]).setIcon(new ImageIcon((class$com$t4l$frames$FRWindow == null ? (class$com$t4l$frames$FRWindow = class$("com.t4l.frames.FRWindow"))
                    : class$com$t4l$frames$FRWindow).getResource("resources/toolbarMenuFrameFile.png")));
            ((JMenuItem) me[2]).setIcon(new ImageIcon((class$com$t4l$frames$FRWindow == null ? (class$com$t4l$frames$FRWindow = class$("com.t4l.frames.FRWindow"))
                    : class$com$t4l$frames$FRWindow).getResource("resources/toolbarMenuFrameFolder.png")));

            ToolbarButton openAnimButton = actions.makeToolbarButton(
                    actions.openAnimation, false, false);
            ToolbarButton saveAnimButton = actions.makeToolbarButton(
                    actions.saveAnimation, false, false);
            ToolbarButton makeAnimButton = actions.makeToolbarButton(
                    actions.makeAnimation, false, false);

            // The buttons are laid out as file, clipboard, grouping, adding, tools and resize
            // sections.
            add(openAnimButton);
            add(saveAnimButton);
            add(makeAnimButton);
            addSeparator();
            add(copyButton);
            add(pasteButton);
            add(undoButton);
            addSeparator();
            add(duplicateButton);
            add(groupButton);
            add(ungroupButton);
            addSeparator();
            add(addFrameToolbarButton);
            add(addAudioButton);
            addSeparator();
            add(arrowToolButton);
            add(addTextButton);
            add(addShapeButton);
            add(pencilToolButton);
            add(penToolButton);
            addSeparator();
            add(resizeButton);

        }
    }

    /** the storyboard panel. this is where the animation can be edited
     * in a storyboard format.
     */
    FRStoryboard storyboard;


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
            // Passes every argument straight to FileDocumentEditor.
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
            // Same as the other constructor without a preference manager.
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
                // The lock on the previous file is released before the saved file is cleared.
                setFileLocking(getSavedFile(), false);
                }

            // Set the new file to null.
            setSavedFile(null);

            // Set the new default name.
            setName(Strings.Get("WINDOW_DEFAULT_DOCUMENT_NAME"));

            // Clearing the counter makes the next blank frame UNTITLED_FIRST_FRAME again.
            animation.setValue("blank_frame_counter", null);

            updateFrameTitle();

            // de-select current frame
            FRWindow.this.vcp.setCanvas(null);

            // clear out all frames
            for (int i = 0; i < animation.getChildCount (); i++)
            {
                // Each child of the animation, the visual root and any audio tracks, has its
                // children replaced by none, notifying the frame tree's model.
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


            // The editor is pointed at the emptied animation's document last.
            setDocument(animation.getDocument());
        }

        /**
         * Save the file.
         *
         * @return true if successful, false if not
         */
        public boolean save()
        {
            // Background jobs finish before the inherited save runs.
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
            // Without a saved file there is nothing to revert to, and an error is shown.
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

            // The lock is released before the file is loaded again, and the action manager records
            // the revert afterwards.
            setFileLocking(savedFile, false);
            FRWindow.this.load(savedFile, true);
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
            // Writes to the saved file, or to a file chosen in a dialog when there is none, it
            // cannot be written or isVB2Doc matches it. Returns true only after a completed
            // non-template write.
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
                    // The lock held on the current file is released and its channel closed before
                    // a new destination is asked for; a failure is logged and the lock dropped.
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

                    // The dialog starts at the current saved file when there is one, else the last
                    // saved file, suggesting the document's name.
                    final String name = getName();
                    if (save != null)
                        {
                        destination[0] = save;
                        }

                    // The dialog runs on the event thread while this thread waits for its answer
                    // in destination.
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
                // Cleaning is trimProject, which removes members outside their canvas and audio
                // outside the animation before writing.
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
                // The writer is given the monitor and the held file lock; writer.file is the file
                // actually written.
                writer.setFeedbackMonitor(saving);
                writer.run();

                // If we're saving as a template, then all we're
                // really doing is exporting the template, and this
                // section of the code should be skipped.
                if (isTemplate() == true)
                {
                    // A template export finishes here, leaving the saved file and dirty state as
                    // they were.
                    saving.finish();
                    setTemplate(false);
                    return true;
                }

                // set the new file
                setSavedFile(writer.file);

                // The action manager records the save point, and the file goes on the recent
                // documents list.
                FRWindow.this.actionManager.savePerformed();

                RecentDocumentList.get().documentOpened(getSavedFile(),
                                                        System.currentTimeMillis());

                // Saved document now has a file, so set the title
                updateFrameTitle();

                // finish the progress dialog
                saving.finish();

                // use the file name as the animation name
                String fileName = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
                // The animation takes the file name without its suffix as its name.
                animation.setName(fileName);

                ret = true;
            }
            catch (UserCancelledException exception)
            {
                if (saving != null)
                {
                    saving.finish();
                }

                // On cancel the saved file is set back to save, which still holds the pre-dialog
                // file, null for an unsaved document; Save As checks for that null.
                setSavedFile(save);
            }
            catch (Exception e)
            {
                if (saving != null)
                {
                    saving.finish();
                }

                // Any other failure shows SavingError with the exception's message and is logged.
                ErrorManager.showErrorDialog(Strings.Get("SavingError", e.getLocalizedMessage()));

                ErrorManager.println(e);
            }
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
        /**
         * The lead selection captured just before each change by the pre-change listener.
         */
        DocumentNode previousSelection;

        public FRSelectionModel()
        {
            addPreChangeListener (new ChangeListener ()	{
                public void stateChanged (ChangeEvent event)
                {
                    // In a drawing mode, the previous shape's stroke and fill are recorded before
                    // the selection changes; assignRecordedAttributes later applies them to new
                    // objects.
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
            // Empty input, or input with a null first element, is ignored.
            if (obj == null || obj.length == 0 || obj[0] == null)
            {
                return;
            }

            DocumentNode[] sel = getSelection();

            // Objects are added only when the current and added objects are all visual components,
            // or all audio tracks; otherwise the added objects replace the selection.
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
            // True only when every element of both arrays is an instance of the type.
            for(int i = 0; i < array1.length; i++)
            {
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
                // The type of the first element decides: components and groups keep only
                // components and groups, and audio tracks keep only audio tracks.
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
                // Walks up until the parent is the animation; a first node outside this animation
                // is nulled in the caller's array, so the empty-selection branch below applies.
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
                // An empty selection falls back to the shown canvas when it belongs to this
                // animation; with no shown canvas it stays empty.
                VisualCanvas vc = getCanvas();
                if (vc != null && vc.getDocument().getRoot() != animation) {

                    // get the selected time
                    double time = timeline.getSelectedTime();

                    vc = visualRoot.getCanvasAtTime(time);

                    // fall back to the first canvas, otherwise prefer the
                    // canvas before the one at this time
                    if (vc == null) {
                        // Example: with the time inside the third frame the second is chosen; with
                        // no canvas at that time the first canvas is used.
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
                // Selecting a group while no canvas is shown shows the group's first canvas.
                VisualCanvas vc = getCanvas();
                if(vc == null)
                    vcp.setCanvas(((VisualCanvasGroup) obj[0]).getCanvas(0));
            }

            // if we just selected a text object, a text bubble or a
            // shape with its own editor, switch over to the editing panel
            if (obj != null && obj.length == 1 && obj[0] instanceof VisualMember) {
                VisualMember m = (VisualMember) obj[0];
                boolean switchToEditingPanel = false;
                // Text, text bubbles, shapes with a vectorizer and shared shapes bring the editing
                // panel forward.
                if (TextBubbleEditor.isTextOrTextBubble(m)) {
                    switchToEditingPanel = true;
                    }
                if (m instanceof VisualShape) {
                    VisualShape s = (VisualShape) m;
                    if (s.getVectorizer() != null) {
                        switchToEditingPanel = true;
                        }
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

                // Drawing mode stays on only when a non-transition canvas is selected while no
                // shape is being drawn, or when the shown canvas was re-selected and the set was
                // refused; anything else returns to the arrow mode.
                boolean switchToArrow = true;

                VisualMember currentShape = getVisualCanvasPanel().
                    getModeShape();
                if (obj != null && obj.length == 1)
                    {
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

            // A change away from a member resets the transform controls to scaling.
            if (returnValue && previousSelection instanceof VisualMember)
            {
                setTransformControlsMode(VisualTransformControls.MODE_SCALING);
            }

            // if the new selection is a canvas, and if fill information
            // is available, set the fill handles accordingly.
            if (fillHandlesItem != null && fillHandlesItem.isSelected()) {
                // With fill handles on, a canvas with an active texture fill hides them, and any
                // other lead shows them.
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
