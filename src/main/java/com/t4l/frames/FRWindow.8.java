package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.AddToMultipleAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Vector;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {
		FRSelectionModel selectionModel;
		ActionManager actionManager;
		FRDocumentEditor docEditor;
		FRPreview vcp;
		VisualTreeAnimation animation;
		public VisualCanvasGroup visualRoot;
		DefaultTreeModel treeModel;
		FRFrameTree frameTree;
		LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();

	protected com.t4l.action.Action addFramesOrGroups(DocumentNode[] docNodeArray, int pasteType) {
		DocumentNode[] selection = getSortedSelection();

		// get target node
		DocumentNode targetNode = null;
		// The target is the last node of the sorted selection, or the leading selection when
		// nothing is selected.
		if (selection != null && selection.length > 0)
			targetNode = selection[selection.length-1];
		else
			targetNode = selectionModel.getLeadingSelection();

		// make sure its a visual canvas or a group
		com.t4l.action.Action paste = null;

		// A member stands for its canvas, so the paste lands next to that frame.
		if (targetNode instanceof VisualMember)
			targetNode = ((VisualMember) targetNode).getCanvas();
		
		try {
			DocumentNode parentNode = visualRoot;
			int ix;

			int groupCtr = 0;
			for (int i = 0; i < docNodeArray.length; i++)
				if (docNodeArray[i] instanceof VisualCanvasGroup) groupCtr++;

			// Tab 0 places the nodes relative to the frame tree. Any other tab inserts at the top
			// level after the target's top-level group.
			if (leftTabs.getSelectedIndex() == 0) {
				if (targetNode instanceof VisualCanvas || targetNode instanceof VisualCanvasGroup) {
					// while the target node's path is hidden in the frame tree,
					// move up to its parent
					TreePath tp = TreePosition.getTreeNodePath(targetNode, visualRoot);
					while (targetNode != null && !frameTree.isVisible(tp)) {
						targetNode = targetNode.getParent();
					}
				}
				// Inserts right after the target canvas. A canvas without a parent is looked up in
				// the root.
				if (targetNode instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) targetNode;
					if (vc.getParent() != null) parentNode = vc.getParent();
					ix = parentNode.getIndex(vc)+1;
				} else if (targetNode instanceof VisualCanvasGroup) {
					
					TreePath tp = TreePosition.getTreeNodePath(targetNode, visualRoot);
					VisualCanvasGroup group = (VisualCanvasGroup) targetNode;
					parentNode = group;

					if (parentNode == null) {
						parentNode = visualRoot;
						ix = parentNode.getChildCount();
					} else if (groupCtr <= 0 && docNodeArray.length <= 1 && (parentNode.getChildCount() <= 0 || !frameTree.isCollapsed(tp)) ) {
						ix = parentNode.getChildCount();
					} else {
						parentNode = parentNode.getParent();
						ix = parentNode.getIndex(group)+1;
					}
				} else {
					// Without a canvas or group target, the nodes are appended to the root.
					ix = parentNode.getChildCount();
				}
			} else {
				// if the target node is in the structure area but the library tab
				// is showing, we need to get the top-level group that the target node
				// string exists on
				while (targetNode != null && targetNode.getParent() != visualRoot)
					targetNode = targetNode.getParent();

				// the target node is the top-level group, we'll use it to determine the ix
				// and we'll insert the nodes at the top level of the animation
				if (targetNode != null && targetNode.getParent() == visualRoot) {
					ix = parentNode.getIndex(targetNode)+1;
				} else {
					ix = parentNode.getChildCount();
				}
			}
			if (parentNode == null)
				throw new NullPointerException("No parent node.");

			// Paste types 1 and 2 keep the durations they carry. All other types get default
			// durations first.
			if (pasteType != 2 && pasteType != 1)
				setDefaultDuration(docNodeArray);
			resizeCanvases(docNodeArray);

			paste = new AddAction(getDocumentEditor(), parentNode, docNodeArray, ix, false, pasteType);

			double insertionTime = 0;
			// Audio start times begin where the canvas before the insertion index ends, or at 0
			// when there is none.
			VisualCanvas prevCanvas = (VisualCanvas) visualRoot.getCanvas(ix-1);
			if (prevCanvas != null) {
				insertionTime = visualRoot.getStartTimeOfCanvas(prevCanvas) + prevCanvas.getDuration();
			}
			Vector audioEntries = new Vector();
			for (int i = 0; i < docNodeArray.length; i++) {
				insertionTime = getMatchedAudioAction(audioEntries, docNodeArray[i], insertionTime);
			}
			if (audioEntries.size() > 0) {
				CombinedAction audioPaste = new CombinedAction(audioEntries);
				paste = new CombinedAction(paste,audioPaste);
			}
			// Any audio actions are combined with the add, so both are performed together.
			if (paste != null) docEditor.getActionManager().perform(paste);

			// Off the event thread this blocks, polling every 20 ms, until the action manager has
			// no pending actions, so callers get back a paste that has already been applied. An
			// interrupt only yields and keeps waiting.
			if (!SwingUtilities.isEventDispatchThread()) {
				while (docEditor.getActionManager().getPendingActionCount() > 0) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
			}
			return paste;
		} catch (LockedException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Walks canvases depth first, adding an audio action at each canvas's start time. Returns the
	 * time just after the node, so the next sibling starts there.
	 */
	private double getMatchedAudioAction(Vector actions, DocumentNode node, double insertionTime) {
		if (node instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) node;
			AudioEntry ae = vc.getAudioEntry();
			if (ae != null) {
				com.t4l.action.Action action = addAudioEntry(insertionTime, ae);
				if (action != null) actions.add(action);
			}
			insertionTime += vc.getDuration();
		} else if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup group = (VisualCanvasGroup) node;
			for (int i = 0; i < group.getCanvasCount(); i++) {
				insertionTime = getMatchedAudioAction(actions, group.getCanvas(i), insertionTime);
			}
		}
		return insertionTime;
	}
	private void resizeCanvases(DocumentNode[] nodes) {
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode node = nodes[i];
			if (node instanceof VisualCanvas)
				resizeCanvas((VisualCanvas) node);
			else if (node instanceof VisualCanvasGroup)
				resizeCanvases(((VisualCanvasGroup) node).getChildArray());
		}
	}
	private void setDefaultDuration(DocumentNode[] nodes) {
		// get default duration from the preferences
		int newTimeScale = 600;
		// The default duration is the "Frames.frameTicks" preference in ticks of a 600 timescale,
		// rounded. For example, 0.5 * 600 + 0.5 = 300.5, giving cadence 300.
		int newCadence = (int) (PreferenceManager.roaming.getFloat("Frames.frameTicks", 0.5F)*newTimeScale+0.5);

		for (int i = 0; i < nodes.length; i++) {
			DocumentNode node = nodes[i];
			if (node instanceof VisualCanvas) {
				Number cadence = (Number) ((VisualCanvas) node).getValue("cadence");
				Number timescale = (Number) ((VisualCanvas) node).getValue("timescale");
				// Defaults apply only when a canvas lacks a cadence or a timescale, so the
				// timescale below is always set.
				if (cadence == null || timescale == null) {
					((VisualCanvas) node).setCadence(newCadence);
					((VisualCanvas) node).setTimeScale(newTimeScale);
				}
				AudioEntry ae = ((VisualCanvas) node).getAudioEntry();
				// A canvas with audio gets a cadence that matches the audio length. For example, a
				// duration of 2.0 at timescale 600 gives 1200.
				if (ae != null) {
					((VisualCanvas) node).setCadence((int) (ae.getDuration()*((VisualCanvas) node).getTimeScale()+0.5));
				}
			} else if (node instanceof VisualCanvasGroup) {
				setDefaultDuration(((VisualCanvasGroup) node).getChildArray());
			}
		}
	}
	public static boolean isVB2Doc(File f) {
		// The ".vbd" check is case-sensitive. Files matching the graphic, image or movie filter
		// are rejected without being opened.
		if (f.getAbsolutePath().endsWith(".vbd")) return true;
		if (Tech4Learning.getGraphicImageMovieFileFilter().accept(f.getParentFile(), f.getName())) return false;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			// VB 2.0 documents begin with the byte 'P'
			int firstByte = fin.read();
			// An empty file reads -1 and is not treated as VB 2.0. Any exception also counts as
			// not VB 2.0.
			if (firstByte == 'P') return true;
			return false;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				fin.close();
			} catch (Exception ex) {
			}
		}
	}
	public DocumentNode parse(File document, FeedbackPanel pm, boolean convertToCurrentFormat, boolean finish) throws Exception {
		// import VB20 file
		if (isVB2Doc(document)) {
			VisualTreeAnimation animation = null;
			FileInputStream fin = null;
			if (pm != null) {
				pm.setNote(Strings.Get("OpeningDocument"));
				pm.setTitle(Strings.Get("OpeningDocumentDialogTitle"));
			}
			try {
				fin = new FileInputStream(document);
				VBAnimation anim = new VBAnimation(fin, pm);
				if (pm != null) {
					pm.setIndeterminate(true);
					pm.setNote(Strings.Get("Converting20Format"));
				}
				animation = anim.convertToVisualAnimation();
				if (pm != null && finish) pm.finish();
				return animation;
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			} finally {
				try {
					fin.close();
				} catch (Exception ex) {
				}
			}
		}

		return super.parse(document, pm, convertToCurrentFormat, finish);
	}
	public DocumentNode parseNewDocument(File file, FeedbackPanel pm, boolean convertToCurrentFormat, boolean finish) throws Exception {
		// An image file opens as a new animation whose first child holds one canvas containing the
		// image.
		if (Tech4Learning.getGraphicImageFileFilter().accept(file, file.getName())) {
			VisualTreeAnimation animation = new VisualTreeAnimation(2);
			// the new document starts with a canvas holding the image
			VisualCanvas canvas = createCanvas(file, true, MiscIO.getHumanReadableFileName(file), pm);
			animation.getChildAt(0).add(canvas);
			return animation;
		}
		return super.parseNewDocument(file, pm, convertToCurrentFormat, finish);
	}
	public void paste() {
		boolean paste2 = false;
		Object[] selected = selectionModel.getSelection();

		// determine if the selection reaches beyond the current frame
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualComponent) {
				if (((VisualComponent) selected[i]).getCanvas() != vcp.getCanvas()) {
					paste2 = true;
					break;
				}
			} else if (selected[i] instanceof VisualCanvasGroup) {
				paste2 = true;
				break;
			}
		}
		if (!paste2) {
			super.paste();
		} else {
			// Pasting into several frames runs on its own thread. Any exception, including the
			// rejections below, falls back to an ordinary paste.
			Thread thread = new Thread() {
				public void run() {
					try {
						pasteMultiple();
					} catch (Exception ex) {
						System.err.println("The following error occurred while attempting to paste into multiple frames:");
						ErrorManager.println(ex);
						System.err.println("... attempting a normal paste operation instead.");
						paste2();
					}
				}
			};
			thread.start();
		}
	}
	private void paste2() {
		super.paste();
	}
	protected void pasteMultiple() {
		// get the objects on the clipboard
		Object data = ClipboardManager.javaObjects;
		if (data == null) {
			data = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		}

		Object[] array;
		if (data instanceof Vector) {
			array = ((Vector) data).toArray();
		} else {
			array = new Object[]{data};
		}

		// make sure the vector contains no canvases or groups (frames or groups)
		for (int i = 0; i < array.length; i++) {
			// Frames and groups can't be pasted into multiple frames; throwing here triggers the
			// ordinary-paste fallback.
			if (array[i] instanceof VisualCanvas ||
			    array[i] instanceof VisualCanvasGroup)
				throw new RuntimeException("Cannot paste a frame or a group into multiple frames.");
		}

		// lets duplicate all the nodes
		for (int i = 0; i < array.length; i++) {
			// The pasted nodes are clones, not the clipboard's own objects.
			if (array[i] instanceof DocumentNode)
				array[i] = ((DocumentNode) array[i]).cloneNode();
		}

		Vector vmOnly = new Vector();

		// iterate through the members again and create drawable versions of each
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualMember) {
				((VisualMember) array[i]).setLocked(false);
				vmOnly.add(array[i]);
			} else {
				try {
					// Non-member clipboard data is converted to members. A failure for one item is
					// logged and the other items are still pasted.
					VisualMember[] newMembers = VisualMember.createVisualMember(array[i], null);
					layoutPastedObjects(newMembers);
					for (int j = 0; j < newMembers.length; j++) vmOnly.add(newMembers[j]);
				} catch (Exception ex) {
					ErrorManager.println(ex);
				}
			}
		}

		if (vmOnly.size() == 0) throw new RuntimeException(Strings.Get("MultiplePasteError1"));

		// lets build up a list of all the visual canvases in the selection
		HashSet canvases = new HashSet();
		Object[] selection = selectionModel.getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualComponent) {
				VisualCanvas vc = ((VisualComponent) selection[i]).getCanvas();
				if (!canvases.contains(vc))
					canvases.add(vc);
			} else if (selection[i] instanceof VisualCanvasGroup) {
				VisualCanvas[] vcArr = ((VisualCanvasGroup) selection[i]).getCanvases();
				for (int b = 0; b < vcArr.length; b++)
					if (!canvases.contains(vcArr))
						canvases.add(vcArr[b]);
			}
		}
		// if we didn't get any, throw an exception
		if (canvases.size() == 0)
			throw new RuntimeException(Strings.Get("PasteError1"));

		FeedbackMonitor pm = showFeedbackMonitor(Strings.Get("PASTING"), Strings.Get("PASTING"));
		pm.setIndeterminate(true);
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
			Thread.yield();
		}
		try {
			DocumentNode[] parents = (DocumentNode[]) canvases.toArray(new DocumentNode[canvases.size()]);
			DocumentNode[] children = (DocumentNode[]) vmOnly.toArray(new DocumentNode[vmOnly.size()]);

			// If no parents remain after filtering, nothing is pasted, but the monitor is still
			// finished.
			parents = AddToMultipleAction.filterParents(parents, children);

			if (parents.length > 0) {
				AddToMultipleAction paste = new AddToMultipleAction(docEditor, parents, children, -1, false, 1);
				// DefaultTreeModel.reload() collapses the frame tree, so this hook records the
				// expanded paths first and re-expands them afterwards. Paths that no longer
				// resolve return row -1 and are skipped.
				paste.addActionHook(new Runnable() {
					public void run() {
						int c = frameTree.getRowCount();
						int ctr = 0;
						// Two passes: the first counts the expanded rows to size the array, and
						// the second fills it.
						for (int i = 0; i < c; i++) {
							if (frameTree.isExpanded(i)) ctr++;
						}
						TreePath[] expanded = new TreePath[ctr];
						ctr = 0;
						for (int i = 0; i < c; i++) {
							if (frameTree.isExpanded(i)) {
								expanded[ctr++] = frameTree.getPathForRow(i);
							}
						}
						MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							treeModel.reload();
						}});
						for (int i = 0; i < expanded.length; i++) {
							int r = frameTree.getRowForPath(expanded[i]);
							if (r != -1) frameTree.expandRow(r);
						}
					}
				});
				actionManager.perform(paste);
			}
		} catch (UserCancelledException ex) {
			// do nothing
		} catch (LockedException ex) {
			ex.printStackTrace();
		} finally {
			pm.finish();
		}
	}
	public void pasteObjects(Object[] obj) {
		int groupCtr = 0;
		int canvasCtr = 0;

		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualCanvasGroup)
				groupCtr++;
			else if (obj[i] instanceof VisualCanvas)
				canvasCtr++;
		}

		// Groups take precedence: if any group is present, only the groups are pasted and any
		// canvases or other objects are dropped.
		if (groupCtr > 0) {
			VisualCanvasGroup[] group = new VisualCanvasGroup[groupCtr];
			groupCtr = 0;
			for (int i = 0; i < obj.length; i++)
				if (obj[i] instanceof VisualCanvasGroup)
					group[groupCtr++] = (VisualCanvasGroup) obj[i];
			addFramesOrGroups(group, 1);
			return;
		} else if (canvasCtr > 0) {
			VisualCanvas[] c = new VisualCanvas[canvasCtr];
			canvasCtr = 0;
			for (int i = 0; i < obj.length; i++)
				if (obj[i] instanceof VisualCanvas)
					c[canvasCtr++] = (VisualCanvas) obj[i];
			addFramesOrGroups(c, 1);
			return;
		}
		// Reached only when there are no canvases or groups.
		super.pasteObjects(obj);
	}
	public void cropToGuides() {
		VisualCanvas vc = getCanvas();

		Guides guides = vc.getGuides();
		// Cropping without guides throws.
		if (guides == null) throw new NullPointerException("There are no guides.");
		Rectangle2D r = vc.getBounds();
		// Each axis is cropped only with at least two guides, using the outermost pair. The crop
		// applies to every canvas under the root.
		if (guides.getHorizontalGuideCount() >= 2) {
			double y1 = guides.getMinHorizontalGuide();
			double y2 = guides.getMaxHorizontalGuide();
			r.setFrame(r.getX(), y1, r.getWidth(), y2-y1);
		}
		if (guides.getVerticalGuideCount() >= 2) {
			double x1 = guides.getMinVerticalGuide();
			double x2 = guides.getMaxVerticalGuide();
			r.setFrame(x1, r.getY(), x2-x1, r.getHeight());
		}
		try {
			CropCanvasAction crop = new CropCanvasAction(docEditor, visualRoot.getCanvases(), r);
			crop.setSelectionAfterAction(selectionModel.getSelection());
			docEditor.getActionManager().perform(crop);
		} catch (LockedException ex) {
			ex.printStackTrace();
		}
	}
	public boolean isFileAddedToRecentDocuments(Object d, File f) {
		// Only files accepted by the FR/VBD filter are added to the recent documents.
		if (f != null && Tech4Learning.getFRVBDFileFilter().accept(f, f.getName())) return true;
		return false;
	}

	public void preferencesRequested() {
		showPreferences();
	}
	public boolean usesMagnificationSlider() {
		return false;
	}
}
