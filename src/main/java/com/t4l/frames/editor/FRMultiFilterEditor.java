/*
 * Edits the image filter and opacity of the selected picture or clip-art member through two Swing
 * panels: a compact row with an edit button, and a detailed panel of sliders for chroma keying,
 * opacity, lightness, brightness, contrast, saturation, hue and sharpen. The detailed panel reads
 * the leading selection's MultiFilter through getFilter, then writes changes back by cloning it,
 * editing the clone and performing a SetImageFilterAction in updateFilter, while opacity goes
 * through SetTransparencyAction. In live mode (the sidebar panel) every control change is pushed
 * at once; in non-live mode (the menu dialog) values wait for save. A counter keeps listeners
 * quiet while code sets slider values, and a document action listener reloads both panels after
 * any filter, filter-active or transparency action.
 */
package com.t4l.frames.editor;

import com.t4l.Tech4Learning;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ColorObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetTransparencyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRMultiFilterEditor extends Editor {

	/**
	 * Sentinel with zero alpha, written into ColorObservable.immediate before the eyedropper
	 * observer is attached, so the observer can ignore it and react only to a colour actually
	 * picked afterwards.
	 */
	static final Color RESET_COLOR = new Color(3, 2, 1, 0);

	SimplePanel simplePanel;

	DetailedPanel detailedPanel;

	JMenuItem menuItem;

	public FRMultiFilterEditor(FRWindow frame) {
		super(frame);
		// Reloads the panels whenever one of the three action types touching filters or opacity is
		// performed, so the sliders track changes from this editor and from elsewhere; the reload
		// runs under the adjusting counter, so it does not fire new actions.
		getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof SetTransparencyAction
						|| src instanceof SetFilterActiveAction
						|| src instanceof SetImageFilterAction) {
					updateComponents();
				}
			}
		});
		simplePanel = new SimplePanel();
		// The sidebar panel is live; the menu dialog builds its own non-live DetailedPanel
		// instead.
		detailedPanel = new DetailedPanel(true);
	}

	/**
	 * Compact view shown in the editor's component grid: a label on the west side and an edit
	 * button on the east side of one GridBag row.
	 */
	class SimplePanel extends JPanel {

		LocalizedLabel filterLabel;

		LocalizedButton editButton;

		private boolean adjustingControls = false;

		ItemListener itemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (adjustingControls)
					return;
			}
		};

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == editButton) {
					// Loading before showing makes the subpanel open with the current filter
					// values rather than whatever it held last.
					detailedPanel.load();
					showSubpanel(detailedPanel, "FILTER_DISPLAY_NAME");
				}
			}
		};

		public void load() {
			adjustingControls = true;

			adjustingControls = false;
		}

		public SimplePanel() {
			super(new GridBagLayout());

			editButton = new LocalizedButton("FILTER_EDIT_BUTTON");
			editButton.setToolTipText(Strings.DEFAULT, "FILTER_EDIT_BUTTON_TIP");

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = Editor.normalInsets;
			filterLabel = new LocalizedLabel("FILTER_DISPLAY_NAME");
			add(filterLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;

			add(editButton, c);
			editButton.addActionListener(actionListener);
			installEventKeyListeners(editButton);
		}
	}

	/**
	 * Does nothing while this editor is hidden; otherwise refreshes the detailed panel first, then
	 * the compact one.
	 */
	public void updateComponents() {
		if (!shouldShow())
			return;
		detailedPanel.load();
		simplePanel.load();
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;

		// A separator is added only when earlier editors already put items in the menu, so the
		// menu never starts with one.
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		// The menu item is built once and re-added on each menu rebuild; its dialog panel is
		// non-live, created on first use, cached in the listener and reloaded before every
		// showing.
		if (menuItem == null) {
			menuItem = new JMenuItem(Strings.Get("FILTER_MENU_ITEM"));
			menuItem.addActionListener(new ActionListener() {
				DetailedPanel p;

				public void actionPerformed(ActionEvent e) {
					if (p == null) {
						p = new DetailedPanel(false);
					}
					p.load();
					p.showDialog(appFrame, Strings.Get("FILTER_DIALOG_NAME"));
				}
			});
		}
		objectMenu.add(menuItem);
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(false);
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { simplePanel } };
	}

	/**
	 * Prefers the leading selection; otherwise returns the first VisualMember in selection order,
	 * or null when the selection holds none.
	 */
	public VisualMember getMember() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualMember)
			return (VisualMember) obj;
		Object[] selection = selectionModel.getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				return ((VisualMember) selection[i]);
			}
		}
		return null;
	}

	/**
	 * With nothing suitable selected the filter counts as active.
	 */
	public boolean isFilterActive() {
		VisualMember m = getMember();
		if (m == null)
			return true;

		return m.isFilterActive();
	}

	/**
	 * Routes the change through the document editor's action manager; any failure is printed and
	 * otherwise ignored.
	 */
	public void setFilterActive(boolean active, Object eventKey) {
		try {
			SetFilterActiveAction action = new SetFilterActiveAction(appFrame
					.getDocumentEditor(), active, eventKey);
			appFrame.getDocumentEditor().getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class DetailedPanel extends SaveablePanel {

		/**
		 * A counter rather than a flag, so nested blocks (a reset inside a reload, for instance)
		 * keep listeners suppressed until the outermost block ends.
		 */
		int adjustingControls = 0;

		/**
		 * True for the sidebar panel, where edits become actions immediately; false for the
		 * dialog, where save applies them.
		 */
		boolean liveUpdate;

		LocalizedFloatSlider chromaAmountSlider = new LocalizedFloatSlider(-1f,
				1f, "FILTER_CHROMA_TOLERANCE_TIP");

		LocalizedFloatSlider opacitySlider = new LocalizedFloatSlider(0.0f,
				1.0f, "OpacityEditor.SliderTooltip");

		LocalizedFloatSlider lightnessSlider = new LocalizedFloatSlider(-1f, 1f,
				"FILTER_LIGHTNESS_TIP");

		LocalizedFloatSlider brightnessSlider = new LocalizedFloatSlider(-1f,
				1f, "FILTER_BRIGHTNESS_TIP");

		LocalizedFloatSlider contrastSlider = new LocalizedFloatSlider(-1f, 1f,
				"FILTER_CONTRAST_TIP");

		LocalizedFloatSlider saturateSlider = new LocalizedFloatSlider(-1f, 1f,
				"FILTER_SATURATE_TIP");

		LocalizedFloatSlider hueSlider = new LocalizedFloatSlider(-1f, 1f,
				"FILTER_HUE_TIP");

		LocalizedFloatSlider sharpenSlider = new LocalizedFloatSlider(-1f, 1f,
				"FILTER_SHARPEN_TIP");

		LocalizedButton resetButton = new LocalizedButton("FILTER_RESET_LABEL");

		LocalizedToolbarButton eyedropperButton = new LocalizedToolbarButton(
				Tech4Learning.getIcon("resources/eyedropper.gif"), null, null,
				Strings.DEFAULT, null);

		LocalizedCheckBox chromaCheckBox = new LocalizedCheckBox(
				"FILTER_CHROMA_LABEL");

		LocalizedLabel chromaColorLabel = new LocalizedLabel(
				"FILTER_CHROMA_COLOR_LABEL");

		LocalizedLabel chromaAmontLabel = new LocalizedLabel(
				"FILTER_CHROMA_TOLERANCE_LABEL");

		LocalizedLabel opacityLabel = new LocalizedLabel(
				"TRANSPARENCY_LABEL");

		LocalizedLabel lightnessLabel = new LocalizedLabel(
				"FILTER_LIGHTNESS_LABEL");

		LocalizedLabel brightnessLabel = new LocalizedLabel(
				"FILTER_BRIGHTNESS_LABEL");

		LocalizedLabel contrastLabel = new LocalizedLabel(
				"FILTER_CONTRAST_LABEL");

		LocalizedLabel saturateLabel = new LocalizedLabel(
				"FILTER_SATURATE_LABEL");

		LocalizedLabel hueLabel = new LocalizedLabel("FILTER_HUE_LABEL");

		LocalizedLabel sharpenLabel = new LocalizedLabel("FILTER_SHARPEN_LABEL");

		JSeparator chromaSep = getJSeparator(SwingConstants.HORIZONTAL);

		/**
		 * Acts only while the canvas is in eyedropper mode; a non-Color paint throws, and the
		 * reset sentinel is ignored. The first real colour turns on chroma keying with that colour
		 * in a cloned filter, leaves eyedropper mode and detaches the observer, so each activation
		 * picks exactly one colour.
		 */
		Observer colorWellObserver = new Observer() {
			public void update(Observable observable, Object arg) {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
					Paint p = ColorObservable.immediate.getColor();
					if (!(p instanceof Color)) {
						throw new IllegalArgumentException(
								"Cannot set the Chroma Key color to a Paint.");
					}
					if (RESET_COLOR.equals(p))
						return;
					MultiFilter f = getFilter();
					if (f != null) {
						f = (MultiFilter) f.clone();
						f.setChromaKeying(true);
						f.setChromaKeyColor((Color) p);
						vcp.setMode(VisualCanvasPanel.NO_MODE, false);
						ColorObservable.immediate
								.deleteObserver(colorWellObserver);
						updateFilter(f, false);
					}
				}
			}
		};

		/**
		 * In non-live mode this only keeps the tolerance slider enabled in step with the checkbox.
		 * In live mode opacity becomes a transparency action; any other control clones the filter,
		 * copies across only the values that differ, and performs one filter action only if
		 * something changed. For example, moving brightness from 0 to 0.25 sets that one field and
		 * performs one action, while an event that alters no value performs none.
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls > 0)
					return;

				if (!liveUpdate) {
					chromaAmountSlider.setEnabled(chromaCheckBox.isSelected());
					return;
				}
				Object src = e.getSource();
				if (e.getSource() == opacitySlider) {
					setTransparency(opacitySlider.getFloatValue(), false);
					return;
				}
				try {
					MultiFilter f = getFilter();
					if (f == null)
						return;
					f = (MultiFilter) f.clone();
					boolean changed = false;
					if (f.isChromaKeying() != chromaCheckBox.isSelected()) {
						changed = true;
						f.setChromaKeying(chromaCheckBox.isSelected());
					}
					if (f.getChromaRange() != chromaAmountSlider
							.getFloatValue()) {
						changed = true;
						f.setChromaRange(chromaAmountSlider.getFloatValue());
					}
					if (f.getLightness() != lightnessSlider.getFloatValue()) {
						changed = true;
						f.setLightness(lightnessSlider.getFloatValue());
					}
					if (f.getBrightness() != brightnessSlider.getFloatValue()) {
						changed = true;
						f.setBrightness(brightnessSlider.getFloatValue());
					}
					if (f.getContrast() != contrastSlider.getFloatValue()) {
						changed = true;
						f.setContrast(contrastSlider.getFloatValue());
					}
					if (f.getSaturate() != saturateSlider.getFloatValue()) {
						changed = true;
						f.setSaturate(saturateSlider.getFloatValue());
					}
					if (f.getHue() != hueSlider.getFloatValue()) {
						changed = true;
						f.setHue(hueSlider.getFloatValue());
					}
					if (f.getSharpen() != sharpenSlider.getFloatValue()) {
						changed = true;
						f.setSharpen(sharpenSlider.getFloatValue());
					}
					if (changed) {
						updateFilter(f, false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		/**
		 * The eyedropper button toggles the canvas between eyedropper mode and no mode, then
		 * re-arms the observer with the sentinel colour. The reset button zeroes the six
		 * adjustment values and sets opacity to 1 while leaving the chroma settings alone.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;
				Object src = e.getSource();
				if (src == eyedropperButton) {
					VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
					int mode = vcp.getMode();
					if (mode != VisualCanvasPanel.EYEDROPPER_MODE) {
						vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE, false);
					} else {
						vcp.setMode(VisualCanvasPanel.NO_MODE, false);
					}
					ColorObservable.immediate.setColor(RESET_COLOR);
					ColorObservable.immediate.addObserver(colorWellObserver);
				} else if (src == resetButton) {
					MultiFilter f;
					try {
						f = (MultiFilter) getFilter().clone();
						f.setLightness(0);
						f.setBrightness(0);
						f.setContrast(0);
						f.setSaturate(0);
						f.setHue(0);
						f.setSharpen(0);
						// The counter stops each slider update below from firing its own action;
						// in live mode the reset becomes one transparency action plus one filter
						// action.
						adjustingControls++;
						opacitySlider.setFloatValue(1);
						lightnessSlider.setFloatValue(f.getLightness());
						brightnessSlider.setFloatValue(f.getBrightness());
						contrastSlider.setFloatValue(f.getContrast());
						saturateSlider.setFloatValue(f.getSaturate());
						hueSlider.setFloatValue(f.getHue());
						sharpenSlider.setFloatValue(f.getSharpen());
						if (liveUpdate) {
							setTransparency(1, true);
							updateFilter(f, false);
						}
						adjustingControls--;
					} catch (Exception ex) {

					}
				}
			}
		};

		/**
		 * Reads the alpha of the leading selection, or 1 when nothing is selected.
		 */
		protected float getTransparency() {
			VisualMember m = ((VisualMember) selectionModel
					.getLeadingSelection());
			if (m == null)
				return 1;
			return m.getAlpha();
		}

		/**
		 * Holds the filter most recently returned by getFilter.
		 */
		MultiFilter filter;

		/**
		 * Returns the first MultiFilter in the leading member's real filter list, or a fresh one
		 * flagged as using chroma defaults when the list is empty or has none. A filter with that
		 * flag is passed with the member's root filters to Chromakey.replaceChromaValues. The
		 * returned object comes from the member itself, so callers clone it before editing.
		 * Returns null when the leading selection is missing or not a VisualMember.
		 */
		public MultiFilter getFilter() {
			DocumentNode n = selectionModel.getLeadingSelection();
			if (n != null && n instanceof VisualMember) {
				VisualMember m = (VisualMember) n;
				ImageFilter[] mf = m.getRealImageFilter();
				if (mf == null || mf.length == 0) {
					filter = new MultiFilter();
					filter.setChromaDefaults(true);
				} else {
					boolean found = false;
					for (int i = 0; i < mf.length; i++) {
						if (mf[i] instanceof MultiFilter) {
							// we found one. use it.
							filter = (MultiFilter) mf[i];
							found = true;
							break;
						}
					}
					if (!found) {
						filter = new MultiFilter();
						filter.setChromaDefaults(true);
					}
				}
				if (filter.isChromaDefaults()) {
					Chromakey.replaceChromaValues(m.getRootImageFilter(),
							new ImageFilter[] { filter });
				}
				return filter;
			}
			return null;
		}

		/**
		 * Recomputes the chroma-defaults flag: false unless some Chromakey or MultiFilter in the
		 * root filters is chromaEquals to the new filter. That flag is what getFilter checks on
		 * the next read.
		 */
		public void updateFilter(MultiFilter filter,
				boolean makeActionTransparent) {
			VisualMember m = ((VisualMember) selectionModel
					.getLeadingSelection());
			filter.setChromaDefaults(false);
			ImageFilter[] rf = m.getRootImageFilter();
			if (rf != null) {
				for (int i = 0; i < rf.length; i++) {
					if (rf[i] instanceof Chromakey) {
						Chromakey c = (Chromakey) rf[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					} else if (rf[i] instanceof MultiFilter) {
						MultiFilter c = (MultiFilter) rf[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					}
				}
			}
			// The new filter replaces the first MultiFilter in the list; if there is none it is
			// appended. For example [A, B] becomes [A, B, filter], and an empty or null list
			// becomes [filter].
			ImageFilter[] mf = m.getRealImageFilter();
			if (mf == null || mf.length == 0) {
				mf = new ImageFilter[] { filter };
			} else {
				boolean found = false;
				for (int i = 0; i < mf.length; i++) {
					if (mf[i] instanceof MultiFilter) {
						// we found one. use it.
						mf[i] = filter;
						found = true;
						break;
					}
				}
				if (!found) {
					ImageFilter[] nf = new ImageFilter[mf.length + 1];
					for (int i = 0; i < mf.length; i++) {
						nf[i] = mf[i];
					}
					nf[nf.length - 1] = filter;
					mf = nf;
				}
			}
			DocumentEditor docEditor = getDocumentEditor();
			try {
				// The action targets the whole selection, not just the leading member that
				// supplied the filter list.
				SetImageFilterAction action = new SetImageFilterAction(
						docEditor, selectionModel.getSelection(), mf, eventKey,
						true);
				if (makeActionTransparent)
					action.setTransparent(true);
				docEditor.getActionManager().perform(action);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		/**
		 * The inspector listener is registered through the event queue; afterwards any inspector
		 * change drops the canvas out of eyedropper mode. The eyedropper button is only placed in
		 * the live panel's toolbar.
		 */
		public DetailedPanel(boolean liveUpdate) {
			this.liveUpdate = liveUpdate;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Inspector inspector = appFrame.getInspector();
					inspector.addChangeListener(new ChangeListener() {
						public void stateChanged(ChangeEvent event) {
							VisualCanvasPanel vcp = appFrame
									.getVisualCanvasPanel();
							if (vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE) {
								vcp.setMode(VisualCanvasPanel.NO_MODE, true);
							}
						}
					});
				}
			});
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);

			weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
			weeToolbar.add(chromaCheckBox);
			if (liveUpdate) {
				weeToolbar.add(eyedropperButton);
			}
			chromaCheckBox.setOpaque(false);

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 0;
			c.weighty = 1;
			c.insets = new Insets(1, 3, 1, 3);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.NONE;
			// Column 0 rows: 0 toolbar (two columns wide), 1 tolerance label, 2 separator (two
			// columns wide), 3 to 9 the opacity through sharpen labels.
			add(weeToolbar, c);
			c.gridy++;
			c.gridwidth = 1;
			add(chromaAmontLabel, c);
			c.gridy++;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 3, 5, 3);
			add(chromaSep, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.insets = new Insets(1, 3, 1, 3);

			add(opacityLabel, c);
			c.gridy++;
			add(lightnessLabel, c);
			c.gridy++;
			add(brightnessLabel, c);
			c.gridy++;
			add(contrastLabel, c);
			c.gridy++;
			add(saturateLabel, c);
			c.gridy++;
			add(hueLabel, c);
			c.gridy++;
			add(sharpenLabel, c);
			c.gridx++;
			c.weightx = 1;
			c.gridy = 0;
			// Every slider gets a preferred width of 100 and the lightness slider's preferred
			// height, so the value column lines up.
			Dimension d = lightnessSlider.getPreferredSize();
			d.width = 100;
			c.weightx = 1;
			opacitySlider.setPreferredSize(d);
			chromaAmountSlider.setPreferredSize(d);
			lightnessSlider.setPreferredSize(d);
			brightnessSlider.setPreferredSize(d);
			contrastSlider.setPreferredSize(d);
			saturateSlider.setPreferredSize(d);
			hueSlider.setPreferredSize(d);
			sharpenSlider.setPreferredSize(d);
			// Column 1 rows: 1 tolerance slider, then, after skipping the separator row 2, rows 3
			// to 9 opacity through sharpen, matching their labels.
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(chromaAmountSlider, c);
			c.gridy++;
			c.gridy++;
			add(opacitySlider, c);
			c.gridy++;
			add(lightnessSlider, c);
			c.gridy++;
			add(brightnessSlider, c);
			c.gridy++;
			add(contrastSlider, c);
			c.gridy++;
			add(saturateSlider, c);
			c.gridy++;
			add(hueSlider, c);
			c.gridy++;
			add(sharpenSlider, c);
			// Row 10 holds the reset button centred across both columns.
			c.gridy++;
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridwidth = 2;
			add(resetButton, c);
			installEventKeyListeners(opacitySlider);
			installEventKeyListeners(lightnessSlider);
			installEventKeyListeners(brightnessSlider);
			installEventKeyListeners(contrastSlider);
			installEventKeyListeners(saturateSlider);
			installEventKeyListeners(hueSlider);
			installEventKeyListeners(sharpenSlider);
			installEventKeyListeners(resetButton);
			installEventKeyListeners(chromaCheckBox);
			installEventKeyListeners(chromaAmountSlider);
			installEventKeyListeners(eyedropperButton);

			opacitySlider.addChangeListener(changeListener);
			lightnessSlider.addChangeListener(changeListener);
			brightnessSlider.addChangeListener(changeListener);
			contrastSlider.addChangeListener(changeListener);
			saturateSlider.addChangeListener(changeListener);
			hueSlider.addChangeListener(changeListener);
			sharpenSlider.addChangeListener(changeListener);
			resetButton.addActionListener(actionListener);
			chromaCheckBox.addChangeListener(changeListener);
			chromaAmountSlider.addChangeListener(changeListener);
			eyedropperButton.addActionListener(actionListener);

			installBackgroundJobSuppresionListeners(opacitySlider);
			installBackgroundJobSuppresionListeners(lightnessSlider);
			installBackgroundJobSuppresionListeners(brightnessSlider);
			installBackgroundJobSuppresionListeners(contrastSlider);
			installBackgroundJobSuppresionListeners(saturateSlider);
			installBackgroundJobSuppresionListeners(hueSlider);
			installBackgroundJobSuppresionListeners(sharpenSlider);
			installBackgroundJobSuppresionListeners(resetButton);
			installBackgroundJobSuppresionListeners(chromaCheckBox);
			installBackgroundJobSuppresionListeners(chromaAmountSlider);
			installBackgroundJobSuppresionListeners(eyedropperButton);

			chromaCheckBox.setToolTipText("FILTER_CHROMA_LABEL_TIP");
			eyedropperButton.setToolTipText("FILTER_CHROMA_COLOR_TIP");
			resetButton.setToolTipText("FILTER_RESET_BUTTON_TIP");
		}

		/**
		 * Each reload re-arms the eyedropper observer and fills every control from the leading
		 * member under the adjusting counter. With no filter available, all sliders read 0 and the
		 * tolerance slider is unchecked and disabled.
		 */
		public void load() {
			adjustingControls++;
			ColorObservable.immediate.setColor(RESET_COLOR);
			ColorObservable.immediate.addObserver(colorWellObserver);

			opacitySlider.setFloatValue(getTransparency());

			MultiFilter f = getFilter();
			if (f == null) {
				chromaCheckBox.setSelected(false);
				chromaAmountSlider.setFloatValue(0);
				chromaAmountSlider.setEnabled(false);
				lightnessSlider.setFloatValue(0);
				brightnessSlider.setFloatValue(0);
				contrastSlider.setFloatValue(0);
				saturateSlider.setFloatValue(0);
				hueSlider.setFloatValue(0);
				sharpenSlider.setFloatValue(0);
			} else {
				chromaCheckBox.setSelected(f.isChromaKeying());
				chromaAmountSlider.setFloatValue(f.getChromaRange());
				chromaAmountSlider.setEnabled(f.isChromaKeying());
				lightnessSlider.setFloatValue(f.getLightness());
				brightnessSlider.setFloatValue(f.getBrightness());
				contrastSlider.setFloatValue(f.getContrast());
				saturateSlider.setFloatValue(f.getSaturate());
				hueSlider.setFloatValue(f.getHue());
				sharpenSlider.setFloatValue(f.getSharpen());
			}

			adjustingControls--;
		}

		/**
		 * A live panel has already applied everything, so it reports success at once. Otherwise
		 * all control values are copied into a clone of the current filter, and any mismatch
		 * between the member's filter-active state and the clone's isUsed is fixed with its own
		 * action first. The filter action that follows is then marked transparent, as is the
		 * transparency action. Any exception makes save return false.
		 */
		public boolean save() {
			if (liveUpdate)
				return true;
			try {
				MultiFilter f = (MultiFilter) getFilter().clone();
				f.setChromaKeying(chromaCheckBox.isSelected());
				chromaAmountSlider.setEnabled(f.isChromaKeying());
				f.setChromaRange(chromaAmountSlider.getFloatValue());
				f.setLightness(lightnessSlider.getFloatValue());
				f.setBrightness(brightnessSlider.getFloatValue());
				f.setContrast(contrastSlider.getFloatValue());
				f.setSaturate(saturateSlider.getFloatValue());
				f.setHue(hueSlider.getFloatValue());
				f.setSharpen(sharpenSlider.getFloatValue());
				boolean madeOneActionAlready = false;
				if (isFilterActive() != f.isUsed()) {
					setFilterActive(f.isUsed(), eventKey);
					madeOneActionAlready = true;
				}
				updateFilter(f, madeOneActionAlready);
				setTransparency(opacitySlider.getFloatValue(), true);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * Always reports clean.
		 */
		public boolean isDirty() {
			return false;
		}
	}

	/**
	 * Accepts any VisualImage, and a VisualGroup only when it is clip art and not a text bubble;
	 * every other node is rejected.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualImage) {
			return true;
		} else if (obj instanceof VisualGroup) {
			if (TextBubbleEditor.isTextBubble(obj))
				return false;
			return ((VisualGroup) obj).isClipArt();
		}
		return false;
	}

	/**
	 * Applies the new alpha to the whole selection, with the transparent flag passed through to
	 * the action; failures go to ErrorManager instead of propagating.
	 */
	private void setTransparency(float newValue, boolean transparent) {
		try {
			SetTransparencyAction action = new SetTransparencyAction(
					appFrame.getDocumentEditor(), selectionModel
							.getSelection(), newValue, eventKey);
			if (transparent)
				action.setTransparent(true);
			appFrame.getActionManager().perform(action);
		} catch (Exception ex) {
			ErrorManager.println(ex);
		}
	}

}
