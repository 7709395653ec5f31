/*
 * Export editor variant whose default save directory is the path held in
 * SystemConfiguration.mydocuments; construction is passed straight to the parent.
 */
package com.t4l.frames.editor;

import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ExportVisualMemberEditor;

import java.io.File;

public class FRExportVisualMemberEditor extends ExportVisualMemberEditor {

   public FRExportVisualMemberEditor(ApplicationFrame appFrame, String nameKey) {
      super(appFrame, nameKey);
   }

   @Override
   public File getDefaultSaveDirectory() {
      return new File(SystemConfiguration.mydocuments);
   }
}
