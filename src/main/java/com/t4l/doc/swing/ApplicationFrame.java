package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.io.FileResolver;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LanguagePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

/**
 * Subclasses supply the canvas panel, document manager, preferences, tree model, inspector and
 * control updates. Both constructors call initialize, which already calls
 * getSimpleDocumentManager, getSelectionModelDelegate and useDefaultObjectMenu, so subclass
 * overrides of these run before the subclass's own field initialisers and constructor body and
 * must not depend on them.
 */
public abstract class ApplicationFrame extends JFrame implements HasDocumentManager, DocumentOpener, Localizable {
    /**
     * Key under which each canvas (as a transient value) and each document editor store the
     * Repaintable that RepaintableDelegate forwards repaint and bounds requests to.
     */
    protected static final String KEY_REPAINTABLE = "Repaintable";
    /**
     * Created in initialize only when useDefaultObjectMenu returns true; otherwise it stays null
     * and getObjectMenu returns null.
     */
    LocalizedMenu objectMenu;

    public static final String SHOW_WHITEBOARD_TOOLS = "ApplicationFrame.ShowWhiteboardTools";
    
    /**
     * One dialog shared by every monitor this frame creates; its contents are built lazily on the
     * first showFeedbackMonitor call, detected by progressBarPanel still having no parent.
     */
    final JDialog feedbackDialog = new FakeModalDialog(this);
    /**
     * Holds one FeedbackPanel row per running operation; its child count decides the dialog title
     * and whether the dialog stays visible.
     */
    JPanel progressBarPanel = new JPanel(new GridBagLayout());
    
    /**
     * Starts the new monitor at zero progress.
     */
    public FeedbackPanel showFeedbackMonitor(String initialText, String dialogTitle) {
        return showFeedbackMonitor(0, initialText, dialogTitle);
    }
    
    /**
     * Must be called off the event dispatch thread: the panel is created by a runnable queued on
     * that thread while this thread polls for it, so calling it on the event thread would wait
     * forever, which is why it throws instead. initialProgress is a fraction scaled by 100 into
     * the panel's 0..100 range, so 0.25 shows as 25.
     */
    public FeedbackPanel showFeedbackMonitor(float initialProgress, String initialText, String dialogTitle) {
        if (SwingUtilities.isEventDispatchThread()) throw new RuntimeException("This method should not be called from the event dispatch thread, as it invokes a modal dialog.");
        
        // First call only: the block below builds the dialog layout, the cancel button and the
        // listeners, then adds progressBarPanel to the content pane, which gives it a parent so
        // later calls skip this setup.
        if (progressBarPanel.getParent() == null) {
            JButton cancel = new LocalizedButton(Strings.getDefaultStrings(), "ApplicationFrame.CancelButton");
            // One cancel button serves every row: pressing it cancels each FeedbackMonitor in the
            // panel and repacks the dialog after each cancel.
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (int i=0; i<progressBarPanel.getComponentCount(); i++) {
                        Object obj = progressBarPanel.getComponent(i);
                        if (obj instanceof FeedbackMonitor) {
                            FeedbackMonitor m = (FeedbackMonitor)obj;
                            m.cancel();
                            feedbackDialog.pack();
                        }
                    }
                }
            });
				
            // automatically hide the dialog when the last progress bar is removed...
            progressBarPanel.addContainerListener(new ContainerListener() {
                // A new row can change the title from a single operation's title to the shared
                // multiple-operations title.
                public void componentAdded(ContainerEvent e) {
                    adjustFeedbackDialogTitle();
                }
                
                // Hiding when the last row leaves is what closes the dialog once all operations
                // finish; the title is then recomputed to empty.
                public void componentRemoved(ContainerEvent e) {
                    if (progressBarPanel.getComponentCount() == 0) {
                        feedbackDialog.setVisible(false);
                    }
                    adjustFeedbackDialogTitle();
                }
            });
				
            feedbackDialog.getContentPane().setLayout(new GridBagLayout());
            // Closing the dialog window cancels and removes every monitor row; the loop runs from
            // the last index down so removing a row does not shift rows not yet visited.
            feedbackDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    for (int i=progressBarPanel.getComponentCount()-1; i>=0; i--) {
                        Component c = progressBarPanel.getComponent(i);
                        if (c instanceof FeedbackMonitor) {
                            ((FeedbackMonitor)c).cancel();
                            progressBarPanel.remove(c);
                        }
                    }
                }
            });
            // Row 0 holds the stretching progress panel, row 1 a 300 by 2 strip that keeps the
            // dialog at least 300 pixels wide, and row 2 the cancel button anchored to the right.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = 0;
            c.weightx = 1; c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            feedbackDialog.getContentPane().add(progressBarPanel, c);
            c.gridy++; c.weighty = 0;
            JPanel widthEnforcer = new JPanel();
            widthEnforcer.setPreferredSize(new Dimension(300, 2));
            feedbackDialog.getContentPane().add(widthEnforcer, c);
            
            c.gridy++; c.weighty = 0; c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(5, 5, 5, 5);
            feedbackDialog.getContentPane().add(cancel, c);
            feedbackDialog.setResizable(false);
        }

        // A one-element array lets the runnable on the event thread hand the created panel back to
        // the waiting caller thread, which polls this slot below.
        final FeedbackPanel monitor[] = new FeedbackPanel[1];
        Runnable runnable = new Runnable() {
            public void run() {
                FeedbackPanel pm = null;
                if (pm == null) {
                    // Every panel uses the range 0..100, matching the scaling of initialProgress
                    // below.
                    pm = new FeedbackPanel(initialText, 0, 100);
					
                    // Each panel's listener removes it from the dialog once it reports done or
                    // cancelled, which through the container listener hides the dialog when no
                    // rows remain.
                    pm.addChangeListener(new ChangeListener() {
                        // Change events may come from the panel itself or from a component inside
                        // it; this runnable resolves the source to the panel before acting.
                        class UpdateProgressDialogRunnable implements Runnable {
                            Object obj;
                            
                            public UpdateProgressDialogRunnable(Object obj) {
                                this.obj = obj;
                            }
                            
                            public void run() {
                                // Only one parent step is taken, so a source nested deeper than a
                                // direct child of the panel is not resolved and the event is
                                // ignored.
                                if (!(obj instanceof FeedbackPanel) && obj instanceof Component) {
                                    obj = ((Component)obj).getParent();
                                }
                                
                                if (obj instanceof FeedbackPanel) {
                                    FeedbackPanel m = (FeedbackPanel)obj;
                                    // The isAncestorOf check stops a second removal and repack
                                    // when several change events arrive after the panel has
                                    // finished.
                                    if ((m.isDone() || m.isCancelled()) && progressBarPanel.isAncestorOf(m)) {
                                        progressBarPanel.remove(m);
                                        feedbackDialog.pack();
                                    }
                                    adjustFeedbackDialogTitle();
                                }
                            }
                        }
                        
                        public void stateChanged(ChangeEvent e) {
                            Runnable runnable = new UpdateProgressDialogRunnable(e.getSource());
                            // Removal and repacking touch Swing containers, so they run directly
                            // on the event thread or are queued onto it from other threads.
                            if (SwingUtilities.isEventDispatchThread()) runnable.run();
                            else SwingUtilities.invokeLater(runnable);
                        }
                    });
                } else {
                    pm.setMaximum(100);
                    pm.setIndeterminate(false);
                }
                // Setting the slot here, before the dialog is shown, releases the waiting caller
                // even if showing the dialog below fails.
                monitor[0] = pm;
				
                GridBagConstraints c = new GridBagConstraints();
                // The new row goes below the existing ones: with two monitors already running,
                // gridy is 2 and the new panel becomes the third row.
                c.gridy = progressBarPanel.getComponentCount();
                c.insets = new Insets(5, 5, 5, 5);
                c.gridx = 0; c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.HORIZONTAL;
                pm.clearStatus();
                pm.setNote(initialText);
                pm.setTitle(dialogTitle);
                pm.setProgress((int)(initialProgress * 100));
                // The layout is revalidated and validated before pack so that pack measures the
                // dialog with the new row included.
                progressBarPanel.add(pm, c);
                progressBarPanel.revalidate();
                progressBarPanel.invalidate();
                progressBarPanel.validate();
                progressBarPanel.revalidate();
                progressBarPanel.invalidate();
                progressBarPanel.validate();
                feedbackDialog.pack();
                // The dialog is only shown when hidden and non-empty; a null relative component
                // centres it on the screen.
                if (!feedbackDialog.isVisible() && progressBarPanel.getComponentCount() > 0) {
                    feedbackDialog.setLocationRelativeTo(null);
                    try {
                        feedbackDialog.setVisible(true);
                    } catch (Exception e) {
                        // A failure to show the dialog is logged only; the monitor has already
                        // been handed to the caller.
                        ErrorManager.println(e);
                    }
                }
            }
        };
        SwingUtilities.invokeLater(runnable);

        // Polls every 20 ms until the event thread has stored the panel; an interrupted sleep
        // falls back to yielding and the polling continues.
        while (monitor[0] == null) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                Thread.yield();
            }
        }
        return monitor[0];
    }
    
    /**
     * Title rule: empty with no rows, the single monitor's own title with one row, and the
     * localized multiple-operations title with two or more.
     */
    private void adjustFeedbackDialogTitle() {
        int count = progressBarPanel.getComponentCount();
        String s = "";
        if (count == 0) {
            // nothing
        } else if (count == 1){
            s = ((FeedbackMonitor)progressBarPanel.getComponent(0)).getTitle();
        } else {
            s = Strings.Get("ApplicationFrame.MultipleOperationsTitle");
        }
        String currentTitle = feedbackDialog.getTitle();
        
        // The title is only replaced when it differs, so repeated change events do not trigger
        // redundant title updates.
        if (currentTitle == null || !currentTitle.equals(s)) {
            feedbackDialog.setTitle(s);
        }
    }
    
    
    /**
     * Static, so block, unBlock and isBlocking in every frame act on the same instance; initialize
     * installs it as the glass pane of each frame it runs in.
     */
    private static final BlockingWindow blockingWindow = new BlockingWindow();
    /**
     * load treats a file whose path equals this one as a list of document paths, one per line,
     * rather than as a document.
     */
    public static String OSX_LAUNCH_FILELIST =
        SystemConfiguration.getUserHomePath() + ".webblender_list.list";
    
    /**
     * Builds the dialog if preferencesPrepare has not already done so, reloads its values (load
     * errors are ignored), shows it, then notifies listeners with "preferences.updated" and lets
     * the subclass react through handlePreferencesUpdate.
     */
    public void showPreferences() {
        if (prefDialog == null) {
            prefDialog = new PreferenceDialog(this, getDefinedPreferences());
        }
        try {
            prefDialog.load();
        } catch (Exception e) {
        }
        prefDialog.showDialog(this, Strings.Get("dialogPreferencesTitle"));
        firePropertyChange("preferences.updated", PreferenceManager.roaming, PreferenceManager.roaming);
        handlePreferencesUpdate();
    }
    
    /**
     * The preferences event is fired with the same object as old and new value; the superclass
     * fires nothing when the two are equal and non-null, so this override delivers it to every
     * registered listener itself before the superclass call.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (propertyName.equals("preferences.updated")) {
            PropertyChangeListener[] listeners = getPropertyChangeListeners();
            PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
            for (int i = 0; i < listeners.length; i++) {
                PropertyChangeListener pcl = listeners[i];
                pcl.propertyChange(evt);
            }
        }
        super.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    /**
     * Supplies the preference objects shown in the dialog; makeGeneralPrefs builds the common set.
     */
    protected abstract Collection getDefinedPreferences();
    /**
     * Called after the preferences dialog returns and the update event has been fired.
     */
    protected abstract void handlePreferencesUpdate();
    
    // builds the preference dialog in the background ahead of time
    protected void preferencesPrepare() {
        if (prefDialog == null) {
            JobManager.background.addJob(new Job() {
                public int getPriority() {
                    return 100;
                }
                public void run() {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            long s = System.currentTimeMillis();
                            prefDialog = new PreferenceDialog(ApplicationFrame.this, getDefinedPreferences());
                            System.out.println("Preferences constructed: " + (System.currentTimeMillis() - s) + "ms");
                        }
                    };
                    SwingUtilities.invokeLater(runnable);
                }
            });
        }
    }
    
    /**
     * Static, so one dialog is shared by every frame and is owned by whichever frame created it.
     */
    protected static PreferenceDialog prefDialog;
    /**
     * Static and written by every frame's processEvent, so the idle check sees the most recent
     * input to any frame.
     */
    static long lastEventTime = System.currentTimeMillis();
    
    /**
     * Every event that reaches this frame counts as activity for the idle check.
     */
    protected void processEvent(AWTEvent e) {
        lastEventTime = System.currentTimeMillis();
        super.processEvent(e);
    }
    
    /**
     * initialize passes this to ActionManager.scheduleTimedRunnable with 10000. It queues the
     * garbage collection job once more than 20000 ms have passed since the later of the last event
     * and the last window activation. Example: last event at 0 and activation at 15000; a check at
     * 30000 sees 15000 ms and does nothing, a check at 40000 sees 25000 ms and may queue the job.
     */
    Runnable idleTimeRunnable = new Runnable() {
        public void run() {
            long comparisonTime = lastEventTime;
            if (lastWindowActivated > lastEventTime) {
                comparisonTime = lastWindowActivated;
            }
            
            if (System.currentTimeMillis() - comparisonTime > 20000) {
                // Resetting the timestamp means the job is queued at most once per 20000 ms of
                // idleness, not on every check during the same idle spell.
                lastEventTime = System.currentTimeMillis();
		
                // The job is skipped unless some visible frame wants it, and also while a slide
                // show plays or the canvas panel is in playback mode.
                if (readyForGCJob() && !SlideShow.isPlaying() && (getVisualCanvasPanel() == null || getVisualCanvasPanel().getMode() != VisualCanvasPanel.PLAYBACK_MODE)) {
                    JobManager.background.addJob(gcJob);
                }
            }
            
        }
    };
    /**
     * Static and set by windowActivated, so bringing any frame to the front counts as activity for
     * the idle check.
     */
    static long lastWindowActivated;

    /**
     * Priority 0 background job that forces garbage collection and finalization, printing timings
     * only while debugging.
     */
    private static Job gcJob = new Job() {
	public void run() {
            if (Debugger.isDebugging()) {
                System.out.println("ApplicationFrame running gc");
            }
            long start = System.currentTimeMillis();
            java.lang.System.gc();
            System.runFinalization();
		
            if (Debugger.isDebugging()) {
                System.out.println("cleanMemory: " + (System.currentTimeMillis() - start) + "ms");
            }
	}
	public int getPriority() {
            return 0;
	}
    };
    /**
     * Step, in canvas units, by which getCenterForNewTextBox moves down and right each time the
     * candidate spot is taken.
     */
    public static int NEW_TEXT_BOX_OFFSET = 40;
	
    /**
     * True as soon as one visible ApplicationFrame's shouldRunGCJob returns true; by default that
     * means one of them is the active window.
     */
    private static boolean readyForGCJob() {
        Frame[] list = WindowManager.getVisibleFrames();
        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof ApplicationFrame
                && ((ApplicationFrame)list[i]).shouldRunGCJob()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Subclasses can override to allow or prevent idle collection; the default requires this frame
     * to be active.
     */
    protected boolean shouldRunGCJob() {
        return isActive();
    }

    public void block() {
        blockingWindow.block();
    }

    /**
     * When already blocking, only the cursor is swapped, and only if it differs; otherwise
     * blocking starts with the given cursor.
     */
    public void block(Cursor cursor) {
        if (isBlocking()) {
            if (!blockingWindow.getCursor().equals(cursor)) {
                blockingWindow.setCursor(cursor);
            }
        } else {
            blockingWindow.block(cursor);
        }
    }

    public void unBlock() {
        blockingWindow.unBlock();
    }

    /**
     * Blocking is represented purely by the shared glass pane's visibility.
     */
    public boolean isBlocking() {
        return blockingWindow.isVisible();
    }

    /**
     * Runs as a hook after AddAction; add has already required a canvas, which implies a canvas
     * panel, so the panel is expected to exist here.
     */
    Runnable shiftFocusToContentPanel = new Runnable() {
        public void run() {
            getVisualCanvasPanel().getContentPanel().requestFocus();
        }
    };

    // components on the current canvas are uncached, all others are cached
    ActionHook cacheAndUncache = new ActionHook() {
        // Only VisualComponent entries among the changed objects are cached or uncached; other
        // objects are ignored.
        public void run(Action action) {
            Object[] obj = action.getChangedObjects();
            VisualCanvas current = getCanvas();
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)obj[i];
                    if (c.getCanvas() == current) {
                        c.uncache();
                    } else {
                        c.cache();
                    }
                }
            }
        }
    };

    /**
     * After an add, each VisualImage in the resulting selection regenerates its cached preview.
     */
    ActionHook resampleNewImages = new ActionHook() {
        public void run(Action action) {
            Object[] obj = action.getSelectionAfterAction();
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualImage) {
                    getVisualCanvasPanel();
                    ((VisualImage)obj[i]).resampleCachedPreview(true);
                }
            }
        }
    };

    public ApplicationFrame(String s) {
        super(s);
        // Runs after JFrame construction but before any subclass constructor code; see the class
        // comment for what that means for overrides.
        initialize();
    }

    public ApplicationFrame() {
        initialize();
    }
    
    
    /**
     * Replaces the normal preferred-size packing with window-state restoration. In low-resolution
     * test mode the frame is centred at 900 by 550; otherwise Windows restores the saved extended
     * state, and a non-maximised frame restores saved bounds or falls back to the full screen
     * bounds, after which the result is saved back.
     */
    public void pack() {
        if (Application.LOW_RESOLUTION_MODE && PreferenceManager.roaming.getBoolean("low.res.mode.test", false)) {
            int w = 900;
            int h = 550;
            WindowManager.centerWindow(this, w, h);
        } else {
            boolean isMaximized = false;
            if (OSTricks.usingWindows) {
                try {
                    // Keys include the concrete class name, so each subclass keeps its own window
                    // state; with no saved state the frame starts maximised.
                    int state = PreferenceManager.roaming.getInt(getClass().getName() + ".frame.state", Frame.MAXIMIZED_BOTH);
                    // Any saved state other than maximised or normal, such as iconified, is
                    // treated as maximised.
                    if (state != Frame.MAXIMIZED_BOTH && state != Frame.NORMAL) {
                        state = Frame.MAXIMIZED_BOTH;
                    }
                    isMaximized = state == Frame.MAXIMIZED_BOTH;
                    setExtendedState(state);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            
            if (!isMaximized) {
                Rectangle screenSize = WindowManager.getScreenBounds();
                int centerX = screenSize.width / 2 + screenSize.x;
                int centerY = screenSize.height / 2 + screenSize.y;
                
                Dimension d = new Dimension(screenSize.width, screenSize.height);
                
                // The default rectangle equals the screen bounds: on a 1280 by 800 screen at 0,0
                // the centre is 640,400 and x = 640 - 640 = 0, y = 400 - 400 = 0.
                int x = centerX - d.width / 2;
                int y = centerY - d.height / 2;
                Rectangle defaultRect = new Rectangle(x, y, d.width, d.height);
                Rectangle frameRect = PreferenceManager.roaming.getRectangle(getClass().getName() + ".frame.rect", defaultRect);
                // A saved rectangle is discarded if it is not fully on the current screen or is
                // smaller than the minimum size (730 by 600, or 600 by 500 in low-resolution
                // mode).
                if (!screenSize.contains(frameRect) || frameRect.getWidth() < getApplicationFrameMinSize().width || frameRect.getHeight() < getApplicationFrameMinSize().height) {
                    frameRect = defaultRect;
                }
                
                // Bounds are applied unless the chosen rectangle is smaller than the current frame
                // in both width and height.
                if (frameRect.width >= getWidth() || frameRect.height >= getHeight()) {
                    setBounds(frameRect);
                    setLocation(frameRect.x, frameRect.y);
                }
            }
            // Persisting here means every pack, including those triggered by the status bar and
            // the oversize check, also stores the window state.
            saveWindowSize();
        }
    }
    
    /**
     * Off the event thread the call is routed through setVisible, which queues the change onto the
     * event thread.
     */
    public void hide() {
        if (SwingUtilities.isEventDispatchThread()) {
            super.hide();
        } else {
            setVisible(false);
        }
    }
    
    public void show() {
        if (SwingUtilities.isEventDispatchThread()) {
            // Showing the frame on the event thread also activates the startup dialog jobs.
            super.show();
            StartupDialogManager.setAllJobsActive();
        } else {
            setVisible(true);
        }
    }

    /**
     * On the event thread the change happens immediately and startup jobs are activated; from any
     * other thread it is re-posted to the event thread and this call returns before the frame's
     * visibility changes, logging a warning while debugging.
     */
    public void setVisible(boolean b) {
        if (SwingUtilities.isEventDispatchThread()) {
            super.setVisible(b);
            StartupDialogManager.setAllJobsActive();
        } else {
            if (Debugger.isDebugging()) ErrorManager.println(new AWTException("Adjusting visibility from some thread other than the AWTThread."));
            final boolean v = b;
            Runnable r = new Runnable() {
                public void run() { setVisible(v);}
            };
            SwingUtilities.invokeLater(r);
        }
    }
    
    public void toFront() {
        super.toFront();
        // When the Java version reported is above 1.4, switching always-on-top on and off pushes
        // the frame above other applications' windows.
        if (SystemConfiguration.getJavaVersion() > 1.4) {
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }
    }
    

    /**
     * Reports false when there is no canvas panel.
     */
    public boolean areRulersVisible() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            return getVisualCanvasPanel().areRulersVisible();
        }
        return false;
    }
    
    public abstract boolean supportsTabbedDocuments();
    
    /**
     * Only DEFAULT_MODE is supported unless a subclass overrides this.
     */
    public boolean supportsMode(String applicationFrameMode) {
        return DEFAULT_MODE.equals(applicationFrameMode);
    }
    
    /**
     * Rulers are set on both the panel and its current canvas, each only if present.
     */
    public void setRulersVisible(boolean b) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null) {
            getVisualCanvasPanel().setRulersVisible(b);
        }
        
        VisualCanvas vc = getCanvas();
        if (vc != null) {
            getCanvas().setRulersVisible(b);
        }
    }
    
    /**
     * Read from initialize during construction, so an override must return a value that does not
     * depend on subclass fields.
     */
    public boolean useDefaultObjectMenu() {
        return true;
    }
    
    /**
     * Minimum frame size enforced by lockInMinSize and used by pack to reject saved bounds.
     */
    protected Dimension getApplicationFrameMinSize() {
        if (Application.LOW_RESOLUTION_MODE) {
            return new Dimension(600, 500);
        }
        return new Dimension(730, 600);
    }
    
    /**
     * Runs inside the constructor: it schedules the idle check, enforces the minimum size, creates
     * the object menu, and registers listeners on the document manager, its editor list, the
     * selection delegate, the window and its size.
     */
    protected void initialize() {
        ActionManager.scheduleTimedRunnable(idleTimeRunnable, 10000);
        lockInMinSize(getApplicationFrameMinSize());
        if (useDefaultObjectMenu()) {
            objectMenu = new LocalizedMenu(Strings.getDefaultStrings(), "ApplicationFrame.ObjectMenuName");
        }
        
        // One listener object receives document manager actions, list changes and selected-editor
        // changes.
        DocumentManagerListener documentManagerListener = new DocumentManagerListener();
        
        getDocumentManager().addActionListener(documentManagerListener);
        getSimpleDocumentManager().getList().addListDataListener(documentManagerListener);
        
        getDocumentManager().addChangeListener(documentManagerListener);
        
        // Any selection change in the selected editor's model refreshes menus and controls.
        getSelectionModelDelegate().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateControls();
            }
        });
        
        addWindowListener(new WindowAdapter() {
            // The control refresh is queued rather than run inline so it happens after the
            // deactivation has been fully processed.
            public void windowDeactivated(WindowEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateControls();
                    }
                });
            }

            public void windowActivated(WindowEvent e) {
                // on Mac, toggle each menu's enabled state twice to refresh it
                if (OSTricks.usingMac) {
                    // A menu bar must already be installed on Mac, because it is read
                    // unconditionally here.
                    JMenuBar mb = getJMenuBar();
                    for (int i = 0; i < mb.getMenuCount(); i++) {
                        JMenu m = mb.getMenu(i);
                        m.setEnabled(!m.isEnabled());
                        m.setEnabled(!m.isEnabled());
                    }
                }
                
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateControls();
                    }
                });
                // Recorded so the idle check treats activating a window as activity.
                lastWindowActivated = System.currentTimeMillis();
            }
            
            public void windowClosed(WindowEvent e) {
                // Closing any frame asks ActionManager to release memory.
                ActionManager.cleanMemory();
            }
        });
        
        addComponentListener(new ComponentAdapter() {
			// A width over 2000 pixels is logged once and repacked, which restores saved or
			// screen-sized bounds through pack.
			public void componentResized(ComponentEvent e) {
                int w = getBounds().width;
				if (w > 2000) {
                    System.err.println("Window width exceeds 2000 pixels: " + w);
                    ErrorManager.printOnce(new IllegalArgumentException("Window width exceeds 2000 pixels: " + w));
					pack();
				}
			}
        });
                
                // The shared blocking window becomes this frame's glass pane, and a debug repaint
                // overlay is placed on layer 10 of the layered pane.
                setGlassPane(blockingWindow);
                getRootPane().getLayeredPane().add(new RepaintPanel(), new Integer(10));
    }
    
    /**
     * Debug overlay that stays hidden unless the debugger's repaint mask is on; each paint fills
     * the frame with a translucent colour whose hue changes between paints, so freshly repainted
     * regions stand out from the rest.
     */
    class RepaintPanel extends JComponent {
        boolean testingRepaint = false;
		
        RepaintPanel() {
            // Starts at 1000 by 1000 and hidden and unfocusable; paintMask resizes it to the frame
            // on every paint.
            setBounds(0, 0, 1000, 1000);
            setVisible(false);
            setFocusable(false);
            // Kept in a field so the listener object stays referenced while registered with the
            // debugger.
            debuggerListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    testingRepaint = Debugger.getMask(Debugger.REPAINT_MASK);
                    RepaintPanel.this.setVisible(testingRepaint);
                }
            };
            Debugger.addInstanceChangeListener(debuggerListener);
        }
		
        public void paint(final java.awt.Graphics g) {
            if (testingRepaint) {
                paintMask(g);
            }
        }
		
        float hue = 0;
        private ChangeListener debuggerListener;

        private void paintMask(final java.awt.Graphics g) {
            setBounds(0, 0, ApplicationFrame.this.getWidth(), ApplicationFrame.this.getHeight());
            // Hue advances by 0.27 per paint and resets to 0 after passing 1, giving 0.27, 0.54,
            // 0.81, 0, 0.27 and so on; alpha 60 keeps the overlay see-through.
            hue+=0.27f;
            if (hue > 1) hue=0;
            Color c = Color.getHSBColor(hue, 1f, 1f);
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
            g.setColor(c);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    

    public JStatusBar getStatusBar() {
        return statusBar;
    }
    JStatusBar statusBar = new JStatusBar();
    JPanel contentPane = new JPanel();
    boolean showingStatusBar = false;
    /**
     * Acts only when the flag changes; the repack goes through the overridden pack, which restores
     * saved bounds rather than sizing to the status bar.
     */
    public void setShowingStatusBar(boolean showingStatusBar) {
        if (this.showingStatusBar != showingStatusBar) {
            this.showingStatusBar = showingStatusBar;
            statusBar.setVisible(showingStatusBar);
            pack();
            repaint();
        }
    }
    public boolean isShowingStatusBar() {
        return showingStatusBar;
    }
    
    
    /**
     * Adds a resize listener that clamps each dimension separately: resizing to 500 by 700 with a
     * 730 by 600 minimum yields 730 by 700. Does nothing on Mac.
     */
    protected void lockInMinSize(final Dimension minSize) {
        if (OSTricks.usingMac) return;
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                setSize((getWidth() < minSize.width) ? minSize.width : getWidth(),
                        (getHeight() < minSize.height) ? minSize.height : getHeight());
            }
        });
    }

    public LocalizedMenu getObjectMenu() {
        return objectMenu;
    }    

    /**
     * Returns null when there is no canvas panel.
     */
    public VisualCanvas getCanvas() {
        if (getVisualCanvasPanel() == null) {
            return null;
        }
        
        return getVisualCanvasPanel().getCanvas();
    }
    
    public abstract VisualCanvasPanel getVisualCanvasPanel();
    

    public abstract SimpleDocumentManager getSimpleDocumentManager();

    /**
     * The selected editor and selection both come from this manager; subclasses supply it through
     * getSimpleDocumentManager.
     */
    public DocumentManager getDocumentManager() {
        return getSimpleDocumentManager();
    }

    public abstract void setSelectedCanvas(VisualCanvas vc);

    public abstract JMenuItem[][] getRulerContextualMenuItems();
            
    /**
     * The canvas panel gets the first chance to copy (for example text being edited); only when it
     * reports false does the frame copy selected document nodes to the clipboard.
     */
    public void copy() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.copySelection()) return;
        copySelection();
    }

    /**
     * Same pattern as copy: the panel may handle it, otherwise every top-level canvas child is
     * selected.
     */
    public void selectAll() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.selectAll()) return;
        selectAllObjects();
    }

    /**
     * Selects each direct child of the current canvas and returns focus to the content panel;
     * nothing happens without a panel and canvas.
     */
    protected void selectAllObjects() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas canvas = getCanvas();
        if (vcp != null && canvas != null) {
            DocumentNode[] list = new DocumentNode[canvas.getChildCount()];
            for (int i = 0; i < canvas.getChildCount(); i++) {
                list[i] = canvas.getChildAt(i);
            }
            getSelectionModel().setSelection(list);
            vcp.getContentPanel().requestFocus();
        }
    }

    /**
     * Returns the delegate, which tracks whichever editor's selection model was most recently
     * selected through the document manager listener.
     */
    public SelectionModel getSelectionModel() {
        return getSelectionModelDelegate();
    }
    
    public  SelectionModelDelegate getSelectionModelDelegate() {
        return selectionModelDelegate;
    }

    public RepaintableDelegate getRepaintableDelegate() {
        return repaintableDelegate;
    }

    public void openDocument(File file) {
        openDocument(new File[] { file });
    }

    /**
     * Files whose names match an entry of DocumentOpener.ignorableNames, ignoring case, are
     * dropped; if none remain nothing is opened.
     */
    public void openDocument(File[] files) {

        Vector validFiles = new Vector();
        for (int i = 0; i < files.length; i++) {

            String name = files[i].getName();

            String[] ignore = DocumentOpener.ignorableNames;
            boolean ignored = false;
            for (int j = 0; j < ignore.length; j++) {

                if (ignore[j].equalsIgnoreCase(name)) {

                    ignored = true;
                    break;
                }
            }
            if (!ignored) {
                validFiles.add(files[i]);
            }
        }

        if (validFiles.size() > 0) {

            open((File[])validFiles.toArray(new File[validFiles.size()]));
        }
    }


    public void open(File file) {
        open(new File[]{file});
    }

    /**
     * Every file is opened rather than reverted.
     */
    public void open(File[] files) {
		boolean openReverting[] = new boolean[files.length];
		Arrays.fill(openReverting, false);
        load(files, openReverting);
    }


    

    
    /**
     * Called on the event thread by OpenDocumentsThread with the parsed root; returning false
     * stops the open queue and discards all remaining requests.
     */
    public abstract boolean loadDocument(Object doc, File file, boolean revert, String creator, FeedbackMonitor m);

    /**
     * For file editors, a saved file gives its human-readable name and an unsaved document falls
     * back to the editor's name; returns null with no selected editor.
     */
    public String getOpenDocumentName() {
        DocumentEditor documentEditor = getDocumentEditor();
        String docName = null;
        if (documentEditor instanceof FileDocumentEditor) {
            FileDocumentEditor docEditor = (FileDocumentEditor)documentEditor;
            File file = docEditor.getSavedFile();
	
            if (file != null) {
                docName = MiscIO.getHumanReadableFileName(file);
            } else {
                docName = docEditor.getName();
            }
            return docName;
        } else if (documentEditor != null) {
            return documentEditor.getName();
            
        }
        return null;
    }

    //if you want to programmatically update the title, do it with this method
    public String updateFrameTitle() {
        // The name is computed on the calling thread and returned at once, while the title itself
        // is set on the event thread, possibly later.
        final String docName = getOpenDocumentName();
        Runnable r = new Runnable() {
            public void run() {
                String appName = Application.getApplicationName();
                if (docName != null) {
                    setTitle(appName + " - " + docName);
                } else {
                    setTitle(appName);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
        return docName;
    }
	
    /**
     * Decides whether a successfully parsed document is recorded in the recent documents list.
     */
    public abstract boolean isFileAddedToRecentDocuments(Object doc, File file);
    
    /**
     * Queue entry for OpenDocumentsThread. Equality needs the same file and revert flag while the
     * hash uses only the file, which stays consistent because equal requests share a file.
     */
    static class OpenDocumentRequest {
        final File file;
        final boolean revert;
		
        public OpenDocumentRequest(File f, boolean revert) {
            this.file = f;
            this.revert = revert;
        }
        
		
        public int hashCode() {
            return file.hashCode();
        }
		
        public boolean equals(Object obj) {
			if (!(obj instanceof OpenDocumentRequest)) return false;
			OpenDocumentRequest r = (OpenDocumentRequest)obj;
			return r.file.equals(file) && r.revert == revert;
        }
    }
    
    /**
     * Queue of OpenDocumentRequest objects and also the lock guarding both the queue and the
     * starting of the worker thread.
     */
    private Vector waitingDocuments = new Vector();
    /**
     * Worker draining waitingDocuments; load starts a new one whenever none is alive.
     */
    private Thread openDocumentsThread = null;
    protected MagnificationSlider magnificationSlider;
    
    /**
     * Single-file form of load.
     */
    public void load(final File f, boolean isReverting) {
        load(new File[] {f}, new boolean[] { isReverting });
    }
	
    protected static int openDocThreadCtr = 1;
	
    /**
     * files must not be null, and isReverting must have an entry for each file. When any file
     * equals the launch list file, its listed paths are queued instead and the other entries in
     * files are not queued at all: for [list, a.doc] only the listed documents open.
     */
    public void load(final File[] files, final boolean[] isReverting) {
        if (files == null) {
            throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));
        }
        synchronized (waitingDocuments) {
            // the launch file list holds one path per line of documents to open
            boolean addedFromIB = false;
            File tmpList = new File(OSX_LAUNCH_FILELIST);
            for (int i = 0; i < files.length; i++) {
                // Each listed path that exists and is readable is queued as a plain open; the list
                // file is deleted after reading, and read errors are logged.
                if (files[i].equals(tmpList)) {
                    addedFromIB = true;
                    try {
                        FileReader fr = new FileReader(files[i]);
                        BufferedReader br = new BufferedReader(fr);
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            File lineFile = new File(line);
                            if (lineFile.exists() &&
                                lineFile.canRead()) {
                                waitingDocuments.add(new OpenDocumentRequest(lineFile, false));
                            }
                        }
                        br.close(); fr.close();
                        files[i].delete();
                    } catch (Exception e) {
                        ErrorManager.println(e);
                    }
                }
            }
            if (!addedFromIB) {
                OpenDocumentRequest[] toAdd = new OpenDocumentRequest[files.length];
                for (int i = 0; i < files.length; i++) {
                    toAdd[i] = new OpenDocumentRequest(files[i], isReverting[i]);
                }
                waitingDocuments.addAll((Arrays.asList(toAdd)));
            }
			
            // Checked while holding the queue lock, so the new requests are picked up either by a
            // running worker or by the one started here.
            if (openDocumentsThread == null || !openDocumentsThread.isAlive()) {
                openDocumentsThread = new OpenDocumentsThread();
                openDocumentsThread.start();
            }
		
        }
    }

    /**
     * Waits until the frame is visible, then takes requests one by one: an already open file is
     * brought forward, anything else is parsed on this thread and loaded on the event thread.
     * Failures are collected per file and reported together when the queue empties.
     */
    private final class OpenDocumentsThread extends Thread {
        public OpenDocumentsThread() {
            super("Open Documents Thread " + (openDocThreadCtr++));
        }

        /**
         * Runs the lookup on the event thread and waits for its result: TRUE when some window
         * already has an editor for the file, after selecting that editor, bringing its window to
         * the front and restoring it from iconified; FALSE otherwise. A Throwable caught there is
         * rethrown on this thread.
         */
        private boolean show(final File file) throws Throwable {
            final Object[] returnValue = new Object[1];
            MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
                public void run() {
                    DocumentEditor existingEditor = null;
                    try {
                        existingEditor = WindowManager.getDocumentEditor(file);
                        if (existingEditor != null) {
                            if (getDocumentManager().containsDocumentEditor(existingEditor)) {
                                getDocumentManager().setSelectedDocumentEditor(existingEditor);
                            }
                            // Editors found for a file are expected to be VisualDocumentEditor
                            // instances with a canvas panel inside a window.
                            VisualCanvasPanel vcp = ((VisualDocumentEditor)existingEditor).getVisualCanvasPanel();
                            Window w = SwingUtilities.getWindowAncestor(vcp);
                            if (w != ApplicationFrame.this) w.toFront();
                            if (w instanceof Frame) {
                                Frame frame = (Frame)w;
                                frame.setState(Frame.NORMAL);
                            }
                            
                            returnValue[0] = Boolean.TRUE;
                        } else {
                            returnValue[0] = Boolean.FALSE;
                        }
                    } catch (Throwable t) {
                        returnValue[0] = t;
                    } finally {
                        // Notifying in finally wakes the waiting thread whatever happened; the
                        // waiter rechecks the slot under the same lock, so a notify that arrives
                        // before it waits is not missed.
                        synchronized (returnValue) {
                            returnValue.notifyAll();
                        }
                    }
                }
            });
            while (returnValue[0] == null) {
                try {
                    synchronized (returnValue) {
                        if (returnValue[0] == null) returnValue.wait();
                    }
                } catch (InterruptedException e) {
                    
                }
            }
            if (returnValue[0] instanceof Throwable) {
                throw (Throwable)returnValue[0];
            }
            return ((Boolean)returnValue[0]).booleanValue();
        }
        
        /**
         * Same wait-for-result handoff as show, wrapping the subclass's loadDocument so it runs on
         * the event thread while this thread waits.
         */
        private boolean loadDocument(final DocumentNode documentRoot, final File file, final boolean revert, final String creator, final FeedbackMonitor pm) throws Throwable {
            final Object[] returnValue = new Object[1];
            MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
                public void run() {
                    try {
                        boolean success = ApplicationFrame.this.loadDocument(documentRoot, file, revert, creator, pm);
                        returnValue[0] = new Boolean(success);
                        
                    } catch (Throwable t) {
                            returnValue[0] = t;
                    } finally {
                        synchronized (returnValue) {
                            returnValue.notifyAll();
                        }
                    }
                }
            });
            while (returnValue[0] == null) {
                try {
                    synchronized (returnValue) {
                        if (returnValue[0] == null) returnValue.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
            if (returnValue[0] instanceof Throwable) {
                throw (Throwable)returnValue[0];
            }
            return ((Boolean)returnValue[0]).booleanValue();
        }
        
        public void run() {
            final ApplicationFrame frame = ApplicationFrame.this;
            // wait until the frame is visible
            while (!frame.isVisible() && !WindowManager.systemClosing) {
                try {
                    Thread.sleep(25);
                }catch (Exception e) {
                    Thread.yield();
                }
            }
            FeedbackPanel pm = null;
            Hashtable exceptions = new Hashtable();
            OpenDocumentRequest request = null;
            try {
                while (true) {
                    // Returning leaves through the finally block, which reports failures and
                    // finishes the monitor.
                    if (WindowManager.systemClosing) return;
                    try {
                        request = null;
                        synchronized(waitingDocuments) {
                            if (waitingDocuments.size() > 0) {
                                request = (OpenDocumentRequest)waitingDocuments.remove(0);
                            } else {
                                // An empty queue ends the thread; a later load starts a new one.
                                return;
                            }
                        }
                        // Reverting always re-parses; a plain open only parses when no window
                        // already shows the file.
                        if (request.revert || !show(request.file)) {
                            String creator;
                            // Template files are checked for a read lock and other files for a
                            // write lock.
                            boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(request.file.getParentFile(), request.file.getName());
                            boolean openForWriting = !isTemplate;
                            boolean isLocked = MiscIO.isFileLocked(request.file, openForWriting);
                            // A locked file on a plain open fails with
                            // OverlappingFileLockException, which the catch below records for the
                            // combined lock error; a revert proceeds despite the lock.
                            if (isLocked && !request.revert) {
                                throw new OverlappingFileLockException();
                            }
                            if (!request.revert && isLocked) { 
                                continue; 
                            }

                            creator = "unknown";

                            String title = Strings.Get("ApplicationFrame.OpeningDocumentTitle");
                            if (request.revert) {
                                title = Strings.Get("ApplicationFrame.RevertingDocumentTitle");
                            }
                           

                            // One monitor is created lazily and reused for every file processed in
                            // this run of the thread.
                            if (pm == null) {
                                pm = showFeedbackMonitor(0.0f, Strings.Get("ApplicationFrame.OpeningProgressMessageReading"), title);
                                pm.setIndeterminate(true);
                            }
                            
                            final DocumentNode documentRoot;
                            boolean success;
                            try {
                                documentRoot = parseNewDocument(request.file, pm, request.revert, false);
                            } catch (Throwable e) {
                                // A parse failure after the user cancelled discards all pending
                                // requests and ends quietly; any other failure goes to the
                                // per-request handler.
                                if (pm.isCancelled()) {
                                    waitingDocuments.clear();
                                    return;
                                } else {
                                    throw e;
                                }
                            }
                            // Cancellation during a successful parse also discards the rest of the
                            // queue.
                            if (pm.isCancelled()) {
                                waitingDocuments.clear();
                                return;	
                            }
                            String fileName = MiscIO.getHumanReadableFileName(request.file);
                            documentRoot.setName(fileName);
                            if (isFileAddedToRecentDocuments(documentRoot, request.file)) {
                                RecentDocumentList.get().documentOpened(request.file, System.currentTimeMillis());
                            }
                            
                            // The creator comes from the transient value set by the non-SAX
                            // parser; the SAX parser sets none, so there it becomes "unknown".
                            creator = (String)documentRoot.getTransientValue("creator");
                            if (creator == null) {
                                creator = "unknown";
                            }
                            
                            success = loadDocument(documentRoot, request.file, request.revert, creator, pm);
                            if (!success) {
                                waitingDocuments.clear();
                                return;
                            } else {
                                // After a successful load the canvas panel's cache is cleared on
                                // the event thread and the creator string is checked for a newer
                                // application version.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        VisualCanvasPanel vcp = getVisualCanvasPanel();
                                        if (vcp != null) {
                                            vcp.clearCache();
                                        }
										
                                    }
                                });
                                frame.proofCreator(creator);
                            }
                        }
                    } catch (Throwable e) {
                        // A failed request also removes one pending request equal to it, if any,
                        // and is recorded for the report unless the user cancelled it.
                        if (request != null) {
                            synchronized (waitingDocuments) {
                                waitingDocuments.remove(request);
                            }
                            if (!(e instanceof UserCancelledException)) {
                                exceptions.put(request.file, e);
                            }
                        }
                    }
                }
            } finally {
                
                // With any failures, the monitor is cancelled and the indented file names are
                // listed; if every failure was a lock the locked message is used, otherwise the
                // general open error. The thrown exception leaves run, so the cleanup below is
                // skipped in that case.
                if (exceptions.size() > 0) {
                    if (pm != null) pm.cancel();
                    String text = "";
                    Enumeration e = exceptions.keys();
                    int ctr = 0;
                    boolean allLockedExceptions = true;
                    while (e.hasMoreElements()) {
                        File file = (File)e.nextElement();
                        if (ctr == 0) {
                            text = "   " + file.getName() + "";
                        } else {
                            text += "\n" + "   " + file.getName();
                        }
                        System.err.println("The file \"" + file.getName() + "\" could not be opened:");
                        Throwable e2 = (Throwable)exceptions.get(file);
                        ErrorManager.println(e2);
                        if (!(e2 instanceof OverlappingFileLockException)) {
                            allLockedExceptions = false;
                        }
                        ctr++;
                    }
                    if (allLockedExceptions) {
                        throw new UnsupportedFileException(Strings.Get("OpenErrorLocked", text));
                    } else {
                        throw new UnsupportedFileException(Strings.Get("OpenError", text));
                    }
                }
                // Without failures the monitor shows a cleaning note while memory is collected,
                // then finishes.
                if (pm != null) {
                    pm.setIndeterminate(true);
                    pm.setNote(Strings.Get("ApplicationFrame.OpeningProgressMessageCleaning"));
                }
                System.gc(); System.runFinalization();
                if (pm != null) {
                    pm.finish();
                }
            }
        }
    }
    
    /**
     * Warns when a file was written by a newer version of this application. Example: "\"MyApp
     * 3.5\"" loses its quotes, splits at the last space into "MyApp" and "3.5", and warns only if
     * "MyApp" matches the application name ignoring case and 3.5 exceeds the running version.
     */
    private void proofCreator(String s) {
        s = MiscIO.replaceText(s, "\"", "");
        float applicationVersion = Application.getApplicationVersion();
        int i = s.lastIndexOf(' ');
        if (i != -1) {
            String appName = s.substring(0, i);
            s = s.substring(i+1);
            if (appName.equalsIgnoreCase(Application.getApplicationName())) {
                try {
                    float fileVersion = Float.parseFloat(s);
                    if (fileVersion > applicationVersion) {
                        StringBuffer msg = new StringBuffer();
						
                        msg.append(Strings.Get("ApplicationFrame.WrongApplicationVersionError1"));
                        msg.append(" ");
                        msg.append(appName);
                        msg.append(Strings.Get("ApplicationFrame.WrongApplicationVersionError2"));
                        msg.append(" ");
                        msg.append(appName);
                        msg.append(" ");
						msg.append(Strings.Get("ApplicationFrame.WrongApplicationVersionError3a"));
						msg.append("\n\n");
						msg.append(Strings.Get("ApplicationFrame.WrongApplicationVersionError3b") + " ");
                        msg.append(appName);
                        msg.append(" ");
                        msg.append(Strings.Get("ApplicationFrame.WrongApplicationVersionError4"));

                        MessageDialog.showWarningDialog(this, msg.toString(), "oldVersionWarning");
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Finishes the monitor when parsing ends.
     */
    public final DocumentNode parse(File file, FeedbackPanel pm, boolean revert) throws Exception {
        return parse(file, pm, revert, true);
    }

    /**
     * Overridable entry used by OpenDocumentsThread, which passes false so the same monitor stays
     * running through the load phase.
     */
    public DocumentNode parseNewDocument(File file, FeedbackPanel panel, boolean revert, boolean shouldFinishMonitor) throws Exception {
        return parse(file, panel, revert, shouldFinishMonitor);
    }
    
    /**
     * The "sax.parsing" preference, off by default, selects the streaming parser.
     */
    public DocumentNode parse(File file, FeedbackPanel pm, boolean revert, boolean shouldFinishMonitor) throws Exception {
        if (PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
            return parseUsingSaxParser(file, pm, revert, shouldFinishMonitor);
        } else {
            return parseUsingOldParser(file, pm, revert, shouldFinishMonitor);
        }
    }

    /**
     * Reads the whole XML tree, builds the root node type named by the document's type tag,
     * records creator and checksum, and resolves file references. Damage found while reading a
     * large zipped file is reported after the tree is built instead of aborting.
     */
    private DocumentNode parseUsingOldParser(File file, FeedbackPanel pm, boolean revert, boolean shouldFinishMonitor) throws Exception {
        if (file == null) {
            throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));
        }

        XMLTag tag = null;
        Exception latentException = null;
        try {
            Hashtable resources = null;
            long checksum = -1;

            // Files with an xml suffix are parsed as plain XML with checksum -1; every other
            // suffix is read as a zipped document with its preview images.
            if (MiscIO.getSuffix(file).equals("xml")) {
                tag = new XMLParser(file).getTags();
            } else {
                XMLZipReader reader;
                // Files under 18432 bytes are read without progress reporting and without
                // recovery, so any read error propagates; larger ones get progress notes, the
                // isResolvingFiles setting and recovery from read errors.
                if (file.length() < 18432) {
                    reader = new XMLZipReader(file, null, new String[] { "large_preview.png", "preview.png" }, true, null);
                    
                    checksum = reader.read();
                } else {
                    if (pm != null) {
                        pm.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep1"));
                        
                        if (revert) {
                            pm.setTitle(Strings.Get("ApplicationFrame.RevertingDocumentTitle"));
                        } else {
                            pm.setTitle(Strings.Get("ApplicationFrame.OpeningDocumentTitle"));
                        }
                        // The repaint runs on the event thread, and invokeAndWait blocks until it
                        // has happened so the note is visible before the slow read begins.
                        if (SwingUtilities.isEventDispatchThread()) pm.repaint();
                        else SwingUtilities.invokeAndWait(new Runnable() { 
                        	public void run() { pm.repaint(); }
                        });
                    }
                    reader = new XMLZipReader(file, pm, new String[]{"large_preview.png", "preview.png"}, isResolvingFiles(), null);
                    try {
                        checksum = reader.read();
                    } catch (UserCancelledException e) {
                        throw e;
                    } catch (Exception e) {
                        // Other read errors are kept as latent and parsing continues with whatever
                        // tree was read.
                        latentException = e;
                        System.err.println("The following error occurred while parsing \"" + file.getName() + "\", but I continued as best I could.  Tree exists = " + (reader.getMainTag() != null));
                        ErrorManager.println(e);
                    }
                }
                tag = reader.getMainTag();
                resources = reader.resourceMap;
            }
            if (tag == null) {
                throw new UnsupportedFileException(Strings.Get("ApplicationFrame.UnsupportedFileMessage") + file + "\"");
            }
            
            XMLTag document = tag.getTag("document");
            
            String creator = "Unknown";
            boolean hit = false;
            // A child whose value is "creator" marks the next child's value as the creator: values
            // ["creator", "MyApp 3.0"] give "MyApp 3.0". Only the immediately following child
            // counts, and a later match overwrites an earlier one.
            for (int i = 0; i < document.getTagCount(); i++) {
                XMLTag t = document.getTag(i);
                String s = t.getValue();
                if (s != null && s.equals("creator")) {
                    hit = true;
                } else if (hit) {
                    hit = false;
                    creator = s;
                }
            }
            
            XMLTag type = document.getTag("type");
            
			if (pm != null) {
				pm.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep2"));
				pm.setIndeterminate(false);
				// The maximum is the number of descendant tags, the unit the node constructors
				// advance the monitor by.
				pm.setMaximum(document.getDescendantCount());
                pm.repaint();
			}
			
            DocumentNode documentRoot = null;
            // The type decides the root class: movie, chapter (with 76 by 57 thumbnails), canvas,
            // or any type VisualMember supports; any other type throws with its name.
            if (type.getValue().equalsIgnoreCase("movie")) {
                documentRoot = new VisualTreeAnimation(document, resources, pm);
            } else if (type.getValue().equalsIgnoreCase("chapter")) {
				Dimension thumbnailSize = new Dimension(76, 57);
                documentRoot = new VisualCanvasGroup(document, resources, thumbnailSize, false, pm, null);
            } else if (type.getValue().equalsIgnoreCase("canvas")) {
                documentRoot = new VisualCanvas(document, resources, false, pm, null);
            } else if (VisualMember.supportsXMLType(type.getValue())) {
                documentRoot = VisualMember.createVisualMember(document, resources, pm);
            } else {
                throw new RuntimeException(Strings.Get("ApplicationFrame.UnsupportedObjectMessage") + type.getValue() + "\"");
            }
            
            documentRoot.setTransientValue("creator", creator);
            // The checksum is -1 for plain XML files.
            documentRoot.setTransientValue("checksum", new Long(checksum));
            
            // When the document records the path it was last saved at, its file references are
            // resolved relative to the current location; paths the resolver cannot relate are
            // logged and left unresolved.
            String savedFileString = (String)documentRoot.getValue("save_path");
            if (savedFileString != null) {
                File savedFile = new File(savedFileString);
                try {
                    FileResolver resolver = new FileResolver(file, savedFile);
                    documentRoot.resolveFiles(resolver);
                } catch (FileResolver.UnrecognizedPathException e) {
                    ErrorManager.println(e);
                }
            }
            
            if (latentException != null) {
                final File theFile = file;
                Runnable showError = new Runnable() {
                    public void run() {
                        MessageDialog.showErrorDialog(ApplicationFrame.this, Strings.Get("ApplicationFrame.DamagedFileMessage1") + theFile.getName() + Strings.Get("ApplicationFrame.DamagedFileMessage2"));	
                    }
                };
                
                // The damaged-file message runs directly on the calling thread, only with a
                // monitor that is not done, and the monitor is not finished in this branch.
                if (pm != null && !pm.isDone()) {
					showError.run();
                }
            } else if (pm != null && shouldFinishMonitor) {
                pm.finish();
            }
			
			
			
            return documentRoot;
            
        } catch (Exception e) {
            // On failure the monitor is finished when requested and, unless the user cancelled,
            // the parsed tag tree is printed to help diagnose the document before rethrowing.
            if (pm != null && shouldFinishMonitor) {
                pm.finish();
            }
            if (tag != null && !(e instanceof UserCancelledException)) {
                System.err.println("An error occurred while parsing the following document structure:");
                XMLUtils.println(System.err, tag, "\t");
            }
            throw e;
        }
    }
	
	/**
	 * Passed to the zip readers for large files only; small files are always read with resolving
	 * on.
	 */
	public boolean isResolvingFiles() {
		return true;
	}

    /**
     * Streaming counterpart of parseUsingOldParser with the same branches, except that the root
     * type can come from the first start element, the monitor maximum comes from the reader's
     * size, and no creator is recorded.
     */
    private DocumentNode parseUsingSaxParser(File file, FeedbackPanel pm, boolean revert, boolean shouldFinishMonitor) throws Exception {
        if (file == null) {
            throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));
        }

        StaxDocumentReader docReader = null;
        Exception latentException = null;
        try {
            Hashtable resources = null;
            long checksum = -1;

            if (MiscIO.getSuffix(file).equals("xml")) {
                docReader = new StaxDocumentReader(file);
            } else {
                XMLZipSaxReader reader;
                if (file.length() < 18432) {
                    reader = new XMLZipSaxReader(file, null, new String[] { "large_preview.png", "preview.png" }, true, null);
                    
                    checksum = reader.read();
                } else {
                    if (pm != null) {
                        pm.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep1"));
                        
                        if (revert) {
                            pm.setTitle(Strings.Get("ApplicationFrame.RevertingDocumentTitle"));
                        } else {
                            pm.setTitle(Strings.Get("ApplicationFrame.OpeningDocumentTitle"));
                        }
                        if (SwingUtilities.isEventDispatchThread()) pm.repaint();
                        else SwingUtilities.invokeAndWait(new Runnable() { 
                        	public void run() { pm.repaint(); }
                        });
                    }
                    reader = new XMLZipSaxReader(file, pm, new String[]{"large_preview.png", "preview.png"}, isResolvingFiles(), null);
                    try {
                        checksum = reader.read();
                    } catch (UserCancelledException e) {
                        throw e;
                    } catch (Exception e) {
                        latentException = e;
                        System.err.println("The following error occurred while parsing \"" + file.getName() + "\", but I continued as best I could.  Tree exists = " + (reader.getDocumentReader() != null));
                        ErrorManager.println(e);
                    }
                }
                docReader = reader.getDocumentReader();
                resources = reader.resourceMap;
            }
            if (docReader == null) {
                throw new UnsupportedFileException(Strings.Get("ApplicationFrame.UnsupportedFileMessage") + file + "\"");
            }
            
            // the first start element's "type" attribute overrides the document type
            String type = docReader.getDocumentType();
            // Only the first start element is inspected; if it has no type attribute the reader's
            // document type is kept.
            while (docReader.hasNextEvent()) {
            	XMLEvent e = docReader.nextEvent();
            	if (!e.isStartElement()) continue;
            	
            	StartElement se = e.asStartElement();
            	Attribute t_attr = se.getAttributeByName(QName.valueOf("type"));
        		if (t_attr != null) type = t_attr.getValue();
        		break;
            }
            
			if (pm != null) {
				pm.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep2"));
				pm.setIndeterminate(false);
				// The reader's long size is cast to int for the monitor maximum.
				long d = docReader.getSize();
				pm.setMaximum((int)d);
                pm.repaint();
			}
			
            DocumentNode documentRoot = null;
            if (type.equalsIgnoreCase("movie")) {
                documentRoot = new VisualTreeAnimation(docReader, resources, pm);
            } else if (type.equalsIgnoreCase("chapter")) {
				Dimension thumbnailSize = new Dimension(76, 57);
                documentRoot = new VisualCanvasGroup(docReader, resources, thumbnailSize, false, pm, null);
            } else if (type.equalsIgnoreCase("canvas")) {
                documentRoot = new VisualCanvas(docReader, null, resources, false, pm, null);
            } else if (VisualMember.supportsXMLType(type)) {
                documentRoot = VisualMember.createVisualMember(docReader, resources, pm);
            } else {
                throw new RuntimeException(Strings.Get("ApplicationFrame.UnsupportedObjectMessage") + type + "\"");
            }
            
            documentRoot.setTransientValue("checksum", new Long(checksum));
            
            String savedFileString = (String)documentRoot.getValue("save_path");
            if (savedFileString != null) {
                File savedFile = new File(savedFileString);
                try {
                    FileResolver resolver = new FileResolver(file, savedFile);
                    documentRoot.resolveFiles(resolver);
                } catch (FileResolver.UnrecognizedPathException e) {
                    ErrorManager.println(e);
                }
            }
            
            if (latentException != null) {
                final File theFile = file;
                Runnable showError = new Runnable() {
                    public void run() {
                        MessageDialog.showErrorDialog(ApplicationFrame.this, Strings.Get("ApplicationFrame.DamagedFileMessage1") + theFile.getName() + Strings.Get("ApplicationFrame.DamagedFileMessage2"));	
                    }
                };
                
                if (pm != null && !pm.isDone()) {
                    // Here the monitor is left running while the damaged-file message is shown.
					showError.run();
                }
            } else if (pm != null && shouldFinishMonitor) {
                pm.finish();
            }
			
			
			
            return documentRoot;
            
        } catch (Exception e) {
            if (pm != null && shouldFinishMonitor) {
                pm.finish();
            }
            throw e;
        }
    }

    /**
     * Zoom in, out and to 100 percent report a missing canvas panel with UserFriendlyException,
     * while the fit and everything variants throw RuntimeException.
     */
    public void zoomIn() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) {
            throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomInError"));
        }
        vcp.zoomIn();
    }

    public void zoomOut() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) {
            throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomOutError"));
        }
        vcp.zoomOut();
    }

    public void zoomToEverything() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) {
            throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
        }
        // Zoom presets are passed to the panel as command strings.
        vcp.setZoom("ZOOM TO EVERYTHING");
    }

    public void zoomToFit() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) {
            throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
        }
        vcp.setZoom("ZOOM TO FIT");
    }

    public void zoomTo100() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) {
            throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomError"));
        }
        vcp.setZoom("ZOOM TO 100");
    }

    /**
     * The panel may handle unselect itself; otherwise the selection is cleared.
     */
    public void unselect() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.unselect()) return;
        unselectObjects();
    }

    protected void unselectObjects() {
        SelectionModel s = getSelectionModel();
        if (s != null) {
            s.setSelection(new DocumentNode[0]);
        }
    }

    public void add(VisualMember[] m, Point2D loc, int type) {
        // Defaults: no centring, resize to fit the canvas, not transparent.
        add(m, loc, type, false, true, false);
    }

    public void add(VisualMember[] m, Point2D loc, int type, boolean resize) {
        add(m, loc, type, false, resize, false);
    }

    public void add(VisualMember[] m, int type, boolean center, boolean resize) {
        add(m, null, type, center, resize, false);
    }

    public void add(VisualMember m, Point2D loc, int type) {
        // Centres the member when no location is given.
        add(new VisualMember[] { m }, loc, type, loc == null, true, false);
    }

    public void add(VisualMember m, Point2D loc, int type, boolean resize) {
        add(new VisualMember[] { m }, loc, type, false, resize, false);
    }

    public void add(VisualMember m, Point2D loc) {
        // Uses type 0 and centres when no location is given.
        add(new VisualMember[] { m }, loc, 0, loc == null, true, false);
    }

    public void add(VisualMember m, int type, boolean center, boolean resize) {
        // Passes through to the array form with no location.
        add(new VisualMember[] { m }, type, center, resize);
    }

    public abstract DefaultTreeModel getTreeModel();

    /**
     * Parses the file with a new feedback monitor, so like showFeedbackMonitor it must run off the
     * event thread. A member is added directly and a canvas is converted to one member; both are
     * tagged with their source file. Returns null on success, otherwise the error text, replaced
     * by a generic message naming the file when a dialog is shown and the error is not an
     * IllegalArgumentException.
     */
    public String add(File file, boolean showErrorDialog) {
        try {
            Object obj = parse(file, showFeedbackMonitor(Strings.Get("ApplicationFrame.LoadingFileProgressMessage"), Strings.Get("ApplicationFrame.AddingFileTitle")), false);
            if (obj instanceof VisualMember) {
                ((VisualMember)obj).setTransientValue("source", file, true);
                add((VisualMember)obj, null);
            } else if (obj instanceof VisualCanvas) {
                VisualMember m = ((VisualCanvas)obj).convertToVisualMember(true);
                if (m == null) {
                    throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));
                }
                m.setTransientValue("source", file, true);
                add(m, null);
            } else {
                throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnrecognizedObjectError") + obj.getClass().getName());
            }
            return null;
        } catch (Exception e) {
            String error = e.getMessage();
            ErrorManager.println(e);
            if (showErrorDialog) {
                if (!(e instanceof IllegalArgumentException)) {
                    error = Strings.Get("ApplicationFrame.FileLoadErrorMessage") + file.getName() + "\".";
                }
                MessageDialog.showErrorDialog(this, error);
            }
            return error;
        }
    }

    public boolean isTextBoxInEditingMode() {
        return getTextBoxInEditingMode() != null;
    }

    /**
     * Searches the current canvas's children depth-first and returns the first text box in editing
     * mode, or null without a canvas.
     */
    public VisualTextBox getTextBoxInEditingMode() {
        VisualCanvas vc = getCanvas();
        if (vc == null) return null;
        for (int i = 0; i < vc.getChildCount(); i++) {
            DocumentNode node = vc.getChildAt(i);
            VisualTextBox b = getTextBoxInEditingMode(node);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private VisualTextBox getTextBoxInEditingMode(DocumentNode n) {
        if (n instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox)n;
            if (t.isEditing()) {
                return t;
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            DocumentNode child = n.getChildAt(i);
            VisualTextBox vtb = getTextBoxInEditingMode(child);
            if (vtb != null) {
                return vtb;
            }
        }
        return null;
    }

    /**
     * Applies the default font and size from preferences (24 points if unset). On a canvas whose
     * active fill is a plain colour with brightness below 0.5, the box's fill becomes white:
     * Color(30, 30, 80) has brightness 80/255, about 0.31, so it qualifies.
     */
    protected void formatDefaultTextbox(VisualTextBox m) {
        String font = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
        float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24.0f);
        m.setFontName(font);
        m.setFontSize(size);
        VisualCanvas vc = getCanvas();
        if (vc != null) {
            Paint p = vc.getFill();
            if (!vc.isFillActive()) {
                p = null;
            }
            // use white text on dark backgrounds
            if (p instanceof Color) {
                float[] hsb = new float[3];
                int r = ((Color)p).getRed();
                int g = ((Color)p).getGreen();
                int b = ((Color)p).getBlue();
                Color.RGBtoHSB(r, g, b, hsb);
                if (hsb[2] < 0.5) {
                    m.setFill(Color.white);
                }
            }
        }
    }

    /**
     * No feedback monitor is used.
     */
    public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent) {
        add(member, loc, type, center, resize, transparent, null);
    }

    /**
     * Requires a current canvas and a selected editor. With a location, each member's centre is
     * moved onto it: bounds (0,0,100,50) with location (300,200) translate by (250,175), and
     * centring is turned off. Without a location, any type other than 1 forces centring; type 1
     * keeps the caller's flag.
     */
    public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent, FeedbackPanel monitor) {
        VisualCanvas canvas = getCanvas();
        if (canvas == null) {
            throw new NullPointerException(Strings.Get("ApplicationFrame.NoFrameError"));
        }
        if (loc != null) {
            if (monitor != null) {
                monitor.setIndeterminate(false);
                monitor.setMaximum(member.length);
                monitor.setProgress(0);
            }
            for (int i = 0; i < member.length; i++) {
                if (monitor != null) {
                    // Cancellation is checked before each member, so an operation stopped midway
                    // leaves earlier members moved but nothing added.
                    if (monitor.isCancelled()) {
                        throw new UserCancelledException();
                    }
                    monitor.setProgress(i);
                }
                VisualMember m = member[i];
                Rectangle2D r = m.getBounds();
                double cx = r.getCenterX();
                double cy = r.getCenterY();
                m.translate(loc.getX() - cx, loc.getY() - cy);
                center = false;
            }
        } else if (type != 1) {
            center = true;
        }
        // Resizing shrinks each member to fit the canvas, re-centres it on the location, then
        // nudges it inside: on an 800-wide canvas a member at x 750 and 100 wide ends at 850, so
        // it moves 50 left.
        if (resize) {
            if (monitor != null) {
                monitor.setIndeterminate(false);
                monitor.setMaximum(member.length);
                monitor.setProgress(0);
            }
            for (int i = 0; i < member.length; i++) {
                if (monitor != null) {
                    if (monitor.isCancelled()) {
                        throw new UserCancelledException();
                    }
                    monitor.setProgress(i);
                }
                VisualMember m = member[i];
                fitMemberOnCanvas(canvas, m);
                if (loc != null) {
                    Rectangle2D r = m.getBounds();
                    double cx = r.getCenterX();
                    double cy = r.getCenterY();
                    m.translate(loc.getX() - cx, loc.getY() - cy);
                    center = false;

                    // keep the member inside the canvas
                    r = m.getBounds();
                    double tx = 0;
                    double ty = 0;
                    if (r.getX() < 0) {
                        tx -= r.getX();
                    }
                    if (r.getY() < 0) {
                        ty -= r.getY();
                    }
                    if (r.getX() + r.getWidth() > canvas.getWidth()) {
                        tx += canvas.getWidth() - (r.getX() + r.getWidth());
                    }
                    if (r.getY() + r.getHeight() > canvas.getHeight()) {
                        ty += canvas.getHeight() - (r.getY() + r.getHeight());
                    }
                    if (tx != 0 || ty != 0) {
                        m.translate(tx, ty);
                    }
                }
            }
        }
        if (monitor != null && monitor.isCancelled()) {
            throw new UserCancelledException();
        }
        try {
            if (monitor != null) {
                monitor.setIndeterminate(true);
            }
            DocumentEditor docEditor = getDocumentEditor();
            if (docEditor == null) {
                throw new NullPointerException(Strings.Get("ApplicationFrame.NoDocumentError"));
            }
            // The members are inserted at addIndex through an undoable AddAction with the focus,
            // cache and resample hooks; a LockedException leaves the document unchanged without
            // raising an error.
            AddAction addAction = new AddAction(docEditor, canvas, member, addIndex(), center, type);
            if (transparent) {
                addAction.setTransparent(true);
            }
            addAction.addActionHook(shiftFocusToContentPanel);
            addAction.addActionHook(cacheAndUncache);
            addAction.addActionHook(resampleNewImages);
            docEditor.getActionManager().perform(addAction);
        } catch (LockedException e) {}
    }

    /**
     * Appends new members after all existing children; subclasses can override to insert
     * elsewhere.
     */
    protected int addIndex() {
        VisualCanvas canvas = getCanvas();
        return canvas.getChildCount();
    }

    /**
     * Uses 20-unit insets.
     */
    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
        fitMemberOnCanvas(c, m, 20);
    }

    /**
     * Shrinks a member to fit inside the inset area, never enlarging it, and moves it so it is not
     * left of or above the insets nor past the right or bottom canvas edge. Example on an 800 by
     * 600 canvas: a 100 by 50 member at (780,10) keeps scale 1, ty becomes 10 for the top inset,
     * tx becomes -80 for the right edge, giving bounds (700,20,100,50).
     */
    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m, int insets) {
        Rectangle2D cbounds = c.getBounds();
        Rectangle2D mbounds = m.getBounds();
        double x = insets;
        double y = insets;
        // Canvases 80 units or smaller in a dimension lose no inset in that dimension.
        double width = cbounds.getWidth() > 80 ? cbounds.getWidth() - insets * 2 : cbounds.getWidth();
        double height = cbounds.getHeight() > 80 ? cbounds.getHeight() - insets * 2 : cbounds.getHeight();
        double xratio = width / mbounds.getWidth();
        double yratio = height / mbounds.getHeight();
        double ratio = Math.min(xratio, yratio);
        double tx = 0;
        double ty = 0;
        if (mbounds.getX() < x) {
            tx = x - mbounds.getX();
        }
        if (mbounds.getY() < y) {
            ty = y - mbounds.getY();
        }
        if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) {
            tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
        }
        if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) {
            ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
        }
        ratio = Math.min(ratio, 1);
        // A non-positive ratio, such as from a zero-sized canvas, is treated as no scaling.
        if (ratio <= 0) {
            ratio = 1;
        }
        if (ratio < 1 || tx != 0 || ty != 0) {
            Rectangle2D newBounds = new Rectangle2D.Double(mbounds.getX() + tx, mbounds.getY() + ty, mbounds.getWidth() * ratio, mbounds.getHeight() * ratio);
            m.setBounds(newBounds);
        }
    }

    /**
     * The panel may duplicate itself; otherwise the selection is duplicated with an offset.
     */
    public void duplicate() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.duplicateSelection()) return;
        duplicateSelection(true);
    }

    /**
     * Returns null when no editor is selected.
     */
    public ActionManager getActionManager() {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor != null) {
            return docEditor.getActionManager();
        }
        return null;
    }

    /**
     * The selected editor must be a FileDocumentEditor, or this cast fails.
     */
    public FileDocumentEditor getDocumentEditor() {
        return (FileDocumentEditor)getDocumentManager().getSelectedDocumentEditor();
    }

    protected boolean duplicateSelection(boolean offset) {
        return duplicateSelection(getDocumentEditor(), offset);
    }

    public abstract boolean usesMagnificationSlider();

    public boolean includeZoomToEverything() {
        return true;
    }

    /**
     * Created lazily on first request, and only when usesMagnificationSlider is true.
     */
    public MagnificationSlider getMagnificationSlider() {
        if (!usesMagnificationSlider()) {
            return null;
        }
        if (magnificationSlider == null) {
            magnificationSlider = new MagnificationSlider(this);
        }
        return magnificationSlider;
    }

    /**
     * The selection must be non-empty and start with a VisualMember. Members are grouped by
     * canvas; each canvas gets one AddAction of unlocked clones of its selected direct children,
     * and all of them run as one CombinedAction, leaving the clones selected. Returns false when
     * no selected member is on a canvas.
     */
    public static boolean duplicateSelection(final DocumentEditor docEditor, boolean offset) {
        SelectionModel m = docEditor.getSelectionModel();
        DocumentNode[] selection = m.getSelection();
        DocumentNode currentLead = m.getLeadingSelection();
        if (!(selection[0] instanceof VisualMember)) {
            throw new IllegalArgumentException("Cannot duplicate selection of type: " + selection[0].getClass().getName());
        }
        Vector canvases = new Vector();
        for (int i = 0; i < selection.length; i++) {
            VisualCanvas canvas = ((VisualComponent)selection[i]).getCanvas();
            if (canvas != null && !canvases.contains(canvas)) {
                canvases.add(canvas);
            }
        }
        ArrayList newSelection = new ArrayList();
        if (canvases.size() == 0) {
            return false;
        }
        // marks the copy of the leading selection so it can be found once the action runs
        final String leadingKey = "leading" + System.currentTimeMillis();
        Vector addActions = new Vector();
        for (int i = 0; i < canvases.size(); i++) {
            VisualCanvas canvas = (VisualCanvas)canvases.get(i);
            DocumentNode[] s = canvas.sortChildren(selection);
            List duplicates = new ArrayList();
            for (int j = 0; j < s.length; j++) {
                // Indication is cleared on the originals before cloning, so neither originals nor
                // copies stay indicated.
                if (s[j] instanceof VisualComponent) {
                    ((VisualComponent)s[j]).setIndicated(false);
                }
            }
            for (int j = 0; j < s.length; j++) {
                for (int k = 0; k < canvas.getChildCount(); k++) {
                    // Only selected nodes that are direct children of the canvas are cloned;
                    // nested selections are skipped.
                    if (canvas.getChildAt(k).equals(s[j]) && s[j] instanceof VisualMember) {
                        VisualMember newSelectedMember = (VisualMember)((VisualMember)s[j]).cloneNode();
                        duplicates.add(newSelectedMember);
                        newSelectedMember.setLocked(false);
                        if (offset) {
                            int tx = 20;
                            int ty = 20;
                            // Copies shift 20 right and down, but on a constraining canvas the
                            // shift is reduced to stay inside: with width 800 and a right edge at
                            // 790, tx becomes 10.
                            if (canvas.isConstrainingChildren()) {
                                Rectangle2D bounds = newSelectedMember.getBounds();
                                if (bounds.getMaxX() + 20 > canvas.getWidth()) {
                                    tx = (int)(canvas.getWidth() - bounds.getMaxX());
                                }
                                if (bounds.getMaxY() + 20 > canvas.getHeight()) {
                                    ty = (int)(canvas.getHeight() - bounds.getMaxY());
                                }
                            }
                            newSelectedMember.translate(tx, ty);
                        }
                        if (s[j] == currentLead) {
                            newSelectedMember.setTransientValue(leadingKey, Boolean.TRUE);
                        }
                    }
                }
            }
            try {
                // Copies are added without centring, using type 2; a locked canvas drops its
                // copies from the combined action.
                AddAction addAction = new AddAction(docEditor, canvas, (VisualMember[])duplicates.toArray(new VisualMember[duplicates.size()]), false, 2);
                addActions.add(addAction);
                newSelection.addAll(duplicates);
            } catch (LockedException e) {}
        }
        try {
            CombinedAction action = new CombinedAction(addActions);
            // The copy carrying the lead marker becomes the leading selection once the combined
            // action reports it finished.
            ActionHook runnable = new ActionHook() {
                public void run(Action performed) {
                    // Only when the action has finished does the copy marked as the old lead
                    // become the leading selection.
                    if (performed.getState() == Action.STATE_FINISHED) {
                        DocumentNode[] obj = performed.getSelectionAfterAction();
                        for (int i = 0; i < obj.length; i++) {
                            if (obj[i].getTransientValue(leadingKey) != null) {
                                docEditor.getSelectionModel().setLeadingSelection(obj[i]);
                            }
                        }
                    }
                }
            };
            action.addActionHook(runnable);
            docEditor.getActionManager().perform(action);
            DocumentNode[] newSelectionArray = DocumentNodeUtils.toDocumentNodeArray(newSelection);
            docEditor.getSelectionModel().setSelection(newSelectionArray);
            action.setSelectionAfterAction(newSelectionArray);
        } catch (LockedException e2) {}
        return true;
    }

    public void delete(boolean fromKey) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.deleteSelection()) return;
        deleteSelection(fromKey);
    }

    /**
     * Removes the top-level members that contain the selected nodes as one undoable action. A
     * single selected canvas is kept when the delete came from a key and the content panel has
     * focus or no panel exists; any other non-empty selection is removed.
     */
    protected void deleteSelection(boolean fromKey) {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) {
            return;
        }
        Object[] s = docEditor.getSelectionModel().getSelection();
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (s.length != 0 && (s.length != 1 || !(s[0] instanceof VisualCanvas) || !fromKey
                || vcp != null && !vcp.getContentPanel().hasFocus())) {
            try {
                // remove the top-level members that contain the selected nodes
                Set newSelection = new HashSet();
                DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
                for (int i = 0; i < selection.length; i++) {
                    // Each node climbs to its outermost VisualMember ancestor, and the set removes
                    // duplicates: two text boxes inside the same group remove that group once.
                    while (selection[i].getParent() instanceof VisualMember) {
                        selection[i] = selection[i].getParent();
                    }
                    newSelection.add(selection[i]);
                }
                selection = (DocumentNode[])newSelection.toArray(new DocumentNode[newSelection.size()]);
                RemoveAction r = new RemoveAction(docEditor, selection);
                docEditor.getActionManager().perform(r);
            } catch (LockedException e2) {}
        }
    }

    /**
     * When false, saveWindowSize stops writing the bounds, though the extended state is still
     * saved.
     */
    private boolean savingWindowSize = true;

    /**
     * Turning saving off also clears the stored rectangle, so the next pack falls back to the
     * default bounds.
     */
    public void setSavingWindowSize(boolean b) {
        savingWindowSize = b;
        if (!b) {
            PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
        }
    }

    /**
     * Stores bounds and extended state under class-named keys. An iconified window is saved as
     * normal, and a maximised one clears the stored rectangle, so restoring it later uses the
     * default rectangle.
     */
    public void saveWindowSize() {
        Rectangle r = getBounds();
        if (savingWindowSize) {
            PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", r);
        }
        if (SystemConfiguration.getJavaVersion() > 1.3) {
            try {
                int state = getExtendedState();
                if (state == Frame.ICONIFIED) {
                    state = Frame.NORMAL;
                }
                PreferenceManager.roaming.setInt(getClass().getName() + ".frame.state", state);
                if (state == Frame.MAXIMIZED_BOTH) {
                    PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Window state is saved before disposing; calls from other threads are re-posted to the event
     * thread and return before the frame is disposed.
     */
    public void dispose() {
        if (SwingUtilities.isEventDispatchThread()) {
            saveWindowSize();
            super.dispose();
        } else {
            Runnable r = new Runnable() {
                public void run() { dispose(); }
            };
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Card shown in the main panel for one mode; setMode calls updateMode on every registered
     * component on each change, not just the shown one.
     */
    public static class MainPanelComponent extends JPanel {
        public MainPanelComponent() {}
        public MainPanelComponent(boolean isDoubleBuffered) { super(isDoubleBuffered); }
        public MainPanelComponent(LayoutManager layout, boolean isDoubleBuffered) { super(layout, isDoubleBuffered); }
        public MainPanelComponent(LayoutManager layout) { super(layout); }
        public void updateMode(String oldMode, String newMode) {}
    }
    
    public static class OptionsPanelComponent extends JPanel {
        public OptionsPanelComponent() {}
        public OptionsPanelComponent(boolean isDoubleBuffered) { super(isDoubleBuffered); }
        public OptionsPanelComponent(LayoutManager layout, boolean isDoubleBuffered) { super(layout, isDoubleBuffered); }
        public OptionsPanelComponent(LayoutManager layout) { super(layout); }
        public void updateMode(String oldMode, String newMode) {}
    }

    /**
     * Both panels use card layouts whose card names are the mode strings, so setMode switches what
     * they show.
     */
    CardLayout mainPanelLayout = new CardLayout();
    CardLayout optionsPanelLayout = new CardLayout();
    JPanel mainPanel = new JPanel(mainPanelLayout);
    JPanel optionsPanel = new JPanel(optionsPanelLayout);
    
    /**
     * Null until the first setMode call.
     */
    String currentMode = null;
    
    public static final String DEFAULT_MODE = "DEFAULT_APPLICATION_FRAME_MODE";
    
    public JPanel getMainPanel(){
     return mainPanel;
    }
    
    public JPanel getOptionsPanel(){
      return optionsPanel;
    }

    Map mainPanelComponents = new HashMap();
    Map optionsPanelComponents = new HashMap();
    
    /**
     * Registers the component under its mode both in the map used for notifications and as a card,
     * then re-shows the current mode's card.
     */
    public void addMainPanelComponent(MainPanelComponent c, String mode) {
        mainPanelComponents.put(mode, c);
        mainPanel.add(c, mode);
        mainPanelLayout.show(mainPanel, currentMode);
    }
    
    public void removeMainPanelComponent(MainPanelComponent c, String mode) {
        mainPanelComponents.remove(mode);
        mainPanel.remove(c);
        mainPanelLayout.show(mainPanel, currentMode);
    }
    
    public void addOptionsPanelComponent(OptionsPanelComponent c, String mode) {
        optionsPanelComponents.put(mode, c);
        optionsPanel.add(c, mode);
        optionsPanelLayout.show(optionsPanel, currentMode);
    }
    
    public void removeOptionsPanelComponent(OptionsPanelComponent c, String mode) {
        optionsPanelComponents.remove(mode);
        optionsPanel.remove(c);
        optionsPanelLayout.show(optionsPanel, currentMode);
    }
    
    public String getMode() {
        return currentMode;
    }
    protected void updateMode(String oldMode, String newMode) {
    }
    
    /**
     * Does nothing when the mode is unchanged. Otherwise it updates the mode, notifies every main
     * and options component with the old and new modes, switches both card layouts, then calls the
     * subclass hook.
     */
    public final void setMode(final String newMode) {
        if (currentMode == null || !currentMode.equals(newMode)) {
            final String oldMode = currentMode;
            currentMode = newMode;
            CollectionUtils.forAllDo(mainPanelComponents.values(), new Closure() {
                public void execute(Object o) { ((MainPanelComponent)o).updateMode(oldMode, newMode); }
            });
            CollectionUtils.forAllDo(optionsPanelComponents.values(), new Closure(){
                public void execute(Object o) { ((OptionsPanelComponent)o).updateMode(oldMode, newMode); }
            });
            mainPanelLayout.show(mainPanel, currentMode);
            optionsPanelLayout.show(optionsPanel, currentMode);
            updateMode(oldMode, newMode);
        }
    }
    
    public boolean isCaptureMode() { return false; }
    
    public abstract Inspector getInspector();
    
    /**
     * Copies the root objects of the selection, sorted, as detached clones and posts them to the
     * clipboard. The lead passed along defaults to the first root object and is chosen among the
     * uncloned entries. Returns the clones, or an empty array with no selected editor.
     */
    protected DocumentNode[] copySelection() {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) {
            return new DocumentNode[0];
        }

        DocumentNode[] selection = DocumentNodeUtils.sort(docEditor.getSelectionModel().getSelection());
        DocumentNode[] copyableSelection = DocumentNodeUtils.filterRootObjects(selection);
        DocumentNode lead = docEditor.getSelectionModel().getLeadingSelection();
        DocumentNode copyableLead = copyableSelection.length > 0 ? copyableSelection[0] : null;
        for (int i = 0; i < copyableSelection.length; i++) {
            DocumentNode obj = copyableSelection[i];
            if (obj == lead) {
                copyableLead = obj;
            }
            obj = obj.cloneNode();
            obj.removeFromParent();
            copyableSelection[i] = obj;
        }
        Vector vector;
        try {
            // use this for clipboard
            vector = new PaintableVector(copyableSelection, copyableLead);
        } catch (Exception e) {
            // but if that doesn't work, at least we can do this...
            vector = new Vector();
            for (int i = 0; i < copyableSelection.length; i++) {
                vector.add(copyableSelection[i]);
            }
        }
        Object obj = vector;
        // special case for a single selected text box
        if (copyableSelection.length == 1) {
            // A single text box, or a scroll pane whose first child is a text box, is posted alone
            // rather than wrapped in a vector.
            boolean isTextBox = copyableSelection[0] instanceof VisualTextBox;
            isTextBox = isTextBox || copyableSelection[0] instanceof VisualScrollPane && ((VisualScrollPane)copyableSelection[0]).getChildAt(0) instanceof VisualTextBox;
            if (isTextBox) {
                obj = copyableSelection[0];
            }
        }
        ClipboardManager.postClipboardContents(obj, this);
        return copyableSelection;
    }

    /**
     * The panel may paste itself, for example into text being edited; otherwise clipboard objects
     * become canvas members.
     */
    public void paste() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.pasteFromClipboard())
            return;

        pasteClipboard();
    }

    /**
     * Subclasses that handle audio override this; by default pasted audio entries are dropped.
     */
    protected void pasteAudioEntry(AudioEntry e) {
    }
        
    /**
     * Unlocks pasted components, sends audio entries to pasteAudioEntry and converts other objects
     * into members. Canvas groups, unconvertible objects, and a mix of members and canvases each
     * stop the paste with an error dialog. Members found entirely outside the canvas are centred,
     * and the collected members are added without moving or resizing them.
     */
    public void pasteObjects(Object[] obj) {
        String appName = Application.getApplicationName();
        int canvasCtr = 0;
        int memberCtr = 0;
        VisualCanvas vc = getCanvas();
        if (vc == null)
            return;
        Rectangle r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                ((VisualComponent) obj[i]).setLocked(false);
            } else if (obj[i] instanceof AudioEntry) {
                pasteAudioEntry((AudioEntry) obj[i]);
                obj[i] = null;
            }
            if (obj[i] != null) {
                if (obj[i] instanceof VisualCanvasGroup) {
                    // not yet...
                    MessageDialog.showErrorDialog(this, appName + Strings.Get("ApplicationFrame.PasteError"));
                    return;
                } else if (obj[i] instanceof VisualCanvas) {
                    canvasCtr++;
                } else if (obj[i] instanceof VisualMember) {
                    memberCtr++;
                    VisualMember m = (VisualMember) obj[i];
                    Rectangle2D r2 = m.getBounds();
                    if (!r.intersects(r2)) {
                        vc.center(m);
                    }
                } else if (obj[i] instanceof VisualMember[]) {
                    memberCtr += ((VisualMember[]) obj[i]).length;
                } else {
                    Object oldObject = obj[i];
                    obj[i] = null;
                    try {
                        // Objects of other classes are converted into members and fitted and
                        // centred on the canvas; if conversion fails the whole paste stops.
                        VisualMember[] m = VisualMember.createVisualMember(oldObject, null);
                        obj[i] = m;
                        layoutPastedObjects(m);
                        
                        memberCtr += m.length;
                    } catch (Exception e) {
                        ErrorManager.println(e);
                    }
                    if (obj[i] == null) {
                        System.err.println("Unsupported object class: " + oldObject.getClass().getName());
                        MessageDialog.showErrorDialog(this, appName + Strings.Get("ApplicationFrame.ClipboardReadError"));
                        return;
                    }
                }
            }
        }
        // Nothing is added when only canvases or nothing usable was found.
        if (memberCtr == 0 && canvasCtr == 0) {
            return;
        } else if (memberCtr != 0 && canvasCtr != 0) {
            System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\nmemberCtr = " + memberCtr + " canvasCtr = " + canvasCtr);
            MessageDialog.showErrorDialog(this, appName + Strings.Get("ApplicationFrame.ClipboardPasteError"));
            return;
        }


        if (memberCtr > 0) {
            // Single members and member arrays are flattened into one array sized by the count
            // gathered above.
            VisualMember[] m = new VisualMember[memberCtr];

            memberCtr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualMember) {
                    m[memberCtr++] = (VisualMember) obj[i];
                } else if (obj[i] instanceof VisualMember[]) {
                    VisualMember[] array = (VisualMember[]) obj[i];
                    for (int j = 0; j < array.length; j++) {
                        m[memberCtr++] = array[j];
                    }
                }
            }

            // Type 1 with no location keeps centring off, so pasted members keep their positions.
            add(m, null, 1, false, false, false);
        }
    }

    /**
     * Fits each member on the canvas, centres it, then runs spell checking on text boxes.
     */
    public void layoutPastedObjects(VisualMember[] m) {
        VisualCanvas c = getCanvas();
        for (int i = 0; i < m.length; i++) {
            fitMemberOnCanvas(c, m[i]);
            c.center(m[i]);

            if (m[i] instanceof VisualTextBox) {
                ((VisualTextBox) m[i]).checkSpelling();
            } else if (m[i] instanceof VisualHTMLTextBox) {
                ((VisualHTMLTextBox) m[i]).checkSpelling();
            }
        }
    }

    /**
     * Null means no preference is passed to ClipboardManager.
     */
    public String[] getPreferredClipboardTypes() {
        return null;
    }

    /**
     * Objects copied within this program take precedence over the system clipboard. Lists are
     * spread into an array, and document nodes are cloned so repeated pastes never insert the same
     * instance twice.
     */
    protected void pasteClipboard() {
        Object obj = ClipboardManager.javaObjects;
        if (obj == null) {
            obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
        }

        Object[] array;
        if (obj instanceof List) {
            array = ((List) obj).toArray();
        } else {
            array = new Object[] { obj };
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof DocumentNode) {
                array[i] = ((DocumentNode) array[i]).cloneNode();
            }
        }
        pasteObjects(array);
    }

    public abstract void updateControls();

    public void cut() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp != null && vcp.cutSelection())
            return;
        // Copy then delete, with fromKey false so any non-empty selection is removed.
        copy();
        delete(false);
    }

    /**
     * Field initialisers run before the constructor body, so both delegates exist when initialize
     * registers listeners.
     */
    SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);
    RepaintableDelegate repaintableDelegate = new RepaintableDelegate();
    /**
     * Routes repaint and bounds requests to the Repaintable stored on the owning canvas, or on the
     * selected editor when no canvas applies; every component in one call must belong to the same
     * canvas or a RuntimeException is thrown.
     */
    public class RepaintableDelegate implements Repaintable {
        RepaintableDelegate() {}
        
        /**
         * Returns an empty rectangle for an empty array or when no entry is a component on a
         * canvas.
         */
        public Rectangle getBounds(Object[] array) {

            if (array == null || array.length == 0) {
                return new Rectangle(0, 0, 0, 0);
            }
            
            VisualCanvas parent = null;
            for (int i=0; i<array.length; i++) {
                if (array[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)array[i];
                    VisualCanvas vc = c.getCanvas();
                    if (parent == null) {
                       parent = vc;
                    } else if (parent != vc) {
                        throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError"));
                    }
                }
            }
            
            if (parent == null) {
                return new Rectangle(0, 0, 0, 0);
            } else {
                // The canvas must hold a Repaintable under KEY_REPAINTABLE.
                return ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).getBounds(array);
            }
            
        }
        
        /**
         * Repaints everything on the current canvas; does nothing without a panel or canvas.
         */
        public void repaintAll() {
            if (getVisualCanvasPanel() == null) return;
            
            VisualCanvas parent = getVisualCanvasPanel().getCanvas();
            if (parent == null) {
                return;
            } else {
                ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaintAll();
            }
        }
        
        /**
         * A component is repainted through the canvas found by walking up its parents, and ignored
         * if it has none; any other object is passed to the selected editor's Repaintable.
         */
        public void repaint(Object obj) {
            if (obj == null) return;
            VisualCanvas parent = null;
            if (obj instanceof VisualComponent) {
                VisualComponent c = (VisualComponent)obj;
                while (c != null && !(c instanceof VisualCanvas)) {
                     c = (VisualComponent)c.getParent();
                }
                parent = (VisualCanvas)c;
                
                if (parent == null) {
                    return;
                } else {
                    ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaint(obj);
                }
            } else { // assume this is referring to the whole frame...
                DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
                ((Repaintable)docEditor.get(KEY_REPAINTABLE, null)).repaint(obj);
            }
        }
        
        /**
         * Rectangles are passed to the selected editor's Repaintable, so an editor must be
         * selected.
         */
        public void repaint(Rectangle r) {
            DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
            ((Repaintable)docEditor.get(KEY_REPAINTABLE, null)).repaint(r);
        }
        
        /**
         * Same single-canvas rule as getBounds; empty input or no canvas does nothing.
         */
        public void repaint(Object[] array) {

            if (array == null || array.length == 0) {
                return;
            }
            
            VisualCanvas parent = null;
            for (int i=0; i<array.length; i++) {
                if (array[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)array[i];
                    VisualCanvas vc = c.getCanvas();
                    if (parent == null) {
                        parent = vc;
                    } else if (parent != vc) {
                        throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError"));
                    }
                }
            }
            
            if (parent == null) {
                return;
            } else {
                ((Repaintable)parent.getTransientValue(KEY_REPAINTABLE)).repaint(array);
            }
            
        }
    }
    
    /**
     * Re-links hyperlinks across the whole document of the current canvas, starting from its root;
     * only runs for a VisualDocumentEditor with a panel and canvas.
     */
    protected void proofLinks() {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor instanceof VisualDocumentEditor) {
            VisualCanvasPanel vcp = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
            if (vcp == null) return;

            VisualCanvas vc = vcp.getCanvas();
            if (vc == null) return;
            
            DocumentNode root = vc.getDocument().getRoot();
            proofLinks(root);
        }
    }
    
    /**
     * A link to a node is pointed at the document's current object with that node's ID, or turned
     * into the bare ID if no object has it. A numeric link is pointed back at its object once the
     * ID resolves. All children are visited.
     */
    private void proofLinks(DocumentNode node) {
        if (node instanceof VisualComponent) {
            Hyperlink[] links = ((VisualComponent)node).getLinks();
            for (int i = 0; i<links.length; i++) {
                if (links[i].getObject() instanceof DocumentNode) {
                    DocumentNode linked = (DocumentNode)links[i].getObject();
                    Object child = node.getDocument().getObjectID(linked.getID());
                    if (child == null) {
                        links[i].setObject(new Long(linked.getID()));
                    } else if (child != linked) {
                        links[i].setObject(child);
                    }
                } else if (links[i].getObject() instanceof Number) {
                    long id = ((Number)links[i].getObject()).longValue();
                    Object child = node.getDocument().getObjectID(id);
                    if (child != null) {
                        links[i].setObject(child);
                    }
                }
            }
            
            int childCount = node.getChildCount();
            
            if (node instanceof DocumentNode) childCount = node.getChildCount();
            
            for (int i = 0; i<childCount; i++) {
                proofLinks(node.getChildAt(i));
            }
        }
        for (int i=0;i<node.getChildCount(); i++) {
            DocumentNode n = node.getChildAt(i);
            proofLinks(n);
        }

    }

    public abstract String[] getMediaLibraryKeys();
    

    /**
     * Action events refresh controls, return focus to the content panel while a text box is being
     * edited, and re-link hyperlinks after any add or remove.
     */
    class DocumentManagerListener implements ListDataListener, ChangeListener, ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateControls();
            if (e != null && isTextBoxInEditingMode()) {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                if (vcp != null) vcp.getContentPanel().requestFocus();
            }
            Object obj = e.getSource();
            if (obj instanceof AddAction || obj instanceof RemoveAction) {
                proofLinks(); // always proof the links in the art
            }
        }

        /**
         * Runs when the selected editor changes: its selection model is added to the delegate, its
         * canvas is uncached and named, every other editor's canvas is cached, and the title,
         * selected canvas, slider, controls and selection listeners are refreshed.
         */
        public void stateChanged(ChangeEvent e) {
            DocumentManager documentManager = getDocumentManager();
            String name = "";
        
            DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
            VisualCanvas newCanvas = null;
            if (docEditor != null) {
             
                SelectionModel sm = docEditor.getSelectionModel();
                selectionModelDelegate.addSelectionModel(sm);

                newCanvas = (VisualCanvas)docEditor.get("VisualCanvas", null);
                if (newCanvas != null) {
                    name = newCanvas.getName();
                    name = MiscIO.getFileNameWithoutSuffix(name);
                    newCanvas.uncache();
                }
            }
            for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
                docEditor = documentManager.getDocumentEditor(i);
                // Each editor in the manager is expected to hold a canvas under "VisualCanvas",
                // since cache is called on it directly.
                VisualCanvas c = (VisualCanvas)docEditor.get("VisualCanvas", null);
                if (c != newCanvas)
                    c.cache();
            }
            updateFrameTitle();
            VisualCanvas vc = getCanvas();
            if (vc != null) {
                setSelectedCanvas(vc);
                MagnificationSlider ms = getMagnificationSlider();
                if (ms != null)
                    ms.setVisualCanvasPanel(getVisualCanvasPanel());
            }
        
            updateControls();
            selectionModelDelegate.fireListeners();
        }

        public void contentsChanged(ListDataEvent e) {
            updateControls();
        }

        public void intervalAdded(ListDataEvent e) {
            contentsChanged(e);
        }

        public void intervalRemoved(ListDataEvent e) {
            contentsChanged(e);
        }
    }

    /**
     * Each direct child of the canvas is treated as a VisualMember; those entirely outside the
     * canvas and not locked are removed in one transparent RemoveAction.
     */
    public void removeOutlyingMembers() {
        // remove all members that have all bounds outside of canvas which are not locked 
        VisualCanvas vc = getCanvas();
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor != null && vc != null) {
            Rectangle canvasBounds = vc.getBounds().getBounds();
            Vector v = new Vector(vc.getChildCount());
            for (int i = 0; i < vc.getChildCount(); i++) {
                VisualMember m = (VisualMember)vc.getChildAt(i);
                Rectangle mb = m.getBounds().getBounds();
                if (!canvasBounds.intersects(mb) && !m.isLocked()) {
                    v.add(m);
                }
            }
            if (v.size() > 0) {
                VisualMember[] children = (VisualMember[])v.toArray(new VisualMember[v.size()]);
                try {
                    RemoveAction removeAction = new RemoveAction(docEditor, children);
                    removeAction.setTransparent(true);
                    docEditor.getActionManager().perform(removeAction);
                } catch (LockedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public abstract boolean getMediaLibraryDefaultState(String key);

    /**
     * Updates the strings, then discards the preferences dialog and rebuilds it in the background
     * so it appears in the new language.
     */
    public void updateLocale(Locale newLocale) {
        Strings.updateLocale(newLocale);
        prefDialog = null;
        preferencesPrepare();
    }

    /**
     * Finds where a new 200 by 200 text box should go, stepping diagonally by NEW_TEXT_BOX_OFFSET
     * past text boxes whose corner is within 40 of the candidate corner. Returns null after
     * selecting an untouched, unlocked box to reuse. Example on 800 by 600 with boxes everywhere:
     * corners run from (300,200) to (460,360), the loop stops at y 400, and (560,460) is returned.
     */
    protected Point2D getCenterForNewTextBox() {
        if (getCanvas() == null) return null;
        
        Point2D desiredCenter = getCanvas().getCenter();
        Point2D desiredUpperLeft = new Point2D.Double(desiredCenter.getX() - 100, desiredCenter.getY() - 100);
        
        while (getCanvas().getHeight() > desiredUpperLeft.getY() + 200 && getCanvas().getWidth() > desiredUpperLeft.getX() + 200) {
            VisualMember member = getTextBoxNear(desiredUpperLeft, 40);
            boolean untouched = isUntouched(member);
            
            if (member == null) {
                // if none, then we'll return this location
                return desiredCenter;
            } else if (untouched && !member.isLocked()) {
                //if found, and untouched, and not locked, use it!
                while (!(member.getParent() instanceof VisualCanvas)) {
                    member = (VisualMember)member.getParent();
                }
                getSelectionModel().setLeadingSelection(member);

                // Reusing an existing box ends any creation mode on the panel, and the null return
                // tells the caller not to add a new one.
                getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
                return null;
            }
            
            //otherwise move down and to the right
            desiredCenter.setLocation(desiredCenter.getX() + NEW_TEXT_BOX_OFFSET, desiredCenter.getY() + NEW_TEXT_BOX_OFFSET);
            desiredUpperLeft.setLocation(desiredUpperLeft.getX() + NEW_TEXT_BOX_OFFSET, desiredUpperLeft.getY() + NEW_TEXT_BOX_OFFSET);
        }
        
        // reached the edge of the canvas: step back up and to the left once
        desiredCenter.setLocation(desiredCenter.getX() - NEW_TEXT_BOX_OFFSET, desiredCenter.getY() - NEW_TEXT_BOX_OFFSET);
        return desiredCenter;
    }
    
    /**
     * Looks through a bubble to its second child and a scroll pane to its first, then reports
     * whether that text box deletes its text when editing begins; null and other members give
     * false.
     */
    protected static boolean isUntouched(VisualMember m) {
        if (m instanceof VisualBubble) {
            m = (VisualMember)m.getChildAt(1);
        }
        
        if (m instanceof VisualScrollPane) {
            m = (VisualMember)m.getChildAt(0);
        }
        
        if (m instanceof VisualHTMLTextBox) {
            return ((VisualHTMLTextBox)m).isDeleteTextWhenEditingBegins();
        } else if (m instanceof VisualTextBox) {
            return ((VisualTextBox)m).isDeleteTextWhenEditingBegins();
        } else {
            return false;
        }
    }

    /**
     * Returns the first top-level text box, after the same unwrapping, whose upper-left corner is
     * closer than fudgeRadius to the given point; the search follows child order.
     */
    private VisualMember getTextBoxNear(Point2D desiredUpperLeft, int fudgeRadius) {
        DocumentNode[] currentElements = getVisualCanvasPanel().getCanvas().getChildArray();
        for(int i = 0; i < currentElements.length; i ++) {
            VisualMember m = (VisualMember)currentElements[i];
            if (m instanceof VisualBubble) {
                m = (VisualMember)m.getChildAt(1);
            }
            if (m instanceof VisualScrollPane) {
                m = (VisualMember)m.getChildAt(0);
            }
            
            VisualMember textBox = null;
            if (m instanceof VisualTextBox) {
                textBox = (VisualTextBox)m;
            } else if (m instanceof VisualHTMLTextBox) {
                textBox = (VisualHTMLTextBox)m;
            }
            
            if (textBox != null) {
                Rectangle2D bounds = textBox.getBounds();
                Point2D upperLeft = new Point2D.Double(bounds.getX(), bounds.getY());
                
                if (desiredUpperLeft.distance(upperLeft) < fudgeRadius) {
                    return textBox;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns a new vector of the general preferences each call, in the order the dialog shows
     * them; some take the frame to reach its media libraries.
     */
    public static Vector makeGeneralPrefs(ApplicationFrame frame){
      Vector v = new Vector();
      
      v.add(new LanguagePreference());
      v.add(new ApplicationLibraryPreference(frame));
      v.add(new OnlineLibraryPreference(frame));
      v.add(new UserLibraryPreference(frame));
      v.add(new ProxyPreference());
      v.add(new TextBoxPreference());
      v.add(new SpellCheckPreference(true));
      v.add(new UndoLimitPreference());
      v.add(new PrintHandlingPreference());
      v.add(new HandleSizePreference());
      v.add(new LargerDialogFontSizePreference());
      v.add(new TooltipsPreference(true));
      
      return v;
    }

    /**
     * Builds the update URL when requested: majorVersion 3 gives letter C, so "App" becomes
     * "AppC", combined with the version, OS name and language through the localized URL pattern. A
     * malformed result falls back to the menu item's default URL.
     */
    protected ResourceMenuItem createCheckForUpdatesMenuItem(final String applicationString, final int majorVersion, final float version) {
        return new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(), "Application.menuCheckForUpdates", null) {
            public URL getURL() { 
                char versionLetter = (char)('A' + majorVersion - 1);
                String productName = applicationString + versionLetter;
                String versionString = "" + version;
                String platform = OSTricks.getSimpleOSName();
                String locale = Locale.getDefault().getLanguage();
                String updateURL = Strings.getDefaultStrings().get("Application.CheckForUpdatesURL", locale, productName, versionString, platform);
                try {
                    return new URL(updateURL);
                } catch (MalformedURLException e) {
                    return super.getURL();
                }
            }
        };
    }
    
    /**
     * Paints the member into an image and returns a VisualImage given the original bounds, so it
     * occupies the same area on the canvas.
     */
    public static VisualImage rasterizeVisualMember(VisualMember member) {
        Rectangle2D bounds = member.getBounds();
	BufferedImage rasterizedImage = MiscAWT.paint(new Object[] {member}, null, false, true, true);
	final VisualImage rasterizedMember = new VisualImage(rasterizedImage);
	rasterizedMember.setBounds(bounds);
	return rasterizedMember;
    
    }
}
