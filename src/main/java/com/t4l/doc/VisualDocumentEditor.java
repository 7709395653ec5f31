/*
 * Declares a document editor that shows its content on a VisualCanvasPanel, as indexed pages of
 * visual components sharing one page width and height.
 */
package com.t4l.doc;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

public interface VisualDocumentEditor extends DocumentEditor {
  public VisualCanvasPanel getVisualCanvasPanel();
  public void setVisualCanvasPanel( VisualCanvasPanel ccp );
  public int getPageCount();
  public String getPageName( int pageIndex );
  public VisualComponent[] getPage( int pageIndex );
  public int[] getPageIndexForComponent( VisualComponent comp );
  public int getPageWidth();
  public int getPageHeight();
}
