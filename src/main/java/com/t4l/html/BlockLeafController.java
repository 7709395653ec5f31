package com.t4l.html;

import com.t4l.swing.html.ScaledHTMLPane;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Feeds the input events of a canvas to an HTML pane that is painted on the canvas but not shown
 * in a window of its own. The events are re-addressed to the pane, with coordinates the caller
 * has already made local to it.
 */
public class BlockLeafController {
    ScaledHTMLPane pane;

    public BlockLeafController(ScaledHTMLPane pane) {
        this.pane = pane;
    }

    public ScaledHTMLPane getHTMLPane() {
        return pane;
    }

    public void dispatchEvent(KeyEvent e) {
        pane.dispatchEvent(new KeyEvent(pane, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation()));
    }

    public void dispatchEvent(MouseEvent e) {
        pane.dispatchEvent(new MouseEvent(pane, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
    }
}
