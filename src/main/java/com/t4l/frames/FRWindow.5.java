package com.t4l.frames;
import com.t4l.NonReportableException;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.commons.lang.ArrayUtils;

@SuppressWarnings("serial")
public class FRWindow extends ApplicationFrame implements PreferenceHandler {

	// -- shape support --
	ToolbarButton addShapeButton;
	LocalizedToggleButton cameraButton = new LocalizedToggleButton(
			new PaddedIcon(Tech4Learning
					.getIcon("frames/resources/buttonCameraMode.png"),
					new Insets(5, 1, 5, 8)));
	LocalizedToggleButton editButton = new LocalizedToggleButton(
			new PaddedIcon(Tech4Learning
					.getIcon("frames/resources/buttonEditMode.png"),
					new Insets(5, 8, 5, 1)));
	DVCapturePanel capturePanel;

	// -- model --
	SimpleDocumentManager docManager;
	FRSelectionModel selectionModel;
	ActionManager actionManager;
	PreferenceManager docPrefs;

	// -- editor --
	FRDocumentEditor docEditor;
	FRPreview vcp;
	CardLayout cardLayout = new CardLayout();
	JPanel cardPanel = new JPanel(cardLayout);

	// -- tree editing --
	VisualTreeAnimation animation;
	public VisualCanvasGroup visualRoot;
	DefaultTreeModel treeModel;
	FRFrameTree frameTree;
	FRInspector inspector;

	// -- pop up menu for additional shapes -- //
	VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7,
			35, 35);
	JPopupMenu extraShapesPopup;

	// -- Controller --
	public FRController controller;

	// -- userinterface --
	LocalizedTabbedPane rightTabs = new LocalizedTabbedPane();
	CardLayout controlsLayout = new CardLayout();
	JPanel previewControls2 = new JPanel(controlsLayout);
	public FRTimeline timeline;

	// set once initializeShapes has run in any window
	private static boolean addedGlobalShapes = false;

	/**
	 * Groups only canvases and canvas groups. Descendants of other selected nodes are dropped
	 * first, so a node and its parent never both move into the group.
	 */
	public void createNewGroup(boolean fromSelection) {
		DocumentNode[] selected = getSortedSelection();
		selected = DocumentNodeUtils.filterRootObjects(selected);
		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas
					|| selected[i] instanceof VisualCanvasGroup) {
				count++;
			}
		}
		// Two passes: the first sizes the array, the second fills it in selection order.
		DocumentNode[] canvases = new DocumentNode[count];
		count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas
					|| selected[i] instanceof VisualCanvasGroup) {
				canvases[count++] = selected[i];
			}
		}
		selected = canvases;
		VisualCanvasGroup group = new VisualCanvasGroup(true);
		// The counter lives on the animation, so group names keep counting across calls on this
		// document. The first group gets the FIRST name and stores 1; the next stores 2 and is
		// named with "2".
		Number counter = (Number) animation.getValue("new_group_counter");
		if (counter == null) {
			group.setName(Strings.Get("UNTITLED_FIRST_GROUP"));
			counter = new Integer(1);
		} else {
			counter = new Integer(counter.intValue() + 1);
			group.setName(Strings.Get("UNTITLED_NTH_GROUP", counter.toString()));
		}
		animation.setValue("new_group_counter", counter);
		TreePosition position;
		int index;
		if (frameTree.getLeadSelectionPath() != null) {
			DocumentNode lead = ((DocumentNode.TreeNodeView) frameTree
					.getLeadSelectionPath().getLastPathComponent())
					.getDocumentNode();
			// walk up from the lead node to the nearest selected ancestor, or past the root
			while (lead != null) {
				if (ArrayUtils.contains(selected, lead))
					break;
				lead = lead.getParent();
			}
			if (lead == null)
				lead = selected[0];
			TreePath path = TreePosition.getPath(lead,
					((DocumentNode.TreeNodeView) frameTree.getRoot())
							.getDocumentNode());
			if (fromSelection) {
				position = TreePosition
						.forNode((DocumentNode) path.getLastPathComponent());
			} else {
				position = TreePosition
						.forSibling((DocumentNode) path.getLastPathComponent());
			}
			// Climbs outward until a parent accepts a group, so the new group never lands inside a
			// node that cannot hold it.
			while (!TreePosition.canAcceptChild(position.parent, group, false)) {
				position = TreePosition.forSibling(position.parent);
			}
			// Plus one inserts the group just after the sibling, not before it.
			index = position.parent.getIndex(position.sibling) + 1;
		} else {
			position = TreePosition.forChildIndex(visualRoot, 0);
			index = 0;
		}
		try {
			com.t4l.action.Action action = new AddAction(docEditor,
					position.parent, group, index, false, 0);
			docEditor.getActionManager().perform(action);
			if (fromSelection) {
				Vector list = new Vector();
				for (int i = 0; i < selected.length; i++) {
					if (selected[i] instanceof VisualCanvas) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualCanvasGroup) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualComponent) {
						list.add(((VisualComponent) selected[i]).getCanvas());
					}
				}
				selected = (DocumentNode[]) (DocumentNode[]) list
						.toArray(new DocumentNode[list.size()]);
				position = TreePosition.forNewChild(group);
				// Moves the chosen nodes into the new group. Components contribute their canvas.
				action = new ReorderAction(docEditor, selected, position,
						frameTree);
				action.setTransparent(true); // don't undo in two separate steps
				action.setSelectionAfterAction(new DocumentNode[] { group });
				docEditor.getActionManager().perform(action);
			}

		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Playback is stopped before the capture preview starts, so the two never run together. Always
	 * returns true.
	 */
	public boolean setCameraMode() {
		stopPlayback();
		controlsLayout.show(previewControls2, "camera");

		cardLayout.show(cardPanel, "capture");
		capturePanel.startPreviewing();
		inspector.updateSheet();
		updateControls();
		getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
		return true;
	}

	public void setEditMode() {
		// controls
		controlsLayout.show(previewControls2, "edit");
		cardLayout.show(cardPanel, "vcp");
		// The camera preview is stopped whenever the editor card is shown.
		capturePanel.stopPreviewing();

		editButton.setSelected(true);
		updateControls();
		getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);

		inspector.updateSheet();
	}


	// send the editor pane to front when we create
	// text or shapes (or other items which are editable)
	public void showEditingPanel() {
		if (rightTabs.getSelectedIndex() != 0) {
			rightTabs.setSelectedIndex(0);
		}
	}

	/**
	 * The GC job never runs while the controller is playing; otherwise the frame's own rule
	 * applies.
	 */
	protected boolean shouldRunGCJob() {
		if (controller.isPlaying()) {
			return false;
		} else {
			return super.shouldRunGCJob();
		}
	}

	/**
	 * Each entry keeps its offset within the track. An entry at 2s with time 5 is placed at 7s.
	 * Entries that fit nowhere are skipped. Returns null when none could be added.
	 */
	public com.t4l.action.Action addAudioTrack(double time, AudioTrack track,
			boolean changeSelection) {
		Vector actions = new Vector();
		for (int i = 0; i < track.getChildCount(); i++) {
			AudioEntry entry = track.getAudioEntry(i);
			com.t4l.action.Action action = addAudioEntry(
					time + entry.getStartTime(), entry);
			if (action != null)
				actions.add(action);
		}
		if (actions.size() < 1)
			return null;
		try {
			final CombinedAction combined = new CombinedAction(actions);

			// Keeps the current selection instead of letting the combined add select the new
			// entries.
			if (changeSelection == false)
				combined.setSelectionAfterAction(docEditor.getSelectionModel()
						.getSelection());

			// add audio entry
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					docEditor.getActionManager().perform(combined);
				}
			});
			return combined;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void checkSpaceForNewAudio(boolean isRecording) {

		double currentTime = getAudioInsertionTime();
		// A recording needs at least 1 second of free room. A file only needs an open insertion
		// point.
		double duration = isRecording ? 1 : 0;

		for (int i = animation.getAudioTrackCount() - 1; i >= 0; i--) {
			if (JTimeline.proofInsertion(animation.getAudioTrack(i), null,
					currentTime, duration)) {
				return;
			}
		}

		if (isRecording)
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForRecording"));
		else
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForFile"));

		// Thrown after the dialog so callers stop without a further error report.
		throw new UserCancelledException();
	}

	// downloads the audio in the background with a progress monitor, then adds it
	public void addAudioFile(final ExtendedURL url, final String name) {
		// Room is checked before downloading, so a full timeline fails without a wasted download.
		checkSpaceForNewAudio(false);

		Thread t = new Thread("Downloading: " + name) {
			public void run() {
				FeedbackMonitor pm = showFeedbackMonitor(name, Strings
						.Get("LibraryDownloadingFileDialogTitle"));

				try {
					File f = MiscIO.downloadURLToTempFile(url
							.getAuthenticatingURL(), pm);
					FRWindow.this.addAudioFile(f, url.getName());
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				} finally {
					// The monitor is finished on success and failure alike.
					pm.finish();
				}
			}
		};
		t.start();
	}

	/**
	 * Requires at least one frame. A null file opens a chooser, and cancelling it returns quietly.
	 * Failures while adding are logged and not rethrown.
	 */
	public void addAudioFile(File file, String name) {
		if (visualRoot.getAllCanvases() == null
				|| visualRoot.getAllCanvases().length == 0)
			throw new NonReportableException(Strings.Get("AudioErrorNoFrames"));

		if (file == null) {
			file = MiscFileDialog.openFileDialog(null, this, AudioUtilities
					.getFilenameFilter(), Strings.Get("AudioFileDialogTitle"));
			if (file == null) {
				return;
			}
		}
		AudioEntry entry;
		try {
			entry = new AudioEntry(file);
			if (name != null) {
				entry.setName(name);
			}
		} catch (Exception ex) {
			ErrorManager.println(ex);
			throw new NonReportableException(Strings.Get("AudioError1", file
					.getName()));
		}

		try {
			addAudioEntry(entry, file);
		} catch (RuntimeException ex) {
			ErrorManager.println(ex);
		}
	}

	/**
	 * Inserts at the selected time, or at the last frame's start when the selection is at or past
	 * the end. Throws when no track can take the entry.
	 */
	public void addAudioEntry(AudioEntry e, File file) {
		final double selectedTime = getAudioInsertionTime();

		final com.t4l.action.Action action = addAudioEntry(selectedTime, e);
		if (action != null) {
			docEditor.getActionManager().perform(action);
		} else {
			if (file == null) {
				throw new RuntimeException(Strings.Get("AudioError2"));
			} else {
				throw new RuntimeException(Strings.Get("AudioError3", file
						.getName()));
			}
		}
	}

	private double getAudioInsertionTime() {
		// at or past the end of the timeline, insert at the start of the
		// last frame instead
		double selectedTime = timeline.getSelectedTime();
		// Example: duration 10s, selection at 10s, last frame starting at 8s gives 8s.
		if (selectedTime >= timeline.getDuration()) {

			final VisualCanvas last = visualRoot.getLastCanvas();
			if (last != null) {
				selectedTime = visualRoot.getStartTimeOfCanvas(last);
			}
		}
		return selectedTime;
	}

	protected void pasteAudioEntry(AudioEntry e) {
		final com.t4l.action.Action action = addAudioEntry(
				timeline.getSelectedTime(), (AudioEntry) e.cloneNode());

		if (action != null) {
			docEditor.getActionManager().perform(action);
		}
	}

	/**
	 * All entries use the same selected time. Each is performed as its own undo step.
	 */
	private void addAudioEntries(AudioEntry[] entries) {

		for (int i = 0; i < entries.length; i++) {
			com.t4l.action.Action action = addAudioEntry(
					timeline.getSelectedTime(), entries[i]);

			if (action != null) {
				docEditor.getActionManager().perform(action);
			}
		}
	}

	/**
	 * Sets the entry's start time, then returns an add action for the audio track with the most
	 * open room, or null. Scanning runs downward with a strict comparison, so on a tie the
	 * higher-numbered track wins.
	 */
	private com.t4l.action.Action addAudioEntry(final double startTime,
			AudioEntry e) {
		com.t4l.action.Action action;
		try {
			e.setStartTime(startTime);
			
			int trackToUse = -1;
			double allowedTime = 0.0;
			for (int i = animation.getAudioTrackCount() - 1; i >= 0; i--) {
				double openTime = JTimeline.getInsertionLength(animation
						.getAudioTrack(i), e, e.getStartTime(), e.getDuration());
				if (openTime > allowedTime) {
					trackToUse = i;
					allowedTime = openTime;
				}
			}
			// this will clip the audio file to fit
			if (allowedTime > 0 && allowedTime < e.getDuration()) {
				MessageDialog.showWarningDialog(this, Strings
						.Get("AudioError.clippedAudio"));
				e.setDuration(allowedTime);
				e.setLooping(true);
			}

			action = null;
			if (trackToUse != -1)
				action = new AddAction(docEditor,
						animation.getAudioTrack(trackToUse), e, false, 0);
			if (action == null) {
				// With fewer than two tracks, a new track is created and the entry goes into it.
				// These adds are performed here rather than returned. The track add is transparent
				// so undo merges it with the entry add.
				if (animation.getAudioTrackCount() < 2) {
					AudioTrack newTrack = new AudioTrack();
					com.t4l.action.Action addTrackAction = new AddAction(
							docEditor, animation, newTrack, false, 0);
					addTrackAction.setTransparent(true);
					docEditor.getActionManager().perform(addTrackAction);
					com.t4l.action.Action addEntryAction = new AddAction(
							docEditor, newTrack, e, false, 0);
					docEditor.getActionManager().perform(addEntryAction);
				} else {
					MessageDialog.showErrorDialog(this, Strings.Get(
							"AudioError3", e.getName()));
				}
			}
			return action;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected void initializeShapes() {
		////////// build ExtraShapes pop up
		extraShapesPopup = new PressupMenu(addShapeButton.getName(),
				addShapeButton, false);
		extraShapesPopup.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		extraShapesPopup.add(extraShapesThumbs, constraints);
		addShapeButton.setPopupMenu(extraShapesPopup);
		// Menu key listeners need Java 1.5. While the popup holds the keyboard, key events are
		// forwarded to the thumbnails so keyboard selection works there.
		if (SystemConfiguration.getJavaVersion() >= 1.5) {
			extraShapesPopup.addMenuKeyListener(new MenuKeyListener() {

				public void menuKeyPressed(MenuKeyEvent e) {
					KeyListener[] kl = extraShapesThumbs.getKeyListeners();
					for (int i = 0; i < kl.length; i++) {
						kl[i].keyPressed(e);
					}
				}

				public void menuKeyReleased(MenuKeyEvent e) {
					KeyListener[] kl = extraShapesThumbs.getKeyListeners();
					for (int i = 0; i < kl.length; i++) {
						kl[i].keyReleased(e);
					}
				}

				public void menuKeyTyped(MenuKeyEvent e) {
					KeyListener[] kl = extraShapesThumbs.getKeyListeners();
					for (int i = 0; i < kl.length; i++) {
						kl[i].keyTyped(e);
					}
				}
			});
		}
		extraShapesThumbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				VisualMember member = extraShapesThumbs.getSelectedMember();
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp == null || vcp.getCanvas() == null)
					return;
				// Picking a shape leaves capture mode first, so the editor panel is visible. A
				// null pick clears the drawing mode.
				if (member != null) {
					if (isCaptureMode())
						setEditMode();
					
					member.setName(Strings.Get("COOL_SHAPES_NAME"));
					vcp.setShapeMode((VisualShape) member);
					selectionModel.setSelection(new DocumentNode[] { vcp
							.getCanvas() });
				} else {
					vcp.setMode(VisualCanvasPanel.NO_MODE);
				}
				extraShapesPopup.setVisible(false);
				updateModeButtons();
			}
		});

		extraShapesThumbs.setDragEnabled(false); // the thumbnails cannot be dragged

		////////// fill ExtraShapes pop up

		if (!addedGlobalShapes) {
			addedGlobalShapes = true;
		}
		// setting the shape updates the addShapeButton icon
		vcp.setShape(CoolShapes.global.getVisualShapes()[0]);
		extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualShapes());
	}

	/**
	 * Uses the document's size, falling back per axis to the stored preference, or 800x600 without
	 * one. Example: width 640 with height 0 gives 640x600 when no preference is stored.
	 */
	public Dimension getDefaultDimension() {
		// fall back to the stored preference size
		Dimension pd = PreferenceManager.roaming.getDimension(
				"Frames.frameDimension", new Dimension(800, 600));
		int w = -1;
		int h = -1;
		if (visualRoot != null) {
			w = visualRoot.getWidth();
			h = visualRoot.getHeight();
		}
		if (w <= 0)
			w = pd.width;
		if (h <= 0)
			h = pd.height;
		return new Dimension(w, h);
	}

	/**
	 * Capture mode follows the camera toggle. It is false while that button is not yet created.
	 */
	public boolean isCaptureMode() {
		if (cameraButton == null)
			return false;
		return cameraButton.isSelected();
	}

	public DVCapturePanel getCapturePanel() {
		return capturePanel;
	}

	/**
	 * Runs once. A non-null document manager means setup is already done.
	 */
	private void init() {
		if (docManager != null)
			return;
		docManager = new SimpleDocumentManager(this);
		selectionModel = new FRSelectionModel();
		actionManager = new ActionManager();
		docPrefs = new PreferenceManager("FR Doc Properties",
				new Properties());
		docEditor = new FRDocumentEditor(docManager, selectionModel,
				actionManager, docPrefs, null, null, null);

		vcp = new FRPreview(this, docEditor);
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Drawing modes bring the editing tab to the front.
				if (evt.getPropertyName().equals("mode")) {
					if (vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE
							|| vcp.getMode() == VisualCanvasPanel.POLYGON_MODE
							|| vcp.getMode() == VisualCanvasPanel.SHAPE_MODE) {
						showEditingPanel();
					}
				} else if (evt.getPropertyName().equals("shape change")) {
					VisualMember m = vcp.getShape();
					if (m != null) {
						// The shape is cloned so that colorizing for the button icon leaves the
						// panel's shape unchanged.
						m = (VisualMember) m.cloneNode();
						BufferedImage b = CoolShapes.colorize(m, 26, 26);
						addShapeButton
								.setIcon(new PaddedIcon(new ImageIcon(b), 3));
					}
				}
			}
		});
		// Routes repaints: audio entries and tracks redraw the timeline, and everything else goes
		// to the preview panel.
		Repaintable repaintable = new Repaintable() {
			public Rectangle getBounds(Object[] obj) {
				return vcp.getRepaintable().getBounds(obj);
			}

			public void repaint(Object obj) {
				if ((obj instanceof AudioEntry) || (obj instanceof AudioTrack)) {
					timeline.repaint();
				} else {
					vcp.getRepaintable().repaint(obj);
				}
			}

			public void repaint(Object[] obj) {
				for (int i = 0; i < obj.length; i++) {
					if ((obj[i] instanceof AudioEntry)
							|| (obj[i] instanceof AudioTrack))
						timeline.repaint();
				}
				// The whole array still goes to the preview panel, audio items included.
				vcp.getRepaintable().repaint(obj);
			}

			public void repaint(java.awt.Rectangle rect) {
				vcp.getRepaintable().repaint(rect);
			}

			public void repaintAll() {
				vcp.getRepaintable().repaintAll();
				timeline.repaint();
			}
		};

		docEditor.setRepaintable(repaintable);
		docEditor.setVisualCanvasPanel(vcp);
		actionManager.setDocumentEditor(docEditor);
		animation = new VisualTreeAnimation(2);
		// The root canvas group is the animation's first child. It starts with one blank frame,
		// which is shown and selected.
		visualRoot = (VisualCanvasGroup) animation.getChildAt(0);
		VisualCanvas blankFrame = createBlankFrame();
		visualRoot.add(blankFrame);
		vcp.setCanvas(blankFrame);
		selectionModel.setSingleSelection(blankFrame);

		treeModel = new DefaultTreeModel(visualRoot.getTreeNodeView());
	}

	public boolean supportsTabbedDocuments() {
		return false;
	}

}
