/*
 * Shows the volume as a labelled slider from 0 to 1 that is the editor's only component row.
 * Moving the slider calls setVolume, while updateComponents pushes getVolume back into the slider
 * through updatePanel. The adjusting counter silences the slider listener during that push, so a
 * refresh is not written back as if the user had moved the slider.
 */
package com.t4l.frames.editor;

import com.t4l.editor.VolumeEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRVolumeEditor extends VolumeEditor {

    class SimplePanel extends JPanel {

        /**
         * A counter rather than a flag, so nested updatePanel calls stay silenced until the
         * outermost one finishes.
         */
        int adjusting = 0;

        JLabel label = new JLabel( Strings.Get( "AUDIO_VOLUME" ) );
        FloatSlider slider = new FloatSlider( 0, 1 );

        public SimplePanel()
        {
            super( new GridBagLayout() );
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            add( label, c );
            c.gridx ++;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add( slider, c );
            slider.addChangeListener( sliderListener );
            slider.setToolTipText( Strings.Get( "AUDIO_VOLUME_TIP" ) );
        }

        ChangeListener sliderListener = new ChangeListener()
        {
            public void stateChanged( ChangeEvent e )
            {
                // Changes made by updatePanel are ignored; only user moves reach setVolume.
                if( adjusting > 0 ) return;
                float v = slider.getFloatValue();
                setVolume( v );
            }
        };

        public void updatePanel()
        {
            adjusting ++;
            try {
                slider.setFloatValueSafely( getVolume() );
            } finally {
                adjusting --;
            }
        }
    }
    
    /**
     * The panel is built together with the editor and returned by getComponents as its single row.
     */
    SimplePanel simplePanel = new SimplePanel();

    FRWindow f = null;

    public FRVolumeEditor( FRWindow f )
    {
        super( f );
        this.f = f;
    }

    public JComponent[][] getComponents()
    {
        return new JComponent[][] {
            new JComponent[] { simplePanel },
        };
    }

    public void updateComponents()
    {
        simplePanel.updatePanel();
    }
}
