/*
 * Adapts the shared library browser to the frame editor window. Choosing or dropping a library
 * item calls fileSelected, which works on a new thread. Transitions and audio go straight to the
 * window. Other files and URLs become visual members, which are renamed, tagged and added at the
 * drop point while a progress monitor shows. A right-click builds a popup from the label's own
 * items plus a set-fill entry for image items. That entry downloads the image if needed, builds a
 * texture paint and applies it to the chosen canvases through the editor's action manager.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Fillable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class FRLibraryPanel extends LibraryPanel {
    /**
     * The window that receives added members, transitions, audio and fills, and that supplies the
     * progress monitors used below.
     */
    FRWindow frame;

    public FRLibraryPanel(FRWindow frame) {
        super(frame);
        this.frame = frame;
    }

    /**
     * Keeps the superclass query but forces every query built here to match exactly.
     */
    public LibraryPanel.LibraryQuery makeLibraryQuery(String query, Object parent) {
        LibraryPanel.LibraryQuery q =
                super.makeLibraryQuery(query, parent);
        q.setExactMatchesOnly(true);
        return q;
    }

    /**
     * Rejects only the m4p and m4b suffixes, ignoring case, so "M4B" gives false while any other
     * suffix gives true.
     */
    public boolean isFileSuffixSupported(String suffix) {
        return !(suffix.equalsIgnoreCase("m4p") || suffix.equalsIgnoreCase("m4b"));
    }

    /**
     * The superclass folders are built first, then the transitions folder is added unless the
     * roaming preference KEY_TRANSITIONS is false; when the preference is unset it counts as true.
     */
    public void buildSpecialFolders() throws Exception {
        super.buildSpecialFolders();
        if (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_TRANSITIONS, true))
            addSpecialFolder(new TransitionLibraryObject.Folder(), false);
    }

    /**
     * Ten keys, from the user's own document, picture, video and music folders through to
     * tutorials.
     */
    protected String[] getSpecialKeys() {
        return new String[]{
                LibraryPanel.KEY_MYDOCUMENTS,
                LibraryPanel.KEY_MYPICTURES,
                LibraryPanel.KEY_MYVIDEOS,
                LibraryPanel.KEY_MYMUSIC,
                LibraryPanel.KEY_ANIMATIONS,
                LibraryPanel.KEY_BUTTONS,
                LibraryPanel.KEY_CLIPART,
                LibraryPanel.KEY_PHOTOS,
                LibraryPanel.KEY_SOUNDS,
                LibraryPanel.KEY_TUTORIALS,
        };
    }

    /**
     * Clip art gets weight 1; every other key keeps the superclass weight.
     */
    public int getSpecialFolderWeight(String key) {
        if (LibraryPanel.KEY_CLIPART.equals(key))
            return 1;
        else return super.getSpecialFolderWeight(key);
    }

    /**
     * Returning false keeps the media server out of the library's root.
     */
    protected boolean addMediaServerToRoot() {
        return false;
    }

    /**
     * The work runs on a fresh thread so that file import and download do not block the caller.
     * Every exception is printed and swallowed, and the finally block closes any monitor that was
     * opened.
     */
    public void fileSelected(final String name, final Object obj, final Point2D point) {
        Thread t = new Thread() {
            public void run() {
                FeedbackPanel pm = null;
                try {
                    // On a transition canvas, non-audio files and URLs are not imported, so m
                    // stays null and nothing is added.
                    boolean isTransitionCanvas = false;
                    if (frame.getCanvas() instanceof TransitionCanvas) {
                        isTransitionCanvas = true;
                    }
                    VisualMember[] m = null;


                    // A transition is added with its default option and the thread ends; pm is
                    // still null, so finally does nothing.
                    if (obj instanceof Transition) {
                        Transition transition = (Transition) obj;
                        frame.addTransition(transition, transition.getDefaultOption());
                        return;
                    } else if (obj instanceof File) {
                        File f = (File) obj;
                        if (AudioUtilities.getFilenameFilter().accept(f)) {
                            frame.addAudioFile(f, name);
                            return;
                        } else {
                            if (!isTransitionCanvas) {
                                pm = frame.showFeedbackMonitor(
                                        Strings.Get("importingFilesMessage2",
                                                MiscIO.getFileNameWithoutSuffix(f)),
                                        Strings.Get("LoadingFileDialogTitle"));
                                m = VisualMember.createVisualMember(f, pm);
                                // The progress bar is reset to zero after creation, before the add
                                // step drives it again.
                                pm.setProgress(0);
                            }
                        }
                    } else if (obj instanceof ExtendedURL) {
                        ExtendedURL url = (ExtendedURL) obj;
                        if (AudioUtilities.getFilenameFilter().acceptsExtension(
                                MiscIO.getSuffix(url.getFileName(), true))) {
                            frame.addAudioFile(url, name);
                        } else {
                            if (!isTransitionCanvas) {
                                pm = frame.showFeedbackMonitor(
                                        name,
                                        Strings.Get("LibraryDownloadingFileDialogTitle"));
                                pm.setProgress(0);
                                m = VisualMember.createVisualMember(url, pm);
                                pm.setProgress(0);
                            }
                        }
                    }
                    // A null or empty result from createVisualMember means nothing is added.
                    if (m != null && m.length > 0) {
                        if (name != null) {
                            for (int i = 0; i < m.length; i++) {
                                // Each member is unlocked around the edits and relocked only if it
                                // was locked before, so its lock state is unchanged afterwards.
                                boolean wasLocked = m[i].isLocked();
                                m[i].setLocked(false);
                                m[i].setName(name);
                                m[i].setValue("library member", "true", true);
                                if (wasLocked)
                                    m[i].setLocked(true);
                            }
                        }
                        // A cancel during creation throws UserCancelledException. The catch above
                        // prints it, and finally still closes the monitor.
                        if (pm != null && pm.isCancelled()) {
                            throw new UserCancelledException();
                        }
                        if (pm != null) pm.setIndeterminate(true);
                        frame.add(m, point, 0, false, true, false, pm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (pm != null) pm.finish();
                }
            }
        };
        t.start();
    }

    protected String getRegCode() {
        return FRRegistrar.global.getCode(false);
    }

    /**
     * Accepts images, twist, snippet, pixie, IB, txt, rtf and audio files under one localized
     * description. It is built once when the panel is constructed, and getSupportedFilenameFilter
     * returns that same instance.
     */
    FilenameFilter combinedFilter = new CombinedFilenameFilter(
            new FilenameFilter[]{
                    ImageUtilities.getFilenameFilter(),
                    Tech4Learning.getTwistFileFilter(),
                    new SuffixFileFilter(new String[]{
                            "snippet"}),
                    Tech4Learning.getPixieFileFilter(),
                    Tech4Learning.getIBFileFilter(),
                    new SuffixFileFilter(new String[]{
                            "txt",
                            "rtf"}),
                    AudioUtilities.getFilenameFilter(),
            },
            Strings.Get("LibraryPanel.SupportedTypesFilter"));

    protected FilenameFilter getSupportedFilenameFilter() {
        return combinedFilter;
    }

    /**
     * Only list mode changes the renderer, fixing its rendering size at 32 by 32; other modes
     * leave it as it is.
     */
    protected void updateListCellRenderer() {
        if (viewMode == ResourceLabelListCellRenderer.LIST_MODE) {
            listCellRenderer.setRenderingSize(new Dimension(32, 32));
        }
    }

    /**
     * One popup is reused for every right-click and is emptied before each rebuild.
     */
    JPopupMenu contextualMenu = new JPopupMenu();
    /**
     * Created lazily on the first right-click, then kept and re-added whenever the clicked item
     * can be a fill.
     */
    LocalizedMenuItem setFillMenu;

    /**
     * Only the set-fill item reacts; events from any other source are ignored.
     */
    ActionListener menuActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == setFillMenu) doSetFill();
        }
    };

    /**
     * Shows the popup later on the event thread, at the mouse point in the list's coordinates.
     */
    class ShowContextualMenuRunnable implements Runnable {
        Point mouseLoc;

        public ShowContextualMenuRunnable(Point p) {
            mouseLoc = p;
        }

        public void run() {
            contextualMenu.show(list, mouseLoc.x, mouseLoc.y);
        }
    }

    /**
     * Holds the label from the most recent right-click; _doSetFill reads it later, possibly on
     * another thread, and the next right-click replaces it.
     */
    private Object clickedObject = null;

    protected void showContextualMenu(Object currentDirectory,
                                      ResourceLabel selectedLabel, Point loc) {
        clickedObject = selectedLabel;

        if (setFillMenu == null) {
            setFillMenu = new LocalizedMenuItem(Strings.getDefaultStrings(),
                    "LibraryPanel.SetFrameFill");
            setFillMenu.addActionListener(menuActionListener);
        }

        // Clearing first stops items from the previous label from carrying over.
        contextualMenu.removeAll();

        if (selectedLabel instanceof LibraryResourceLabel &&
                ((LibraryResourceLabel) selectedLabel).
                        getContextualMenuItems() != null) {
            JMenuItem[] items =
                    ((LibraryResourceLabel) selectedLabel).getContextualMenuItems();
            for (int i = 0; i < items.length; i++) {
                contextualMenu.add(items[i]);
            }
        }

        // A separator is added only when the label has already supplied items above it.
        if (canSetFill(selectedLabel)) {
            if (contextualMenu.getComponentCount() > 0) {
                contextualMenu.addSeparator();
            }

            contextualMenu.add(setFillMenu);
        }

        // With no items the menu is never shown. Otherwise it is sized to its preferred size
        // before the deferred show.
        if (contextualMenu.getComponentCount() > 0) {
            contextualMenu.setSize(contextualMenu.getPreferredSize());

            Runnable runnable = new ShowContextualMenuRunnable(loc);
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Null labels and containers give false. A File is checked directly, an ExtendedURL through
     * its underlying URL, and a plain URL as is. Any other object is logged to stderr and gives
     * false.
     */
    private boolean canSetFill(ResourceLabel selectedLabel) {
        if (selectedLabel != null && (!selectedLabel.isContainer())) {
            Object selObject = selectedLabel.getObject();
            if (selObject instanceof File) {
                File fill = (File) selObject;
                return ImageUtilities.accepts(fill);
            } else if (selObject instanceof ExtendedURL) {
                URL trueURL = ((ExtendedURL) selObject).getURL();
                return ImageUtilities.accepts(trueURL);
            } else if (selObject instanceof URL) {
                URL theURL = (URL) selObject;
                return ImageUtilities.accepts(theURL);
            } else {
                System.err.println("Can't set fill with label: " +
                        selectedLabel.getName());
                System.err.println("    " + selObject);
                return false;
            }
        }
        return false;
    }

    /**
     * On the event thread the work moves to a thread named "Setting Fill", since it may download
     * and build an image; off that thread it runs inline.
     */
    private void doSetFill() {
        Runnable r = new Runnable() {
            public void run() {
                _doSetFill();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            Thread t = new Thread(r, "Setting Fill");
            t.start();
        } else {
            r.run();
        }
    }

    private void _doSetFill() {
        File fillFile = null;

        // clickedObject was stored as a ResourceLabel by showContextualMenu.
        ResourceLabel selectedLabel = (ResourceLabel) clickedObject;

        if (selectedLabel != null && (!selectedLabel.isContainer())) {
            FeedbackMonitor fm = null;
            Object selObject = selectedLabel.getObject();
            // A local file is used directly with no monitor. An ExtendedURL is unwrapped so both
            // URL kinds go through one download path. A failed download prints the error, closes
            // the monitor and returns without applying anything.
            if (selObject instanceof File) {
                fillFile = (File) selObject;
            }

            if (selObject instanceof ExtendedURL) {
                selObject = ((ExtendedURL) selObject).getURL();
            }

            if (selObject instanceof URL) {
                URL url = (URL) selObject;
                fm = frame.showFeedbackMonitor(
                        Strings.Get("IO.DownloadingFileMessageColon") +
                                selectedLabel.getText(),
                        Strings.Get("IO.DownloadingFileMessage"));
                try {
                    fillFile = MiscIO.downloadURL(url, null, fm);
                } catch (Exception e) {
                    e.printStackTrace();
                    fm.finish();
                    return;
                }
            }

            // Cancelling the download throws UserCancelledException to whoever ran this method,
            // which ends the "Setting Fill" thread when one was started.
            if (fm != null && fm.isCancelled()) {
                fm.finish();
                throw new UserCancelledException();
            }

            if (fm != null) fm.setIndeterminate(true);

            // get some details about the destination

            VisualCanvas leadingSelection =
                    frame.getCanvas();
            Paint oldPaint = null;
            Rectangle2D rectangle = leadingSelection.getBounds();
            if (leadingSelection instanceof Fillable) {
                oldPaint = ((Fillable) leadingSelection).getFill();
            }

            Paint newPaint = SetFillAction.getTexturePaint(fillFile, oldPaint,
                    rectangle,
                    this.frame, true,
                    leadingSelection.getWidth(),
                    leadingSelection.getHeight());

            // The monitor is closed once the paint is built, before the selection is examined.
            if (fm != null) fm.finish();

            try {
                DocumentNode[] sel =
                        frame.getSelectionModel().getSelection();
                DocumentNode[] filteredSel = DocumentNodeUtils.isolateInstancesOf(sel,
                        VisualCanvas.class);
                DocumentNode curCanvas = (DocumentNode) frame.getCanvas();

                // try and figure out what is selected and going to be filled

                boolean curCanvasInSelection = false;
                // If the current canvas is among the selected canvases, every selected canvas is
                // filled; otherwise only the current one is. For example, with A and B selected
                // and A current, both get the fill; with C current and unselected, only C does.
                for (int ctr = 0; ctr < filteredSel.length; ctr++) {
                    if (filteredSel[ctr] == curCanvas) {
                        curCanvasInSelection = true;
                    }
                }

                DocumentNode[] framesToUse;
                if (curCanvasInSelection) {
                    framesToUse = filteredSel;
                } else {
                    framesToUse = new DocumentNode[]{
                            curCanvas
                    };
                }

                DocumentEditor docEditor = frame.getDocumentEditor();

                SetFillAction action =
                        new SetFillAction(docEditor, framesToUse, newPaint,
                                new Long(System.currentTimeMillis()));

                // Any exception while collecting the selection or performing the action is caught
                // and ignored, with nothing printed.
                docEditor.getActionManager().perform(action);
            } catch (Exception ex) {
            }
        }
    }
}
