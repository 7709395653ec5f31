/*
 * Builds the stroke controls, routes each edit to an inherited stroke setter, and reloads all
 * controls from the getters in updateComponents under the adjusting counter, so the reload is not
 * echoed back. The style combo box is positional: the selected index picks the matching entry of
 * STYLE_TYPES, and updateComponents maps a stroke back to an index in the same order. The public
 * constructors all chain into the private one with a list of canvas modes, and the menu of joins
 * and ends is built anew on each click of the edit button.
 */
package com.t4l.editor.gui;

import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.StrokeEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The stroke controls: a checkbox that turns the stroke on, a color well, the width, and the
 * style (plain, dashed, calligraphy or wave). The edit button opens a menu of line joins and
 * ends.
 */
public class BasicStrokeEditor extends StrokeEditor {

	/**
	 * These two arrays run in parallel with the combo box items: index 0 plain, 1 dashed, 2
	 * calligraphy, 3 wave; the literal indices in updateComponents follow the same order.
	 */
	static final String[] STYLE_KEYS = { "strokeStylePlain", "strokeStyleDashed", "strokeStyleCalligraphy", "strokeStyleWave" };
	static final int[] STYLE_TYPES = { SetStrokeAction.STROKE_TYPE_PLAIN, SetStrokeAction.STROKE_TYPE_DASHED, SetStrokeAction.STROKE_TYPE_CALLIGRAPHY,
		SetStrokeAction.STROKE_TYPE_WAVE };

	/**
	 * The label and tooltip keys come from overridable methods, and updateLocale reads them again,
	 * so a subclass's keys also take effect when the language changes.
	 */
	protected LocalizedCheckBox strokeCheckbox = new LocalizedCheckBox(getStrokeLabelKey()) {
		private static final long serialVersionUID = 1L;

		public void updateLocale(Locale l) {
			if (BasicStrokeEditor.this == null) {
				return;
			}
			setText(Strings.Get(getStrokeLabelKey()));
			setToolTipText(Strings.Get(getCheckboxToolTipKey()));
		}
	};

	protected ColorWell colorWell = new ColorWell(Color.black);

	protected LocalizedLabel widthLabel = new LocalizedLabel("strokeWidthLabel");

	/**
	 * Width from 0 to 40, set and sent as a whole number.
	 */
	protected JSlider widthSlider = new JSlider(0, 40, 1);

	protected LocalizedLabel styleLabel = new LocalizedLabel("strokeStyleLabel");

	protected JComboBox styleComboBox = new JComboBox();

	protected LocalizedButton editButton = new LocalizedButton("strokeEditButton");

	boolean showStyles;

	private int adjusting = 0;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjusting > 0) {
				return;
			}
			Object src = e.getSource();
			if (src == colorWell) {
				setStrokePaint(colorWell.getColor(), eventKey);
			} else if (src == strokeCheckbox) {
				setStrokeActive(strokeCheckbox.isSelected());
			} else if (src == styleComboBox) {
				int i = styleComboBox.getSelectedIndex();
				// getSelectedIndex gives −1 when nothing is selected, which would be out of range
				// for STYLE_TYPES.
				if (i >= 0) {
					setStrokeType(STYLE_TYPES[i]);
				}
			} else if (src == editButton) {
				// Positions the popup at the button's lower left edge, just below it.
				createJoinAndCapMenu().show(editButton, 0, editButton.getHeight());
			}
		}
	};

	public BasicStrokeEditor(ApplicationFrame f) {
		this(f, false);
	}

	/**
	 * @param showForNewShapes whether the editor also shows in the shape, freehand and polygon
	 *   drawing modes
	 */
	public BasicStrokeEditor(ApplicationFrame f, boolean showForNewShapes) {
		this(f, showForNewShapes, true, true);
	}

	public BasicStrokeEditor(ApplicationFrame f, int[] vcpModes) {
		this(f, vcpModes, true, true);
	}

	/**
	 * @param showStyles whether the style choice is offered
	 * @param showEditButton whether the button for joins and ends is offered
	 */
	public BasicStrokeEditor(ApplicationFrame f, boolean showForNewShapes, boolean showStyles, boolean showEditButton) {
		// Without new-shape mode the editor lists only NO_MODE; with it, the shape, freehand and
		// polygon drawing modes are added.
		this(f, showForNewShapes ? new int[] { VisualCanvasPanel.NO_MODE, VisualCanvasPanel.SHAPE_MODE, VisualCanvasPanel.FREEHAND_MODE,
			VisualCanvasPanel.POLYGON_MODE } : new int[] { VisualCanvasPanel.NO_MODE }, showStyles, showEditButton);
	}

	private BasicStrokeEditor(ApplicationFrame f, int[] vcpModes, boolean showStyles, boolean showEditButton) {
		super(f, vcpModes);
		this.showStyles = showStyles;
		// Items are added in STYLE_KEYS order, which keeps each combo box index equal to its array
		// index.
		for (int i = 0; i < STYLE_KEYS.length; i++) {
			styleComboBox.addItem(new LocalizedString.Basic(STYLE_KEYS[i]));
		}
		colorWell.setToolTipText(new LocalizedString.Basic("strokeColorTip"));
		editButton.setVisible(showEditButton);
		colorWell.addActionListener(actionListener);
		strokeCheckbox.addActionListener(actionListener);
		styleComboBox.addActionListener(actionListener);
		editButton.addActionListener(actionListener);
		widthSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0) {
					return;
				}
				setStrokeWidth(widthSlider.getValue(), eventKey);
			}
		});
		installEventKeyListeners(colorWell);
		installEventKeyListeners(widthSlider);
		// The override ignores its argument, so passing null still sets the label and tooltip from
		// the current keys.
		strokeCheckbox.updateLocale(null);
	}

	/**
	 * The message key of the checkbox's label.
	 */
	protected String getStrokeLabelKey() {
		return "strokeLabel";
	}

	public String getCheckboxToolTipKey() {
		return "strokeCheckboxTip";
	}

	/**
	 * Each item captures its own join or end value in a final local, and because the menu is built
	 * per click its texts use the current locale.
	 */
	private JPopupMenu createJoinAndCapMenu() {
		JPopupMenu menu = new JPopupMenu();
		String[] joinKeys = { "strokeJoinMiter", "strokeJoinRound", "strokeJoinBevel" };
		int[] joins = { java.awt.BasicStroke.JOIN_MITER, java.awt.BasicStroke.JOIN_ROUND, java.awt.BasicStroke.JOIN_BEVEL };
		for (int i = 0; i < joins.length; i++) {
			final int join = joins[i];
			JMenuItem item = new JMenuItem(Strings.Get(joinKeys[i]));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setJoinType(join);
				}
			});
			menu.add(item);
		}
		menu.addSeparator();
		String[] capKeys = { "strokeCapButt", "strokeCapRound", "strokeCapSquare" };
		int[] caps = { java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.CAP_SQUARE };
		for (int i = 0; i < caps.length; i++) {
			final int cap = caps[i];
			JMenuItem item = new JMenuItem(Strings.Get(capKeys[i]));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setCapType(cap);
				}
			});
			menu.add(item);
		}
		return menu;
	}

	/**
	 * Index of the style row in getComponents, the third row.
	 */
	private static final int STYLE_ROW = 2;

	public JComponent[][] getComponents() {
		return new JComponent[][] {
			{ strokeCheckbox, colorWell, editButton },
			{ widthLabel, widthSlider },
			{ styleLabel, styleComboBox } };
	}

	public void updateComponents() {
		adjusting++;
		try {
			Paint p = getStrokePaint();
			// A paint that is not a plain color shows as black in the well.
			colorWell.setColor(p instanceof Color ? (Color) p : Color.black);
			strokeCheckbox.setSelected(isStrokeActive());
			widthSlider.setValue(Math.round(getStrokeWidth()));
			Stroke s = getStroke();
			// A wrapping stroke is unwrapped so the style is judged by the stroke inside it.
			if (s instanceof HasInnerStroke) {
				s = ((HasInnerStroke) s).getInnerStroke();
			}
			if (s != null) {
				// The checks run in order: wave gives 3, calligraphy 2, a BasicStroke with a dash
				// array such as {4, 4} gives 1, and any other stroke 0. A null stroke leaves the
				// current selection as it is.
				styleComboBox.setSelectedIndex(s instanceof WaveStroke ? 3 : s instanceof CalligraphyStroke ? 2
					: s instanceof BasicStroke && ((BasicStroke) s).getDashArray() != null ? 1 : 0);
			}
			// Rows are hidden rather than left out, so the row indices stay fixed.
			setRowVisible(STYLE_ROW, showStyles);
		} finally {
			adjusting--;
		}
	}
}
