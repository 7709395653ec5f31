package com.t4l.swing.html;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.im.InputContext;

/**
 * Connects a ScaledHTMLPane that is painted somewhere else (scaled and moved) to the component
 * that shows it.
 */
public interface HTMLPaneController {
    /**
     * @return the transform from screen coordinates (of the showing component) to the pane's.
     */
    public AffineTransform getTransformFromScreen();

    public void repaintScreenRect(Rectangle screenRect);

    public boolean hasFocus();

    public InputContext getInputContext();
}
