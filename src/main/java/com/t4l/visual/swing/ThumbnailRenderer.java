package com.t4l.visual.swing;

import com.t4l.awt.EmptyIcon;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.tree.DocumentNode;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A ListCellRenderer that configures the list's shared ThumbnailComponent
 * to display each cell.
 */
class ThumbnailRenderer implements ListCellRenderer {
  
  private final VCGList list;

  Icon emptyIcon;
  
    /**
     * The one ThumbnailComponent built here is stored on the list and reused for every cell.
     */
    public ThumbnailRenderer(VisualDocumentEditor docEditor, VCGList list) {
    super();
    emptyIcon = new EmptyIcon(1, 1);
    this.list = list;
    this.list.rendererComponent = new ThumbnailComponent(docEditor, this.list);
  }

  /**
   * Return a component that has been configured
   * to display the specified value.
   */
  public Component getListCellRendererComponent(
    JList list,
    Object obj,
    int index,
    boolean isSelected,
    boolean hasFocus) {
      // The shared component is reconfigured on every call, so whatever it drew for the previous
      // cell is replaced.
      DocumentNode node = (DocumentNode) obj;
      this.list.rendererComponent.setObject(node);
      this.list.rendererComponent.setSelected(isSelected);
      this.list.rendererComponent.setFocused(hasFocus);
      this.list.rendererComponent.setPreferredSize(new Dimension(20, 20));
      return this.list.rendererComponent;
  }

}
