package com.t4l.frames;

import com.t4l.awt.Guides;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.controls.VisualTransformControls;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Frame-level fields are shared by the inner classes below, which read and assign them directly.
 */
public class FRWindow extends ApplicationFrame implements PreferenceHandler {

    // ----------------------------------------------
    // toolbar
    // ----------------------------------------------
    ToolbarButton copyButton;
    /**
     * These toolbar fields stay null until a HorizontalToolbar is constructed, because only its
     * init() assigns them.
     */
    ToolbarButton pasteButton;
    ToolbarButton undoButton;
    ToolbarButton duplicateButton;
    ToolbarButton groupButton;
    ToolbarButton ungroupButton;
    ToolbarButton addShapeButton;
    ToolbarButton arrowToolButton;
    ToolbarButton pencilToolButton;
    ToolbarButton penToolButton;
    ToolbarButton addTextButton;
    ToolbarButton addAudioButton;
    ToolbarButton resizeButton;
    ToolbarButton addFrameToolbarButton;

    // ----------------------------------------------
    // the application actions (menu items) to be used by the UI elements
    // ----------------------------------------------
    FRActions actions = new FRActions(true, actionListener);

    // ----------------------------------------------
    // other stuff
    // ----------------------------------------------
    // the visual canvas panel
    FRPreview vcp;

    /**
     * SelectionComparator stops climbing the tree when it reaches this node.
     */
    public VisualCanvasGroup visualRoot;

    /**
     * Panel for empty animations.
     */
    class EmptyAnimationPanel extends LocalizedPanel {

        /**
         * Starts with the default strings; updateLocale() swaps in text for the current locale.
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
         * Highlights the panel while a drag hovers over it and passes the drop to the preview.
         */
        DropTargetListener dropTargetListener = new DropTargetListener() {

            /**
             * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
             */
            public void dragEnter(DropTargetDragEvent e) {
                // Delegating here makes the first entry set the highlight and the accepted action,
                // just as later moves do.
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
                setDraggingOver(true);
                int preferredAction = e.getDropAction();
                // A move request is honoured; any other requested action is accepted as a copy.
                if (preferredAction == DnDConstants.ACTION_MOVE) {
                    e.acceptDrag(DnDConstants.ACTION_MOVE);
                } else {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }

            // Drops are ignored when there is no preview panel.
            public void drop(DropTargetDropEvent e) {
                try {
                    FRPreview vcp = (FRPreview) getVisualCanvasPanel();
                    if (vcp != null)
                        vcp.drop(e);
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    // Runs after failures too, so the highlight border is always removed.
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
         * These borders are initialized before the constructor body runs, so
         * setBorder(normalBorder) below is never handed null.
         */
        Border normalBorder = new LineBorder(Color.gray, 1);

        Border draggingBorder = new LineBorder(Color.darkGray, 2);

        public EmptyAnimationPanel() {
            super(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            // Layout rows: 0 filler, 1 text1, 2 toolbar, 3 text2, 4 filler. The two fillers both
            // have weighty 1.0, so they share spare height equally and keep the content centered
            // vertically.
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 1.0;
            add(new JPanel(), c);
            c.gridy++;
            c.weighty = 0;
            // These insets carry over to every later row, including the bottom filler.
            c.insets = new Insets(5, 5, 5, 5);
            add(text1, c);

            c.gridy++;
            // NONE keeps the toolbar at its preferred size and centered instead of stretched
            // across the row.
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

            // The class object is looked up once and cached in the static field. The relative
            // resource names resolve against the com/t4l/frames package.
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
            // Creating the DropTarget attaches it to this panel, so no reference needs to be kept.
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
            // Stops playback before any view setting changes.
            stopPlayback();
            // turn on and off rulers, guides, fill and node handles
            Object src = e.getSource();

            // get the guides from the visual canvas, so their
            // settings can be changed
            Guides guides = null;
            // Guide toggles are ignored while there is no canvas.
            if (vcp != null && vcp.getCanvas() != null){
                guides = vcp.getCanvas().getGuides();
            }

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
                // While guides are hidden, the lock and snap menu items change state without
                // changing the guides.
                if (guides.areVisible())
                    guides.setLocked(lockGuidesItem.isSelected());

            } else if (src == snapGuidesItem && guides != null) {
                if (guides.areVisible())
                    guides.setGuideSnapOn(snapGuidesItem.isSelected());
            }
            // Refreshes the controls after every toggle, including ones that changed nothing.
            updateControls();
        }

        /**
         * Called when zooming operations are requested from the menu.
         */
        public void actionPerformed(ActionEvent e) {
            stopPlayback();
            Object src = e.getSource();

            if (src == zoomItem_25) {
                // The factor is the menu percentage divided by 100, e.g. 25% is 0.25 and 1000% is
                // 10.0.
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
                // Zoom-to-fit is requested by name rather than as a numeric factor.
                vcp.setZoom("ZOOM TO FIT");
            }
            updateControls();
        }
    }

    public LocalizedCheckBoxMenuItem showRulersItem;
    public LocalizedCheckBoxMenuItem showGuidesItem;
    LocalizedCheckBoxMenuItem snapGuidesItem; // toggle for guide snapping
    LocalizedCheckBoxMenuItem lockGuidesItem; // toggle for locking guides
    public LocalizedCheckBoxMenuItem fillHandlesItem;
    public LocalizedCheckBoxMenuItem nodeHandlesItem;

    LocalizedMenuItem zoomItem_25;
    LocalizedMenuItem zoomItem_50;
    LocalizedMenuItem zoomItem_100;
    LocalizedMenuItem zoomItem_200;
    LocalizedMenuItem zoomItem_500;
    LocalizedMenuItem zoomItem_1000;
    LocalizedMenuItem zoomItem_TOFIT;

    {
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
     * Orders nodes by their position in the document tree.
     */
    class SelectionComparator implements Comparator {

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object first, Object second) {
            // Tree views are unwrapped to their document nodes, so views and nodes are compared
            // the same way.
            if (first instanceof DocumentNode.TreeNodeView
                    && second instanceof DocumentNode.TreeNodeView) {
                first = ((DocumentNode.TreeNodeView) first).getDocumentNode();
                second = ((DocumentNode.TreeNodeView) second).getDocumentNode();
            }
            if (first instanceof DocumentNode && second instanceof DocumentNode) {
                DocumentNode node = (DocumentNode) first;
                // Each node must have a parent; a parentless node fails here.
                DocumentNode parent = ((DocumentNode) first).getParent();
                int index0 = parent.getIndex(node);
                while ((parent.getParent() != null)
                        && (parent != visualRoot)) {
                    parent = parent.getParent();
                    index0 += parent.getIndex(node);
                }

                node = (DocumentNode) second;
                parent = ((DocumentNode) second).getParent();
                int index1 = parent.getIndex(node);
                while ((parent.getParent() != null)
                        && (parent != visualRoot)) {
                    parent = parent.getParent();
                    index1 += parent.getIndex(node);
                }

                // A negative result places first before second.
                return index0 - index1;
            }
            // Pairs that are not both document nodes count as equal.
            return 0;
        }

    }

    /**
     * The onion skin panel.
     */
    class OnionSkinPanel extends JPanel {

        /**
         * The panel's only control; isActive() and setEnabled() both act on it.
         */
        LocalizedCheckBox button = new LocalizedCheckBox("OnionSkin");

        ActionListener onionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Repaints the preview so toggling onion skin shows at once.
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
            // Fonts of 14 points or less are set to 11 and larger ones are capped at 14, e.g. 12
            // becomes 11 and 18 becomes 14.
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
         * Only the checkbox is enabled or disabled; the panel's own enabled state is left
         * unchanged.
         */
        public void setEnabled(boolean b) {
            button.setEnabled(b);
        }

    }

    class HorizontalToolbar extends Toolbar {

        public HorizontalToolbar() {
            // Each call to init() creates new buttons, reassigns the outer fields, and adds them
            // again.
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
            // The shape popup starts with no extra menu actions.
            addShapeButton = actions.makeToolbarPopup(actions.addShape,
                    new AbstractAction[] {}, new boolean[] {}, false, true,
                    false, false, true);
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
                            // A mode of -1 leaves the previous highlight in place.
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

            pencilToolButton = actions.makeToolbarButton(actions.pencilTool,
                    false, true);
            penToolButton = actions.makeToolbarButton(actions.penTool, false,
                    true);
            addAudioButton = actions.makeToolbarButton(actions.addAudioRecord,
                    false, false);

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

            // The order of these calls sets the left-to-right order of the toolbar, with
            // separators between the groups.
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

}
