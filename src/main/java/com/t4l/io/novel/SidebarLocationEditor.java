/*
 * Abstract panel that edits one sidebar entry and reports the result through getSidebarLocation.
 */
package com.t4l.io.novel;

import com.t4l.io.location.SidebarLocation;

import java.awt.LayoutManager;

import javax.swing.JPanel;

abstract class SidebarLocationEditor extends JPanel
  {
  public SidebarLocationEditor(LayoutManager layout)
    {
    super(layout);
    }
  
  public abstract SidebarLocation getSidebarLocation();
  }
