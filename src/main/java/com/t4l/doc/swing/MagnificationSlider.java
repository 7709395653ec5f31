/*
 * Turns the slider's percent position into a zoom factor on the canvas panel last attached through
 * setVisualCanvasPanel; until a panel is attached, moving the slider changes nothing.
 */
package com.t4l.doc.swing;

import com.t4l.visual.swing.VisualCanvasPanel;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider, in percent, that sets the zoom of a frame's canvas panel.
 */
public class MagnificationSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	ApplicationFrame frame;
	VisualCanvasPanel vcp;

	public MagnificationSlider(ApplicationFrame frame) {
		super(25, 400, 100);
		this.frame = frame;
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (null != vcp) {
					// Dividing by 100.0 turns a position of 150 into a zoom of 1.5, so the range
					// of 25 to 400 becomes 0.25 to 4.0.
					vcp.setZoom(getValue() / 100.0);
				}
			}
		});
	}

	public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}
}
