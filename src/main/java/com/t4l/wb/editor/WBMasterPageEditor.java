/*
 * Adds an inspector checkbox that turns master pages on or off for the selected canvases, plus a
 * read-only text panel that describes the master page being edited. Toggling the box performs an
 * undoable SetValueAction on the masterPagesActive property. Every SetValueAction reported by the
 * frame's action manager makes the box re-read the canvas state. The instructional editor chooses
 * a localized description key depending on whether the single selection is the document's
 * background, foreground or contents page.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class WBMasterPageEditor extends Editor
{
  WebBlenderFrame appFrame;
  LocalizedCheckBox checkbox = new LocalizedCheckBox("masterPageEditor.checkbox");

  public WBMasterPageEditor(WebBlenderFrame appFrame)
  {
    super(appFrame);
    this.appFrame = appFrame;
    checkbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setMasterPagesActive(checkbox.isSelected());
      }
    });
    // Any SetValueAction performed through the frame, not only the ones this editor starts, makes
    // the checkbox resynchronize.
    appFrame.getActionManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(e.getSource() instanceof SetValueAction) {
          updateComponents();
        }
      }
    });
  }
  
  public void setMasterPagesActive(boolean b)
  {
    DocumentEditor ed = this.getDocumentEditor();
    try {
      DocumentNode[] array = ed.getSelectionModel().getSelection(VisualCanvas.class);
      SetValueAction action = new SetValueAction(ed, array, "masterPagesActive", new Boolean(b), null);
      // Leaves the selection unchanged after the action.
      action.setSelectionAfterAction(action.getSelectionBeforeAction());
      ed.getActionManager().perform(action);
    } catch(LockedException e) {
      e.printStackTrace();
      updateComponents();
    }

  }
  public boolean acceptsObject(DocumentNode obj)
  {
    if(!(obj instanceof VisualCanvas)) return false;
    // Only canvases found in the document's group are accepted; a canvas anywhere else gives index
    // -1.
    return appFrame.getDocument().getGroup().getIndex(obj) != -1;
  }

  
  public JComponent[][] getComponents()
  {
    return new JComponent[][] {
      {null, checkbox}
    };
  }

  public boolean acceptsSelection()
  {
    return acceptsAllInSelection(true);
  }

  public void updateComponents()
  {
    VisualCanvasPanel vcp = getVisualCanvasPanel();
    VisualCanvas canvas = vcp != null ? vcp.getCanvas() : null;
    // With no panel or no canvas, the box defaults to ticked.
    boolean b = canvas != null ? canvas.isMasterPageActive() : true;
    checkbox.setSelected(b);
  }
  public Editor createInstructionalText()
  {
    return new InstructionalTextEditor(appFrame);
  }
  
  private class InstructionalTextEditor extends Editor
  {
    LocalizedTextArea instructionalTextBox = new LocalizedTextArea(Strings.DEFAULT);
    
    public InstructionalTextEditor(WebBlenderFrame appFrame)
    {
      super(appFrame);
      instructionalTextBox.setEditable(false);
      instructionalTextBox.setWrapStyleWord(true);
      instructionalTextBox.setLineWrap(true);
      instructionalTextBox.setFocusable(false);
    }
    
    public int getEditingPanelAlignment()
    {
      return SwingConstants.BOTTOM;
    }
    
    public boolean acceptsObject(DocumentNode obj)
    {
      if(obj instanceof VisualCanvas) {
        // Only canvases whose parent is the document's master group get instructional text.
        if(obj.getParent() == ((WebBlenderFrame)appFrame).getDocument().getMasterGroup()) return true;
        return false;
      } else {
        return false;
      }
    }
    
    public JComponent[][] getComponents()
    {
      return new JComponent[][] {
        {instructionalTextBox}
      };
    }
    
    public boolean addToInspector(InspectorLayout layout)
    {
      layout.addRow(instructionalTextBox, 0, true);
      return true;
    }
    
    public boolean acceptsSelection()
    {
      return acceptsAllInSelection(true);
    }
    
    public void updateComponents()
    {
      DocumentNode[] array = getSelection();
      // Each key applies only when exactly one node is selected and that node is the named page;
      // any other selection clears the key.
      if(array.length==1 && array[0]==((WebBlenderFrame)appFrame).getDocument().getBackgroundPage()) {
        instructionalTextBox.setKey("WebBlender.masterPageInspectorDescription.background");
      } else if(array.length==1 && array[0]==((WebBlenderFrame)appFrame).getDocument().getForegroundPage()) {
        instructionalTextBox.setKey("WebBlender.masterPageInspectorDescription.foreground");
      } else if(array.length==1 && array[0]==((WebBlenderFrame)appFrame).getDocument().getContentsPage()) {
        instructionalTextBox.setKey("WebBlender.masterPageInspectorDescription.contents");
      } else {
        instructionalTextBox.setKey(null);
      }
    }
  }
}
