/*
 * A Swing side panel that lists slideshow themes from the media directory's "Slideshow Themes"
 * folder and applies one to the slide sorter's settings. Themes are loaded into a ThemeList model
 * shown in a wrapping JList. Selecting a theme enables the apply button. The apply button, a
 * double-click, a hotspot click or a file chosen with the browse button starts applying. Applying
 * builds the theme on a new thread under a feedback monitor, sets it on the event dispatch thread,
 * then refreshes the button state. A locale change clears the model and reloads it.
 */
package com.t4l.slideshow;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.themes.ThemeList;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SlideShowThemePanel 
	extends JPanel
	implements Localizable,
               ThemeList.ThemeListConsumer {

	public static final String APPLY_THEME_KEY = "SlideShow.ApplyTheme";
    
    ApplicationFrame af;
	SlideSorter sorter;
	Color bkgnd;
	JList list;
	protected ThemeList model;
	
	LocalizedButton applyTheme;

	/**
	 * Edge length in pixels for list icons, set by setListIconSize; 0 leaves icons at the size
	 * they were loaded with.
	 */
	protected int DEFAULT_ICON_SIZE = 0;
	LocalizedButton browseButton;
	
	public boolean    showNavigationControls(){ return(true); }

	public SlideShowThemePanel(ApplicationFrame af, SlideSorter sorter) {
	    this.af = af;
		this.sorter = sorter;
		init();
	}
	
	@Override
	public void setEnabled(boolean b){
		list.setEnabled(b);
		if(b){
		    this.updateButtonsRunnable.run();			
		}
		else{
		    list.clearSelection();
			applyTheme.setEnabled(b);
		}
	}
	
	protected void init(){
		bkgnd = ImageBlender.LIGHT_ORANGE;
		setBorder(new RoundedBorder(bkgnd));
		JPanel realContents = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		this.setLayout(new GridBagLayout());
		this.add(realContents, c);
		// Only the width is fixed at 200; the height comes from the panel's preferred size at this
		// point.
		Dimension d = getPreferredSize();
		d.width = 200;
		this.setPreferredSize(d);
		realContents.setPreferredSize(d);
		
		// The browse icon resource is resolved relative to the LibraryPanel class, which is looked
		// up once and cached in the static libraryPanelClass.
		ImageIcon browseIcon = ImageUtilities.getIcon((libraryPanelClass==null ? (libraryPanelClass = classForName("com.t4l.swing.library.LibraryPanel") ) : libraryPanelClass).getResource("resources/buttonBrowseFiles.png"));
		browseButton = new LocalizedButton(browseIcon);
		browseButton.addActionListener(actionListener);
		browseButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.BrowseForThemeTip"));
		
		JToolBar weeToolbar = new JToolBar();
		weeToolbar.setLayout(new BorderLayout());
		weeToolbar.setFloatable(false);
		weeToolbar.setBackground(bkgnd);
		browseButton.setOpaque(false);
		weeToolbar.add(browseButton, BorderLayout.EAST);
		MiscAWT.tintPanel(weeToolbar, bkgnd);
		
		model = new ThemeList(this, Strings.getDefaultStrings(), true, 128);
		// Themes must be in the model before the list is built on it.
		loadThemes();
		list = new JList<>(model);
		list.setBackground(Color.white);
		list.setOpaque(true);
		ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer.Columns(2);
		list.setCellRenderer(renderer);
		// Horizontal wrap with a visible row count of -1 lays cells out in rows as wide as the
		// viewport allows.
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount (-1);

		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(mouseListener);
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
			    updateButtonsRunnable.run();
			}
		});
		list.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				// locationToIndex returns the nearest cell, or -1 only when the list is empty, in
				// which case the tooltip is cleared.
				int i = list.locationToIndex(e.getPoint());
				if(i>=0){
					JLabel obj = (JLabel) model.getElementAt(i);
					list.setToolTipText(obj.getToolTipText());
				}
				else
					list.setToolTipText(null);
			}
		});
		renderer.setList(list);
		
		JScrollPane scrollingList = new JScrollPane(list);
		applyTheme = new LocalizedButton(Strings.getDefaultStrings(),  APPLY_THEME_KEY);
		applyTheme.setEnabled(false);
		applyTheme.addActionListener(actionListener);
		applyTheme.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.ApplyThemeTip"));

		// Row 0 holds the toolbar, row 1 the scrolling list, which takes all extra space, and row
		// 2 the apply button, centred and not stretched.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 3, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		realContents.add(weeToolbar, gbc);

		gbc.insets = new Insets(3, 5, 3, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 1;

		realContents.add(scrollingList, gbc );

		JPanel weepanel = new JPanel(new GridLayout(1,0));
		weepanel.add(applyTheme);

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy = 2;
		gbc.weighty = 0;
		realContents.add(weepanel, gbc);

		MiscAWT.tintPanel(realContents, bkgnd);
	}
	protected void loadThemes(){
		// If the folder is missing, is not a directory or can't be read, nothing is loaded and the
		// list stays empty.
		File theme = MiscIO.getMediaDirectory("Slideshow Themes");
		if(theme!=null && theme.isDirectory() && theme.canRead()){
			model.loadThemes(theme);
		}
	}	
	
	public void setListFontSize(float s){
		list.setFont(list.getFont().deriveFont(s));
	}
	
	/**
	 * Each call rescales every item's current icon to an s by s square, so repeated calls scale
	 * from the last scaled image. A size of 0 or less is stored but leaves icons unchanged. Every
	 * item's icon must be an ImageIcon.
	 */
	public void setListIconSize(int s){
		DEFAULT_ICON_SIZE = s;

		// Handle resize of icons if needed.
		if (DEFAULT_ICON_SIZE > 0) {
			int size = list.getModel().getSize();
			JLabel item;
			ImageIcon icon;
			Image i;
			for (int x = 0; x < size; x++) {
				item = (JLabel) list.getModel().getElementAt(x);
				i = ((ImageIcon) item.getIcon()).getImage();
				icon = new ImageIcon(i.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Image.SCALE_FAST));
				item.setIcon(icon);
			}
		}
	}
	
	/**
	 * Browse opens a file dialog with the Tech4Learning file filter and applies the chosen file
	 * directly, bypassing the list. Cancelling returns null and does nothing, and exceptions are
	 * logged. The apply button applies the list selection.
	 */
	ActionListener actionListener = new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == browseButton){
				try {
				    Window window = SwingUtilities.getWindowAncestor(browseButton);
					File chosenTheme = MiscFileDialog.openFileDialog(null, window, Tech4Learning.getWBFileFilter(), null);
					if(chosenTheme==null)
						return;
					applyTheme(chosenTheme);
				} catch (Exception x) {
					ErrorManager.println(x);
					return;
				}
			}
			if(src == applyTheme)
				applySelectedTheme();
		}};

		/**
		 * Keeps the apply button enabled exactly when the list has a selection; shared by the
		 * selection listener, setEnabled and the end of applyTheme.
		 */
		Runnable updateButtonsRunnable = new Runnable(){
				@Override
				public void run() {
					Object obj = list.getSelectedValue();
				    if (obj == null) {
						applyTheme.setEnabled(false);
						return;
					}
					applyTheme.setEnabled(true);
				}};

			MouseListener mouseListener = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					
					
					ResourceLabel selection = (ResourceLabel) list.getSelectedValue();
					if(selection==null)
						return;
					// Click position relative to the selected cell, for the hotspot test
					Point selectionLocation = list.indexToLocation(list.getSelectedIndex());
					// The click is made relative to the selected cell's origin; for example, a
					// cell at (130, 0) clicked at (140, 10) gives (10, 10) for the hotspot test.
					Point clickPoint = new Point(e.getPoint().x - selectionLocation.x, e.getPoint().y - selectionLocation.y);
					if (e.getClickCount() == 2 || selection.isHotspotClick(clickPoint))
						applySelectedTheme();
				}
			};
			
			/**
			 * The selected label's wrapped object is what gets applied; with no selection nothing
			 * happens.
			 */
			protected void applySelectedTheme(){
				ResourceLabel selection = (ResourceLabel) list.getSelectedValue();
				if(selection==null)
					return;
				applyTheme(selection.getObject());
			}
			/**
			 * The theme is built on a new thread so the interface stays responsive while the
			 * feedback monitor is shown. The monitor is indeterminate because no progress count is
			 * known.
			 */
			protected void applyTheme(final Object theme){
				Runnable applyThemeRunnable = new Runnable(){
				    @Override
						public void run() {
				    	FeedbackMonitor monitor = af.showFeedbackMonitor(
				    	        Strings.getDefaultStrings().get("SlideShow.LoadingThemeText"), 
				    	        Strings.getDefaultStrings().get("SlideShow.LoadingThemeTitle"));
				    	monitor.setIndeterminate(true);
						try{
						    final SlideShowTheme newTheme = new SlideShowTheme(theme, false);
						    // If the user cancelled during loading, the built theme is discarded
						    // and the settings keep their current theme.
						    if( !monitor.isCancelled() ){
						        monitor.setNote( Strings.Get("SlideShow.ApplyingThemeText") );
						        // invokeAndWait makes the settings change on the event dispatch
						        // thread and completes it before the monitor is finished.
						        SwingUtilities.invokeAndWait(new Runnable(){
						            @Override
						            public void run() {
						                sorter.getSlideShowSettings().setCurrentTheme(newTheme);
						            }});
						    }
						}catch (Exception e) {
							ErrorManager.println(e);
						}
						// Reached after success or a logged failure, so the monitor always closes
						// and the button state is re-synced on the event dispatch thread.
						SwingUtilities.invokeLater(updateButtonsRunnable);
						monitor.finish();
					}
				};
			new Thread(applyThemeRunnable).start();
			}
		/**
		 * The reload runs immediately when already on the event dispatch thread, otherwise it is
		 * queued there, because it changes the list model.
		 */
		public void updateLocale(Locale l) {
			Runnable r = new Runnable(){
				@Override
				public void run() {
					model.removeAllElements();
					loadThemes();
				}};
			if(SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}
		/**
		 * These ThemeList consumer callbacks do nothing here.
		 */
		@Override
		public void completeUpdate() {}
		@Override
		public void handleUpdate(int fileType) {}
		@Override
		public void reset() {}
		@Override
		public void startUpdate() {}
	
    	static Class libraryPanelClass;

    	/**
    	 * A ClassNotFoundException is wrapped in a NoClassDefFoundError and rethrown unchecked, so
    	 * callers need no throws clause.
    	 */
    	static Class classForName(String name)  {
            try {
    			try {
    				return Class.forName(name);
    			} catch (ClassNotFoundException e) {
    				throw (new NoClassDefFoundError()).initCause(e);
    			}
    		} catch (Throwable t) {
    			throw sneakyThrow(t);
    		}
        }
    	/**
    	 * The cast to T is erased at run time, so any Throwable propagates without being declared;
    	 * the RuntimeException return type lets callers write throw sneakyThrow(t).
    	 */
    	@SuppressWarnings("unchecked") // Don't complain about thrown t not being declared
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
