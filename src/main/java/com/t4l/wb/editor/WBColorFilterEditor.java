/*
 * Provides the inspector editor for the look of selected images, button groups and clip-art
 * groups, and turns user input into filter changes on those members. The main row offers three
 * preset toggles that call setMultiFilter with a preset. Its edit buttons open DetailedPanel,
 * where eight sliders write single filter properties through setProperty. The panel also holds
 * three preview buttons, one each for mouse modes 0, 1 and 2, each painted and wired for copy,
 * paste, reset, file assignment and drag and drop by its own PreviewPanelUI. Every SetValueAction
 * performed through the frame's action manager calls updateComponents, which refreshes the
 * toggles, sliders and previews. The panel's adjusting counter stops those refreshes from being
 * written back as new edits.
 */
package com.t4l.wb.editor;

import com.obberex.image.pixel.Scaling;
import com.obberex.inspector.InspectorGridBagLayout;
import com.obberex.plaf.ButtonCluster;
import com.obberex.plaf.GradientButtonUI;
import com.t4l.Tech4Learning;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.LookEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.action.ChangeLookAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The <code>WBColorFilterEditor</code> allows the user to read or change 
 * the colorization of <code>VisualImage</code>s and clipart.
 */
public class WBColorFilterEditor extends LookEditor {

	/**
	 * Value key holding a Boolean that says whether a member's rollover and pressed looks are
	 * edited separately from its normal look; DetailedPanel.areStatesActive reads it and
	 * setStatesActive writes it.
	 */
	public static final String STATES_ACTIVE_KEY = "filter.states.active"; //$NON-NLS-1$
	
	/**
	 * Preset icons are resolved as resources relative to the WebBlender class, which loadClass
	 * finds by name when this class is initialised.
	 */
	public static final Icon NORMAL_ICON = new ImageIcon(loadClass("com.t4l.wb.WebBlender").getResource("resources/filter_none.png")); //$NON-NLS-1$
	public static final Icon GRAYSCALE_ICON = new ImageIcon(loadClass("com.t4l.wb.WebBlender").getResource("resources/filter_bw.png")); //$NON-NLS-1$
	public static final Icon SEPIA_ICON = new ImageIcon(loadClass("com.t4l.wb.WebBlender").getResource("resources/filter_sepia.png")); //$NON-NLS-1$
	LocalizedLabel colorLabel=new LocalizedLabel("WebBlender.colorLabel"); //$NON-NLS-1$
	LocalizedLabel appearanceLabel=new LocalizedLabel("imageModeEditorAppearanceLabel"); //$NON-NLS-1$
	JToolBar toolbar=new JToolBar(); 
	LocalizedToggleButton normalButton=new LocalizedToggleButton(NORMAL_ICON); 
	LocalizedToggleButton sepiaButton=new LocalizedToggleButton(SEPIA_ICON);
	LocalizedToggleButton grayscaleButton=new LocalizedToggleButton(GRAYSCALE_ICON);
	LocalizedButton colorEditButton=new LocalizedButton("WebBlender.colorEdit"); //$NON-NLS-1$
	LocalizedButton appearanceEditButton=new LocalizedButton("imageModeEditorEdit"); //$NON-NLS-1$
	/**
	 * Subpanel shown by showSubpanel when either edit button is pressed; it holds the sliders and
	 * the three mouse-mode previews.
	 */
	DetailedPanel detailedPanel=new DetailedPanel();
	
	/**
	 * One listener is shared by the five main-row buttons and branches on the event source. The
	 * edit buttons open the detailed subpanel, and each preset toggle replaces filter 0 with its
	 * preset.
	 */
	ActionListener actionListener=new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src=e.getSource();
			if(src==colorEditButton || src==appearanceEditButton) {
				showSubpanel(detailedPanel, "ColorFilterEditor.subpanelTitle"); //$NON-NLS-1$
			} else if(src==normalButton) {
				setMultiFilter(NORMAL_FILTER, null);
			} else if(src==sepiaButton) {
				setMultiFilter(SEPIA_FILTER, null);
			} else if(src==grayscaleButton) {
				setMultiFilter(GRAY_FILTER, null);
			}
		}
	};
	
	/**
	 * Builds the main row and adds the preset toggles to one toolbar, so that ButtonCluster can
	 * style them together as a single cluster.
	 */
	public WBColorFilterEditor(ApplicationFrame appFrame) {
		super(appFrame);
		
		toolbar.add(normalButton);
		toolbar.add(sepiaButton);
		toolbar.add(grayscaleButton);
		normalButton.setToolTipText(new LocalizedString.Basic("WebBlender.noFilterTip")); //$NON-NLS-1$
		sepiaButton.setToolTipText(new LocalizedString.Basic("WebBlender.sepiaFilterTip")); //$NON-NLS-1$
		grayscaleButton.setToolTipText(new LocalizedString.Basic("WebBlender.grayscaleFilterTip")); //$NON-NLS-1$
		ButtonCluster.install(toolbar, new GradientButtonUI(), true);
		
		normalButton.addActionListener(actionListener);
		sepiaButton.addActionListener(actionListener);
		grayscaleButton.addActionListener(actionListener);
		appearanceEditButton.addActionListener(actionListener);
		colorEditButton.addActionListener(actionListener);

		// Every SetValueAction performed through the frame's action manager refreshes the editor.
		// This includes the STATES_ACTIVE_KEY change made by setStatesActive, so the checkbox and
		// previews follow the stored value.
		appFrame.getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() instanceof SetValueAction) {
					updateComponents();
				}
			}
		});
		
	}
	
	/**
	 * Accepts plain images, plus VisualGroups that report themselves as buttons or as clip art.
	 * Any other group or member is rejected.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		boolean isImage=obj instanceof VisualImage;
		boolean isGroup=obj instanceof VisualGroup && ((VisualGroup)obj).isButton();
		boolean isClipArt=obj instanceof VisualGroup && ((VisualGroup)obj).isClipArt();
		return isImage || isGroup || isClipArt;
	}
	
	/**
	 * Returns two rows of three cells. The colour row holds the preset toolbar, and the appearance
	 * row leaves its middle cell null. updateComponents shows only one of the two rows at a time.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] {
			new JComponent[] { colorLabel, toolbar, colorEditButton },
			new JComponent[] { appearanceLabel, null, appearanceEditButton }
		};
	}

	/**
	 * The editor applies only when acceptsAllInSelection(true) says so, which uses acceptsObject
	 * for each selected node.
	 */
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Starts from the leading selection, or null if it is not a VisualMember. If getGroup returns
	 * a group for it, that group is used instead, so previews and clipboard snippets describe the
	 * whole group.
	 */
	protected VisualMember getLeadMember() {
		DocumentNode node=getSelectionModel().getLeadingSelection();
		VisualMember member=null;
		if(node instanceof VisualMember) {
			member=(VisualMember)node;
		}
		VisualGroup group=getGroup(member);
		if(group!=null) member=group;
		return member;
	}
	
	/**
	 * Converts a filter into the property table that setProperties and ChangeLookAction consume.
	 * It has eight Float entries plus "image-file".
	 */
	protected Hashtable listProperties(MultiFilter filter) {
		Hashtable table=new Hashtable();
		table.put("opacity", new Float(filter.getOpacity())); //$NON-NLS-1$
		table.put("brightness", new Float(filter.getBrightness())); //$NON-NLS-1$
		table.put("contrast", new Float(filter.getContrast())); //$NON-NLS-1$
		table.put("hue", new Float(filter.getHue())); //$NON-NLS-1$
		table.put("lightness", new Float(filter.getLightness())); //$NON-NLS-1$
		table.put("saturate", new Float(filter.getSaturate())); //$NON-NLS-1$
		table.put("sepia", new Float(filter.getSepia())); //$NON-NLS-1$
		table.put("sharpen", new Float(filter.getSharpen())); //$NON-NLS-1$
		// Hashtable rejects null values, so a filter with no file stores
		// ChangeLookAction.VALUE_NO_FILE instead. The "image-file" key is therefore always
		// present.
		File file = filter.getFile();
		if(file != null) {
			table.put("image-file", filter.getFile()); //$NON-NLS-1$
		} else {
			table.put("image-file", ChangeLookAction.VALUE_NO_FILE); //$NON-NLS-1$
		}
		return table;
	}
	
	/**
	 * Returns all selected members which can be used with this editor
	 * @return all selected members which are accepted by this editor
	 */
	protected VisualMember[] getMembers() {
		// Filters the base class's members so that a group replaces any member that is neither an
		// image nor a group. A member with no group is dropped.
		VisualMember[] members=super.getMembers();
		
		Vector v=new Vector();
		for(int a = 0; a < members.length; a++) {
			if(members[a] instanceof VisualImage) {
				v.add(members[a]);
			} else if(members[a] instanceof VisualGroup) {
				// A group can arrive both directly and as the group of one of its children. The
				// contains check, which uses equals, keeps it in the list once, so it is edited
				// only once.
				if(!v.contains(members[a]))
					v.add(members[a]);
			} else {
				// use the group that holds this member instead
				VisualGroup group=getGroup(members[a]);
				if(group!=null && !v.contains(group)) {
					v.add(group);
				}
			}
		}
		
		return (VisualMember[])v.toArray(new VisualMember[v.size()]);
	}

	/**
	 * Update all the UI components for this editor
	 */
	public void updateComponents() {
		// Reads filter 0 to decide which preset toggle is lit. It also counts the selected nodes
		// for which getGroup returns a group.
		MultiFilter mf=getMultiFilter(0);
		DocumentNode[] nodes=getSelection();
		int groupCount=0, imageCount=0;
		for (int a = 0; a < nodes.length; a++) {
			VisualGroup group=getGroup(nodes[a]);
			if(group != null) {
				groupCount++;
			}
			if(nodes[a] instanceof VisualImage) {
				imageCount++;
			}
		}
		// With any grouped node selected, the preset row is hidden and only the appearance row
		// with its edit button is shown. With none, the reverse applies.
		colorLabel.setVisible(groupCount==0);
		toolbar.setVisible(groupCount==0);
		colorEditButton.setVisible(groupCount==0);
		appearanceLabel.setVisible(groupCount>0);
		appearanceEditButton.setVisible(groupCount>0);
		// The toggles act as a radio group. Exactly one is selected when filter 0 equals a preset,
		// and none is selected when the filter is custom or null.
		if(groupCount==0) {
			if(mf!=null && mf.equals(NORMAL_FILTER)) {
				normalButton.setSelected(true);
				grayscaleButton.setSelected(false);
				sepiaButton.setSelected(false);
			} else if(mf!=null && mf.equals(GRAY_FILTER)) {
				normalButton.setSelected(false);
				grayscaleButton.setSelected(true);
				sepiaButton.setSelected(false);
			} else if(mf!=null && mf.equals(SEPIA_FILTER)) {
				normalButton.setSelected(false);
				grayscaleButton.setSelected(false);
				sepiaButton.setSelected(true);
			} else {
				normalButton.setSelected(false);
				grayscaleButton.setSelected(false);
				sepiaButton.setSelected(false);
			}
		}
		
		// The subpanel is refreshed even while hidden, so it already matches the selection when
		// showSubpanel opens it.
		detailedPanel.updateComponents();
	}
	
	/**
	 * Subpanel that edits one mouse mode's filter at a time. Inside it, normalButton,
	 * rolloverButton and pressedButton are its own preview buttons, not the toolbar toggles of the
	 * same names in the outer class.
	 */
	class DetailedPanel extends javax.swing.JPanel {
		private static final long serialVersionUID = 1L;
		
		LocalizedCheckBox buttonStates = new LocalizedCheckBox("ImageModeEditor.ButtonStatesCheckbox"); //$NON-NLS-1$
		LocalizedLabel rolloverLabel = new LocalizedLabel("ImageModeEditor.RolloverLabel"); //$NON-NLS-1$
		LocalizedLabel pressedLabel = new LocalizedLabel("ImageModeEditor.ClickedLabel"); //$NON-NLS-1$
		LocalizedLabel normalLabel = new LocalizedLabel("ImageModeEditor.NormalLabel"); //$NON-NLS-1$
		LocalizedToggleButton normalButton = new LocalizedToggleButton(null, (Icon)null);
		LocalizedToggleButton rolloverButton = new LocalizedToggleButton(null, (Icon)null);
		LocalizedToggleButton pressedButton = new LocalizedToggleButton(null, (Icon)null);
		LocalizedLabel opacityLabel = new LocalizedLabel("ColorFilterEditor.OpacityLabel"); //$NON-NLS-1$
		LocalizedLabel brightnessLabel = new LocalizedLabel("ColorFilterEditor.BrightnessLabel"); //$NON-NLS-1$
		LocalizedLabel contrastLabel = new LocalizedLabel("ColorFilterEditor.ContrastLabel"); //$NON-NLS-1$
		LocalizedLabel hueLabel = new LocalizedLabel("ColorFilterEditor.HueLabel"); //$NON-NLS-1$
		LocalizedLabel lightnessLabel = new LocalizedLabel("ColorFilterEditor.LightnessLabel"); //$NON-NLS-1$
		LocalizedLabel saturateLabel = new LocalizedLabel("ColorFilterEditor.SaturateLabel"); //$NON-NLS-1$
		LocalizedLabel sepiaLabel = new LocalizedLabel("ColorFilterEditor.SepiaLabel"); //$NON-NLS-1$
		LocalizedLabel sharpenLabel = new LocalizedLabel("ColorFilterEditor.SharpenLabel"); //$NON-NLS-1$
		LocalizedSlider opacitySlider = new LocalizedSlider("ColorFilterEditor.OpacityTip"); //$NON-NLS-1$
		LocalizedSlider brightnessSlider = new LocalizedSlider("ColorFilterEditor.BrightnessTip"); //$NON-NLS-1$
		LocalizedSlider contrastSlider = new LocalizedSlider("ColorFilterEditor.ContrastTip"); //$NON-NLS-1$
		LocalizedSlider hueSlider = new LocalizedSlider("ColorFilterEditor.HueTip"); //$NON-NLS-1$
		LocalizedSlider lightnessSlider = new LocalizedSlider("ColorFilterEditor.LightnessTip"); //$NON-NLS-1$
		LocalizedSlider saturateSlider = new LocalizedSlider("ColorFilterEditor.SaturateTip"); //$NON-NLS-1$
		LocalizedSlider sepiaSlider = new LocalizedSlider("ColorFilterEditor.SepiaTip"); //$NON-NLS-1$
		LocalizedSlider sharpenSlider = new LocalizedSlider("ColorFilterEditor.SharpenTip"); //$NON-NLS-1$
	
		/**
		 * Re-entrancy counter shared by updateComponents and changeListener. While it is above
		 * zero, slider changes are not turned into property edits and refreshes do not reset the
		 * sliders.
		 */
		int adjusting=0;

		/**
		 * Toggles separate button states for all editable members. The flag change and the look
		 * copies are collected into one CombinedAction and performed together through the
		 * document's action manager.
		 */
		public void setStatesActive(boolean b) {
			DocumentEditor docEditor=getDocumentEditor();
			try {
				VisualMember[] members=getMembers();
				Vector actions=new Vector();
				actions.add(new SetValueAction(docEditor, members, STATES_ACTIVE_KEY, new Boolean(b), null));
				// On enabling, any rollover (mode 1) or pressed (mode 2) filter cached by an
				// earlier disable is restored from the member's transient values. A member with no
				// cache keeps its current looks.
				if(b) {
					for(int i = 0; i < members.length; i++) {
						MultiFilter cachedRolloverFilter=(MultiFilter)members[i].getTransientValue("last.rollover.look"); //$NON-NLS-1$
						if(cachedRolloverFilter!=null) {
							Hashtable table=listProperties(cachedRolloverFilter);
							actions.add(new ChangeLookAction(docEditor, members[i], table, 1, null));
						}
						
						MultiFilter cachedPressedFilter=(MultiFilter)members[i].getTransientValue("last.pressed.look"); //$NON-NLS-1$
						if(cachedPressedFilter!=null) {
							Hashtable table=listProperties(cachedPressedFilter);
							actions.add(new ChangeLookAction(docEditor, members[i], table, 2, null));
						}
					}
				} else {
					// On disabling, the current rollover and pressed filters are cached first so
					// that re-enabling can restore them. The normal look's properties are then
					// copied onto modes 2 and 1, which makes all three states identical.
					int[] modes=new int[] { 2, 1 };
					for(int i = 0; i < members.length; i++) {
						MultiFilter cachedRolloverFilter=members[i].getLook(VisualMember.MOUSE_ROLLOVER).getImageFilter().createMultiFilter();
						members[i].setTransientValue("last.rollover.look", cachedRolloverFilter); //$NON-NLS-1$
						
						MultiFilter cachedPressedFilter=members[i].getLook(VisualMember.MOUSE_PRESSED).getImageFilter().createMultiFilter();
						members[i].setTransientValue("last.pressed.look", cachedPressedFilter); //$NON-NLS-1$

						Hashtable table=listProperties(members[i].getLook(VisualMember.MOUSE_NULL).getImageFilter().createMultiFilter());
						actions.add(new ChangeLookAction(docEditor, new VisualMember[] { members[i] }, table, modes, null));
					}
				}
				CombinedAction action=new CombinedAction(actions);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
				updateComponents();
			}
		}
		
		/**
		 * The stored STATES_ACTIVE_KEY flag wins. Without it, states count as active when either
		 * the rollover or the pressed look is not equivalent to the normal look. With no leading
		 * member the answer is false.
		 */
		public boolean areStatesActive() {
			VisualMember lead=getLeadingMember();
			if(lead==null) return false;
			Boolean active=(Boolean)lead.getValue(STATES_ACTIVE_KEY);
			if(active==null) {
				//is the look different?
				Look normalLook=lead.getLook(VisualMember.MOUSE_NULL);
				Look rolloverLook=lead.getLook(VisualMember.MOUSE_ROLLOVER);
				Look pressedLook=lead.getLook(VisualMember.MOUSE_PRESSED);
				active=new Boolean(!normalLook.isEquivalentTo(rolloverLook) || !normalLook.isEquivalentTo(pressedLook));
			}
			return active.booleanValue();
		}
		
		/**
		 * Index of the mouse mode the sliders edit: 0 is normal, 1 rollover and 2 pressed. It
		 * matches the preview buttons and the mode given to each PreviewPanelUI.
		 */
		int currentState=0;
		public int getState() { return currentState; }
		/**
		 * Changing the edited mode reloads the sliders from that mode's filter.
		 */
		public void setState(int state) {
			currentState=state;
			updateComponents();
		}

		public DetailedPanel() {
			buttonStates.setToolTipText(new LocalizedString.Basic("ImageModeEditor.ButtonStatesCheckboxTip")); //$NON-NLS-1$

			JPanel sliderPanel=new JPanel();
			JPanel buttonRow=new JPanel(new GridBagLayout());
		
			// Each label and slider pair becomes one row of the inspector grid, and the pairs
			// appear in the order added.
			InspectorGridBagLayout layout=new InspectorGridBagLayout(sliderPanel, false);
			layout.addRow(opacityLabel, opacitySlider, true);
			layout.addRow(brightnessLabel, brightnessSlider, true);
			layout.addRow(contrastLabel, contrastSlider, true);
			layout.addRow(hueLabel, hueSlider, true);
			layout.addRow(lightnessLabel, lightnessSlider, true);
			layout.addRow(saturateLabel, saturateSlider, true);
			layout.addRow(sepiaLabel, sepiaSlider, true);
			layout.addRow(sharpenLabel, sharpenSlider, true);
		
			opacitySlider.addChangeListener(changeListener);
			brightnessSlider.addChangeListener(changeListener);
			contrastSlider.addChangeListener(changeListener);
			hueSlider.addChangeListener(changeListener);
			lightnessSlider.addChangeListener(changeListener);
			saturateSlider.addChangeListener(changeListener);
			sepiaSlider.addChangeListener(changeListener);
			sharpenSlider.addChangeListener(changeListener);
		
			installEventKeyListeners(opacitySlider);
			installEventKeyListeners(brightnessSlider);
			installEventKeyListeners(contrastSlider);
			installEventKeyListeners(hueSlider);
			installEventKeyListeners(lightnessSlider);
			installEventKeyListeners(saturateSlider);
			installEventKeyListeners(sepiaSlider);
			installEventKeyListeners(sharpenSlider);
		
			// The three previews and the states checkbox share stateActionListener. Clicking a
			// preview selects the mode to edit, and the checkbox calls setStatesActive.
			pressedButton.addActionListener(stateActionListener);
			rolloverButton.addActionListener(stateActionListener);
			normalButton.addActionListener(stateActionListener);
			buttonStates.addActionListener(stateActionListener);
		
			setBorder(new EmptyBorder(7, 7, 7, 7));
			setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.weightx=1;
			c.weighty=1;
			c.gridwidth=GridBagConstraints.REMAINDER;
			c.insets=new Insets(3, 3, 3, 3);
			c.anchor=GridBagConstraints.WEST;
			// The panel is stacked as checkbox, then the label and preview grid, then the sliders.
			// Each item spans the full width and is left-anchored.
			add(buttonStates, c);
		
			c.gridy++;
			c.fill=GridBagConstraints.HORIZONTAL;
			add(buttonRow, c);
		
			c.gridy++;
			add(sliderPanel, c);
		
			// The preview grid has two rows: the three labels at gridy 0, and below each label its
			// preview button at gridy 1.
			c=new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.weightx=1;
			c.weighty=1;
			buttonRow.add(normalLabel, c);
			c.gridx++;
			buttonRow.add(rolloverLabel, c);
			c.gridx++;
			buttonRow.add(pressedLabel, c);
		
			c.gridx=0;
			c.gridy++;
			buttonRow.add(normalButton, c);
			c.gridx++;
			buttonRow.add(rolloverButton, c);
			c.gridx++;
			buttonRow.add(pressedButton, c);
		
			// The "standardize" client property is set to false before the custom PreviewPanelUI
			// is installed. The index passed to each UI fixes which mouse mode that preview paints
			// and edits.
			normalButton.putClientProperty("standardize", Boolean.FALSE); //$NON-NLS-1$
			rolloverButton.putClientProperty("standardize", Boolean.FALSE); //$NON-NLS-1$
			pressedButton.putClientProperty("standardize", Boolean.FALSE); //$NON-NLS-1$
			normalButton.setUI(new PreviewPanelUI(normalButton, 0));
			rolloverButton.setUI(new PreviewPanelUI(rolloverButton, 1));
			pressedButton.setUI(new PreviewPanelUI(pressedButton, 2));
		}
		
		/**
		 * Repaints the previews first, even when adjusting, so a slider drag shows its result at
		 * once. The early return then stops a refresh triggered by the drag's own edit from moving
		 * the slider under the user.
		 */
		protected void updateComponents() {
			normalButton.repaint();
			rolloverButton.repaint();
			pressedButton.repaint();
			
			if(adjusting>0) return;
			adjusting++;
			try {
				// Signed properties, stored from -1 to 1, are mapped to 0..1 with x*.5+.5 before
				// reaching the slider. Opacity and sepia are stored from 0 to 1 and passed through
				// unchanged. For example, brightness 0.2 becomes 0.6, which is position 60 on a
				// 0..100 slider.
				MultiFilter mf=getMultiFilter(currentState);
				if(mf!=null) {
					setValue(opacitySlider, mf.opacity);
					setValue(brightnessSlider, mf.brightness*.5f+.5f);
					setValue(contrastSlider, mf.contrast*.5f+.5f);
					setValue(hueSlider, mf.hue*.5f+.5f);
					setValue(lightnessSlider, mf.lightness*.5f+.5f);
					setValue(saturateSlider, mf.saturate*.5f+.5f);
					setValue(sepiaSlider, mf.sepia);
					setValue(sharpenSlider, mf.sharpen*.5f+.5f);
				}
	
				// With states off, only the normal preview is selected and enabled. The rollover
				// and pressed previews and their labels are greyed, and getModes relies on that
				// enabled state.
				boolean useStates=areStatesActive();
				normalButton.setSelected(!useStates || currentState==0);
				rolloverButton.setSelected(useStates && currentState==1);
				pressedButton.setSelected(useStates && currentState==2);
				buttonStates.setSelected(useStates);
				rolloverButton.setEnabled(useStates);
				pressedButton.setEnabled(useStates);
				rolloverLabel.setEnabled(useStates);
				pressedLabel.setEnabled(useStates);
			} finally {
				adjusting--;
			}
			
		}

		/**
		 * Maps v in 0..1 linearly onto the slider's range and truncates toward zero. For example,
		 * v=0.6 on a 0..100 slider gives 0+(int)(60.0)=60.
		 */
		private void setValue(JSlider s, float v) {
			int range = s.getMaximum()-s.getMinimum();
			s.setValue((int)(v*range)+s.getMinimum());	
		}
		
		ActionListener stateActionListener=new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getSource()==normalButton) {
					DetailedPanel.this.setState(0);
				} else if(e.getSource()==rolloverButton) {
					DetailedPanel.this.setState(1);
				} else if(e.getSource()==pressedButton) {
					DetailedPanel.this.setState(2);
				} else if(e.getSource()==buttonStates) {
					DetailedPanel.this.setStatesActive(buttonStates.isSelected());
				}
			}	
		};	
		
		ChangeListener changeListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(adjusting>0) return;
				adjusting++;
				try {
					Object src=e.getSource();
					JSlider s=(JSlider)src;
					// Reverses setValue by turning the slider position into a fraction of its
					// range. For a signed property, value*2-1 then restores -1..1, so position 60
					// on 0..100 gives 0.6 and then brightness 0.2.
					float value=(float)(s.getValue()-s.getMinimum())/(float)(s.getMaximum()-s.getMinimum());
					int[] modes;
					// With states active, only the mode currently shown is edited. Otherwise the
					// change goes to all three modes so they stay identical.
					if(areStatesActive()) {
						modes=new int[] { DetailedPanel.this.getState() };
					} else {
						modes=new int[] { 0, 2, 1 };
					}
					if(src==opacitySlider) {
						setProperty("opacity", value, eventKey, modes); //$NON-NLS-1$
					} else if(src==brightnessSlider) {
						setProperty("brightness", value*2-1f, eventKey, modes); //$NON-NLS-1$
					} else if(src==contrastSlider) {
						setProperty("contrast", value*2-1f, eventKey, modes); //$NON-NLS-1$
					} else if(src==hueSlider) {
						setProperty("hue", value*2-1f, eventKey, modes); //$NON-NLS-1$
					} else if(src==lightnessSlider) {
						setProperty("lightness", value*2-1f, eventKey, modes); //$NON-NLS-1$
					} else if(src==saturateSlider) {
						setProperty("saturate", value*2-1f, eventKey, modes); //$NON-NLS-1$
					} else if(src==sepiaSlider) {
						setProperty("sepia", value, eventKey, modes); //$NON-NLS-1$
					} else if(src==sharpenSlider) {
						setProperty("sharpen", value*2-1f, eventKey, modes); //$NON-NLS-1$
					}
				} finally {
					adjusting--;
				}
			}
		};
	}
	
	/**
	 * Button UI for one preview. It paints the leading member in its mouse mode and lets that
	 * mode's look be copied, pasted, reset, assigned an image file or moved by drag and drop.
	 */
	class PreviewPanelUI extends BasicButtonUI {
		int mode;
		AbstractButton button;
		
		public PreviewPanelUI(AbstractButton button, int mode) {
			this.mode=mode;
			this.button=button;
		}
		
		DragSource dragSource = new DragSource();
		DropTarget dropTarget;
		Transferable transferable;
		DragGestureRecognizer dragRecognizer;

		FilenameFilter graphicFilter=Tech4Learning.getGraphicFileFilter();
		
		VisualPackageImageToolkit vpit=new VisualPackageImageToolkit();

		/* DRAG AND DROP CODE */
		DragGestureListener dragListener=new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dragEvent) {
			}
		};
		
		/**
		 * When a drag started from this preview ends, drops on the canvas are allowed again.
		 * mouseDragged turns them off just before the drag begins.
		 */
		DragSourceListener dragSourceListener=new DragSourceListener() {
			public void dragDropEnd(DragSourceDropEvent dsde) {
				((DroppableVisualCanvasPanel)appFrame.getVisualCanvasPanel()).setDropEnabled(true);
			}
			public void dragEnter(DragSourceDragEvent dsde) { }
			public void dragExit(DragSourceEvent dse) { }
			public void dragOver(DragSourceDragEvent dsde) { }
			public void dropActionChanged(DragSourceDragEvent dsde) { }
		};
		
		DropTargetListener dropTargetListener=new DropTargetListener() {
			DataFlavor[] df;
			public void dragEnter(DropTargetDragEvent p1) {}			
			// A drag over a disabled preview is refused, for example the rollover preview while
			// states are off. Other drags are refused unless VisualMember.accepts the flavours,
			// and are otherwise accepted as a move if a move was requested and as a copy in all
			// other cases.
			public void dragOver(DropTargetDragEvent dtde) {
				if(!button.isEnabled()) {
					dtde.rejectDrag();
					return;
				}
				df=dtde.getCurrentDataFlavors();
				
				// only accept drags that are acceptable to our kind of members
				boolean dataFlavorAccepted=VisualMember.accepts(df);
				if(!dataFlavorAccepted) {
					dtde.rejectDrag();
					return;
				}
				
				try {
					df=dtde.getCurrentDataFlavors();
					dataFlavorAccepted=VisualMember.accepts(df);
					if(!dataFlavorAccepted) {
						dtde.rejectDrag();
						return;
					}
					int preferredAction=dtde.getDropAction();
					if(preferredAction==DnDConstants.ACTION_MOVE) {
						dtde.acceptDrag(DnDConstants.ACTION_MOVE);
					} else {
						dtde.acceptDrag(DnDConstants.ACTION_COPY);
					}
				} catch (RuntimeException e) {
					df=null;
					transferable=null;
					throw e;
				}
			}	
			public void dropActionChanged(DropTargetDragEvent e) {}			
			public void dragExit(DropTargetEvent e) {}			
			// Handles a drop on a preview. The finally block always reports the outcome to the
			// drop context, even on an early return, and it reports success only when
			// applyPasteOrDrop applied something.
			public void drop(DropTargetDropEvent dtde) {
				boolean success=false;
				try {
					if(!button.isEnabled()) {
						dtde.rejectDrop();
						return;
					}
					
					transferable=dtde.getTransferable();
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					// only accept drops that are acceptable to our kind of members
					boolean dataFlavorAccepted=VisualMember.accepts(df);
					if(!dataFlavorAccepted) {
						dtde.rejectDrop();
						return;
					}
					
		        	// Decoding tries a Java object first, which lets a ClipboardSnippet from
		        	// another preview win, then an image, then files.
		        	String[] preferredTypes=new String[] {"java object", "image", "files"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		        	Object obj = ClipboardManager.decodeTransferable(transferable, preferredTypes);
		        	success = applyPasteOrDrop(obj);					

				} finally {
					dtde.getDropTargetContext().dropComplete(success);
				} 
			}
		};
		
		/**
		 * Each drag motion over an enabled preview wraps the lead member and this mode in a
		 * ClipboardSnippet and starts a drag carrying it. Canvas drops are switched off first so
		 * the canvas does not take the preview's own drag.
		 */
		MouseMotionListener mouseMotionListener=new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				if(!button.isEnabled()) return;
				try {
					Vector list=new Vector();
					list.add(e);
					DragGestureEvent event=new DragGestureEvent(dragRecognizer, DnDConstants.ACTION_COPY, e.getPoint(), list);
					Object data=new ClipboardSnippet(mode, getLeadMember());
					transferable=ClipboardManager.encodeTransferable(data);
					
					((DroppableVisualCanvasPanel)appFrame.getVisualCanvasPanel()).setDropEnabled(false);
					
					// The drag image is a snapshot of the button. Offsetting it by minus the mouse
					// point keeps the spot that was grabbed under the cursor.
					BufferedImage img = new BufferedImage(button.getWidth(), button.getHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = img.createGraphics();
					button.paint(g);
					g.dispose();
					event.startDrag(null, img, new Point(-e.getX(), -e.getY()), transferable, dragSourceListener);
					
				} catch(Exception ex) {
					ErrorManager.println(ex);
				}
			}
			public void mouseMoved(MouseEvent e) {}				
		};

		AbstractAction copyAction=new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				copy();
			}
		};
		
		AbstractAction pasteAction=new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				paste();
			}
		};
		
		AbstractAction resetAction=new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				reset();
			}
		};

		AbstractAction assignFileAction=new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				assignFile();
			}
		};
		
		/**
		 * The popup check runs on both press and release because different platforms report the
		 * popup trigger on different mouse events.
		 */
		MouseListener popupTriggerListener=new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(e.isPopupTrigger()) {
					showContextualMenu((AbstractButton)e.getSource(), e.getX(), e.getY());
				}
			}
			public void mouseReleased(MouseEvent e) {
				mousePressed(e);
			}
		};
		
		protected void showContextualMenu(AbstractButton button, int x, int y) {
			JPopupMenu menu=new JPopupMenu();
			LocalizedMenuItem copyItem=new LocalizedMenuItem(copyAction, "Copy"); //$NON-NLS-1$
			LocalizedMenuItem pasteItem=new LocalizedMenuItem(pasteAction, "Paste"); //$NON-NLS-1$
			LocalizedMenuItem resetItem=new LocalizedMenuItem(resetAction, "Reset"); //$NON-NLS-1$
			LocalizedMenuItem assignFileItem=new LocalizedMenuItem(assignFileAction, "AssignFile"); //$NON-NLS-1$
			menu.add(copyItem);
			menu.add(pasteItem);
			menu.add(resetItem);
			menu.add(assignFileItem);
			menu.show(button, x, y);
		}
		
		/**
		 * Besides the base UI install, it fixes the preview size at 68 by 68 and attaches the
		 * popup, drag-motion and drop-target handlers to the button.
		 */
		public void installUI(JComponent c) {
			super.installUI(c);
			c.setPreferredSize(new Dimension(68, 68));

			c.addMouseListener(popupTriggerListener);
			c.addMouseMotionListener(mouseMotionListener);
			
			dragRecognizer=dragSource.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_MOVE, dragListener);
			dropTarget=new DropTarget(c, dropTargetListener); 
		}
		
		/**
		 * Puts a ClipboardSnippet for this mode and the leading member on the clipboard. paste and
		 * drop read it back.
		 */
		public void copy() {
			Object obj=new ClipboardSnippet(mode, getLeadMember());
			ClipboardManager.postClipboardContents(obj);
		}
		
		public void paste() {
			// Paste tries files before images, while drop tries images before files.
			String[] list=new String[] { "java object", "files", "image" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Object obj=ClipboardManager.getClipboardContents(list);
			applyPasteOrDrop(obj);
		}
		
		/**
		 * Applies whatever a paste, drop or file dialog produced, checking the cases in order, and
		 * returns whether anything was applied.
		 */
		protected boolean applyPasteOrDrop(Object incomingObject) {
			if(incomingObject instanceof ClipboardSnippet) {
				ClipboardSnippet s=(ClipboardSnippet)incomingObject;
				// A snippet's filter is copied onto the target modes, except when the target is
				// the normal preview while it is selected. In that case nothing changes, but the
				// call still returns true.
				if(mode!=0 || !button.isSelected()) {
					Hashtable table=listProperties(s.getFilter());
					setProperties(table, null, getModes());
				}
				return true;
			}
			
			if(incomingObject instanceof List) {
				// we drag in from the OS as "files"
				List l=(List)incomingObject;
				// From a file list, the first entry that is an accepted image or graphic file is
				// kept, and setting a to l.size() ends the loop. For example, a notes file
				// followed by a PNG picks the PNG, and a list with no such file falls through and
				// returns false.
				for(int a = 0; a < l.size(); a++) {
					Object t=l.get(a);
					if(t instanceof File) {
						File f=(File)t;
						if(ImageUtilities.accepts(f) || graphicFilter.accept(f.getParentFile(), f.getName())) {
							incomingObject=t;
							a=l.size();
						}
					}
				}
			}
			 
			if(incomingObject instanceof File) {
				File f=(File)incomingObject;
				if(ImageUtilities.accepts(f) || graphicFilter.accept(f.getParentFile(), f.getName())) {
					setProperty("image-file", f, null, getModes()); //$NON-NLS-1$
					return true;
				} else {
					incomingObject=null;
				}
			}
			
			// Raw image data is written to a new temporary PNG, and that file becomes the look's
			// "image-file". A write failure returns false.
			if(incomingObject instanceof BufferedImage) {
				BufferedImage bimg=(BufferedImage)incomingObject;
				
				try {
					File file=FileManager.createTempFile(-1, null, "image", "png", true); //$NON-NLS-1$ //$NON-NLS-2$
					ImageIO.write(bimg, "png", file); //$NON-NLS-1$
					setProperty("image-file", file, null, getModes()); //$NON-NLS-1$
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			
			// Unusable input is logged to standard error with its class, or as null, and reported
			// as not applied.
			if(incomingObject==null) {
				System.err.println("obj == null"); //$NON-NLS-1$
			} else {
				System.err.println("obj.getClass() = "+incomingObject.getClass()); //$NON-NLS-1$
			}
			return false;
		}

		/**
		 * Applies the property table of a freshly constructed MultiFilter, which replaces the
		 * target modes' filter values with that filter's defaults.
		 */
		public void reset() {
			MultiFilter defaultFilter=new MultiFilter();
			Hashtable table=listProperties(defaultFilter);
			setProperties(table, null, getModes());			
		}
		
		/**
		 * When only the normal preview is enabled, meaning states are off, an edit goes to all
		 * three modes. Otherwise it goes only to this preview's mode.
		 */
		protected int[] getModes() {
			if(detailedPanel.normalButton.isEnabled() && !detailedPanel.rolloverButton.isEnabled() && !detailedPanel.pressedButton.isEnabled()) {
				return new int[] { 0, 1, 2 };
			} else {
				return new int[] { mode };
			}
		}
	
		/**
		 * A cancelled dialog returns null, and nothing is changed in that case.
		 */
		public void assignFile() {
			File f=MiscFileDialog.openFileDialog(null, appFrame, Tech4Learning.getGraphicImageFileFilter(), Tech4Learning.getSupportedFilesText());
			if(f==null) return;
			applyPasteOrDrop(f);
		}
		
		/**
		 * Fills the background with the selection colour only when the preview is both selected
		 * and enabled, and with white otherwise. It then draws a sunken bevel from two white lines
		 * on the right and bottom and two darker lines on the top and left, lighter when disabled.
		 */
		public void paint(Graphics graphics, JComponent c) {
			Graphics2D g=(Graphics2D)graphics;
			AbstractButton button=(AbstractButton)c;
			
			if(button.isSelected() && button.isEnabled()) {
				g.setColor(SystemColor.textHighlight);
			} else {
				g.setColor(Color.white);
			}
			
			int w=button.getWidth();
			int h=button.getHeight();
			
			g.fillRect(0, 0, w, h);
			
			g.setColor(Color.white);
			g.drawLine(w-1, 0, w-1, h);
			g.drawLine(w-2, 0, w-2, h);
			g.drawLine(0, h-2, w, h-2);
			g.drawLine(0, h-1, w, h-1);

			if(button.isEnabled()) {
				g.setColor(Color.gray);
			} else {
				g.setColor(Color.lightGray);
			}
			g.drawLine(0, 0, w, 0);
			g.drawLine(0, 0, 0, h);

			if(button.isEnabled()) {
				g.setColor(Color.darkGray);
			} else {
				g.setColor(Color.gray);
			}
			g.drawLine(1, 1, w-1, 1);
			g.drawLine(1, 1, 1, h-1);
			
			// Paints the leading member as a thumbnail that fits inside a 4-pixel margin of the
			// button.
			VisualMember m=getLeadMember();
			if(m!=null) {
				Rectangle r=m.getBounds().getBounds();
		
				Dimension newSize=Scaling.scaleDimensionsProportionally(new Dimension(r.width, r.height), new Dimension(w-8, h-8));
				// The thumbnail buffer is taken from ImageUtilities' checkout and handed back with
				// checkinImage once it has been drawn.
				BufferedImage image=ImageUtilities.checkoutImage(newSize.width, newSize.height, BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g2=image.createGraphics();
				g2.setRenderingHints(VisualMember.qualityHints);
				// KEY_MOUSE_MODE makes the member paint the look of this preview's mode rather
				// than its current mouse state.
				g2.setRenderingHint(VisualMember.KEY_MOUSE_MODE, new Integer(mode));
				// Scales the member's bounds onto the thumbnail size and then shifts their origin
				// to 0,0. For example, 200 by 100 bounds drawn into a 60 by 30 thumbnail scale by
				// 0.3 on both axes.
				g2.scale(((double)newSize.width)/r.getWidth(), ((double)newSize.height)/r.getHeight());
				g2.translate(-r.x, -r.y);
				m.paint(g2, false);
				g2.dispose();
				
				if(!button.isEnabled()) {
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
				}
				
				// Centres the thumbnail in the button. For example, a 68-wide button and a 60-wide
				// image give x=34-30=4.
				g.drawImage(image, w/2-image.getWidth()/2, h/2-image.getHeight()/2, null);
				ImageUtilities.checkinImage(image);
			}
		}
	}
	/**
	 * Resolves a class by name at run time. A missing class is rethrown as NoClassDefFoundError
	 * with the original exception as its cause, so the icon constants fail as an Error.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException x) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(x);
		}
	}
}
