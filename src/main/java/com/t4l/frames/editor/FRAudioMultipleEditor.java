package com.t4l.frames.editor;

import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.editor.Editor;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * <code>FRAudioMultipleEditor</code> is an audio editor that does nothing but 
 * alert the user that multiple audio items have been selected.
 */
public class FRAudioMultipleEditor extends AudioEntryEditor
{
   /**
    * Built once in the constructor and returned as is by getComponents.
    */
   JPanel textPanel = new JPanel(new GridBagLayout());
   
   /**
    * Creates the editor
    * 
    * @param f application frame (parent)
    */
   public FRAudioMultipleEditor(ApplicationFrame f)
   {
      super(f);
      
      GridBagConstraints c = new GridBagConstraints();
      
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 1.0;
      // The text box takes all extra space in both directions.
      c.fill = GridBagConstraints.BOTH;
      
      String text = Strings.Get("AUDIO_MULTIPLE_SELECTED");
      
      SimpleTextBox stb = new SimpleTextBox(Editor.defaultFont, text, Color.black, true);
      
      stb.setHorizontalAlignment(0.0F);
      
      SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb);

      textPanel.add(stbc, c);
   }

   /**
    * Accepts selection
    * 
    * @return true if the selection is accepted
    */
   public boolean acceptsSelection()
   {
      // Rejects selections with one or no audio entries, so the message only appears for several.
      return super.acceptsSelection() && getAudioEntries().length > 1;
   }
   
   /**
    * 
    * @see com.t4l.editor.AudioEntryEditor#stopPlaying()
    */
   public void stopPlaying() {}
   
   /**
    * 
    * @see com.t4l.editor.Editor#getComponents()
    */
   public JComponent[][] getComponents()
   {
      return new JComponent[][] { { textPanel }, };
   }
   
   /**
    * 
    * @see com.t4l.editor.Editor#updateComponents()
    */
   public void updateComponents() {}
}
