/*
 * Crops a single selected image; netcast objects are excluded. The panel has a mask checkbox and
 * an edit button, and the Object menu gets two matching check items. The checkbox and the cropping
 * item turn the crop on, with the default mask, or off. The edit button and the mode item toggle
 * cropping mode. State flows back through listeners. SetClipAction events and panel "mode" changes
 * refresh the menu items, and modeListener and updateComponents refresh the buttons. The adjusting
 * counter keeps button updates made from code from being handled as user actions.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CropImageEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;

public class WBCropImageEditor extends CropImageEditor {
	/** Add checkboxes for turning on and off the mask. */
	
	LocalizedCheckBox cropButton = new LocalizedCheckBox("CROP_MASK_CHECKBOX");
	LocalizedButton editButton = new LocalizedButton("CROP_EDIT_BUTTON");
	/**
	 * Positive while buttons are being set from code. actionListener ignores events during that
	 * time.
	 */
	int adjusting = 0;
	
	public WBCropImageEditor(ApplicationFrame frame) {
		super(frame);
		
		// Keep the menu items in sync after clip changes
		getDocumentManager().addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					// Only SetClipAction sources trigger a refresh. Other document actions are
					// ignored.
					if(src instanceof SetClipAction) {
						updateMenuItems();
					}
				}
			}
		);
		// Keep the menu items in sync when the canvas panel mode changes
		appFrame.getVisualCanvasPanel().addPropertyChangeListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if(e.getPropertyName().equals("mode"))
						updateMenuItems();
					}
			}
		);
		
		editButton.addActionListener(actionListener);
		cropButton.addActionListener(actionListener);
		cropButton.setToolTipText(new LocalizedString.Basic("CROP_MASK_BUTTON_TIP"));
		editButton.setToolTipText(new LocalizedString.Basic("CROP_EDIT_BUTTON_TIP"));
		editButton.setFocusable(true);
	}

	/**
	 * Accept all object except netcasts.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		// Netcasts, channels and episodes are rejected before the base check runs.
		if(obj instanceof VisualNetcast)
			return false;
		if(obj instanceof VisualNetcastChannel)
			return false;
		if(obj instanceof VisualNetcastEpisode)
			return false;
		return super.acceptsObject(obj);
	}
	
    /** 
     * Information to display: crop mask checkbox
     */
    public JComponent[][] getComponents() {
		// One row: checkbox, an empty middle cell, then the edit button.
		return new JComponent[][] { { cropButton, null, editButton } };
	}
    
    /** Handles the crop and edit buttons */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (adjusting > 0) return;
            // Raising the counter also drops any events fired while this handler runs.
            adjusting++;
            if (cropButton == e.getSource()) {    // Turns on/off the mask
                // Unchecking removes the crop by passing null for both arguments. Checking applies
                // the default cropping.
                if (!cropButton.isSelected())
                	setCropping(null, null);
                else {
                	setDefaultCropping();
                }
            }
            else if (editButton == e.getSource()) {    // Turns on/off the mask editing
               // The button flips its own state, and cropping mode follows the new value. For
               // example, unselected becomes selected, which calls setCropping(true).
               editButton.setSelected(!editButton.isSelected());
               setCropping(editButton.isSelected());
            }
            adjusting--;
        }
    };

    PropertyChangeListener modeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("mode")) {
            	// Raised so these updates match the guard in actionListener.
            	adjusting++;
            	// The edit button follows the cropping mode, and the checkbox follows whether a crop exists.
            	editButton.setSelected(isCropping());
            	cropButton.setSelected(hasCropping());
            	adjusting--;
            }
        }
    };
    
	private boolean addedListenerYet = false;
	
	/** Registers the mode listener once and syncs the buttons */
    public void updateComponents() {
        adjusting++;
        // Registered only on the first call, so repeated updates do not add duplicate listeners.
        if(!addedListenerYet) {
        	addedListenerYet = true;
            appFrame.getVisualCanvasPanel().addPropertyChangeListener(modeListener);
        }

		editButton.setSelected(this.isCropping());
		cropButton.setSelected(this.hasCropping());
		adjusting--;
	}

	/**
	 * Null until updateObjectMenu first runs.
	 */
	JCheckBoxMenuItem croppingItem, croppingModeItem;
    
    /**
     * Add crop object menu items
     */
    public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only when the menu already has items.
		if(objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
        // The items and their listeners are created once. The items are added again each time the
        // menu is built.
        if(croppingItem == null) {
			croppingModeItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("CROPPING_MODE_MENU_ITEM"));
			croppingItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("CROPPING_MENU_ITEM"));
			croppingItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	// Same on/off rule as the crop checkbox: default cropping when checked, no
	            	// crop when unchecked.
	            	if(croppingItem.isSelected())
	            		setDefaultCropping();
	            	else
	                	setCropping(null, null);
	            }
			});
			croppingModeItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	setCropping(croppingModeItem.isSelected());
	            }
			});
        }
        updateMenuItems();
        objectMenu.add(croppingItem);
        objectMenu.add(croppingModeItem);
	}
    
    private void updateMenuItems() {
    	// The listeners registered in the constructor can fire before the menu exists. This
    	// returns early until then.
    	if(croppingItem == null)
    		return;
    	croppingItem.setSelected(hasCropping());
    	croppingModeItem.setSelected(isCropping());
    }
	
    /**
	* Check to see if parent accepts and also that it's an image
	*/
	public boolean acceptsSelection() {
		// The base editor must accept the selection, and it must be exactly one VisualImage. Two
		// images, or one shape, give false.
		boolean accepts = super.acceptsSelection();
		if ( accepts ) {
			DocumentNode[] obj = getSelectionModel().getSelection();
			return obj.length == 1 && obj[0] instanceof VisualImage;
		}	
		return false;
	}
	
	public void updateEditorLocale(Locale newLocale) {
		// Menu texts are updated only for items that have been created.
		Strings.updateLocale(newLocale);
		Strings s = Strings.DEFAULT;
		if(croppingItem != null) {
			croppingModeItem.setText(s.get("CROPPING_MODE_MENU_ITEM"));
			croppingItem.setText(s.get("CROPPING_MENU_ITEM"));
		}
		if(croppingModeItem != null)
			croppingModeItem.setText(s.get("CROPPING_MODE_MENU_ITEM"));
		if(croppingItem != null)
			croppingItem.setText(s.get("CROPPING_MENU_ITEM"));
	}
	
}
