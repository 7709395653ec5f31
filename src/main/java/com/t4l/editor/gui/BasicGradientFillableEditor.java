/*
 * Keeps a set of Swing controls in step with the fill of the selection and turns edits to those
 * controls into calls on the inherited fill setters. Data runs two ways: updateComponents and
 * actionUpdate read the paint from getPaint and push its kind, colors and alpha into the combo
 * box, the color wells and the slider, while listeners on those controls call setFillActive,
 * setColor, setOpacity, setFillType or chooseTexturePaintFile. The counter adjustingControls is
 * raised around every push, so the control events it triggers are dropped rather than written back
 * as edits. getComponents hands the controls out as three rows.
 */
package com.t4l.editor.gui;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The fill controls: whether there is a fill, its kind (a color, a circular or linear gradient,
 * or a picture from a file), its colors, its opacity and a preview.
 */
public class BasicGradientFillableEditor extends FillableEditor {

	/** Nonzero while the controls are set from code, so their events are not taken as edits. */
	protected int adjustingControls = 0;

	/**
	 * The constructor's allowOpacity, read through allowOpacityControl; the slider shows only when
	 * this holds and the paint has at least one color.
	 */
	boolean opacityControl;

	protected LocalizedCheckBox fillCheckbox = new LocalizedCheckBox("fillLabel");
	protected LocalizedLabel fillLabel = new LocalizedLabel("fillLabel");
	/** Holds the checkbox, for an optional fill, or the label, for a required one. */
	protected JPanel idPanel = new JPanel(new CardLayout());

	protected LocalizedComboBox comboBox;
	protected LocalizedLabel colorLabel, circularLabel, horizontalGradientLabel, verticalGradientLabel, patternLabel;

	protected ColorWell colorWell1 = new ColorWell(Color.white);
	protected ColorWell colorWell2 = new ColorWell(Color.black);
	protected LocalizedLabel colorWellLabel = new LocalizedLabel("fillColorsLabel");
	protected JPanel colorWellPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	/**
	 * Percent, 0 to 100; the listener divides by 100, so a value of 75 becomes an opacity of
	 * 0.75f.
	 */
	protected JSlider opacitySlider = new JSlider(0, 100, 100);

	protected LocalizedLabel previewLabel = new LocalizedLabel("fillPreviewLabel");
	/** Paints the current fill. */
	protected JPanel previewPanel = new JPanel() {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// When the fill is off, or there is no paint, only the panel's own background is
			// drawn.
			Paint p = getPaint();
			if (p != null && isFillActive()) {
				((Graphics2D) g).setPaint(p);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	};
	protected LocalizedButton changeFileButton = new LocalizedButton("chooseFile");

	/**
	 * Shared by the checkbox, both color wells and the file button, and dispatched by the identity
	 * of the event's source; the first well edits color index 0 and the second index 1.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0) {
				return;
			}
			Object src = e.getSource();
			if (src == fillCheckbox) {
				setFillActive(fillCheckbox.isSelected());
			} else if (src == colorWell1) {
				setColor(0, colorWell1.getColor(), eventKey);
			} else if (src == colorWell2) {
				setColor(1, colorWell2.getColor(), eventKey);
			} else if (src == changeFileButton) {
				chooseTexturePaintFile();
			}
		}
	};

	/**
	 * @param showForNewShapes whether the editor also shows while shapes are drawn
	 * @param allowOpacity whether the opacity of the fill can be set
	 */
	public BasicGradientFillableEditor(ApplicationFrame appFrame, boolean showForNewShapes, boolean allowOpacity) {
		super(appFrame, showForNewShapes);
		opacityControl = allowOpacity;
		createComboBox();
		idPanel.setOpaque(false);
		idPanel.add(fillCheckbox, "checkbox");
		idPanel.add(fillLabel, "label");
		colorWellPanel.setOpaque(false);
		colorWellPanel.add(colorWell1);
		colorWellPanel.add(colorWell2);
		colorWellPanel.add(opacitySlider);
		// Narrows the slider to 60 pixels so it fits in the row beside the wells, keeping its
		// natural height.
		opacitySlider.setPreferredSize(new Dimension(60, opacitySlider.getPreferredSize().height));
		previewPanel.setPreferredSize(new Dimension(40, 20));
		fillCheckbox.addActionListener(actionListener);
		colorWell1.addActionListener(actionListener);
		colorWell2.addActionListener(actionListener);
		changeFileButton.addActionListener(actionListener);
		// Applies one opacity to one or two colors, depending on whether the second well is
		// visible, which actionUpdate sets when the paint has more than one color. For example, a
		// value of 40 with both wells shown calls setOpacity(0, 0.4f, …) and then setOpacity(1,
		// 0.4f, …).
		opacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls > 0) {
					return;
				}
				float f = opacitySlider.getValue() / 100f;
				int colors = colorWell2.isVisible() ? 2 : 1;
				for (int i = 0; i < colors; i++) {
					setOpacity(i, f, eventKey);
				}
			}
		});
		installEventKeyListeners(colorWell1);
		installEventKeyListeners(colorWell2);
		installEventKeyListeners(opacitySlider);
	}

	/**
	 * Builds the combo box of fill kinds. The order items are added in is the order they appear.
	 */
	protected void createComboBox() {
		colorLabel = new LocalizedLabel("FILL_COLOR_POPUP", Tech4Learning.getIcon("editor/gui/resources/solidColor.png"), SwingConstants.LEADING);
		circularLabel = new LocalizedLabel("FILL_CIRCULAR_POPUP", SwingConstants.LEADING);
		horizontalGradientLabel = new LocalizedLabel("FILL_LINEAR_HORIZONTAL_POPUP", Tech4Learning.getIcon("editor/gui/resources/linearGradientHorizontal.png"), SwingConstants.LEADING);
		verticalGradientLabel = new LocalizedLabel("FILL_LINEAR_VERTICAL_POPUP", Tech4Learning.getIcon("editor/gui/resources/linearGradientVertical.png"), SwingConstants.LEADING);
		patternLabel = new LocalizedLabel("FILL_FILE_POPUP", Tech4Learning.getIcon("editor/gui/resources/otherFill.png"), SwingConstants.LEADING);

		comboBox = new LocalizedComboBox();
		// The items are the label objects themselves, so the listener below and updateComboBox
		// match them by identity, not by index.
		comboBox.setRenderer(getLabelCellRenderer());
		comboBox.addItem(colorLabel);
		comboBox.addItem(circularLabel);
		comboBox.addItem(horizontalGradientLabel);
		comboBox.addItem(verticalGradientLabel);
		comboBox.addItem(patternLabel);

		// Each color or gradient choice sets the kind with no paint of its own, passing null as
		// the second argument.
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0) {
					return;
				}
				Object obj = comboBox.getSelectedItem();
				if (obj == colorLabel) {
					setFillType(SetFillAction.PAINT_COLOR, null);
				} else if (obj == circularLabel) {
					setFillType(SetFillAction.PAINT_CIRCULAR, null);
				} else if (obj == horizontalGradientLabel) {
					setFillType(SetFillAction.PAINT_HORIZONTAL, null);
				} else if (obj == verticalGradientLabel) {
					setFillType(SetFillAction.PAINT_VERTICAL, null);
				} else if (obj == patternLabel) {
					// Deferred until the current event has been handled.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							chooseTexturePaintFile();
						}
					});
				}
			}
		});
	}

	/**
	 * Selects the kind of the paint in the combo box.
	 */
	protected void updateComboBox(Paint p) {
		// Classifies the paint. A linear gradient counts as horizontal only when its x span is
		// strictly larger than its y span: a start of (0,0) and an end of (10,4) gives 10 > 4, so
		// horizontal; (0,0) to (5,5) ties and falls to vertical. Any other paint with two or more
		// colors counts as circular, and null or a paint without colors counts as a file fill.
		if (p instanceof Color) {
			comboBox.setSelectedItem(colorLabel);
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt gradient = (GradientPaintExt) p;
			Point2D start = gradient.getStart(), end = gradient.getEnd();
			if (Math.abs(start.getX() - end.getX()) > Math.abs(start.getY() - end.getY())) {
				comboBox.setSelectedItem(horizontalGradientLabel);
			} else {
				comboBox.setSelectedItem(verticalGradientLabel);
			}
		} else if (p != null && getColors(p).length > 1) {
			comboBox.setSelectedItem(circularLabel);
		} else {
			comboBox.setSelectedItem(patternLabel);
		}
	}

	/**
	 * The colors of a paint: one for a color, those of a gradient, none for a picture.
	 */
	static Color[] getColors(Paint p) {
		// Never returns null; an unknown paint yields an empty array, so callers can test the
		// length directly.
		if (p instanceof Color) return new Color[] { (Color) p };
		if (p instanceof GradientPaintExt) return ((GradientPaintExt) p).getColors();
		if (p instanceof CircularGradientPaintExt) return ((CircularGradientPaintExt) p).getColors();
		if (p instanceof RadialGradientPaintExt) return ((RadialGradientPaintExt) p).getColors();
		if (p instanceof AngularGradientPaint) return ((AngularGradientPaint) p).getColors();
		return new Color[0];
	}

	/**
	 * Whether the opacity of the fill can be set; subclasses may withhold it for some selections.
	 */
	protected boolean allowOpacityControl() {
		return opacityControl;
	}

	/**
	 * Brings the kind, colors, opacity and preview in line with the current paint.
	 */
	public void actionUpdate() {
		// A counter rather than a flag, because updateComponents raises it and then calls this
		// method, and the inner decrement must not clear the outer guard.
		adjustingControls++;
		try {
			Paint p = getPaint();
			updateComboBox(p);
			Color[] colors = p == null ? new Color[0] : getColors(p);
			colorWell1.setVisible(colors.length > 0);
			colorWell2.setVisible(colors.length > 1);
			if (colors.length > 0) {
				colorWell1.setColor(colors[0]);
				// Only the first color's alpha drives the slider: an alpha of 128 gives 128 × 100
				// / 255 ≈ 50.2, which rounds to 50.
				opacitySlider.setValue(Math.round(colors[0].getAlpha() * 100f / 255f));
			}
			if (colors.length > 1) {
				// The second well shows the last color, so for a three-color gradient it holds
				// colors[2].
				colorWell2.setColor(colors[colors.length - 1]);
			}
			opacitySlider.setVisible(allowOpacityControl() && colors.length > 0);
			previewPanel.repaint();
		} finally {
			adjustingControls--;
		}
	}

	/**
	 * Rows of the editor: the on/off control with the kind, the color wells with the opacity
	 * slider, and the preview with the file button.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] { { idPanel, comboBox }, { colorWellLabel, colorWellPanel }, { previewLabel, previewPanel, changeFileButton } };
	}

	public void updateComponents() {
		adjustingControls++;
		try {
			((CardLayout) idPanel.getLayout()).show(idPanel, isFillRequired() ? "label" : "checkbox");
			fillCheckbox.setSelected(isFillActive());
			// The file button appears only when showFileFills allows it; the kind can still be
			// chosen in the combo box.
			changeFileButton.setVisible(showFileFills());
			actionUpdate();
		} finally {
			adjustingControls--;
		}
	}
}
