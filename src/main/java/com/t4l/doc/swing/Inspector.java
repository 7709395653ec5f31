package com.t4l.doc.swing;

import com.obberex.plaf.ButtonCluster;
import com.obberex.plaf.SquareButtonUI;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.editor.Editor;
import com.t4l.editor.EditorSubpanel;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.LockEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.SplashScreen;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Inspector class.  A JPanel used to change properties of the selection.
 */

public abstract class Inspector extends LocalizedPanel
{
	//
	// Construction
	//
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Order is priority: updateSheet shows the first sheet whose shouldShow() is true, so earlier
	 * sheets outrank later ones.
	 */
	protected Vector sheets = new Vector();
	protected CardLayout cardLayout = new CardLayout();
	protected JPanel cards = new JPanel( cardLayout );
	protected ApplicationFrame appFrame;
	
	protected Vector changeListeners = null;
	
	protected JScrollPane scrollPane;
	
	/**
	 * Construct an Inspector, using the provided ApplicationFrame.
	 * 
	 * @param appFrame The ApplicationFrame that this inspector will be a part of.
	 */
	public Inspector( ApplicationFrame appFrame )
	{
		this.appFrame = appFrame;
		
		//
		// Watch for Document and Selection changes
		//
		WorkspaceModeListener workspaceModeListener = new WorkspaceModeListener();
		// These listeners are added before setupSheets runs; any events fired meanwhile reach
		// updateSheet, which ignores them until constructionFinished is set.
		appFrame.getDocumentManager().addChangeListener( workspaceModeListener );
		appFrame.getDocumentManager().addChangeListener( changeListener );
		appFrame.getSelectionModelDelegate().addChangeListener( changeListener );
		
		scrollPane = new InspectorScrollPane( cards );
		scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		scrollPane.setBorder( null );
		
		int vBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER;
		if ( PreferenceManager.roaming.getBoolean( "inspector.scrollbar", false )  ) // inspector.scrollbar: if true, the vertical scrollbar
			vBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS ;                    // is always shown.
		scrollPane.setVerticalScrollBarPolicy( vBarPolicy );
		
		SplashScreen.setDisplayText( Strings.getDefaultStrings().getString( "EditingPanel.InitializingEditors" ));
		setupSheets( appFrame );

		setLayout( new GridBagLayout() );
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0d; c.weighty = 1.0d;
		c.fill = GridBagConstraints.BOTH;
		// Preferred width comes from getMaximumWidth() (270 unless overridden); the height of 50
		// is only a starting value, since the constraints fill both directions.
		scrollPane.setPreferredSize( new Dimension( getMaximumWidth(),50 ));
		add( scrollPane, c );
		
		//
		// Update the sheet whenever a lock action is performed.
		//
		appFrame.getDocumentManager().addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				Object src = e.getSource();
				// Only lock actions refresh the sheet here; other document actions are ignored.
				if ( !(src instanceof SetLockAction) )
					return;
				
				Inspector.this.updateSheet();
			}
		} );
		
		setBackground( Application.lightPanel );
		setOpaque( true );

		// constructionFinished is already true by now, so this call does real work, or reschedules
		// itself if not on the event thread.
		updateSheet();
	}
	
	/**
	 * Sets the current sheet
	 * 
	 * @param s The new InspectorSheet to be used
	 */
	protected void setSheet( InspectorSheet s )
	{
		// Same sheet: skip rebuilding the menu and don't notify listeners.
		if ( currentSheet == s )
			return;
		
		currentSheet = s;
		
		JMenu menu = appFrame.getObjectMenu();
		// The object menu is cleared and rebuilt by the new sheet every time the sheet changes.
		menu.removeAll();
		menu.setEnabled( true );
		currentSheet.populateMenu( menu );
		// The card is found by name, so it must match the name used in insertSheet.
		cardLayout.show( cards, s.getName() );
		
		revalidate();
		fireChangeListeners();
	}
	
	// Adds 'ChangeListener'. The ChangeEvent is fired every
	// time the Inspector updates the sheet that is being
	// displayed.
	public void addChangeListener( ChangeListener c )
	{
		// Created on first use; adding a listener already present does nothing.
		if ( changeListeners == null )
			changeListeners = new Vector();
		
		if ( changeListeners.contains( c ) )
			return;
		
		changeListeners.add( c );
	}
	
	public void removeChangeListener( ChangeListener c )
	{
		if ( changeListeners == null )
			return;
		
		changeListeners.remove( c );
	}
	
	protected void fireChangeListeners()
	{
		if ( changeListeners == null )
			return;
		
		// A listener that throws is skipped so the rest are still notified; each gets its own
		// event.
		for ( int i = 0; i < changeListeners.size(); ++i )
		{
			try
			{
				((ChangeListener)changeListeners.get( i )).stateChanged( new ChangeEvent( this ) );
			} catch ( Exception ex )
			{
			}
		}
	}
	
	private ChangeListener changeListener = new ChangeListener() {
		public void stateChanged( ChangeEvent e )
		{
			updateSheet();
		}
	};
	
	private Runnable updateSheetRunnable = new Runnable() {
		public void run()
		{
			updateSheet();
		}
	};
	
	public void updateSheet()
	{
		// No sheet changes while the application is quitting.
		if ( WindowManager.isTryingToQuit() )
			return;
		
		if ( !constructionFinished )
			return;
		
		// Off the event thread the update is reposted onto it, reusing one Runnable.
		if ( !SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater( updateSheetRunnable );
			return;
		}
		
		try
		{
			for ( int i = 0; i < sheets.size(); ++i )
			{
				InspectorSheet sheet = (InspectorSheet)sheets.get( i );
				if ( !sheet.shouldShow() )
					continue;
				
				setSheet( sheet );
				return;
			}
			
			//
			// DEBUG: There's no reason we should ever get into this case...
			//
			System.err.println( "No sheet wanted to be visible:" );
			for ( int i = 0; i < sheets.size(); ++i )
				System.err.println( "\t" + i + "/" + sheets.size() + ": " + sheets.get( i ).getClass().getName() );
			// Reaching here means no sheet accepted; the finally block still resets focus.
			throw new RuntimeException();
		} finally
		{
			// Runs after a successful switch and after the exception alike.
			resetFocus();
		}
	}
	
	protected String getNoDocumentsKey()
	{
		return "EditingPanel.NoOpenDocumentsMessage";
	}
	
	/**
	 * Hooks itself onto each canvas panel at most once, so that mode changes refresh the sheet.
	 */
	class WorkspaceModeListener implements PropertyChangeListener, ChangeListener
	{
		WatchableWeakStack vcpsWithModeListener = new WatchableWeakStack();
		
		// By default, we're interested in hearing when we switch documents.
		public WorkspaceModeListener()
		{
			// Hooks up the canvas panel that exists at construction; the event argument is never
			// read, so null is fine.
			stateChanged( null );
		}
		
		// When the canvas mode changes, we have to update the inspector again.
		public void propertyChange( PropertyChangeEvent e )
		{
			// Only "mode" changes matter; other canvas properties are ignored.
			if ( !e.getPropertyName().equals( "mode" ) )
				return;
			
			updateSheet();
			// The sheet is picked first, then the editors refresh against the new mode.
			getEditorInspectorSheet().updateEditors( true );
		}
		
		// When documents change, start listening to the current canvas panel.
		public void stateChanged( javax.swing.event.ChangeEvent e )
		{
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if ( vcp == null )
				return;
			
			if ( vcpsWithModeListener.contains( vcp ) )
				return;
			
			vcpsWithModeListener.add( vcp );
			vcp.addPropertyChangeListener( this );
		}
	}
	
	protected void setupSheets( ApplicationFrame appFrame )
	{
		boolean debuggingTime = Debugger.isDebugging();
		//
		// Set up the various InspectorSheets used to populate the Inspector
		// panel...
		long start = System.currentTimeMillis();
		
		noDocumentsSheet = new SimpleInspectorSheet( getNoDocumentsKey(),
				"EditingPanel.NoDocumentsMenu" )
		{
			public boolean shouldShow()
			{
				return areNoDocuments();
			}
		};

		previewModeSheet = new SimpleInspectorSheet( "EditingPanel.PreviewModeMessage",
				"EditingPanel.ChangeModeMenu",
				"EditingPanel.ChangeModeMenu",
				"EditingPanel.ChangeModeButtonTooltip",
				setEditingModeListener, true )
		{
			public boolean shouldShow()
			{
				VisualCanvasPanel vcp = Inspector.this.appFrame.getVisualCanvasPanel();
				return (vcp != null) && (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE );
			}
		};

		noSelectionSheet = new SimpleInspectorSheet(
				"EditingPanel.NoSelectionMessage",
				"EditingPanel.EmptySelectionMenu" )
		{
			public boolean shouldShow()
			{
				return Inspector.this.appFrame.getSelectionModel().getSelectionSize() == 0;
			}
		};

		lockedSelectionSheet = new SimpleInspectorSheet( 
				"UNLOCK_TEXT",
				"UNLOCK_BUTTON",
				"UNLOCK_BUTTON",
				"LOCK_UNLOCK_BUTTON_TIP",
				unlockListener, true )
		{
			public boolean shouldShow()
			{
				return LockEditor.isSelectionLocked(
						Inspector.this.appFrame.getDocumentManager() );
			}
			
			public void populateMenu( JMenu menu )
			{
				super.populateMenu( menu );
				
				// editorSheet is assigned after this sheet is built, but this only runs from
				// setSheet, after setupSheets has finished.
				Editor[] editors = editorSheet.getEditors();
				for ( int i = 0; i < editors.length; ++i )
				{
					// While the selection is locked, the object menu still gets items from export
					// editors that want to show.
					if ( editors[i] instanceof ExportVisualMemberEditor &&
						 editors[i].shouldShow() )
					{
						editors[i].updateObjectMenu( menu );
					}
				}
			}
		};
		
		lockEditor = new LockEditor( appFrame );
		editorSheet = new EditorInspectorSheet( this );
		
		// Priority order: no documents, preview mode, no selection, locked selection, then
		// editors. Each insert's updateSheet returns early because construction isn't finished.
		insertSheet( noDocumentsSheet, sheets.size() );
		insertSheet( previewModeSheet, sheets.size() );
		insertSheet( noSelectionSheet, sheets.size() );
		insertSheet( lockedSelectionSheet, sheets.size() );
		insertSheet( editorSheet, sheets.size() );
		
		if ( debuggingTime )
			System.out.println( "Inspector.setupSheets() : " + ( System.currentTimeMillis() - start ) + " ms" );
		if ( debuggingTime )
			start = System.currentTimeMillis();
		// From here on updateSheet acts on requests.
		constructionFinished = true;
		
		//
		// Update the sheet once construction has finished.
		//
		SwingUtilities.invokeLater( new Runnable() {
			public void run()
			{
				updateSheet();
			}
		} );
	}
	
	public void insertSheet( InspectorSheet sheet, int index )
	{
		// Contents are added to the card panel under the sheet's name, so setSheet can show them.
		sheet.updateLocale( Strings.GetLocale() );
		cards.add( sheet.getContents(), sheet.getName() );
		standardize( sheet.getContents() );
		sheets.insertElementAt( sheet, index );
		updateSheet();
	}

	public void addSheet( InspectorSheet sheet )
	{
		// Added sheets go just before editorSheet, so they outrank it. editorSheet must still be
		// in the list, or the index is -1 and the insert throws.
		int i = sheets.indexOf( editorSheet );
		insertSheet( sheet, i );
	}

	public void removeSheet( InspectorSheet sheet )
	{
		// The sheet is dropped from the priority list and its contents leave the card panel.
		sheets.remove( sheet );
		cards.remove( sheet.getContents() );
		updateSheet();
	}
	
	protected abstract Editor[] createEditors();
	
	public EditorInspectorSheet getEditorInspectorSheet()
	{
		return editorSheet;
	}
	
	protected boolean areNoDocuments()
	{
		return appFrame.getDocumentManager().getDocumentEditorCount() == 0;
	}
	
	protected InspectorSheet currentSheet = null;
	
	protected SimpleInspectorSheet noSelectionSheet;
	protected SimpleInspectorSheet noDocumentsSheet;
	protected SimpleInspectorSheet lockedSelectionSheet;
	protected LockEditor lockEditor;
	protected EditorInspectorSheet editorSheet;
	protected SimpleInspectorSheet previewModeSheet;
	
	private ActionListener setEditingModeListener = new ActionListener() {
		public void actionPerformed( ActionEvent e )
		{
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			// With no canvas panel the button does nothing.
			if ( vcp != null )
				vcp.setMode( VisualCanvasPanel.NO_MODE );
		}
	};

	private ActionListener unlockListener = new ActionListener() {
		public void actionPerformed( ActionEvent e )
		{
			LockEditor.setLocked( appFrame.getDocumentEditor(), false );
		}
	};
	
	private boolean constructionFinished = false;

	// Returns keyboard focus to the canvas content panel when nothing
	// showing holds it.
	private void resetFocus()
	{
		//
		// If there's already something with focus, bail...
		//
		boolean needToResetFocus = true;
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		if ( focusManager != null )
		{
			if ( focusManager.getFocusOwner() != null )
			{
				Component focusOwner = focusManager.getPermanentFocusOwner();
				if ( focusOwner != null )
				{
					// A focus owner that isn't showing, such as one on a hidden card, is treated
					// as no focus.
					if ( focusOwner.isShowing() )
						needToResetFocus = false;
				}
			}
		}
		
		if ( !needToResetFocus )
			return;

		// Each link is null-checked, because there may be no canvas panel or content panel yet.
		if ( (appFrame != null) && (appFrame.getVisualCanvasPanel() != null)
				&& (appFrame.getVisualCanvasPanel().getContentPanel() != null) )
			appFrame.getVisualCanvasPanel().getContentPanel().requestFocusInWindow();
	}
	
	/**
	 * Standardize with the default light panel background.  Calls the 2 argument version.
	 * @param jc The JComponent to standardize.
	 */
	public static void standardize( JComponent jc )
	{
		standardize( jc, Application.lightPanel );
	}
	
	/**
	 * Set all the aesthetic options on a JComponent to match the inspector's rules.
	 * 
	 * @param jc               The JComponent to standardize.
	 * @param backgroundColor  What background color to use.
	 */
	public static void standardize( JComponent jc, Color backgroundColor )
	{
		// A component whose "standardize" client property is Boolean.FALSE keeps its look, and so
		// do all its children.
		if ( Boolean.FALSE.equals( jc.getClientProperty( "standardize" ) ) )
			return;
		
		// Combo boxes and panels keep their own font. Others get Editor.defaultFont, restyled from
		// their current font.
		if ( !(jc instanceof JComboBox) && !(jc instanceof JPanel) )
		{
			Font f = Editor.defaultFont;
			
			if ( (jc.getFont() != null) && (jc.getFont().isBold()) )
				f = f.deriveFont( Font.BOLD );
			
			if ( (jc.getFont() != null) && (jc.getFont().isItalic()) )
				f = f.deriveFont( f.getStyle() | Font.ITALIC );
			
			jc.setFont( f );
		}
		
		if ( backgroundColor != null )
		{
			// Opaque text fields keep their own background.
			if ( !(jc instanceof JTextField) || !jc.isOpaque() )
				jc.setBackground( backgroundColor );
		}
		
		if ( jc instanceof JToolBar )
		{
			JToolBar toolbar = (JToolBar)jc;
			toolbar.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
			toolbar.setFloatable( false );
			
			if ( !(jc instanceof ColorWell) )
				ButtonCluster.install( toolbar, new SquareButtonUI(),
						false );
			// Toolbars stop here: they get no size variant, their children aren't visited, and
			// their opacity is left as it is.
			return;
		} else if ( (jc instanceof JCheckBox) || (jc instanceof JRadioButton) )
		{
		} else if ( (jc instanceof JButton) || (jc instanceof JToggleButton) )
		{
			AbstractButton button = (AbstractButton)jc;
			if ( OSTricks.usingMac )
			{
				// Before Java 1.5 on Mac, only buttons with text get PadButtonUI.
				if ( SystemConfiguration.getJavaVersion() < 1.5 )
				{
					if ( button.getText().length() > 0 )
						button.setUI( new PadButtonUI() );
				} else
				{
					jc.putClientProperty( "JButton.buttonType",
							"roundRect" );
				}
			}
		}
		
		// A size variant already set is kept.
		if ( jc.getClientProperty( "JComponent.sizeVariant" ) == null )
			jc.putClientProperty( "JComponent.sizeVariant", "small" );
		
		if ( jc instanceof JComboBox )
		{
			JComboBox comboBox = (JComboBox)jc;
			jc.putClientProperty( "JComboBox.isSquare", Boolean.TRUE );
			
			// The new renderer wraps the combo box's existing one.
			comboBox.setRenderer( new StandardizedComboBoxRenderer(
					comboBox, comboBox.getRenderer()) );
		}
		
		//
		// Don't descend into combo boxes, spinners or scroll panes.
		//
		if ( !(jc instanceof JComboBox) && !(jc instanceof JSpinner) &&
			 !(jc instanceof JScrollPane) )
		{
			// Children get the same background color as their parent.
			for ( int i=0; i<jc.getComponentCount(); ++i )
			{
				if ( jc.getComponent( i ) instanceof JComponent )
				{
					JComponent child = (JComponent)jc.getComponent( i );
					standardize( child, backgroundColor );
				}
			}
		}
		
		// Done after the children are visited, and only for these leaf-like types.
		if ( (jc instanceof AbstractButton) || (jc instanceof JSlider) ||
			 (jc instanceof JLabel) || (jc instanceof JComboBox) ||
			 (jc instanceof JTextField) )
		{
			jc.setOpaque( false );
		}
	}
	
	public void updateContextMenu( JPopupMenu contextMenu, DocumentNode targetObject,
			Point targetPoint )
	{
		Editor[] editors = editorSheet.getEditors();
		Editor.updateContextualMenuFromEditors( editors, contextMenu,
				targetObject, targetPoint );
	}
	
	public void updateLocale( Locale l )
	{
		// The last locale applied is stored as a client property, so repeating the same locale is
		// a no-op.
		Locale currentLocale = (Locale)this.getClientProperty( "locale" );
		if ( (currentLocale != null) && currentLocale.equals( l ) )
			return;
		
		this.putClientProperty( "locale", l );
		
		Localization.update( this, l );
		for ( int i = 0; i < sheets.size(); ++i )
		{
			InspectorSheet sheet = (InspectorSheet)sheets.get( i );
			sheet.updateLocale( l );
		}
	}
	
	protected int getMaximumWidth()
	{
		return 270;
	}
	
	public void revalidate()
	{
		// Keep the cards' preferred size equal to the visible card's, so the
		// card layout doesn't shrink or expand between cards.
		if ( cards != null )
		{
			// If more than one child is visible, the last one sets the size.
			for ( int i = 0; i < cards.getComponentCount(); i++ )
			{
				Component child = cards.getComponent( i );
				if ( child.isVisible() )
				{
					cards.setPreferredSize( child.getPreferredSize() );
				}
			}
		}
		
		super.revalidate();
	}

	/**
	 * Show the subpanel without a 'bottomComponent'.  Calls showSubpanel( 4 arguments ).
	 * 
	 * @param e             The editor (will be kept and updated)
	 * @param panel         The panel to show
	 * @param titleKey      Locale string key describing the subpanel
	 */
	public void showSubpanel( Editor e, JComponent panel, String titleKey )
	{
		showSubpanel( e, panel, titleKey, null );
	}
	
	/**
	 * Show one of our editors as a subpanel.  This replaces the main layout
	 * element while the subpanel is showing (unlike a regular editor), and
	 * calls the editor's updatePanel() method whenever the user returns to
	 * the main layout element.
	 * 
	 * @param e             The editor (will be kept and updated)
	 * @param panel         The panel to show
	 * @param titleKey      Locale string key describing the subpanel
	 * @param bottomComponent Add this component directly to the bottom of the
	 *                        inspector.
	 */
	public void showSubpanel( Editor e, JComponent panel, String titleKey,
			JComponent bottomComponent )
	{
		// Shown through addSheet, so the subpanel outranks the editor sheet whenever its
		// shouldShow() is true.
		addSheet( new EditorSubpanel( this, e, titleKey, panel, bottomComponent,
				appFrame.getSelectionModel() ) );
	}
}
