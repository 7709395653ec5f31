package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to actions on some part of the tree, and then invokes
 * the VisualCanvas::clearThumbnails() method if need be.
 * <p>
 * As the user makes changes, the old thumbnails should be erased.
 */
public class ThumbnailActionListener implements ActionListener {

  public ThumbnailActionListener() {
    super();
  }
  
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src instanceof Action) {
    	Action action = (Action) src;
    	// Non-visual actions never clear thumbnails.
    	if (!action.isVisual()) return;
      Object[] obj = action.getChangedObjects(false);
      
      for (int i = 0; i < obj.length; i++) {
        VisualCanvas vc = null;
        // Only VisualComponents yield a canvas. Canvas groups and other objects are skipped.
        if (obj[i] instanceof VisualComponent) {
          vc = ((VisualComponent) obj[i]).getCanvas();
        } else if (obj[i] instanceof VisualCanvasGroup) {
          // Canvas groups are not handled
        }
        if (vc == null) continue;
        long actionPerformed = action.getLastStarted();
        long thumbnailMade = vc.getLastThumbnailMade(VisualCanvas.DEFAULT_TICK);
        
        // Clears only when the action started after the default-tick thumbnail was made. A
        // thumbnail made later already reflects the change.
        if (actionPerformed > thumbnailMade) vc.clearThumbnails();
      }
    }
  }

}
