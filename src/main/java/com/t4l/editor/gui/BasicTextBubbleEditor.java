/*
 * Builds a Swing editor that shows and changes the text bubble on the currently selected document
 * nodes. A compact row pairs a checkbox with a toolbar of three shape toggles and an Edit button,
 * and Edit swaps in a lazily built DetailedPanel. That panel offers a list of premade bubble
 * files, on/off radios, a stroke-width slider and flip buttons. Every listener reads and raises
 * the shared adjustingValues counter, so selection changes made by updateComponents and load are
 * not fed back as new edits. updateComponents reads the selected nodes into the compact row and
 * then reloads the detailed panel if one exists.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.awt.HasStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.Tech4LearningFileLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BasicTextBubbleEditor extends TextBubbleEditor {
   /**
    * One listener serves the checkbox, the compact-row buttons and the detailed panel's buttons,
    * dispatching on the event source. It returns at once while adjustingValues is positive, so
    * setSelected calls made during updateComponents or load are not applied as edits. Raising the
    * counter around the dispatch also suppresses events fired by the handlers themselves.
    */
   ActionListener actionListener = new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
         if (adjustingValues > 0)
            return;
         ++adjustingValues;
         Object src = e.getSource();
         if (src == editButton) {
            showDetailedPanel();
         } else if (src == squareButton) {
            // Passing false marks the change as coming from the compact row, so the overriding
            // setTextBubble does not open the detailed panel.
            setTextBubble(squareURL, false);
         } else if (src == circleButton) {
            setTextBubble(circleURL, false);
         } else if (src == cloudButton) {
            setTextBubble(cloudURL, false);
         } else if (src == checkbox) {
            setTextBubbleState(checkbox.isSelected(), false);
         } else if (src == detailedPanel.onButton) {
            setTextBubbleState(true, true);
         } else if (src == detailedPanel.offButton) {
            setTextBubbleState(false, true);
         } else if (src == detailedPanel.horizontalButton) {
            flipHorizontal();
         } else if (src == detailedPanel.verticalButton) {
            flipVertical();
         }
         --adjustingValues;
      }
   };

   JToolBar toolbar = new JToolBar();

   /**
    * Reentrancy counter shared with the inner panel's listeners; while it is above zero,
    * user-event handlers do nothing.
    */
   int adjustingValues = 0;

   LocalizedCheckBox checkbox = new LocalizedCheckBox(Strings
         .getDefaultStrings(), "PxTextBubbleEditor.Title");

   public final static ImageIcon circleIcon = new ImageIcon(
         Tech4Learning.class.getResource("resources/panelTextCircle.png"));

   public final static ImageIcon cloudIcon = new ImageIcon(
         Tech4Learning.class.getResource("resources/panelTextCloud.png"));

   public final static ImageIcon squareIcon = new ImageIcon(
         Tech4Learning.class.getResource("resources/panelTextRect.png"));

   public final static ImageIcon flowIcon = new ImageIcon(
         Tech4Learning.class.getResource("resources/panelTextFlow.png"));

   /**
    * Each toggle is selected by updateComponents only when every selected node carries its bubble.
    */
   LocalizedToggleButton circleButton = new LocalizedToggleButton(circleIcon);

   LocalizedToggleButton cloudButton = new LocalizedToggleButton(cloudIcon);

   LocalizedToggleButton squareButton = new LocalizedToggleButton(squareIcon);

   /**
    * Stays null until the first call to showDetailedPanel builds it.
    */
   DetailedPanel detailedPanel;

   LocalizedButton editButton = new LocalizedButton(new LocalizedString.Basic(
         Strings.getDefaultStrings(), "PxTextBubbleEditor.Edit"));

   JPanel controls = new JPanel(new GridBagLayout());

   /**
    * Lays the toolbar and Edit button into one grid row, toolbar anchored west and Edit anchored
    * east, and routes all their events through actionListener.
    */
   public BasicTextBubbleEditor(ApplicationFrame frame) {
      super(frame);
      toolbar.setFloatable(false);
      toolbar.add(squareButton);
      toolbar.add(cloudButton);
      toolbar.add(circleButton);
      circleButton.setToolTipText(new LocalizedString.Basic(Strings.Get(
            "PxTextBubbleEditor.circle.button.Tooltip")));
      cloudButton.setToolTipText(new LocalizedString.Basic(Strings.Get(
            "PxTextBubbleEditor.cloud.button.Tooltip")));
      squareButton.setToolTipText(new LocalizedString.Basic(Strings.Get(
            "PxTextBubbleEditor.square.button.Tooltip")));
      editButton.setToolTipText(new LocalizedString.Basic(Strings.Get(
            "PxTextBubbleEditor.EditTooltip")));
      checkbox.addActionListener(actionListener);
      squareButton.addActionListener(actionListener);
      cloudButton.addActionListener(actionListener);
      circleButton.addActionListener(actionListener);
      editButton.addActionListener(actionListener);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.WEST;
      controls.add(toolbar, c);
      c.gridx++;
      c.anchor = GridBagConstraints.EAST;
      controls.add(editButton, c);
   }

   /**
    * Returns a single row holding the checkbox and the controls panel.
    */
   public JComponent[][] getComponents() {
      return new JComponent[][] { { checkbox, controls } };
   }

   /**
    * When a bubble picked in the detailed panel yields a non-null Action from the superclass,
    * showDetailedPanel is called again. A null result or a compact-row change leaves the shown
    * panel alone.
    */
   protected Action setTextBubble(final URL src,
                                  final boolean fromDetailedPanel) {
      final Action returnValue = super.setTextBubble(src, fromDetailedPanel);
      if (returnValue != null && fromDetailedPanel) {
         showDetailedPanel();
      }
      return returnValue;
   }

   /**
    * On first use the panel is built and updateComponents runs immediately, so the new list,
    * radios and slider reflect the current selection before the panel is shown.
    */
   private void showDetailedPanel() {
      /*
       * Substitute one panel for the other one.
       */
      if (detailedPanel == null) {
         detailedPanel = new DetailedPanel();
         updateComponents();
      }
      showSubpanel(detailedPanel, "PxTextBubbleEditor.Title");
   }

   /**
    * The constructor set these tooltips from localized strings, so they are fetched again here for
    * the new locale.
    */
   public void updateEditorLocale(final Locale l) {
      super.updateEditorLocale(l);
      squareButton.setToolTipText(Strings
            .Get("PxTextBubbleEditor.square.button.Tooltip"));
      cloudButton.setToolTipText(Strings
            .Get("PxTextBubbleEditor.cloud.button.Tooltip"));
      circleButton.setToolTipText(Strings
            .Get("PxTextBubbleEditor.circle.button.Tooltip"));
   }

   /**
    * Reflects the selection in the compact row: the checkbox is checked if any node has a bubble,
    * and a toggle is selected only if all nodes share that exact bubble. Example: three nodes, two
    * square and one without a bubble, gives hasshape true and allSquare 2, which is not 3, so no
    * toggle is selected.
    */
   public void updateComponents() {
      ++adjustingValues;
      DocumentNode[] nodes = getSelectedNodes();
      // With no selection, all three toggles are cleared and the method returns early, leaving the
      // checkbox and detailed panel untouched. The counter is lowered before returning to keep it
      // balanced.
      if (nodes == null || nodes.length == 0) {
         squareButton.setSelected(false);
         circleButton.setSelected(false);
         cloudButton.setSelected(false);
         --adjustingValues;
         return;
      }
      int allSquare = 0;
      int allCircle = 0;
      int allCloud = 0;
      boolean hasshape = false;

      for (int i = 0; i < nodes.length; i++) {
         // Values are compared to the inherited URLs with equals, so a node whose value matches
         // none of them counts toward hasshape only.
         Object val = nodes[i].getValue(TextBubbleEditor.TEXT_BUBBLE_KEY);
         if (val != null) {
            hasshape = true;
            if (val.equals(squareURL))
               allSquare++;
            if (val.equals(circleURL))
               allCircle++;
            if (val.equals(cloudURL))
               allCloud++;
         }
      }
      checkbox.setSelected(hasshape);
      squareButton.setSelected(allSquare == nodes.length);
      circleButton.setSelected(allCircle == nodes.length);
      cloudButton.setSelected(allCloud == nodes.length);
      --adjustingValues;
      // load is called after the counter is lowered because it raises and lowers the counter
      // itself. Any exception it throws is discarded, so the compact row stays updated even if the
      // panel refresh fails.
      if (detailedPanel != null) {
         try { detailedPanel.load(); } catch (Exception ignored) {}
      }
   }

   /**
    * Inner, non-static panel that shares adjustingValues, actionListener and the selection
    * accessors with the enclosing editor.
    */
   class DetailedPanel extends JPanel {

      /**
       * Holds the FileLabel entries added by populateList; load relies on every element being a
       * FileLabel.
       */
      DefaultListModel model;

      JList list;

      JScrollPane scrollingList;

      ResourceLabelListCellRenderer resourceLabelListCellRenderer;

      LocalizedRadioButton offButton;

      LocalizedRadioButton onButton;

      LocalizedLabel onLabel;

      LocalizedFloatSlider strokeWidth;

      LocalizedLabel strokeLabel;

      LocalizedLabel flipLabel;

      LocalizedLabel typeLabel;

      LocalizedButton horizontalButton;

      LocalizedButton verticalButton;

      public DetailedPanel() {
         setLayout(new GridBagLayout());
         onButton = new LocalizedRadioButton(Strings.getDefaultStrings(),
               "PxTextBubbleEditor.On");
         offButton = new LocalizedRadioButton(Strings.getDefaultStrings(),
               "PxTextBubbleEditor.Off");
         onLabel = new LocalizedLabel(Strings.getDefaultStrings(),
               "PxTextBubbleEditor.LabelColon");
         // Grouping makes the on and off radios mutually exclusive.
         ButtonGroup group = new ButtonGroup();
         group.add(onButton);
         group.add(offButton);
         typeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
               "PxTextBubbleEditor.Label");
         strokeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
               "PxTextBubbleEditor.StrokeWidth");
         flipLabel = new LocalizedLabel(Strings.getDefaultStrings(),
               "PxFlipRotateEditor.Flip");
         ImageIcon flipHIcon = ImageUtilities.getIcon(BasicFlipEditor.class
               .getResource("resources/flip_horizontal.png"));
         ImageIcon flipVIcon = ImageUtilities.getIcon(BasicFlipEditor.class
               .getResource("resources/flip_vertical.png"));
         horizontalButton = new LocalizedButton(flipHIcon);
         horizontalButton.setToolTipText(Strings.getDefaultStrings(),
               "FlippableEditor.HorizontalTip");
         verticalButton = new LocalizedButton(flipVIcon);
         verticalButton.setToolTipText(Strings.getDefaultStrings(),
               "FlippableEditor.VerticalTip");
         horizontalButton.setOpaque(false);
         verticalButton.setOpaque(false);
         JToolBar weeToolbar = new JToolBar();
         weeToolbar.add(horizontalButton);
         weeToolbar.add(verticalButton);
         model = new DefaultListModel();
         list = new FixedJList(model);
         list.setBackground(Color.white);
         list.setOpaque(true);
         // The renderer uses three columns. With HORIZONTAL_WRAP and a visible row count of -1,
         // the JList flows cells left to right and wraps them to the viewport width.
         resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns(
               3);
         resourceLabelListCellRenderer.setPaintDecorations(false);
         resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
         list.setCellRenderer(resourceLabelListCellRenderer);
         list.setVisibleRowCount(-1);
         // Held adjusting until populateList finishes, so any selection events during setup report
         // valueIsAdjusting and the listener below skips them.
         list.setValueIsAdjusting(true);
         list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
         // Acts only on a final, non-adjusting selection of a FileLabel with a URL. It marks that
         // label selected and applies its URL with fromDetailedPanel true, which keeps the
         // detailed panel shown.
         list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged( final ListSelectionEvent e) {
               if (adjustingValues > 0)
                  return;
               ++adjustingValues;
               if (!e.getValueIsAdjusting()) {
                  JList list = (JList) e.getSource();
                  int i = list.getSelectedIndex();
                  if (i >= 0) {
                     Object obj = list.getSelectedValue();
                     if (obj instanceof FileLabel) {
                        FileLabel fl = (FileLabel) obj;
                        fl.setSelected(true);
                        if (fl.getURL() != null) {
                           setTextBubble(fl.getURL(), true);
                        }
                     }
                  }
               }
               --adjustingValues;
            }
         });
         scrollingList = new JScrollPane(list,
               JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
               JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         Editor.scrollListSelectionToVisible(scrollingList);
         scrollingList.validate();
         Dimension d = scrollingList.getPreferredSize();
         // Preferred, minimum and maximum heights are all pinned to 160 while each keeps its own
         // width, so the grid can neither grow nor squeeze the list vertically.
         scrollingList.setPreferredSize(new Dimension(d.width, 160));
         d = scrollingList.getMinimumSize();
         scrollingList.setMinimumSize(new Dimension(d.width, 160));
         d = scrollingList.getMaximumSize();
         scrollingList.setMaximumSize(new Dimension(d.width, 160));
         scrollingList.validate();
         // The slider spans 1 to 25. load clamps smaller stroke widths to 1 so they fit this
         // range.
         strokeWidth = new LocalizedFloatSlider(1.0f, 25.0f,
               "PxTextBubbleEditor.StrokeWidthTip");
         strokeWidth.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
               if (adjustingValues > 0)
                  return;
               ++adjustingValues;
               // The width is sent together with the inherited eventKey, which is handled through
               // the listeners installed on the slider just below.
               setStrokeWidth(strokeWidth.getFloatValue(), eventKey);
               --adjustingValues;
            }
         });
         installEventKeyListeners(strokeWidth);
         Dimension sd = strokeWidth.getPreferredSize();
         // Only the preferred width is forced to 100; the preferred height is kept.
         sd.width = 100;
         strokeWidth.setPreferredSize(sd);
         GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1.0;
         c.weighty = 1.0;
         c.fill = GridBagConstraints.NONE;
         // row1 places the label and both radios at zero weight, followed by an empty panel with
         // weightx 1 that absorbs the spare width, so the radios stay packed at the left.
         JPanel row1 = new JPanel(new GridBagLayout());
         c.weightx = 0.0;
         row1.add(onLabel, c);
         c.gridx++;
         c.insets = Editor.normalInsets;
         row1.add(onButton, c);
         c.gridx++;
         row1.add(offButton, c);
         c.gridx++;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.weightx = 1.0;
         row1.add(new JPanel(), c);
         c.fill = GridBagConstraints.NONE;
         c.insets = Editor.normalInsets;
         // The outer grid starts here. The first three rows span both columns, and later rows put
         // a right-anchored label in column 0 and its control, anchored left, in column 1.
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 0.0;
         c.weighty = 0.0;
         c.gridwidth = 2;
         c.anchor = GridBagConstraints.WEST;
         add(row1, c);
         c.gridy++;
         add(typeLabel, c);
         c.fill = GridBagConstraints.BOTH;
         c.insets = Editor.normalInsets;
         c.gridy++;
         c.weighty = 1.0;
         c.weightx = 1.0;
         c.anchor = GridBagConstraints.CENTER;
         add(scrollingList, c);
         c.gridwidth = 1;
         c.anchor = GridBagConstraints.EAST;
         c.gridx = 0;
         c.weightx = 0.0;
         c.weighty = 0.0;
         c.gridy++;
         c.fill = GridBagConstraints.NONE;
         add(strokeLabel, c);
         c.gridx++;
         c.anchor = GridBagConstraints.WEST;
         c.fill = GridBagConstraints.HORIZONTAL;
         add(strokeWidth, c);
         c.anchor = GridBagConstraints.EAST;
         c.gridx = 0;
         c.weightx = 0.0;
         c.weighty = 0.0;
         c.gridy++;
         c.fill = GridBagConstraints.NONE;
         add(flipLabel, c);
         c.gridx++;
         c.anchor = GridBagConstraints.WEST;
         add(weeToolbar, c);
         onButton.addActionListener(actionListener);
         offButton.addActionListener(actionListener);
         horizontalButton.addActionListener(actionListener);
         verticalButton.addActionListener(actionListener);
         horizontalButton.setBorderPainted(false);
         verticalButton.setBorderPainted(false);
         populateList();
         list.setValueIsAdjusting(false);
      }

      /**
       * Reads the selection into the panel. The stroke comes from the first node whose getShape is
       * non-null, and the bubble values are compared by their toString. The first mismatch sets
       * allMatch false and stops the loop, with curShape still holding the earlier value. Example:
       * two nodes that both hold the cloud URL select and scroll to the list entry whose URL
       * string is equal. A node without a bubble leaves curShape unchanged. Exceptions propagate
       * to the caller, and finally keeps the counter balanced.
       */
      public void load() throws Exception {
         ++adjustingValues;
         try {
            // Clearing first ensures no stale highlight remains when no entry matches; the raised
            // counter keeps the selection listener idle.
            list.clearSelection();
            DocumentNode[] nodes = getSelectedNodes();
            // With an empty selection only the radios change, to off; the slider and flip buttons
            // keep their previous state.
            if (nodes == null || nodes.length == 0) {
               offButton.setSelected(true);
               onButton.setSelected(false);
            } else {
               float strokeValue = (float) -1.0;
               String curShape = null;
               boolean allMatch = true;
               for (int i = 0; i < nodes.length; i++) {
                  Object val = nodes[i].getValue(TextBubbleEditor.TEXT_BUBBLE_KEY);
                  if (strokeValue < (float) 0.0) {
                     HasStroke s = getShape((VisualMember) nodes[i]);
                     if (s != null) {
                        strokeValue = SetStrokeAction.getStrokeWidth(s
                              .getStroke());
                     }
                  }
                  if (val != null) {
                     if (curShape != null && !curShape.equals(val.toString())) {
                        allMatch = false;
                        break;
                     }
                     curShape = val.toString();
                  }
               }
               if (allMatch) {
                  int size = model.getSize();
                  for (int i = 0; i < size; i++) {
                     FileLabel fl = (FileLabel) model.get(i);
                     if (fl.getURL() != null) {
                        String s = fl.getURL().toString();
                        if (s.equals(curShape)) {
                           list.setSelectedIndex(i);
                           scrollingList.scrollRectToVisible(list
                                 .getCellBounds(i, i));
                           break;
                        }
                     }
                  }
               }
               // -1 means no stroke was found, so it is clamped to 1, as is any width below the
               // slider minimum.
               if (strokeValue < (float) 1.0)
                  strokeValue = (float) 1.0;
               strokeWidth.setFloatValue(strokeValue);
               // The slider, the flip buttons and the on radio depend on whether any node carries
               // a bubble.
               strokeWidth.setEnabled(curShape != null);
               horizontalButton.setEnabled(curShape != null);
               verticalButton.setEnabled(curShape != null);
               offButton.setSelected(curShape == null);
               onButton.setSelected(curShape != null);
            }
         } finally {
            --adjustingValues;
         }
      }

      /**
       * Adds a label for each of six fixed names under resources/bubbles/, resolved against
       * Tech4Learning. Missing resources are skipped, and p counts only the labels actually added,
       * so indexes stay contiguous.
       */
      private void populateList() {
         int p = 0;
         model.removeAllElements();
         String base = "resources/bubbles/";
         String[] premade = { "cloud.button", "circle.button", "arrow.button",
               "burst.button", "square.button", "circle_talk.button" };
         for (int i = 0; i < premade.length; i++) {
            String cur = premade[i];
            URL url = Tech4Learning.class.getResource(base + cur);
            if (url != null) {
               Tech4LearningFileLabel label = new Tech4LearningFileLabel(url,
                     null, false);
               label.setUpdated(false);
               label.setScalePreviewAmount(.50);
               label.updateIcon();
               // The key is built from the resource name, for example cloud.button gives
               // PxTextBubbleEditor.cloud.button.Tooltip, the same key format the compact toolbar
               // buttons use.
               label.setToolTipText(Strings.Get("PxTextBubbleEditor." + cur
                     + ".Tooltip"));
               model.add(p++, label);
            }
         }
      }
   }
}
