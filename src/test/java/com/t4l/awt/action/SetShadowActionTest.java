/*
 * Checks that undoing a shadow switch on one picture leaves the document-wide shadow values alone.
 * The editor and page are built and changed inside a single invokeAndWait on the event thread. Any
 * failure there, assertion errors included, is caught and stored, then rethrown on the test thread
 * so JUnit reports it.
 */
package com.t4l.awt.action;

import static org.junit.Assert.assertEquals;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImageTest;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class SetShadowActionTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		VisualImageTest.startFrames();
	}

	/** Turning one shadow off and undoing it leaves the page's shared shadow settings as they were. */
	@Test
	public void undoingAShadowSwitchKeepsThePageWideShadow() throws Throwable {
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					VisualCanvas page = VisualImageTest.pageWithPicture(0xff0000, 0x0000ff);
					SimpleDocumentEditor editor = new SimpleDocumentEditor();
					editor.setRepaintable(new VisualCanvasPanel(editor, page).getRepaintable());
					DocumentNode[] picture = new DocumentNode[] { page.getChildAt(0) };
					// This action turns the shadow on with angle pi/2 and offset 10; the angle
					// reads back from the document as 90, so it is stored in degrees.
					new SetShadowAction(editor, picture, true, true, .5f, .5f, Color.black, (float) (Math.PI / 2), 10, null).doAction();
					Document document = picture[0].getDocument();
					assertEquals(90, ((Number) document.getValue("shadow angle")).floatValue(), .01);

					// This shorter form only switches the shadow off; its undo must not rewrite
					// the shared angle or offset.
					SetShadowAction off = new SetShadowAction(editor, picture, false, null);
					off.doAction();
					off.undoAction();
					assertEquals(90, ((Number) document.getValue("shadow angle")).floatValue(), .01);
					assertEquals(10, ((Number) document.getValue("shadow offset")).floatValue(), .01);
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) throw failure[0];
	}
}
