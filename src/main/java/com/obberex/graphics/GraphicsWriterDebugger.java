package com.obberex.graphics;

import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;

/**
 * A debugging aid: a hot key that records one painting of a window with a GraphicsWriter and
 * prints the instructions it took.
 */
public class GraphicsWriterDebugger {

	/** While the frame is focused, the key prints the instructions that painting the frame takes. */
	public static void installDebugHotkey(final Frame frame, final int keyCode) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != keyCode) return false;
				Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
				if (w != frame) return false;
				GraphicsWriter writer = new GraphicsWriter(true);
				writer.setClip(0, 0, frame.getWidth(), frame.getHeight());
				frame.paint(writer);
				GraphicInstruction[] instructions = writer.getInstructions(true);
				System.out.println("Painting " + frame.getTitle() + " took " + instructions.length + " instructions:");
				for (int i = 0; i < instructions.length; i++) {
					System.out.println("\t" + instructions[i]);
				}
				return true;
			}
		});
	}
}
