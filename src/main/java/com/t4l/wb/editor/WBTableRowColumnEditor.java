/*
 * Offers commands to insert or remove a table row or column, in both the object menu and the
 * contextual popup menu. A selection listener added in the constructor records two things, along
 * with that table's row and column counts: whether an unlocked table is selected, which shows the
 * insert items, and whether a leaf inside an unlocked table is selected, which shows the remove
 * items. When an item fires, the shared listener finds the table and picks an index from where the
 * selected cells sit in the table's grid. It then passes the matching insert or remove action to
 * the document editor's action manager. Remove items are disabled when only one row or column is
 * left.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBTableRowColumnEditor extends Editor
{
    JMenuItem insertRowItem = new JMenuItem("");
    JMenuItem insertColumnItem = new JMenuItem("");
    JMenuItem removeRowItem = new JMenuItem("");
    JMenuItem removeColumnItem = new JMenuItem("");
    JMenuItem insertRowContextItem = new JMenuItem("");
    JMenuItem insertColumnContextItem = new JMenuItem("");
    JMenuItem removeRowContextItem = new JMenuItem("");
    JMenuItem removeColumnContextItem = new JMenuItem("");
    
    /**
     * One listener maps each object-menu item and its popup twin to the same command by comparing
     * the event source.
     */
    ActionListener menuListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            
            VisualTable table = getSelectedTable();
            if (src == insertRowItem || src == insertRowContextItem)
            {
                // Inserting uses the largest index among the selected cells. With no selected cell
                // it uses the last index, so a 4-row table gives 3.
                int i = getSelectedRow(table, true);
                if (i == -1) i = table.getRows()-1;
                insertRow(table, i);
            }
            else if (src == insertColumnItem || src == insertColumnContextItem)
            {
                int i = getSelectedColumn(table, true);
                if (i == -1) i = table.getCols()-1;
                insertColumn(table, i);
            }
            else if (src == removeRowItem || src == removeRowContextItem)
            {
                // Removing uses the smallest index. With no selected cell in the table there is
                // nothing to remove, and the listener throws.
                int i = getSelectedRow(table, false);
                if (i == -1) throw new RuntimeException();
                removeRow(table, i);
            }
            else if (src == removeColumnItem || src == removeColumnContextItem)
            {
                int i = getSelectedColumn(table, false);
                if (i == -1) throw new RuntimeException();
                removeColumn(table, i);
            }
            
        }
    };

    /**
     * Returns true only when a table is found and it is not locked; a null table gives false.
     */
    protected boolean isEnabled() 
    {
        VisualTable table = getSelectedTable();
        boolean enabled = false;
        if (table != null)
        {
            enabled = !table.isLocked();
        }
        return enabled;
    }
    
    /**
     * Finds the nearest table at or above the leading selection, otherwise the first table in the
     * selection, otherwise null.
     */
    public VisualTable getSelectedTable() 
    {
        for (DocumentNode node = getSelectionModel().getLeadingSelection(); node != null; node = node.getParent())
        {
            if (node instanceof VisualTable)
            {
                return (VisualTable) node;
            }
        }
        Object[] obj = getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualTable)
            {
                return (VisualTable) obj[i];
            }
        }
        return null;
    }
    
    /**
     * Goes through the leaf objects. For each leaf inside the table it climbs to the table's
     * direct child and finds that child in getChildLocations by identity. findMax keeps the
     * largest matching x, the second grid index; otherwise the smallest is kept. -1 means no
     * selected leaf lies in the table. For example, a spanning cell found at [2][1] and [2][2]
     * gives 2 with findMax and 1 without.
     */
    public int getSelectedRow(VisualTable table, boolean findMax) 
    {
        int selectedRow = -1;
        Object[] obj = getSelectionModel().getLeafObjects();
        VisualMember[][] cells = table.getChildLocations();
        for (int i = 0; i < obj.length; i++)
        {
            DocumentNode node = (DocumentNode) obj[i];
            if (node.isDescendantOf(table))
            {
                // Because the node descends from table, this climb stops at the direct child of
                // table, which is the level stored in the grid.
                while (node.getParent() != table) 
                {
                    node = node.getParent();
                }
                for (int y = 0; y < cells.length; y++)
                {
                    for (int x = 0; x < cells[y].length; x++)
                    {
                        if (cells[y][x] == node)
                        {
                            if (findMax)
                            {
                                if (x > selectedRow) 
                                {
                                    selectedRow = x;
                                }
                            }
                            else
                            {
                                if (selectedRow == -1 || x < selectedRow)
                                {
                                    selectedRow = x;
                                }
                            }
                        }
                    }
                }
            }
            
        }
        return selectedRow;
    }

    /**
     * Uses the same scan as getSelectedRow but keeps y, the first grid index, instead of x.
     */
    public int getSelectedColumn(VisualTable table, boolean findMax) 
    {
        int selectedColumn = -1;
        Object[] obj = getSelectionModel().getLeafObjects();
        VisualMember[][] cells = table.getChildLocations();
        for (int i = 0; i < obj.length; i++)
        {
            DocumentNode node = (DocumentNode) obj[i];
            if (node.isDescendantOf(table))
            {
                while (node.getParent() != table) 
                {
                    node = node.getParent();
                }
                for (int y = 0; y < cells.length; y++)
                {
                    for (int x = 0; x < cells[y].length; x++)
                    {
                        if (cells[y][x] == node)
                        {
                            if (findMax)
                            {
                                if (y > selectedColumn) 
                                {
                                    selectedColumn = y;
                                }
                            }
                            else
                            {
                                if (selectedColumn == -1 || y < selectedColumn)
                                {
                                    selectedColumn = y;
                                }
                            }
                        }
                    }
                }
            }
            
        }
        return selectedColumn;
    }
    
    /**
     * The selection listener writes these fields and the menu builders read them.
     */
    boolean tableIsSelected = false;
    boolean cellIsSelected = false;
    
    /**
     * Counts of the table last seen by the listener. They gate the remove items so at least one
     * row and one column always remain.
     */
    int rowCount;
    int columnCount;
    
    public WBTableRowColumnEditor(ApplicationFrame frame) 
    {
        super(frame);
        
        this.getSelectionModel().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Any unlocked table anywhere in the selection sets tableIsSelected. When there
                // are several, the counts of the last one in the array are kept.
                Object obj[] = getSelectionModel().getSelection();
                tableIsSelected = false;
                for (int i = 0; i < obj.length; i++)
                {
                    if (obj[i] instanceof VisualTable)
                    {
                        if (((VisualTable)obj[i]).isLocked()) 
                        {
                            continue;
                        }
                        tableIsSelected = true;
                        rowCount = ((VisualTable)obj[i]).getRows();
                        columnCount = ((VisualTable)obj[i]).getCols();
                    }
                }
                
                // A second pass over the leaf objects sets cellIsSelected and overwrites the
                // counts, so the table of the last qualifying leaf supplies the counts in place of
                // the table loop above.
                cellIsSelected = false;
                obj = getSelectionModel().getLeafObjects();
                for (int i = 0; i < obj.length; i++)
                {
                    DocumentNode node = (DocumentNode) obj[i];
                    while (node != null)
                    {
                        // node is advanced before the test, so the continue below still moves up.
                        // The loop ends when getParent() returns null or at the first unlocked table.
                        node = node.getParent();
                        if (node instanceof VisualTable)
                        {
                            if (((VisualTable)node).isLocked()) 
                            {
                                continue;
                            }
                            // The walk stops here, so with nested tables the counts come from the
                            // nearest unlocked ancestor.
                            cellIsSelected = true;
                            rowCount = ((VisualTable)node).getRows();
                            columnCount = ((VisualTable)node).getCols();
                            break;
                        }
                    }
                }
            }
        });
        // All eight items share menuListener, which tells them apart by their source.
        insertRowItem.addActionListener(menuListener);
        insertColumnItem.addActionListener(menuListener);
        removeRowItem.addActionListener(menuListener);
        removeColumnItem.addActionListener(menuListener);
        insertRowContextItem.addActionListener(menuListener);
        insertColumnContextItem.addActionListener(menuListener);
        removeRowContextItem.addActionListener(menuListener);
        removeColumnContextItem.addActionListener(menuListener);
    }

    /**
     * Each of the four action methods wraps one table action for the given index and runs it
     * through the action manager. A LockedException is printed and otherwise ignored.
     */
    public void removeRow(VisualTable table, int index) 
    {
       try 
       {
           DocumentEditor docEditor = getDocumentEditor();
           docEditor.getActionManager().perform(new RemoveRowAction(docEditor, table, index));
       } catch (LockedException e1)
       {
           e1.printStackTrace();
       }
    }
    
    public void removeColumn(VisualTable table, int index) 
    {
       try 
       {
          DocumentEditor docEditor = getDocumentEditor();
          docEditor.getActionManager().perform(new RemoveColumnAction(docEditor, table, index));
       } catch (LockedException e1)
       {
           e1.printStackTrace();
       }
    }
    
    public void insertRow(VisualTable table, int index) 
    {
       try 
       {
          DocumentEditor docEditor = getDocumentEditor();
          docEditor.getActionManager().perform(new InsertRowAction(docEditor, table, index));
       } catch (LockedException e1)
       {
           e1.printStackTrace();
       }
    }
    
    public void insertColumn(VisualTable table, int index)
    {
       try 
       {
          DocumentEditor docEditor = getDocumentEditor();
          docEditor.getActionManager().perform(new InsertColumnAction(docEditor, table, index));
       } catch (LockedException e1)
       {
           e1.printStackTrace();
       }
    }

    public boolean acceptsSelection() 
    {
        return acceptsAllInSelection(false);
    }

    /**
     * A table, or any node with a table ancestor, is accepted, so selecting content inside a cell
     * still brings up these commands.
     */
    public boolean acceptsObject(DocumentNode obj) 
    {
        DocumentNode node = obj;
        if (node instanceof VisualTable)
        {
            return true;
        }
        if (node.isDescendantOf(VisualTable.class))
        {
            return true;
        }
        return false;
    }

    public JComponent[][] getComponents() 
    {
        // The editor contributes no components: the result is one empty group.
        return new JComponent[][] { {} };
    }

    public void updateComponents() 
    {
    }

    /**
     * Reloads the texts, then adds the insert pair when a table is selected and the remove pair
     * when a cell is selected. added makes sure only one separator goes before this editor's
     * items. Remove items are disabled at a single row or column; for example, a 1x3 table
     * disables remove-row but keeps remove-column enabled.
     */
    public void updateObjectMenu(JMenu objectMenu) 
    {
        updateEditorLocale(Locale.getDefault());
        boolean enabled = isEnabled();
        boolean added = false;
        if (tableIsSelected)
        {
            if (objectMenu.getItemCount() > 0) 
            {
                objectMenu.addSeparator();
            }
            added = true;
            objectMenu.add(insertRowItem);
            objectMenu.add(insertColumnItem);
            insertRowItem.setEnabled(enabled);
            insertColumnItem.setEnabled(enabled);
        } 
        if (cellIsSelected)
        {
            if (added == false && objectMenu.getItemCount() > 0) 
            {
                objectMenu.addSeparator();
            }
            
            objectMenu.add(removeRowItem);
            objectMenu.add(removeColumnItem);
            removeRowItem.setEnabled(enabled && rowCount > 1);
            removeColumnItem.setEnabled(enabled && columnCount > 1);
        }
    }

    /**
     * Sets the shared string table's locale, then reloads every item's text; each popup item uses
     * the same key as its object-menu twin.
     */
    public void updateEditorLocale(Locale locale) 
    {
        super.updateEditorLocale(locale);
        Strings.getDefaultStrings().setLocale(locale);
        
        insertRowItem.setText(Strings.Get("tableInsertRow"));                   
        insertColumnItem.setText(Strings.Get("tableInsertColumn"));             
        removeRowItem.setText(Strings.Get("tableRemoveRow"));                   
        removeColumnItem.setText(Strings.Get("tableRemoveColumn"));             
        insertRowContextItem.setText(Strings.Get("tableInsertRow"));    
        insertColumnContextItem.setText(Strings.Get("tableInsertColumn"));
        removeRowContextItem.setText(Strings.Get("tableRemoveRow"));
        removeColumnContextItem.setText(Strings.Get("tableRemoveColumn"));
    }

    /**
     * Works like updateObjectMenu but with the popup items. It does not reload the texts itself,
     * so it relies on an earlier updateEditorLocale call.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) 
    {
        boolean enabled = isEnabled();
        boolean added = false;
        if (tableIsSelected)
        {
            if (menu.getComponentCount() > 0) 
            {
                menu.addSeparator();
            }
            added = true;
            menu.add(insertRowContextItem);
            menu.add(insertColumnContextItem);
            insertRowContextItem.setEnabled(enabled);
            insertColumnContextItem.setEnabled(enabled);
        }
        if (cellIsSelected)
        {   
            if (added == false && menu.getComponentCount() > 0) 
            {
                menu.addSeparator();
            }
            
            menu.add(removeRowContextItem);
            menu.add(removeColumnContextItem);
            removeRowContextItem.setEnabled(enabled && rowCount > 1);
            removeColumnContextItem.setEnabled(enabled && columnCount > 1);
       }
    }
	
}
