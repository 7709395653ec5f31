/*
 * Lets the user pick a preset look for a selected image from a white, wrapping grid of 50-pixel
 * thumbnails, three per row, and turn the look's parts on or off with one checkbox. Picking a
 * preset passes it to the inherited setLook. Ticking the box writes five active flags through
 * setProperties. updateComponents copies the current look back into both controls. The adjusting
 * counter is shared state: it is raised while updateComponents changes the list, so the selection
 * listener does not treat those changes as user picks.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.editor.LookEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TooltippedJList;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WBLookEditor extends LookEditor
{
  public WBLookEditor(WebBlenderFrame f)
  {
    super(f);
    
    int cellSize = 50;
    int cellWidth = cellSize;
    int cellHeight = cellSize;
    
    int numLooks = looks.size();
    
    int numHorizontal = 3;
    // Rows needed to hold every look at three per row; for example, 7 looks give ceil(7/3.0) = 3
    // rows.
    int numVertical = (int)Math.ceil(numLooks/(double)numHorizontal);
    
    int numVisibleVertical = 2;
    // With no looks the constructor stops here, so the list, the scroll pane and the listeners are
    // not created.
    if(1>numLooks) return;

    list = new TooltippedJList(looks);
    ListCellRenderer r = new LookRenderer(cellSize);
    list.setCellRenderer(r);
    list.setFixedCellHeight(cellHeight);
    list.setFixedCellWidth(cellWidth);
    list.setVisibleRowCount(numVertical);
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    
    // render every look once up front
    for(int a=0;a<looks.size();a++) {
      Look look = (Look)this.looks.get(a);
      r.getListCellRendererComponent(list, look, a, false, false);
    }
    
    scrollPane = new JScrollPane(list);
    
    list.setBackground(Color.white);
    list.setOpaque(true);

    scrollPane.setBackground(Color.white);
    scrollPane.setOpaque(true);
    
    // The scroll pane is fixed at three cells wide and two cells high (150 by 100 pixels), so any
    // rows beyond two are reached by scrolling.
    Dimension maxSize = new Dimension(cellWidth*numHorizontal,cellHeight*(numVisibleVertical));
    scrollPane.setMinimumSize(maxSize);
    scrollPane.setMaximumSize(maxSize);
    scrollPane.setPreferredSize(maxSize);

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(new ListSelectionListener() {
      // Holds the value from the previous event. It is updated in the finally block even when the
      // event is ignored, so re-selecting a look equivalent to the one the list already shows does
      // not apply it again.
      Look lastSelectedValue = null;
      public void valueChanged(ListSelectionEvent e) {
        Look value = (Look)list.getSelectedValue();
        try {
          if(adjusting>0) return;
          if(value==null) return;
          if(value.isEquivalentTo(lastSelectedValue)) return;
          // Applies the preset's border, mask, transform, effect and edge categories through the
          // inherited setLook.
          setLook(value, new String[]{"border","mask","transform","effect","edge"}, null);
        } finally {
          lastSelectedValue = value;
        }
      }
    });
    list.getActionMap().put("copy", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        appFrame.copy();
      }
    });
    
    checkBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // All five active flags get the same value, so the checkbox switches the whole look on or
        // off at once.
        Hashtable properties = new Hashtable();
        Boolean b = new Boolean(checkBox.isSelected());
        properties.put("border-active", b);
        properties.put("mask-active", b);
        properties.put("edge-active", b);
        properties.put("transform-perspective-active", b);
        properties.put("effect-active", b);
        
        setProperties(properties, null);
      }
    });
    updateEditorLocale(null);
  }
  static float BORDER_MAX = 10.0f;
  static float BEVEL_MAX = 10.0f;
  static float EDGE_MAX = 20.0f;
  static float SHADOW_MAX = 20.0f;
  static float REFLECTION_MAX = 20.0f;
  static float SHADOW_OFFSET_MAX = 100.0f;
  
  protected static final ImageIcon SHADOW_DROP_ICON =
    new ImageIcon(Tech4Learning.class.getResource("editor/gui/resources/shadow_drop.png"));
  protected static final ImageIcon SHADOW_REFLECTION_ICON = 
    new ImageIcon(Tech4Learning.class.getResource("editor/gui/resources/shadow_reflection.png"));
  protected static final ImageIcon SHADOW_PERSPECTIVE_ICON =
    new ImageIcon(Tech4Learning.class.getResource("editor/gui/resources/shadow_perspective.png"));

  /** Greater than zero while the controls are being updated, so list events are ignored. */
  int adjusting = 0;

  LocalizedCheckBox checkBox = new LocalizedCheckBox("WebBlender.lookEditor.lookLabel");
  JList list;
  JScrollPane scrollPane;
  
  public boolean acceptsObject(DocumentNode obj)
  {
    return accepts(obj);
  }
  public static boolean accepts(DocumentNode node)
  {
    return node instanceof VisualImage;
  }
  public JComponent[][] getComponents()
  {
    return new JComponent[][] {
      {checkBox,scrollPane},
    };
  }

  public boolean acceptsSelection()
  {
    return acceptsAllInSelection(true);
  }

  public void updateComponents()
  {
    // Raised for the whole update and lowered in finally, so the selection listener ignores the
    // clearSelection and setSelectedIndex calls below.
    adjusting++;
    try {
      Look look = getLook(VisualMember.MOUSE_NULL);
      // The box is ticked when a look exists and its border, mask or edge is active; transform and
      // effect are not checked here.
      checkBox.setSelected(look!=null && 
          (look.getBorder().isActive() ||
           look.getMask().isActive() ||
           look.getEdge().isActive()));

      // Cleared first, so a look that matches no preset leaves nothing selected.
      list.getSelectionModel().clearSelection();
      // Only reached with a non-null look, because a null look leaves the box unticked; this
      // protects the look dereferences in the loop.
      if(checkBox.isSelected()) {
        // select the first preset whose border, mask and edge match the current look
        for(int a=0;a<looks.size();a++) {
          Look iterator = (Look)this.looks.get(a);
          if(look.getBorder().equals(iterator.getBorder()) &&
              look.getMask().equals(iterator.getMask()) &&
              look.getEdge().equals(iterator.getEdge())) {
            this.list.setSelectedIndex(a);
            break;
          }
        }
      }
    } finally {
      adjusting--;
    }
  }
  public void updateEditorLocale(Locale locale)
  {
    super.updateEditorLocale(locale);
    // The list tooltip is placed on the scroll pane, using the default strings, after the
    // inherited locale update.
    scrollPane.setToolTipText(Strings.getDefaultStrings().get("WebBlender.lookEditor.lookListTip"));
  }
}
