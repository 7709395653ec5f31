package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obberex.swing.io.FileLocation;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.text.BasicElement;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A page of one text box, cut in the page list and given back by Undo twice, exports its text once
 * and shows no spelling marks (spell checking is off in the box, as while a file is read).
 */
public class WBTextCutUndoTest {
	static VisualTextBox box;

	/** A Share window with one page holding a text box of the text, spell checking off in it. */
	static WebBlenderFrame openPageWithText(final String text) throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
				box = new VisualTextBox(text, false);
				box.getTextBox().setSpellCheckEnabled(false);
				VisualScrollPane pane = VisualScrollPane.create(box, false, false, null);
				pane.setBounds(new Rectangle2D.Double(50, 50, 400, 100));
				page.add(pane, false);
				pages.add(page);
				WBPageCopyTest.frame = new WebBlenderFrame();
				WBPageCopyTest.frame.loadDocument(pages, null);
				WBPageCopyTest.frame.pack();
			}
		});
		return WBPageCopyTest.frame;
	}

	@Test
	public void cutAndUndoOfAPageKeepItsTextOnceInTheSite() throws Exception {
		WebBlenderFrame frame = openPageWithText("Second page words");
		for (int i = 0; i < 2; i++) {
			WBPageCopyTest.onPage(WBPageCopyTest.first(), new AbstractAction[] { frame.actions.cut });
			WBPageCopyTest.press(frame.actions.undo);
		}
		File dir = WebBlenderFrameTest.folder("wbcutundo");
		new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(dir))).write(frame.doc.getBackgroundPage(),
				frame.doc.getForegroundPage(), frame.getPublishingCanvases(), null);
		String text = WebBlenderFrameTest.text(WebBlenderFrameTest.read(new FileInputStream(new File(dir, "index.html"))));
		assertEquals(text, 1, text.split("Second page words", -1).length - 1);
		VisualTextBox box = (VisualTextBox) WBPageCopyTest.first().getChildAt(0).getChildAt(0);
		assertNull(box.getAttributedString().getIterator().getAttribute(BasicElement.Misspelling));
	}
}
