/*
 * Edits the transition into a canvas through an inner panel: a list of transitions, a combo box of
 * that transition's options, an optional duration spinner and an optional background checkbox with
 * a color well. Picking a transition reloads the options and then applies; the other controls
 * apply directly, and applying calls the subclass's applyTransition, which reads the choice back
 * through the getUI getters. loadSettings copies the model canvas into the controls with the
 * counter raised, so loading never triggers an apply. Subclasses choose what is offered by
 * overriding getAvailableTransitions, showDuration, showBackground and getModelTransitionDuration.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits the transition into a canvas: the transition is chosen from a list, then its option, and,
 * where the subclass shows them, the duration and a background color. Each choice is applied
 * through applyTransition().
 */
public abstract class BasicTransitionEditor extends Editor {

	/** Nonzero while changes are applied or the controls are loaded, so they are not applied again. */
	protected int adjusting = 0;

	/**
	 * Built in the constructor, after the superclass constructor has run.
	 */
	protected TransitionLibraryPanel libraryPanel;

	/**
	 * The controls: the list of transitions, the option, the duration and the background.
	 */
	public class TransitionLibraryPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		DefaultListModel listModel = new DefaultListModel();
		JList list = new JList(listModel);
		JComboBox optionComboBox = new JComboBox();
		LocalizedLabel optionLabel = new LocalizedLabel("transitionOptionLabel");
		LocalizedLabel durationLabel = new LocalizedLabel("transitionDurationLabel");
		/**
		 * Seconds, starting at 1.0, from 0.1 to 10.0 in steps of 0.1.
		 */
		JSpinner duration = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));
		public LocalizedCheckBox backgroundButton = new LocalizedCheckBox("transitionBackgroundLabel");
		public ColorWell background = new ColorWell(Color.black);

		public TransitionLibraryPanel() {
			super(new GridBagLayout());
			setOpaque(false);
			// The transitions and the optional rows are decided once, here in the panel's
			// constructor, and are not revisited later.
			ResourceObject[] transitions = getAvailableTransitions();
			for (int i = 0; i < transitions.length; i++) {
				listModel.addElement(transitions[i]);
			}
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new ResourceLabelListCellRenderer(ResourceLabelListCellRenderer.LIST_MODE, list));
			// Selecting the first entry lets the options be loaded for it at the end of the
			// constructor.
			if (listModel.size() > 0) {
				list.setSelectedIndex(0);
			}
			// Row 0 holds the list, spanning both columns and taking all extra height; each later
			// row pairs a right-aligned label in column 0 with a left-aligned control in column 1.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(3, 3, 3, 3);
			add(new JScrollPane(list), c);
			c.gridy++;
			c.gridwidth = 1;
			c.weighty = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			add(optionLabel, c);
			c.gridx = 1;
			c.anchor = GridBagConstraints.WEST;
			// the combo box fills its column rather than asking for its width, as the inspector's
			// stretched ones do, so that the panel fits the inspector and the list gets its height
			optionComboBox.setPreferredSize(new Dimension(20, optionComboBox.getPreferredSize().height));
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(optionComboBox, c);
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			// gridy advances only when a row is added, so leaving out the duration or background
			// row leaves no gap.
			if (showDuration()) {
				c.gridy++;
				c.gridx = 0;
				c.anchor = GridBagConstraints.EAST;
				add(durationLabel, c);
				c.gridx = 1;
				c.anchor = GridBagConstraints.WEST;
				add(duration, c);
			}
			if (showBackground()) {
				c.gridy++;
				c.gridx = 0;
				c.anchor = GridBagConstraints.EAST;
				add(backgroundButton, c);
				c.gridx = 1;
				c.anchor = GridBagConstraints.WEST;
				add(background, c);
			}
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Selection events are skipped while the user is still dragging and while
					// settings are being loaded.
					if (e.getValueIsAdjusting() || adjusting > 0) {
						return;
					}
					// The options are reloaded before applying, so applyTransition reads an option
					// that belongs to the new transition.
					loadOptions(selectedTransition(), null);
					apply();
				}
			});
			ActionListener applyListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					apply();
				}
			};
			optionComboBox.addActionListener(applyListener);
			backgroundButton.addActionListener(applyListener);
			background.addActionListener(applyListener);
			duration.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					apply();
				}
			});
			// Fills the option box for the transition preselected above.
			loadOptions(selectedTransition(), null);
		}

		Transition selectedTransition() {
			// The cast relies on the list holding TransitionObject entries, as
			// getAvailableTransitions builds them.
			TransitionLibraryObject.TransitionObject o = (TransitionLibraryObject.TransitionObject) list.getSelectedValue();
			return o == null ? null : (Transition) o.getObject();
		}

		private void apply() {
			// Every control routes through here, so nothing is applied while the counter is
			// raised.
			if (adjusting > 0) {
				return;
			}
			applyTransition();
		}

		private void loadOptions(Transition t, TransitionOption selected) {
			adjusting++;
			try {
				// Clearing and refilling the combo box fires its action events; the raised counter
				// keeps them from applying.
				optionComboBox.removeAllItems();
				TransitionOption[] options = t == null ? new TransitionOption[0] : TransitionManager.getOptions(t);
				for (int i = 0; i < options.length; i++) {
					optionComboBox.addItem(options[i]);
				}
				// With no option given, the combo box keeps the first item added as its selection.
				if (selected != null) {
					optionComboBox.setSelectedItem(selected);
				}
				// Left disabled when there is nothing to choose between, which is the case with
				// zero or one option.
				optionComboBox.setEnabled(options.length > 1);
			} finally {
				adjusting--;
			}
		}

		/**
		 * Shows the transition, option, duration and background of the model.
		 */
		public void loadSettings() {
			adjusting++;
			try {
				TransitionCanvas tc = getModelTransitionCanvas();
				Transition t = tc == null ? null : tc.getTransition();
				// If no entry equals the model's transition, including when there is none, the
				// list keeps its current selection.
				for (int i = 0; i < listModel.size(); i++) {
					if (((ResourceObject) listModel.get(i)).getObject().equals(t)) {
						list.setSelectedIndex(i);
						list.ensureIndexIsVisible(i);
					}
				}
				loadOptions(selectedTransition(), tc == null ? null : tc.getTransitionOption());
				// Raised to the spinner's minimum of 0.1, so a stored duration of 0 shows as 0.1.
				duration.setValue(new Double(Math.max(0.1, getModelTransitionDuration())));
				if (tc != null) {
					backgroundButton.setSelected(tc.isBackgroundFillActive());
					Paint p = tc.getBackgroundFill();
					// Only a plain color is shown in the well; any other background paint leaves
					// the well unchanged.
					if (p instanceof Color) {
						background.setColor((Color) p);
					}
				}
			} finally {
				adjusting--;
			}
		}
	}

	public BasicTransitionEditor(ApplicationFrame appFrame) {
		super(appFrame);
		libraryPanel = new TransitionLibraryPanel();
	}

	/**
	 * Applies the transition chosen in the controls to the selection.
	 */
	protected abstract void applyTransition();

	/**
	 * The transitions the list offers.
	 */
	protected ResourceObject[] getAvailableTransitions() {
		Transition[] t = TransitionManager.getTransitions(false);
		ResourceObject[] objects = new ResourceObject[t.length];
		for (int i = 0; i < t.length; i++) {
			objects[i] = new TransitionLibraryObject.TransitionObject(t[i]);
		}
		return objects;
	}

	protected boolean showDuration() {
		return false;
	}

	protected boolean showBackground() {
		return true;
	}

	/**
	 * The canvas whose transition the controls show: the leading selection, or else the first
	 * selected transition canvas.
	 */
	protected TransitionCanvas getModelTransitionCanvas() {
		// The leading selection wins; otherwise the selection is scanned in order and the first
		// transition canvas found is used.
		DocumentNode lead = getLeadingSelection();
		if (lead instanceof TransitionCanvas) {
			return (TransitionCanvas) lead;
		}
		DocumentNode[] selection = getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof TransitionCanvas) {
				return (TransitionCanvas) selection[i];
			}
		}
		return null;
	}

	/**
	 * The duration of the model's transition, in seconds.
	 */
	protected double getModelTransitionDuration() {
		// A fixed 1.0 unless a subclass overrides it.
		return 1.0;
	}

	public TransitionLibraryObject.TransitionObject getUITransitionLibraryObject() {
		return (TransitionLibraryObject.TransitionObject) libraryPanel.list.getSelectedValue();
	}

	public Transition getUITransition() {
		return libraryPanel.selectedTransition();
	}

	public TransitionOption getUITransitionOption() {
		return (TransitionOption) libraryPanel.optionComboBox.getSelectedItem();
	}

	/**
	 * The duration set in the controls, in seconds.
	 */
	public double getUITransitionDuration() {
		// The spinner model holds a Number, so the value is read through Number rather than cast
		// to Double.
		return ((Number) libraryPanel.duration.getValue()).doubleValue();
	}
}
