/*
 * Frame-specific crop editor that keeps two Object-menu check items in step with the editor's
 * cropping state and shows an instruction panel with a commit button only while cropping is on.
 * The constructor registers two listeners: one on the document manager that reacts to
 * SetClipAction sources, and one on the canvas panel's "mode" property. Both call updateMenuItems,
 * so the check marks follow changes made outside the menu. The menu items are built lazily by the
 * first updateObjectMenu call, and until then updateMenuItems does nothing.
 */
package com.t4l.frames.editor;

import com.t4l.editor.CropImageEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetClipAction;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * A specialized crop image editor for the proper frame.
 *
 */
public class FRCropImageEditor extends CropImageEditor
{
   /**
    * The window passed to the constructor, used to reach its document manager and canvas panel for
    * listener registration.
    */
   FRWindow frw;

   public FRCropImageEditor( FRWindow frame )
   {
      super( frame );
      frw = frame;
      
      // Actions from other sources are ignored; only a SetClipAction can change whether a crop
      // exists, so only it triggers a resync of the check marks.
      frw.getDocumentManager().addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            Object src = e.getSource();
            if(src instanceof SetClipAction)
            {
               FRCropImageEditor.this.updateMenuItems();
            }
         }
      });
      
      // A mode switch on the canvas can enter or leave cropping, so the cropping-mode check mark
      // is refreshed here.
      frw.getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            if( e.getPropertyName().equals( "mode" ))
            {
               FRCropImageEditor.this.updateMenuItems();
            }
         }
      });
   }

   /**
    * Field initializers run after super(frame) returns and before the rest of the constructor
    * body, so the panel exists before any listener can fire.
    */
   SimplePanel simplePanel = new SimplePanel();

   class SimplePanel extends JPanel
   {
      LocalizedButton commitButton;
      LocalizedTextArea textArea = new LocalizedTextArea( "MASK_IMAGE_NSTRUCTIONS" );

      public SimplePanel()
      {
         super( new GridBagLayout() );
         textArea.setLineWrap( true );
         textArea.setWrapStyleWord( true );
         textArea.setOpaque( false );
         textArea.setFont( new Font( "SansSerif", Font.PLAIN, 12 ));
         commitButton = new LocalizedButton( "MASK_COMMIT_BUTTON" );
         commitButton.setToolTipText( Strings.DEFAULT, "MASK_COMMIT_BUTTON_TIP" );

         // One column of three rows: the instructions stretched horizontally, the commit button at
         // natural size and centred, and a padding panel whose weighty of 1 takes all spare height
         // so the rows above stay at the top.
         final GridBagConstraints c = new GridBagConstraints();
         c.fill = GridBagConstraints.BOTH;
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1;
         c.weighty = 0;
         c.anchor = GridBagConstraints.WEST; c.insets = Editor.normalInsets;
         add( textArea, c );
         c.gridy++;
         c.anchor = GridBagConstraints.CENTER;
         c.fill = GridBagConstraints.NONE; c.insets = new Insets( 8,3,5,3 );
         add( commitButton, c );
         c.gridy++;
         c.weighty=1;
         c.fill = GridBagConstraints.BOTH;
         paddingPanel = new JPanel();
         add( paddingPanel, c );

         commitButton.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               // Committing ends cropping mode, which in turn hides this panel through the
               // overridden setVisible.
               setCropping( false );
            }
         } );
      }
      private JPanel paddingPanel;

      public void updatePanel()
      {
         //nothing to update
      }
      /**
       * The argument is ignored and visibility follows isCropping(), so no caller, layout code
       * included, can show the panel outside cropping mode.
       */
      public void setVisible( boolean v )
      {
         super.setVisible( isCropping() );
      }
   }
   /**
    * Visibility is refreshed before the panel is handed out, so the first layout already matches
    * the current cropping state.
    */
   public JComponent[][] getComponents()
   {
      simplePanel.setVisible( isCropping() );
      return new JComponent[][] { { simplePanel } };
   }
   public void updateComponents()
   {
      simplePanel.setVisible( isCropping() );
      simplePanel.updatePanel();
   }
   JCheckBoxMenuItem croppingItem;
   JCheckBoxMenuItem croppingModeItem;
   /**
    * A separator is added only when the menu already holds items, so an empty menu never starts
    * with one.
    */
   public void updateObjectMenu( JMenu objectMenu )
   {
      if(objectMenu.getItemCount() > 0)
      {
         objectMenu.addSeparator();
      }
      // The items and their listeners are created once; later menu rebuilds re-add the same
      // instances instead of stacking new listeners.
      if( croppingItem == null )
      {
         croppingModeItem = new JCheckBoxMenuItem( Strings.Get( "CROPPING_MODE_MENU_ITEM" ));
         croppingItem = new JCheckBoxMenuItem( Strings.Get( "CROPPING_MENU_ITEM" ));
         croppingItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
               // Checking the item applies a default crop; unchecking passes null for both
               // arguments to remove the crop.
               if( croppingItem.isSelected() ) {
                  setDefaultCropping();
               } else {
                  setCropping(null, null);
               }
            }
         } );
         croppingModeItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
               setCropping( croppingModeItem.isSelected());
            }
         } );
      }
      // Sync the check marks before the items become visible, so a rebuilt menu never shows stale
      // state.
      updateMenuItems();
      objectMenu.add( croppingItem );
      objectMenu.add( croppingModeItem );
   }

   /**
    * The null check lets the constructor's listeners call this safely before the menu has ever
    * been built.
    */
   private void updateMenuItems()
   {
      if( croppingItem != null )
      {
         croppingItem.setSelected( hasCropping() );
         croppingModeItem.setSelected( isCropping() );
      }
   }
}
