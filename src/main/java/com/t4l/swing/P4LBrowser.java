/*
 * A Swing panel that browses a remote image catalog: it fetches a category list into a tree and,
 * when a tree node is selected or a search is run, streams a tag-based listing line by line and
 * turns each image record into a thumbnail button. Network reads run on background threads in one
 * thread group, and most Swing changes are posted to the event dispatch thread. Each load stamps
 * lastLoadCalled and carries a LoadingCancellable, so an older load stops adding content once a
 * newer one starts. A monitor thread shows a connection error when browser threads run with no
 * visible content. The static prepare and show methods keep one modal dialog per owner frame, and
 * chosen thumbnails are reported to registered ActionListeners.
 */
package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.awt.WrapAroundFlowLayout;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A panel that allows access to the Pics for learning database for locating images.
 */
public class P4LBrowser extends JPanel
{
    /**
     * Milliseconds a BrowserThread may run while the tree and the thumbnail area are both empty
     * before the monitor in startThread shows a connection error. The monitor also polls at half
     * this value, 1250 ms.
     */
    public static final long	thresholdErrorWait		= 2500;
    public static final String	urlBase					= "http://www.pics4learning.com/";
    /**
     * loadPage(URL) compares a URL against this exact string to choose between loading the tree
     * and loading thumbnails, and loadPage(String) and translateURL test it as a prefix.
     */
    public static final String	categoryBase			= urlBase + "query.xml?category=root";
    /**
     * searchFor appends the escaped search text after this prefix.
     */
    public static final String	queryBase				= urlBase + "query.xml?query=";
    public static final String	imageBase				= urlBase + "catalog/";
    /**
     * Tree selection builds categoryQueryBase + category, and for a subcategory it adds
     * subcategoryQuery + subcategory.
     */
    public static final String	categoryQueryBase		= urlBase + "query.xml?category=";
    public static final String	subcategoryQuery		= "&subcategory=";

    /**
     * Shared by all browsers: the constructor reads it when it builds the select button, so a
     * value set by prepare applies only to browsers constructed after that point.
     */
    static LocalizedString		insertButtonText	= new LocalizedString.Basic(Strings.getDefaultStrings(),"P4LBrowser.InsertImageLabel");
    /**
     * Set in the tree loader's finally block, so it becomes true when loading ends, whether or not
     * loading succeeded.
     */
    private boolean				mainCategoriesLoaded	= false;
    /**
     * Maps each owner frame to its dialog, so prepare and show reuse one dialog per frame rather
     * than building a new browser each time.
     */
    private static Hashtable		windows					= new Hashtable();

    /**
     * Prepares the dialog and keeps the default insert button text.
     */
    public static LocalizedDialog prepare(JFrame owner, ActionListener a)
    {
        return prepare(owner, a, null);
    }

    /**
     * When a dialog already exists for the owner, it is returned unchanged and both the listener
     * and the button text are ignored. Otherwise a new browser with both buttons is wrapped in a
     * modal dialog and registered.
     */
    public static LocalizedDialog prepare(JFrame owner, ActionListener a, LocalizedString insertButtonText)
    {
        if (windows.get(owner)!= null)
            return (LocalizedDialog)windows.get(owner);

        // Must run before the browser is constructed below, because the constructor copies this
        // static text into the select button.
        if (insertButtonText!=null)
            P4LBrowser.insertButtonText = insertButtonText;

        final P4LBrowser browser = new P4LBrowser(true, true);
        // Before the dialog is shown, a divider location of zero or less is reset to half of the
        // split pane. Any positive location the user has set is kept.
        LocalizedDialog window = new LocalizedDialog(owner, Strings.getDefaultStrings(),"P4LBrowser.Pics4Learning", true) {
            public void show()
            {
                if (browser.splitPane.getDividerLocation()<=0)
                    browser.splitPane.setDividerLocation(.5);
                super.show();
            }
        };
        // Registered before the listener and layout are added, so any later prepare or show for
        // the same owner returns this dialog.
        windows.put(owner, window);

        if (a!=null)
            browser.addActionListener(a);

        // The wrapper gives the browser full fill and weight 1 in both directions, so it grows
        // with the dialog.
        JPanel j = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        j.add(browser, c);

        window.getContentPane().add(j);
        return window;
    }
    
    /**
     * Reuses the owner's dialog or prepares one, then packs and centers it on every call. The
     * listener is added only when the dialog is created here.
     */
    public static void show(JFrame owner, ActionListener a)
    {
       JDialog d = (JDialog)windows.get(owner); 
       if (d==null)
          d = (JDialog)prepare(owner, a);
       d.pack();
       WindowManager.centerWindow(d);
       d.show();
    }

    /**
     * Every background load and the activity monitor run in this group, and ImageButtons receive
     * it too. The monitor enumerates the group to count live BrowserThreads.
     */
    ThreadGroup p4lThreads = new ThreadGroup("Pics4Learning Threads");

    JTextField searchField = new LocalizedTextField();
    /**
     * Started when a tree load or thumbnail load begins, and stopped through stopSpinner when the
     * load ends.
     */
    JIdler spinner = new JIdler();
    JLabel indicatorLabel = new JLabel(" ");

    /**
     * Assigned near the end of the constructor, where the model is created only if none exists
     * yet.
     */
    DefaultTreeModel treeModel;
    JTree tree = new JTree();
    JScrollPane leftPanel = new JScrollPane(tree);
    JPanel mainPanel = new JPanel(new GridBagLayout());
    WrapAroundFlowLayout wrapFlowLayout = new WrapAroundFlowLayout();
    JPanel thumbPanel = new JPanel(wrapFlowLayout);
    DefaultMutableTreeNode rootNode;

    LocalizedButton searchButton = new LocalizedButton(Strings.getDefaultStrings(),"P4LBrowser.SearchLabel");
    /**
     * reshape and setBounds pass the scroll pane's new width to the wrap layout before the bounds
     * change. This caps each row of thumbnails at the visible width, so they wrap onto new rows
     * and no horizontal scroll is needed.
     */
    JScrollPane rightPanel = new JScrollPane(thumbPanel, 22, 31)
    {
        public void reshape(int x, int y, int w, int h)
        {
            wrapFlowLayout.setMaximumWidth(w);
            super.reshape(x, y, w, h);
        }

        public void setBounds(int x, int y, int w, int h)
        {
            wrapFlowLayout.setMaximumWidth(w);
            super.setBounds(x, y, w, h);
        }
    };

    /**
     * Notified by fireActionListeners in the order the listeners were added.
     */
    Vector actionListeners = new Vector();

    /**
     * Tree on the left, thumbnails on the right. showPanels puts this split pane into mainPanel,
     * and showMessage may replace it there with the message text.
     */
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);

    JPanel messagePanel = new JPanel(new GridBagLayout());
    /**
     * A component can have only one parent. When showMessage adds this text area to mainPanel or
     * thumbPanel, it is removed from messagePanel.
     */
    JTextArea messageText = new JTextArea(3, 10);
    LocalizedTextArea infoText = new LocalizedTextArea(Strings.getDefaultStrings(),"P4LBrowser.WelcomeMessage", 3, 10);
    /**
     * A snapshot of the constraints used each time mainPanel's single child is swapped between the
     * split pane and the message.
     */
    GridBagConstraints mainPanelConstraints;

    /**
     * Builds a top row (search label, field and button over the info text), the main area, and a
     * bottom row (spinner, status label and the optional buttons). It then configures the tree and
     * starts the category load, and sets initialized last so that the activity monitor's wait loop
     * can finish.
     */
    public P4LBrowser(boolean showCancelButton, boolean showSelectButton)
    {
        super(new GridBagLayout());
        tree.setPreferredSize(new Dimension(220, 400));
        JPanel upper = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 1;
        c.insets = new Insets(10, 10, 10, 10);
        upper.add(new LocalizedLabel(Strings.getDefaultStrings(),"P4LBrowser.SearchFieldLabel"), c);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        upper.add(searchField, c);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.CENTER;
        upper.add(searchButton, c);
        c.gridy++;
        c.gridx = 0;
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the info text spans the rest of
        // the row under the label, field and button.
        c.gridwidth = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        upper.add(infoText, c);

        // The top row gets no weight and the main panel gets weight 10, so extra height and width
        // go to the main panel.
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 0;
        add(upper, c);

        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 10;
        c.weighty = 10;
        add(mainPanel, c);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 0;
        c.insets = new Insets(2, 2, 2, 2);
        JPanel lowerPanel = new JPanel(new GridBagLayout());
        add(lowerPanel, c);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        lowerPanel.add(spinner, c);
        c.gridx++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        lowerPanel.add(indicatorLabel, c);

        if (showSelectButton)
        {
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            // The select button runs addAction, which fires once for each selected thumbnail.
            LocalizedButton selectButton = new LocalizedButton(insertButtonText);
            lowerPanel.add(selectButton, c);
            selectButton.addActionListener(addAction);
        }
        if (showCancelButton)
        {
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            LocalizedButton closeButton = new LocalizedButton(Strings.getDefaultStrings(),"P4LBrowser.CloseBrowser");
            lowerPanel.add(closeButton, c);
            // Close hides the enclosing window without disposing it, so the dialog kept in windows
            // can be shown again.
            closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Window w = SwingUtilities.getWindowAncestor((Component)e.getSource());
                    w.setVisible(false);
                }
            });
        }
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 10;
        c.weighty = 10;
        c.insets = new Insets(10, 10, 10, 10);

        // Cloned because c keeps changing below. The copy keeps fill BOTH, weights 10 and insets
        // 10.
        mainPanelConstraints = (GridBagConstraints)c.clone();

        // Returns null for the leaf, open and closed icons, so tree nodes show text only.
        tree.setCellRenderer(new DefaultTreeCellRenderer()
        {
            public Icon getLeafIcon()
            {
                return null;
            }

            public Icon getClosedIcon()
            {
                return null;
            }

            public Icon getOpenIcon()
            {
                return null;
            }

            public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
                return super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, hasFocus);
            }
        });

        splitPane.setOneTouchExpandable(true);
        splitPane.setContinuousLayout(true);
        // Proportional location, so the tree starts at 20 percent of the split pane width.
        splitPane.setDividerLocation(.20);

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        messagePanel.add(messageText, c);

        messageText.setEditable(false);
        messageText.setOpaque(false);
        messageText.setLineWrap(true);
        messageText.setWrapStyleWord(true);
        messageText.setFont(new Font("Default", Font.PLAIN, 12));

        infoText.setEditable(false);
        infoText.setOpaque(false);
        infoText.setLineWrap(true);
        infoText.setWrapStyleWord(true);
        infoText.setTabSize(3);
        infoText.setFont(new Font("Default", Font.PLAIN, 12));

        Dimension d = new Dimension(440, 300);
        splitPane.setPreferredSize(d);
        splitPane.setMinimumSize(d);
        // categoryBase makes loadPage call loadTree, which starts a background thread and returns
        // at once.
        loadPage(categoryBase);

        // Enter in the field and the button both run the search on a new thread. It is a plain
        // Thread, not a BrowserThread, so the activity monitor does not count it.
        ActionListener searchActionListener = new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {

                Thread loadThumbs = new Thread(p4lThreads, "Searching Pics4Learning")
                {
                    public void run()
                    {
                        searchFor(searchField.getText());
                    }
                };
                startThread(loadThumbs);

            }
        };
        searchField.addActionListener(searchActionListener);
        searchButton.addActionListener(searchActionListener);

        // The tree's preferred height is set from its row count, so it must be recomputed whenever
        // rows appear or disappear through expanding or collapsing.
        tree.addTreeExpansionListener(new TreeExpansionListener()
        {
            public void treeCollapsed(TreeExpansionEvent e)
            {
                resetTreeSize();
            }

            public void treeExpanded(TreeExpansionEvent e)
            {
                resetTreeSize();
            }

        });
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // An empty selection, such as the one searchFor sets, is ignored, so clearing the
                // selection does not start a category load.
                if (tree.getSelectionCount() == 0)
                    return;
                Thread changeThumbs = new BrowserThread(p4lThreads, "Loading Thumbnails")
                {
                    public void run()
                    {
                        String urlString = null;
                        try
                        {
                            String category;
                            String subcategory;
                            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
                            // A node directly under the hidden root is a category; a deeper node
                            // is a subcategory whose parent is its category. For example,
                            // selecting "Birds" under "Animals" builds categoryQueryBase +
                            // "Animals" + "&subcategory=" + "Birds". Spaces are turned into %20
                            // later, in loadThumbnails(String).
                            if (node.getParent() != rootNode)
                            {
                                DefaultMutableTreeNode categoryNode = (DefaultMutableTreeNode)node.getParent();
                                category = categoryNode.toString();
                                subcategory = node.toString();
                                urlString = new StringBuffer().append(categoryQueryBase).append(category).append(subcategoryQuery).append(
                                        subcategory).toString();
                            }
                            else
                            {
                                category = node.toString();
                                urlString = new StringBuffer().append(categoryQueryBase).append(category).toString();
                            }
                            // Stamping a newer time makes every earlier LoadingCancellable report
                            // cancelled, so a previous listing stops adding thumbnails.
                            lastLoadCalled = System.currentTimeMillis();
                            loadThumbnails(urlString, new LoadingCancellable(lastLoadCalled));
                            showPanels();
                        }
                        catch (Exception ex)
                        {
                            showErrorPanel(urlString, ex, true);
                        }
                    }
                };
                startThread(changeThumbs);
            }
        });
        // With the root hidden and root handles shown, the categories appear as top-level
        // expandable rows.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        rootNode = new DefaultMutableTreeNode("Categories");
        if (treeModel == null)
        {
            treeModel = new DefaultTreeModel(rootNode);
            tree.setModel(treeModel);
        }
        treeModel.setRoot(rootNode);
        initialized = true;
    }

    public void addActionListener(ActionListener a)
    {
        actionListeners.add(a);
    }

    public void removeActionListener(ActionListener a)
    {
        actionListeners.remove(a);
    }

    /**
     * Fires one event per selected thumbnail, with the button as source and its text as command.
     * Children of thumbPanel that are not ImageButtons are skipped.
     */
    protected void fireActionListeners()
    {
        for (int a = 0; a < thumbPanel.getComponentCount(); a++)
        {
            if (!(thumbPanel.getComponent(a) instanceof ImageButton))
                continue;
            ImageButton i = (ImageButton)thumbPanel.getComponent(a);
            if (i.isSelected())
            {
                fireActionListeners(new ActionEvent(i, 0, i.getText()));
            }
        }
    }

    protected void fireActionListeners(ActionEvent e)
    {
        for (int a = 0; a < actionListeners.size(); a++)
        {
            ((ActionListener)actionListeners.get(a)).actionPerformed(e);
        }
    }

    /**
     * The tree selection is cleared asynchronously on the event thread, and the listing then loads
     * synchronously on the calling thread.
     */
    protected void searchFor(String s)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                tree.setSelectionRows(new int[0]);
            }
        });
        // "%" is escaped first so that the % signs added by the later replacements are not escaped
        // again. For example, "a&b" becomes "a%26b", not "a%2526b".
        s = com.t4l.io.MiscIO.replaceText(s, "%", "%25");
        s = com.t4l.io.MiscIO.replaceText(s, "&", "%26");
        s = com.t4l.io.MiscIO.replaceText(s, "#", "%23");
        s = com.t4l.io.MiscIO.replaceText(s, "+", "%2B");
        loadPage(new StringBuffer().append(queryBase).append(s).toString());

    }

    /**
     * The start time of the newest load. The constructor's thread, search threads and
     * tree-selection threads all write it, and LoadingCancellable compares its own start time with
     * it.
     */
    long lastLoadCalled = 0;

    /**
     * Returns true whenever no exception escapes, even though a tree load continues on its own
     * thread. A failure on the category URL shows the error over the whole main panel; a failure
     * on any other URL shows it only in the thumbnail area.
     */
    protected boolean loadPage(String s)
    {
        try
        {
            long t = System.currentTimeMillis();
            lastLoadCalled = t;
            loadPage(new URL(s), new LoadingCancellable(lastLoadCalled));
            // Brings the split pane back if an earlier message had replaced it.
            showPanels();
            return true;
        }
        catch (Exception e)
        {
            showErrorPanel(s, e, !s.startsWith(categoryBase));
        }
        return false;
    }

    /**
     * Always returns true. Only an exact match with categoryBase loads the tree; any other URL is
     * read synchronously as a thumbnail listing. If the escaped string cannot be parsed, the
     * original URL is used as it stands.
     */
    protected boolean loadPage(URL u, Cancellable cancellable)
    {

        if (u.toString().equals(categoryBase))
        {
            loadTree(u, cancellable);
        }
        else
        {

            try
            {
                loadThumbnails(u.toString(), cancellable);
            }
            catch (java.net.MalformedURLException e)
            {
                loadThumbnails(u, cancellable);
            }
        }
        return true;
    }

    /**
     * Logs the exception and shows the localized loading error. rightHalfOnly decides where the
     * message appears, as described in showMessage.
     */
    protected void showErrorPanel(String page, Exception e, boolean rightHalfOnly)
    {
        ErrorManager.println(e);
        showMessage(Strings.Get("P4LBrowser.ErrorLoadingPageMessage"),rightHalfOnly);
    }

    protected void showMessage(final String s, final boolean rightPanelOnly)
    {
        // Called from worker threads, this method reposts itself to the event thread and returns.
        // Only the event thread changes the panels.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    showMessage(s, rightPanelOnly);
                }
            });
            return;
        }
        // The leading newline puts a blank line above the message.
        messageText.setText(new StringBuffer().append("\n").append(s).toString());
        // When the message is not yet in the main panel and not limited to the right half, it
        // replaces the whole main panel, tree included. Otherwise the split pane is restored first
        // and the message then moves into the thumbnail area.
        if (!rightPanelOnly && !mainPanel.isAncestorOf(messageText))
        {
            mainPanel.removeAll();
            mainPanel.add(messageText, mainPanelConstraints);
            mainPanel.repaint();
        }
        else
        {
            showPanels();
            thumbPanel.removeAll();
            thumbPanel.add(messageText);
            thumbPanel.revalidate();
            thumbPanel.repaint();
        }
    }

    /**
     * Does nothing when the split pane is already in mainPanel, which keeps the frequent calls
     * from the tree loader cheap.
     */
    protected void showPanels()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    showPanels();
                }
            });
            return;
        }
        if (!mainPanel.isAncestorOf(splitPane))
        {
            mainPanel.removeAll();
            mainPanel.add(splitPane, mainPanelConstraints);
            mainPanel.repaint();
            splitPane.revalidate();
            // The tree may have gained rows while it was hidden, so its preferred height is
            // recomputed once it is shown.
            resetTreeSize();
        }
    }

    /**
     * The tree's preferred height becomes rows × row height. JTree reports a row height of 0 when
     * rows size themselves, and then 15 px per row is used: 12 visible rows give 180 px. The width
     * is kept, starting at 220 from the constructor.
     */
    protected void resetTreeSize()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    resetTreeSize();
                }
            });
            return;
        }

        Dimension b = tree.getPreferredSize();
        b.height = tree.getRowCount() * tree.getRowHeight();
        if (b.height == 0)
            b.height = tree.getRowCount() * 15;
        tree.setPreferredSize(b);

        // The scroll step is a tenth of the viewport height, with a floor of 5 px. A 400 px pane
        // scrolls 40 px per unit, and a 30 px pane scrolls 5 px.
        leftPanel.getVerticalScrollBar().setUnitIncrement(Math.max(5,leftPanel.getHeight()/10));
        leftPanel.revalidate();
    }

    /**
     * The reading runs on a BrowserThread so the activity monitor counts it. The spinner and the
     * status text are started before the thread starts.
     */
    protected void loadTree(final URL t, final Cancellable cancellable)
    {
        try
        {
            Thread loadTree = new BrowserThread(p4lThreads, "Loading Main Categories")
            {
                public void run()
                {
                    BufferedReader br = null;
                    try
                    {
                        // Lines starting with "<category" add a new top-level node, and lines
                        // starting with "<subcategory" add a child under the most recent category.
                        // Each node's text is the first quoted value on its line, as returned by
                        // parseTag.
                        br = new BufferedReader(new InputStreamReader(t.openStream()));
                        String s = br.readLine();
                        DefaultMutableTreeNode parent = null;
                        DefaultMutableTreeNode child;

                        int parentCtr = 0;
                        int childCtr = 0;
                        while (s != null)
                        {
                            s = s.trim();
                            // Checked once per line, so a cancelled or outdated load stops before
                            // its next node is inserted.
                            if (cancellable!=null && cancellable.isCancelled())
                                return;
                            if (s.startsWith("<category"))
                            {
                                parent = new DefaultMutableTreeNode(parseTag(s), true);
                                final DefaultMutableTreeNode newParent = parent;
                                final int parentIndex = parentCtr++;
                                // invokeAndWait inserts each node before the next line is read, so
                                // the running index always matches the number of children already
                                // in the model.
                                SwingUtilities.invokeAndWait(new Runnable()
                                {
                                    public void run()
                                    {
                                        treeModel.insertNodeInto(newParent, rootNode, parentIndex);
                                        TreePath path = new TreePath(newParent.getPath());
                                        tree.scrollPathToVisible(path);
                                    }
                                });
                                // Subcategory indices restart at 0 for each new category.
                                childCtr = 0;
                            }
                            else if (s.startsWith("<subcategory"))
                            {
                                child = new DefaultMutableTreeNode(parseTag(s), true);
                                final DefaultMutableTreeNode newChild = child;
                                final DefaultMutableTreeNode childParent = parent;
                                final int childIndex = childCtr++;
                                SwingUtilities.invokeAndWait(new Runnable()
                                {
                                    public void run()
                                    {
                                        treeModel.insertNodeInto(newChild, childParent, childIndex);
                                    }
                                });
                            }
                            // The split pane is shown as soon as tree reading begins. After the
                            // first call this returns early.
                            showPanels();
                            s = br.readLine();
                        }
                    }
                    catch (Exception e)
                    {
                        ErrorManager.println(e);
                        // false lets the connection message replace the whole main panel, because
                        // without categories the tree is empty.
                        showConnectionError(false);
                    }
                    finally
                    {
                        if (br != null)
                            try
                            {
                                br.close();
                            }
                            catch (Exception e)
                            {}
                        // Runs on success, failure and cancellation alike: the tree is resized,
                        // loading is marked finished and the spinner stops.
                        resetTreeSize();
                        mainCategoriesLoaded = true;
                        stopSpinner();
                    }
                }
            };
            spinner.start();
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    indicatorLabel.setText(Strings.Get("P4LBrowser.LoadingMainCategoriesMessage"));
                }
            });
            startThread(loadTree);
        }
        catch (Exception e)
        {
            ErrorManager.println(e);
        }
    }

    /**
     * Spaces become %20 and each apostrophe gets a backslash in front of it before the URL is
     * built. For example, "query=red fox" becomes "query=red%20fox". A MalformedURLException is
     * left for loadPage to handle.
     */
    protected void loadThumbnails(String s, Cancellable cancellable) throws MalformedURLException
    {
        s = com.t4l.io.MiscIO.replaceText(s, " ", "%20");
        s = com.t4l.io.MiscIO.replaceText(s, "'", "\\'");

        loadThumbnails(new URL(s), cancellable);
    }

    /**
     * Runs on the caller's thread. Each record between "<image>" and "</image>" is trimmed, joined
     * with newlines and queued as a ThumbnailCreator on the event thread.
     */
    protected void loadThumbnails(URL t, Cancellable cancellable)
    {
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(t.openStream()));
            // The spinner starts only after the stream has opened, but the finally block stops it
            // in every case.
            spinner.start();
            indicatorLabel.setText(Strings.Get("P4LBrowser.LoadingThumbnailsMessage"));
            String s = br.readLine();
            
            // invokeLater runs tasks in the order they were queued, so this clearing of thumbPanel
            // always runs before the ThumbnailCreators queued later by this load.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  thumbPanel.removeAll();
                  rightPanel.getVerticalScrollBar().setValue(0);                   
               }

            });
            
            while (s != null)
            {
                s = s.trim();
                if (s.startsWith("<image>"))
                {
                    String k = "";
                    // The line after "<image>" is read and trimmed before the inner loop tests for
                    // "</image>".
                    s = br.readLine().trim();
                    while (s != null && !s.startsWith("</image>"))
                    {
                        k += s + "\n";
                        s = br.readLine();
                        if (s != null)
                        {
                            s = s.trim();
                        }
                    }
                    // Checked once per complete record, so an outdated load queues nothing more
                    // once a newer load has started.
                    if (cancellable!=null && cancellable.isCancelled())
                       return;
                    SwingUtilities.invokeLater(new ThumbnailCreator(k));
                }
                s = br.readLine();
            }
        }
        catch (java.net.ConnectException e)
        {
            // A refused connection shows the error text with the system message; other errors are
            // logged and shown as a page error in the thumbnail area.
            showMessage(new StringBuffer().append(Strings.Get("P4LBrowser.Pics4LearningAccessError1")).append("\n").append(e.getLocalizedMessage()).append("\n\n\n").append(Strings.Get("P4LBrowser.Pics4LearningAccessError2")).toString(), true);
        }
        catch (Exception e)
        {
            showErrorPanel(t.toString(), e, true);
        }
        finally
        {
            if (br != null)
                try
                {
                    br.close();
                }
                catch (Exception e)
                {}
            stopSpinner();
        }
    }

    /**
     * Carries the text of one image record to addThumbnail, which runs on the event thread.
     */
    class ThumbnailCreator implements Runnable
    {
        final String thumbnailInfo;

        public ThumbnailCreator(String info)
        {
            thumbnailInfo = info;
        }

        public void run()
        {
            addThumbnail(thumbnailInfo);
        }
    }

    /**
     * At most one monitor runs at a time. startThread creates a new one only when none exists or
     * the last one has ended.
     */
    Thread idleWatcher = null;

    /**
     * Starts the thread and, if needed, a monitor that shows a connection
     * error while browser threads run without any content appearing.
     */
    private void startThread(Thread t)
    {
        t.start();
        if (idleWatcher == null || !idleWatcher.isAlive())
        {
            idleWatcher = new Thread(p4lThreads, "Activity Monitor")
            {
                public void run()
                {
                    boolean ready = false;
                    // Sleeps in 100 ms steps until the constructor has set initialized and the
                    // tree and thumbnail panel exist.
                    while (!initialized || !ready)
                    {
                        try
                        {
                            sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            yield();
                        }
                        try
                        {
                            if (thumbPanel != null && tree != null)
                            {
                                ready = true;
                            }
                        }
                        catch (Exception e)
                        {
                            ErrorManager.println(e);
                            ready = false;
                        }
                    }

                    long lastUpdated = System.currentTimeMillis();
                    // enumerate copies only as many threads as fit in the array, so the array is
                    // grown whenever the group has more live threads than it can hold.
                    Thread[] array = new Thread[p4lThreads.activeCount()];
                    int ctr = 1;
                    // ctr starts at 1 so the loop runs at least once. The monitor ends on the
                    // first pass that finds no live BrowserThread, and the next startThread then
                    // creates a new monitor.
                    while (ctr > 0)
                    {
                        if (p4lThreads.activeCount() > array.length)
                        {
                            array = new Thread[p4lThreads.activeCount()];
                        }
                        int count = p4lThreads.enumerate(array);
                        ctr = 0;
                        for (int a = 0; a < count; a++)
                        {
                            if (array[a] instanceof BrowserThread)
                            {
                                ctr++;
                            }
                        }
                        try
                        {
                            // Any thumbnail or any top-level category counts as visible progress
                            // and restarts the timeout.
                            if (thumbPanel != null && tree != null && 
                                    (thumbPanel.getComponentCount() > 0 || tree.getModel().getChildCount(
                                            tree.getModel().getRoot()) > 0))
                            {
                                lastUpdated = System.currentTimeMillis();
                            }
                        }
                        catch (NullPointerException e)
                        {}
                        // The check runs every 1250 ms, starting from the time lastUpdated is
                        // first set. A BrowserThread that leaves both areas empty gets the error
                        // after roughly 2.5 to 3.75 s, and the error is shown again on each later
                        // pass while nothing appears.
                        if (ctr > 0 && System.currentTimeMillis() - lastUpdated > thresholdErrorWait)
                        {
                            showConnectionError(true);
                        }
                        try
                        {
                            sleep(thresholdErrorWait / 2);
                        }
                        catch (InterruptedException e)
                        {
                            yield();
                        }
                    }
                }
            };
            idleWatcher.start();
        }
    }

    /**
     * Always posts to the event thread. It sets the info text, then shows the combined connection
     * message; showRightHalf is passed on as showMessage's rightPanelOnly.
     */
    protected void showConnectionError(boolean showRightHalf)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                infoText.setText(Strings.Get("P4LBrowser.Pics4LearningConnectionErrorMessage"));
                showMessage(new StringBuffer().append(Strings.Get("P4LBrowser.Pics4LearningConnectionError1a")).append("\n\n").append(Strings.Get("P4LBrowser.Pics4LearningConnectionError1b")).append("\n\n").append(Strings.Get("P4LBrowser.Pics4LearningConnectionError2")).append("\n\n").append(Strings.Get("P4LBrowser.Pics4LearningConnectionError3")).toString(), showRightHalf);
            }
        });
    }

    protected void stopSpinner()
    {
        // Reposts itself to the event thread when called from a worker's finally block.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    stopSpinner();
                }
            });
            return;
        }
        spinner.stop();
        // The status text is cleared only when the spinner reports that it is no longer running
        // after stop.
        if (!spinner.isRunning())
            indicatorLabel.setText(" ");
    }

    /**
     * Returns the text between the first pair of double quotes, or null.
     */
    protected static String parseTag(String s)
    {
        // For example, <category name="Animals"> gives "Animals". With no quote, indexOf gives -1
        // and the first substring keeps the whole string; the second substring then gets an end of
        // -1 and throws, which is caught and returns null.
        try
        {
            String n = s.substring(s.indexOf("\"") + 1);
            n = n.substring(0, n.indexOf("\""));
            return n;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * URL encodes the string
     */
    public static String encodeURL(String s)
    {
        StringBuffer b = new StringBuffer();
        for (int a = 0; a < s.length(); a++)
        {
            char c = s.charAt(a);
            // Letters and digits of any script and / : . ? & _ = pass through, and carriage
            // returns are dropped. Everything else becomes % plus two lowercase hex digits for each
            // of its UTF-8 bytes, so a space gives %20 and a newline gives %0a.
            if (Character.isLetterOrDigit(c) || c == '/' || c == ':' || c == '.' || c == '?' || c == '&' || c == '_' || c == '=')
                b.append(c);
            else if (c!='\r')
            {
                try
                {
                    byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                    for (int i = 0; i < bytes.length; i++)
                        b.append(new StringBuffer().append("%").append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1)).toString());
                }
                catch (java.io.UnsupportedEncodingException e)
                {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    throw new RuntimeException(e.toString());
                }
            }
        }
        return b.toString();
    }

    /**
     * Turns a category or search URL into a readable title, or returns null
     * for any other URL.
     */
    public static String translateURL(URL url, boolean abbreviate)
    {
        // The prefix is removed, and the first byte and every byte that follows a space are
        // uppercased. For example, a search for "red fox" becomes the localized search text
        // followed by "Red Fox".
        String s = url.toString();
        if (s.startsWith(categoryBase))
        {
            s = s.substring(categoryBase.length());
            byte[] b = s.getBytes();
            for (int a = 0; a < b.length; a++)
            {
                if (a == 0 || b[a-1]==' ')
                    b[a] = (byte)Character.toUpperCase((char)b[a]);
            }
            
            return new String(b);
        }
        else if (s.startsWith(queryBase))
        {
            s = s.substring(queryBase.length());
            byte[] b = s.getBytes();
            for (int a = 0; a < b.length; a++)
            {
                if (a == 0 || b[a-1]==' ')
                    b[a] = (byte)Character.toUpperCase((char)b[a]);
            }
            s = new String(b);
            return new String(new StringBuffer().append(Strings.Get("P4LBrowser.SearchForMessage")).append(s).toString());
        }
        else
            return null;
    }

    /**
     * Called on the event thread through ThumbnailCreator. It parses the record into a button
     * while holding thumbPanel's lock, then queues the button's insertion.
     */
    public void addThumbnail(String s)
    {
        synchronized (thumbPanel)
        {
            // A one-element array lets the anonymous Runnable read the button, and lets the catch
            // block tell whether parsing got as far as creating a button.
            final JComponent[] c = new JComponent[1];
            try
            {
                c[0] = parseKeys(s);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        thumbPanel.add(c[0]);
                        thumbPanel.validate();
                        // Searches backward for the new button, then links the component before it
                        // to this one as its next focus, so Tab moves through thumbnails in the
                        // order they arrived. If the new button is at index 2, the component at
                        // index 1 now passes focus to it.
                        int i=thumbPanel.getComponentCount()-1;
                        while (thumbPanel.getComponent(i)!=c[0])
                           i--;
                        if (i>0)
                           ((JComponent)thumbPanel.getComponent(i-1)).setNextFocusableComponent(thumbPanel.getComponent(i));
                        // Scroll step of a tenth of the viewport height with a 5 px floor, the
                        // same rule resetTreeSize uses.
                        rightPanel.getVerticalScrollBar().setUnitIncrement(Math.max(5,rightPanel.getHeight()/10));
                    }
                });
            }
            catch (Exception e)
            {
                // c[0] is still null when parseKeys threw, so the raw record is printed; otherwise
                // the image source is printed.
                if (c[0] == null)
                {
                    System.err.println(new StringBuffer().append("Error parsing the following information:\n************\n").append(s).append("\n").toString());
                }
                else
                {
                    System.err.println(new StringBuffer().append("Error loading the image \"").append(c[0].getClientProperty("src")).append("\":").toString());
                }
                ErrorManager.println(e);
            }
        }

    }

    /**
     * Returns the default when the property is missing or only whitespace. For example, a blank
     * "width" gives " ?".
     */
    public static String parseProperty(ImageButton i, String key, String defaultAnswer)
    {
        String data = (String)i.getClientProperty(key);
        if (data == null || data.trim().length() == 0)
            data = defaultAnswer;
        return data;
    }

    protected IBListener imageButtonListener = new IBListener();

    /**
     * Registered as both the mouse listener and the focus listener of every thumbnail.
     */
    class IBListener extends MouseAdapter implements FocusListener
    {

        public void focusGained(FocusEvent e)
        {
           JViewport view = rightPanel.getViewport();
           Point p = e.getComponent().getLocation();
           // Only the button's top-left corner is tested. When that corner is outside the visible
           // area, the view scrolls so the corner is at the top left.
           if (!view.getViewRect().contains(p.x, p.y))
              view.setViewPosition(p);
        }

        public void focusLost(FocusEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
            ImageButton i = (ImageButton)e.getSource();
            String newText = "";
            // Each metadata line uses a fallback from parseProperty when the record lacks that
            // key.
            newText += "\n" + Strings.Get("P4LBrowser.ImageNameLabel", parseProperty(i, "name", "untitled")) + " (" + parseProperty(i, "width", " ?") + " x " + parseProperty(i, "height", " ?") + " pixels).";
            newText += "\n" + Strings.Get("P4LBrowser.PhotographerLabel", parseProperty(i, "photographer", "unknown")) + ". \t" + Strings.Get("P4LBrowser.DateLabel", parseProperty(i, "date", "unknown")) + ".";
            newText += "\n" + Strings.Get("P4LBrowser.LocationLabel", parseProperty(i, "location", "unknown")) + ".";
            newText += "\n" + Strings.Get("P4LBrowser.DescriptionLabel", parseProperty(i, "caption", ""));
            infoText.setText(newText);

            // Every press with a click count above 1 fires, so a triple click fires a second time.
            // The command is the button's label.
            if (e.getClickCount() > 1)
                fireActionListeners(new ActionEvent(i, 0, i.getLabel()));
        }
    }

    /**
     * Builds an ImageButton from one record made of <key>value</key> elements. For example,
     * "<thumbwidth>120</thumbwidth>" stores "thumbwidth" → "120".
     */
    protected ImageButton parseKeys(String keys)
    {
        try
        {
            Hashtable hashtable = new Hashtable();

            BufferedReader br = new BufferedReader(new StringReader(keys));

            String s = br.readLine();

            String key = null;
            String data = null;
            String nextLine = "";

            while (s != null)
            {
                nextLine += s;
                nextLine = nextLine.trim();

                // An empty line while no key is open is skipped.
                if (key == null && nextLine.length() > 0 && nextLine.charAt(0) == '<')
                {
                    // Strips the '<' and takes everything up to the first '>' as the open key,
                    // leaving the rest of the line as possible data.
                    nextLine = nextLine.substring(1);
                    key = nextLine.substring(0, nextLine.indexOf(">"));
                    nextLine = nextLine.substring(key.length() + 1);
                }

                // Until the closing tag for the open key appears, the text keeps collecting across
                // lines. The next line is appended with no separator between them.
                if (nextLine.indexOf("</" + key + ">") != -1)
                {
                    data = nextLine.substring(0, nextLine.indexOf("</" + key + ">"));
                    // Spaces in link values are encoded as %20 so they can be used as URLs.
                    if (data.startsWith("http:/"))
                    {
                        data = com.t4l.io.MiscIO.replaceText(data, " ", "%20");
                    }
                    hashtable.put(key, data);
                    nextLine = "";
                    key = null;
                }
                s = br.readLine();
            }

            // Both thumbnail sizes are required. When one is missing, parseInt gets null and
            // throws NumberFormatException, which is not an IOException, so it reaches
            // addThumbnail's catch.
            int w = Integer.parseInt((String)hashtable.get("thumbwidth"));
            int h = Integer.parseInt((String)hashtable.get("thumbheight"));

            ImageButton b = new ImageButton((String)hashtable.get("thumbsrc"), (String)hashtable.get("name"), w, h, p4lThreads);
            b.addMouseListener(imageButtonListener);
            // Enter on a focused thumbnail runs addAction, which fires for every selected
            // thumbnail. The action object is also its own key in the ActionMap.
            b.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), addAction);
            b.getActionMap().put(addAction,addAction);
            
            // Every parsed key becomes a client property, which parseProperty and the info text in
            // IBListener read later.
            Enumeration e = hashtable.keys();
            while (e.hasMoreElements())
            {
                String k = (String)e.nextElement();
                b.putClientProperty(k, hashtable.get(k));
            }
            b.setToolTipText(parseProperty(b, "caption", ""));
            b.addFocusListener(imageButtonListener);
            return b;
        }
        catch (IOException e)
        {
            ErrorManager.println(e);
            throw new RuntimeException(Strings.Get("P4LBrowser.ImageInformationError"));
        }
    }

    /**
     * Shared by the select button and the Enter key binding of every thumbnail.
     */
    Action addAction = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
            fireActionListeners();
        }
    };

    /**
     * Set last in the constructor. The activity monitor waits until it is true.
     */
    boolean initialized = false;
    
    /**
     * The activity monitor counts only threads of this type. The category loader and
     * tree-selection loads use it; searches do not.
     */
    class BrowserThread extends Thread
    {
        public BrowserThread(ThreadGroup g, String name)
        {
            super(g, name);
        }

        public String toString()
        {
            String k = super.toString();
            return new StringBuffer().append("Browser ").append(k).toString();
        }
    }
    
    /**
     * t is the value of lastLoadCalled when this load started; isCancelled compares it with the
     * current value.
     */
    class LoadingCancellable implements Cancellable
    {
       long t;
       boolean cancelled = false;
       Vector cancelListeners = new Vector();
       public LoadingCancellable(long startTime)
       {
          this.t = startTime;
       }

       
       public void removeCancelListener(javax.swing.event.ChangeListener l)
       {
          cancelListeners.remove(l);
       }

       
       /**
        * Only the first call notifies listeners; later calls return at once.
        */
       public void cancel()
       {
          if (cancelled)
             return;
          this.cancelled = true;
          fireCancelListeners();         
       }

       
       public boolean isCancelled()
       {
         // A load counts as cancelled once cancel() has run or a later load has stamped a
         // newer start time, so only the newest load keeps filling the browser. Example: a load
         // started at 1000 ms reports cancelled once another starts at 1500 ms; two loads started
         // in the same millisecond do not cancel each other.
         return P4LBrowser.this.lastLoadCalled>t || this.cancelled;
       }

       
       /**
        * A listener that is already registered is not added again, so it is notified once per
        * cancel.
        */
       public void addCancelListener(javax.swing.event.ChangeListener l)
       {
           if (!cancelListeners.contains(l))
              cancelListeners.add(l);
       }
       
       /**
        * An exception from one listener is printed, and the remaining listeners are still
        * notified.
        */
       protected void fireCancelListeners()
       {
          for (int a=0;a<cancelListeners.size();a++)
          {
             javax.swing.event.ChangeListener l = (javax.swing.event.ChangeListener)cancelListeners.get(a);
             try
             {
                l.stateChanged(new javax.swing.event.ChangeEvent(this));
             }
             catch (Exception e)
             {
                e.printStackTrace();
             }
          }
       }
    }
}
