package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Color;
import java.awt.Paint;
import java.util.Locale;

/**
 * Editor for table cell fills. This is just based on the BasicFillableEditor,
 * but when a fill is set on a table, it goes through the cells and clears
 * their own backgrounds, so the table fill overrides all of the cell colors.
 */
public class WBTableCellFillableEditor extends BasicFillableEditor implements Localizable
{
	public WBTableCellFillableEditor(ApplicationFrame frame)
	{
		super(frame, false);
	}
	public void updateEditorLocale(Locale locale) {
		// Changes the locale of the shared default strings, not just this editor's.
		Strings.getDefaultStrings().setLocale(locale);
		updateComponents();
	}
	/**
	 * Cell backgrounds are cleared after the table fill is set so the table fill shows through
	 * every cell.
	 */
	public void setFill(Paint paint, Object eventKey) {
		super.setFill(paint, eventKey);
		removeTableCellColors();
	}
	public boolean setFillActive(boolean filled)
	{
		boolean result = super.setFillActive(filled);
		removeTableCellColors();
		return result;
	}
	protected void removeTableCellColors()
	{
		// Captured up front and restored by the clearing action.
		DocumentNode[] selection = getSelectionModel().getSelection();
		Object[] fillables = getFillables();
		for(int i = 0; i < fillables.length; i++)
		{
			if(fillables[i] instanceof VisualTable)
			{
				// Only clear the cell backgrounds if at least one cell has one
				VisualTable table = (VisualTable) fillables[i];
				Object[] children = table.getChildArray();
				boolean hit = false;
				for(int j = 0; j < children.length; j++)
				{
					if( ((DocumentNode)children[j]).getValue("cell background") != null)
					{
						hit = true;
						// Ends the scan at the first cell that has a background.
						j = children.length;
					}
				}
				// No action is performed for a table whose cells have no background.
				if(!hit)
					continue;
				try
				{
					SetValueAction action = new SetValueAction(getDocumentEditor(), table.getChildArray(), "cell background", (Color)null, null);
					action.setSelectionAfterAction(selection);
					action.setTransparent(true);
					getDocumentEditor().getActionManager().perform(action);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	public boolean acceptsObject(DocumentNode obj)
	{
		// Only tables are accepted, and then only if the base editor accepts them too.
		if(obj instanceof VisualTable)
			return super.acceptsObject(obj);
		return false;
	}
	/**
	 * Each node inside a VisualNetcast is swapped in place for its nearest such ancestor; others
	 * stay as they are.
	 */
	public DocumentNode[] getFillableSelection()
	{
		DocumentNode[] nodes = super.getFillableSelection();
		for(int i = 0; i < nodes.length; i++)
		{
			DocumentNode node = nodes[i];
			while(node != null && ! (node instanceof VisualNetcast))
				node = node.getParent();
			if(node instanceof VisualNetcast)
				nodes[i] = node;
		}
		return nodes;
	}
	public boolean showFileFills()
	{
		return false;
	}
}
