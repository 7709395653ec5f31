/*
 * Drives a text box through mouse presses on the canvas panel's content component and key presses
 * sent straight to its key listeners, then reads the box's text and per-character attributes.
 * openSelected builds a page through WBTextCutUndoTest, keeps its box in the static field, and
 * selects it inside WBPageCopyTest.edit. Each test then runs its input in further edit blocks and
 * checks the result only after the last block returns. Mouse input goes through dispatchEvent,
 * while key input calls keyPressed on each listener directly, so only KEY_PRESSED events arise,
 * with no KEY_TYPED or KEY_RELEASED.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;

import com.t4l.editor.FontEditor;
import com.t4l.text.BasicElement;
import com.t4l.text.HasText;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanelTest;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.text.AttributeSet;

import org.junit.Test;

/**
 * In a box "aaa bbb" whose "aaa" the inspector made bold 36 pt, a click after the plain "bbb" and a
 * typed "c" give a plain "c" at bbb's size; a "d" typed right after "aaa", and an "e" at the
 * paragraph's start, are bold 36 pt.
 */
public class WBTypedTextStyleTest {
	/**
	 * Box of the page opened by openSelected, read by the tests after their edit blocks; the
	 * strikethrough test uses a local of the same name instead.
	 */
	static VisualTextBox box;

	/**
	 * Sends a button-1 press and then a release at the same point, truncating the coordinates to
	 * whole pixels. The same click count goes into both events, so passing 2 makes the pair read
	 * as the second click of a double click.
	 */
	static void press(Component c, Point2D p, int clicks) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(), (int) p.getY(), clicks, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, (int) p.getX(), (int) p.getY(), clicks, false, MouseEvent.BUTTON1));
	}

	/** Opens a page holding a text box with the given text, shown and selected. */
	static WebBlenderFrame openSelected(String text) throws Exception {
		// The box is read from WBTextCutUndoTest only after this call, because that call is what
		// sets it.
		final WebBlenderFrame frame = WBTextCutUndoTest.openPageWithText(text);
		box = WBTextCutUndoTest.box;
		WBPageCopyTest.edit(new Runnable() {
			public void run() {
				frame.setVisible(true);
				// Selects the first child of WBPageCopyTest.first(), the node that holds the text.
				frame.getSelectionModel().setSingleSelection(WBPageCopyTest.first().getChildAt(0));
			}
		});
		return frame;
	}

	@Test
	public void typedTextTakesTheStyleOfTheCharacterBeforeTheCaret() throws Exception {
		final WebBlenderFrame frame = openSelected("aaa bbb");
		final VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		WBPageCopyTest.edit(new Runnable() {
			public void run() {
				// Canvas coordinates are turned into content-panel pixels by transformToScreen
				// before pressing.
				press(vcp.getContentPanel(), vcp.transformToScreen(new Point2D.Double(60, 60)), 2);
				// Characters 0 to 3, the "aaa" the inspector styles next.
				box.setSelection(0, 3);
				// The document manager keeps font editors in a Vector under FONT_EDITOR_KEY, and
				// the first one is used; the cast fails if the key maps to anything else.
				FontEditor inspector = (FontEditor) ((Vector) frame.getDocumentManager().get(FontEditor.FONT_EDITOR_KEY, null)).get(0);
				inspector.setFontBold(new HasText[] { box }, true);
				inspector.setFontSize(new HasText[] { box }, 36, null);
			}
		});
		WBPageCopyTest.edit(new Runnable() {
			public void run() {
				Component content = vcp.getContentPanel();
				// Per the class comment, this point lies after the plain "bbb", so the caret ends
				// at index 7 of "aaa bbb".
				press(content, vcp.transformToScreen(new Point2D.Double(440, 70)), 1);
				VisualCanvasPanelTest.type(content, "c");
				// After "c" the text is "aaa bbbc" with the caret at 8; five left moves bring it
				// to 3, right after "aaa".
				for (int i = 0; i < 5; i++)
					pressKey(content, KeyEvent.VK_LEFT);
				VisualCanvasPanelTest.type(content, "d");
				// Home puts the caret at index 0, so "e" lands before the bold run.
				pressKey(content, KeyEvent.VK_HOME);
				VisualCanvasPanelTest.type(content, "e");
			}
		});
		// Trace: "aaa bbb" + "c" at 7 gives "aaa bbbc"; "d" at 3 gives "aaad bbbc"; "e" at 0 gives
		// "eaaad bbbc".
		assertEquals("eaaad bbbc", box.getText());
		// Index 9 is the typed "c", and index 8 is the plain "b" just before it, whose size it
		// must share.
		AttributeSet c = box.getTextBox().getAttributes(9);
		assertEquals(Boolean.FALSE, c.getAttribute(BasicElement.Bold));
		assertEquals(box.getTextBox().getAttributes(8).getAttribute(BasicElement.FontSize), c.getAttribute(BasicElement.FontSize));
		// Index 0 is "e" and index 4 is "d", both typed next to bold 36 pt text.
		for (int i : new int[] { 0, 4 }) {
			assertEquals(Boolean.TRUE, box.getTextBox().getAttributes(i).getAttribute(BasicElement.Bold));
			// A delta of 0 demands exactly 36.
			assertEquals(36f, ((Number) box.getTextBox().getAttributes(i).getAttribute(BasicElement.FontSize)).floatValue(), 0);
		}
	}

	@Test
	public void strikethroughFromTheInspectorStrikesTheSelectionThrough() throws Exception {
		// Opens the page without openSelected, so the static box is not touched here.
		final WebBlenderFrame frame = WBTextCutUndoTest.openPageWithText("aaa bbb");
		final VisualTextBox box = WBTextCutUndoTest.box;
		WBPageCopyTest.edit(new Runnable() {
			public void run() {
				frame.setVisible(true);
				frame.getSelectionModel().setSingleSelection(WBPageCopyTest.first().getChildAt(0));
				box.setSelection(0, 3);
				FontEditor inspector = (FontEditor) ((Vector) frame.getDocumentManager().get(FontEditor.FONT_EDITOR_KEY, null)).get(0);
				inspector.setFontStrikeThrough(new HasText[] { box }, true);
			}
		});
		// Index 1 lies inside the struck "aaa".
		AttributeSet a = box.getTextBox().getAttributes(1);
		assertEquals(Boolean.TRUE, a.getAttribute(BasicElement.StrikeThrough));
		// Turning strikethrough on must leave superscript off.
		assertEquals(Boolean.FALSE, a.getAttribute(BasicElement.Superscript));
	}

	@Test
	public void shiftWithAnArrowExtendsTheSelectionThatTypingReplaces() throws Exception {
		final WebBlenderFrame frame = openSelected("aaa bbb");
		final VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		WBPageCopyTest.edit(new Runnable() {
			public void run() {
				Component content = vcp.getContentPanel();
				// The double press followed by a single press puts the caret after "bbb", at index
				// 7.
				press(content, vcp.transformToScreen(new Point2D.Double(60, 60)), 2);
				press(content, vcp.transformToScreen(new Point2D.Double(440, 70)), 1);
				// Three shift-left presses from index 7 select 4 to 7, "bbb", which the typed "c"
				// then replaces, giving "aaa c".
				for (int i = 0; i < 3; i++)
					pressKey(content, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
				VisualCanvasPanelTest.type(content, "c");
			}
		});
		assertEquals("aaa c", box.getText());
	}

	/**
	 * Shorthand for a key press with no modifiers.
	 */
	static void pressKey(Component content, int code) {
		pressKey(content, code, 0);
	}

	static void pressKey(Component content, int code, int modifiers) {
		// The event is built with time 0 and CHAR_UNDEFINED and given to each listener in turn, so
		// neither focus nor the event queue is involved.
		KeyListener[] l = content.getKeyListeners();
		for (int k = 0; k < l.length; k++)
			l[k].keyPressed(new KeyEvent(content, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}
}
