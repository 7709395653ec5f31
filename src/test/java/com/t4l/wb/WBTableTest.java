package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.editor.WBTableRowColumnEditor;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A table with typed cells keeps them through paste, undo and redo, and through delete and undo.
 */
public class WBTableTest {
	static WebBlenderFrame frame;

	static void press(final AbstractAction item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item.actionPerformed(new ActionEvent(item, 0, null));
			}
		});
		while (frame.actionManager.getPendingActionCount() > 0) Thread.sleep(20);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Opens the page in a new window with the given node selected. */
	static void open(final VisualCanvas page, final DocumentNode selected) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				pages.add(page);
				frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
				frame.pack();
				frame.getSelectionModel().setSelection(new DocumentNode[] { selected });
			}
		});
	}

	/** The text of the cells of each table of the page. */
	static String tables(VisualCanvas page) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < page.getChildCount(); i++) {
			DocumentNode t = page.getChildAt(i);
			for (int j = 0; t instanceof VisualTable && j < t.getChildCount(); j++)
				s.append(((VisualTextBox) t.getChildAt(j).getChildAt(0)).getText()).append(j + 1 < t.getChildCount() ? "," : ";");
		}
		return s.toString();
	}

	@Test
	public void aTableKeepsItsCellsThroughPasteUndoRedoAndDeleteUndo() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		final VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
		final VisualTable table = new VisualTable(2, 3);
		((VisualTextBox) table.getChildAt(0).getChildAt(0)).setText("Alpha");
		((VisualTextBox) table.getChildAt(5).getChildAt(0)).setText("Zeta");
		page.add(table, false);
		open(page, table);
		String one = tables(page);
		assertTrue(one.startsWith("Alpha,") && one.endsWith(",Zeta;"));
		press(frame.actions.copy);
		press(frame.actions.paste);
		press(frame.actions.undo);
		assertEquals(one, tables(page));
		press(frame.actions.redo);
		assertEquals(one + one, tables(page));
		press(frame.actions.selectAll);
		press(frame.actions.delete);
		assertEquals("", tables(page));
		press(frame.actions.undo);
		assertEquals(one + one, tables(page));
	}

	@Test
	public void aTableOfOneRowInsideATableOffersNoRowRemoval() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		final VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
		final VisualTable outer = new VisualTable(3, 3);
		final VisualTable inner = new VisualTable(1, 2);
		outer.add(inner, 1, 1);
		page.add(outer, false);
		open(page, inner.getChildAt(0));
		final JMenu menu = new JMenu();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getInspector().getEditorInspectorSheet().getEditors(WBTableRowColumnEditor.class)[0].updateObjectMenu(menu);
			}
		});
		JMenuItem removeRow = null;
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && Strings.Get("tableRemoveRow").equals(menu.getItem(i).getText()))
				removeRow = menu.getItem(i);
		assertTrue(removeRow != null);
		assertFalse(removeRow.isEnabled());
	}
}
