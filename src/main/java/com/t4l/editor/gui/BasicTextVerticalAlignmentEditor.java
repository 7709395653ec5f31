/*
 * Provides a toolbar of toggle buttons that set the vertical alignment of text through the
 * inherited setter. Each click calls setVerticalTextAlignment and then updateComponents, which
 * selects only the button matching the stored alignment; that is what makes the buttons act as one
 * choice. The justify button is added to the toolbar only on request, but it is still kept in
 * step. The label and toolbar are exposed both as one row through getComponents and through their
 * own getters.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextVerticalAlignmentEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A toolbar that places the text of the selected text boxes at the top, middle or bottom of the
 * box, or spreads it over the whole height.
 */
public class BasicTextVerticalAlignmentEditor extends TextVerticalAlignmentEditor {
	/**
	 * Loaded once for the class, from a resources folder resolved relative to this class.
	 */
	private static ImageIcon topIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_top.png"));
	private static ImageIcon middleIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_center.png"));
	private static ImageIcon bottomIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_bottom.png"));
	private static ImageIcon justifyIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/justifyalign.png"));

	LocalizedLabel placementLabel = new LocalizedLabel("TextBoxEditorPlacementLabel");
	JToolBar placementToolbar = new JToolBar();
	LocalizedToggleButton topButton = new LocalizedToggleButton(topIcon);
	LocalizedToggleButton middleButton = new LocalizedToggleButton(middleIcon);
	LocalizedToggleButton bottomButton = new LocalizedToggleButton(bottomIcon);
	LocalizedToggleButton justifyButton = new LocalizedToggleButton(justifyIcon);

	/**
	 * Raised while updateComponents sets the buttons, so the changes it makes are not applied
	 * again.
	 */
	int isAdjusting = 0;

	ActionListener placementListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (isAdjusting > 0) {
				return;
			}
			Object src = e.getSource();
			if (src == topButton) {
				setVerticalTextAlignment(SwingConstants.TOP);
			} else if (src == middleButton) {
				setVerticalTextAlignment(SwingConstants.CENTER);
			} else if (src == bottomButton) {
				setVerticalTextAlignment(SwingConstants.BOTTOM);
			} else if (src == justifyButton) {
				setVerticalTextAlignment(VisualTextBox.ALIGN_VERTICAL_JUSTIFIED);
			}
			// Re-reads the stored alignment so exactly one matching button stays pressed; without
			// this, clicking a pressed toggle would leave it released, and the previous choice
			// would stay pressed.
			updateComponents();
		}
	};

	/**
	 * @param showJustified whether text can also be spread over the whole height of the box
	 */
	public BasicTextVerticalAlignmentEditor(ApplicationFrame f, boolean showJustified) {
		super(f);
		topButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorTopPlacementTip"));
		middleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorMiddlePlacementTip"));
		bottomButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorBottomPlacementTip"));
		justifyButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorJustifiedPlacementTip"));
		topButton.addActionListener(placementListener);
		middleButton.addActionListener(placementListener);
		bottomButton.addActionListener(placementListener);
		justifyButton.addActionListener(placementListener);
		// Fixed in place and kept from taking focus when clicked.
		placementToolbar.setFloatable(false);
		placementToolbar.setRequestFocusEnabled(false);
		placementToolbar.add(topButton);
		placementToolbar.add(middleButton);
		placementToolbar.add(bottomButton);
		// Left out of the toolbar when not requested; updateComponents still sets its state, which
		// has no visible effect.
		if (showJustified) {
			placementToolbar.add(justifyButton);
		}
	}

	/**
	 * Lets a caller place the label outside the row layout that getComponents gives.
	 */
	public LocalizedLabel getPlacementLabel() {
		return placementLabel;
	}

	public JToolBar getPlacementToolbar() {
		return placementToolbar;
	}

	public void updateComponents() {
		isAdjusting++;
		try {
			// An alignment that matches none of the four constants leaves every button released.
			int alignment = getVerticalTextAlignment();
			topButton.setSelected(alignment == SwingConstants.TOP);
			middleButton.setSelected(alignment == SwingConstants.CENTER);
			bottomButton.setSelected(alignment == SwingConstants.BOTTOM);
			justifyButton.setSelected(alignment == VisualTextBox.ALIGN_VERTICAL_JUSTIFIED);
		} finally {
			isAdjusting--;
		}
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { placementLabel, placementToolbar } };
	}
}
