package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.io.MiscIO;
import com.t4l.job.swing.JobManagerLabeledIdler;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.Toolbar;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.job.RenderThumbnailJob;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {
    
	LocalizedToggleButton cameraButton = new LocalizedToggleButton(
			new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"), new Insets(5, 1, 5, 8)));
	LocalizedToggleButton editButton = new LocalizedToggleButton(
			new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonEditMode.png"), new Insets(5, 8, 5, 1)));
	AbstractButton zoomInTimeline = new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomIn.gif"), "ZoomInTooltip",
			Strings.getDefaultStrings(), "ZoomIn");
	AbstractButton zoomOutTimeline = new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomOut.gif"), Strings.Get("ZoomOutTooltip"),
			Strings.getDefaultStrings(), "ZoomOut");
	/**
	 * FrameSelectionModel, model for the selections performed by the user
	 */
	FRSelectionModel selectionModel;
	/**
	 * For undo/redo support
	 */
	ActionManager actionManager;
	FRDocumentEditor docEditor;
	/**
	 * Preview panel
	 */
	FRPreview vcp;
	/**
	 * The animation for the frames
	 */
	VisualTreeAnimation animation;
	/**
	 * The root node of the frames.
	 */
	public VisualCanvasGroup visualRoot;
	/**
	 * Frame tree panel
	 */
	FRFrameTree frameTree;
	int adjustingTimeline = 0; // timeline events are ignored while this is above zero
	/**
	 * Frame storyboard panel
	 */
	FRStoryboard storyboard;
		
	VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7,35,35);
	JPopupMenu extraShapesPopup;
	ActionListener addTimelineZoomActionListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent e) {
			// Playback stops before the zoom changes.
			stopPlayback();
			Object src = e.getSource();
			float zoom = timeline.getZoom();
			if (src == zoomInTimeline)
				zoom += .1f;
			else if (src == zoomOutTimeline)
				zoom -= .1f;
			
			// Zoom is kept within 0 to 1, and each end disables the button that would pass it.
			if (zoom <= 0) {
				zoom = 0;
				zoomOutTimeline.setEnabled(false);
			} else {
				zoomOutTimeline.setEnabled(true);
			}
			
			if (zoom >= 1) {
				zoom = 1;
				zoomInTimeline.setEnabled(false);
			} else {
				zoomInTimeline.setEnabled(true);
			}
			
			timeline.setZoom(zoom);
			
		}
	};

	WindowListener soundWindowListener = new WindowAdapter() {
		public void windowDeactivated(WindowEvent e) {
			deselectText.run();
		}
	};

	PropertyChangeListener timelineListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (adjustingTimeline > 0)
				return;
			if (evt.getPropertyName().equals("selected time")) {
				// During playback, moving the timeline seeks the player and does not change the
				// selection.
				if (controller.isPlaying())
					syncPlaybackToTimeline(timeline.getSelectedTime());
				else
					syncSelectionToTimeline();
			}
		}
	};

	KeyListener timelineKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			int	keyCode = e.getKeyCode();
			Object [] selected = selectionModel.getSelection();
			
			// allow audio entries to be moved using the arrow keys
			int audioCount = 0;
			for (int i = 0; i < selected.length; i++) {
				if (selected[i] instanceof AudioEntry) {
					audioCount++;
				}					
			}
			// An empty selection also passes this test, so with nothing selected Left and Right go
			// to nudgeAudio with an empty list and never reach the rewind or fast-forward buttons.
			if (audioCount == selected.length) {
				Vector list = new Vector();
				for (int i = 0; i < selected.length; i++)
					list.add(selected[i]);
				if (keyCode == KeyEvent.VK_LEFT) {
					// Shift moves 5 pixels in place of 1.
					nudgeAudio(SwingConstants.LEFT, e.isShiftDown() ? 5 : 1, list);
					return;
				} else if (keyCode == KeyEvent.VK_RIGHT) {
					nudgeAudio(SwingConstants.RIGHT, e.isShiftDown() ? 5 : 1, list);
					return;
				} 
			}
			
			//otherwise, handle the keys as usual
			if (keyCode == KeyEvent.VK_SPACE) {
				if (isCaptureMode())
					snapshotButton.doClick();
				else
					controller.playButton.doClick();
			} else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP) {
				// The button stays pressed until keyReleased clears it, so press and release must
				// use the same keys.
				controller.rewindButton.getModel().setPressed(true);
			} else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN) {
				controller.fastForwardButton.getModel().setPressed(true);
			} else if (keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE) {
				deleteSelection(true, true);
			}
		}
		
		public void nudgeAudio(int direction, int numPixels, Vector list) {
			// The nudge is a pixel distance turned into time at the current zoom, so the same key
			// press moves audio further in time when zoomed out.
			double delta = timeline.getUI().getTimeForX(numPixels) - timeline.getUI().getTimeForX(0);
			if ( direction == SwingConstants.LEFT) {
				delta = -delta;
			} else if (direction != SwingConstants.RIGHT) 
				throw new IllegalArgumentException("Unrecognized direction content: should be SwingConstants.LEFT or SwingConstants.RIGHT");
			// Any entry at or before time zero, or failing either edge check, cancels the whole
			// nudge, so all selected entries move together or not at all.
			for (int i = 0; i < list.size(); i++) {
				AudioEntry entry = (AudioEntry)list.get(i);
				Rectangle r = timeline.getUI().getBounds(entry);
				if (entry.getStartTime() + delta < 0) {
					if (entry.getStartTime() > 0)
						delta = Math.min(-entry.getStartTime(), delta);
					else
						return;
				} else if (r.x + r.width + delta < 30) {
					return;
				} else if (r.x + delta > timeline.getWidth() - 30) {
					return;
				}
			}
			// A zero delta would only produce a move that changes nothing.
			if (delta == 0)
				return;
			timeline.translateEntries(list, delta, 0, new Long(0));
		} // END of nudgeAudio 
		
		public void keyReleased(KeyEvent e) {
			int	keyCode = e.getKeyCode();
			if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP) {
				controller.rewindButton.getModel().setPressed(false);
			} else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN) {
				controller.fastForwardButton.getModel().setPressed(false);
			}
		}
	};
	
	
	/**
	 * The animation controller
	 */
	public FRController controller;

	OnionSkinPanel onionSkin = new OnionSkinPanel();
	
	LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();
	LocalizedTabbedPane rightTabs = new LocalizedTabbedPane();
	
	JPanel previewControls = new JPanel();
	
	JPanel previewControls1 = new JPanel(new GridBagLayout());
	
	CardLayout controlsLayout = new CardLayout();
	
	JPanel previewControls2 = new JPanel(controlsLayout);
	
	JobManagerLabeledIdler jobMangerMonitor;
	
	/**
	 * Panel of controls for recording in edit mode
	 */
	JPanel editModeControls = new JPanel(new GridBagLayout());
	/**
	 * Panel of controls for recording in camera mode
	 */
	JPanel cameraModeControls = new JPanel(new GridBagLayout());
	
	/**
	 * Snapshot button (camera)
	 */
	LocalizedButton snapshotButton = new LocalizedButton();
	
	/**
	 * Panel displaying the contents of a library
	 */
	FRLibraryPanel library;
	
	/**
	 * Toolbar for adding a frame in edit mode
	 */
	Toolbar addFrameToolbar = new Toolbar();
	/**
	 * Timeline
	 */
	public FRTimeline timeline;
	
	private Runnable blockRegRunnable = new Runnable() {
		public void run() {
			if (Frames.checkedRegistration()) {
				// The runnable removes itself before unBlock once registration has been checked.
				ActionManager.stopRunnable(this);
				FRWindow.this.unBlock();
			}
		}
	};
	
		Object lastMainComponentWithFocus;
		long lastMainComponentFocusTime = 0;
		


		// Options //
		LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");
			
		// File //
		LocalizedMenuItem newItem;
		LocalizedMenuItem openItem;
		LocalizedMenuItem closeItem;
		LocalizedMenuItem revertItem;
		LocalizedMenuItem saveItem;
		LocalizedMenuItem saveAsItem;
		LocalizedMenuItem printItem;
		LocalizedMenuItem printStoryboardItem;
		LocalizedMenuItem makeItem;
		LocalizedMenuItem batchItem;
		LocalizedMenuItem chromaItem;		
		LocalizedMenuItem collapseItem;
		LocalizedMenuItem expandItem;		
		
		// RecentDocMenu //
		LocalizedMenu recentDocMenu;
		
		public LocalizedCheckBoxMenuItem showRulersItem;
		public LocalizedCheckBoxMenuItem showGuidesItem;
		LocalizedCheckBoxMenuItem snapGuidesItem;
		LocalizedCheckBoxMenuItem lockGuidesItem;
		LocalizedMenuItem clearGuidesItem;
		LocalizedMenuItem cropToGuidesItem;
		
		//Edit//
		LocalizedMenuItem undoItem;
		LocalizedMenuItem redoItem;
		public LocalizedMenuItem cutItem;
		public LocalizedMenuItem copyItem;
		public LocalizedMenuItem pasteItem;
		public LocalizedMenuItem selectAllItem;
		public LocalizedMenuItem selectSimilarItem;
		public LocalizedMenuItem deleteItem;
		public LocalizedMenuItem duplicateItem;
		LocalizedMenuItem unselectItem;
		public LocalizedCheckBoxMenuItem fillHandlesItem;
		public LocalizedCheckBoxMenuItem nodeHandlesItem;
		LocalizedMenu editMenu;
		LocalizedMenu frameMenu;
		
		//Zoom//
		LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu");
		LocalizedMenuItem zoomItem_25 = new LocalizedMenuItem("25%"),
						zoomItem_50 = new LocalizedMenuItem("50%"),
						zoomItem_100 = new LocalizedMenuItem("100%"),
						zoomItem_200 = new LocalizedMenuItem("200%"),						
						zoomItem_500 = new LocalizedMenuItem("500%"),
						zoomItem_1000 = new LocalizedMenuItem("1000%"),
						zoomItem_TOFIT = new LocalizedMenuItem("ApplicationFrame.ZoomToFitMenu");

		// File //
		LocalizedMenu fileMenu = new LocalizedMenu("FileMenuName");
		LocalizedMenu viewMenu = new LocalizedMenu("ViewMenuName");
		LocalizedMenu helpMenu = new LocalizedMenu("HelpMenuName");
		
		

	ActionListener actionManagerListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e instanceof ActionManager.ActionManagerEvent) {
				com.t4l.action.Action src = ((ActionManager.ActionManagerEvent)e).getSourceAction();
				
				// A combined action is judged by each of its parts, so one timing change inside it
				// still updates the timeline.
				if (src instanceof CombinedAction) {
					com.t4l.action.Action [] actions = ((CombinedAction)src).getActions();
					for (int i = 0; i < actions.length; i++) {
						evaluate(actions[i]);
					}
				} else
					evaluate(src);
				
				// keep at least one frame in the project
				if (visualRoot.getChildCount() == 0 && ((ActionManager.ActionManagerEvent)e).getEventType() == ActionManager.DO) {
					com.t4l.action.Action action = addFrame(null);
					action.setTransparent(true);
				}
			}
		}
		
		private void evaluate(com.t4l.action.Action src) {
			// Non-visual actions cause no repaint or timeline update.
			if (!src.isVisual()) return;
			if (src instanceof ReorderAction ||
					src instanceof SetDurationAction ||
					src instanceof AddAction ||
					src instanceof ChangeAudioEntryAction ||
					src instanceof RemoveAction) {
				timeline.notifyTimeChanged();
			} else if (src instanceof SetNameAction) {
				timeline.repaint();
			}
			frameTree.repaint(src.getChangedObjects(false));
			storyboard.repaint(src.getChangedObjects(false));
			controller.updateEnabledState();
			if (isCaptureMode() && src instanceof AddAction) {
				int type = ((AddAction)src).getType();
				// Any AddAction whose type is not 4 leaves capture mode.
				if (type != 4)
					setEditMode();
			}
			
			// Adds made while drawing freehand, polygon or shape keep that tool. Otherwise edit
			// mode and focus are set after the current event has finished.
			if (!isCaptureMode() && src instanceof AddAction && 
					getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE &&
					getVisualCanvasPanel().getMode() != VisualCanvasPanel.POLYGON_MODE &&
					getVisualCanvasPanel().getMode() != VisualCanvasPanel.SHAPE_MODE) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setEditMode();
						vcp.getContentPanel().requestFocus();
					}
				});
			}
		}
	};
	
	/**
	* Enables the controller once the thumbnails are rendered
	*/
	ChangeListener renderFinishedListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			controller.setEnabled(RenderThumbnailJob.isFinished(FRWindow.this));
		}
	};
	
	ChangeListener modeListener = new ChangeListener() {
		boolean wasInCameraMode = false;
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			// Requiring focus means only a user click on the camera button starts camera mode.
			// wasInCameraMode takes the result of setCameraMode, so a failed switch leaves it
			// false.
			if (src == cameraButton && cameraButton.hasFocus() && cameraButton.isSelected() && !wasInCameraMode) {
				wasInCameraMode = setCameraMode();
			} else if (src == editButton && editButton.isSelected() && wasInCameraMode) {
				setEditMode();
				wasInCameraMode = false;
			}
		}
	};
	
	private static boolean addedGlobalShapes = false;
	PropertyChangeListener vcpListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("VisualCanvas Property")) {
				updateControls();
			}
		}
	};

	
	
	SelectionComparator selectionComparator;
	
	ViewMenuListener viewMenuListener = new ViewMenuListener();
	
	private ChangeListener captureRepaintListener;
	
	private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";
	
	/**
	 * Adds a folder, a project file or, for any other file, a frame,
	 * off the event dispatch thread.
	 */
	public void addFileOrFolder(final File file) {
		 // A directory is checked first, then the project file filter, and any other file is added
		 // as one frame with an indeterminate progress panel.
		 if (MiscIO.isDirectory(file, true)) {
		 	MiscAWT.runOffEventDispatchThread(false, new Runnable() {
					public void run() {
						addFolder(file);
					}
				});
		 } else if (Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName())) {
		 	MiscAWT.runOffEventDispatchThread(false, new Runnable() {
					public void run() {
						addFRFile(file);
					}
				});
		 } else {
		 	MiscAWT.runOffEventDispatchThread(false, new Runnable() {
				public void run() {
					FeedbackPanel pm = showFeedbackMonitor(Strings.Get("importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(file)), Strings.Get("LoadingFileDialogTitle"));
					pm.setIndeterminate(true);
					addFrame(file, true /*cache*/, pm);
					pm.finish();
				}
			});
		}
	}
	
	/**
	 * Sets the selection model to match that of the timeline
	 */
	public void syncSelectionToTimeline() {
		Runnable runnable = new Runnable() {
			public void run() {
				double time = timeline.getSelectedTime();
				VisualCanvas vc = visualRoot.getCanvasAtTime(time);
				float percent = 0;
				// With no frame at this time, time 0 shows the first frame and any other time the
				// last, with percent left at 0.
				if (vc == null) {
					// no frame at this time: fall back to the first or the last frame
					if (time == 0)
						vc = visualRoot.getFirstCanvas();
					else
						vc = visualRoot.getLastCanvas();
				} else
					percent = vc.getPercentForTime(
								time - visualRoot.getStartTimeOfCanvas(vc));
				
				// Nothing changes when the preview has no canvas or already shows this frame at
				// this percent.
				if (vcp.getCanvas() == null ||
						(vcp.getCanvas() == vc && percent == vcp.canvasTick))
					return;
				DocumentNode topmost = vc;
				if (!selectionModel.contains(topmost))
					selectionModel.setSingleSelection(topmost);
				timeline.setSelectedTime(time);
				vcp.setCanvas(vc, true, percent);
			}
		};
		// The work runs at once on the event dispatch thread and is queued there from any other
		// thread.
		if (SwingUtilities.isEventDispatchThread()) runnable.run();
		else SwingUtilities.invokeLater(runnable);
	}
	
	/**
	 * Trims the project of objects that are outside the camera view.
	 */
	public void trimProject(FeedbackMonitor p) {
		// Trimming starts at the animation node, not at visualRoot.
		trimNode(animation, p);
	}
	
	protected void trimNode(DocumentNode n, FeedbackMonitor p) {
		// Cancellation is checked once per visited node and ends the whole trim by throwing.
		if (p.isCancelled()) throw new UserCancelledException();
		
		if (n instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)n;
			for (int i = 0; i < vc.getChildCount(); i++) {
				VisualMember member = (VisualMember)vc.getChildAt(i);
				// Only members whose bounds fall wholly outside the canvas bounds are removed.
				if (vc.getBounds().intersects(member.getBounds())) continue;
				try {
					RemoveAction rm = new RemoveAction(docEditor, new DocumentNode [] { member });
					rm.setTransparent(true);
					actionManager.perform(rm);
					// wait until the removal has finished
					while (rm.getState() != 1) {
						try {
							Thread.sleep(40);
						} catch (Exception sleepEx) {
							Thread.yield();
						}
					}
				} catch (LockedException lockedEx) {
					System.err.println("The following error occurred while trying to remove a member from a frame:");
					ErrorManager.println(lockedEx);
				}
			}
		} else if (n instanceof AudioTrack) {
			AudioTrack track = (AudioTrack)n;
			double duration = visualRoot.getDuration();
			for (int i = 0; i < track.getChildCount(); i++) {
				AudioEntry entry = (AudioEntry)track.getChildAt(i);
				// An entry is dropped if it starts after the project ends or ends before time
				// zero. For example, with a 10 s project, an entry starting at 12 s goes.
				if (entry.getStartTime() > duration || entry.getStartTime() + entry.getDuration() < 0) { 
					try {
						RemoveAction rm = new RemoveAction(docEditor, new DocumentNode [] { entry });
						rm.setTransparent(true);
						actionManager.perform(rm);
						while (rm.getState() != 1) {
							try {
								Thread.sleep(40);
							} catch (Exception sleepEx) {
								Thread.yield();
							}
						}
					} catch (LockedException lockedEx) {
						System.err.println("The following error occurred while trying to remove an audio entry from an audio track:");
						ErrorManager.println(lockedEx);
					}
				}
			}
		} else {
			// Only canvases and audio tracks are trimmed. Every other node is just walked for
			// these.
			for (int i = 0; i < n.getChildCount(); i++) {
				DocumentNode child = n.getChildAt(i);
				trimNode(child, p);
			}
		}
	}
}
