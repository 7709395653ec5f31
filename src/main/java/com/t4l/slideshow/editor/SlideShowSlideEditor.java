/*
 * Adds duplicate and remove commands to the slide sorter's right-click menu when the clicked node
 * is a VisualCanvas. The items are relabeled with singular or plural keys depending on how many
 * slides are selected. Choosing an item forwards to the sorter's duplicate or close-selected
 * method. The editor is offered only in slide mode.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.slideshow.SlideSorter;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

public class SlideShowSlideEditor extends BasicEditor {

  /**
   * There are singular and plural label keys for each command. updateContextualMenu picks one of
   * the two each time the menu is built.
   */
  protected static final String DUPLICATE_KEY = "SlideShow.Duplicate";
	protected static final String DUPLICATE_MULTIPLE_KEY = "SlideShow.DuplicateMultiple";
  protected static final String REMOVE_KEY = "SlideShow.Remove";
  protected static final String REMOVE_MULTIPLE_KEY = "SlideShow.RemoveMultiple"; 
	
	SlideSorter slideSorter;
	
  /**
   * The listener is declared before the two item fields but reads them only when an event fires.
   * By then field initialization has finished, so the references are set.
   */
  ActionListener listener = new ActionListener() {
    public void actionPerformed(ActionEvent e){
      // The source is compared by reference with each item. Remove acts on the current selection
      // through doCloseSelectedPictures.
      if (e.getSource() == removeContextItem) {
        slideSorter.doCloseSelectedPictures();

      } else if (e.getSource() == duplicateContextItem) {
        slideSorter.doDuplicate();
        
      }
    }
  };
  
  LocalizedMenuItem removeContextItem    = Editor.makeMenuItem (REMOVE_KEY,    null, Strings.getDefaultStrings(), REMOVE_KEY);
  LocalizedMenuItem duplicateContextItem = Editor.makeMenuItem (DUPLICATE_KEY, null, Strings.getDefaultStrings(), DUPLICATE_KEY);
  

	public SlideShowSlideEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
    super(frame);
    this.slideSorter = s;

    duplicateContextItem.addActionListener(listener);
    removeContextItem.addActionListener(listener);
	}
	

  public boolean acceptsSelection() { 
    return appFrame.getMode() != null &&
           appFrame.getMode().equals( "MDI_APPLICATION_FRAME_SLIDE_MODE" ); 
  }


  public boolean acceptsObject(DocumentNode obj) { return true; }

  
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
    if (clickedObject instanceof VisualCanvas) {
      // The separator keeps these items apart from entries already in the popup and is skipped
      // when the popup is empty.
      if (menu.getComponentCount() > 0) menu.addSeparator();

      // Only a selection of more than one counts as multiple. For example, 2 selected gives the
      // plural keys, while 1 or 0 gives the singular ones.
      boolean multipleSelected = slideSorter.getSelectionModel().getSelectionSize() > 1;
      
      if (multipleSelected) {
        duplicateContextItem.setKey(DUPLICATE_MULTIPLE_KEY);
        removeContextItem.setKey(REMOVE_MULTIPLE_KEY);
      } else {
        // Both branches set the keys, so a plural label from an earlier popup is replaced when one
        // slide is selected.
        duplicateContextItem.setKey(DUPLICATE_KEY);
        removeContextItem.setKey(REMOVE_KEY);
      }
      
      // The items are enabled again each time before they are added to the popup.
      duplicateContextItem.setEnabled(true);
      removeContextItem.setEnabled(true);
      
      menu.add(duplicateContextItem);
      menu.add(removeContextItem);
    }
  }		
  
}
