/*
 * Adds rotate-clockwise and rotate-counterclockwise commands for the slide sorter. They appear in
 * the object menu when at least one slide is selected, and in the right-click menu when a
 * VisualCanvas is clicked. Each menu gets its own pair of items, because a Swing component can
 * have only one parent. Adding one item to both menus would move it out of the first. All four
 * items share one listener that forwards to the sorter's rotate methods, and all four are
 * relabeled when the locale changes.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.slideshow.SlideSorter;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class SlideShowRotateEditor extends BasicEditor {

  /**
   * These keys look up the localized labels, and each key is shared by its menu item and its
   * context item.
   */
  protected static final String CLOCKWISE_KEY = "SlideShow.RotateClockwise";
  protected static final String COUNTERCLOCKWISE_KEY = "SlideShow.RotateCounterclockwise";

	SlideSorter slideSorter;

	LocalizedMenuItem rotateClockwiseMenu = new LocalizedMenuItem( Strings.getDefaultStrings(), CLOCKWISE_KEY );
	LocalizedMenuItem rotateCounterclockwiseMenu = new LocalizedMenuItem( Strings.getDefaultStrings(), COUNTERCLOCKWISE_KEY );
	
  LocalizedMenuItem rotateClockwiseContext = new LocalizedMenuItem( Strings.getDefaultStrings(), CLOCKWISE_KEY );
  LocalizedMenuItem rotateCounterclockwiseContext = new LocalizedMenuItem( Strings.getDefaultStrings(), COUNTERCLOCKWISE_KEY );
  
	/**
	 * The listener maps each item to a rotation by reference. The menu item and the context item
	 * for the same direction trigger the same sorter call.
	 */
	ActionListener listener = new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    if (e.getSource() == rotateClockwiseMenu || e.getSource() == rotateClockwiseContext) {
	      slideSorter.doRotateClockwise();
	    } else if (e.getSource() == rotateCounterclockwiseMenu || e.getSource() == rotateCounterclockwiseContext) {
	      slideSorter.doRotateCounterclockwise();
	    }
	  }
	};
  
	
  public SlideShowRotateEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
    super(frame);
    this.slideSorter = s;
    
    // The listener must be attached here. The items are created as fields and would otherwise do
    // nothing when chosen.
    rotateClockwiseMenu.addActionListener(listener);
    rotateCounterclockwiseMenu.addActionListener(listener);
    
    rotateClockwiseContext.addActionListener(listener);
    rotateCounterclockwiseContext.addActionListener(listener);
  }
	

  public boolean acceptsSelection() { 
    return appFrame.getMode() != null &&
           appFrame.getMode().equals( "MDI_APPLICATION_FRAME_SLIDE_MODE" ); 
  }

  
  public boolean acceptsObject(DocumentNode obj) { return true; }

  public void updateComponents() {
  }
  

  /**
   * The items are added only when the selection holds at least one slide. A separator is added
   * first only if the menu already has entries, so it never starts with a separator.
   */
  public void updateObjectMenu(JMenu objectMenu) {
    if (slideSorter.getSelectionModel().getSelectionSize() > 0) {
      if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
      
      objectMenu.add(rotateClockwiseMenu);
      objectMenu.add(rotateCounterclockwiseMenu);
    }
  }


  /**
   * A null node or a non-canvas node fails the instanceof test and adds nothing. The items are
   * enabled again on each call before they are added.
   */
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
    if (clickedObject instanceof VisualCanvas) {
      rotateClockwiseContext.setEnabled(true);
      rotateCounterclockwiseContext.setEnabled(true);
      
      menu.add(rotateClockwiseContext);
      menu.add(rotateCounterclockwiseContext);
    }
  }


  /**
   * All four items are relabeled, including the pair not currently showing in any menu, so each
   * shows the new locale the next time it is added.
   */
  public void updateEditorLocale(Locale l) {
    super.updateEditorLocale(l);
    
    rotateClockwiseMenu.updateLocale(l);
    rotateCounterclockwiseMenu.updateLocale(l);
    
    rotateClockwiseContext.updateLocale(l);
    rotateCounterclockwiseContext.updateLocale(l);
  }
  
  
}
