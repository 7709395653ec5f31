/*
 * Edits the fill of canvases. Changing the fill, or turning it on or off, also clears the "cell
 * background" value of every table among the fillables. Each table is cleared with one
 * transparent, undoable SetValueAction. A combo box offers solid color, horizontal or vertical
 * linear gradient, and file fill, and updateComboBox maps an existing Paint back to one of those
 * entries. Selections are accepted only when every object is a canvas and, while the master list
 * is visible, only on the background master page.
 */
package com.t4l.wb.editor;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Fill editor for canvases.  When a fill is set, the cell background colors of any tables
 * among the fillables are removed.
 */
public class WBCanvasFillableEditor extends BasicGradientFillableEditor implements Localizable {
	protected LocalizedLabel horizontalLabel, verticalLabel;

	public WBCanvasFillableEditor(ApplicationFrame frame) {
		super(frame, false, false);
	}
	
	public void updateEditorLocale(Locale newLocale) {
		Strings.getDefaultStrings().setLocale(newLocale);
		updateComponents();
	}

    /**
     * Zero out any fills in table cells
     */
    public void setFill(Paint fill, Object actionSource) {
    	// The base editor applies the fill first. The table cell colors are then cleared as a
    	// separate action.
    	super.setFill(fill, actionSource);
		removeTableCellColors();
    }

    /**
     * Zero out any fills in table cells
     */
    public boolean setFillActive(boolean isActive) {
    	boolean ret = super.setFillActive(isActive);
		removeTableCellColors();
		return ret;
    }

    /**
     * Remove the cell colors of any tables among the fillables
     */
	protected void removeTableCellColors() {
		// The selection is captured before any action runs, so each clearing action can restore it
		// afterwards.
		DocumentNode[] selection = getSelectionModel().getSelection();
		Object[] fillables = getFillables();
		for(int i = 0; i < fillables.length; i++) {
			if(fillables[i] instanceof VisualTable) {
				VisualTable table = (VisualTable)fillables[i];
				Object[] children = table.getChildArray();
				// Check any of them have background colors
				boolean hit = false;
				// The scan stops at the first child with a non-null "cell background" by setting j
				// past the end. A table with no cells, or with no colored cells, leaves hit false
				// and gets no action.
				for(int j = 0; j < children.length; j++) {
					if(((DocumentNode)children[j]).getValue("cell background") != null) {
						hit = true;
						j = children.length;
					}
				}
				if(hit) {
					try {
						// One action sets "cell background" to null on every child of the table. A
						// failure is printed, and the loop still goes on to the remaining
						// fillables.
						SetValueAction action = new SetValueAction(getDocumentEditor(), table.getChildArray(), "cell background", (Color) null,  null);
						action.setSelectionAfterAction(selection);
						action.setTransparent(true); // Transparent, so user doesn't see the subaction that removed all the cell colors
						getDocumentEditor().getActionManager().perform(action);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Check to see if we're in a background page, and if so, only permit selections there
	 */
	public boolean acceptsSelection() {
		// Compares the canvas shown in the panel with the background master page by identity.
		boolean backgroundPageShowing = appFrame.getVisualCanvasPanel().getCanvas() == ((WebBlenderFrame)appFrame).getBackgroundMasterPage();
		// Accepts only if every selected object is accepted, and the master list is hidden or the
		// background page is showing. For example, with the master list visible and some other
		// master page showing, this returns false.
		return super.acceptsAllInSelection(true) && (!((WebBlenderFrame)appFrame).isMasterListVisible() || backgroundPageShowing);
	}

	/**
	 * This editor only accepts  canvas
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualCanvas;
	}

	/**
	 * WB canvases do not require a fill
	 */
	public boolean isFillRequired() {
		return false;
	}
	
	/**
	 * WB canvases can take file fills
	 */
	public boolean showFileFills() {
		return true;
	}
	
	public void updateComponents() {
		// Both color wells get the same tooltip and enabled state.
		ColorWell[] colorWells = { colorWell1, colorWell2 };
		if(colorWells == null)
			return;
		for(int i = 0; i < colorWells.length; i++) {
			// For a text-only selection the wells use the text tooltip and are disabled when the
			// selected text carries a hyperlink. Any other selection keeps them enabled.
			if(isSelectionOnlyText()) {
				colorWells[i].setToolTipText(Strings.Get("fillEditorColorWellTextToolTip"));
				if(isSelectedTextLink())
					colorWells[i].setEnabled(false);
				else
					colorWells[i].setEnabled(true);
			}
			else {
				colorWells[i].setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
				colorWells[i].setEnabled(true);
			}
		}
		// The base update runs after the well states are set here.
		super.updateComponents();
	}
	
	public boolean isSelectedTextLink() {
		Object[] obj = getSelectionModel().getSelection();
		// Only the first selected object is examined. An empty selection returns false.
		for(int i = 0; i < 1 && i < obj.length; i++) {
			// Look through a scroll pane to the text box it holds
			if(obj[i] instanceof VisualScrollPane)
				obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);
			if(!(obj[i] instanceof VisualTextBox))
				return false;
			VisualTextBox textBox = (VisualTextBox)obj[i];
			if(textBox.isEditing()) {
				int[] selection = textBox.getSelection();
				// A second index of -1 is treated as a caret and collapsed onto the first. For
				// example, {5, -1} becomes {5, 5}.
				if(selection[1] == -1)
					selection[1] = selection[0];
				return textBox.isAttributeDefined(selection[0], selection[1], BasicElement.Hyperlink, true);
			}
			else
				return textBox.isAttributeDefined(0, textBox.getTextLength(), BasicElement.Hyperlink, true);
		}
		return false;
	}
	
	public boolean isSelectionOnlyText() {
		Object[] obj = getSelectionModel().getSelection();
		// An empty selection skips the loop and counts as text-only, returning true.
		for(int i = 0; i < obj.length; i++) {
			// Look through a scroll pane to the text box it holds
			if(obj[i] instanceof VisualScrollPane)
				obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);
			if(!(obj[i] instanceof VisualTextBox))
				return false;
		}
		return true;
	}
	
	protected void createComboBox() {
		// The listener below identifies the selected entry by comparing it with these label
		// objects, so they must stay the same instances that were added.
		colorLabel = new LocalizedLabel("FILL_COLOR_POPUP", Tech4Learning.getIcon("editor/gui/resources/solidColor.png"), 10);
		horizontalLabel = new LocalizedLabel("FILL_LINEAR_HORIZONTAL_POPUP", Tech4Learning.getIcon("editor/gui/resources/linearGradientHorizontal.png"), 10);
		verticalLabel = new LocalizedLabel("FILL_LINEAR_VERTICAL_POPUP", Tech4Learning.getIcon("editor/gui/resources/linearGradientVertical.png"), 10);
		patternLabel = new LocalizedLabel("FILL_FILE_POPUP", Tech4Learning.getIcon("editor/gui/resources/otherFill.png"), 10);

		comboBox = new LocalizedComboBox();
		comboBox.setRenderer(getLabelCellRenderer());
		comboBox.addItem(colorLabel);
		comboBox.addItem(horizontalLabel);
		comboBox.addItem(verticalLabel);
		comboBox.addItem(patternLabel);
		
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Events are ignored while adjustingControls is positive.
				if (adjustingControls > 0) return;
				Object obj = comboBox.getSelectedItem();
				if (obj == colorLabel) {
					setFillType(0, null);
				}
				else if (obj == horizontalLabel) {
					setFillType(6, null);
				}
				else if (obj == verticalLabel) {
					setFillType(7, null);
				}
				else if (obj == patternLabel) {
					/* Deferred until the current event has been handled */
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							chooseTexturePaintFile();
						}
					});
				}
			}
		});
	}

	protected void updateComboBox(Paint p) {
		// Any Paint that is neither a Color nor a GradientPaintExt, null included, selects the
		// file-fill entry.
		boolean isLinearGradient = p instanceof GradientPaintExt;
		boolean isColorOrLinearGradient = (p instanceof Color || isLinearGradient);
		if (isColorOrLinearGradient) {
			if (p instanceof Color)
				comboBox.setSelectedItem(colorLabel);
			else if (isLinearGradient) {
				// Horizontal or vertical, by the dominant axis
				GradientPaintExt gradient = (GradientPaintExt)p;
				Point2D start = gradient.getStart(), end = gradient.getEnd();
	            double dx = Math.abs(start.getX() - end.getX());
	            double dy = Math.abs(start.getY() - end.getY());
	            // The dominant axis decides. Start (0,0) and end (100,20) give dx 100 > dy 20, so
	            // horizontal. Equal spans, such as a diagonal, pick vertical.
	            if(dx > dy)
					comboBox.setSelectedItem(horizontalLabel);
	            else
	            	comboBox.setSelectedItem(verticalLabel);
			}
		}
		else
			comboBox.setSelectedItem(patternLabel);
	}

	public JComponent[][] getComponents() {
		JComponent mainID;
		if (isFillActive())
			mainID = fillCheckbox;
		else
			mainID = fillLabel;
		// Three rows: identification and type chooser, color wells, then preview with the file
		// button.
		return new JComponent[][] { { idPanel, comboBox }, { colorWellLabel, colorWellPanel },
				{ previewLabel, previewPanel, changeFileButton }};
	}

}
