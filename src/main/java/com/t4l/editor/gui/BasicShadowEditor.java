/*
 * Binds a checkbox, a color well and four sliders to the inherited shadow setters, and reloads
 * them from the shadow getters in updateComponents. Opacity and blur are sent as fractions of the
 * slider's 0 to 100 range, distance as whole pixels, and direction as degrees converted to
 * radians. The counter adjusting is raised while reloading, so the events that setSelected,
 * setColor and setValue fire are ignored rather than sent back as edits.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ShadowEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The drop shadow controls: on or off, color, opacity, blur, distance and direction.
 */
public class BasicShadowEditor extends ShadowEditor {

	/** The greatest distance, in pixels, the slider offers. */
	static final int OFFSET_MAX = 50;

	protected LocalizedCheckBox activeCheckbox = new LocalizedCheckBox("shadowLabel");
	protected ColorWell colorWell = new ColorWell(Color.gray);
	protected LocalizedLabel alphaLabel = new LocalizedLabel("shadowOpacityLabel");
	protected JSlider alphaSlider = new JSlider(0, 100, 100);
	protected LocalizedLabel blurLabel = new LocalizedLabel("shadowBlurLabel");
	protected JSlider blurSlider = new JSlider(0, 100, 50);
	protected LocalizedLabel offsetLabel = new LocalizedLabel("shadowDistanceLabel");
	/**
	 * Distance in whole pixels, from 0 to OFFSET_MAX, starting at 5.
	 */
	protected JSlider offsetSlider = new JSlider(0, OFFSET_MAX, 5);
	protected LocalizedLabel angleLabel = new LocalizedLabel("shadowAngleLabel");
	/**
	 * Degrees from 0 to 359, so 360 is shown as 0.
	 */
	protected JSlider angleSlider = new JSlider(0, 359, 45);

	int adjusting = 0;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjusting > 0) {
				return;
			}
			if (e.getSource() == activeCheckbox) {
				setShadowActive(activeCheckbox.isSelected(), eventKey);
			} else if (e.getSource() == colorWell) {
				setShadowColor(colorWell.getColor(), eventKey);
			}
		}
	};

	/**
	 * Any source other than the opacity and blur sliders is treated as distance or direction; both
	 * values are read and sent together, so moving either one sends both. For example, a distance
	 * of 10 at 30 degrees sends 10 and about 0.5236 radians.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (adjusting > 0) {
				return;
			}
			Object src = e.getSource();
			if (src == alphaSlider) {
				setShadowAlpha(alphaSlider.getValue() / 100f, eventKey);
			} else if (src == blurSlider) {
				setShadowDiffusion(blurSlider.getValue() / 100f, eventKey);
			} else {
				setShadowPosition(offsetSlider.getValue(), (float) Math.toRadians(angleSlider.getValue()), eventKey);
			}
		}
	};

	public BasicShadowEditor(ApplicationFrame appFrame) {
		super(appFrame);
		activeCheckbox.addActionListener(actionListener);
		colorWell.addActionListener(actionListener);
		// All four sliders share the one change listener, which tells them apart by source.
		JSlider[] sliders = { alphaSlider, blurSlider, offsetSlider, angleSlider };
		for (int i = 0; i < sliders.length; i++) {
			sliders[i].addChangeListener(changeListener);
			installEventKeyListeners(sliders[i]);
		}
		installEventKeyListeners(colorWell);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] {
			{ activeCheckbox, colorWell },
			{ alphaLabel, alphaSlider },
			{ blurLabel, blurSlider },
			{ offsetLabel, offsetSlider },
			{ angleLabel, angleSlider } };
	}

	public void updateComponents() {
		adjusting++;
		try {
			boolean active = isShadowActive();
			activeCheckbox.setSelected(active);
			colorWell.setColor(getShadowColor());
			// A stored opacity of 0.35 becomes slider value 35.
			alphaSlider.setValue(Math.round(getShadowAlpha() * 100));
			blurSlider.setValue(Math.round(getShadowDiffusion() * 100));
			// The offset is rounded to whole pixels; a value above OFFSET_MAX is clamped to the
			// slider's maximum by its range model.
			offsetSlider.setValue(Math.round(getShadowOffset()));
			// Java's % keeps the sign, so −90 degrees stays −90 and is shifted to 270 on the next
			// line; 450 degrees becomes 90.
			int degrees = (int) Math.round(Math.toDegrees(getShadowTheta())) % 360;
			angleSlider.setValue(degrees < 0 ? degrees + 360 : degrees);
			// Every control except the checkbox follows the active state, so the shadow can always
			// be turned back on.
			JComponent[] controls = { colorWell, alphaSlider, blurSlider, offsetSlider, angleSlider };
			for (int i = 0; i < controls.length; i++) {
				controls[i].setEnabled(active);
			}
		} finally {
			adjusting--;
		}
	}
}
