/*
 * Shows a titled sub-panel in an inspector around a supplied component, with a back button and an
 * optional bottom component, and removes itself when the selection changes or the button is
 * pressed. The constructor registers a selection listener at once, and dismiss both unregisters it
 * and removes the sheet. The panel is built lazily on the first getContents call and cached. The
 * name comes from the title label's key, the menu from the inspector's editor sheet, and
 * visibility from the parent editor.
 */
package com.t4l.editor;

import com.t4l.Application;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class EditorSubpanel
	implements InspectorSheet
{
	Inspector inspector;
	JPanel contents;
	JComponent middle, bottomComponent;
	LocalizedLabel label;
	Editor parent;
	JComponent heart;
	JButton button = new LocalizedButton("EditingPanel.GoBackButton");
	SelectionModel selectionModel;
	ChangeListener selectionListener;
	/**
	 * inspector, parent, titleKey and heartContents must be non-null or a NullPointerException is
	 * thrown; bottomComponent may be null. selectionModel is dereferenced when the listener is
	 * added, so the sheet starts listening as soon as it is constructed.
	 */
	public EditorSubpanel(Inspector inspector, Editor parent, String titleKey, JComponent heartContents, JComponent bottomComponent, SelectionModel selectionModel) {
		if (inspector == null)
			throw new NullPointerException();
		if (parent == null)
			throw new NullPointerException();
		if (titleKey == null)
			throw new NullPointerException();
		if (heartContents == null)
			throw new NullPointerException();
		this.heart = heartContents;
		this.inspector = inspector;
		this.parent = parent;
		this.bottomComponent = bottomComponent;
		label = new LocalizedLabel(titleKey, LocalizedLabel.CENTER);
		
		// Whenever the selection changes, we dismiss this pane.
		this.selectionModel = selectionModel;
		selectionListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				dismiss();
			}
		};
		selectionModel.addChangeListener(selectionListener);
	}
	/**
	 * Both selection changes and the back button end up here; the listener is removed first, so
	 * later selection changes no longer reach this instance.
	 */
	private void dismiss() {
		selectionModel.removeChangeListener(selectionListener);
		inspector.removeSheet(this);
	}
	/**
	 * The GridBag rows are the title (row 0) and separator (row 1), then the heart, the button, a
	 * filler and the optional bottom component. The button listener is added inside this block, so
	 * it is attached only once.
	 */
	public javax.swing.JComponent getContents() {
		if (contents == null) {
			contents = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(5,5,5,5);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = c.HORIZONTAL;
			c.anchor = c.CENTER;
			
			// In low resolution mode the title and separator are skipped and the heart takes row
			// 0.
			if (!Application.LOW_RESOLUTION_MODE) {
				Font font = Editor.defaultFont;
				// The title is 4 points larger than Editor.defaultFont, e.g. 12 becomes 16.
				label.setFont(font.deriveFont(font.getSize2D() + 4.0f));
				contents.add(label, c);
				c.gridy++;
				c.fill = c.HORIZONTAL;
				c.weightx = 1.0;
				c.weighty = 0.0;
				c.anchor = c.NORTH;
				JSeparator separator = new JSeparator();
				separator.setBackground(Application.lightPanel);
				contents.add(separator, c);
				c.gridy++;
			}

			c.weightx = 1.0;
			c.insets = new Insets(0,0,0,0);
			c.anchor = c.NORTH;
			contents.add(heart, c);
			c.gridy++;
			
			// With fill NONE the button keeps its preferred size instead of stretching across the
			// row.
			c.fill = c.NONE;
			c.insets = new Insets(5,5,5,5);
			contents.add(button, c);
			c.gridy++;
			
			// The transparent filler takes all the spare vertical space (weighty 1), keeping the
			// rows above at the top and the bottom component at the bottom.
			c.weighty = 1;
			c.insets = new Insets(0,0,0,0);
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			contents.add(fluff, c);
			if (bottomComponent != null) {
				c.gridy++;
				c.weighty = 0;
				c.anchor = c.SOUTH;
				c.fill = c.BOTH;
				c.weightx = 1;
				contents.add(bottomComponent, c);
			}
			
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dismiss();
				}
			});
		};
		return contents;
	}
	/**
	 * Returns the localization key, not the translated title.
	 */
	public String getName() {
		return label.getTextKey();
	}
	public void populateMenu(JMenu menu) {
		inspector.getEditorInspectorSheet().populateMenu(menu);
	}
	public boolean shouldShow() {
		return parent.shouldShow();
	}
	/**
	 * contents is null until getContents has run.
	 */
	public void updateLocale(Locale locale) {
		Localization.update(contents, locale);
	}
}
