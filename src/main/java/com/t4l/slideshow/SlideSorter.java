package com.t4l.slideshow;

import com.obberex.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.HTMLSavePane;
import com.t4l.export.SitePublisher;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.editors.PxMainImageEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.NaturalFileComparator;
import com.t4l.net.URLResource;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ListAnimator;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualList;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is the panel that lets you sort slides, resize their thumbnails and run slide shows.
 */
public class SlideSorter extends ApplicationFrame.MainPanelComponent{
    //preference: whether slide reordering is animated
    public final static String ANIMATE_SLIDES_PREFERENCE = "SlideSorter.AnimateSlides";
    //preference for the thumbnail size chosen with the slider
    protected final static String THUMBNAIL_SIZE_PREFERENCE = "SlideSorter.CanvasThumbnailSize";
    //default thumbnail size
    protected final static int DEFAULT_THUMBNAIL_SIZE = 256;
    //smallest list item
    protected final static int MIN_THUMBNAIL_SIZE = 64;
    //largest list item
    protected final static int MAX_THUMBNAIL_SIZE = 512;
    /**
     * On Linux the list background is white. Elsewhere it uses the look and feel's panel colour.
     */
    private static final Color mainBackground = (OSTricks.usingLinux)?Color.WHITE:UIManager.getColor("Panel.background");
    private static final Color lowerBackground = ImageBlender.LIGHT_BLUE;
    
    //For receiving drops
    private DropTarget dropTarget;

    //keep track of anything currently selected
    private SelectionModel selectionModel = new SlideSelectionModel();

	public SelectionModel getSelectionModel(){
		return selectionModel;
	}
    
	//enclosing frame.
	protected MDIApplicationFrame host;
	
    /** Keeps track of how this is arranged */
    protected MutableDocumentManager documentManager;

	/** Main list of canvases. */
    VisualList list;
    
    /** Used to render each item in the list. */
    ResourceLabelListCellRenderer renderer;

    /**
     * Just pass along slide show changes, basically. If it's changing themes or output format,
     * the cached previews are refreshed off the event dispatch thread and the list is repainted.
     */
    PropertyChangeListener settingsListener 
    = new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent evt) {
            boolean needRepaint = false;
            
            //see if we need to repaint because of a theme change
            if ("CURRENT_THEME".equals(evt.getPropertyName())){
                needRepaint = true;
            }
            
            //if switching the output format
            if ("OUTPUT_FORMAT".equals(evt.getPropertyName())){
                needRepaint = true;
            }
            
            if ("HTML_INCLUDE_TITLE_PAGE".equals(evt.getPropertyName())){
                needRepaint = true;
            }
            
            //Fire off repaint of everything, if necessary.
            if (list != null && needRepaint){
                // A theme, output format or title page change alters every preview. Previews are
                // rebuilt off the event dispatch thread and then repainted.
                refreshCachedCanvases();
                list.repaint();
            }
        }
    };

    public static final URL defaultThemeURL = SlideSorter.class.getResource("resources/default_theme.wbx");
    public static final URL defaultBlackThemeURL = SlideSorter.class.getResource("resources/default_black_theme.wbx");
    
    /** When each canvas's resource object was put in the cache. */
    Map canvasResourceObjectTimes = new WeakHashMap();
    /** Cached resource objects, keyed by canvas. */
    Map canvasResourceObjectCache = new WeakHashMap();
    
    Object cacheLock = new Object();
    
    private SlideSet canvasList;
    
    /**
     * For drag animations.
     */
    private ListAnimator animator;
	
	/**
	 * Creates the slide sorter for the given frame.
	 * 
	 * @param host
	 */
	public SlideSorter(MDIApplicationFrame host){
		super(new BorderLayout());
		
		this.host = host;
        
        //for cut/paste on slides
        host.getSelectionModelDelegate().addSelectionModel(selectionModel);
        
        //start with the default theme
        try{
            // The default theme is set before the settings listener is added, so this first change
            // does not trigger a refresh. A theme that fails to load is only logged.
            SlideShowTheme defaultTheme = new SlideShowTheme(defaultThemeURL, false, false);
            slideShowSettings.setCurrentTheme(defaultTheme);
        }catch(Exception e){
        	ErrorManager.println(e);
        }
        
        //Let this object know whenever a setting was changed
        slideShowSettings.addPropertyChangeListener(settingsListener);
		
		// The host's document manager must be a MutableDocumentManager, or this cast fails.
		documentManager = (MutableDocumentManager)host.getDocumentManager();
		
        //build now
        buildListPanel();
        // This must follow buildListPanel. Setting the slider value calls SliderListener, which
        // uses list and renderer.
        buildSliderPanel();
	}
	
	/**
	 * Returns the drop target of this component.
	 */
	public DropTarget getDropTarget(){
		super.getDropTarget();
		return super.getDropTarget();
	}
	
	/**
	 * Build what kind of list we'll be using.
	 */
	private void buildListPanel() {
        canvasList = new SlideSet(documentManager);
		
		//create list, maybe with a separate selection model
		list = new SlideSorterVisualList(canvasList.getListModel(),getSelectionModel());
		list.setBackground(mainBackground);
        
        //set current list index when you click on an item on the left.
        list.addListSelectionListener(new ListSelectionListener(){

			public void valueChanged(ListSelectionEvent e) {
				// Ignores the -1 index of an empty selection and the intermediate events of an
				// adjusting selection.
				if(list.getSelectedIndex()>=0 && !list.getValueIsAdjusting()){
					documentManager.setSelectedDocumentEditor(list.getSelectedIndex());
				}
			}
        	
        });

		//We need a custom renderer that knows how to render canvases
		renderer = new ResourceLabelListCellRenderer(ResourceLabelListCellRenderer.ICON_MODE,list){

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
				 if(!(value instanceof VisualCanvas) && value!=null){
					 System.out.println("not vc:"+value.getClass()+" "+value.toString());
				 }
				 // A page gets PAGE_ALL_BUTTONS, or PAGE_FIRST if first and PAGE_LAST if last.
				 // The first slide only gets PAGE_FIRST for the web output format without a title page,
				 // since a title page takes the first position. A one-slide list matches both and
				 // gets PAGE_FIRST.
				 boolean isFirstPage = index == 0 && slideShowSettings.getOutputFormat()==VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT && !slideShowSettings.isHtmlIncludingTitlePage();
				 boolean isLastPage = index == list.getModel().getSize()-1 && slideShowSettings.getOutputFormat()==VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT;
				 Integer pageType = new Integer(SlideShowTheme.PAGE_ALL_BUTTONS);
				 if(isFirstPage) {
					 pageType = new Integer(SlideShowTheme.PAGE_FIRST);
				 } else if (isLastPage){
					 pageType = new Integer(SlideShowTheme.PAGE_LAST);
				 }

				 return super.getListCellRendererComponent(list, getResourceObjectFor((VisualCanvas)value,pageType), index, isSelected, hasFocus);
			}

			public ResourceLabel getSelectedResourceLabel() {
				if(SlideSorter.this.list==null) return null;
				Object[] ob = SlideSorter.this.list.getSelectedValues();
				if(ob.length!=1) return null;
				// Only a single selection has a label. A null page type keeps the entry's current
				// type.
				ResourceObject obj = getResourceObjectFor((VisualCanvas)ob[0],null);
				return obj.getResourceLabel();
			}
			
			
			  /**
			   * Paints the play button the way library file labels do.
			   */
			  protected void paintPlaybutton(Graphics g2, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView) {
				  LibraryFileLabel.paintPlaybutton(g2, label, isSelected, bounds, listView);
			  }

			  /**
			   * Unwraps labels and resource objects to their canvas and checks that it is the same
			   * object as the one in the list model.
			   */
			  protected boolean matchesForCallback(Object fromListModel, Object fromLabelCallback){
				  if(fromLabelCallback instanceof ResourceLabel){
					  fromLabelCallback = ((ResourceLabel)fromLabelCallback).getObject();
				  }
				  if(fromLabelCallback instanceof CanvasResourceObject){
					  fromLabelCallback = ((CanvasResourceObject)fromLabelCallback).getCanvas();
				  }

				  // Matches by identity, after unwrapping a label or resource object to its
				  // canvas.
				  return fromListModel == fromLabelCallback;
			  }

		};
		renderer.setShowAddHotspot(false);
		renderer.setGrowImageToFit(true);
		// This starting size is replaced once the slider applies the stored thumbnail size.
		renderer.setRenderingSize(new Dimension(128, 96));
		renderer.setMode(ResourceLabelListCellRenderer.ICON_MODE);
		renderer.setRenderingHints(ImageUtilities.qualityHints);
		list.setCellRenderer(renderer);
		
		renderer.setList(list);
		
		// A visible row count of -1 with HORIZONTAL_WRAP lets each row hold as many thumbnails as
		// the width allows.
		list.setVisibleRowCount(-1);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setBorder(BorderFactory.createEmptyBorder(10,20,10,20));

		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setAlignmentX(.5f);
		
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(scrollPane,BorderLayout.CENTER);
        listPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
		
		attachListAnimator();
		
		//allow drops from OTHER files
		ExternalDropListener dtListener = new ExternalDropListener();
		// The drop target is the list itself, so drags over it drive the animator's insertion
		// point.
		dropTarget = new DropTarget(list, DnDConstants.ACTION_COPY_OR_MOVE, dtListener, true);

		add(listPanel,BorderLayout.CENTER);
	}
	
	/**
	 * Use a ListAnimator so things look pretty.
	 */
	private void attachListAnimator() {
		animator = new ListAnimator(list){
			protected void move(int[] fromIndices,int toIndex){
				documentManager.reorder(fromIndices,toIndex);
			}

			/*
			 * Opens (or creates new) pictures from each dropped element,
			 * then moves each new picture to the drop index.
			 */
			protected void drop(Transferable t, final int index) {
				Object data = ClipboardManager.decodeTransferable(t,new String[] { "image files","image"});
				Object[] dataElements = new Object[]{data};
				
				if(data instanceof List){
					dataElements = ((List)data).toArray();
				}
				
				for(int i = 0; i<dataElements.length; i++){
					if(dataElements[i] instanceof File){
						host.openDocument(((File)dataElements[i]));
					}else{
						((PixieFrame)host).drop(dataElements[i]);
					}
					//schedule this as a runnable so that it happens after the above pictures are finished parsing.
					MiscAWT.runInEventDispatchThread(false, new Runnable(){
						public void run(){
							move(new int[] { list.getModel().getSize() - 1 },index);
						}
					});
				}
			}

			// The placeholder stands for dragged items. It is the first slide, or a blank 0 by 0
			// canvas when the list is empty.
			protected Object getPlaceholder() {
				if(list.getModel().getSize()>0){
					return list.getModel().getElementAt(0);
				}else{
					return new VisualCanvas(Color.WHITE, 0,0);
				}
			}

			// Animation needs the frame to be focused, and the preference, which defaults to on.
			protected boolean shouldAnimate() {
				if(!host.isFocused()) return false;
				
				boolean shouldAnimate = PreferenceManager.roaming.getBoolean(ANIMATE_SLIDES_PREFERENCE,true);
				return shouldAnimate;
			}
			
		};
		animator.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(
					PropertyChangeEvent evt) {

				if (evt.getPropertyName().equals("animating")) {
					boolean animating = ((Boolean) evt.getNewValue())
							.booleanValue();

					// Preview hints stay on while the mouse is still down, because the drag is not
					// finished.
					boolean dragging = list.isMouseDown();
					if (animating) {
						renderer
								.setRenderingHints(ImageUtilities.previewHints);
					} else if (!dragging) { // turn off only if we're not
											// dragging
						renderer
								.setRenderingHints(ImageUtilities.qualityHints);
						list.repaint(); // repaint to get a smooth
										// image now that it's at its final
										// location.
					}

				}
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
            	boolean s = list.isSuspendingModelChangesUntilMouseReleased();
            	boolean m = list.isMouseDown();
            	
            	// Cheaper preview hints are used while the selection is adjusting or a drag is in
            	// progress.
            	if(e.getValueIsAdjusting() || s || m){
            		renderer.setRenderingHints(ImageUtilities.previewHints);
            	}else{
            		renderer.setRenderingHints(ImageUtilities.qualityHints);
            	}
            }
        });
		
		//now attach a listener to determine drags
		ListAnimator.Listener listener = new ListAnimator.Listener(animator);
		list.addMouseListener(listener);
		list.addMouseMotionListener(listener);
	}
	
	/**
	 * Builds the lower panel with the thumbnail size slider and the open image/folder buttons.
	 */
	private void buildSliderPanel() {
		JPanel sliderPanel = new JPanel(new GridLayout(1,1));
		add(sliderPanel,BorderLayout.SOUTH);
		sliderPanel.setOpaque(true);
		sliderPanel.setBackground(lowerBackground);
		
        JPanel innerPanel = new JPanel(new GridBagLayout());
        innerPanel.setBackground(lowerBackground);
        sliderPanel.add(innerPanel);
        
        //Keep track of how big the user wants the thumbnails
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.EAST;
        JSlider iconSizeSlider = new LocalizedSlider(MIN_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE);
        ((LocalizedSlider)iconSizeSlider).setToolTipText("SlideSorter.IconSizeSliderTip");
        innerPanel.add(iconSizeSlider,gbc);
        // The listener is added before the stored size is applied, so that value goes through the
        // listener and sizes the renderer and the cells.
        iconSizeSlider.addChangeListener(new SliderListener(iconSizeSlider));
        iconSizeSlider.setValue(PreferenceManager.roaming.getInt(THUMBNAIL_SIZE_PREFERENCE,DEFAULT_THUMBNAIL_SIZE));
        iconSizeSlider.setOpaque(false);
        iconSizeSlider.setBackground(lowerBackground);
        
        //also have "add picture" and "add folder" buttons here
        LocalizedToolbarButton imageButton = new LocalizedToolbarButton(Tech4Learning.getIcon("themes/resources/buttonPageFile.png"),"SlideSorter.OpenImageTip", Strings.getDefaultStrings(), "SlideSorter.OpenImage");
        imageButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				File file = MiscFileDialog.openFileDialog(null, (PixieFrame)host, Tech4Learning.getGraphicImageFileFilter(),Strings.Get("Tech4Learning.SupportedFiles"));
				if(file!=null){
					((PixieFrame)host).open(file);
				}
			}
        });
        gbc.weightx = 0;
        innerPanel.add(imageButton,gbc);
        LocalizedToolbarButton folderButton = new LocalizedToolbarButton(Tech4Learning.getIcon("themes/resources/buttonPageFolder.png"),"SlideSorter.OpenFolderTip", Strings.getDefaultStrings(), "SlideSorter.OpenFolder");
        folderButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				final File chosenFolder = MiscFileDialog.openFolderDialog(null, host, Strings.Get("SlideSorter.OpenFolderDialog"));
				if(chosenFolder!=null){
					MiscAWT.runOffEventDispatchThread(false, new Runnable(){
						public void run(){
							//give feedback
							FeedbackMonitor fm = host.showFeedbackMonitor("Loading files...","Loading files");
							
							File[] children = chosenFolder.listFiles(new FilenameFilter(){
								public boolean accept(File dir, String name) {
									File f = new File(dir,name);
									// Only existing plain files that pass the image filter are
									// loaded.
									if(!f.exists() || f.isDirectory()) return false;
									return Tech4Learning.getGraphicImageFileFilter().accept(dir,name);
								}
								
							});
							// Files are opened in natural name order.
							Arrays.sort(children, new NaturalFileComparator(true));
							
							((PixieFrame)host).open(children);
							
							fm.cancel();
						}
					});
				}
			}
        });
        innerPanel.add(folderButton,gbc);
	}
	
	/**
	 * This will run the slide show the instant it's called.
	 */
	public void doSlideShow(){
		if(list==null) throw new RuntimeException("Cannot run slide show in slide sorter");
		
		// Screen output runs on screen, file output exports a movie and web output publishes. Any other
		// value does nothing.
		if(getSlideShowSettings().getOutputFormat()==VisualCanvasSlideShowSettings.SCREEN_OUTPUT_FORMAT){
			doScreenSlideShow();
		}else if(getSlideShowSettings().getOutputFormat()==VisualCanvasSlideShowSettings.FILE_OUTPUT_FORMAT){
			doMovieSlideShow();
		}else if(getSlideShowSettings().getOutputFormat()==VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT){
			// Invoke publish dialog
			doWebSlideShow();
		}
		
	}

	/**
	 * Exports the slide show as a movie, using the simple export dialog if QTJava is working.
	 */
	protected void doMovieSlideShow() {
		try{
			Slide[] thumbs = getSlideList(false, false,null,null);
			// Movies are always rendered at 800 by 600.
			SlideShowAnimation animation = new SlideShowAnimation(new Dimension(800,600), thumbs,getSlideShowSettings(),null,false);
			
			if(QTMiddleMan.isQTJavaWorking()){
				SimpleAnimationExportDialog d = new SimpleAnimationExportDialog(host,animation);
				d.show();
			}else{
				AnimationExportDialog d = new AnimationExportDialog(host,animation);
				d.show();
			}
			
		}catch(Exception e){
			ErrorManager.println(e);
		}
	}
	
    /**
	 * Gets the canvases for a web slide show ready: groups them and clears each one's publish name.
	 * 
	 * @param canvases
	 */
    protected void prepareCanvasesForWebSlideShow(VisualCanvas[] canvases){
    	//assemble a canvas group for the output
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		group.addAll(0, Arrays.asList(canvases));
		
		for(int i = 0; i<canvases.length; i++){
			canvases[i].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
		}

    }
    
    /**
     * Lets the user choose a file and saves the canvases' group there for WebBlender.
     * 
     * @param canvases
     */
    protected void saveForWebBlender(VisualCanvas[] canvases){
    	// Nothing is saved for an empty array or for canvases that belong to no group.
    	if(canvases.length==0) return;
    	final VisualCanvasGroup group = canvases[0].getCanvasGroup();
    	if(group==null) return;
    	
    	//make sure to have a theme set chosen
    	group.setValue("theme",new URLResource(getSlideShowSettings().getCurrentTheme().getURL()));
    	
		try{
			final File[] destination = new File[1];
			// The one-element array carries the chosen file out of the Runnable. It is read on the
			// very next statement, so this relies on the call waiting until the dialog closes.
			MiscAWT.runInEventDispatchThread(true,new Runnable(){
				public void run(){
					destination[0] = MiscFileDialog.saveFileDialog(null, host,Strings.Get("SlideShow.HTMLExport.ToWebBlender.DialogTitle"),Strings.Get("SlideShow.HTMLExport.ToWebBlender.DefaultName"), Tech4Learning.SHARE_3_FILE);
				}
			});
			// Cancelling the dialog leaves through the outer catch without writing anything.
			if(destination[0]==null) throw new UserCancelledException();
			
			MiscAWT.runOffEventDispatchThread(false, new Runnable(){
				public void run(){
					FeedbackMonitor feedbackMonitor = host.showFeedbackMonitor(Strings.Get("SlideShow.HTMLExport.ToWebBlender.ProgressText"),Strings.Get("SlideShow.HTMLExport.ToWebBlender.ProgressTitle"));
					feedbackMonitor.setIndeterminate(true);
					
					try{
						XMLZipWriter writer = new XMLZipWriter(destination[0],new XMLDocumentWrapper(group,destination[0].getName(),destination[0].getPath()));
						writer.setFeedbackMonitor(feedbackMonitor);
						writer.run();
						
						// A cancelled write skips finishing the monitor and the completion dialog.
						if(feedbackMonitor.isCancelled()) return;
						
						feedbackMonitor.finish();

						//prepare to show dialog
						String line1 = Strings.Get("SlideShow.HTMLExport.ToWebBlender.FinishedMessage");
						int launchOption = MessageDialog.showDialog(host,Strings.Get("publishedFinishedDialogTitle"),MessageDialog.INFORMATION_ICON,line1,null,
								new String[]{Strings.Get("SlideShow.HTMLExport.ToWebBlender.OpenWB"),Strings.Get("SlideShow.HTMLExport.ToWebBlender.OK")},
								null,null,null,true);
						// Option 0 is the first button, the one that opens the saved file.
						if(launchOption == 0){
							OSTricks.openFile(destination[0]);
						}
									
					}catch(Exception e){
						ErrorManager.println(e);
					}
				}
			});
		}catch(Exception e){
			ErrorManager.println(e);
		}

	}
	
	/** 
	 * Prepares the themed slides off the event dispatch thread, then either saves them
	 * for WebBlender or publishes them as HTML.
	 */
	protected void doWebSlideShow(){
		try{
			MiscAWT.runOffEventDispatchThread(false, new Runnable(){
				public void run(){
					FeedbackMonitor monitor = host.showFeedbackMonitor(Strings.Get("SlideShow.HTMLExport.PreparingTitle"), Strings.Get("SlideShow.HTMLExport.Preparing"));
					monitor.setIndeterminate(true);
					
					String replacementText = null;
					if(getSlideShowSettings().isHtmlIncludingRunningText()){
						replacementText = getSlideShowSettings().getHtmlRunningText();
					}
					//fake slides with title if included
					String titleText = null;
					if(getSlideShowSettings().isHtmlIncludingTitlePage()){
						titleText = getSlideShowSettings().getHtmlTitlePageText();
					}
	
					//Get the slides
					Slide[] slides = null;
					try{
						slides = getSlideList(true,true,titleText,replacementText);
					}catch(Exception e){
						ErrorManager.println(e);
					}
					// Stops if the slides could not be built or the user cancelled.
					if(slides==null) monitor.finish();
					if(slides==null || monitor.isCancelled()) return;
					monitor.setIndeterminate(false);
					monitor.setMaximum(slides.length);
					
					VisualCanvas[] canvases = new VisualCanvas[slides.length];
					for(int i = 0; i<slides.length; i++){
						if(monitor.isCancelled()) return;
						monitor.setProgress(i);
						monitor.setNote(Strings.Get("SlideShow.HTMLExport.PreparingSlide")+" "+slides[i].getName());
						
						// A LazyThemeSlide supplies its canvas, and both the slide and the canvas
						// are cached before export.
						if(slides[i] instanceof VisualCanvas){
							canvases[i] = (VisualCanvas)slides[i];
						} else if(slides[i] instanceof LazyThemeSlide){
							LazyThemeSlide slide = (LazyThemeSlide)slides[i];
							canvases[i] = slide.getCanvas();
							slide.cache();
						}
						
						canvases[i].cache();
					}
					monitor.setNote(Strings.Get("SlideShow.HTMLExport.Preparing"));
					monitor.setIndeterminate(true);
					
					//prepare HTML canvases
					prepareCanvasesForWebSlideShow(canvases);
					if(monitor.isCancelled()) return;
					
					monitor.finish();
					
					//save for WebBlender or publish as HTML
					if(getSlideShowSettings().getHtmlExportDestination()==VisualCanvasSlideShowSettings.WEBBLENDER_HTML_EXPORT_DESTINATION){
						saveForWebBlender(canvases);
					}else{
						publish(canvases, Strings.getDefaultStrings().get("SlideShowFileName"));
					}
				}
			});
		}catch(Exception e){
			ErrorManager.println(e);
		}
	}
	
    
    private void publish(VisualCanvas[] canvases,String filename){
    	// publish is called from a background thread, so the save dialog is shown on the event
    	// dispatch thread.
    	MiscAWT.runInEventDispatchThread(false, new Runnable(){
		public void run(){
				//Create the save panel
		    VisualDocumentEditor docEditor = host.getDocumentEditor();
				HTMLSavePane savePane = new HTMLSavePane(docEditor, "", "pixie.html");
				
		    String title = Strings.getDefaultStrings().get("SaveAsDialogTitle","HTML");
				IOLocation loc = savePane.showDialog(host, title);
				if(loc==null) return; //cancelled
				
				//Create publisher
				SitePublisher publisher = new SitePublisher(host);
				
				//Publish!
				if (loc.getName().toLowerCase().endsWith(".zip")){
					publisher.publishZIP(null, null, canvases, loc);
				}else{
					publisher.publishFile(null, null, canvases, loc);
				}
		}
	});
	    
    }
    
	
	/**
	 * Runs the slide show on screen, logging any step that takes longer than a second.
	 */
	protected void doScreenSlideShow(){
		try{
			long time = System.currentTimeMillis();
			Slide[] canvases = getSlideList(false, false,null,null);
			time = System.currentTimeMillis()-time;
			// Each step is only logged when it takes more than a second.
			if(time>1000){
				System.err.println("getThemedCanvasList() took "+time+" ms");
			}
			
			time = System.currentTimeMillis();
			SlideShow slideshow = new SlideShow(host,canvases,slideShowSettings);
			time = System.currentTimeMillis()-time;
			if(time>1000){
				System.err.println("Constructing VisualCanvasSlideShow() took "+time+" ms");
			}
			slideshow.start();
		}catch(Exception e){
			ErrorManager.println(e);
			// The failure is logged and then rethrown with a localized message for the caller.
			throw new RuntimeException(Strings.Get("VisualCanvasSlideShow.UnableToStart1")+e.getLocalizedMessage()+Strings.Get("VisualCanvasSlideShow.UnableToStart2"));
		}
	}
	
	public Slide[] getSlideList(boolean themeRequired, boolean includeButtons) throws Exception{
		return getSlideList(themeRequired, includeButtons, null,null);
	}
	
	public Slide[] getPrintableSlideList() throws Exception{
		SlideShowTheme currentTheme = getSlideShowSettings().getCurrentTheme();
		// A printable theme gives themed slides. Otherwise the bare canvases are printed.
		if(currentTheme!=null && currentTheme.isPrintable()){
			return getSlideList(false, false,null,null);
		}else{
			return getCanvasList();
		}
	}
	
	/*
	 * For export/slide show, returns what the document currently looks like based
	 * on slide settings and themes etc.
	 */
	private Slide[] getSlideList(boolean themeRequired, boolean includeButtons, String titleText, String replacementText) throws Exception{
		
		// Without a theme, a themed export fails, and everything else gets the bare canvases.
		if(getSlideShowSettings().getCurrentTheme()==null){
			if(themeRequired)
				throw new RuntimeException("Must have theme enabled for themed canvas group export");
			else
				//Only return canvases
				return getCanvasList();
		}
		
		//we have a theme set
		SlideShowTheme theme = getSlideShowSettings().getCurrentTheme();
		VisualCanvas[] canvases = getCanvasList();
		
		LazyThemeSlide[] slides;
		int offset = 0;
		// A title slide takes index 0 and shifts every canvas up by one.
		if(titleText!=null){
			slides = new LazyThemeSlide[canvases.length + 1];
			offset = 1;
			slides[0] = new LazyThemeSlide(theme,includeButtons,titleText);
		}else{
			slides = new LazyThemeSlide[canvases.length];
		}
		
		for(int i = 0; i<canvases.length; i++){
			int pageType = includeButtons?SlideShowTheme.PAGE_ALL_BUTTONS:SlideShowTheme.PAGE_NO_BUTTONS;
			// With a title slide, offset is 1, so no canvas becomes PAGE_FIRST. For example, three
			// canvases give a title slide followed by PAGE_ALL_BUTTONS twice and PAGE_LAST. Without a
			// title, one canvas is PAGE_FIRST, because first is checked before last.
			if(includeButtons && i+offset==0){
				pageType = SlideShowTheme.PAGE_FIRST;
			}else if(includeButtons && i+1==canvases.length){
				pageType = SlideShowTheme.PAGE_LAST;
			}
			slides[i+offset] = new LazyThemeSlide(theme,canvases[i],pageType,replacementText);
		}

		return slides;
	}
	
	private VisualCanvas[] getCanvasList(){
		VisualCanvas[] canvases = new VisualCanvas[list.getModel().getSize()];
		
		for(int i = 0; i<list.getModel().getSize(); i++){
			Object o = list.getModel().getElementAt(i);
			canvases[i] = (VisualCanvas)o;
		}

		return canvases;
	}
	
	public int getCanvasCount(){
		return list.getModel().getSize();
	}
    
    /** The settings used for slide shows and exports from this sorter. */
	VisualCanvasSlideShowSettings slideShowSettings = new VisualCanvasSlideShowSettings();
	public VisualCanvasSlideShowSettings getSlideShowSettings(){
		return slideShowSettings;
	}
    
    /**
     * Selects the given canvas in the host and switches it to the default mode.
     * 
     * @param canvas list item selected
     */
    protected void switchViewToCanvas(Object canvas){
		if(canvas instanceof VisualCanvas){
        	host.setSelectedCanvas(((VisualCanvas)canvas));
        	((PixieFrame)host).setMode("DEFAULT_APPLICATION_FRAME_MODE");
		}
    }
    
    public void updateMode(String oldMode, String newMode){
    	super.updateMode(oldMode, newMode);
    	// Drag animation is only enabled in slide mode. Stale cache entries are removed on every
    	// mode change.
    	animator.setEnabled("MDI_APPLICATION_FRAME_SLIDE_MODE".equals(newMode));
    	updateCachedCanvases();
    }
    
    public void setSelectedIndex(int i){
    	list.setSelectedIndex(i);
    	list.ensureIndexIsVisible(i);
    }
    
    /**
     * Just clear from cache. The cache is a WeakHashMap, anyway.
     */
    protected void clearCachedCanvas(VisualCanvas c){
    	synchronized(cacheLock){
			if(canvasResourceObjectCache.containsKey(c)){
				SlideSorterCanvasResourceObject ro = (SlideSorterCanvasResourceObject)canvasResourceObjectCache.get(c);
				// The preview is checked in before the entry is dropped, so its image goes back to
				// ImageUtilities instead of waiting for finalize.
				if(ro.hasPreview()){
					ro.checkinPreview();
				}
			}
	    	canvasResourceObjectCache.remove(c);
	    	canvasResourceObjectTimes.remove(c);
	    	
	    	list.repaint();
		}
    }
    
    /**
     * Removes cache entries whose canvases were modified after they were cached.
     */
    protected void updateCachedCanvases(){
    	synchronized(cacheLock){
	    	Iterator cacheIter = canvasResourceObjectCache.entrySet().iterator();
	    	// Stale keys are collected first and removed afterwards, so the map is not changed
	    	// while its entry set is being iterated. clearCachedCanvas takes cacheLock again,
	    	// which is allowed because Java monitors are reentrant.
	    	ArrayList toRemove = new ArrayList();
	    	while(cacheIter.hasNext()){
	    		Map.Entry entry = (Map.Entry)cacheIter.next();
	    		VisualCanvas c = (VisualCanvas)entry.getKey();
	    		if(!isCachedResourceObjectValid(c)){
	    			toRemove.add(c);
	    		}
	    	}
	    	
	    	Iterator removeIter = toRemove.iterator();
	    	while(removeIter.hasNext()){
	    		VisualCanvas remove = (VisualCanvas)removeIter.next();
	    		clearCachedCanvas(remove);
	    	}
    	}
    }
    
    protected boolean isCachedResourceObjectValid(VisualCanvas c){
    	Long lastUpdate = (Long)canvasResourceObjectTimes.get(c);
    	
    	// A canvas with no recorded time, or a null canvas, is never valid. One modified after it
    	// was cached is stale.
    	if(lastUpdate==null || c==null){
    		return false;
    	}else if(lastUpdate < c.getLastModifiedTime()){
    		System.out.println("invalid "+c+": lastUpdate is "+(lastUpdate.longValue())+" but mod "+c.getLastModifiedTime());
    		return false;
    	}else{
    		return true;
    	}
    }
    
    protected void refreshCachedCanvases(){
    	MiscAWT.runOffEventDispatchThread(false, new Runnable(){
    		public void run(){
		    	List canvases;
		    	synchronized(cacheLock){
		    		//This prevents concurrency problems should new canvases be added.
		    		canvases = new ArrayList(canvasResourceObjectCache.values());
		    	}
		    	
		    	Iterator cacheIter = canvases.iterator();
		    	while(cacheIter.hasNext()){
		    		SlideSorterCanvasResourceObject canvas = (SlideSorterCanvasResourceObject)cacheIter.next();
		    		if(Debugger.isDebugging()) System.out.println("refresh "+canvas.getName());
		    		canvas.getPreview();
		    	}
		    	list.repaint();
    		}
		});
    }
    
    /**
     * Releases all cached previews and empties the cache.
     */
    protected void clearCachedCanvases(){
    	synchronized(cacheLock){
	    	Set keys = canvasResourceObjectCache.keySet();
	    	Iterator i = keys.iterator();
	    	while(i.hasNext()){
	    		Object key = i.next();
	    		SlideSorterCanvasResourceObject ro = (SlideSorterCanvasResourceObject)canvasResourceObjectCache.get(key);
	    		if(ro.hasPreview()){
	    			ro.checkinPreview();
	    		}
	    	}
	    	canvasResourceObjectCache.clear();
	    	canvasResourceObjectTimes.clear();
    	}
    }
    
    /**
     * Every time a list entry is displayed, this function is used to determine if it's in the
     * cache, or else it is created and added to the cache.
     */
    protected ResourceObject getResourceObjectFor(VisualCanvas c, Integer pageType){
    	//no canvas, no resource object
    	if(c==null) return null;
    	
    	SlideSorterCanvasResourceObject cro;
    	synchronized(cacheLock){
	    	// A missing or stale entry is replaced by a new resource object, and its timestamp is
	    	// reset to now.
	    	if(!canvasResourceObjectCache.containsKey(c) || !isCachedResourceObjectValid(c)){
	    		if(Debugger.isDebugging()) System.out.println(c+" not found in cache: adding");
	    		ResourceObject resourceObject = new SlideSorterCanvasResourceObject(c);
	    		canvasResourceObjectCache.put(c,resourceObject);
	    		canvasResourceObjectTimes.put(c,new Long(System.currentTimeMillis()));
	    	}
	    	cro = (SlideSorterCanvasResourceObject)canvasResourceObjectCache.get(c);
			// A null page type leaves the entry's current type as it is. The selected-label lookup
			// and the thumbnail updater rely on this.
			if(pageType!=null){
				cro.setPageType(pageType.intValue());
			}
    	}

    	return cro;
    }
    
    /**
     * Try to close each selected picture, then clear the selection
     */
    public void doCloseSelectedPictures() {
        int[] selection = list.getSelectedIndices();
        
        for(int i = selection.length-1; i>=0; i--){
        	WindowManager.tryToClose(host.getDocumentManager().getDocumentEditor(selection[i]),true);
        }
        
        list.clearSelection();
	}
    
    /**
     * Clear selection
     */
    public void doUnselect() {
    	list.setSelection(null);
    }

    /**
     * Select everything
     */
    public void doSelectAll() {
    	list.setSelectionInterval(0,list.getModel().getSize()-1);
    }

	public void doDuplicate() {

		int[] selection = list.getSelectedIndices();
		int maxIndex = -1;
		for(int i = 0; i<selection.length; i++){
			if(selection[i]>maxIndex) maxIndex = selection[i];
		}
		
	    for(int i = 0; i<selection.length; i++){
	    	// Duplicates are inserted one after another just past the highest selected index, and
	    	// the loop stops at the first one that is not added. For example, a selection of 1 and
	    	// 4 inserts at 5 and 6, then selects 5 to 6. Both ends of the selection are clamped to
	    	// the last index.
	    	boolean added = ((PixieFrame)host).addDuplicateCanvas(canvasList.getCanvasAt(selection[i]),maxIndex+1+i);
	    	if(!added) break;
	    }
	    
	    int lastIndex = list.getModel().getSize()-1;
	    int begin = Math.min(maxIndex+1,lastIndex);
	    int end = Math.min(maxIndex+selection.length,lastIndex);
	    list.setSelectionInterval(begin,end);
	    list.ensureIndexIsVisible(begin);
        
	}

	public void doRotateClockwise() {
		// 3 and 2 are the transform codes passed to PxMainImageEditor.transformCanvas for these
		// two rotations.
		doTransform(3);
	}
	
	public void doRotateCounterclockwise() {
		doTransform(2);
	}
	
	private void doTransform(int type){
		int[] selection = list.getSelectedIndices();
	    for(int i = 0; i< selection.length; i++){
	    	VisualCanvas c = canvasList.getCanvasAt(selection[i]);
	    	// Each editor is selected for the transform and deselected afterwards. Its cached
	    	// preview is then dropped so the sorter draws the new orientation.
	    	host.getDocumentManager().setSelectedDocumentEditor(selection[i]);
	    	PxMainImageEditor.transformCanvas(type, c, host, host.getDocumentManager().getDocumentEditor(selection[i]),true,new DocumentNode[0]);
	    	host.getDocumentManager().setSelectedDocumentEditor(null);
	    	clearCachedCanvas(c);
	    }
	}

    
    /* This is how to store stuff in the cache.
     */
    class SlideSorterCanvasResourceObject extends CanvasResourceObject{
    	/** weak reference to the canvas this object previews */
    	final Reference canvasRef;
    	/** the cached preview image */
    	BufferedImage cachedPreview;

		File cachedPreviewFile;
		/**
		 * -1 means no preview has been stored yet.
		 */
		long cachedTime = -1;
    	SlideShowTheme currentTheme;
    	
    	/*
    	 * What kind of page this is. pageTypeOfPreview records which page type
    	 * the cached preview was made with.
    	 */
    	int pageType = SlideShowTheme.PAGE_ALL_BUTTONS;
    	
    	public SlideSorterCanvasResourceObject(VisualCanvas c){
    		//the canvas is kept through a weak reference instead
    		super(null);
    		this.canvasRef = new WeakReference(c);
    	}
    	
    	public String toString(){
    		return "SlideSorterCanvasResourceObject: "+canvasRef.get();
    	}
    	
    	public VisualCanvas getCanvas(){
    		return (VisualCanvas)canvasRef.get();
    	}
    	
    	int pageTypeOfPreview = SlideShowTheme.PAGE_ALL_BUTTONS;
    	protected synchronized void setPageType(int newType){
    		if(newType!=pageType){
    			pageType = newType;
    		}
    	}
    	/**
    	 * The pooled image is returned once the entry itself is collected, for example after its
    	 * canvas key is dropped from the WeakHashMap.
    	 */
    	protected void finalize(){
    		checkinPreview();
    	}
		
		public boolean updatePreview() {
			if(isPreviewUpToDate()) return false;
			
			//clear the old preview when storing the new one
			BufferedImage preview = createPreview();
			// The preview is built outside the lock. Only the swap is locked, and the old image is
			// checked in before the new one replaces it.
			synchronized(this){
				checkinPreview();
				cachedPreview = preview;
				cachedTime = System.currentTimeMillis();
			}
			return true;
		}

		public synchronized void checkinPreview() {
			if(cachedPreview!=null){
				ImageUtilities.checkinImage(cachedPreview);
			}
			cachedPreview = null;
		}

		/**
		 * Returns the cached preview, updating it first if it is out of date.
		 */
		protected BufferedImage getPreview() {
			if(!isPreviewAcceptablyUpToDate()){
				updatePreview();
			}
			return cachedPreview;
		}

		protected BufferedImage createPreview(){
			if(getSlideShowSettings().getCurrentTheme()!=null){
	    		try{
	    			// The page type is recorded with the preview so isPreviewUpToDate can tell
	    			// when the slide's position has changed since.
	    			pageTypeOfPreview = this.getPageTypeForPreview(); //this time, needs to relate to the pagetype
	    			currentTheme = getSlideShowSettings().getCurrentTheme();
	    			//create preview itself
	    			return getSlideShowSettings().getCurrentTheme().getImageWithTheme(getCanvas(),pageTypeOfPreview);
	    		}catch(Exception e){
	    			ErrorManager.println(e);
	    			return null;
	    		}
	    	}else{
	    		currentTheme = null;
	    		// Without a theme, a plain thumbnail is made at the list's fixed cell size, which
	    		// the size slider sets.
	    		return getThumbnail(new Dimension(list.getFixedCellWidth(),list.getFixedCellHeight()), true);
	    	}
		}
		
		private synchronized int getPageTypeForPreview(){
			// Navigation buttons only appear for the web output format. Every other format renders with
			// PAGE_NO_BUTTONS, whatever position the slide has.
			boolean useButtons = SlideSorter.this.getSlideShowSettings().getOutputFormat() == VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT;
    		int pageTypeToUse = pageType;
    		if(!useButtons){
    			pageTypeToUse = SlideShowTheme.PAGE_NO_BUTTONS;
    		}
    		return pageTypeToUse;
		}
		
		/**
		 * While the animator is running, a page type change does not make the preview stale.
		 * Reordering moves slides into and out of the first and last positions, and this keeps
		 * previews from being rebuilt mid-animation.
		 */
		public synchronized boolean isPreviewUpToDate() {
			if(!isPreviewAcceptablyUpToDate()) return false;
			else if(animator.isAnimating()) return true;
			else if(getPageTypeForPreview()!=pageTypeOfPreview) return false;
			else return true;
		}
		
		/**
		 * Except in cases where something like page type matters, we can assume this is up-to-date
		 * if the canvas thumbnail and theme match.
		 */
		protected synchronized boolean isPreviewAcceptablyUpToDate(){
			// The preview is stale if there is none, if the canvas has no thumbnail, if its
			// thumbnail was made after the preview, or if the current theme is a different object
			// from the one the preview was made with.
			if(cachedPreview==null || !getCanvas().hasThumbnail() || getCanvas().getLastThumbnailMade(VisualCanvas.DEFAULT_TICK)>cachedTime || getSlideShowSettings().getCurrentTheme()!=currentTheme){
				return false;
			}else{
				return true;
			}
				
		}

		public synchronized boolean hasPreview(){
			return cachedPreview!=null;
		}
		
    }
    
    /**
     * Selection model for the slides.
     */
    static class SlideSelectionModel extends SimpleSelectionModel{
    	
    }
    
    /*
     * The slides shown in the list, taken from the document manager. Whenever the documents
     * change, the thumbnails are updated.
     */
    public class SlideSet{
    	DocumentManager openDocuments;
    	
    	//this is what we will return whenever called.
    	ListModel model = new ListModel();

    	/**
    	 * Listens to the document manager to update thumbnails and forward list events
    	 * @param openDocuments
    	 */
    	public SlideSet(MutableDocumentManager openDocuments){
    		this.openDocuments = openDocuments;
    		openDocuments.addChangeListener(updateThumbnailsListener);
    		updateThumbnails();
    		
	    	openDocuments.addListDataListener(new ListDataListener(){

				public void contentsChanged(ListDataEvent e) {
					// Document manager events are re-fired with this model as the source, so the
					// JList sees them coming from its own model.
					model.fireContentsChanged(model, e.getIndex0(),e.getIndex1());
				}

				public void intervalAdded(ListDataEvent e) {
					model.fireIntervalAdded(model,e.getIndex0(),e.getIndex1());
				}

				public void intervalRemoved(ListDataEvent e) {
					model.fireIntervalRemoved(model,e.getIndex0(),e.getIndex1());
				}
	    	});
	    
    	}
		
    	/** 
    	 * Returns the canvas of the document at the given index.
    	 */
    	public VisualCanvas getCanvasAt(int index){
    		if(openDocuments==null) return null;
    		FileDocumentEditor editor = (FileDocumentEditor)openDocuments.getDocumentEditor(index);
    		return editor.getVisualCanvasPanel().getCanvas();
    	}
    	
    	public class ListModel extends AbstractListModel{
			public Object getElementAt(int index){
				// -1, the index used for no selection, yields null.
				if(index==-1) return null;
				return getCanvasAt(index);
			}
			protected void fireContentsChanged(Object source, int index0, int index1){
				super.fireContentsChanged(source, index0, index1);
			}
			protected void fireIntervalAdded(Object source, int index0, int index1){
				super.fireIntervalAdded(source, index0, index1);
			}
			protected void fireIntervalRemoved(Object source, int index0, int index1){
				super.fireIntervalRemoved(source, index0, index1);
			}
			public int getSize() {
				// With no document manager, the list is empty.
				return openDocuments == null ? 0 : openDocuments.getDocumentEditorCount();
			}
    	}
		
		public ListModel getListModel(){
			return model;
		}
		
		//updates the thumbnails off the event dispatch thread whenever the document manager changes
        private ChangeListener updateThumbnailsListener = new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				// Thumbnails are refreshed off the event dispatch thread, while each cache lookup
				// and preview request runs on it.
				MiscAWT.runOffEventDispatchThread(false, new Runnable(){
					public void run(){
						updateThumbnails();
					}
				});
			}
        };
		
		private void updateThumbnails() {
			for(int i = 0; i<openDocuments.getDocumentEditorCount(); i++){
				VisualCanvas c = getCanvasAt(i);
				if(c!=null)
				MiscAWT.runInEventDispatchThread(true, new Runnable(){
					public void run(){
						ResourceObject resource = getResourceObjectFor(c,null);
						if(resource!=null){
							resource.getResourceLabel().getPreview();
						}
					}
				});
			}
		}
    	
    }
    
	private final class SliderListener implements ChangeListener {
		private final JSlider iconSizeSlider;

		/* Keep track of old value, so we can determine if it's worth updating. */
		private int lastSliderValue = -1;
		
		private SliderListener(JSlider iconSizeSlider) {
			this.iconSizeSlider = iconSizeSlider;
		}

		public void stateChanged(ChangeEvent e) {
			int sliderValue = iconSizeSlider.getValue();
			// lastSliderValue starts at -1, so the first value seen is always applied. Repeated
			// events with the same value are ignored.
			if(sliderValue==lastSliderValue) return;
			lastSliderValue = sliderValue;
			
			//determine the new size
			int iconWidth = sliderValue;
			// The height is three quarters of the width plus 20, with integer division. For
			// example, 256 gives 212, 64 gives 68 and 512 gives 404.
			int iconHeight = iconWidth*3/4+20;
			renderer.setRenderingSize(new Dimension(iconWidth,iconHeight));
			// Preview hints are used while resizing. The selection and animator listeners switch
			// back to quality hints.
			renderer.setRenderingHints(ImageUtilities.previewHints);
			
			list.invalidate();
			
			//what will be the final size when we invalidate
			list.setFixedCellWidth(iconWidth);
			list.setFixedCellHeight(iconHeight);
			
			//apply this change to the pref manager
			PreferenceManager.roaming.setInt(THUMBNAIL_SIZE_PREFERENCE,iconWidth);
		}
        
        
    }
	
	/*
	 * Handles drops from outside the list and drives the list animator while dragging over it.
	 */
    private final class ExternalDropListener implements DropTargetListener{
    	
    	boolean isDragOk(DropTargetDragEvent e){
    		return true;
    	}
    	
    	public void dragEnter(DropTargetDragEvent e) {
    		if(!isDragOk(e)){
    			e.rejectDrag();
    			return;
    		}

    		// The drag animation starts on entry, follows the pointer in dragOver and is cancelled
    		// on exit or on a rejected drop.
    		animator.startDragOver(e.getLocation());

    		// Accept the drag
    		e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    	}

    	public void dragOver(DropTargetDragEvent e) {
    		if(!isDragOk(e)){
    			e.rejectDrag();
    			return;
    		}

    		animator.setDragOverInsertionLocation(e.getLocation());
    		
    		// Accept the drag
    		e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    	}

    	public void dropActionChanged(DropTargetDragEvent e) {
    		if(!isDragOk(e)){
    			e.rejectDrag();
    			return;
    		}

    		// Accept the drag
    		e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    	}

    	public void dragExit(DropTargetEvent e) {
    		animator.cancelDragOver();
    	}

    	public void drop(DropTargetDropEvent e) {
    		DataFlavor[] flavors = e.getCurrentDataFlavors();

    		if(flavors==null || flavors.length==0){
    			e.rejectDrop();
    			animator.cancelDragOver();
    			return;
    		}

    		// Try to determine the flavor
    		DataFlavor chosen = null;
    		// For a local transfer the first supported flavor is chosen. Otherwise the first
    		// flavor offered is taken as is.
    		if(e.isLocalTransfer() == true) {
    			for(int i = 0; i < flavors.length; i++) {
    				if(e.isDataFlavorSupported(flavors[i])) {
    					chosen = flavors[i];
    					break;
    				}
    			}
    		} else {
    			chosen = flavors[0];
    		}

    		// If we couldn't load a data flavor, reject the drop
    		if(chosen == null) {
    			e.rejectDrop();
                animator.cancelDragOver();
    			return;
    		}

    		// Check the drop action
    		int sa = e.getSourceActions();
    		// The drop is only taken if the source offers copy or move.
    		if((sa & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
    			e.rejectDrop();
    			animator.cancelDragOver();
				return;
    		}

    		// Accept the drop and get the transfer data
    		Object data = null;
    		try {
    			e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
    			data = e.getTransferable().getTransferData(chosen);
    			// Null transfer data is treated like a failed transfer.
    			if(data == null)
    				throw new NullPointerException();
    		} catch(Throwable t) {
    			t.printStackTrace();
    			e.dropComplete(false);
                animator.cancelDragOver();
    			return;
    		}
    		

    		//now show the dragged items
            animator.endDragOver(e.getLocation(),e.getTransferable());
    		

    		// Convert the buffer to a String
    		String s = null;
    		if(data instanceof String) {
    			s = (String)data;
    		} else if(data instanceof InputStream) {
    			// If the flavor has no charset parameter, or an unknown one, the InputStreamReader
    			// constructor throws, and the catch below falls back to the platform default
    			// charset.
    			String charset = chosen.getParameter("charset");
    			if(charset != null)
    				charset = charset.trim();

    			InputStream input = (InputStream)data;
    			InputStreamReader isr = null;
    			try {
    				isr = new InputStreamReader(input, charset);
    			} catch(Exception uee) {
    				isr = new InputStreamReader(input);
    			}

    			StringBuffer str = new StringBuffer();
    			int in = -1;
    			try {
    				while((in=isr.read()) >= 0) {
    					// NUL characters are dropped from the text.
    					if(in != 0x0000)

    						str.append((char)in);
    				}
    			} catch(IOException ioe) {
    				System.err.println("cannot read"+ioe);
    				e.dropComplete(false);
    				String message = "Bad drop\n"+ioe.getMessage();
    				JOptionPane.showMessageDialog(SlideSorter.this, message, "Error", JOptionPane.ERROR_MESSAGE);
    				return;
    			} finally {
    				try {
    					isr.close();
    				} catch(IOException closeError) {
    					System.err.println("cannot close"+closeError);
    				}
    			}
    		} else {
    			System.out.println("drop: rejecting");
    			e.dropComplete(false);
    			return;
    		}

            e.dropComplete(true);
    	}

    }

	
	private final class SlideSorterVisualList extends VisualList{
		
		private SlideSorterVisualList(javax.swing.ListModel model,
				SelectionModel m) {
			super(model, m);
			// Swing's own drag support is off. ListAnimator.Listener handles dragging.
			setDragEnabled(false);
			
			addKeyListener(new KeyAdapter(){
				public void keyPressed(KeyEvent keyEvent){
					if(keyEvent.getKeyCode()==KeyEvent.VK_ENTER){
                        // Enter opens the selected canvas in the default mode.
                        switchViewToCanvas(list.getSelectedValue());
					}
				}
			});
		}

		/**
		 * Renaming from the list does nothing.
		 */
		public void setName(String newName, int index) {
			//do nothing;
		}

		public boolean showPopup(MouseEvent e,int index) {
			EditingPanel slideEditingPanel = host.getSlideEditingPanel();
			
			Object target = list.getModel().getElementAt(index);
			JPopupMenu popup = new JPopupMenu();
			// The slide editing panel fills the menu. It is only shown when it has items, and the
			// return value says whether it was shown.
			slideEditingPanel.updateContextMenu(popup, (DocumentNode)target, e.getPoint());
			
			//show
			if(popup.getComponentCount()>0){
				popup.show(list, e.getX(), e.getY());
				return true;
			}
			return false;
		}
		
		protected void handleDoubleClick(MouseEvent e, int i){
            switchViewToCanvas(list.getModel().getElementAt(i));
			e.consume();
		}

		/**
		 * The given indices are ignored. The current selection is what gets closed.
		 */
		public void delete(int[] indices) {
			doCloseSelectedPictures();
		}

		public void drop(Object[] draggedObjects, int insertionIndex) {
			System.out.println("dropped in slidesorter: "+draggedObjects+" "+insertionIndex);
		}

		/*
		 * When animation is enabled, only paints what comes from the list animator.
		 */
		public void paint(Graphics g) {
			// With animation enabled, the list only paints when the Graphics carries the
			// ListAnimator's rendering hint, so all drawing goes through the animator. With it
			// disabled, the list paints normally.
			boolean useAnimator = PreferenceManager.roaming.getBoolean(ANIMATE_SLIDES_PREFERENCE,true);
            Boolean fromListAnimator = (Boolean)((Graphics2D)g).getRenderingHint(ListAnimator.FROM_LIST_ANIMATOR);
			
			
			if(!useAnimator || Boolean.TRUE.equals(fromListAnimator)) super.paint(g);
		}

	}

}
