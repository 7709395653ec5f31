/*
 * Rotation editor for the frame window that shows a single row made of a label, clockwise and
 * counter-clockwise buttons in a small toolbar, and an angle dial. All three controls feed one
 * listener, which dispatches to rotateClockwise, rotateCounterClockwise or rotate with the dial
 * angle converted to degrees. updateComponents pushes the current rotation back into the dial, and
 * the adjusting counter keeps that programmatic change from being applied again as a user
 * rotation. isRotatingSeparately returns true unconditionally.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.editor.RotatableEditor;
import com.t4l.editor.gui.BasicRotatableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A specialized RotatableEditor for Frames and derived applications
 */
public class FRRotatableEditor extends RotatableEditor
{
   SimplePanel simplePanel = new SimplePanel();

   public boolean isRotatingSeparately()
   {
      return true; // In frames, rotation is always separated.
   }

   FRWindow frame;

   public FRRotatableEditor( FRWindow frame )
   {
      super( frame, 3, 1 );
      this.frame = frame;
   }

   // Editor
   public JComponent[][] getComponents()
   {return new JComponent[][] { { simplePanel } }; }

   public void updateComponents()
   {
      simplePanel.updatePanel();
   }

   class SimplePanel extends JPanel
   {
      LocalizedButton clockwise;
      LocalizedButton counterClockwise;
      LocalizedLabel label;
      /**
       * Nesting counter: while it is above zero the shared listener ignores events, so setAngle
       * calls made from updatePanel do not re-trigger a rotation.
       */
      int adjusting=0;
      AnglePanel anglePanel = new AnglePanel();
      ActionListener actionListener = new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            if( adjusting > 0 )
            {
               return;
            }
            Object src = e.getSource();
            // Sources are matched by identity against the three controls; events from any other
            // source do nothing.
            if( src == clockwise ) {
               rotateClockwise();
            }
            else if( src == counterClockwise ) {
               rotateCounterClockwise();
            }
            else if( src == anglePanel ) {
               // The dial reports radians while rotate takes degrees; for example a dial angle of
               // about 0.7854 rad becomes 45 degrees.
               rotate( (float)Math.toDegrees(anglePanel.getAngle()), true,
                       eventKey );
            }
         }
      };

      public SimplePanel()
      {
         super( new GridBagLayout() );
         label = new LocalizedLabel( "ROTATE_LABEL" );
         // The icons are looked up relative to BasicRotatableEditor's class, so the resource paths
         // resolve in that class's package, not this one.
         ImageIcon cwIcon = ImageUtilities.getIcon( BasicRotatableEditor.class.getResource("resources/rotate_cw.png"));
         ImageIcon ccwIcon = ImageUtilities.getIcon( BasicRotatableEditor.class.getResource("resources/rotate_ccw.png"));
         clockwise = new LocalizedButton( cwIcon );
         counterClockwise = new LocalizedButton( ccwIcon );
         clockwise.setOpaque(false);
         counterClockwise.setOpaque(false);
         JToolBar weeToolbar = new JToolBar();
         weeToolbar.setFloatable( false );
         weeToolbar.add(counterClockwise);
         weeToolbar.add(clockwise);
         // One row: the label, toolbar and dial keep weightx 0, and the trailing empty panel with
         // weightx 1 absorbs the extra width so the controls stay packed on the left.
         final GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0; c.gridy = 0;
         c.insets = Editor.normalInsets;
         c.weightx = 0; c.weighty = 1.0; c.anchor = GridBagConstraints.WEST;
         add( label, c );
         c.gridx++;
         add( weeToolbar, c );
         c.gridx++;
         add( anglePanel, c );
         c.gridx++;
         c.weightx = 1.0;
         add( new JPanel(), c );
         // The dial is sized to match the rotate buttons so the row keeps a uniform height.
         anglePanel.setPreferredSize( counterClockwise.getPreferredSize() );
         anglePanel.addActionListener( actionListener );
         clockwise.addActionListener( actionListener );
         counterClockwise.addActionListener( actionListener );
         clockwise.setBorderPainted(false);
         counterClockwise.setBorderPainted(false);
         installEventKeyListeners( anglePanel );
         clockwise.setToolTipText( new LocalizedString.Basic( "ROTATE_CLOCKWISE_TIP" ) );
         counterClockwise.setToolTipText( new LocalizedString.Basic( "ROTATE_COUNTERCLOCKWISE_TIP" ) );
         anglePanel.setToolTipText( new LocalizedString.Basic( "ROTATE_ANGLEPANEL_TIP" ) );
      }
      /**
       * The stored rotation in degrees is converted to radians for the dial; for example 90
       * becomes about 1.5708, and the listener would turn it back into 90 if the counter did not
       * suppress it.
       */
      public void updatePanel()
      {
         adjusting++;
         anglePanel.setAngle(
            (float)Math.toRadians( getRotation() ));
         adjusting--;
      }
   }
}
