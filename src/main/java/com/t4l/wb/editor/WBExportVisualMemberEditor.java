/*
 * Decides which visual members can be exported and keeps the export menu item's label and enabled
 * state in step with the selection. When the member is a button group, it exports a copy with its
 * scrollbars hidden. acceptsObject filters recursively before deferring to the inherited rules.
 * exportType, updateComponents and export all detect a button the same way, with isButton on a
 * VisualGroup.
 */
package com.t4l.wb.editor;

import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.io.File;

import javax.swing.JFrame;

public class WBExportVisualMemberEditor extends ExportVisualMemberEditor {

   public WBExportVisualMemberEditor(ApplicationFrame appFrame,
                                     String nameKey) {
      super(appFrame, nameKey);
   }

   public File getDefaultSaveDirectory() {
       return new File(SystemConfiguration.mydocuments);
   }
   
   public boolean acceptsObject(DocumentNode obj) {
      // Five member types are never exportable. A group that is not clip art is exportable only if
      // every child is, checked recursively, so a table nested two levels deep rejects the whole
      // group. Clip-art groups skip the child check.
      if (obj instanceof VisualBox
              || obj instanceof VisualTable
              || obj instanceof VisualNetcast
              || obj instanceof VisualAnimationMember
              || obj instanceof VisualWebBrowserMember) {
         return false;
      } else if (obj instanceof VisualGroup) {
         VisualGroup g = (VisualGroup) obj;
         if (!g.isClipArt()) {
            for (int i = 0; i < g.getChildCount(); i++) {
               if (!acceptsObject(g.getChildAt(i))) {
                  return false;
               }
            }
         }
      }
      // Members that pass these checks still need the inherited acceptance.
      return super.acceptsObject(obj);
   }
   
   protected String exportType(VisualMember m) {
	   if(m instanceof VisualGroup && ((VisualGroup)m).isButton()) {
		   return "button";
	   }
	   return super.exportType(m);
   }

   public void updateComponents() {
      Object[] obj = getSelectionModel().getSelection();
      int visualMemberCount = 0;
      int buttonCount = 0;
      for (int i = 0; i < obj.length; i++) {
         if (obj[i] instanceof VisualMember) {
            visualMemberCount++;
         }
		 if (obj[i] instanceof VisualGroup && ((VisualGroup)obj[i]).isButton()) {
			 buttonCount++;			 
		 }
      }
      exportItem.setEnabled(visualMemberCount > 0);
	  // The button label applies only when the selection holds exactly one visual member and
	  // exactly one button group. With a button and an image selected, the counts are 2 and 1, so
	  // the snippet label is used.
	  if(buttonCount == 1 && visualMemberCount == 1) {
		  exportItem.setKey("menuExportMemberButton");
	  }
	  else {
		  exportItem.setKey("menuExportMemberSnippet");
	  }
      // The key is set first and the displayed text is then looked up from that key.
      exportItem.setText(Strings.Get(exportItem.getKey()));

   }
   

   protected void export(VisualMember v, File dest, JFrame host) {
       // Working on a clone means hiding scrollbars for the export leaves the document's own
       // member unchanged.
       v = (VisualMember)v.cloneNode();
       if(v instanceof VisualGroup && ((VisualGroup)v).isButton()) {
		   setScrollbarEnabled(v, false, false);
       }
       super.export(v, dest, host);
   }
   
   private void setScrollbarEnabled(VisualMember m, boolean horizontal, boolean vertical) {
	   // Recurses through every VisualMember descendant and sets both scrollbar flags on each
	   // scroll pane it finds; non-member children and everything below them are skipped.
	   if(m instanceof VisualScrollPane) {
		   ((VisualScrollPane)m).setHorizontalScrollBarVisible(horizontal);
		   ((VisualScrollPane)m).setVerticalScrollBarVisible(vertical);
	   }
	   int childCount = m.getChildCount();
	   for(int i = 0; i < childCount; i++) {
		   if(m.getChildAt(i) instanceof VisualMember) {
			   setScrollbarEnabled((VisualMember)m.getChildAt(i), horizontal, vertical);
		   }
	   }
   }
}
