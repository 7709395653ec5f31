package com.t4l.frames;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.animation.Animation;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.NaturalFileComparator;
import com.t4l.job.JobManager;
import com.t4l.job.swing.JobManagerLabeledIdler;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.FileLabel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {

    FRActions actions = new FRActions(true, actionListener);
    SimpleDocumentManager docManager;
    FRSelectionModel selectionModel;
    ActionManager actionManager;
    FRDocumentEditor docEditor;

    FRPreview vcp;
	VisualTreeAnimation animation;

    public VisualCanvasGroup visualRoot;
    DefaultTreeModel treeModel;
    FRFrameTree frameTree;

    HorizontalToolbar toolbar = new HorizontalToolbar();
    FRInspector inspector;
    JobManagerLabeledIdler jobMangerMonitor;
	public FRTimeline timeline;

    LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");

	public void exportAnimation() {
		waitForBackgroundJobs();
		final Animation toExport = animation.new ExportableAnimation();
		final JDialog exportDialog = new SimpleAnimationExportDialog(this, toExport);

		final Runnable exportRunnable = new Runnable() {
			public void run() {
				try {
					exportDialog.setVisible(true);
				} finally {
					// The animation action is re-enabled even if the export dialog throws.
					toolbar.setEnabled(actions.makeAnimation, true);
				}
			}
		};

		String exportSaveKey = "save.before.export";
		Frame[] frames = WindowManager.getVisibleFrames();
		boolean isDirty = false;
		for (int i = 0; i < frames.length; i++) {
			Frame frame = frames[i];
			if (frame instanceof ApplicationFrame) {
				DocumentManager docManager = ((ApplicationFrame)frame).
					getDocumentManager();
				FileDocumentEditor de = (FileDocumentEditor)
					docManager.getDocumentEditor(0);
				File saved = de.getSavedFile();
				// A document that has never been saved counts as needing a save, as well as one
				// with unsaved edits.
				if (de.isDirty() || saved == null) {
					isDirty = true;
				}
			}
		}

		if (isDirty) {
			String msg = Strings.Get("SaveBeforeExportMessage");
			String title = Strings.Get("SaveBeforeExportTitle");
			int result = MessageDialog.showDialog(this, title, MessageDialog.QUESTION_ICON,
				msg, null,
				MessageDialog.interpretOptions(2),
				null, null, exportSaveKey, true);
			// Saving runs off the event thread. Export is then handed back to the event thread, so
			// the method returns here to keep the dialog from opening twice.
			if (result == 1) {
				Thread thread = new Thread("save") {
					public void run() {
						// The foremost frame is captured before saving so it can be brought back
						// to the front afterwards.
						Frame front = WindowManager.getForemostFrame();
						Frame[] frames = WindowManager.getVisibleFrames();
						for (int i = 0; i < frames.length; i++) {
							Frame frame = frames[i];
							if (frame instanceof ApplicationFrame) {
								DocumentManager docManager = ((ApplicationFrame)frame).
									getDocumentManager();
								FileDocumentEditor de = (FileDocumentEditor)
									docManager.getDocumentEditor(0);
								if (de.isDirty()) {
									de.save();
								}
							}
						}
						// bring the previously-on-top document back on top
						front.toFront();
						front.setState(Frame.NORMAL);
						MiscAWT.runInEventDispatchThread(false, exportRunnable);
					}
				};
				MiscAWT.runOffEventDispatchThread(false, thread);
				return;
			}
		}

		SwingUtilities.invokeLater(exportRunnable);
	}

	public void waitForBackgroundJobs() {
		// wait for the background jobs to finish first
		if (JobManager.background.isActive()) return; // in case it has been activated

		FeedbackMonitor monitor = showFeedbackMonitor(0f,
			Strings.Get("BackgroundJobs"), Strings.Get("BackgroundJobsDialogTitle"));
		monitor.setMaximum(100);
		while (!JobManager.background.isActive() && !monitor.isCancelled()) {
			if (!JobManager.background.isEnabled())
				JobManager.background.setEnabled(true);

			// The idler's fraction is turned into a 0 to 100 percentage and clamped so the monitor
			// never gets a value outside its range.
			int i = (int)(100f * jobMangerMonitor.getFraction());
			if (i < 0) i = 0;
			if (i > 100) i = 100;
			monitor.setProgress(i);
			try { Thread.sleep(50);
			} catch (Exception e) { Thread.yield(); }
		}
		if (monitor.isCancelled()) throw new UserCancelledException();
		monitor.finish();

		if (OSTricks.usingMac) {
			try { Thread.sleep(50);
			} catch (Exception e) { Thread.yield(); }
		}
	}

    public VisualCanvasPanel getVisualCanvasPanel() {
        return vcp;
    }

    protected void setIconImage() {
	    // On Mac no frame icon is set.
	    if (!OSTricks.usingMac) {
            Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
            Tech4Learning.frameIconImage = appIcon;
            setIconImage(Tech4Learning.frameIconImage);
        }
    }

	public Inspector getInspector() {
		return inspector;
	}

	public SimpleDocumentManager getSimpleDocumentManager() {
		init();
		return docManager;
	}

    public LocalizedMenu getObjectMenu() {
        return optionsMenu;
    }

    public void setSelectedCanvas(VisualCanvas canvas) {
        vcp.setCanvas(canvas);
    }

	public boolean loadDocument(Object obj, File file,
		boolean resultOfRevert, String creatorName, FeedbackMonitor cancellable) {

        if (!(obj instanceof VisualTreeAnimation)) {
            throw new IllegalArgumentException("Unsupported class type: "
                + obj.getClass().getName());
        }

		// test for blankness
		ActionManager manager = getDocumentEditor().getActionManager();
		boolean documentUntouched = !manager.isDirty() &&
			manager.getPerformedActionCount() == 0;
		// see if this has been saved before
		boolean savedFile = false;
		File currentSavedFile = docEditor.getSavedFile();
		if (currentSavedFile != null && currentSavedFile.exists())
			savedFile = true;

		FRWindow window = null;
		// The current window is reused for a revert, or when it holds an untouched document that
		// has no saved file. Any other case opens the document in a new window.
		if (resultOfRevert || (documentUntouched && !savedFile)) {
			window = this;
		} else {
			final FRWindow[] results = new FRWindow[] { null };
			// The window is created on the event thread, and the call waits for it. If
			// construction fails, the error is logged, results[0] stays null, and loading returns
			// false.
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					try {
						results[0] = new FRWindow();
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			});
			window = results[0];
		}

		if (window == null || (cancellable != null && cancellable.isCancelled()))
			return false;

		window.setAnimation((VisualTreeAnimation)obj);

		VisualCanvas[] canvases = window.visualRoot.getCanvases();
		if (cancellable != null) {
			cancellable.setIndeterminate(false);
			cancellable.setProgress(0);
			// The progress maximum is the canvas count. Only canvases marked dirty are uncached
			// and recached.
			cancellable.setMaximum(canvases.length);
		}
		for (int i = 0; i < canvases.length; i++) {
			if (cancellable != null) {
				if (cancellable.isCancelled()) return false;
				cancellable.setProgress(i);
			}
			if (canvases[i].isDirty()) {
				canvases[i].uncache();
				canvases[i].cache();
			}
		}

		VisualCanvas vc = window.visualRoot.getFirstCanvas();
		if (vc != null)
			window.selectionModel.setSelection(new DocumentNode[] { vc });

		window.docEditor.setSavedFile(file);
		// A VB2 file is marked dirty right after loading, even though nothing has been edited.
		if (isVB2Doc(file))
			((FRWindow)window).actionManager.setForcedDirty(true);
		window.updateFrameTitle();
		// Only a newly created window needs packing and showing.
		if (window != this) {
			window.pack();
			window.setVisible(true);
		}

		return true;
	}

	public void setAnimation(VisualTreeAnimation newAnimation) {
		long time = System.currentTimeMillis();

		animation.assign(newAnimation, false);

		// check for attributes to set, like rulers
		String rulersVisible = (String)newAnimation.getValue("rulers visible");
		// When the attribute is absent, the ruler setting is left as it is. Any value other than
		// "true", in any case, hides the rulers.
		if (rulersVisible != null) {
			vcp.setRulersVisible(rulersVisible.equalsIgnoreCase("true"));
		}

		// The views are refreshed only after the new animation has been assigned.
		treeModel.nodeStructureChanged(visualRoot.getTreeNodeView());
        frameTree.reloadAnimation();
		timeline.revalidate();
		timeline.notifyTimeChanged();
		time = System.currentTimeMillis() - time;
		System.out.println("BUILDING TIME = " + time);
	}

	protected void open() {
		int openDocs = WindowManager.getOpenWindowCount();
		// No more than four windows can be open when a new file is opened.
		if (openDocs >= 5) {
			MessageDialog.showErrorDialog(this, Strings.Get("OpeningExceedingMaxError"));
			return;
		}

		Thread thread = new Thread() {
			public void run() {
				final File[] selection = new File[] { null };
				// The file dialog runs on the event thread, and this background thread waits for
				// the choice. Cancelling the dialog ends the thread with UserCancelledException.
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						selection[0] = MiscFileDialog.openFileDialog(null, FRWindow.this,
							Tech4Learning.getFRVBDFileFilter(), Strings.Get("FRFiles"));
					}
				});
				if (selection[0] == null) throw new UserCancelledException();
				FRWindow.this.open(selection[0]);
			}
		};
		thread.start();
	}

	/**
	* Returns the action associated with this operation, which may
	* be pushed onto the undo/redo stack.
	*/
    private com.t4l.action.Action addFolder(File folder) {
		if (!folder.isDirectory())
			throw new IllegalArgumentException("This method requires a directory.  The file \""
				+ folder.getName() + "\" is not a directory.");

        Vector v = new Vector();
        File[] files = folder.listFiles();

        FeedbackPanel monitor = showFeedbackMonitor(0f,
			Strings.getDefaultStrings().get("LoadingFiles"),
			Strings.Get("OpeningFolderDialogTitle"));
		// Progress runs from 0 to files.length - 1, so the maximum is the last index.
		monitor.setMaximum(files.length - 1);

		try {

			// iPhoto album files keep the order they were listed in. Other folders are sorted in
			// natural file-name order.
			boolean sort = !(folder instanceof IPhotoAlbumFile);
			if (sort)
				Arrays.sort(files, new NaturalFileComparator(true));
			for (int i = 0; i < files.length; i++) {
				monitor.setProgress(i);
				if (monitor.isCancelled())
					throw new UserCancelledException();

				if (!files[i].isHidden() && !files[i].isDirectory()) {
					if (!FileLabel.INDEX_ICON.equals(files[i].getName()) &&
						(ImageUtilities.getFilenameFilter().accept(files[i].getParentFile(), files[i].getName()) ||
						Tech4Learning.getGraphicFileFilter().accept(files[i].getParentFile(), files[i].getName()))
					) {
						try {
							String name = null;
							if (folder instanceof IPhotoAlbumFile)
								name = ((IPhotoAlbumFile)folder).getName(files[i]);
							// A file that fails to load is skipped with a stack trace and does not
							// stop the rest of the folder.
							VisualCanvas vc = createCanvas(files[i], true, name, monitor);
							v.add(vc);
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
			}
			monitor.setIndeterminate(true);
			try { Thread.sleep(20);
			} catch (InterruptedException e) { Thread.yield(); }

			return addFramesOrGroups((VisualCanvas[])
				v.toArray(new VisualCanvas[v.size()]));
		} finally {
			monitor.finish();
		}
    }

	protected void filterUnsupportedFeatures(VisualMember m) {

		m.accept(new DocumentNodeInterface.Visitor() {
			public boolean visit(DocumentNode node) {
				if (node instanceof VisualScrollPane) {
					// set the scrollbars to invisible
					((VisualScrollPane)node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane)node).setVerticalScrollBarVisible(false);
				}
				// Returning true makes the visitor reach every nested node, so scroll panes at any
				// depth lose their scrollbars.
				return true; // continue visiting
			}
		});

		// buttons are not supported in Frames, downgrade them
		if (m instanceof VisualGroup && !TextBubbleEditor.isTextBubble(m) && ((VisualGroup)m).isButton())
			((VisualGroup)m).setButton(false);
	}

	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent) {

		add(member, loc, type, center, resize, transparent, null);
	}

	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent, FeedbackPanel monitor) {

		// with no current canvas, add the members as new canvases
		if (getCanvas() == null) {
			addAsCanvases(member, monitor);
			return;
		}

		resizeComponents(member, type, false);

		for (int i = 0; i < member.length; i++) {
			// if not ready for Frames, rasterize
			if (!isMemberSupported(member[i])) {
				member[i] = rasterizeVisualMember(member[i]);
			}

			filterUnsupportedFeatures(member[i]);

			member[i].setLocked(false);
		}

		// The cancel check comes after members have been changed but before anything is added to
		// the canvas.
		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();

		super.add(member, loc, type, center, resize, transparent, monitor);
	}

	public void addAsCanvases(VisualMember[] member, FeedbackPanel monitor) {
		boolean foundActionYet = false;
		if (monitor != null) {
			monitor.setIndeterminate(false);
			// The maximum is one more than the member count, and progress runs from 1 to
			// member.length.
			monitor.setMaximum(member.length + 1);
		}
		VisualCanvas[] vc = new VisualCanvas[member.length];
		for (int i = 0; i < member.length; i++) {
			if (monitor != null && monitor.isCancelled())
				throw new UserCancelledException();
			if (monitor != null)
				monitor.setProgress(i + 1);
			VisualMember m = member[i];
			vc[i] = getNewCanvasForMember(m, m.getName(), true);
			vc[i].cache();
		}
		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();

		// The monitor becomes indeterminate while addFramesOrGroups runs, since that call reports
		// no progress.
		if (monitor != null)
			monitor.setIndeterminate(true);

		// whole bunch of cached canvases, ready-to-use
		addFramesOrGroups(vc);
	}

	protected void resizeComponents(VisualComponent[] components, int type, boolean checkPrefs) {
		if (visualRoot == null) return;

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		// Nothing is resized while the root has no size.
		if (w == 0 || h == 0) return;

		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof VisualImage)
				resizeImage((VisualImage)components[i], type, checkPrefs);
			else if (components[i] instanceof VisualMember)
				resizeMember((VisualMember)components[i], type);
		}
    }

	private void resizeMember(VisualMember m, int type) {
		// Type 1 leaves members at their own size. Locked members, scroll panes and text boxes are
		// never resized either.
		if (type == 1) return;
		double lockedScale = 1.0;

		if (visualRoot == null) return;

		// the largest side is scaled to half of the canvas's smaller side
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		// The largest side of the member becomes half of the root's smaller side. On an 800x600
		// root, max is 300, so a 200x100 member gets a ratio of 1.5 and becomes 300x150.
		double max = w >= h ? h * 0.5 : w * 0.5;

		if (m instanceof VisualScrollPane ||
			m instanceof VisualTextBox
		) return;

		AffineTransform af = new AffineTransform();
		double ratio = 1.0;
		boolean locked = m.isLocked();
		if (!locked) {
			// first, the bounding box
			Rectangle2D mbounds = m.getBounds();
			ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
			mbounds.setFrame(mbounds.getX(), mbounds.getY(),
				mbounds.getWidth() * ratio, mbounds.getHeight() * ratio);
			m.setBounds(mbounds);
		}
	}

    private void resizeImage(VisualImage vi, int type, boolean checkPrefs) {
		if (visualRoot == null) return;

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		if (w == 0 || h == 0) return;
        if (checkPrefs) {
            boolean scale = PreferenceManager.roaming.getBoolean(
                "Frames.scaleToFit", true);
            boolean proportional = PreferenceManager.roaming.getBoolean(
                "Frames.scaleProportionally", true);
            vi.scaleToFitInside(w, h, proportional, scale);
        } else {
            vi.scaleToFitInside(w, h);
        }
    }

	// scales the image to the frame size, unless it already fits and scaling to fit is off
    protected BufferedImage resizeImage(BufferedImage bi, boolean checkInImage) {

		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension",
			new Dimension(800, 600));
        int w = d.width;
        int h = d.height;
        if (visualRoot != null) {
			int vw = visualRoot.getWidth();
			int vh = visualRoot.getHeight();
			// The preferred frame size, 800x600 by default, is used only for a side where the root
			// has no positive size.
			if (vw > 0) w = vw;
			if (vh > 0) h = vh;
		}

		// An image that already fits is returned unchanged only when scale-to-fit is off.
		// Otherwise it is scaled to the target, up or down.
		if (bi.getWidth() <= w && bi.getHeight() <= h)
			if (!PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true))
				return bi;

		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);

		return ImageUtilities.createScaledImage(bi, w, h, proportional, checkInImage);
	}

	protected void resizeCanvas(VisualCanvas vc) {
		if (visualRoot == null) return;
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension",
			new Dimension(800, 600));

		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		if (w <= 0) w = d.width;
		if (h <= 0) h = d.height;

		if (vc.getWidth() == w && vc.getHeight() == h) return; // no need to rescale

		boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
		// Content larger than the target is always scaled, even when the scale-to-fit preference
		// is off.
		if (vc.getWidth() > w || vc.getHeight() > h) scale = true;
		if (scale) {
			RectangularTransform t = null;
			if (proportional) {
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Dimension targetSize = MiscAWT.scaleInto(
					new Dimension(vc.getWidth(), vc.getHeight()), new Dimension(w, h));
				double targetWidth = targetSize.getWidth();
				double targetHeight = targetSize.getHeight();
				// w / 2 and h / 2 use integer division before the cast, so an odd width of 801
				// centers on 400, not 400.5.
				Rectangle2D targetRect = new Rectangle2D.Double(
					(double)(w / 2) - (targetWidth / 2),
					(double)(h / 2) - (targetHeight / 2),
					targetWidth, targetHeight);
				t = new RectangularTransform(oldRect, targetRect);
			} else {
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Rectangle2D newRect = new Rectangle2D.Double(0, 0, w, h);
				t = new RectangularTransform(oldRect, newRect);
			}
			vc.transformContents(t);
		} else {
			// This branch runs only when the canvas is no larger than the target, because a larger
			// canvas forces scaling above. So the ratio stays 1 and the transform only centers the
			// content. For example, a 400x300 canvas on an 800x600 root is offset by (200, 150).
			float wRatio = (float)w / (float)vc.getWidth();
			float hRatio = (float)h / (float)vc.getHeight();
			float ratio = 1f;
			if (wRatio < 1f || hRatio < 1f)
				ratio = (float)Math.min(wRatio, hRatio);

			float newW = vc.getWidth() * ratio;
			float newH = vc.getHeight() * ratio;
			RectangularTransform t = new RectangularTransform(
				ratio, ratio, (w - newW) / 2f, (h - newH) / 2f);
			vc.transformContents(t);
		}

		// The new size is set after the transform, and cache() comes last so the cached rendering
		// uses the new size.
		vc.setWidth(w);
		vc.setHeight(h);

		vc.cache(); // actually resize
	}

}
