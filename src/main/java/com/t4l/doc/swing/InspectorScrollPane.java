/*
 * A scroll pane whose paint draws the normal view first and then, only while the editing-panel
 * debug mask is set, overlays everything below 340 pixels of height.
 */
package com.t4l.doc.swing;

import com.t4l.debug.Debugger;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

class InspectorScrollPane extends JScrollPane {
    private static final long serialVersionUID = 1L;
    
    public InspectorScrollPane(JComponent view) {
        super(view);
    }
    
    private void tint(Graphics g) {
        if (!Debugger.getMask(Debugger.EDITING_PANEL_MASK))
            return;
        
        int w = this.getWidth();
        int h = this.getHeight();
        
        // For example, at height 400 a translucent red band with a white cross covers y 340 to
        // 400, and the label appears because 60 exceeds 30.
        final int H_MAX = 340;
        if (h - H_MAX > 0) {
            Color c = new Color(255, 0, 0, 125);
            g.setColor(c);
            g.fillRect(0, H_MAX, w, h - H_MAX);
            
            g.setColor(Color.white);
            g.drawLine(0, H_MAX, w, h);
            g.drawLine(0, h, w, H_MAX);
            
            c = Color.black;
            if (h - H_MAX - 30 > 0) {
                g.setColor(c);
                g.drawString("** EDITOR OVERHANG ZONE **", 10, h - 10);
            }
        }
    }
    
    public void paint(Graphics g) {
        // The tint must come after super.paint so that the overlay lands on top of the view.
        super.paint(g);
        tint(g);
    }
}
