/*
 * Shows the window's current canvas in a scrollable, clipped panel and chooses one of three ways
 * to paint it: the live capture image, a playback frame at a given tick, or the normal editing
 * view. setPlaybackCanvas, setCanvas and paintCanvas share state. A normal paint stores
 * canvasRectangle, which setPlaybackCanvas needs before it can repaint just that area. Canvases
 * uncached during playback are collected in playbackUncached, and the next setCanvas caches them
 * again. Drops are sorted by kind: audio, animations and transitions go straight to the window,
 * while folders, document files, canvases and multi-URL drops move to a background DropThread.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioUtilities;
import com.t4l.debug.Debugger;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.transition.Transition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRPreview extends DroppableVisualCanvasPanel {
	/**
	 * Owning window, used for capture mode, playback state, selections, default size and drop
	 * handling; the methods that check it for null stay usable before the constructor assigns it.
	 */
	FRWindow w;

	public FRPreview(FRWindow w, VisualDocumentEditor editor) {
		super(editor); 
		this.contents = getContentPanel(); 
		this.w = w;
		// Goes through the override below, so magnification records the fit setting and updateZoom
		// will keep reapplying it.
		setZoom("ZOOM TO FIT");
		setRulersVisible(false);
		setIncludeLineBorders(true);
		setIncludeRulerLineBorders(true);
		setScrollbarVisible(true);
		setClippingCanvas(true);
		setRulerUnits(6);
		// Only the "mode" property is handled, and it refreshes the window's mode buttons.
		addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("mode")) {
					FRPreview.this.w.updateModeButtons();
				}

			}

		});
		// Showing or resizing the window fits the canvas again when zoom-to-fit is the current
		// setting.
		w.addComponentListener(new ComponentAdapter() {

			public void componentShown(ComponentEvent e) {
				updateZoom();
			}

			public void componentResized(ComponentEvent e) {
				updateZoom();
			}

		});
		
		
	}

	/**
	 * Acts only while the last zoom was the fit string; setZoom(double) stores a number such as
	 * "1.5", so a fixed zoom survives resizes. invokeLater defers the refit until the current
	 * event has finished.
	 */
	public void updateZoom() {
		if (magnification.equals("ZOOM TO FIT")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setZoom("ZOOM TO FIT");
				}
			});
		}
	}
	   
	public void filterCoolShape(VisualMember m) {
		super.filterCoolShape(m);
	}
	
	/**
	 * Repaints the selection both before and after toggling the shape controls, so the area
	 * covered by the handles in either state is refreshed.
	 */
	public void setShowNodeHandles(boolean b) {
		getRepaintable().repaint(w.selectionModel.getSelection());
		VisualComponentControls[] c = getVisualComponentControls();
		for(int a = 0; a < c.length; a++) {
			if(c[a] instanceof VisualShapeControls) {
				((VisualShapeControls)c[a]).setActive(b);
			}
		}
		getRepaintable().repaint(w.selectionModel.getSelection());
	}

	/**
	 * Unlike the node and transform variants, this repaints once, and only if at least one paint
	 * control actually changed state.
	 */
	public void setShowPaintHandles(boolean b) {
		boolean needToRepaint = false;
		VisualComponentControls[] c = getVisualComponentControls();
		for(int a = 0; a < c.length; a++) {
			if(c[a] instanceof VisualPaintControls) {
				VisualPaintControls vpc = (VisualPaintControls)c[a];
				// A repaint is needed only when a control's active state differs from the
				// requested value.
				if(vpc.isActive() != b) needToRepaint = true;
				vpc.setActive(b);
			}
		}
		if(needToRepaint) getRepaintable().repaint(w.selectionModel.getSelection());
	}


	/**
	 * Dropped members are passed to the window for resizing before being returned.
	 */
	public VisualMember[] parseDroppedObjects(Object[] obj, FeedbackMonitor fm) throws Exception {
		VisualMember[] m = super.parseDroppedObjects(obj,fm);
		w.resizeComponents(m,2,false);
		return m;
	}

	public void setShowTransformHandles(boolean b) {
		getRepaintable().repaint(w.selectionModel.getSelection());
		VisualComponentControls[] c = getVisualComponentControls();
		for(int a = 0; a < c.length; a++) {
			if(c[a] instanceof VisualTransformControls) {
				((VisualTransformControls)c[a]).setActive(b);
			}
		}
		getRepaintable().repaint(w.selectionModel.getSelection());
	}

	/**
	 * Time of the last paintCanvas call, or of a setPlaybackCanvas call that found the same frame
	 * already shown.
	 */
	public long lastRepaint = 0;
	/**
	 * Frame and tick that the playback branch of paintCanvas draws.
	 */
	private VisualCanvas playbackCanvas = null;
	private float playbackCanvasTick = 0;
	/**
	 * Needs canvasRectangle from an earlier normal paint; without it the canvas is shown through
	 * setCanvas instead. A null or unanimated canvas always uses DEFAULT_TICK, so repeated calls
	 * for the same still frame compare equal and return early.
	 */
	public void setPlaybackCanvas(VisualCanvas vc, float tick) {
		if(canvasRectangle == null) {
			System.err.println("The canvas repaint area was null.");
			setCanvas(vc,true,tick);
			return;
		}
		if(vc == null || !vc.isAnimated()) tick = VisualCanvas.DEFAULT_TICK;
		if(playbackCanvas == vc && playbackCanvasTick == tick) {
			lastRepaint = System.currentTimeMillis();
			return;
		}
		// Canvases uncached here are remembered so setCanvas can cache them again
		if(vc != null && vc.getNextCanvas() != null) {
			VisualCanvas next = vc.getNextCanvas();
			if(next.isCached()) {
				if(next instanceof TransitionCanvas) { 
					((TransitionCanvas)next).uncache(false);
					if(next.getNextCanvas() != null && !(next.getNextCanvas() instanceof TransitionCanvas) && !playbackUncached.contains(next.getNextCanvas())) playbackUncached.add(next.getNextCanvas());
				}
				else next.uncache();
				if(!playbackUncached.contains(next)) playbackUncached.add(next);
			}
		}
		if(vc != null && vc.isCached()) {
			if(vc instanceof TransitionCanvas) ((TransitionCanvas)vc).uncache(false);
			else vc.uncache(); 
			if(!playbackUncached.contains(vc)) playbackUncached.add(vc);
		}
		// The canvas before the playing one is cached again and dropped from the set, since it has
		// already been shown.
		if(vc != null && vc.getPreviousCanvas() != null && (!vc.getPreviousCanvas().isCached())) {
			vc.getPreviousCanvas().cache();
			playbackUncached.remove(vc.getPreviousCanvas());
		}
		playbackCanvas = vc;
		playbackCanvasTick = tick;
		// Only the canvas's screen area is repainted, not the whole panel.
		getContentPanel().repaint(canvasRectangle); 
	}

	/**
	 * A canvas shown at a nonzero tick is painted without caching.
	 */
	protected boolean shouldUseCachingInPaintCanvas() {
		if(canvasTick != 0) return false;
		return super.shouldUseCachingInPaintCanvas();
	}
	
	/**
	 * lastPlaybackStart is -1 until a playback paint happens. While setCanvas has not been called
	 * since then, paintCanvas keeps painting playback frames even after the controller stops.
	 */
	long setCanvasLastCalledAt = 0;
	long lastPlaybackStart = -1;
	float canvasTick = 0;
	/**
	 * Shows a canvas at tick 0.
	 */
	public final void setCanvas(VisualCanvas vc, boolean appendToHistory) {
		setCanvas(vc,appendToHistory,0);
	}
	/**
	 * Canvases uncached during playback; the contains checks keep each one listed once.
	 */
	private HashSet playbackUncached = new HashSet();
	/**
	 * Screen bounds of the canvas from the last normal paint, in panel coordinates.
	 */
	Rectangle canvasRectangle;
	/**
	 * After showing the new canvas, every recorded canvas except the new one is cached again if
	 * needed, and the set is emptied. If the new canvas was recorded, it stays uncached and is
	 * forgotten.
	 */
	public void setCanvas(VisualCanvas vc, boolean appendToHistory, float tick) {
		setCanvasLastCalledAt = System.currentTimeMillis();
		canvasTick = tick;
		super.setCanvas(vc,appendToHistory);
		if(playbackUncached.size() > 0) {
			Iterator iter = playbackUncached.iterator();
			while(iter.hasNext()) {
				VisualCanvas v = (VisualCanvas)iter.next();
				if(v != vc && !v.isCached()) v.cache();
			}
			playbackUncached.clear();
		}

	}

	/**
	 * Automatic caching is off while the controller is playing.
	 */
	public boolean isAutomaticCaching() {
		if(w != null && w.controller != null && w.controller.isPlaying()) return false; 
		return super.isAutomaticCaching();
	}
	/**
	 * The superclass returns -1 when it has no height; the window's default height is used
	 * instead, and -1 remains only when there is no window.
	 */
	public int getContentsHeight() {
		int r = super.getContentsHeight();
		if(r == -1) {
			if(w != null) r = w.getDefaultDimension().height;
		}
		return r;
	}

	public int getContentsWidth() {
		int r = super.getContentsWidth();
		if(r == -1) { 
			if(w != null) r = w.getDefaultDimension().width;
		}
		return r;
	}
	/**
	 * Overlays the onion-skin canvas at 30% opacity.
	 */
	AlphaComposite onionSkinComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.3f);
	/**
	 * Frame counter used to print a frames-per-second figure while debugging.
	 */
	long frameTime = 0;
	int frameCount = 0;
	String fps = "Uncalculated";
	/**
	 * Repaints the panel on capture changes, but only while capture mode is on.
	 */
	ChangeListener captureRepaintListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if(w.isCaptureMode()) repaint();
		}
	};
	
	/**
	 * Reports PLAYBACK_MODE whenever the controller is playing, whatever mode the superclass
	 * holds.
	 */
	public int getMode() {
		if(w != null && w.controller != null) {
			boolean playbackMode = w.controller.isPlaying();
			if(playbackMode) return VisualCanvasPanel.PLAYBACK_MODE; 
			return super.getMode();			
		}
		else return super.getMode();
	}
	
	protected void paintCanvas(VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
		lastRepaint = System.currentTimeMillis();
		// Capture branch: draws the camera image stretched to the canvas size, or to the window
		// default when there is no canvas. The document's Chromakey filter is applied to the image
		// first if one is set.
		if(w.isCaptureMode()) {
			w.getCapturePanel().addCaptureChangeListener(captureRepaintListener);
			BufferedImage i = w.getCapturePanel().getCaptureImage(true);
			if(paintedCanvas != null) {
				Object pf = paintedCanvas.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				if(pf != null && pf instanceof Chromakey) { 
					Chromakey filter = (Chromakey)pf; 
					filter.filter(i);
				}
			}
			g.setTransform(abstractTransform);
			int width;
			if(paintedCanvas != null) width = paintedCanvas.getWidth();
			else width = w.getDefaultDimension().width;
			int height;
			if(paintedCanvas != null) height = paintedCanvas.getHeight();
			else height = w.getDefaultDimension().height;

			paintFast(g,i,width,height);
			// With onion skinning on, the canvas itself is drawn over the live image at 30% so it
			// can be lined up.
			if(w.onionSkin.isActive() && paintedCanvas != null) { 
				Composite oldComposite = g.getComposite();
				g.setComposite(onionSkinComposite);
				g.setTransform(abstractTransform);
				g.setRenderingHints(VisualComponent.previewHints);
				paintedCanvas.paint(VisualCanvas.DEFAULT_TICK,g,true);
				g.setComposite(oldComposite);
			}

			if(paintedCanvas != null) paintGuides(g, screenTransform, abstractTransform);
		}
		else if((w.controller.isPlaying() || (setCanvasLastCalledAt < lastPlaybackStart)) && playbackCanvas != null) {
			// The first playback paint records the start time and resets the frame counter.
			if(lastPlaybackStart == -1) { 			
				lastPlaybackStart = System.currentTimeMillis();
				frameCount = 0;
				frameTime = lastPlaybackStart;
			}
			g.setTransform(abstractTransform);
			g.setRenderingHints(VisualComponent.previewHints);
			g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
			// The canvas's pan and zoom moves the view inside the canvas's bounds.
			Shape oldClip = g.getClip();
			// Clipping to the canvas bounds keeps the animated pan and zoom inside the frame.
			// Transform and clip are restored afterwards so the border and guides are drawn
			// unclipped in abstract coordinates.
			g.clip(playbackCanvas.getBounds());
			g.transform(CanvasAnimationManager.getTransform(playbackCanvas, playbackCanvasTick));
			playbackCanvas.paint(playbackCanvasTick,g,true);
			g.setTransform(abstractTransform);
			g.setClip(oldClip);
			paintCanvasBorder(g,playbackCanvas, getScreenTransform(), getRendererTransform());			
			paintGuides(g, screenTransform, abstractTransform);
			
			if(Debugger.isDebugging()) {
				long curTime = System.currentTimeMillis();
				// Example: 30 paints within one second print "30 fps", then the counter restarts
				// at 1, counting the current paint.
				if(curTime - frameTime >= 1000) {
					fps = frameCount+" fps";
					System.out.println(fps);
					frameTime = curTime;
					frameCount = 0;
				}
				frameCount++;
			}
		}
		else { 
			// Normal branch: resetting lastPlaybackStart means only an active controller can
			// select the playback branch again.
			lastPlaybackStart = -1;
			super.paintCanvas(paintedCanvas,canvasTick,g, screenTransform, abstractTransform,bounds);
			if(paintedCanvas != null) 
				canvasRectangle = calculateTransform().createTransformedShape(paintedCanvas.getBounds()).getBounds();
			// Onion skinning draws the previous canvas, at its default tick, over the current one
			// at 30%.
			if(w.onionSkin.isActive() && paintedCanvas != null) {
				VisualCanvas previousCanvas = paintedCanvas.getPreviousCanvas();
				if(previousCanvas != null) {
					Composite oldComposite = g.getComposite();
					g.setComposite(onionSkinComposite);
					g.setTransform(abstractTransform);
					g.setRenderingHints(VisualComponent.previewHints);
					previousCanvas.paint(VisualCanvas.DEFAULT_TICK,g,true);
					g.setComposite(oldComposite);
				}
			}
			// Prints and clears any pending debug text once per normal paint.
			if(!s.equals("")) {
				if(Debugger.isDebugging()) System.out.println(s);
				s = "";
			}
		}
	}
	long lastCalled = -1;
	String s = "";
	/**
	 * Stretches the image to width by height at the origin of the current transform, using quality
	 * hints.
	 */
	protected void paintFast(Graphics2D g, BufferedImage bi, int width, int height) {
		g.setRenderingHints(VisualComponent.qualityHints);
		g.drawImage(bi,0,0,width,height,null);
	}
	Transferable cachcetf;

	/**
	 * Drops are refused while the storyboard or frame tree is dragging.
	 */
	public boolean isDropEnabled() {
		if(w.storyboard.getDraggingObjects().length > 0) return false;
		if(w.frameTree.getDraggingObjects().length > 0) return false;
		return super.isDropEnabled();
	}

	/**
	 * First pass, per entry: an AuthenticatingURL becomes an ExtendedURL for HTTP or a File for
	 * file URIs. Handled entries are set to null and mark needToReturn; entries that need slower
	 * work set separate. Once any entry is handled directly, the remaining entries are not passed
	 * to the superclass.
	 */
	public VisualMember[] dropAtPoint(Object[] obj, Point p, int dropAction, FeedbackPanel fm) throws Exception {
		boolean separate = false;
		boolean needToReturn = false;
		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof AuthenticatingURL) {
				AuthenticatingURL aurl = (AuthenticatingURL)obj[i];
				if(aurl.isHTTP()) obj[i] = new ExtendedURL(aurl.getURI().toURL());
				else if(aurl.isFile()){
					URI uri = aurl.getURI();
					obj[i] = new File(uri.getPath()); 
				}
			}
			if(obj[i] instanceof File) {
				File f = (File)obj[i];
				String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
				// The drag name is read once and cleared so a later drop does not reuse it.
				VisualMember.DRAG_HASHTABLE.clear();
				if(name == null || name.length() == 0) name = MiscIO.getFileNameWithoutSuffix(f);
				// Folders and files accepted by the document-type filter go to DropThread; files
				// that the library cannot use are discarded.
				if(f.isDirectory()) separate = true;
				else if(AudioUtilities.getFilenameFilter().accept(f)) {
					w.addAudioFile(f,name); 
					needToReturn = true;
					obj[i] = null;
				}
				else if(w.addAnimation(f,name,fm)) {
					needToReturn = true;
					obj[i] = null;
				}
				else if(Tech4Learning.getFRVBDFileFilter().accept(f.getParentFile(),f.getName())) {
					separate = true;
				}
				else if(!w.library.getSupportedFilenameFilter().accept(f,f.getName())) obj[i] = null;
			}
			else if(obj[i] instanceof ExtendedURL) { 
				ExtendedURL eu = (ExtendedURL)obj[i];
				// Several non-query URLs are handed to DropThread; a single one is tried here as
				// audio, then as an animation.
				if(!eu.isQuery()) separate = (obj.length > 1);
				if(!eu.isQuery() && !separate) {
					String ext = MiscIO.getSuffix(eu.getFileName(),true);
					if(AudioUtilities.getFilenameFilter().acceptsExtension(ext)) {
						w.checkSpaceForNewAudio(false);
						String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
						VisualMember.DRAG_HASHTABLE.clear();
						w.addAudioFile(eu,eu.getName()); 
						needToReturn = true;
						obj[i] = null;
					}
					else if(w.addAnimation(eu,eu.getName())) {
						needToReturn = true;
						obj[i] = null;
					}
				}
			}
			else if(obj[i] instanceof TransitionCanvas) {
				if(w.getCanvas() != null) { 
					Transition t = ((TransitionCanvas)obj[i]).getTransition();
					w.addTransition(t,t.getDefaultOption());
				}
				needToReturn = true; 
			}
			else if(obj[i] instanceof VisualCanvas) {
				separate = true;
			}
			else if(obj[i] instanceof Transition) {
				if(w.getCanvas() != null) {
					Transition t = (Transition)obj[i];

					w.addTransition(t,t.getDefaultOption());
				}
				needToReturn = true;
			}
		}
		// The whole array, including nulled entries, goes to the thread, and this call returns no
		// members at once.
		if(separate) {
			Thread thread = new DropThread(obj,p,dropAction);
			thread.start();
			return new VisualMember[0];
		}
		if(needToReturn) return new VisualMember[0];
		// The superclass receives the full array, nulls included, if any entry is left.
		for(int i = 0; i < obj.length; i++) {
			if(obj[i] != null) return super.dropAtPoint(obj,p, dropAction, fm); 
		}
		return new VisualMember[0];
	}
	boolean cacheAccept = false; 
	/**
	 * Runs the slower drop work off the calling thread with the drop's objects and location.
	 */
	class DropThread extends Thread {
		Object[] obj;
		Point p;
		int dropAction;
		public DropThread(Object[] obj, Point p, int dropAction) {
			this.obj = obj;
			this.p = p;
			this.dropAction = dropAction;
		}

		public void run() {
			for(int i = 0; i < obj.length; i++) { 
				try {
					// For each File: the file is tried as an animation, then folders, document
					// files and supported animations are added through addFileOrFolder. Anything
					// else is dropped again on its own with no feedback panel.
					if(!(obj[i] instanceof VisualCanvas) && obj[i] instanceof File) {
						File file = (File)obj[i];
						String ext = MiscIO.getSuffix(file.getName());
						if(!w.addAnimation(file,MiscIO.getFileNameWithoutSuffix(file),null)) { 
							if(Tech4Learning.getFRVBDFileFilter().accept(file,file.getName()) || VisualAnimation.isSupportedAnimation(file) || MiscIO.isDirectory(file,true)) w.addFileOrFolder(file);
							else dropAtPoint(new Object[] {obj[i]},p,dropAction,null);
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			// URL drops are handled only when the first entry is an ExtendedURL; a nulled first
			// entry skips this.
			if(obj[0] instanceof ExtendedURL) { 
				ExtendedURL eu = (ExtendedURL)obj[0]; 					
				String ext = MiscIO.getSuffix(eu.getFileName(),true);
				if(!w.addAnimation(eu,eu.getName())) { 
					if(AudioUtilities.getFilenameFilter().acceptsExtension(ext)) { 
						w.checkSpaceForNewAudio(false); 
						w.addAudioFile(eu,eu.getName()); 
						throw new UnsupportedOperationException("Audio downloading supports a single file only."); 
					}
					FeedbackPanel monitor = w.showFeedbackMonitor(0f,Strings.getDefaultStrings().get("IO.DownloadingFileMessage"),Strings.Get("LibraryDownloadingFileDialogTitle"));
					monitor.setIndeterminate(false);
					// The progress maximum equals the number of dropped entries.
					monitor.setMaximum(obj.length); 

					try { 
						VisualMember[] m = VisualMember.createVisualMember(obj,monitor,w);
						monitor.setIndeterminate(true); 
						monitor.setNote(Strings.Get("Adding"));
						w.addAsCanvases(m,monitor);

					}
					catch(Exception e) {
						e.printStackTrace();
					}
					finally {
						// wait until the queued actions have been carried out
						while(w.getActionManager().getPendingActionCount() > 0) {
							try {
								Thread.sleep(50);
							}
							catch(InterruptedException e) {
								Thread.yield();
							}
						}
						monitor.finish();
					}
				} 
			}

		}
	}

	public boolean isDrawingBorderOnTop() { return true; }
	/**
	 * Dropping onto a component never fills it.
	 */
	public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df, int dropAction) { return false; }
	/**
	 * Menu actions for capture mode; nothing happens without a capture panel. Mirror stores the
	 * opposite of the panel's current mirroring in the roaming preference "dvcamera.mirror".
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			DVCapturePanel cp = w.getCapturePanel();
			if(cp == null) return;
			Object src = e.getSource();
			if(src == mirrorItem) {
				boolean b = cp.isMirroring();
				PreferenceManager.roaming.setBoolean("dvcamera.mirror",!b);
			}
			else if(src == copyItem) { 
				cp.doCopyCamera();
			}
		}
	};
	/**
	 * Created on the first capture-mode popup and reused.
	 */
	LocalizedMenuItem mirrorItem;
	LocalizedMenuItem copyItem;
	JPopupMenu contextualMenu = new JPopupMenu();
	JPanel contents;
	/**
	 * Fetched once from the inspector and cached.
	 */
	Editor[] editors;
	public boolean isPopupVisible() { return contextualMenu.isShowing(); }
	/**
	 * Returns true without rebuilding while the menu is already showing. Otherwise it rebuilds the
	 * menu and returns whether anything was added and shown.
	 */
	public boolean showContextualMenu(int mode, VisualComponent c, MouseEvent e) {
		if(isPopupVisible()) return true;
		contextualMenu.removeAll();
		if(w.isCaptureMode()) {
			if(mirrorItem == null) {
				mirrorItem = new LocalizedMenuItem(Strings.getDefaultStrings(),"DVCameraLibraryObject.MirrorCapture");
				mirrorItem.addActionListener(actionListener);
				copyItem = new LocalizedMenuItem(Strings.getDefaultStrings(),"DVCameraLibraryObject.CopyCapture");
				copyItem.addActionListener(actionListener);
			}
			contextualMenu.add(copyItem);
			contextualMenu.add(mirrorItem); 

		}
		else {
			// Without a clicked component the canvas is the target, and it is made the single
			// selection in both the window's and this panel's selection models if not already
			// selected.
			if(c == null) c = getCanvas();
			if(c != null) {
				if(!w.selectionModel.contains(c)) 
					w.selectionModel.setSingleSelection(c);
				if(editors == null) editors = w.inspector.getEditorInspectorSheet().getEditors();
				SelectionModel s = getSelectionModel();
				if(!s.contains(c)) s.setSingleSelection(c);
				for(int a = 0; a < editors.length; a++) {
					// Spelling suggestions are added first, for unlocked targets only; the other
					// editors fill the menu only if nothing was added.
					if(editors[a] instanceof SpellCheckEditor && !c.isLocked()) {
						((SpellCheckEditor)editors[a]).updateContextualMenuSuggestions(contextualMenu,c, transformToAbstract(e.getPoint()),e);
					}
				}
				if(contextualMenu.getComponentCount() == 0) {
					for(int a = 0; a < editors.length; a++) {
						if(editors[a].acceptsObject(c)) {
							editors[a].updateContextualMenu(contextualMenu,c, transformToAbstract(e.getPoint()));
						}
					}
				}
			}
		}
		if(contextualMenu.getComponentCount() > 0) {
			contextualMenu.setSize(contextualMenu.getPreferredSize());
			// Shown at the mouse point relative to the content panel.
			contextualMenu.show(contents, e.getX(),e.getY());
			return true;
		}
		return false;

	}

	/**
	 * Last zoom as a string, either the fit setting or a number, read by updateZoom.
	 */
	private String magnification = "ZOOM TO FIT";
	public boolean setZoom(String s) {
		boolean returnValue = super.setZoom(s);
		magnification = s;
		return returnValue;
	}
	public boolean setZoom(double d) {
		boolean returnValue = super.setZoom(d);
		magnification = ""+d;
		return returnValue;
	}
	/**
	 * The mouse wheel scrolls rather than zooms.
	 */
	public int getMouseWheelDefaultBehavior() {
		return MOUSE_WHEEL_SCROLLS;

	}
}
