/*
 * Builds a save dialog that exports a document's pages as JPG or PNG images, either one page per
 * image or several pages tiled into one image in a fixed grid layout. The accessory panel keeps
 * the shared tileWidth and tileHeight fields and the "suffix" client property in step with its
 * controls. showDialog asks for a location, groups page indices into ImageFile objects, gives each
 * a location, and confirms overwrites. It then writes the images on a background thread.
 * ExportingImage subclasses copy the tile size when they are constructed, while NormalImage reads
 * it only when it writes.
 */
package com.t4l.export;

import com.obberex.geom.TransformUtils;
import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.ButtonCluster;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationGroup;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;

/**
 * A save location pane that is customized for exporting a
 * {@link VisualDocumentEditor} as images, including writing out different
 * types of image layouts.
 */
public class ImageSaveLocationPane extends T4LSaveLocationPane {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared lookup for the localized text used in dialogs, messages and tooltips.
	 */
	private static final Strings strings = Strings.getDefaultStrings();

	/**
	 * The icons are resolved next to the class found by classForName, so a missing class fails
	 * class initialization with a NoClassDefFoundError.
	 */
	protected static final Icon fullPageIcon = new ImageIcon(classForName("com.t4l.Tech4Learning").getResource("print/resources/small/dialogPrintPage1.png"));
	protected static final Icon comicBookIcon = new ImageIcon(classForName("com.t4l.Tech4Learning").getResource("print/resources/small/dialogPrintComic6.png"));
	protected static final Icon tentIcon = new ImageIcon(classForName("com.t4l.Tech4Learning").getResource("print/resources/small/dialogPrintTent2.png"));
	protected static final Icon bookletIcon = new ImageIcon(classForName("com.t4l.Tech4Learning").getResource("print/resources/small/dialogPrintCard2.png"));
	protected static final Icon postcardIcon = new ImageIcon(classForName("com.t4l.Tech4Learning").getResource("print/resources/small/dialogPrintComic4.png"));
	protected static final Icon tradingCardIcon = new ImageIcon(classForName("com.t4l.Tech4Learning").getResource("print/resources/small/dialogPrintCards9.png"));

	// controls
	LocalizedToggleButton fullPage = new LocalizedToggleButton(new ScaledIcon(fullPageIcon,18));
	/**
	 * One toggle per layout, each with its icon scaled to 18. The accessory puts them in one
	 * ButtonGroup, so showDialog's if chain always finds at most one selected.
	 */
	LocalizedToggleButton comic = new LocalizedToggleButton(new ScaledIcon(comicBookIcon,18));
	LocalizedToggleButton tent = new LocalizedToggleButton(new ScaledIcon(tentIcon,18));
	LocalizedToggleButton booklet = new LocalizedToggleButton(new ScaledIcon(bookletIcon,18));
	LocalizedToggleButton postcard = new LocalizedToggleButton(new ScaledIcon(postcardIcon,18));
	LocalizedToggleButton tradingCard = new LocalizedToggleButton(new ScaledIcon(tradingCardIcon,18));
	JToolBar toolbar = new JToolBar();
	LocalizedLabel xLabel = new LocalizedLabel("x");
	LocalizedLabel layoutLabel = new LocalizedLabel("ImageExport.LayoutLabel");
	LocalizedLabel shareLabel = new LocalizedLabel("ImageExport.ShareLabel");
	LocalizedLabel sizeLabel = new LocalizedLabel("ImageExport.SizeLabel");
	/**
	 * Item 0 is "all pages" and item i+1 is page i. getPageIndexIterator depends on this order.
	 */
	LocalizedComboBox shareComboBox = new LocalizedComboBox();
	/**
	 * Shown only while PNG is selected. When ticked, it leaves the PNG background unfilled and
	 * turns off the first page component's fill while painting.
	 */
	LocalizedCheckBox transparentCheckBox = new LocalizedCheckBox("ImageExport.TransparentCheckbox");
	LocalizedLabel fileTypeLabel = new LocalizedLabel("ImageExport.TypeLabel");
	JPanel typeRow = new JPanel(new GridBagLayout());
	JRadioButton jpg = new JRadioButton("JPG");
	JRadioButton png = new JRadioButton("PNG");
	/**
	 * Editable. Holds a positive integer for the whole output height, or the localized auto text.
	 * The same applies to widthComboBox below.
	 */
	JComboBox<String> heightComboBox = new JComboBox<String>();
	JComboBox<String> widthComboBox = new JComboBox<String>();
	
	/**
	 * The width of each tile on the page.
	 */
	protected float tileWidth;
	
	/**
	 * The height of each tile on the page.
	 */
	protected float tileHeight;
	
	// variables
	final ApplicationFrame host;
	final VisualDocumentEditor document;
	/**
	 * Page size in document units. It is fixed at construction and used as the source rectangle
	 * that every layout scales into a tile.
	 */
	final int docWidth;
	final int docHeight;

	/**
	 * Creates a new export dialog for the specified document.
	 * 
	 * @param host the application that will visually own the
	 *           {@link #showDialog(String)} window
	 * @param document the {@link VisualDocumentEditor} to export
	 */
	public ImageSaveLocationPane(ApplicationFrame host, VisualDocumentEditor document) {
		super("");
		// The pane uses NovelSavePaneUI as its look.
		setUI(new NovelSavePaneUI(this));
		this.host = host;
		this.document = document;

		// The width of each page in the document.
		docWidth = document.getPageWidth();
		
		// The height of each page in the document.
		docHeight = document.getPageHeight();
		
		// Tiles start at the page size, so a default full-page export is drawn at 1:1 scale.
		tileWidth = docWidth;
		tileHeight = docHeight;		

		// Building the accessory also sets the initial "suffix" property, which showDialog and
		// getImage read later.
		setAccessory(new ImageAccessory());
		setSaveName(document.getName());
		putClientProperty("validateNewFile",Boolean.FALSE);
	}

	/**
	 * Shows this dialog.
	 */
	public void showDialog(final String preferenceKey) {
		// The title is read through a static lookup and is not taken from preferenceKey.
		final String title = Strings.getDefaultStrings().get("ImageExport.DialogTitle");
		
		// show a file chooser so that the user picks a file location
		final IOLocation originalLoc = super.showDialog(preferenceKey,host, title);
		// A null location means the chooser was dismissed, so nothing is exported.
		if(originalLoc == null) return;

		// A consumer key is held on the location's group while this method runs, and the finally
		// block at the end releases it. It is released even on early returns and recursive
		// re-shows.
		IOLocationGroup group = originalLoc.getGroup();
		Object groupKey = null;
		if(group!=null) groupKey = group.addConsumer();
		try {
			// based on the locations, create the exporting images
			final String suffix = (String)getClientProperty("suffix");		
			// Each pass of the loop takes as many indices as the layout has tiles, so the last
			// image may hold fewer pages. For example, 7 pages in comic layout give two images: 6
			// pages, then 1 page with five tiles left as background.
			final Vector<ImageFile> imageFiles = new Vector<ImageFile>();
			Iterator<Integer> pageIndexIterator = getPageIndexIterator();
			while(pageIndexIterator.hasNext()) {
				if(tent.isSelected()) {
					imageFiles.add(new TentImage(this,readPageIndices(pageIndexIterator,2)));
				} else if(booklet.isSelected()) {
					imageFiles.add(new BookletImage(this,readPageIndices(pageIndexIterator,4)));
				} else if(postcard.isSelected()) {
					imageFiles.add(new PostcardImage(this,readPageIndices(pageIndexIterator,4)));
				} else if(tradingCard.isSelected()) {
					imageFiles.add(new TradingCardImage(this,readPageIndices(pageIndexIterator,9)));
				} else if(comic.isSelected()) {
					imageFiles.add(new ComicImage(this,readPageIndices(pageIndexIterator,6)));
				} else {
					imageFiles.add(new NormalImage(this,pageIndexIterator.next()));
				}
			}

			try {
				// set the locations of the exporting images
				if(imageFiles.size()==1) {
					// if 1 image
					ImageFile page = imageFiles.get(0);
					// A single image is written to the chosen location unchanged, extension
					// included.
					page.setLocation(originalLoc);
				} else {
					// if multiple images, add numbers to file name
					IOLocation parent = originalLoc.getParent();
					// Only the text after the last dot is stripped, and the chosen format's suffix
					// is added. For example, "story.v2.png" with JPG and three images gives
					// "story.v2 1.jpg", "story.v2 2.jpg" and "story.v2 3.jpg". A name without a
					// dot is kept whole.
					String filename = originalLoc.getName();
					if(filename.indexOf('.')!=-1) filename = filename.substring(0,filename.lastIndexOf('.'));
					for(int index = 0; index < imageFiles.size(); index++) {
						ImageFile page = imageFiles.get(index);
						IOLocation newLocation;
						newLocation = parent.getChild(filename+" "+(index+1)+"."+suffix);
						page.setLocation(newLocation);
					}
				}
			} catch(IOException e ) {
				// If a child location can't be made, the whole export stops after printing the
				// stack trace.
				e.printStackTrace();
				return;
			}

			// make sure that all of the images can be written
			Vector<IOLocation> alreadyExists = new Vector<IOLocation>();
			Vector<IOLocation> unwritable = new Vector<IOLocation>();
			for(int index = 0; index < imageFiles.size(); index++) {
				ImageFile page = imageFiles.get(index);
				IOLocation loc = page.getLocation();
				if(loc.exists()) {
					alreadyExists.add(loc);
					if(!loc.canWrite()) unwritable.add(loc);
				}
			}

			// ask the user to replace files that already exist
			String errorMessage = null;
			// Unwritable files take precedence over a plain overwrite question. The text names the
			// file when there is exactly one.
			if(unwritable.size()>0) {
				if(unwritable.size()==1) {
					String name = unwritable.get(0).getName();
					errorMessage = strings.get("IO.ReplaceFileErrorMessage1")+name+strings.get("IO.ReplaceFileErrorMessage2");
				} else {
					errorMessage = strings.get("IO.ReplaceFilesErrorMessage");
				}
				int choice = MessageDialog.showQuestionDialog(host,errorMessage,MessageDialog.CANCEL_OK_OPTIONS,strings.get("IO.FilenameErrorTitle"));
				// A choice of 0 or less ends the export. A choice of 1 reopens the chooser through
				// a recursive call, and then this call returns.
				if(choice<=0) return;
				else if(choice==1) {
					showDialog(preferenceKey);
					return;
				}
			} else if(alreadyExists.size()>0) {
				if(alreadyExists.size()==1) {
					String name = alreadyExists.get(0).getName();
					errorMessage = strings.get("IO.ReplaceFileMessage1")+name+strings.get("IO.ReplaceFileMessage2");
				} else {
					errorMessage = strings.get("IO.ReplaceFilesMessage");
				}
				int choice = MessageDialog.showQuestionDialog(host,errorMessage,MessageDialog.CANCEL_NO_YES_OPTIONS,strings.get("IO.FilenameErrorTitle"));
				// Same handling as above: 0 or less cancels, 1 re-picks through recursion, and any
				// higher choice goes on to overwrite.
				if(choice<=0) return;
				else if(choice==1) {
					showDialog(preferenceKey);
					return;
				}
			}

			// write each exporting image
			Thread exporter = new Thread() {
				// Runs after showDialog has returned. It writes the images in list order and
				// reports progress through a feedback monitor that has one step per image.
				@Override
				public void run() {
					final String suffix = (String)getClientProperty("suffix");
					FeedbackMonitor monitor = host.showFeedbackMonitor(0,strings.get("ImageExport.ExportDialogMessage",1,imageFiles.size()),strings.get("ImageExport.ExportDialogTitle",suffix.toUpperCase()));
					monitor.setMaximum(imageFiles.size());

					Object groupKey = null;
					// The thread takes its own consumer key, because the outer finally releases
					// the caller's key as soon as start() returns.
					if(group!=null) groupKey = group.addConsumer();
					try {
						for(int index = 0; index < imageFiles.size(); index++) {
							// Cancellation is checked before each image, so an image already being
							// written is finished. The exception is unchecked, because run
							// declares nothing. It skips the IOException handler and ends the
							// thread after the finally block.
							if(monitor.isCancelled()) {
								throw new UserCancelledException();
							}
							monitor.setNote(strings.get("ImageExport.ExportDialogMessage",index+1,imageFiles.size()));
							// Progress counts images already finished, so it shows 0 while the
							// first one is written.
							monitor.setProgress(index);
							ImageFile img = imageFiles.get(index);
							img.write();
						}
					} catch(IOException e) {
						e.printStackTrace();
						return;
					} finally {
						monitor.finish();
						if(groupKey!=null) group.releaseConsumer(groupKey);
					}
				}
			};
			// showDialog returns immediately. Errors from writing appear only as printed stack
			// traces.
			exporter.start();
		} finally {
			if(groupKey!=null) group.releaseConsumer(groupKey);
		}
	}

	/**
	 * Takes up to number indices and fewer when the iterator runs out. It is called only after
	 * hasNext() was true, so the result is never empty.
	 */
	private Vector<Integer> readPageIndices(Iterator<Integer> pageIndexIterator, int number) {
		Vector<Integer> pageIndices = new Vector<Integer>();
		for(int i = 0; i < number && pageIndexIterator.hasNext(); i++) {
			pageIndices.add(pageIndexIterator.next());
		}
		return pageIndices;
	}

	/**
	 * Rounds the specified number up to the first integer.
	 * @param value the value to round
	 * @return the first integer greater than or equal to the specified number
	 */
	private static int roundUp(float value) {
		// ceil already gives a whole number. Adding .5 before the cast keeps the int at that
		// value. Example: 1200.25 gives 1201.0, then 1201.5, then 1201.
		return (int)(Math.ceil(value)+.5);
	}

	/**
	 * The iterator that lists the pages that are being exported.
	 * @return the page indices to be read
	 */
	protected Iterator<Integer> getPageIndexIterator() {
		// The combo index maps to pages as 0 for every page in order, otherwise the single page
		// index-1. For example, index 3 exports page 2 only.
		Vector<Integer> v = new Vector<Integer>();
		int comboBoxIndex = shareComboBox.getSelectedIndex();
		if(comboBoxIndex==0) {
			for(int index = 0; index < document.getPageCount(); index++) {
				v.add(new Integer(index));
			}
		} else {
			v.add(new Integer(comboBoxIndex-1));
		}
		return v.iterator();
	}

	/**
	 * The number of rows for each page.
	 */
	protected int getRowCount() {
		// The rows and columns here must match the tile grids the ExportingImage subclasses build:
		// tent 1×2, booklet and postcard 2×2, comic 2×3, trading card 3×3 (columns × rows). The
		// listener converts between overall and tile sizes with them.
		if(tent.isSelected()) {
			return 2;
		} else if(booklet.isSelected()) {
			return 2;
		} else if(postcard.isSelected()) {
			return 2;
		} else if(comic.isSelected()) {
			return 3;
		} else if(tradingCard.isSelected()) {
			return 3;
		} else {
			return 1;
		}
	}

	/**
	 * The number of columns for each page.
	 */
	protected int getColumnCount() {
		if(tent.isSelected()) {
			return 1;
		} else if(booklet.isSelected()) {
			return 2;
		} else if(postcard.isSelected()) {
			return 2;
		} else if(comic.isSelected()) {
			return 2;
		} else if(tradingCard.isSelected()) {
			return 3;
		} else {
			return 1;
		}
	}
	
	/**
	 * Looks up a class with {@link Class#forName(String)}. If the class can't
	 * be found, this throws a new {@link NoClassDefFoundError}.
	 * @param className the name of the class to look up
	 * @return the class with the specified name
	 */
	static Class classForName(String className) {
		// Wraps the checked exception in an Error, so the method can be used in static field
		// initializers.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
	
	/**
	 * The accessory used in the export dialog.
	 */
	public class ImageAccessory extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * The listener that is used to monitor changes to each of the controls.
		 */
		ActionListener actionListener = new ActionListener() {
			// A re-entry guard. setSelectedItem calls made while handling an event fire this
			// listener again, and those nested events return at once.
			int adjustingControls = 0;
			@Override
			public void actionPerformed(ActionEvent e) {
				if(adjustingControls>0) return;
				adjustingControls++;
				try {
					// validateDimensions first resets invalid entries to the page size. Its own
					// nested events are ignored. A typed total is then divided by the grid count,
					// and an auto side keeps the page aspect ratio. Example: page 800×600, comic
					// layout, width 1000 and height auto give tiles of 500 by 375, which is an
					// image of 1000 by 1125.
					if(e.getSource()==widthComboBox || e.getSource()==heightComboBox) {
						ImageAccessory.this.validateDimensions();
						
						float numberOfColumns = getColumnCount();
						float numberOfRows = getRowCount();
						
						if(e.getSource()==widthComboBox) {
							// With both sides on auto, the tiles go back to the page size. With
							// only width on auto, the width is derived from the current
							// tileHeight.
							if(Strings.Get("ImageExport.AutoText").equals(widthComboBox.getSelectedItem())) {
								if(Strings.Get("ImageExport.AutoText").equals(heightComboBox.getSelectedItem()) ) {
									tileWidth = (float)docWidth;
									tileHeight = (float)docHeight;
								} else {
									tileWidth = tileHeight*(float)docWidth/(float)docHeight;
								}
							} else {
								tileWidth = Integer.parseInt((String)widthComboBox.getSelectedItem())/numberOfColumns;
								if(Strings.Get("ImageExport.AutoText").equals(heightComboBox.getSelectedItem())) {
									tileHeight = tileWidth*(float)docHeight/(float)docWidth;
								}
							}
						}
						else {
							if(Strings.Get("ImageExport.AutoText").equals(heightComboBox.getSelectedItem()) ) {
								if(Strings.Get("ImageExport.AutoText").equals(widthComboBox.getSelectedItem()) ){
									tileWidth = (float)docWidth;
									tileHeight = (float)docHeight;
								} else {
									// Derived from the stored tileWidth; the width box is not
									// re-parsed here.
									tileHeight = tileWidth*(float)docHeight/(float)docWidth;
								}
							} else {
								// The entry was validated just above, so parseInt only sees a
								// positive integer.
								tileHeight = Integer.parseInt((String)heightComboBox.getSelectedItem())/numberOfRows;
								if(Strings.Get("ImageExport.AutoText").equals(widthComboBox.getSelectedItem()))
									tileWidth = tileHeight*(float)docWidth/(float)docHeight;
							}
						}
						

					}
					else if(e.getSource() instanceof LocalizedToggleButton) {
						// Switching layout keeps the tile size and rewrites each fixed total for
						// the new grid. The cast truncates before multiplying. Example: tileHeight
						// 375.6 with trading card (3 rows) gives "1125". A total below 1 is
						// clamped to 1.
						if(!Strings.Get("ImageExport.AutoText").equals(heightComboBox.getSelectedItem())) {
								int overallHeight = (int)tileHeight*getRowCount() ;
								if(overallHeight<1) overallHeight=1;
								heightComboBox.setSelectedItem(Integer.toString(overallHeight));
						}
						if(!Strings.Get("ImageExport.AutoText").equals(widthComboBox.getSelectedItem())) {
								int overallWidth = (int)tileWidth*getColumnCount();
								if(overallWidth<1) overallWidth=1;
								widthComboBox.setSelectedItem(Integer.toString(overallWidth));
						}						
						
					}			
					// Runs for every event, including the format buttons and the page combo. That
					// keeps the suffix property and the transparency checkbox in step with the
					// format choice.
					updateControls();
				} finally {
					adjustingControls--;
				}
			}
		};

		/**
		 * Creates a new accessory.
		 */
		public ImageAccessory() {
			super(new GridBagLayout());
			toolbar.setFloatable(false);
			toolbar.add(fullPage);
			toolbar.add(tent);
			toolbar.add(booklet);
			toolbar.add(postcard);
			toolbar.add(comic);
			toolbar.add(tradingCard);
			
			fullPage.setToolTipText(new LocalizedString.Basic("ImageExport.FullPageTip"));
			comic.setToolTipText(new LocalizedString.Basic("ImageExport.ComicPageTip"));
			tradingCard.setToolTipText(new LocalizedString.Basic("ImageExport.TradingCardPageTip"));
			booklet.setToolTipText(new LocalizedString.Basic("ImageExport.BookletPageTip"));
			postcard.setToolTipText(new LocalizedString.Basic("ImageExport.PostcardPageTip"));
			tent.setToolTipText(new LocalizedString.Basic("ImageExport.TentPageTip"));
			
			JPanel sizeRow = new JPanel(new GridBagLayout());
			
			// Column 0 holds the right-aligned labels for type, size, pages and layout. Row 0 then
			// adds the format radios, a filler that takes the extra width, and the transparency
			// checkbox. Later rows span from column 1 to the end.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.weightx=0;
			c.weighty=1;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(3,3,3,3);
			add(fileTypeLabel,c);
			c.gridy++;
			add(sizeLabel,c);
			c.gridy++;
			add(shareLabel,c);
			c.gridy++;
			add(layoutLabel,c);
			c.gridx++;
			c.gridy=0;
			c.gridwidth=1;
			add(typeRow,c);
			c.gridx++;
			c.weightx = 1;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			add(fluff,c);
			c.weightx = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			add(transparentCheckBox,c);
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridx=1;
			c.anchor =GridBagConstraints.WEST;
			add(sizeRow,c);
			c.gridy++;
			add(shareComboBox,c);
			c.gridy++;
			add(toolbar,c);

			// The order here must stay "all pages" and then pages by index, because
			// getPageIndexIterator maps selection i to page i-1.
			shareComboBox.addItem(new LocalizedString.Basic("ImageExport.AllPages"));
			for(int index = 0; index < document.getPageCount(); index++) {
				shareComboBox.addItem(document.getPageName(index));
			}
			shareComboBox.setMinimumSize(shareComboBox.getPreferredSize());
			
			c = new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(0,0,0,3);
			typeRow.add(jpg,c);
			c.gridx++;
			typeRow.add(png,c);
			typeRow.setOpaque(false);
			
			c = new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.insets = new Insets(0,3,0,3);
			c.weightx = 1;
			c.weighty = 1;
			sizeRow.add(widthComboBox,c);
			c.gridx++;
			sizeRow.add(xLabel,c);
			c.gridx++;
			sizeRow.add(heightComboBox,c);

			ButtonGroup layoutGroup = new ButtonGroup();
			layoutGroup.add(tent);
			layoutGroup.add(fullPage);
			layoutGroup.add(comic);
			layoutGroup.add(booklet);
			layoutGroup.add(tradingCard);
			layoutGroup.add(postcard);
				
			// Clicked before any listener is added, so it only selects the default layout.
			fullPage.doClick();
			
			jpg.addActionListener(actionListener);
			png.addActionListener(actionListener);
			comic.addActionListener(actionListener);
			tent.addActionListener(actionListener);
			fullPage.addActionListener(actionListener);
			booklet.addActionListener(actionListener);
			postcard.addActionListener(actionListener);
			tradingCard.addActionListener(actionListener);
			shareComboBox.addActionListener(actionListener);

			ButtonGroup typeGroup = new ButtonGroup();
			typeGroup.add(jpg);
			typeGroup.add(png);

			ButtonCluster.install(toolbar,new BevelButtonUI(),true);
			
			// Neither format radio is selected yet, so this sets "suffix" to "jpg" before any
			// image could read it.
			updateControls();

			shareComboBox.setToolTipText(new LocalizedString.Basic("ImageExport.PagesTip"));
			jpg.setToolTipText(strings.get("ImageExport.JPGTip"));
			png.setToolTipText(strings.get("ImageExport.PNGTip"));
			
			setOpaque(false);
			comic.setOpaque(false);
			fullPage.setOpaque(false);
			jpg.setOpaque(false);
			png.setOpaque(false);
			shareComboBox.setOpaque(false);
			tent.setOpaque(false);
			toolbar.setOpaque(false);
			transparentCheckBox.setOpaque(false);
			sizeRow.setOpaque(false);
			xLabel.setOpaque(false);
			widthComboBox.setOpaque(false);
			heightComboBox.setOpaque(false);
			postcard.setOpaque(false);
			tradingCard.setOpaque(false);
			shareComboBox.setOpaque(false);
			// Editable so users can type sizes. The listener checks typed values through
			// validateDimensions.
			widthComboBox.setEditable(true);
			heightComboBox.setEditable(true);
			// The first item added becomes the selection, so both boxes start at the page size.
			// Items are added before the listener, so no tile math runs yet.
			widthComboBox.addItem(Integer.toString(docWidth));
			heightComboBox.addItem(Integer.toString(docHeight));
			widthComboBox.addItem(Strings.Get("ImageExport.AutoText"));
			heightComboBox.addItem(Strings.Get("ImageExport.AutoText"));
			widthComboBox.addActionListener(actionListener);
			heightComboBox.addActionListener(actionListener);
			
			
			jpg.doClick(); // select jpg after registering the listener
		}

		/**
		 * Any entry that is null, non-numeric or not positive is reset to the page size. For
		 * example, width "-5" becomes docWidth. The auto text is left alone.
		 */
		protected void validateDimensions() {
			String widthString = (String)widthComboBox.getSelectedItem();
			String heightString = (String)heightComboBox.getSelectedItem();
						
			if (!validateDimension(widthString))
				widthComboBox.setSelectedItem(Integer.toString(docWidth));
			if (!validateDimension(heightString))
				heightComboBox.setSelectedItem(Integer.toString(docHeight));
		}

		/**
		 * The suffix is only ever "png" or "jpg". The transparency option is hidden for JPG, but
		 * its selected state is kept.
		 */
		protected void updateControls() {
			if(png.isSelected()) {
				ImageSaveLocationPane.this.putClientProperty("suffix","png");
			} else {
				ImageSaveLocationPane.this.putClientProperty("suffix","jpg");
			}
			transparentCheckBox.setVisible(png.isSelected());
		}
		
		/**
		 * Accepts the auto text or an integer above zero. For example, "0" and "12px" are
		 * rejected.
		 */
		protected boolean validateDimension(String dim) {
			if (dim == null)
				return false;
			if (dim.equals(Strings.Get("ImageExport.AutoText")))
				return true;
			try {
				int val = Integer.parseInt(dim);
				return (val > 0);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
	}

	/**
	 * An image that can be written to disk.
	 */
	abstract class ExportingImage extends ImageFile {
		/**
		 * The number of tiles in the layout. Each subclass adds exactly this many transforms.
		 */
		int numPages;
		int pageWidth;
		int pageHeight;
		Vector<Integer> pageIndices;
		/**
		 * Entry i places page pageIndices[i] into its tile on the output image.
		 */
		Vector<AffineTransform> transforms;
	
		/**
		 * computeTransforms runs inside this constructor, so transforms must already exist. The
		 * tile size is copied at the moment showDialog builds the image.
		 */
		public ExportingImage(ImageSaveLocationPane dialog, int numPages,List<Integer> list) {
			super(dialog);
			this.numPages = numPages;
			this.pageIndices = new Vector<Integer>(list);
			this.transforms = new Vector<AffineTransform>();
			computeTransforms();
		}
	
		protected abstract void computeTransforms();
	
		public void write() throws IOException {
			// Tiles with no page stay as the background from getImage. checkinImage runs even when
			// painting or writing throws.
			BufferedImage img = getImage(pageWidth,pageHeight);
			try {
				Graphics2D g = img.createGraphics();
				try {
					for(int i = 0; i < numPages && i < pageIndices.size(); i++) {
						Integer index = pageIndices.get(i);
						AffineTransform transform = transforms.get(i);
						paintPage(g,index,transform);
					}
				} finally {
					g.dispose();
				}	
				writeImage(img);	
			} finally {
				ImageUtilities.checkinImage(img);
			}
		}	
	}

	class ComicImage extends ExportingImage {
		public ComicImage(ImageSaveLocationPane dialog, List<Integer> list) {
			super(dialog,6,list);
		}
	
		/**
		 * Each transform call gives the page corners (0,0), (0,docHeight) and (docWidth,0), then
		 * the matching corners of one tile. The tiles are filled left to right, then top to
		 * bottom, in a 2-column, 3-row grid. Example: tiles of 500 by 375 give an image of 1000 by
		 * 1125.
		 */
		protected void computeTransforms() {
			float tileWidth = dialog.tileWidth;
			float tileHeight = dialog.tileHeight;
			int docWidth = dialog.docWidth;
			int docHeight = dialog.docHeight;
	
			pageWidth = roundUp(2*tileWidth);
			pageHeight = roundUp(3*tileHeight);
	
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,0,0,tileHeight,tileWidth,0));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,0,tileWidth,tileHeight,2*tileWidth,0));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,tileHeight,0,2*tileHeight,tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,tileHeight,tileWidth,2*tileHeight,2*tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,2*tileHeight,0,3*tileHeight,tileWidth,2*tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,2*tileHeight,tileWidth,3*tileHeight,2*tileWidth,2*tileHeight));
		}
	}

	class TradingCardImage extends ExportingImage {
		public TradingCardImage(ImageSaveLocationPane dialog, List<Integer> list) {
			super(dialog,9,list);
		}
	
		/**
		 * Same mapping as the comic layout, on a 3 by 3 grid, so the output is three tiles wide
		 * and three tiles high.
		 */
		protected void computeTransforms() {
			float tileWidth = dialog.tileWidth;
			float tileHeight = dialog.tileHeight;
			int docWidth = dialog.docWidth;
			int docHeight = dialog.docHeight;

			pageWidth = roundUp(3*tileWidth);
			pageHeight = roundUp(3*tileHeight);
	
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,0,0,tileHeight,tileWidth,0));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,0,tileWidth,tileHeight,2*tileWidth,0));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,2*tileWidth,0,2*tileWidth,tileHeight,3*tileWidth,0));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,tileHeight,0,2*tileHeight,tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,tileHeight,tileWidth,2*tileHeight,2*tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,2*tileWidth,tileHeight,2*tileWidth,2*tileHeight,3*tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,2*tileHeight,0,3*tileHeight,tileWidth,2*tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,2*tileHeight,tileWidth,3*tileHeight,2*tileWidth,2*tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,2*tileWidth,2*tileHeight,2*tileWidth,3*tileHeight,3*tileWidth,2*tileHeight));
		}
	}

	class PostcardImage extends ExportingImage {
		public PostcardImage(ImageSaveLocationPane dialog, List<Integer> list) {
			super(dialog,4,list);
		}
	
		/**
		 * A 2 by 2 grid filled in reading order, each page upright.
		 */
		protected void computeTransforms() {
			float tileWidth = dialog.tileWidth;
			float tileHeight = dialog.tileHeight;
			int docWidth = dialog.docWidth;
			int docHeight = dialog.docHeight;
			
			pageWidth = roundUp(2*tileWidth);
			pageHeight = roundUp(2*tileHeight);
	
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,0,0,tileHeight,tileWidth,0));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,0,tileWidth,tileHeight,2*tileWidth,0));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,tileHeight,0,2*tileHeight,tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,tileHeight,tileWidth,2*tileHeight,2*tileWidth,tileHeight));
		}
	}
	
	class BookletImage extends ExportingImage {
		public BookletImage(ImageSaveLocationPane dialog, List<Integer> list) {
			super(dialog,4,list);
		}
	
		/**
		 * The first and fourth transforms send the page's top-left corner to a tile's
		 * bottom-right, which turns pages 1 and 4 upside down in the top-left and top-right tiles.
		 * Pages 2 and 3 stay upright in the bottom-left and bottom-right tiles.
		 */
		protected void computeTransforms() {
			float tileWidth = dialog.tileWidth;
			float tileHeight = dialog.tileHeight;
			int docWidth = dialog.docWidth;
			int docHeight = dialog.docHeight;

			pageWidth = roundUp(2*tileWidth);
			pageHeight = roundUp(2*tileHeight);
	
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,tileHeight,tileWidth,0,0,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,tileHeight,0,2*tileHeight,tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,tileHeight,tileWidth,2*tileHeight,2*tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,2*tileWidth,tileHeight,2*tileWidth,0,tileWidth,tileHeight));
		}
	}

	class TentImage extends ExportingImage {
		public TentImage(ImageSaveLocationPane dialog, List<Integer> list) {
			super(dialog,2,list);
		}
	
		/**
		 * One column and two rows. The first page sits upright in the bottom tile, and the second
		 * is turned upside down in the top tile.
		 */
		protected void computeTransforms() {
			float tileWidth = dialog.tileWidth;
			float tileHeight = dialog.tileHeight;
			int docWidth = dialog.docWidth;
			int docHeight = dialog.docHeight;

			pageWidth = roundUp(tileWidth);
			pageHeight = roundUp(2*tileHeight);
	
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,0,tileHeight,0,2*tileHeight,tileWidth,tileHeight));
			transforms.add(TransformUtils.createAffineTransform(0,0,0,docHeight,docWidth,0,tileWidth,tileHeight,tileWidth,0,0,tileHeight));
		}
	}

	class NormalImage extends ImageFile {
		final Integer pageIndex;
	
		public NormalImage(ImageSaveLocationPane dialog, Integer pageIndex) {
			super(dialog);
			this.pageIndex = pageIndex;
		}
	
		public void write() throws IOException {	
			// Reads the pane's current tile size when the exporter thread calls write. Example:
			// page 800×600 and width 1000 with auto height give a 1000×750 image scaled by 1.25
			// each way.
			BufferedImage img = getImage(roundUp(tileWidth),roundUp(tileHeight));
			try {
				Graphics2D g = img.createGraphics();
				try {		
					double sx = (double)tileWidth/docWidth;
					double sy = (double)tileHeight/docHeight;			
					
					g.scale(sx,sy);
					paintPage(g,pageIndex,null);
				} finally {
					g.dispose();
				}			
				writeImage(img);		
			} finally {
				ImageUtilities.checkinImage(img);
			}		
		}	
	}

	abstract class ImageFile {
		/**
		 * Assigned by showDialog before write is called, and write depends on it.
		 */
		IOLocation location;
		ImageSaveLocationPane dialog;
	
		public ImageFile(ImageSaveLocationPane dialog) {
			this.dialog = dialog;
		}
	
		public IOLocation getLocation() {
			return location;
		}
	
		public void setLocation(IOLocation loc) {
			this.location = loc;
		}
	
		public abstract void write() throws IOException;

		/**
		 * Works on a copy of the Graphics, so the tile transform doesn't carry over to the next
		 * page. Only component 0 has its fill settings changed, and a setting is turned back on
		 * only if it was on before. A component that was cached is cached again after painting.
		 */
		protected void paintPage(Graphics2D g,Integer pageIndex,AffineTransform transform) {
			g = (Graphics2D)g.create();
			if(transform!=null) g.transform(transform);
	
			VisualComponent[] page = dialog.document.getPage(pageIndex);
			page = (VisualComponent[])DocumentNodeUtils.filterRootObjects(page);
			for(int index = 0; index < page.length; index++) {
				if(page[index]!=null) {
					boolean wasCached = page[index].isCached();
					boolean wasBackgroundFilled = false;
					boolean wasFilled = false;
					if(index==0 && page[0] instanceof HasOptionalFill && transparentCheckBox.isSelected()) {
						wasFilled = ((HasOptionalFill)page[0]).isFillActive();
						((HasOptionalFill)page[0]).setFillActive(false);
					}
					if(index==0 && page[0] instanceof BackgroundFillable && transparentCheckBox.isSelected()) {
						wasBackgroundFilled = ((BackgroundFillable)page[0]).isBackgroundFillActive();
						((BackgroundFillable)page[0]).setBackgroundFillActive(false);
					}						
					page[index].paint(g,false);
					if(wasFilled) ((HasOptionalFill)page[0]).setFillActive(true);	
					if(wasBackgroundFilled) ((BackgroundFillable)page[0]).setBackgroundFillActive(true);	
					if(wasCached) page[index].cache();
				}
			}		
			g.dispose();
		}
	
		protected BufferedImage getImage(int w, int h) {
			// JPG has no alpha, so it always gets a white fill. PNG gets ARGB and is filled white
			// unless transparency is ticked. Buffers come from the ImageUtilities pool and are
			// returned by write.
			String suffix = (String)dialog.getClientProperty("suffix");
			if(suffix.equalsIgnoreCase("jpg")) {
				BufferedImage bi = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_RGB,true);
				Graphics2D g = bi.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0,0,bi.getWidth(),bi.getHeight());
				g.dispose();
				return bi;
			} else {
				BufferedImage bi = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB,true);
				if(!dialog.transparentCheckBox.isSelected()) {
					Graphics2D g = bi.createGraphics();
					g.setColor(Color.white);
					g.fillRect(0,0,bi.getWidth(),bi.getHeight());
					g.dispose();
				}
				return bi;
			}
		}

		protected void writeImage(BufferedImage img) throws IOException {	
			// The suffix is "jpg" or "png", which is passed lower-cased as the ImageIO format
			// name.
			String suffix = (String)dialog.getClientProperty("suffix");
			OutputStream out = null;
			try {
				out = getLocation().createOutputStream();
				ImageIO.write(img,suffix.toLowerCase(),out);
			} finally {
				// If createOutputStream throws, out stays null. The failed close is swallowed, so
				// the original IOException still reaches the caller.
				try { out.close(); } catch(Exception e) {};
			}
		}
	}
	
}
