/*
 * Edits a VisualMember's name in place with one shared text field. getTableCellEditorComponent
 * loads the member's name and row colors into the field and remembers the member in m.
 * fireEditingStopped runs when the field loses focus or the table stops editing; it performs a
 * SetNameAction through the frame's action manager and then ends editing as a cancel. Any change
 * reported by the document manager cancels the current edit without renaming.
 */
package com.t4l.plaf.table;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor for renaming a visual member.
 */
public class NameCellEditor extends AbstractCellEditor implements
    TableCellEditor
{
  JTextField field;

  ApplicationFrame f;

  /**
   * The member last passed to getTableCellEditorComponent, which fireEditingStopped reads.
   */
  VisualMember m;
  protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
  public static final Color MID_BLUE = new Color(152, 184, 254);


  public NameCellEditor(final ApplicationFrame f)
  {
    super();
    this.f = f;
    field = new LocalizedTextField();
    field.setBorder(new EmptyBorder(0,0,0,0));
    field.setOpaque(true);

    f.getDocumentManager().addChangeListener(
        new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
          {
            // AbstractCellEditor's cancelCellEditing notifies listeners without going through the
            // overridden fireEditingStopped, so no rename happens here.
            cancelCellEditing();
          }
        });
    
    field.addFocusListener(new FocusListener(){

      public void focusGained(FocusEvent e)
      {

      }


      // Losing focus commits the text, so clicking elsewhere applies the rename.
      public void focusLost(FocusEvent e)
      {
        NameCellEditor.this.fireEditingStopped();
      }});
  }

  /**
   * Mouse events start editing only on a double click; other events always
   * do.
   */
  public boolean isCellEditable(EventObject evt)
  {
    if (evt instanceof MouseEvent)
    {
      return ((MouseEvent) evt).getClickCount() >= 2;
    }

    return true;
  }

  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int rowIndex, int vColIndex)
  {
    m = (VisualMember) value;
    field.setText(((VisualMember)value).getName());
    // Colors follow the member's own selection state, matching the renderers in the other columns.
    isSelected = m.isSelected() || m.isParentOfSelected();
    if (isSelected){
      field.setBackground(MID_BLUE);
      field.setForeground(Color.WHITE);
    }
    else
    {
      if (m.getValue("indicated")==null)
      {
        field.setBackground(Color.WHITE);
      }else
      {
        // use the component's indicator color
        field.setBackground(((Color)m.getValue("indicated")));
      }
      field.setForeground(Color.BLACK);
    }
    return field;
  }

  protected void fireEditingStopped()
  {
    String s = (String)getCellEditorValue();
    // The rename runs only if a member was edited, its ID still resolves in the canvas's document,
    // and the text differs; for example, unchanged text performs no action.
    if (m!=null&&f.getCanvas().getDocument().getObjectID(m.getID())!=null&&(!m.getName().equals(s)))
    {
      try
      {
        SetNameAction action = new SetNameAction(f.getDocumentEditor(),
            new DocumentNode[] { m }, s, null);
        f.getActionManager().perform(action);
      }
      catch (Exception e)
      {
        // A failing action is printed, and editing still ends below.
        e.printStackTrace();
      }
    }
    // Ending with a cancel means JTable does not write the value back through setValueAt; the name
    // changes only through the action above.
    super.cancelCellEditing();
  }

  public Object getCellEditorValue()
  {
    return field.getText();
  }

}
