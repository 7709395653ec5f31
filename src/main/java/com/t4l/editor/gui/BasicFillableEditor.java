/*
 * Provides the fill controls of a shape editor: two rows, each with a colour well and a file
 * button, where the first row starts with an on/off checkbox and the second with a plain label.
 * The shared actionListener sends every control's events to setFill, chooseTexturePaintFile or
 * setFillActive. updateComponents pulls the current paint back into the controls and raises the
 * adjusting counter so those programmatic changes are not fed back as edits. When a fill is set
 * while a text box is being edited, a timed runnable pulls keyboard focus back to the canvas.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;

public class BasicFillableEditor
    extends FillableEditor
{
	protected LocalizedLabel label = new LocalizedLabel( getFillLabelText() )
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void updateLocale( Locale l )
        {
            if ( BasicFillableEditor.this == null ) {
                return;
            }
            setText( getFillLabelText() );
        }
    };

    protected LocalizedCheckBox fillCheckbox = new LocalizedCheckBox( getFillLabelText() )
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void updateLocale( Locale l )
        {
            if ( BasicFillableEditor.this == null ) {
                return;
            }
            setText( getFillLabelText() );
            setToolTipText(Strings.Get("fillCheckboxTip")); //$NON-NLS-1$
        }
    };

    protected ColorWell colorWell1 = new ColorWell( Color.white );

	protected LocalizedButton chooseFile1 = new LocalizedButton( "chooseFile" );

    protected ColorWell colorWell2 = new ColorWell( Color.white );

	protected LocalizedButton chooseFile2 = new LocalizedButton( "chooseFile" );

	/**
	 * Single listener shared by all five controls; it tells them apart by comparing the event
	 * source by identity.
	 */
	ActionListener actionListener = new ActionListener()
	{
		@Override
		public void actionPerformed( ActionEvent e )
		{
			// Any event fired while updateComponents is pushing values into the controls is
			// dropped, so refreshing the panel never changes the document.
			if ( adjusting > 0 )
				return;

			Object src = e.getSource();
			if ( src == colorWell1 || src == colorWell2 )
			{
                // Either well applies its colour together with the current eventKey, so both rows
                // edit the same fill.
                setFill( ( (ColorWell) src ).getColor(), eventKey );
			}
			else if ( src == chooseFile1 || src == chooseFile2 )
			{
                chooseTexturePaintFile( true );
			}
            else if ( src == fillCheckbox ) {
                setFillActive( fillCheckbox.isSelected() );
            }
		}
	};

	public BasicFillableEditor( ApplicationFrame f, boolean showForNewShapes )
	{
		super(f, showForNewShapes);
		chooseFile1.setToolTipText( new LocalizedString.Basic( "chooseFileTip" ) ); //$NON-NLS-1$
		colorWell1.setToolTipText( new LocalizedString.Basic( "fillToolTip" ) ); //$NON-NLS-1$
		chooseFile2.setToolTipText( new LocalizedString.Basic( "chooseFileTip" ) ); //$NON-NLS-1$
		colorWell2.setToolTipText( new LocalizedString.Basic( "fillToolTip" ) ); //$NON-NLS-1$
		colorWell1.addActionListener( actionListener );
		chooseFile1.addActionListener( actionListener );
		colorWell2.addActionListener( actionListener );
		chooseFile2.addActionListener( actionListener );
        fillCheckbox.addActionListener( actionListener );
        // Only the colour wells get event-key listeners; the file buttons and checkbox do not.
        installEventKeyListeners( colorWell1 );
        installEventKeyListeners( colorWell2 );
	}

    /**
     * Builds a new two-element array on each call.
     */
    protected ColorWell[] getColorWell() {
        return new ColorWell[] { colorWell1, colorWell2 };
    }

    /**
     * Row indices into the array returned by getComponents, used with setRowVisible.
     */
    private static final int CHECKBOX_ROW = 0;
    private static final int LABEL_ROW = 1;

	@Override
    public JComponent[][] getComponents()
	{
		return new JComponent[][] { 
            { fillCheckbox, colorWell1, chooseFile1 } ,
            { label, colorWell2, chooseFile2 } };
	}

	/**
	 * A counter rather than a flag, so nested refreshes keep events suppressed until the outermost
	 * one finishes.
	 */
	private int adjusting = 0;

	@Override
    public void updateComponents()
	{
		adjusting++;

        // Any paint that is not a plain Color, such as a texture, shows as black in both wells.
        Color c = Color.black;
        Paint p = getPaint();
        if ( p instanceof Color ) { c = ( (Color)p ); }
        colorWell2.setColor( c );
        colorWell1.setColor( c );
        // Exactly one row is shown: the checkbox row when fill is optional, the label row when
        // fill is required.
        setRowVisible( CHECKBOX_ROW, !isFillRequired() );
        setRowVisible( LABEL_ROW, isFillRequired() );
        // Refreshes the checkbox text and tooltip; the overriding updateLocale ignores its locale
        // argument, so null is acceptable here.
        fillCheckbox.updateLocale( null );
        fillCheckbox.setSelected( isFillActive() );
        // A file button stays visible only if it is already visible and file fills are allowed;
        // once hidden, this method never shows it again.
        chooseFile1.setVisible( showFileFills() && chooseFile1.isVisible() );
        chooseFile2.setVisible( showFileFills() && chooseFile2.isVisible() );
		adjusting--;
	}

	public String getFillLabelText()
	{
		return Strings.Get("fillLabel"); //$NON-NLS-1$
	}

    /**
     * Time in milliseconds of the last fill set while a text box was being edited; read by
     * stealFocusRunnable.
     */
    long lastFillSet = 0;
    /**
     * Requests focus for the canvas content panel if one exists, then asks ActionManager to stop
     * it once more than 750 ms have passed since lastFillSet.
     */
    Runnable stealFocusRunnable = new Runnable() {
        @Override
        public void run() {
            VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
            if ( vcp != null ) {
                vcp.getContentPanel().requestFocus();
            }
            long t = System.currentTimeMillis();
            // Example: a fill set at t=1000 and a run at t=1800 gives 800 > 750, so the runnable
            // stops; a run at t=1500 gives 500 and it keeps going.
            if ( ( t - lastFillSet ) > 750 ) {
                ActionManager.stopRunnable( this );
            }
        }
    };

    @Override
    public void setFill(Paint p, Object eventKey) {
        super.setFill(p, eventKey);
        // Only during text box editing does the fill time get recorded and the focus runnable get
        // scheduled with a delay of 50.
        if (isEditingTextBox()) {
            lastFillSet = System.currentTimeMillis();
            ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
        }
    }

}
