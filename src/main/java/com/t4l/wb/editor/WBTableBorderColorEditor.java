/*
 * A stroke editor that accepts only tables, built on BasicStrokeEditor with false for all three
 * constructor flags and giving table-border keys for its label and checkbox tooltip.
 */
package com.t4l.wb.editor;

import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;
import com.t4l.wb.WebBlenderFrame;

public class WBTableBorderColorEditor extends BasicStrokeEditor
{
	public WBTableBorderColorEditor(WebBlenderFrame wbf)
	{
		super(wbf, false, false, false);
	}

	public boolean acceptsObject(DocumentNode node)
	{
		return node instanceof VisualTable;
	}

	protected String getStrokeLabelKey()
	{
		return "tableBorderLabel";
	}

	public String getCheckboxToolTipKey()
	{
		return "tableBorderButtonToolTip";
	}
}
