/*
 * Offers merge, split-horizontal and split-vertical commands for table cells, in both the object
 * menu and the contextual popup menu. A selection listener added in the constructor runs on every
 * selection change and recomputes which commands apply. It looks for exactly one unlocked table,
 * checks that the selected grid entries of that table fill a complete rectangle, and sets canMerge
 * and the split flags. The menu builders read those flags to decide which items to add. Each item
 * reaches merge, splitHorizontal or splitVertical through one shared listener, and these hand a
 * MergeCellsAction or SplitCellsAction to the document editor's action manager.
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

public class WBTableMergeEditor extends Editor
{
    /**
     * Object-menu items. Their texts stay empty until updateEditorLocale fills them from the
     * string table.
     */
    JMenuItem mergeItem = new JMenuItem("");
    JMenuItem splitHorizontalItem = new JMenuItem("");
    JMenuItem splitVerticalItem = new JMenuItem("");
    /**
     * Separate popup-menu items exist because a Swing component has only one parent, so adding one
     * item to both menus would move it from one menu to the other.
     */
    JMenuItem mergeContextualItem = new JMenuItem("");
    JMenuItem splitHorizontalContextualItem = new JMenuItem("");
    JMenuItem splitVerticalContextualItem = new JMenuItem("");
    
    /**
     * One listener serves all six items. It compares the event source by identity and maps each
     * object-menu item and its popup twin to the same command.
     */
    ActionListener menuListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            
            getSelectedTable();
            if (src == mergeItem || src == mergeContextualItem)
            {
                merge();
            }
            else if (src == splitHorizontalItem || src == splitHorizontalContextualItem)
            {
                splitHorizontal();
            }
            else if (src == splitVerticalItem || src == splitVerticalContextualItem)
            {
                splitVertical();
            }
            
        }
    };

    /**
     * Builds a MergeCellsAction for the table chosen by getSelectedTable and runs it through the
     * document editor's action manager. A LockedException is swallowed, so a locked document makes
     * the command do nothing.
     */
    public void merge() 
    {
       try 
       {
           DocumentEditor docEditor = getDocumentEditor();
           
           MergeCellsAction action = new MergeCellsAction(docEditor, getSelectedTable());
           docEditor.getActionManager().perform(action);
       } catch (LockedException e1)
       {
       }
    }
    
    /**
     * Follows the same flow as merge but uses SplitCellsAction, where true selects the horizontal
     * split.
     */
    public void splitHorizontal()
    {
        try 
        {
            DocumentEditor docEditor = getDocumentEditor();
            
            SplitCellsAction action = new SplitCellsAction(docEditor, getSelectedTable(), true);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e1)
        {
        }
    }
    
    /**
     * Passing false to SplitCellsAction selects the vertical split.
     */
    public void splitVertical() 
    {
       try 
       {
           DocumentEditor docEditor = getDocumentEditor();
           
           SplitCellsAction action = new SplitCellsAction(docEditor, getSelectedTable(), false);
           docEditor.getActionManager().perform(action);
       } catch (LockedException e1)
       {
       }
    }
    
    /**
     * Prefers the single unlocked table found by the last selection change, then the nearest
     * table at or above the leading selection. Otherwise it takes the first table in the
     * selection, and returns null if there is none.
     */
    public VisualTable getSelectedTable() 
    {
        // Only the selection listener sets commandTable, and only when exactly one unlocked table
        // is selected; in every other case it is null and the fallbacks below run.
        if (commandTable != null)
        {
            return commandTable;
        }
        // Climbing the parent chain lets a selected cell, or content inside a cell, resolve to its
        // enclosing table.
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
     * The selection listener writes these fields and updateObjectMenu and updateContextualMenu
     * read them, so they are only as fresh as the last selection event.
     */
    boolean oneTableIsSelected = false;
    boolean canMerge = false;
    boolean canSplitVertical = false;
    boolean canSplitHorizontal = false;
    /**
     * The single unlocked table found by the last selection change, or null when there is none or
     * when there are several.
     */
    VisualTable commandTable = null;
    
    /**
     * Row and column counts of that single table, recorded by the listener.
     */
    int rowCount;
    int columnCount;
    
    public WBTableMergeEditor(ApplicationFrame frame) 
    {
        super(frame);
        
        // All four flags are reset before the scan, so any selection that does not qualify leaves
        // every command hidden.
        this.getSelectionModel().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                Object obj[] = getSelectionModel().getSelection();
                
                VisualTable table = null;
                oneTableIsSelected = false;
                canMerge = false;
                canSplitVertical = false;
                canSplitHorizontal = false;
                // Locked tables are skipped. A second unlocked table clears table and ends the
                // loop by setting i to obj.length; for example, two unlocked tables in one
                // selection produce no commands.
                for (int i = 0; i < obj.length; i++)
                {
                    if (obj[i] instanceof VisualTable)
                    {
                        if (((VisualTable)obj[i]).isLocked()) 
                        {
                            continue;
                        }
                        
                        if (table == null) 
                        {
                            table = (VisualTable) obj[i];
                            oneTableIsSelected = true;
                            rowCount = ((VisualTable)obj[i]).getRows();
                            columnCount = ((VisualTable)obj[i]).getCols();
                        }
                        else
                        {
                            table = null;
                            oneTableIsSelected = false;
                            i = obj.length;
                        }
                    }
                }
                
                commandTable = table;
                // No single table was found, so every flag stays false.
                if (table == null) return;
                
                // m is the table's grid, indexed [y][x]. The checks below compare entries by
                // identity, so a member that appears in several slots counts as one cell spanning
                // those slots.
                VisualMember m[][] = table.getChildLocations();
                int minY = -1;
                int maxY = -1;
                int minX = -1;
                int maxX = -1;
                
                // Computes the bounding box of the grid slots held by selected nodes. Nodes
                // outside the table are set to null in obj so the coverage test ignores them, and
                // only a node that is itself a grid entry widens the box.
                for (int i = 0; i < obj.length; i++)
                {
                    DocumentNode node = (DocumentNode) obj[i];
                    
                    if (node.isDescendantOf(table) == false)
                    {
                        obj[i] = null;
                    }
                    else
                    {
                        for (int y = 0; y < m.length; y++)
                        {
                            for (int x = 0; x < m[y].length; x++)
                            {
                                if (m[y][x] == node)
                                {
                                    // The value -1 means nothing has been found yet, so the first
                                    // hit seeds all four bounds.
                                    if (minY == -1)
                                    {
                                        minY = maxY = y;
                                        minX = maxX = x;
                                    }
                                    if (y < minY) minY = y;
                                    if (y > maxY) maxY = y;
                                    if (x < minX) minX = x;
                                    if (x > maxX) maxX = x;
                                }
                            }
                        }
                    }
                }
                
                // Every slot inside the box must hold a selected member. For example, selecting
                // (0,0) and (1,1) gives a box of rows 0-1 and columns 0-1; slot (0,1) is
                // unselected, so failed is set and x and y are pushed past their limits to leave
                // both loops.
                boolean failed = false;
                if (minY > -1)
                {
                    for (int y = minY; y <= maxY; y++)
                    {
                        for (int x = minX; x <= maxX; x++)
                        {
                            boolean hit = false;
                            for (int i = 0; i < obj.length; i++)
                            {
                                if (m[y][x] == obj[i])
                                {
                                    hit = true;
                                }
                            }
                            if (hit == false)
                            {
                                x = maxX + 1;
                                y = maxY + 1;
                                failed = true;
                            }
                        }
                    }
                }
                else
                {
                    // None of the table's grid entries is selected, for instance when only the
                    // table itself is selected.
                    failed = true;
                }
                
                boolean rectIsSelected = !failed;
                
                if (rectIsSelected) 
                {
                    // The box holds at least two different members, so merge is offered. A
                    // difference resets common, and the next slot seeds it again, so split is
                    // considered only when canMerge stays false, meaning every slot holds the same
                    // member.
                    VisualMember common = null;
                    canMerge = false;
                    
                    for (int y = minY; y <= maxY; y++)
                    {
                        for (int x = minX; x <= maxX; x++)
                        {
                            if (common == null) 
                            {
                                common = m[y][x];
                            }
                            else if (common != m[y][x])
                            {
                                canMerge = true;
                                common = null;
                            }
                        }
                    }
                    
                    // One member fills the whole box, and it can be split along each axis where it
                    // spans more than one slot. For example, a cell covering row 0 and columns 1-2
                    // gives canSplitHorizontal true and canSplitVertical false, while a one-slot
                    // cell gives neither.
                    if (canMerge == false && common != null)
                    {
                        canSplitHorizontal = minX != maxX;
                        canSplitVertical = minY != maxY;
                    }
                }
            }
        });
        
        mergeItem.addActionListener(menuListener);
        splitHorizontalItem.addActionListener(menuListener);
        splitVerticalItem.addActionListener(menuListener);
        mergeContextualItem.addActionListener(menuListener);
        splitHorizontalContextualItem.addActionListener(menuListener);
        splitVerticalContextualItem.addActionListener(menuListener);
    }

    public boolean acceptsSelection() 
    {
        return acceptsAllInSelection(false);
    }

    /**
     * A table, or any node with a table ancestor, is accepted, so the editor applies to cells and
     * their contents as well as to whole tables.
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
     * Refreshes the item texts for the default locale first. It then adds only the commands the
     * last selection change allowed, with a separator in front when the menu already has items.
     */
    public void updateObjectMenu(JMenu objectMenu) 
    {
        updateEditorLocale(Locale.getDefault());
        if (oneTableIsSelected && (canMerge || canSplitHorizontal || canSplitVertical))
        {
            if (objectMenu.getItemCount() > 0) 
            {
                objectMenu.addSeparator();
            }
            if (canMerge) { objectMenu.add(mergeItem); }
            if (canSplitHorizontal) { objectMenu.add(splitHorizontalItem); }
            if (canSplitVertical) { objectMenu.add(splitVerticalItem); }
        } 
        
    }

    /**
     * Sets the shared string table's locale, then reloads the text of every item; each popup item
     * uses the same key as its object-menu twin.
     */
    public void updateEditorLocale(Locale locale) 
    {
        super.updateEditorLocale(locale);
        Strings.getDefaultStrings().setLocale(locale);
        
        mergeItem.setText(Strings.Get("tableMerge"));                   
        splitHorizontalItem.setText(Strings.Get("tableSplitH"));             
        splitVerticalItem.setText(Strings.Get("tableSplitV"));
        mergeContextualItem.setText(Strings.Get("tableMerge"));                   
        splitHorizontalContextualItem.setText(Strings.Get("tableSplitH"));       
        splitVerticalContextualItem.setText(Strings.Get("tableSplitV"));
    }

    /**
     * Does the same job as updateObjectMenu but with the popup items. The clicked object and point
     * are not read, and the texts come from the last updateEditorLocale call.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) 
    {
        boolean added = false;
        if (oneTableIsSelected)
        {
            if (canMerge || canSplitHorizontal || canSplitVertical)
            {
                if (menu.getComponentCount() > 0) 
                {
                    menu.addSeparator();
                }
                added = true;
                if (canMerge) {menu.add(mergeContextualItem); }
                if (canSplitHorizontal){ menu.add(splitHorizontalContextualItem); }
                if (canSplitVertical) { menu.add(splitVerticalContextualItem); }
            }
            
        }
    }
}
