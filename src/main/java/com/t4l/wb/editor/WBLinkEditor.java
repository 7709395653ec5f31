/*
 * Provides the link inspector for the selected visual component. It has a compact row with a combo
 * box, a current-link label and an edit button, plus a detailed subpanel with radio buttons for
 * none, page, web, file and email links, a trigger delay and a target window. updateComponents()
 * reads the current links, fills the detailed panel and maps the first link to a combo index; user
 * choices go back out through setLink and related inherited setters. The shared counter
 * adjustingControls is raised during programmatic refreshes so the listeners ignore the events
 * those refreshes fire. A document listener caches each component's latest link per type as a
 * transient value, so switching type can restore an earlier target without a dialog.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.editor.LinkEditor;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedColorWell;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.CustomInputDialog;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.transition.PageTransitionConstants;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetLinkAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBLinkEditor extends LinkEditor {
	/**
	 * Keys under which the document listener in the constructor stores a component's latest link
	 * of each type as a transient value; the choose methods and the page radio button read them
	 * back.
	 */
	String URLCACHE = "cache_url_key";

	String MAILTOCACHE = "cache_maito_key";

	/**
	 * Shared by navigation links and TYPE_ANOTHER_PAGE links, and read when the page radio button
	 * is pressed.
	 */
	String PAGENAVIGATIONCACHE = "cache_page_key";

	String FILECACHE = "cache_file_key";

	/**
	 * Created in the constructor; updateComponents() checks it for null before using it.
	 */
	DetailedPanel detailedPanel;

	/**
	 * Created inside DetailedPanel's constructor and added as one of that panel's rows; it is
	 * visible only for text boxes.
	 */
	LinkStylePanel linkStylePanel;

	/**
	 * Shows the readable name of the current link; the constructor fixes its preferred width at 5,
	 * so the width does not follow the text.
	 */
	LocalizedLabel linkLabel = new LocalizedLabel("textLinkEditorNoneLabel");

	LocalizedLabel label = new LocalizedLabel("textLinkEditorHyperLinkLabel");

	LocalizedButton edit = new LocalizedButton("textLinkEditorEditButtonLabel");

	/**
	 * Compact link chooser whose eight items are built by updatePageList(): indexes 0–3 are
	 * navigation, 4 is none, 5 web, 6 file and 7 email. actionListener and updateComponents() rely
	 * on this same order.
	 */
	LocalizedComboBox comboBox = new LocalizedComboBox();

	/**
	 * Maps Integer.valueOf(link type) to the last String or File entered for that type, which is
	 * used as a dialog's starting value.
	 */
	Hashtable defaultValues = new Hashtable(); // used to keep default values
											   // for link types

	private void chooseURL(VisualComponent comp, Hyperlink hyperlink,
			boolean setData) {
		// The dialog's starting text is chosen by precedence: the panel default, then the
		// component's cached URL link, then the current link if it is a URL, and finally the empty
		// string. With setData false and a cached URL, the cached link is reapplied and no dialog
		// opens.
		String msg = Strings.Get("linkEditorWWWDialogMessage");
		String title = Strings.Get("linkEditorWWWDialogTitle");
		try {
			// The last URL typed in this panel is kept in
			// defaultValues, which updatePanel() clears on every refresh.
			String defaultLink = (String) defaultValues.get((Integer
					.valueOf(Hyperlink.TYPE_URL)));
			if (comp != null) {
				Hyperlink lastURLLink = (Hyperlink) comp
						.getTransientValue(URLCACHE);
				// The radio-button path passes setData false and reapplies the cached link
				// directly. The edit button and combo paths pass true and only use the cache to
				// prefill the dialog.
				if (lastURLLink != null && !setData) {
					setLink(lastURLLink);
					return;
				} else if (lastURLLink != null) {
					defaultLink = lastURLLink.getObject().toString();
				}
			}

			// Example: the cache holds a.html but the component now links to b.html, so the dialog
			// opens with b.html.
			if (hyperlink != null && hyperlink.getType() == Hyperlink.TYPE_URL) {
				defaultLink = hyperlink.getObject().toString();
			}
			// use the current URL link if there is one
			if (defaultLink == null)
				defaultLink = "";

			final CustomInputDialog urlDialog = new CustomInputDialog(
					getDocumentEditor().getRootFrame(), title, msg, // parent,
					// title,
					// message
					defaultLink); // initialValue
			String newUrl = urlDialog.getText(); // waits for action...

			// Return values -1 and 0 both count as cancel. updateComponents() first resets the
			// controls to the unchanged link, and then UserCancelledException propagates out of
			// this method.
			if (urlDialog.getReturnVal() == -1 // cancelled
					|| urlDialog.getReturnVal() == 0) {
				updateComponents();
				throw new UserCancelledException();
			} else if (newUrl == null || newUrl.length() <= 0) { // delete
				// current
				// link
				setLink(null);
				updateComponents();
				return;
			} else {
				// The text is stored both as the link and as the panel default, and the radio
				// buttons are refreshed from a Hyperlink built from the same string.
				setLink(newUrl);
				defaultValues.put(Integer.valueOf(Hyperlink.TYPE_URL), newUrl);
				detailedPanel.updateLinkButtons(new Hyperlink[] {
						new Hyperlink(newUrl) });
			}
		} catch (HeadlessException ex) {
			// With no display available, the exception is only printed and the link is left as it
			// was.
			ex.printStackTrace();
		}

	}

	private void chooseMAILTO(VisualComponent comp, Hyperlink hyperlink,
			boolean setData) {
		// Follows the same flow as chooseURL, using the MAILTOCACHE key and the TYPE_MAILTO
		// default.
		String msg = Strings.Get("linkEditorEmailDialogLabel");
		String title = Strings.Get("linkEditorEmailDialogTitle");
		try {
			String defaultLink = (String) defaultValues.get((Integer
					.valueOf(Hyperlink.TYPE_MAILTO)));
			if (comp != null) {
				Hyperlink lastMailLink = (Hyperlink) comp
						.getTransientValue(MAILTOCACHE);
				if (lastMailLink != null && !setData) {
					setLink(lastMailLink);
					return;
				} else if (lastMailLink != null) {
					defaultLink = lastMailLink.getObject().toString();
				}
			}
			if (hyperlink != null && hyperlink.getType() == Hyperlink.TYPE_MAILTO) {
				defaultLink = hyperlink.getObject().toString();
			}
			// use the current mail link if there is one
			if (defaultLink == null)
				defaultLink = "";

			final CustomInputDialog mailtoDialog = new CustomInputDialog(
					getDocumentEditor().getRootFrame(), title, msg, // parent,
					// title,
					// message
					defaultLink); // initialValue
			String mailAddress = mailtoDialog.getText(); // waits for
			// action...

			if (mailtoDialog.getReturnVal() == -1 // cancelled
					|| mailtoDialog.getReturnVal() == 0) {
				updateComponents();
				throw new UserCancelledException();
			} else if (mailAddress == null || mailAddress.length() <= 0) { // delete
				// current
				// link
				setLink(null);
				updateComponents();
				return;
			} else {
				// An address without '@' only shows an error dialog; it is still applied as the
				// link below. Example: "bob" shows the error and then becomes the mailto link.
				if (mailAddress.indexOf('@') == -1) {
					MessageDialog.showErrorDialog(
							getDocumentEditor().getRootFrame(), Strings
									.Get("linkEditorEmailInvalidError")); // warns
					// about
					// an
					// address
					// without
					// '@'
				}
				if (mailAddress.length() > 0) {
					setLink(mailAddress);
					defaultValues.put(Integer.valueOf(Hyperlink.TYPE_MAILTO), mailAddress);
					detailedPanel.updateLinkButtons(new Hyperlink[] {
							new Hyperlink(mailAddress) });
				} else {
					updateComponents();
				}
			}
		} catch (HeadlessException ex) {
			ex.printStackTrace();
		}

	}

	private void chooseFILE(VisualComponent comp, Hyperlink hyperlink,
			boolean setData) {
		// Uses the same precedence as chooseURL, but the values are File objects and the picker is
		// MiscFileDialog. A cached or current file link must hold a File, or the casts below throw
		// ClassCastException. Nothing here clears the link.
		String title = Strings.Get("linkEditorFileDialogTitle");
		try {
			File defaultValue = (File) defaultValues
					.get((Integer.valueOf(Hyperlink.TYPE_FILE)));
			if (comp != null) {
				Hyperlink lastFileLink = (Hyperlink) comp
						.getTransientValue(FILECACHE);
				if (lastFileLink != null && !setData) {
					setLink(lastFileLink);
					return;
				} else if (lastFileLink != null) {
					defaultValue = (File) lastFileLink.getObject();
				}
			}

			if (hyperlink != null && hyperlink.getType() == Hyperlink.TYPE_FILE) {
				defaultValue = (File) hyperlink.getObject();
			}
			final File f = MiscFileDialog.openFileDialog(defaultValue,
					appFrame, null, title);
			// A null result from the dialog is treated as cancel: the controls are reset and
			// UserCancelledException is thrown.
			if (f == null) {
				updateComponents();
				throw new UserCancelledException();
			}
			setLink(f);
			defaultValues.put(Integer.valueOf(Hyperlink.TYPE_FILE), f);
			detailedPanel.updateLinkButtons(new Hyperlink[] { new Hyperlink(f) });
		} catch (HeadlessException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each programmatic refresh increments this counter inside try/finally, and each listener
	 * returns at once while it is above zero. This keeps setSelectedIndex and setSelected calls
	 * made during a refresh from writing links back. A counter lets refreshes nest:
	 * updateComponents() raises it to 1, detailedPanel.updatePanel() to 2 and back to 1, then
	 * updatePageList() to 2 again.
	 */
	private int adjustingControls = 0;

	String setting = "";

	int mode;

	Object newLink;

	/**
	 * Handles the compact combo box. The counter is checked when the event arrives, and the work
	 * runs later through invokeLater, reading the combo index at that moment. Indexes follow
	 * updatePageList(): 0–3 set navigation constants, 4 clears the link, and 5–7 open the URL,
	 * file or email dialog with setData true so a dialog always appears.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0)
				return;
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int selectedIndex = comboBox.getSelectedIndex();
					// If the leading selection is not a VisualComponent, c and link stay null and
					// the choose methods skip the cache.
					Object obj = getSelectionModel().getLeadingSelection();
					VisualComponent c = null;
					Hyperlink link = null;
					if (obj instanceof VisualComponent) {
						c = (VisualComponent) obj;
						link = c.getLink();
					}
					if (selectedIndex == 0) { // LINK_NEXT
						setLink(Hyperlink.LINK_NEXT);
					} else if (selectedIndex == 1) { // LINK_PREVIOUS
						setLink(Hyperlink.LINK_PREVIOUS);
					} else if (selectedIndex == 2) { // LINK_FIRST
						setLink(Hyperlink.LINK_FIRST);
					} else if (selectedIndex == 3) { // LINK_LAST
						setLink(Hyperlink.LINK_LAST);
					} else if (selectedIndex == 4) { // deletes the link
						setLink(null);
					} else if (selectedIndex == 5) { // opens the URL dialog
						chooseURL(c, link, true);
					} else if (selectedIndex == 6) { // opens the file dialog
						chooseFILE(c, link, true);
					} else if (selectedIndex == 7) { // opens the mail address
													 // dialog
						chooseMAILTO(c, link, true);
					}
				}
			});
		}
	};

	/**
	 * A row with a label and a color well for the link text color. It is shown only when the
	 * leading selection, after replacing a button member with its group and a scroll pane with its
	 * first child, is a text box.
	 */
	class LinkStylePanel extends JPanel implements Localizable {
		LocalizedColorWell colorWell = new LocalizedColorWell(Color.BLUE);

		JLabel label = new JLabel();

		public LinkStylePanel() {
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = Editor.normalInsets;

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			add(label, c);
			c.gridx++;
			add(colorWell, c);
			c.gridx++;
			// A weighted empty panel takes the leftover width so the label and the well stay
			// packed to the left.
			c.weightx = 1;
			c.fill = GridBagConstraints.BOTH;
			add(new JPanel(), c);

			installEventKeyListeners(colorWell);
			colorWell.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjustingControls > 0)
						return;
					// Raising the counter while the color is written keeps any refresh triggered
					// by setLinkColor from re-entering this listener.
					adjustingControls++;
					try {
						setLinkColor(colorWell.getColor(), eventKey);
					} finally {
						adjustingControls--;
					}
				}
			});

			updateLocale(Locale.getDefault());
		}

		/**
		 * Counts links whose type is not TYPE_NONE. Each entry must be non-null.
		 */
		private int countActiveLinks(Hyperlink[] links) {
			int ctr = 0;
			for (int i = 0; i < links.length; i++) {
				if (links[i].getType() != Hyperlink.TYPE_NONE)
					ctr++;
			}
			return ctr;
		}

		/**
		 * Visibility depends on the leading selection, not on the links argument. A member inside
		 * a button group is replaced by the group, so a text box inside a button hides this row,
		 * because the group is not a VisualTextBox.
		 */
		public void updatePanel(Hyperlink links[]) {
			Object c = getSelectionModel().getLeadingSelection();
			if (c instanceof VisualMember) {
				VisualGroup g = ((VisualMember) c)
						.getParentGroup((VisualMember) c);
				if (g != null && g.isButton())
					c = g;
			}
			if (c instanceof VisualScrollPane)
				c = ((VisualScrollPane) c).getChildAt(0);

			if (c instanceof VisualTextBox) {
				linkStylePanel.setVisible(true);

				// When links differ, only the first color is shown; with an empty result the well
				// falls back to blue, its initial color.
				Color[] linkColors = getLinkColors(links);
				if (linkColors.length > 0)
					colorWell.setColor(linkColors[0]);
				else
					colorWell.setColor(Color.blue);

				// The well is disabled when every link is TYPE_NONE, for example a text box with
				// no link.
				colorWell.setEnabled(countActiveLinks(links) > 0);
			} else {
				linkStylePanel.setVisible(false);
			}
		}

		/**
		 * Switches the shared default Strings table to l before reading the tooltip and label
		 * text.
		 */
		public void updateLocale(java.util.Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			colorWell.setToolTipText(Strings.Get("linkTextColorTip"));
			label.setText(Strings.Get("linkTextColorLabel"));
		}
	}

	/**
	 * After the tooltip, updateComponents() refreshes the label and, unless it returns early,
	 * rebuilds the combo items through updatePageList(). The detailed panel's children are then
	 * relocalized.
	 */
	public void updateEditorLocale(java.util.Locale l) {
		super.updateEditorLocale(l);
		linkLabel.setToolTipText(new LocalizedString.Basic(
				"textLinkEditorCurrentLinkTooltip"));
		updateComponents();
		Localization.update(detailedPanel, l);
	}

	/**
	 * The full link subpanel opened by the edit button. Its link-type radio buttons are not in a
	 * ButtonGroup: actionListener and updateLinkButtons keep them exclusive by hand, which allows
	 * all five to be cleared for mixed selections. isDirty() and save() report true and store
	 * nothing, because the listeners apply each change as it happens.
	 */
	class DetailedPanel extends SaveablePanel implements Localizable,
			PageTransitionConstants {
		LocalizedRadioButton noneButton;

		LocalizedRadioButton pageButton;

		LocalizedRadioButton urlButton;

		LocalizedRadioButton fileButton;

		LocalizedRadioButton mailtoButton;

		LocalizedComboBox pageList;

		LocalizedButton editUrl;

		LocalizedButton editMailto;

		LocalizedButton editFile;

		LocalizedLabel triggerLabel = new LocalizedLabel(
				"LinkEditor.triggerLabel");

		LocalizedComboBox triggerComboBox = new LocalizedComboBox();

		/**
		 * Double values from 0 to 600 in steps of 1; the value is written as a float delay by
		 * changeListener.
		 */
		LocalizedSpinner triggerDuration = new LocalizedSpinner(
				new javax.swing.SpinnerNumberModel(0D, 0D, 600D, 1D),
				"LinkEditor.durationTip");

		LocalizedLabel windowLabel = new LocalizedLabel(
				"LinkEditor.windowLabel");

		LocalizedRadioButton sameButton = new LocalizedRadioButton(
				"LinkEditor.openSameWindowButton");

		LocalizedRadioButton newButton = new LocalizedRadioButton(
				"LinkEditor.openNewWindowButton");

		LocalizedLabel titleLabel = new LocalizedLabel("linkEditorLinkToTitle");

		LocalizedLabel colorLabel = new LocalizedLabel("linkEditorColorLabel");

		boolean liveInteraction;

		InspectorLayout layout;

		/**
		 * Holds only the same-window and new-window buttons.
		 */
		ButtonGroup targetWindowBtnGroup;

		/**
		 * Only the duration spinner is registered here. Its Number value is narrowed to float and
		 * written together with the current eventKey.
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls > 0)
					return;
				if (e.getSource() == triggerDuration) {
					setLinkDelay(
							((Number) triggerDuration.getValue()).floatValue(),
							eventKey);
				}
			}
		};

		/**
		 * Every control of the panel reports here. The event's timestamp is stored in the
		 * inherited eventKey before any setter runs. Radio selection is made exclusive by hand
		 * first, and then the event source decides the action.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;
				eventKey = new Long(e.getWhen());
				Object obj = getSelectionModel().getLeadingSelection();
				if (obj instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) obj;
					// Scroll panes are unwrapped to their first child, so the link dialogs read
					// the child's current link.
					if (c instanceof VisualScrollPane) {
						c = (VisualComponent) ((VisualScrollPane) c)
								.getChildAt(0);
					}
					if (e.getSource() instanceof JRadioButton
							&& ((JRadioButton) e.getSource()).isSelected()) {
						noneButton.setSelected(noneButton == e.getSource());
						pageButton.setSelected(pageButton == e.getSource());
						mailtoButton
								.setSelected(mailtoButton == e.getSource());
						urlButton.setSelected(urlButton == e.getSource());
						fileButton.setSelected(fileButton == e.getSource());
					}

					if (e.getSource() == triggerComboBox) {
						// Index 0 is the click trigger and 1 the timed trigger; -1, which
						// updatePanel sets for mixed selections, changes nothing.
						if (triggerComboBox.getSelectedIndex() != -1) {
							setLinkDelayActive(triggerComboBox
									.getSelectedIndex() == 1);
						}
					} else if (e.getSource() == noneButton) { // sets to no text
															  // link defined
						setLink(null);
					} else if (e.getSource() == pageList) { // the pageList
															// combo box
						adjustingControls++;
						// The counter keeps events fired while the link is applied from
						// re-entering this listener.
						try {
							pageButton.setSelected(true);
							// appFrame must be a WebBlenderFrame for this cast to succeed.
							VisualCanvasGroup group = ((WebBlenderFrame) appFrame)
									.getGroup();
							int listIndex = pageList.getSelectedIndex();
							if (listIndex == 0) { // LINK_NEXT
								setLink(Hyperlink.LINK_NEXT);
							} else if (listIndex == 1) { // LINK_PREVIOUS
								setLink(Hyperlink.LINK_PREVIOUS);
							} else if (listIndex == 2) { // LINK_FIRST
								setLink(Hyperlink.LINK_FIRST);
							} else if (listIndex == 3) { // LINK_LAST
								setLink(Hyperlink.LINK_LAST);
							} else if (listIndex == 4) { // separator
								// Picking the separator sets no link. updateComponents() is
								// deferred so the list is reset to the real link after this
								// handler and its counter have unwound.
								javax.swing.SwingUtilities
										.invokeLater(new Runnable() {
											public void run() {
												updateComponents();
											}
										});
							} else { // canvas object-- sets link directly to
									 // canvas object
								Object canvas = group.getCanvas(pageList
										.getSelectedIndex() - 5);
								// Canvas entries start after the four navigation items and the
								// separator, so list index 5 is canvas 0; for example, index 7
								// links to canvas 2.
								setLink(canvas);
							}
						} finally {
							adjustingControls--;
						}
					} else if (e.getSource() == pageButton) { // replays the
															  // last set
															  // Navigation
															  // Link
						DocumentNode node = getLeadingSelection();
						// Restores the last cached navigation or page link for this node, falling
						// back to LINK_NEXT when none has been cached.
						Hyperlink lastNavigationLink = (Hyperlink) node
								.getTransientValue(PAGENAVIGATIONCACHE);
						if (lastNavigationLink != null) {
							setLink(lastNavigationLink);
						} else {

							setLink(Hyperlink.LINK_NEXT);
						}
					} else if (e.getSource() == editUrl) {
						// The edit buttons pass setData true, so a dialog always opens, prefilled
						// from the cache or the current link.
						chooseURL(c, c.getLink(), true);
					} else if (e.getSource() == editFile) {
						chooseFILE(c, c.getLink(), true);
					} else if (e.getSource() == editMailto) {
						chooseMAILTO(c, c.getLink(), true);
					} else if (e.getSource() == urlButton) { // reuses the last
															 // used URL -
															 // opens dialog if
															 // null
						chooseURL(c, c.getLink(), false);
					} else if (e.getSource() == fileButton) { // reuses the
															  // last used
															  // filelink or
															  // opens a new
															  // one
						chooseFILE(c, c.getLink(), false);
					} else if (e.getSource() == mailtoButton) { // reuses the
																// current
																// email
																// target or
																// opens a new
																// one
						chooseMAILTO(c, c.getLink(), false);
					} else if (e.getSource() == sameButton) {
						// These are the standard HTML target names for the same window and for a
						// new window.
						setLinkTarget("_self");
					} else if (e.getSource() == newButton) {
						setLinkTarget("_blank");
					}
				}
			}
		};

		public DetailedPanel(boolean liveInteraction) {
			this.liveInteraction = liveInteraction;
			// linkStylePanel is an outer-class field and is created here so it can be added as a
			// row of this panel.
			linkStylePanel = new LinkStylePanel();
			layout = new com.obberex.inspector.InspectorGridBagLayout(this, false);

			noneButton = new LocalizedRadioButton("linkEditorLinkNone");
			pageButton = new LocalizedRadioButton("linkEditorLinkPage");
			urlButton = new LocalizedRadioButton("linkEditorLinkWWW");
			fileButton = new LocalizedRadioButton("linkEditorLinkFile");
			mailtoButton = new LocalizedRadioButton("linkEditorLinkEmail");
			editUrl = new LocalizedButton("linkEditorURLEdit");
			editMailto = new LocalizedButton("linkEditorMailEdit");
			editFile = new LocalizedButton("linkEditorLinkBrowse");

			pageList = new LocalizedComboBox();
			pageList.setToolTipText(new LocalizedString.Basic(
					"linkEditorPageComboBoxTip"));
			// The listener is attached before the list has items; populatePageList() later fills
			// it under the counter, so those events are ignored.
			pageList.addActionListener(actionListener);

			targetWindowBtnGroup = new ButtonGroup();
			targetWindowBtnGroup.add(sameButton);
			targetWindowBtnGroup.add(newButton);
			// A new window is the initial choice; updatePanel later sets it from the links.
			targetWindowBtnGroup.setSelected(newButton.getModel(), true);

			noneButton.addActionListener(actionListener);
			pageButton.addActionListener(actionListener);
			urlButton.addActionListener(actionListener);
			fileButton.addActionListener(actionListener);
			mailtoButton.addActionListener(actionListener);
			editUrl.addActionListener(actionListener);
			editMailto.addActionListener(actionListener);
			editFile.addActionListener(actionListener);
			triggerComboBox.addActionListener(actionListener);
			triggerDuration.addChangeListener(changeListener);

			sameButton.addActionListener(actionListener);
			newButton.addActionListener(actionListener);

			layout.addRow(titleLabel, 2, true);
			layout.addRow(noneButton, 2, false);
			layout.addRow(Editor.createAlignedPanel(pageButton, pageList),
					2, true);

			layout.addRow(Editor.createAlignedPanel(urlButton, editUrl),
					2, true);
			layout.addRow(Editor.createAlignedPanel(fileButton, editFile),
					2, true);
			layout.addRow(Editor.createAlignedPanel(mailtoButton, editMailto),
					2, true);
			layout.addRow(linkStylePanel, 2, true);
			layout.addRow(new JSeparator(), 2, true);
			layout.addRow(triggerLabel, Editor.createAlignedPanel(
					triggerComboBox, triggerDuration), true);

			layout
					.addRow(windowLabel, Editor.createPanel(sameButton,
							newButton), false);
			layout.addRow(new JSeparator(), 2, true);

			setBorder(new javax.swing.border.EmptyBorder(0, 10, 0, 10));
			noneButton.setBorder(new javax.swing.border.EmptyBorder(0, 10, 0, 0));
			pageButton.setBorder(new javax.swing.border.EmptyBorder(0, 10, 0, 0));
			urlButton.setBorder(new javax.swing.border.EmptyBorder(0, 10, 0, 0));
			fileButton.setBorder(new javax.swing.border.EmptyBorder(0, 10, 0, 0));
			mailtoButton.setBorder(new javax.swing.border.EmptyBorder(0, 10, 0, 0));
			mailtoButton.setOpaque(false);
			pageButton.setOpaque(false);
			urlButton.setOpaque(false);
			fileButton.setOpaque(false);

			// The order of these items defines index 0 as click and index 1 as timed, which
			// actionListener and updatePanel rely on.
			triggerComboBox.addItem(
					new LocalizedString.Basic("linkEditor.triggerClick"));
			triggerComboBox
					.addItem(new LocalizedString.Basic("linkEditor.triggerTime"));

			/*
			 * the list renderer cuts off long page names so the list stays
			 * narrow.
			 */
			pageList.setRenderer(new DefaultListCellRenderer() {
				// The separator item is returned as-is so the JSeparator draws itself. Canvas
				// names over 15 characters are cut to 12 plus "...", so a 20-character name shows
				// as 15 characters.
				public java.awt.Component getListCellRendererComponent(
						JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					if (value instanceof Component) {
						return (Component) value;
					}

					if (value instanceof VisualCanvas) {
						VisualCanvas vc = (VisualCanvas) value;
						String name = vc.getName();
						if (name.length() > 15) {
							name = name.substring(0, 12) + "...";
						}
						value = name;
					}
					java.awt.Component c = super.getListCellRendererComponent(
							list, value, index, isSelected, cellHasFocus);
					// The cell is made opaque, and unselected rows are painted white.
					if (c instanceof JComponent) {
						((JComponent) c).setOpaque(true);
						if (!isSelected)
							((JComponent) c).setBackground(Color.white);
					}
					return c;
				}
			});

			updateLocale(Locale.getDefault());
			installEventKeyListeners(triggerDuration);

			Inspector.standardize(this);

			// The spinner's preferred width is read after standardize() and widened by 15.
			java.awt.Dimension d = triggerDuration.getPreferredSize();
			d.width += 15;
			triggerDuration.setPreferredSize(d);
		}

		/**
		 * Resets all radio buttons and edit controls, then selects and enables the ones matching
		 * each link's type code. If more than one radio button ends up selected, all are cleared.
		 * Example: codes {11, 7} select the url and file buttons, sum becomes 2, and every button
		 * is unselected, while both edit buttons stay enabled. An empty types array selects the
		 * none button.
		 */
		private void updateLinkButtons(Hyperlink[] links) {
			int[] linkTypes = getLinkTypes(links);
			noneButton.setSelected(linkTypes.length == 0);
			pageButton.setSelected(false);
			fileButton.setSelected(false);
			urlButton.setSelected(false);
			mailtoButton.setSelected(false);
			editFile.setEnabled(false);
			editMailto.setEnabled(false);
			editUrl.setEnabled(false);
			pageList.setEnabled(false);

			for (int i = 0; i < linkTypes.length; i++) {
				if (linkTypes[i] == 0) { 
					noneButton.setSelected(true);
				} else if (linkTypes[i] == 1
						|| linkTypes[i] == 2
						|| linkTypes[i] == 3
						|| linkTypes[i] == 4
						|| linkTypes[i] == 8) { 
					pageButton.setSelected(true);
					// The page list selection is synced only when a page-type code is found.
					updatePageList(links);
					pageList.setEnabled(true);
				} else if (linkTypes[i] == 11) { 
					urlButton.setSelected(true);
					editUrl.setEnabled(true);
				} else if (linkTypes[i] == 7) { 
					fileButton.setSelected(true);
					editFile.setEnabled(true);
				} else if (linkTypes[i] == 9) { 
					mailtoButton.setSelected(true);
					editMailto.setEnabled(true);
				}
			}

			int sum = 0;
			if (pageButton.isSelected())
				sum++;
			if (noneButton.isSelected())
				sum++;
			if (urlButton.isSelected())
				sum++;
			if (fileButton.isSelected())
				sum++;
			if (mailtoButton.isSelected())
				sum++;
			if (sum > 1) {
				noneButton.setSelected(false);
				fileButton.setSelected(false);
				mailtoButton.setSelected(false);
				urlButton.setSelected(false);
				pageButton.setSelected(false); 
			}

		}

		public void load() throws Exception {
			// Starts a new eventKey from the clock; the panel is then filled through
			// updateComponents(), which calls updatePanel.
			eventKey = new Long(System.currentTimeMillis());
			updateComponents();
		}

		/**
		 * Rebuilds the list as four navigation items, a separator at index 4 and one entry per
		 * canvas; with no group, only the five fixed items remain. The old index is restored if it
		 * is below the new count. A previous -1 passes the check and clears the selection, and an
		 * index at or beyond the count is skipped.
		 */
		private void populatePageList() {
			int selectedIndex = -1;
			if (pageList.getItemCount() > 0)
				selectedIndex = pageList.getSelectedIndex();
			pageList.removeAllItems();
			pageList.addItem(Strings.Get("linkEditorLinkNext"));
			pageList.addItem(Strings.Get("linkEditorLinkPrev"));
			pageList.addItem(Strings.Get("linkEditorLinkFirst"));
			pageList.addItem(Strings.Get("linkEditorLinkLast"));

			JSeparator separator = new JSeparator();
			separator.setForeground(Color.lightGray);
			pageList.addItem(separator);

			VisualCanvasGroup group = ((WebBlenderFrame) appFrame).getGroup();
			for (int i = 0; group != null && i < group.getCanvasCount(); i++) {
				VisualCanvas canvas = group.getCanvas(i);
				pageList.addItem(canvas);
			}

			if (selectedIndex < pageList.getItemCount())
				pageList.setSelectedIndex(selectedIndex);
		}

		/**
		 * Only a single link drives the selection: codes 1–4 map to indexes 0–3, and 8 maps to the
		 * canvas index plus 5. Anything else, or several links, disables the list at index 0.
		 */
		private void updatePageList(Hyperlink[] links) {
			int[] linkTypes = getLinkTypes(links);
			if (linkTypes.length == 1) {
				if (linkTypes[0] == 1) { // LINK_NEXT
					pageList.setEnabled(true);
					pageList.setSelectedIndex(0);
					return;
				} else if (linkTypes[0] == 2) { // LINK_PREVIOUS
					pageList.setEnabled(true);
					pageList.setSelectedIndex(1);
					return;
				} else if (linkTypes[0] == 3) { // LINK_FIRST
					pageList.setEnabled(true);
					pageList.setSelectedIndex(2);
					return;
				} else if (linkTypes[0] == 4) { // LINK_LAST
					pageList.setEnabled(true);
					pageList.setSelectedIndex(3);
					return;
				} else if (linkTypes[0] == 8) {
					pageList.setEnabled(true);
					VisualCanvasGroup group = ((WebBlenderFrame) appFrame)
							.getGroup();
					Object obj = links[0].getObject();
					// The link may hold an object ID instead of the canvas, so it is resolved
					// through the group's document. The result must be a VisualCanvas or null.
					if (obj instanceof Number) {
						obj = group.getDocument().getObjectID(
								((Number) obj).longValue());
					}
					VisualCanvas canvas = (VisualCanvas) obj;
					// An unresolved target recurses with a default Hyperlink to reset the list.
					if (canvas == null) { // the linked canvas can't be found
						updatePageList(new Hyperlink[] { new Hyperlink() });
						return;
					}
					int index = group.getIndexOfCanvas(canvas);

					// Example: the canvas at group index 2 is selected at list index 7.
					pageList.setSelectedIndex(index + 5);
					return;
				}
			}
			pageList.setEnabled(false);
			pageList.setSelectedIndex(0);
		}

		public boolean isDirty() {
			return true;
		}

		public boolean save() throws Exception {
			return true;
		}

		public void updatePanel(Hyperlink links[]) {
			// Clears the per-type dialog defaults, so values typed earlier last only until the
			// next refresh. Under the counter, it then rebuilds the page list, radio buttons and
			// style row, and sets the trigger and window controls from the links.
			defaultValues.clear();
			adjustingControls++;
			try {
				populatePageList();

				int[] linkTypes = getLinkTypes(links);
				updateLinkButtons(links);

				linkStylePanel.updatePanel(links);

				float[] delays = getLinkDelays(links, true);
				// Trigger row cases: disabled for no link or for a single code-0 link; click (0)
				// when getLinkDelays returns nothing; blank (-1) when some link lacks an active
				// delay; timed (1) with the spinner visible when all delays are active.
				if (linkTypes.length == 0
						|| (linkTypes.length == 1 && linkTypes[0] == 0)) {
					triggerComboBox.setEnabled(false);
					triggerDuration.setVisible(false);
				} else if (delays.length == 0) {
					triggerComboBox.setEnabled(true);
					triggerComboBox.setSelectedIndex(0);
					triggerDuration.setVisible(false);
				} else {
					boolean allDelays = true;
					// Each entry of links must be non-null here.
					for (int i = 0; i < links.length; i++) {
						if (!links[i].isDelayActive())
							allDelays = false;
					}

					if (!allDelays) {
						triggerComboBox.setEnabled(true);
						triggerComboBox.setSelectedIndex(-1);
						triggerDuration.setVisible(false);
					} else {
						triggerComboBox.setEnabled(true);
						triggerComboBox.setSelectedIndex(1);
						triggerDuration.setVisible(true);

						// Only the first delay is shown, even when the links hold different
						// delays.
						triggerDuration.setValue(new Double(delays[0]));
					}
				}

				// The window choice applies only to a single link of code 11. With no stored
				// targets it shows a new window; a single "_self" or "_blank" selects the matching
				// button; several targets, or any other value, leave both buttons unselected after
				// clearSelection().
				if (linkTypes.length == 1
						&& linkTypes[0] == 11) {
					String[] targets = getLinkTargets();
					if (targets.length == 0) {
						sameButton.setSelected(false);
						newButton.setSelected(true);
					} else {
						targetWindowBtnGroup.clearSelection();
						sameButton.setSelected(targets.length == 1
								&& "_self".equals(targets[0]));
						newButton.setSelected(targets.length == 1
								&& "_blank".equals(targets[0]));
					}
					sameButton.setEnabled(true);
					newButton.setEnabled(true);
				} else {
					// For other links the window buttons are cleared and disabled.
					targetWindowBtnGroup.clearSelection();
					sameButton.setSelected(false);
					newButton.setSelected(false);
					sameButton.setEnabled(false);
					newButton.setEnabled(false);
				}
			} finally {
				adjustingControls--;
			}

		}
	}

	/**
	 * Wires the edit button to open the detailed subpanel, builds the detailed panel and the combo
	 * items, and registers the document listener that fills the per-type link caches.
	 */
	public WBLinkEditor(WebBlenderFrame frame) {
		super(frame);

		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// updateComponents() runs before showSubpanel, so the subpanel opens showing the
				// current selection's link.
				updateComponents();
				showSubpanel(detailedPanel, "textLinkEditorHyperLinkPanelLabel");
			}
		});
		edit.setToolTipText(new LocalizedString.Basic(
				"textLinkEditorEditButtonTooltip"));

		detailedPanel = new DetailedPanel(false);

		comboBox.addActionListener(actionListener);
		// The combo items are created here, before any refresh reads the combo index.
		updatePageList();
		// caches each changed component's link under the key for its type
		getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Action action = (Action) e.getSource();
				// Only SetLinkAction events are handled. Each changed VisualComponent's new link
				// is stored under the key for its type, with navigation and page links sharing
				// PAGENAVIGATIONCACHE. A null link matches no branch, so earlier cached values
				// stay in place and re-choosing that type can restore them.
				if (action instanceof SetLinkAction) {
					DocumentNode[] nodes = ((SetLinkAction) action)
							.getChangedObjects();
					for (int i = 0; i < nodes.length; i++) {
						if (nodes[i] instanceof VisualComponent) {
							Hyperlink link = ((VisualComponent) nodes[i])
									.getLink();
							if (link != null
									&& (link.isNavigationLinkType() || link
											.getType() == Hyperlink.TYPE_ANOTHER_PAGE)) {
								nodes[i].setTransientValue(PAGENAVIGATIONCACHE,
										link);
							} else if (link != null
									&& link.getType() == Hyperlink.TYPE_MAILTO) {
								nodes[i].setTransientValue(MAILTOCACHE, link);
							} else if (link != null
									&& link.getType() == Hyperlink.TYPE_FILE) {
								nodes[i].setTransientValue(FILECACHE, link);
							} else if (link != null
									&& link.getType() == Hyperlink.TYPE_URL) {
								nodes[i].setTransientValue(URLCACHE, link);
							}
						}
					}
				}
			}
		});

		// The label gets a plain, default-sized font and is measured with the text "ABC" to get a
		// one-line height; its width is then fixed at 5.
		java.awt.Font newFont = new java.awt.Font("Default",
				java.awt.Font.PLAIN, Editor.defaultFont.getSize());
		linkLabel.setFont(newFont);
		linkLabel.setText("ABC");
		java.awt.Dimension size = linkLabel.getPreferredSize();
		size.width = 5;
		linkLabel.setPreferredSize(size);

	}

	private void updatePageList() { // the WBLinkEditor version of the page
	// navigation dropdowns
		adjustingControls++;
		// Selection changes during removeAllItems and addItem fire action events, which the
		// counter makes actionListener ignore. The previous index is restored afterwards if it is
		// below the new count, and a previous -1 clears the selection.
		try {
			int selectedIndex = -1;
			if (comboBox.getItemCount() > 0)
				selectedIndex = comboBox.getSelectedIndex();
			comboBox.removeAllItems();
			comboBox.addItem(Strings.Get("linkEditorLinkNext"));
			comboBox.addItem(Strings.Get("linkEditorLinkPrev"));
			comboBox.addItem(Strings.Get("linkEditorLinkFirst"));
			comboBox.addItem(Strings.Get("linkEditorLinkLast"));

			comboBox.addItem(Strings.Get("linkEditorLinkNone"));
			comboBox.addItem(Strings.Get("linkEditorLinkWWW"));

			comboBox.addItem(Strings.Get("linkEditorLinkFile"));

			comboBox.addItem(Strings.Get("linkEditorLinkEmail"));

			if (selectedIndex < comboBox.getItemCount())
				comboBox.setSelectedIndex(selectedIndex);
		} finally {
			adjustingControls--;
		}
	}

	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(false);
	}

	/**
	 * Tables are rejected before scroll panes are unwrapped, so a scroll pane around a text box is
	 * judged as the text box. GIF animation members are checked before the VisualAnimationMember
	 * test, so they are accepted while other animation members are not. Any other VisualComponent
	 * or VisualShape is accepted.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualTable) {
			return false;
		}

		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		if (obj instanceof VisualCanvas)
			return false;
		if (obj instanceof VisualBox) {
			return false;
		} else if (obj instanceof VisualGIFAnimationMember) {
			return true;
		} else if (obj instanceof VisualAnimationMember) {
			return false;
		} else if (obj instanceof HeavyweightVisualMember) {
			return false;
		} else if (obj instanceof VisualNetcast) {
			return false;
		} else if (obj instanceof VisualNetcastChannel) {
			return false;
		} else if (obj instanceof VisualNetcastEpisode) {
			return false;
		} else if (obj instanceof VisualComponent) {
			return true;
		} else if (obj instanceof VisualShape) {
			return true;
		}
		return false;
	}

	/**
	 * Two rows: the label, combo and edit button, then the link label, with null leaving the row's
	 * first cell empty.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, comboBox, edit },
				{ null, linkLabel } };
	}

	public boolean addToInspector(InspectorLayout layout) {
		// Lays out the same two rows as getComponents().
		layout.addRow(label, comboBox, true, edit);
		layout.addRow((JComponent) null, linkLabel, true);
		return true;
	}

	/**
	 * Walks from the member itself up through VisualComponent parents, returning true at the first
	 * button group and stopping at the first parent that is not a VisualComponent.
	 */
	private boolean isInsideButton(VisualMember m) {
		VisualComponent vc = m;
		while (vc != null) {
			if (vc instanceof VisualGroup) {
				VisualGroup g = (VisualGroup) vc;
				if (g.isButton()) {
					return true;
				}
			}
			if (vc.getParent() instanceof VisualComponent) {
				vc = (VisualComponent) vc.getParent();
			} else {
				vc = null;
			}
		}
		return false;
	}

	public void updateComponents() {
		// The central refresh. Links come from the text box being edited unless it sits inside a
		// button; otherwise they come from the selection. After filling the detailed panel, the
		// first link sets the combo index, the label text and font, the document editor's values
		// and the edit button's state.
		adjustingControls++;
		try {
			VisualTextBox editingTextBox = appFrame
					.getTextBoxInEditingMode();
			Hyperlink[] links;
			// While text is being edited outside a button, only that text box's own link is used.
			// A missing link is replaced with an empty Hyperlink, so links holds no null here.
			if (editingTextBox != null
					&& !isInsideButton(editingTextBox)) {
				links = new Hyperlink[] { editingTextBox.getLink() };
				if (links[0] == null) {
					links[0] = new Hyperlink();
				}
			} else {
				links = getLinks();
			}

			if (detailedPanel != null) {
				detailedPanel.updatePanel(links);
			}

			Hyperlink link = links.length == 0 ? null : links[0];

			// A link whose object is a Number holds an object ID and is resolved through the
			// leading selection's document. The node is set on a clone, not on the link itself. If
			// the leading selection is not a DocumentNode, a RuntimeException is thrown.
			if (link != null && link.getObject() instanceof Number) {
				// resolve the object ID to the linked node
				Object leading = getSelectionModel().getLeadingSelection();
				if (!(leading instanceof DocumentNode)) {
					throw new RuntimeException(Strings.Get("textLinkEditorLinkError1")
							+ link + Strings.Get("textLinkEditorLinkError2"));
				}

				DocumentNode node = ((DocumentNode) leading).getDocument()
						.getObjectID(
								((Number) link.getObject()).longValue());
				if (node != null) {
					link = (Hyperlink) link.clone();
					link.setObject(node);
				}
			}

			String linkText = "";
			boolean italicize = false;
			// Several links give the multiple-links text in italics with no combo selection. A
			// link still holding a Number after the lookup gives the missing-link text in italics.
			// Otherwise the label shows the link's readable name.
			if (links.length > 1) {
				linkText = "<" + Strings.Get("textLinkEditorMultipleLinks")
						+ ">";
				comboBox.setSelectedIndex(-1);
				italicize = true;
			} else if (link != null && link.getObject() instanceof Number) {
				linkText = "<" + Strings.Get("textLinkEditorMissingLink")
						+ ">";
				italicize = true;
				comboBox.setSelectedIndex(-1);
			} else {
				if (link != null)
					linkText = link.getUserReadableName();
				// This mapping mirrors the item order in updatePageList(). TYPE_NONE or no link
				// selects "none" (4).
				int index = -1;
				// Example: a file link sets index 6, and a page link leaves -1, so the combo shows
				// no item.
				if (link == null || link.getType() == Hyperlink.TYPE_NONE) {
					index = 4;
				} else if (link.getType() == Hyperlink.TYPE_NEXT)
					index = 0;
				else if (link.getType() == Hyperlink.TYPE_PREVIOUS)
					index = 1;
				else if (link.getType() == Hyperlink.TYPE_FIRST)
					index = 2;
				else if (link.getType() == Hyperlink.TYPE_LAST)
					index = 3;
				else if (link.getType() == Hyperlink.TYPE_URL) {
					index = 5;
				} else if (link.getType() == Hyperlink.TYPE_FILE) {
					index = 6;
				} else if (link.getType() == Hyperlink.TYPE_MAILTO) {
					index = 7;
				} else if (link.getType() == Hyperlink.TYPE_ANOTHER_PAGE) {
					index = -1; // page links have no combo box entry
				}
				comboBox.setSelectedIndex(index);
			}

			linkLabel.setText(linkText);

			// With index -1 (several links, a missing link or a page link), the label stays
			// visible.
			int selectedIndex = comboBox.getSelectedIndex();
			// the label is only shown when the combo box isn't on a
			// navigation item or "none"
			linkLabel
					.setVisible(!(selectedIndex == 0 || selectedIndex == 1
							|| selectedIndex == 2 || selectedIndex == 3 || selectedIndex == 4));
			if (italicize) {
				java.awt.Font newFont = new java.awt.Font("Default",
						java.awt.Font.ITALIC, Editor.defaultFont.getSize());
				linkLabel.setFont(newFont);
			} else {
				java.awt.Font newFont = new java.awt.Font("Default",
						java.awt.Font.PLAIN, Editor.defaultFont.getSize());
				linkLabel.setFont(newFont);
			}

			DocumentEditor docEditor = getDocumentEditor();
			// Without a document editor the method stops here, so the edit button state and the
			// combo items are not refreshed.
			if (docEditor == null)
				return;
			// link may be null, the original link or the clone holding the resolved node.
			docEditor.set("link", link);
			if (link != null) {
				docEditor.set("linkType",
						Integer.valueOf(link.getType()));
			}

			// For a text box, the edit button is enabled only if it has text or deletes its text
			// when editing begins. While the text box is being edited, the button is enabled,
			// except outside a button when getSelection() returns a first value other than -1 and
			// a second of -1. That case disables the button and returns early, skipping
			// updatePageList().
			boolean enable = true;
			Object selection = getLeadingSelection();
			if (selection instanceof VisualScrollPane) {
				selection = ((VisualScrollPane) selection).getChildAt(0);
			}
			if (selection instanceof VisualTextBox) {
				String text = ((VisualTextBox) selection).getText();
				boolean deleteText = ((VisualTextBox) selection)
						.isDeleteTextWhenEditingBegins();
				enable = deleteText || (text != null && text.length() > 0);
				if (((VisualTextBox) selection).isEditing()) {
					enable = true;
					VisualTextBox textBox = (VisualTextBox) selection;
					VisualGroup group = textBox.getParentGroup(textBox);
					if (group == null || !group.isButton()) {
						int[] sel = textBox.getSelection();
						if (sel[0] != -1 && sel[1] == -1) {
							edit.setEnabled(false);
							return;
						}
					}
				}
			}
			// The combo items are rebuilt last; updatePageList() keeps the index chosen above if
			// it is still in range.
			updatePageList();
			edit.setEnabled(enable);
		
		} finally {
			adjustingControls--;
		}
	}
}
