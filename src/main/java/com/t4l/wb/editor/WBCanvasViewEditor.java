/*
 * Adds "show rulers" and "show guides" check items to the contextual menu of a canvas. Before
 * adding them, updateContextualMenu copies the current state from the frame and canvas into the
 * check marks, with adjustingControls set. When the user toggles an item, the shared listener
 * selects the clicked node and changes rulers on the frame or guides on the canvas. It then
 * refreshes the frame's controls and repaints the panel. The editor puts nothing in the panel; its
 * only controls are these menu items.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Guides;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class WBCanvasViewEditor extends Editor {

	JCheckBoxMenuItem rulersItem;
	JCheckBoxMenuItem guidesItem;
	
	/**
	 * Creates the wb canvas view editor.
	 */
	public WBCanvasViewEditor(WebBlenderFrame appFrame) {
		super(appFrame);

		// Rulers and guides visibility
		rulersItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "menuShowRulers");
		guidesItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "menuShowGuides");
		// Both items share one listener, which tells them apart by event source.
		rulersItem.addItemListener(itemListener);
		guidesItem.addItemListener(itemListener);
	}
	
	/**
	 * Accept the selection only if every selected object is accepted
	 */
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}
	
	public void updateEditorLocale(Locale newLocale) {
		Strings.getDefaultStrings().setLocale(newLocale);
		rulersItem.setText(Strings.Get("menuShowRulers"));
		guidesItem.setText(Strings.Get("menuShowGuides"));
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualCanvas)
			return true;
		else
			return false;
	}
    
    /** Returns a single empty row of components; rulers and guides are added via menu. */
    public JComponent[][] getComponents() {
		// A single empty row, so the editor adds no panel controls.
		return new JComponent[][] { new JComponent[0] };
	}
	
	public void updateComponents() {
	}
	
    
	DocumentNode[] contextualArray = new DocumentNode[0];
	/**
	 * True only while updateContextualMenu copies state into the check marks, so the listener does
	 * not treat those changes as user toggles.
	 */
	boolean adjustingControls = false;
	ItemListener itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            if (adjustingControls) return;
            // The clicked node is selected before anything is changed.
            select(contextualArray, false);
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			VisualCanvas vc = appFrame.getCanvas();
			// Without a canvas or panel nothing is toggled, even though the check mark has already
			// changed.
			if(vc == null || vcp == null)
				return;
            if(e.getSource() == rulersItem)
	            appFrame.setRulersVisible(rulersItem.isSelected());        
            else if(e.getSource() == guidesItem)
	            vc.getGuides().setVisible(guidesItem.isSelected());        
            ((WebBlenderFrame)appFrame).updateControls();
            vcp.repaint();
        }
	};
    
    /** Add menu items. */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		contextualArray = new DocumentNode[] { clickedObject };
        adjustingControls = true;
		VisualCanvas vc = appFrame.getCanvas();
		// With no canvas both items are disabled and their check marks are left as they were.
		if(vc == null) {
			rulersItem.setEnabled(false);
			guidesItem.setEnabled(false);
		}
		else {
			Guides guides = vc.getGuides();
			// The guides item is enabled only when the canvas has at least one guide. Its check
			// mark still mirrors guide visibility either way.
			boolean guidesExist = guides.getGuidesCount() > 0; 
			guidesItem.setEnabled(guidesExist);
			guidesItem.setSelected(guides.areVisible());
			rulersItem.setEnabled(true);
			rulersItem.setSelected(appFrame.areRulersVisible());
		}
        adjustingControls = false;
		// A separator is added only when the menu already has entries.
		if(menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(rulersItem);
		menu.add(guidesItem);
    }

    
}
