/*
 * Replaces the transparency editor's inline controls with a dialog opened from the object menu.
 * getComponents gives one empty row and updateComponents does nothing, so the menu item from
 * updateObjectMenu is the only way in. Its listener builds a DialogPanel once, loads the current
 * transparency as a percentage and shows it over the window; saving divides the percentage back
 * down and calls setTransparency.
 */
package com.t4l.frames.editor;

import com.t4l.editor.TransparencyEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class FRTransparencyEditor extends TransparencyEditor {

    FRWindow frw;
    /**
     * Created on the first updateObjectMenu call and reused afterwards, so rebuilt menus get the
     * same item with a single listener.
     */
    JMenuItem menuItem = null;

    public FRTransparencyEditor( FRWindow f )
    {
        super(f);
        frw = f;
    }

    public JComponent[][] getComponents()
    {
        return new JComponent[][] {
            new JComponent[0],
        };
    }

    public void updateComponents()
    {
    }

    class DialogPanel extends SaveablePanel
    {

        FloatPanel opacityField = new FloatPanel( 3, 0, 100, 20, 1 );
        JLabel opacityLabel = new JLabel( Strings.Get( "TRANSPARENCY_LABEL" ) );
        JLabel percentLabel = new JLabel( Strings.Get( "TRANSPARENCY_PERCENT_LABEL" ) );

        public DialogPanel()
        {
            setLayout( new GridBagLayout() );
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = new Insets( 3,3,3,3 );
            add( opacityLabel, c );
            c.gridx++;
            add( opacityField, c );
            c.gridx++;
            add( percentLabel, c );
            c.gridx++;
            c.weightx = 1;
            add( new JPanel(), c );
        }

        protected String getRevertText()
        {
            return null;
        }

        public void load()
        {
            // Converts the 0 to 1 transparency into a rounded percentage and clamps it to 0..100;
            // for example 0.456 gives 45.6 + 0.5 = 46.1, which the cast turns into 46.
            int i = (int) (getTransparency() * 100 + .5);
            if( i < 0 ) i = 0;
            if( i > 100 ) i = 100;
            opacityField.setFloat( i );
        }

        public boolean isDirty()
        {
            // the field holds a percentage
            return opacityField.getFloat() / 100f != getTransparency();
        }

        public boolean save()
        {
            // The percentage goes back to the 0 to 1 scale and null is passed as the event key.
            setTransparency( opacityField.getFloat() / 100f, null );
            return true;
        }
    }

    public void updateObjectMenu( JMenu objectMenu )
    {
        // A separator is added first only when other entries already exist, keeping it off the top
        // of an empty menu.
        if( objectMenu.getItemCount() > 0 ) objectMenu.addSeparator();
        if( menuItem == null )
        {
            menuItem = new JMenuItem( Strings.Get( "TRANSPARENCY_MENU_ITEM" ) );
            menuItem.addActionListener( new ActionListener() {

                // Kept in the listener so later clicks reuse the same panel; load runs on each
                // click so the dialog always opens showing the current value.
                DialogPanel dp = null;

                public void actionPerformed( ActionEvent e )
                {
                    if( dp == null )
                        dp = new DialogPanel();
                    dp.load();
                    dp.showDialog( frw, Strings.Get( "TRANSPARENCY_DIALOG_TITLE" ) );
                }

            } );

        }
        objectMenu.add( menuItem );
    }
}
