/*
 * Lets the user change the size of the document's canvases through a dialog of width and height
 * fields, a keep-proportions box, a resize-only box and a three-by-three grid of anchor buttons.
 * The editor stores itself in the current DocumentEditor under a fixed key, both at construction
 * and on each document-manager change, so that get can find it later. The inner DetailedPanel
 * reads the canvas size into the fields in load and sends the edited size, anchor and resolution
 * to setDimensions in save. A shared adjustingControls counter suppresses the panel's change
 * listeners while the code itself is writing to the fields.
 */
package com.t4l.editor.gui;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicCanvasDimensionEditor extends CanvasDimensionsEditor {

	/**
	 * Key under which this editor is stored in, and read back from, a DocumentEditor.
	 */
	private static final String   CANVAS_DIMENSION_EDITOR_KEY = "canvas.dimension.editor";


	FloatPanel heightField;
	LocalizedCheckBox proportional;
	LocalizedCheckBox scale;
	FloatPanel widthField;

	DetailedPanel detailedPanel;
	/**
	 * Runs whenever the document manager reports a change and stores this editor under the key in
	 * whatever DocumentEditor is then current, so get finds it for the newly active document;
	 * nothing is stored while there is no editor.
	 */
	private ChangeListener docEditorListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			if (docEditor != null) {
				docEditor.set(CANVAS_DIMENSION_EDITOR_KEY, BasicCanvasDimensionEditor.this);
			}
		}
	};


	// Find all the canvases within this node, and add them to the provided vector.
	private static void findCanvases(DocumentNode node, Vector dest) {
		// Walks the children depth first. A group contributes all of its canvases and is not
		// searched further; a canvas is added but not searched further; any other node is searched
		// recursively.
		for (int i = 0; i < node.getChildCount(); i++) {
			DocumentNode child = node.getChildAt(i);
			if (child instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup) child;
				VisualCanvas[] canvases = vcg.getAllCanvases();
				for (int j = 0; j < canvases.length; j++) {
					dest.add(canvases[j]);
				}
			} else if (child instanceof VisualCanvas) {
				dest.add(child);
			} else {
				findCanvases(child, dest);
			}
		}
	}


	/**
	 * Returns null when nothing is stored under the key, since null is the default passed;
	 * anything other than this editor stored there would throw ClassCastException on the cast.
	 */
	public static BasicCanvasDimensionEditor get(DocumentEditor docEditor){
		return (BasicCanvasDimensionEditor) docEditor.get(CANVAS_DIMENSION_EDITOR_KEY, null);
	}

	public BasicCanvasDimensionEditor(ApplicationFrame appFrame){
		// The fields and check boxes must exist before DetailedPanel is built, because its
		// constructor attaches listeners to them and places them in its layout.
		super(appFrame);

		// Width and height fields are built with the same arguments.
		heightField = new FloatPanel(8, (float) 16.0, (float) 1280.0);
		proportional = new LocalizedCheckBox(BasicCanvasDimensionEditor.this.getConstrainProportionsKey());
		scale = new LocalizedCheckBox(BasicCanvasDimensionEditor.this.getResizeOnlyKey());
		widthField = new FloatPanel(8, (float) 16.0, (float) 1280.0);
		detailedPanel = new DetailedPanel();

		// The listener keeps the registration current for later documents; the call below covers
		// the document already open.
		appFrame.getDocumentManager().addChangeListener(docEditorListener);
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor != null) {
			docEditor.set(CANVAS_DIMENSION_EDITOR_KEY, this);
		}
	}


	protected String getAnchorLabelKey() {
		return "DIMENSIONS_ANCHOR_LABEL";
	}

	// Returns a VisualCanvas[] with the canvases over which this Component has control.
	public VisualCanvas[] getCanvases() {
		// Both null checks give an empty array rather than null, so callers can loop over the
		// result directly.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			return new VisualCanvas[0];
		}
		VisualCanvas canvas = vcp.getCanvas();
		if (canvas == null) {
			return new VisualCanvas[0];
		}
		DocumentNode root = canvas.getDocument().getRoot();
		// A document whose root is itself a canvas yields just that canvas; otherwise the tree is
		// searched from the root.
		if (root instanceof VisualCanvas) {
			return new VisualCanvas[] {(VisualCanvas) root};
		}
		Vector canvases = new Vector();
		findCanvases(root, canvases);
		return (VisualCanvas[]) canvases.toArray(new VisualCanvas[canvases.size()]);
	}

	public JComponent[][] getComponents() {
		// One row holding no components.
		return new JComponent[][] {
			new JComponent[] {}
		};
	}


	protected String getConstrainProportionsKey() {
		return "DIMENSIONS_CONSTRAIN_PROPORTIONS";
	}

	protected String getDialogTitleKey() {
		return "DIMENSIONS_SIZE_LABEL";
	}

	protected String getHeightLabelKey() {
		return "DIMENSIONS_HEIGHT_LABEL";
	}

	protected String getResizeOnlyKey() {
		return "DIMENSIONS_RESIZE_CANVAS_ONLY";
	}

	protected String getWidthLabelKey() {
		return "DIMENSIONS_WIDTH_LABEL";
	}

	public boolean isPreservingSelection(){
		return true;
	}


	public void showDialog() {
		// Reloading first makes the fields show the canvas's current size and units rather than
		// whatever was typed the last time the dialog was open.
		detailedPanel.load();
		detailedPanel.showDialog(appFrame, Strings.Get(getDialogTitleKey()), true, false);
	}

	public void updateComponents() {
		// Refreshes the dialog fields from the current canvas.
		detailedPanel.load();
	}

	// The panel with the width, height and anchor controls shown in the dimensions dialog.
	class DetailedPanel extends SaveablePanel {

		/**
		 * Nesting counter, not a flag: above zero, the change listeners return at once, so values
		 * written by load or by the proportion logic do not set off further adjustments. Each
		 * increment is paired with a decrement, including on load's early return.
		 */
		int adjustingControls;

		LocalizedToggleButton ANCHOR_BUTTON1;
		LocalizedToggleButton ANCHOR_BUTTON2;
		LocalizedToggleButton ANCHOR_BUTTON3;
		/**
		 * Tooltip keys for the nine anchor buttons; the top, centre and bottom rows are declared
		 * in groups of three.
		 */
		private LocalizedString ANCHOR_BUTTON1_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOPLEFT");
		private LocalizedString ANCHOR_BUTTON2_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOP");
		private LocalizedString ANCHOR_BUTTON3_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOPRIGHT");
		LocalizedToggleButton ANCHOR_BUTTON4;
		LocalizedToggleButton ANCHOR_BUTTON5;
		LocalizedToggleButton ANCHOR_BUTTON6;
		private LocalizedString ANCHOR_BUTTON4_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTERLEFT");
	    private LocalizedString ANCHOR_BUTTON5_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTER");
	    private LocalizedString ANCHOR_BUTTON6_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTERRIGHT");
		LocalizedToggleButton ANCHOR_BUTTON7;
		LocalizedToggleButton ANCHOR_BUTTON8;
		LocalizedToggleButton ANCHOR_BUTTON9;
		private LocalizedString ANCHOR_BUTTON7_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOTLEFT");
	    private LocalizedString ANCHOR_BUTTON8_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOT");
	    private LocalizedString ANCHOR_BUTTON9_TIP = new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOTRIGHT");

		// Anchor control.
		LocalizedLabel anchorLabel;
		JPanel cardPanel;
		ChangeListener changeListener;
		ChangeListener constrainListener;
		LocalizedLabel heightLabel;
		// The proportion of the canvas.
		float proportion;
		ItemListener proportionalListener;
		LocalizedLabel widthLabel;

		public DetailedPanel() {
			adjustingControls = 0;

			anchorLabel = new LocalizedLabel(getAnchorLabelKey());

			// Show the anchor controls only when the resize-only box is checked.
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Ignores changes made while the code is itself adjusting the controls.
					if (adjustingControls > 0) {
						return;
					}
					Object src = e.getSource();
					if (src == scale) {
						detailedPanel.setAnchorControlsVisible(scale.isSelected());
					}
				}
			};

			// Keeps the width and height in proportion while proportions are constrained.
			constrainListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (adjustingControls > 0) {
						return;
					}
					Object src = e.getSource();
					// Example: with proportion 800/600 = 1.333, typing 400 for width sets height
					// to 400 / 1.333 = 300. The counter is raised around each write so that
					// setting the other field does not start this listener again.
					if (proportional.isSelected()) {
						if (src == widthField) {
							adjustingControls++;
							heightField.setFloat(widthField.getFloat() /proportion);
							adjustingControls--;
						} else if (src == heightField) {
							adjustingControls++;
							widthField.setFloat(heightField.getFloat() * proportion);
							adjustingControls--;
						}
					}
				}
			};

			heightLabel = new LocalizedLabel(getHeightLabelKey());

			proportionalListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getSource() == proportional) {
						if (proportional.isSelected()) {
						}
					}
				}
			};

			widthLabel = new LocalizedLabel(getWidthLabelKey());

			VisualCanvas vc = getVisualCanvas();
			if (vc == null) {
				proportion = (float) 1.0;
			} else {
				// Float division; a canvas height of zero gives infinity or NaN. This initial
				// value is replaced when load runs at the end of the constructor.
				proportion = (float) vc.getWidth() / vc.getHeight();
			}
			// add the listeners
			widthField.addChangeListener(constrainListener);
			heightField.addChangeListener(constrainListener);

			setLayout(new GridBagLayout());

			// Selected before the item listener is added, so this initial selection reaches no
			// listener.
			proportional.setSelected(true);
			proportional.addItemListener(proportionalListener);

			scale.addChangeListener(changeListener);

			// The blank card comes first and is therefore the one shown until
			// setAnchorControlsVisible picks a card.
			cardPanel = new JPanel(new CardLayout(0, 0));
			cardPanel.add("blank", new JPanel());
			cardPanel.add("controls", anchorControls());


			// Now lay out the controls.

			GridBagConstraints c = new GridBagConstraints();
			// Width and height labels go in column 0 and their fields in column 1, on rows 0 and
			// 1.
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = Editor.normalInsets;

			// Column 1.

			c.anchor = GridBagConstraints.EAST;
			add(widthLabel, c);

			c.gridy++;
			add(heightLabel, c);

			// Column 2.

			c.gridx++;
			c.gridy = 0;
			add(widthField, c);
			c.gridy++;
			add(heightField, c);


			// Moves gridy to 2; the increment below moves it to 3, so row 2 stays empty and the
			// check boxes start on row 3.
			c.gridy++;

			// Now, reset to one column.

			c.gridwidth = 1;

			c.gridy++;
			c.gridx = 0;
			// The check boxes and the separator span three columns and fill horizontally; the
			// anchor label then returns to one column and the anchor card panel spans two.
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.EAST;
			add(proportional, c);

			c.gridy++;
			add(scale, c);

			c.gridy++;
			c.weightx = 2.0;
			add(new JSeparator(SwingConstants.HORIZONTAL), c);

			c.weightx = 0.0;
			c.gridy++;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTHEAST;
			add(anchorLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 2;
			add(cardPanel, c);


			// Limit precision and step size.

			JComponent component = widthField.getComponent();
			// Step constraining and a three-digit fraction limit apply only when the field's
			// editor is a FloatTextField; any other editor is left as it is.
			if (component instanceof FloatTextField) {
				((FloatTextField) component).setConstrainingSteps(true);
				((FloatTextField) component).setMaximumFractionDigits(3);
			}
			component = heightField.getComponent();
			if (component instanceof FloatTextField) {
				((FloatTextField) component).setConstrainingSteps(true);
				((FloatTextField) component).setMaximumFractionDigits(3);
			}

			// Fills the fields and sets the anchor card once every control and listener is in
			// place.
			load();
		}


		private JComponent anchorControls(){

			ANCHOR_BUTTON1 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor1.png")));
			ANCHOR_BUTTON2 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor2.png")));
			ANCHOR_BUTTON3 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor3.png")));
			ANCHOR_BUTTON4 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor4.png")));
			ANCHOR_BUTTON5 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor5.png")));
			ANCHOR_BUTTON6 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor6.png")));
			ANCHOR_BUTTON7 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor7.png")));
			ANCHOR_BUTTON8 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor8.png")));
			ANCHOR_BUTTON9 = new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor9.png")));

			ANCHOR_BUTTON1.setToolTipText(ANCHOR_BUTTON1_TIP);
			ANCHOR_BUTTON2.setToolTipText(ANCHOR_BUTTON2_TIP);
			ANCHOR_BUTTON3.setToolTipText(ANCHOR_BUTTON3_TIP);
			ANCHOR_BUTTON4.setToolTipText(ANCHOR_BUTTON4_TIP);
			ANCHOR_BUTTON5.setToolTipText(ANCHOR_BUTTON5_TIP);
			ANCHOR_BUTTON6.setToolTipText(ANCHOR_BUTTON6_TIP);
			ANCHOR_BUTTON7.setToolTipText(ANCHOR_BUTTON7_TIP);
			ANCHOR_BUTTON8.setToolTipText(ANCHOR_BUTTON8_TIP);
			ANCHOR_BUTTON9.setToolTipText(ANCHOR_BUTTON9_TIP);

			ANCHOR_BUTTON1.setOpaque(false);
			ANCHOR_BUTTON2.setOpaque(false);
			ANCHOR_BUTTON3.setOpaque(false);
			ANCHOR_BUTTON4.setOpaque(false);
			ANCHOR_BUTTON5.setOpaque(false);
			ANCHOR_BUTTON6.setOpaque(false);
			ANCHOR_BUTTON7.setOpaque(false);
			ANCHOR_BUTTON8.setOpaque(false);
			ANCHOR_BUTTON9.setOpaque(false);

			// Preselects the middle button of the grid.
			ANCHOR_BUTTON5.setSelected(true);

			// Grouping makes the nine toggles mutually exclusive, so at most one is selected at a
			// time.
			ButtonGroup group = new ButtonGroup();
			group.add(ANCHOR_BUTTON1);
			group.add(ANCHOR_BUTTON2);
			group.add(ANCHOR_BUTTON3);
			group.add(ANCHOR_BUTTON4);
			group.add(ANCHOR_BUTTON5);
			group.add(ANCHOR_BUTTON6);
			group.add(ANCHOR_BUTTON7);
			group.add(ANCHOR_BUTTON8);
			group.add(ANCHOR_BUTTON9);

			JToolBar toolBar = new JToolBar();

			toolBar.setFloatable(false);
			toolBar.setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = Editor.normalInsets;
			gbc.gridwidth = 1;

			gbc.gridy = 0;
			gbc.gridx = 0;
			// Buttons go into the grid row by row: 1 to 3 on row 0, 4 to 6 on row 1, 7 to 9 on row
			// 2, matching their tooltip keys.
			toolBar.add(ANCHOR_BUTTON1, gbc);
			gbc.gridx = 1;
			toolBar.add(ANCHOR_BUTTON2, gbc);
			gbc.gridx = 2;
			toolBar.add(ANCHOR_BUTTON3, gbc);
			gbc.gridy++;
			gbc.gridx = 0;
			toolBar.add(ANCHOR_BUTTON4, gbc);
			gbc.gridx = 1;
			toolBar.add(ANCHOR_BUTTON5, gbc);
			gbc.gridx = 2;
			toolBar.add(ANCHOR_BUTTON6, gbc);
			gbc.gridy++;
			gbc.gridx = 0;
			toolBar.add(ANCHOR_BUTTON7, gbc);
			gbc.gridx = 1;
			toolBar.add(ANCHOR_BUTTON8, gbc);
			gbc.gridx = 2;
			toolBar.add(ANCHOR_BUTTON9, gbc);

			return toolBar;
		}

		public int getAnchorConstant(){
			// Maps each button position to a fixed constant, for example button 1 to 8 and the
			// middle button 5 to 0. Returns -1 when no button is selected.
			if (ANCHOR_BUTTON1.isSelected()) {
				return 8;
			}
			if (ANCHOR_BUTTON2.isSelected()) {
				return 1;
			}
			if (ANCHOR_BUTTON3.isSelected()) {
				return 2;
			}
			if (ANCHOR_BUTTON4.isSelected()) {
				return 7;
			}
			if (ANCHOR_BUTTON5.isSelected()) {
				return 0;
			}
			if (ANCHOR_BUTTON6.isSelected()) {
				return 3;
			}
			if (ANCHOR_BUTTON7.isSelected()) {
				return 6;
			}
			if (ANCHOR_BUTTON8.isSelected()) {
				return 5;
			}
			if (ANCHOR_BUTTON9.isSelected()) {
				return 4;
			}

			return -1;
		}

		public boolean isDirty() {
			// Always reports no unsaved changes.
			return false;
		}

		public void load() {
			// Raised for the whole load so that writing the fields does not start the constraint
			// listener; the early return below lowers it before leaving.
			adjustingControls++;

			setAnchorControlsVisible(scale.isSelected());

			int units = getUnits();
			VisualCanvas vc = getVisualCanvas();
			if (vc == null) {
				adjustingControls--;
				return;
			}

			// Units 1 step by 0.125; units 0, 2 and 3 step by 1.0; any other unit value leaves the
			// step sizes unchanged.
			switch (units) {
				case 1: {
					widthField.setStepSize((float) 0.125);
					heightField.setStepSize((float) 0.125);
					break;
				}

				case 2:
				case 0: {
					widthField.setStepSize((float) 1.0);
					heightField.setStepSize((float) 1.0);
					break;
				}

				case 3: {
					widthField.setStepSize((float) 1.0);
					heightField.setStepSize((float) 1.0);
					break;
				}
			}

			MeasuredDimension2D d = vc.getDimension2D();

			// The dimension is given the editor's units and the canvas resolution before its width
			// and height are read into the fields.
			d.setUnits(getUnits(), vc.getResolution());

			// Precision is 0 when the units are 3 or 0, and 3 otherwise.
			int roundingPrecision = 3;
			if ((getUnits() == 3 || getUnits() == 0)) {
				roundingPrecision = 0;
			}

			widthField.setFloat((float) d.getWidth());
			heightField.setFloat((float) d.getHeight());

			// Remember the current aspect ratio.
			proportion = widthField.getFloat()/heightField.getFloat();

			// If the resolution is within a small amount of a whole number, round it.
			float resolution = (float) vc.getResolution();
			// Adding 0.5 before truncating rounds a positive value to the nearest integer: 71.9996
			// gives 72, the difference 0.0004 is under 0.001, so the resolution becomes exactly
			// 72.0.
			int rounded = (int) (resolution + 0.5);
			if (Math.abs(rounded - resolution) < 0.001) {
				resolution = (float) rounded;
			}

			adjustingControls--;
		}

		public boolean save() throws Exception {
			// Numbers the buttons 1 to 9 in grid order, falling back to 5 when nothing is
			// selected. This differs from the numbering getAnchorConstant returns. The checks run
			// in order, and because of the button group at most one of them matches.
			int selectedAnchor = 5;

			if (ANCHOR_BUTTON1.isSelected()) {
				selectedAnchor = 1;
			}
			if (ANCHOR_BUTTON2.isSelected()) {
				selectedAnchor = 2;
			}
			if (ANCHOR_BUTTON3.isSelected()) {
				selectedAnchor = 3;
			}
			if (ANCHOR_BUTTON4.isSelected()) {
				selectedAnchor = 4;
			}
			if (ANCHOR_BUTTON5.isSelected()) {
				selectedAnchor = 5;
			}
			if (ANCHOR_BUTTON6.isSelected()) {
				selectedAnchor = 6;
			}
			if (ANCHOR_BUTTON7.isSelected()) {
				selectedAnchor = 7;
			}
			if (ANCHOR_BUTTON8.isSelected()) {
				selectedAnchor = 8;
			}
			if (ANCHOR_BUTTON9.isSelected()) {
				selectedAnchor = 9;
			}

			VisualCanvas vc = getVisualCanvas();
			// Uses 72 when there is no canvas.
			float resolution = (vc == null) ? (float) 72.0 : (float) vc.getResolution();

			MeasuredDimension2D d = new MeasuredDimension2D(widthField.getFloat(), heightField.getFloat(), getUnits());
			// The second argument is the negation of the resize-only box: it is true when that box
			// is unchecked. The dimension carries the field values in the current units.
			setDimensions(d, (scale.isSelected() == false), selectedAnchor, resolution, null);

			// Returns true whenever setDimensions returns without throwing.
			return true;
		}

		public void setAnchorControlsVisible(boolean visible){
			// The label is hidden, and the card panel shows its blank card, so the row keeps the
			// same space whether or not the buttons are visible.
			anchorLabel.setVisible(visible);
			if (visible) {
				((CardLayout) cardPanel.getLayout()).show(cardPanel, "controls");
			} else {
				((CardLayout) cardPanel.getLayout()).show(cardPanel, "blank");
			}
		}
	}
}
