/*
 * Adapts the shared library browser to this application: it decides which file kinds the library
 * shows and accepts, adds a tutorials folder, and turns dropped or chosen items into document
 * content. fileSelected routes each item by kind: animation files are read on a worker thread and
 * added at the drop point, audio goes to the owning WebBlenderFrame, and everything else goes to
 * the base panel. A right-click menu can set an image item as the current page's fill. Its steps
 * share state: showContextualMenu records the clicked label, and _doSetFill reads it later,
 * possibly on another thread. Cached file filters are cleared by updateLocale so their
 * descriptions are rebuilt in the new language.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ds.DSMiddleMan;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class WebBlenderLibraryPanel extends LibraryPanel {

    WebBlenderFrame wbFrame;

    @Override
    public boolean isFileSuffixSupported(String suffix) {
        // Audio is matched by extension alone. The other filters test whole filenames, so they
        // need the dummy name built below.
        if (WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(suffix)) {
            return true;
        }

        // A suffix of "png" becomes "name.png", so any filter that checks the ending of a full
        // name can judge the bare suffix. The directory argument is null because the filters are
        // given no folder.
        String dummyName = "name." + suffix;

        if (Tech4Learning.getSnippetFileFilter().accept(null, dummyName)) {
            return true;
        }
        if (Tech4Learning.getButtonFileFilter().accept(null, dummyName)) {
            return true;
        }
        if (Tech4Learning.getGraphicImageMovieSWFFileFilter().accept(null, dummyName)) {
            return true;
        }
        if (Tech4Learning.getTextFileFilter().accept(null, dummyName)) {
            return true;
        }
        if (VisualAnimationMember.FILE_FILTER.accept(null, dummyName)) {
            return true;
        }

        return false;
    }

    public WebBlenderLibraryPanel(ApplicationFrame frame) {
        super(frame);

        // The cast means this panel only works inside a WebBlenderFrame; any other
        // ApplicationFrame fails here with a ClassCastException.
        wbFrame = (WebBlenderFrame) frame;
        // show thumbnails by default
        if (PreferenceManager.roaming.getInt(LibraryPanel.MODE_KEY, -1) == -1) {
            setViewMode(ResourceLabelListCellRenderer.ICON_MODE);
        }
    }
    /**
     * A zero-inset border created once and handed out by createBorder, so the panel draws no
     * visible edge.
     */
    Border border = new EmptyBorder(0, 0, 0, 0);

    @Override
    protected Border createBorder() {
        return border;
    }
    /**
     * Aliases read from the tutorials folder's index.properties file; it stays null if the file is
     * absent or unreadable.
     */
    Strings tutorialStrings;
    /**
     * This is set after the first attempt even if loading failed, so the properties file is read
     * at most once per panel.
     */
    boolean tutorialStringsLoaded = false;

    @Override
    public void buildSpecialFolders() throws Exception {
        // The rename runs before super.buildSpecialFolders, so preferences stored under the older
        // family name are found under the name the base panel reads.
        PreferenceManager.roaming.renameFamily("webblender.library", "library");

        super.buildSpecialFolders();

        if (PreferenceManager.roaming.getBoolean(KEY_TUTORIALS, true)) {
            // default to "Share"
            File t = MiscIO.getMediaDirectory("Tutorials");
            String defaultDir = "Share";
            // Look for aliases file
            if (!tutorialStringsLoaded) {
                File test = new File(t, "index.properties");
                if (test.exists() && test.canRead()) {
                    try {
                        tutorialStrings = Strings.loadStrings(test, null);
                    } catch (Exception e) {
                        System.err.println("Unable to create Strings from " + test + " for file " + t.getAbsolutePath());
                    }
                }
                tutorialStringsLoaded = true;
            }
            if (tutorialStrings != null) {
                // Look for version-specific key
                tutorialStrings.setLocale(Locale.getDefault());
                // With the default of "Share" the key is "Share.Directory". A non-empty value
                // replaces the subfolder name; otherwise "Share" is used.
                String td = tutorialStrings.get(defaultDir + ".Directory");
                if (td != null && td.length() > 0) {
                    defaultDir = td;
                }
            }
            // switch to version-specific directory, if it exists
            File f = new File(t, defaultDir);
            if (f != null && f.exists() && f.canRead()) {
                // The tutorials folder is added only when the chosen subfolder exists and can be
                // read.
                addSpecialFolder(createLibraryObject(KEY_TUTORIALS, f), false);
            }
        }
    }

    public File browseForFile() {
        return browseForFile(true);
    }
    /**
     * Cached filters: filter serves getSupportedFilenameFilter, and the other two serve
     * browseForFile. All three are dropped by updateLocale.
     */
    FilenameFilter filter, filterAudio, filterNoAudio;

    public File browseForFile(boolean includeAudio) {
        // Both browse filters are built together, so testing one of them is enough.
        if (filterAudio == null) {
            filterAudio = new CombinedFilenameFilter(
                    Tech4Learning.getGraphicImageMovieSWFFileFilter(),
                    Tech4Learning.getTextFileFilter(),
                    VisualAnimationMember.FILE_FILTER,
                    WebBlender.SUPPORTED_AUDIO_FILES,
                    Strings.Get("Tech4Learning.SupportedFiles"));
            filterNoAudio = new CombinedFilenameFilter(
                    Tech4Learning.getGraphicImageMovieSWFFileFilter(),
                    Tech4Learning.getTextFileFilter(),
                    VisualAnimationMember.FILE_FILTER,
                    Strings.Get("Tech4Learning.SupportedFiles"));
        }

        FilenameFilter usedFilter = includeAudio ? filterAudio : filterNoAudio;
        Window window = SwingUtilities.getWindowAncestor(this);
        File file = MiscFileDialog.openFileDialog(null, window, usedFilter,
                Strings.Get("LibraryPanel.FileChooser"));
        // The controls are refreshed on the event thread after the dialog closes, whether or not a
        // file was picked.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame.updateControls();
            }
        });
        if (file == null) {
            // A null result means the dialog was dismissed. Callers get an exception instead of a
            // null file.
            throw new UserCancelledException();
        }
        return file;
    }

    @Override
    public void fileSelected(final String name, Object obj, final Point2D p2) {
        if (obj instanceof File) {
            final File file = (File) obj;
            // Animation files can be slow to read, so they are read on a new thread that shows
            // progress. The method returns at once, and the member appears later.
            if (VisualAnimationMember.supportsFile(file)) {
                Thread t = new Thread() {

                    public void run() {
                        FeedbackMonitor pm = wbFrame.showFeedbackMonitor(0f,
                                "Reading File: " + file.getName(), "Reading File");
                        VisualMember m = null;
                        try {
                            // The monitor is finished either way; on failure m stays null, so
                            // nothing is added.
                            m = VisualAnimationMember.createMember(file, wbFrame.getRepaintable(), pm);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pm.finish();
                        if (pm.isCancelled()) {
                            // This exception ends only the worker thread; the caller of
                            // fileSelected has already returned.
                            throw new UserCancelledException();
                        }
                        if (m != null) {
                            if (name != null) {
                                m.setName(name);
                            }

                            // The member goes to the frame at the drop point p2, and an explicit
                            // name, when given, replaces the one from the file.
                            frame.add(m, p2, 0);
                        }
                    }
                };
                t.start();
                return;
            } else if (WebBlender.SUPPORTED_AUDIO_FILES.accept(file)) {
                // If the frame refuses the audio file, control falls through to the base panel's
                // handling.
                if (wbFrame.addAudio(file, name, false)) {
                    return;
                }
            }

        } else if (obj instanceof ExtendedURL) {
            final URL url = ((ExtendedURL) obj).getURL();
            // The type is worked out from the URL. It decides between the animation path, the
            // audio path and the base panel.
            String type = MiscIO.getFileType(url, true);
            if (VisualAnimationMember.supportsReadingFileType(type)) {
                Thread t = new Thread() {

                    public void run() {
                        String s = url.toString();
                        // The text after the last slash labels the monitor; for example,
                        // ".../clip.gif" gives "clip.gif".
                        String fileName = s.substring(s.lastIndexOf("/") + 1);
                        FeedbackMonitor pm = wbFrame.showFeedbackMonitor(0f,
                                "Reading File: " + fileName, "Reading File");
                        VisualMember m = null;
                        try {
                            m = VisualAnimationMember.createMember(new AuthenticatingURL(url), wbFrame.getRepaintable(), pm);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pm.finish();
                        if (pm.isCancelled()) {
                            throw new UserCancelledException();
                        }
                        if (m != null) {
                            if (name != null) {
                                m.setName(name);
                            }
                            frame.add(m, p2, 0);
                        }
                    }
                };
                t.start();
                return;
            } else if (WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(type)) {
                // Unlike the File branch, a URL audio item returns here whatever addAudio reports.
                wbFrame.addAudio(url, name, false);
                return;
            }

        }
        super.fileSelected(name, obj, p2);
    }

    protected String getRegCode() {
        return WebBlenderRegistrar.global.getCode(false);
    }

    @Override
    protected FilenameFilter getSupportedFilenameFilter() {
        if (filter == null) {
            // Animation files are listed only when DSMiddleMan reports it is working. Both
            // variants use AudioUtilities' audio filter rather than the one browseForFile uses.
            if (DSMiddleMan.isDSJavaWorking()) {
                filter = new CombinedFilenameFilter(
                    Tech4Learning.getGraphicImageMovieSWFFileFilter(),
                    Tech4Learning.getTextFileFilter(),
                    VisualAnimationMember.FILE_FILTER,
                    AudioUtilities.getFilenameFilter(),
                    Strings.Get("Tech4Learning.SupportedFiles"));
            } else {
                filter = new CombinedFilenameFilter(
                    Tech4Learning.getGraphicImageMovieSWFFileFilter(),
                    Tech4Learning.getTextFileFilter(),
                    AudioUtilities.getFilenameFilter(),
                    Strings.Get("Tech4Learning.SupportedFiles")
                );
            }
        }
        return filter;
    }

    public void updateLocale(Locale l) {
        super.updateLocale(l);
        // Clearing the caches makes the next request rebuild each filter, with descriptions from
        // the new locale.
        filter = null;
        filterAudio = null;
        filterNoAudio = null;
    }
    /**
     * One popup is reused for every right-click and is emptied and refilled in showContextualMenu.
     */
    JPopupMenu contextualMenu = new JPopupMenu();
    LocalizedMenuItem setFillMenu;

    ActionListener menuActionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            // Items are matched by identity with the lazily created fill item; clicks from
            // label-supplied items are not handled here.
            if (src == setFillMenu) {
                doSetFill();
            }
        }
    };

    class ShowContextualMenuRunnable implements Runnable {
        Point mouseLoc;

        public ShowContextualMenuRunnable(Point p) {
            mouseLoc = p;
        }
        public void run() {
            // Coordinates are relative to the list component, so loc must be in the list's space.
            contextualMenu.show(list, mouseLoc.x, mouseLoc.y);
        }
    }

    private Object clickedObject = null;

    protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel,
            Point loc) {
        // Kept for _doSetFill, which runs after the menu closes and may run on another thread.
        clickedObject = selectedLabel;
        if (setFillMenu == null) {
            setFillMenu = new LocalizedMenuItem(Strings.getDefaultStrings(), "LibraryPanel.SetPageFill");
            setFillMenu.addActionListener(menuActionListener);
        }
        contextualMenu.removeAll();
        // Items supplied by the label come first; the fill item is appended after a separator only
        // when there are items to separate.
        if (selectedLabel instanceof LibraryResourceLabel && ((LibraryResourceLabel) selectedLabel).getContextualMenuItems() != null) {
            JMenuItem[] items = ((LibraryResourceLabel) selectedLabel).getContextualMenuItems();
            for (int i = 0; i < items.length; i++) {
                contextualMenu.add(items[i]);
            }
        }
        boolean canSetPageFill;
        if (wbFrame.storyboard.isMasterListVisible()) {
            // While the master list is visible, the contents page and the foreground page of the
            // document cannot take a fill.
            canSetPageFill = wbFrame.getPreview().getCanvas() != wbFrame.doc.getContentsPage() && wbFrame.getPreview().getCanvas() != wbFrame.doc.getForegroundPage();
        } else {
            canSetPageFill = true;
        }
        if (canSetFill(selectedLabel) && canSetPageFill) {
            if (contextualMenu.getComponentCount() > 0) {
                contextualMenu.addSeparator();
            }
            contextualMenu.add(setFillMenu);
        }
        // An empty menu is never shown. Showing is deferred to a later event-thread turn.
        if (contextualMenu.getComponentCount() > 0) {
            contextualMenu.setSize(contextualMenu.getPreferredSize());
            Runnable runnable = new ShowContextualMenuRunnable(loc);
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Only a single, non-container item that ImageUtilities accepts qualifies. Objects that are
     * not a File, ExtendedURL or URL are logged and rejected.
     */
    private boolean canSetFill(ResourceLabel selectedLabel) {
        if (selectedLabel != null && !selectedLabel.isContainer()) {
            Object selObject = selectedLabel.getObject();
            if (selObject instanceof File) {
                return ImageUtilities.accepts((File) selObject);
            } else if (selObject instanceof ExtendedURL) {
                return ImageUtilities.accepts(((ExtendedURL) selObject).getURL());
            } else if (selObject instanceof URL) {
                return ImageUtilities.accepts((URL) selObject);
            }
            System.err.println("Can't set fill with label: " + selectedLabel.getName());
            System.err.println("    " + selObject);
        }
        return false;
    }

    private void doSetFill() {
        Runnable r = new Runnable() {

            public void run() {
                _doSetFill();
            }
        };
        // On the event thread the work moves to a new thread, because a URL item may need a
        // blocking download; other threads run it directly.
        if (SwingUtilities.isEventDispatchThread()) {
            Thread t = new Thread(r, "Setting Fill");
            t.start();
        } else {
            r.run();
        }
    }

    private void _doSetFill() {
        // we may need to download first
        File fillFile = null;
        ResourceLabel selectedLabel = (ResourceLabel) clickedObject;
        if (selectedLabel != null && !selectedLabel.isContainer()) {
            Object selObject = selectedLabel.getObject();
            if (selObject instanceof File) {
                fillFile = (File) selObject;
            }
            // An ExtendedURL is unwrapped here so it joins the plain URL path below.
            if (selObject instanceof ExtendedURL) {
                selObject = ((ExtendedURL) selObject).getURL();
            }
            if (selObject instanceof URL) {
                URL url = (URL) selObject;
                // download the URL and use the local file as the fill
                FeedbackMonitor fm = wbFrame.showFeedbackMonitor(Strings.Get("IO.DownloadingFileMessageColon") + selectedLabel.getText(), Strings.Get("IO.DownloadingFileMessage"));
                try {
                    fillFile = MiscIO.downloadURL(url, null, fm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The monitor is dismissed whether the download succeeded or threw.
                fm.cancel();
            }
            // The fill always targets the current canvas, not the clicked item.
            Object leadingSelection = wbFrame.getCanvas();
            Paint oldPaint = null;
            Rectangle2D rectangle = null;
            // Both limits stay -1 unless the target is a VisualMember or a VisualCanvas.
            int maxWidth = -1;
            int maxHeight = -1;
            if (leadingSelection instanceof HasBounds) {
                if (leadingSelection instanceof VisualMember) {
                    rectangle = ((VisualMember) leadingSelection).getUntransformedBounds();
                    VisualCanvas vc = ((VisualMember) leadingSelection).getCanvas();
                    maxWidth = vc.getWidth();
                    maxHeight = vc.getHeight();
                } else {
                    rectangle = ((HasBounds) leadingSelection).getBounds();
                }
                // A canvas uses its own size as the limit, which overrides any values set above.
                if (leadingSelection instanceof VisualCanvas) {
                    maxWidth = ((VisualCanvas) leadingSelection).getWidth();
                    maxHeight = ((VisualCanvas) leadingSelection).getHeight();
                }
            }
            if (leadingSelection instanceof Fillable) {
                oldPaint = ((Fillable) leadingSelection).getFill();
            }
            Paint newPaint = SetFillAction.getTexturePaint(fillFile, oldPaint,
                    rectangle, frame,
                    false, maxWidth, maxHeight);
            // apply the new fill to the current canvas as an undoable action
            try {
                DocumentNode[] f = new DocumentNode[]{wbFrame.getCanvas()};
                DocumentEditor docEditor = wbFrame.getDocumentEditor();
                SetFillAction action = new SetFillAction(docEditor, f, newPaint, true,
                        new Long(System.currentTimeMillis()));
                // Running the change through the action manager makes it undoable; the timestamp
                // is passed with the action.
                docEditor.getActionManager().perform(action);
            } catch (com.t4l.action.LockedException e) {
                // a locked page keeps its fill, as elsewhere
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void updateListCellRenderer() {
        // List mode gets 32 by 32 thumbnails; other view modes keep the renderer's current size.
        if (viewMode == ResourceLabelListCellRenderer.LIST_MODE) {
            listCellRenderer.setRenderingSize(new Dimension(32, 32));
        }
    }
}
