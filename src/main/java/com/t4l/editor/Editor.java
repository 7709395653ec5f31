package com.t4l.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.job.JobManager;
import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for all editors.  Stores basic menu tricks and listeners for the inspector pane.
 *  Selection changes are deferred to one updateComponents() call.
 *
 */
public abstract class Editor implements Localizable {
    public final void updateLocale(Locale l) {
        updateEditorLocale(l);
    }

    /**
    * The default font for editor components.
    */
    public static Font defaultFont = UIManager.getFont("Label.font").deriveFont(11f);

    /**
     * Updates the locale for each component in this editor.
     */
    public void updateEditorLocale(Locale l) {
        // A null locale or a null or empty component table is a no-op. Null cells are skipped, but
        // each row array must be non-null.
        if (l == null) return;
        JComponent[][] components = getComponents();
        if (components == null) return;
        if (components.length == 0) return;
        for (int row = 0; row < components.length; row++) {
            for (int comp = 0; comp < components[row].length; comp++) {
                if (components[row][comp] != null) {
                    Localization.update(components[row][comp], l);
                }
            }
        }
    }
    

    /**
     * The shortcut key on the current platform (i.e. CTRL for Windows).
     */
    public static int shortcutKeyMask = Toolkit.getDefaultToolkit()
        .getMenuShortcutKeyMask();

    /**
     * Normal insets for components.
     */
    public final static Insets normalInsets = new Insets(3, 3, 2, 3);

    /**
     * The indent insets.
     */
    public final static Insets indentInsets = new Insets(3, 13, 2, 3);

    /**
     * The resource pane height.
     */
    public final static int RESOURCE_PANEL_HEIGHT = (Application.LOW_RESOLUTION_MODE)
        ? 170 : 230;
    protected final SelectionModel selectionModel;
    protected final ApplicationFrame appFrame;
    protected int[] workspaceModes;

    /**
    * Keeps the selected cells of the list in the specified JScrollPane visible when the pane is resized or shown.
    */
    public static void scrollListSelectionToVisible(final JScrollPane c) {
        // The list is read back from the viewport on every resize, so any other view is refused up
        // front rather than failing later in a cast.
        if (!(c.getViewport().getView() instanceof JList)) {
            throw new IllegalArgumentException("This can only be applied to lists.");
        }
        // When the scroll pane is resized or shown, make sure that all selected items remain visible.
        c.addComponentListener(new ComponentListener() {
                public void componentHidden(ComponentEvent e) {
                }

                public void componentMoved(ComponentEvent e) {
                }

                public void componentResized(ComponentEvent e) {
                    scrollRectToVisible(e);
                }

                public void componentShown(ComponentEvent e) {
                    scrollRectToVisible(e);
                }

                private void scrollRectToVisible(ComponentEvent e) {
                    // Find the bounds of the selected cells.
                    JScrollPane c = (JScrollPane) e.getSource();
                    JViewport v = c.getViewport();
                    JList list = (JList) v.getView();
                    // With nothing selected both indexes are -1, getCellBounds returns null and
                    // nothing scrolls.
                    Rectangle r = list.getCellBounds(list.getMinSelectionIndex(),
                            list.getMaxSelectionIndex());
                    if (r == null) return;

                    // If the bounds are visible, do nothing.
                    Rectangle r2 = v.getViewRect();
                    if (r2.contains(r) == true) return;

                    // Otherwise scroll it as necessary.
                    if (r.y + r.height > r2.y + r2.height) {
                        int offset = (r.y + r.height)
                            - (r2.y + r2.height);
                        v.setViewPosition(new Point(r.x, r2.y + offset));
                    } else {
                        v.setViewPosition(new Point(r.x, r.y));
                    }
                }
            });
    }

    /**
     * The update only runs while this editor would be shown, so hidden editors skip work on
     * selection changes. One Runnable is reused for every change.
     */
    private ChangeListener selectionChangeListener = new ChangeListener() {
            Runnable updateRunnable = new Runnable() {
                    public void run() {
                        updateComponents();
                    }
                };

            public void stateChanged(ChangeEvent e) {
                if (shouldShow() == true) {
                    MiscAWT.runInEventDispatchThread(true, false, updateRunnable);
                }
            }
        };

    /**
     * Make a menu item with a keyboard shortcut.
     */
    public static LocalizedMenuItem makeMenuItem(String name,
        String shortcutString) {
        return makeMenuItem(name, shortcutString, false);
    }
    
    public static LocalizedMenuItem makeMenuItem(String name,
            String shortcutString, Strings strings, String key) {
            return makeMenuItem(name, shortcutString, false, strings, key);
        }

    /**
     * Make a menu item with a keyboard shortcut.
     */
    public static LocalizedMenuItem makeMenuItem(String name,
        String shortcutString, boolean opensDialog) {
        return makeMenuItem(name, shortcutString, opensDialog, Strings.getDefaultStrings(), name);
    }

    /**
     * Creates a panel with 4 components laid out in one row.
     */
    public static JPanel createPanel(JComponent c1, JComponent c2,
        JComponent c3, JComponent c4) {
        return createPanel(new JComponent[] { c1, c2, c3, c4 });
    }

    /**
     * Creates a panel with 3 components laid out in one row.
     */
    public static JPanel createPanel(JComponent c1, JComponent c2,
        JComponent c3) {
        return createPanel(new JComponent[] { c1, c2, c3 });
    }

    /**
     * Creates a panel with 2 components laid out in one row.
     */
    public static JPanel createPanel(JComponent c1, JComponent c2) {
        return createPanel(new JComponent[] { c1, c2 });
    }

    /**
     * Creates a panel with one component (c1) left aligned, and the others (c2s) right aligned.
     */
    public static JPanel createAlignedPanel(JComponent c1, JComponent[] c2s) {
        JPanel fluff = new JPanel();
        fluff.setOpaque(false);
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        // The filler panel takes all spare width (weightx 1), which pushes the remaining
        // components to the right edge.
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        panel.add(c1, c);
        c.gridx++;
        c.weightx = 1;
        panel.add(fluff, c);
        c.weightx = 0;
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;

        for (int i = 0; i < c2s.length; i++) {
            panel.add(c2s[i], c);
            c.gridx++;
        }

        return panel;
    }

    /**
     * Creates a panel with one component (c1) left aligned, and another (c2) right aligned.
     */
    public static JPanel createAlignedPanel(JComponent c1, JComponent c2) {
        return createAlignedPanel(c1, new JComponent[] { c2 });
    }

    /**
     * Creates a panel with the given components laid out in one row, 3 pixels apart.
     * Components are never stretched.
     */
    public static JPanel createPanel(JComponent[] array) {
        // All components share one constraints object. GridBagLayout copies the constraints on
        // each add, so changing the insets afterwards does not affect components already added.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;

        // An empty array gives an empty panel, and a single component gets no insets.
        if (array.length == 1) {
            panel.add(array[0], c);
        } else if (array.length > 1) {
            // Neighbours end up 6 pixels apart, 3 from each side's inset, and the outer edges get
            // none. With three components: the first has right 3, the middle has 3 on each side,
            // and the last has left 3.
            for (int i = 0; i < array.length; i++) {
                if (i == 0) {
                    c.insets.right = 3;
                    c.insets.left = 0;
                } else if (i == (array.length - 1)) {
                    c.insets.right = 0;
                    c.insets.left = 3;
                } else {
                    c.insets.left = 3;
                    c.insets.right = 3;
                }

                c.gridx = i;
                panel.add(array[i], c);
            }
        }

        return panel;
    }

    /**
     * Make a menu item with a keyboard shortcut.  Optionally, you can make the menu item have a trailing ellipsis (i.e. "...").
     */
    public static LocalizedMenuItem makeMenuItem ( String name,
            String shortcutString, boolean opensDialog, Strings strings, String key ) {
    	// A leading "*" is stripped before the shortcut is read, so "*S" and "S" give the same
    	// keys.
    	if ( (shortcutString != null) &&
    		(shortcutString.startsWith("*")) ) {
    		shortcutString = shortcutString.substring(1);
    	}
    	
    	String suffix = "";
    	if ( opensDialog == true )
    		suffix = "...";

    	LocalizedMenuItem item = new LocalizedMenuItem( strings, key, suffix );

    	if (shortcutString != null) {
    		// shortcutString must hold at least one character after the "*" is removed, or charAt
    		// throws.
    		char shortcutKey = shortcutString.charAt(0);
    		KeyStroke ks;

    		// The "[" and "]" keys are mapped to their key codes directly.
    		if ( shortcutKey == '[' ) {
    			ks = KeyStroke.getKeyStroke ( KeyEvent.VK_OPEN_BRACKET, 0 );
    		}
    		else if ( shortcutKey == ']' ) {
    			ks = KeyStroke.getKeyStroke ( KeyEvent.VK_CLOSE_BRACKET, 0 );
    		}
    		else
    			ks = KeyStroke.getKeyStroke ( shortcutKey + "" );
    		
    		if ( (OSTricks.usingWindows == true) && ( ks != null ) ) {
    			int i = ks.getKeyCode();
    			item.setMnemonic(i);
    		}
    
    		int extraMask = 0;
    
    		// After the leading "*" is removed, any characters past the first add extra modifier
    		// bits: "SX" gives menu-key+Shift+S.
    		if (shortcutString.length() > 1) {
    			extraMask = InputEvent.SHIFT_MASK;
    		}
    
    		// The character is turned into its key code, so 's' and 'S' both give VK_S.
    		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(shortcutKey),shortcutKeyMask + extraMask));
    	}

        return item;
    }

    public Editor(ApplicationFrame appFrame) {
        this(appFrame, null);
    }
    
    /**
     * Creates an editor shown only in the given workspace modes, and listens to the frame's selection.
     */
    public Editor(ApplicationFrame appFrame, int[] workspaceModes) {
        this.appFrame = appFrame;
        
        // A null mode list means the editor shows in NO_MODE and CROPPING_MODE.
        if (workspaceModes == null) workspaceModes = new int[]{VisualCanvasPanel.NO_MODE, VisualCanvasPanel.CROPPING_MODE}; // Show in "no mode" and crop by default
        this.workspaceModes = new int[workspaceModes.length];
        // The modes are copied, so later changes to the caller's array do not change where this
        // editor shows.
        System.arraycopy(workspaceModes, 0, this.workspaceModes, 0, workspaceModes.length);
        
        
        selectionModel = appFrame.getSelectionModel();
        // The listener field is set by its initializer before this constructor body runs, so it is
        // never null here.
        selectionModel.addChangeListener(selectionChangeListener);
    }

    protected void setRowVisible(int row, boolean visible) {
        JComponent[][] comps = getComponents();

        // row must be a valid index into getComponents(). Null cells are skipped.
        for (int c = 0; c < comps[row].length; c++) {
            if (comps[row][c] != null) comps[row][c].setVisible(visible);
        }
    }

    /**
     * Notify the inspector that a subpanel should be shown.
     */
    protected void showSubpanel(JComponent component, String nameKey) {
        showSubpanel(component, nameKey, null);
    }

    /**
     * Notify the inspector that a subpanel should be shown.
     */
    protected void showSubpanel(JComponent component, String nameKey,
        JComponent bottomComponent) {
        appFrame.getInspector().showSubpanel(this, component, nameKey,
            bottomComponent);
    }

    /**
     * This truncates toward zero rather than rounding. For example, round(2.567, 2) scales to
     * 256.7, keeps 256 and gives "2.56", and -1.239 gives "-1.23". Scaled values beyond the int
     * range saturate at Integer.MAX_VALUE or MIN_VALUE.
     */
    public static String round(double d, int places) {
        for (int i = 0; i < places; i++) {
            d *= 10;
        }

        int x = (int) d;
        d = x;

        for (int i = 0; i < places; i++) {
            d /= 10;
        }

        return Double.toString(d);
    }

    protected Object eventKey = null;
    /**
     * These listeners are shared statics. Each one finds its editor through the "editorOwner"
     * client property and ignores components that lack it.
     */
    private static MouseListener mouseEventKeyListener = new MouseAdapter() {
            public void mousePressed ( MouseEvent e ) {
                JComponent jc = (JComponent)e.getSource();
                Editor editor = (Editor)jc.getClientProperty("editorOwner");
                if ( editor != null )
                    editor.eventKey = new Long ( e.getWhen() );
            }
        };
    private static KeyListener keyEventKeyListener = new KeyAdapter() {
            public void keyPressed ( KeyEvent e ) {
                JComponent jc = (JComponent)e.getSource();
                Editor editor = (Editor)jc.getClientProperty("editorOwner");
                if ( editor != null )
                    editor.eventKey = new Long ( e.getWhen() );
            }
        };
    private static FocusListener focusEventKeyListener = new FocusListener() {
            public void focusGained(FocusEvent e) {
                JComponent jc = (JComponent)e.getSource();
                Editor editor = (Editor)jc.getClientProperty("editorOwner");
                if ( editor != null )
                    editor.eventKey = new Long(System.currentTimeMillis());
            }
            public void focusLost ( FocusEvent e ) {}
        };

    public void installEventKeyListeners(JComponent jc) {
        // The owner property is set before the listeners are added, so the first event already
        // finds this editor.
        jc.putClientProperty("editorOwner", this);
        jc.addMouseListener(mouseEventKeyListener);
        // Text fields stamp the key on focus gain instead of on key presses.
        if ( jc instanceof JTextField )
            jc.addFocusListener(focusEventKeyListener);
        else
            jc.addKeyListener(keyEventKeyListener);
    }
    
    /**
     * Returns a key for the latest user event (mouse press, key press, or text field focus)
     * on a component with installed event key listeners, or null if there was none.
     */
    public Object getEventKey() {
        return eventKey;
    }

    /**
     * Disables background jobs while a mouse button or key is held down on the component.
     */
    protected void installBackgroundJobSuppresionListeners(JComponent jc) {
        // Any press disables background jobs and any release enables them again, even if other
        // buttons or keys are still held.
        MouseListener mouseListener = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    JobManager.background.setEnabled(false);
                }

                public void mouseReleased(MouseEvent e) {
                    JobManager.background.setEnabled(true);
                }
            };

        KeyListener keyListener = new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    JobManager.background.setEnabled(false);
                }

                public void keyReleased(KeyEvent e) {
                    JobManager.background.setEnabled(true);
                }
            };
        
        jc.addMouseListener(mouseListener);
        jc.addKeyListener(keyListener);
    }

    /**
     * Select these objects.  Objects inside a scroll pane are replaced by the scroll pane.
     */
    public void select(DocumentNode[] objects, boolean replaceSelection) {
        // When not replacing, and the model already contains these objects, the selection is left
        // as it is.
        if (!replaceSelection && selectionModel.contains(objects)) {
            return;
        }

        // This writes into the caller's array: a child of a VisualScrollPane is replaced by the
        // pane itself.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].getParent() instanceof VisualScrollPane) {
                objects[i] = objects[i].getParent();
            }
        }

        selectionModel.setSelection(objects);
    }

    /**
     * Returns the selection model.
     */
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Returns true if the following component or child component has focus.
     */
    public static boolean hasFocus(JComponent c) {
        // This checks the component and then all of its JComponent descendants, depth first.
        if (c.hasFocus()) return true;

        for (int i = 0; i < c.getComponentCount(); i++) {
            Object t = c.getComponent(i);
            if ((t instanceof JComponent)) {
                if (hasFocus((JComponent) t)) return true;
            }
        }

        return false;
    }

    /**
     * This renderer is one shared instance. JLabel values are styled and returned themselves;
     * other values reuse a single spare label, and null is shown as "empty".
     */
    private static ListCellRenderer labelCellRenderer = new ListCellRenderer() {
            Border iconBorder;
            Border emptyBorder;
            JLabel spareLabel;

            public Component getListCellRendererComponent(final JList list,
                Object value, int index, boolean isSelected, boolean hasFocus) {
                JLabel label = null;

                if (value instanceof JLabel) {
                    label = (JLabel) value;

                    if (list != null) {
                        label.setFont(list.getFont());
                    }
                } else {
                    if (spareLabel == null) {
                        spareLabel = new JLabel();
                    }
                    label = spareLabel;
                    String s = "empty";
                    if (value != null) s = value.toString();
                    label.setText(s);
                   
                    if (list != null) {
                        label.setFont(list.getFont());
                    }
                }

                if (iconBorder == null) iconBorder = new EmptyBorder(1, 3, 1, 1);
                if (emptyBorder == null) emptyBorder = new EmptyBorder(1, 1, 1, 1);
                
                // Labels with an icon get 3 pixels of left padding; labels without one get 1 pixel
                // on all sides.
                if ( label.getIcon() == null )
                	label.setBorder( emptyBorder );
                else
                	label.setBorder( iconBorder );

                label.setOpaque(true);

                if (isSelected == true) {
                	label.setForeground(OSTricks.usingLinux ? Color.black
							: SystemColor.textHighlightText );
                	label.setBackground(OSTricks.usingLinux ? 
        						UIManager.getColor("List.selectionBackground")
        						: SystemColor.textHighlight
        					);

                } else {
                	label.setBackground ( Color.white );
                	label.setForeground( SystemColor.textText);
                	// On Mac, Java versions compared above 1.39 get an opaque light grey row.
                	// Elsewhere the label is left transparent, so the white set above is not
                	// painted.
                	if ( ( OSTricks.usingMac ) && ( SystemConfiguration.getJavaVersion() > 1.39 ) ) {
                		label.setOpaque( true );
                		label.setBackground ( new Color ( 244, 244, 244 ) );
                	}
                	else
                		label.setOpaque( false );
                }

                return label;
            }
        };

    /**
     * Get the bounds of the current VisualComponent selection model, or null if this
     * cannot be determined.
     */
    public Rectangle2D getSelectionRectangle() {
        if (selectionModel == null) {
            throw new NullPointerException("This editor needs an established SelectionModel to get the bounds of the selection.");
        }

        Rectangle2D r = null;
        Object[] selection = selectionModel.getSelection();

        // Only VisualComponents add to the union. If the selection has none, the result is null.
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualComponent) {
                VisualComponent v = (VisualComponent) selection[i];

                if (r == null) {
                    r = v.getBounds();
                } else {
                    r.add(v.getBounds());
                }
            }
        }

        return r;
    }

    /**
     * Returns the shared label cell renderer for JList items.
     */
    public static ListCellRenderer getLabelCellRenderer() {
        return labelCellRenderer;
    }

    /**
     * Returns true if this pane should be shown.
     */
    public boolean shouldShow() {
        // The editor is hidden in capture mode or when there is no canvas panel, before the modes
        // are checked.
        if ((appFrame.isCaptureMode() == true) ||
        	(appFrame.getVisualCanvasPanel() == null))
                return false;

        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        boolean modePassed = false;
        // The canvas mode must equal one of this editor's workspace modes. Only then is the
        // subclass asked about the selection.
        for (int i = 0; i < workspaceModes.length && !modePassed; i++) {
            if (vcp.getMode() == workspaceModes[i]) {
                modePassed = true;
            }
        }
            
        if (!modePassed) return false;

        return acceptsSelection();
    }

    /**
     * Allows editor to hint that it may be shown, based on the current selection.
     */
    public abstract boolean acceptsSelection();

    /**
     * Returns true if the editor is interested in this node.
     */
    public abstract boolean acceptsObject(DocumentNode object);

    /**
     * Convenience method to perform the same task as AcceptsObject for an array.
     */
    public final boolean acceptsAllObjects(DocumentNode[] objects,
        boolean mustNotBeEmpty) {
        return acceptsAllObjects(Arrays.asList(objects), mustNotBeEmpty);
    }
    
    public final DocumentManager getDocumentManager() {
        return appFrame.getDocumentManager();
    }

    /**
     * Returns the current document editor.
     */
    public final DocumentEditor getDocumentEditor() {
        return getDocumentManager().getSelectedDocumentEditor();
    }

    /**
     * Returns the visual canvas (or null).
     */
    public final VisualCanvas getVisualCanvas() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) return null;
        return vcp.getCanvas();
    }
    
    public final VisualCanvasPanel getVisualCanvasPanel() {
        return appFrame.getVisualCanvasPanel();
    }
    
    /**
     * Returns true if all objects in this set are accepted by this editor.
     */
    public final boolean acceptsAllObjects(Collection objects, boolean mustNotBeEmpty) {
        // An empty collection is accepted unless mustNotBeEmpty is set. Every element must be a
        // DocumentNode or the cast throws.
        if (mustNotBeEmpty && (objects.size() == 0)) { return false; }

        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            DocumentNode o = (DocumentNode) iter.next();

            if (acceptsObject(o) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if the leading selection is accepted.
     */
    public final boolean acceptsLeadingSelection() {
        DocumentNode leading = getLeadingSelection();
        // The leading selection is passed on as it is, which may be null.
        return acceptsObject(leading);
    }

    /**
     * Returns true if all of the leaf nodes in the selection are accepted.  If mustBeNonEmpty
     * is not set, this returns true if the selection has no leaf nodes.
     */
    public final boolean acceptsLeafNodesInSelection(boolean mustBeNonEmpty) {
        DocumentNode[] selectionLeafNodes = getSelectionModel()
                                                .getLeafObjects();

        return acceptsAllObjects(selectionLeafNodes, mustBeNonEmpty);
    }

    /**
     * Returns true if ALL of the objects in the selection are accepted by this editor.
     */
    public final boolean acceptsAllInSelection(boolean mustNotBeEmpty) {
        DocumentNode[] selection = getSelection();

        return acceptsAllObjects(selection, mustNotBeEmpty);
    }

    /**
     * Obtain the leading selection object from the selection model.
     */
    public DocumentNode getLeadingSelection() {
        return getSelectionModel().getLeadingSelection();
    }

    /**
     * Obtain all selection objects from the selection model.
     */
    public DocumentNode[] getSelection() {
        return getSelectionModel().getSelection();
    }

    /**
     * Update the components in this object.
     * Called on selection changes only while shouldShow() is true.
     */
    public abstract void updateComponents();

    /**
     * Returns the rows of components this editor shows, or null.
     */
    public abstract JComponent[][] getComponents();

    /**
     * Lets this editor add items to the contextual menu of the canvas.
     */
    public void updateContextualMenu(JPopupMenu menu,
        DocumentNode clickedObject, Point2D p) {
    }

    public void updateObjectMenu(JMenu objectMenu) {
    }

    /**
     * True if we are editing text in the current visual canvas.
     */
    public boolean isEditingTextBox() {
        DocumentNode obj = selectionModel.getLeadingSelection();

        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox) obj;

            if (t.isEditing()) return true;
        }

        return false;
    }

    /**
     * This performs the equivalent to updateContextualMenu by looping through all of the
     * indicated editors and having them augment the indicated JPopupMenu.
     */
    public static void updateContextualMenuFromEditors(Editor[] editors,
        JPopupMenu contextMenu, DocumentNode targetObject, Point2D targetPoint) {
        // A null editor array is ignored, but every element must be non-null.
        if (editors == null) return;

        for (int i = 0; i < editors.length; i++) {
            if (editors[i].acceptsObject(targetObject) == true)
                editors[i].updateContextualMenu(contextMenu, targetObject,
                    targetPoint);
        }
    }

    /**
     * Returns the alignment value of the main editing panel for this editor.
     */
    public int getEditingPanelAlignment() {
        return SwingConstants.TOP;
    }

    public void repaintSelection() {
        Repaintable r = appFrame.getRepaintableDelegate();
        r.repaint(getSelection());
    }
    
    /**
     * One separator UI is shared by every separator this editor creates.
     */
    ColorableSeparatorUI separatorUI = new ColorableSeparatorUI();
    
    public JSeparator getJSeparator ( int orientation ) {
    	JSeparator s = new JSeparator(orientation);
    	s.setUI(separatorUI);
    	return s;
    }

    /**
     * Fills out the inspector layout with content from this editor.  This calls getComponents() for this editor,
     * and populates the inspector by this information.  The rules are simple:
     *  --> Rows with no components are skipped.
     * 	--> If 1 column is available, the component is assumed to be a wide column spanning the window.
     *  --> If 2 columns are available, this must map to a labelled component.
     * 	--> If 3 columns are available, this must be a 'front text with joiner and back text field' component.
     *  --> Any other count throws a RuntimeException.
     */
    public boolean addToInspector(InspectorLayout layout) {        
        // Each row must be non-null. A row with more than three entries throws before any later
        // row is added.
        JComponent[][] components = getComponents();
        boolean returnValue = false;
        
        if ( components != null ) {
	        for ( int row = 0; row < components.length; row++ ) {
	            if (components[row].length == 0) continue;
	            
	            if ( components[row].length == 1 ) {
	            	layout.addRow(components[row][0], 0, false);
	            	returnValue = true;
	            } else if ( components[row].length == 2 ) {
	            	layout.addRow(components[row][0], components[row][1],  true);
	            	returnValue = true;
	            } else if ( components[row].length == 3 ) {
	            	layout.addRow(components[row][0], components[row][1],  true, components[row][2]);	            	
	            	returnValue = true;
	            } else {
	                throw new RuntimeException("Unexpected number of items in this row (" +
	                    components[row].length + ")");	       
	            }
	        }
        }
        
        // True only if at least one row was added to the layout.
        return returnValue;
    }
}
