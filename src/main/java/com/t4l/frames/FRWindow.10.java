package com.t4l.frames;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {

	public VisualCanvasGroup visualRoot;
	
	public LocalizedCheckBoxMenuItem showRulersItem, showGuidesItem;
	LocalizedCheckBoxMenuItem snapGuidesItem, lockGuidesItem;
	LocalizedMenuItem clearGuidesItem;
	
	/** for determining which content component last had focus */
	Object lastMainComponentWithFocus;
	
	FRSelectionModel selectionModel;
	
	FRStoryboard storyboard;
	
	public FRTimeline timeline;
	
	FRInspector inspector;
	
	FRFrameTree frameTree;
	
	FRLibraryPanel library;
	
	FRPreview vcp;
	
	FRDocumentEditor docEditor;
	
	public FRController controller;

	DefaultTreeModel treeModel;
	
	/**
	 * Deletes the selection, then, when a frame was removed near the end of the frame tree,
	 * selects the nearest frame above it.
	 */
	protected void deleteSelection(boolean fromKey, boolean canDeleteFrame) {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		DocumentNode[] s = docEditor.getSelectionModel().getSelection();

		if(!isDeleteAllowed()) return;

		// An empty selection, or a key press on the current canvas alone while frames may not be
		// deleted, changes nothing.
		if(s.length == 0 || (s.length == 1 && s[0] == getCanvas() && fromKey && !canDeleteFrame)) return;
	
		int r = -1;
		for(int i = 0; i < s.length; i++) {
			if(s [i] instanceof VisualCanvas) {
				// The row is read before the delete because the tree's rows shift once nodes are
				// removed; it points one row above the lead row.
				r = frameTree.getLeadSelectionRow() - 1;
			}
		}

		super.deleteSelection(false);

		// Reselection only happens when the saved row is now at or past the last row and more than
		// one row is left.
		if(r >= frameTree.getRowCount()-1 && frameTree.getRowCount() > 1) {
			TreePath p = null;

			// Walks upward to the first row whose node is not already selected, so the new
			// selection always differs from what is selected.
			for(; r >= 0; r--) {
				p = frameTree.getPathForRow(r);

				if(p != null) {
					DocumentNode obj = 
						((DocumentNode.TreeNodeView)p.getLastPathComponent()).getDocumentNode();
					DocumentNode[] array = new DocumentNode[] {obj};
		
					if(!selectionModel.contains(obj)) {
						selectionModel.setSelection(array);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Frames, frame groups and audio entries are cloned and inserted through their own add paths;
	 * the superclass handles the selection only when none of those are in it.
	 */
	protected boolean duplicateSelection(boolean offset) {
		Object[] obj = getSortedSelection();
		
		Vector clones = null;
		Vector audio = null;

		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof VisualCanvas) {
				if(clones == null) {
					clones = new Vector();
				}

				clones.add(((VisualCanvas)obj[i]).cloneNode()); 
			} else if(obj[i] instanceof VisualCanvasGroup) {
				if(clones == null) {
					clones = new Vector();
				}
				
				clones.add(((VisualCanvasGroup)obj[i]).cloneNode());
			} else if(obj[i] instanceof AudioEntry) {
				if(audio == null) {
					audio = new Vector();
				}
				
				audio.add(((AudioEntry)obj[i]).cloneNode()); 
			}
		}
		
		if(clones == null && audio == null) {
			return super.duplicateSelection(offset);
		} else {
			if(clones != null) {
				addFramesOrGroups((DocumentNode[])clones.toArray(new DocumentNode[clones.size()]), 2);
			}
			
			if(audio != null) {
				addAudioEntries((AudioEntry[])audio.toArray(new AudioEntry[audio.size()]));
			}
			
			return true;
		}
	}
	
	public void selectAll() {
		// A list that has just lost focus, for example to a menu, still counts through
		// lastMainComponentWithFocus.
		if(storyboard.hasFocus() || lastMainComponentWithFocus == storyboard.list) {
			storyboard.selectAll();
		} else if(frameTree.hasFocus() || lastMainComponentWithFocus == frameTree) {
			frameTree.selectAll();
		} else if(timeline.hasFocus() || lastMainComponentWithFocus == timeline) {
			timeline.selectAll();
		} else {
			super.selectAll();
		}
	}
	
	public DefaultTreeModel getTreeModel() {
		return treeModel;
	}
	
	public JMenuItem[][] getRulerContextualMenuItems() {
		return new JMenuItem[][] {
			{showRulersItem},
			{showGuidesItem, snapGuidesItem, lockGuidesItem, clearGuidesItem}
		};
	}
	
	public void setProjectChromakey() {
		Chromakey chromakeyFilter = new Chromakey();
		
		// These stored values are only defaults; a global filter already on the document replaces
		// this object.
		chromakeyFilter.setChromaKeying(false);
		chromakeyFilter.setGlobalKey(PreferenceManager.roaming.getBoolean("filter.chromakey.global", true));
		chromakeyFilter.setChromaKeyColor(PreferenceManager.roaming.getColor("filter.chromakey.color", Color.green));
		chromakeyFilter.setChromaRange(PreferenceManager.roaming.getFloat("filter.chromakey.tolerance", -.5f));
				
		DocumentNode realRoot = visualRoot.getDocument().getRoot();

		Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		
		if(pf != null && pf instanceof Chromakey) {
			chromakeyFilter = (Chromakey)pf;
		}
		
		VisualMember chromaMember = getFirstChromaKeyableMember(true);
		
		// Callers get a NullPointerException carrying a user message when no image or group exists
		// anywhere.
		if(chromaMember == null) throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
		
		BufferedImage image = null;
		boolean cached = false;
		if(chromaMember instanceof VisualImage) {
			cached = chromaMember.isCached();
			image = ((VisualImage)chromaMember).getBufferedImage();
		} else if(chromaMember instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup)chromaMember;
			cached = chromaMember.isCached();
			ImageFilter[] f = vg.getImageFilter();
			// The group's own filters are removed while it is painted so the dialog previews
			// unfiltered pixels, then restored; setDirty forces a fresh paint rather than a stale
			// one.
			vg.setImageFilter(null);
			vg.setDirty(true);
			image = MiscAWT.paint(new Object[] {vg}, null, false, false, true);
			vg.setImageFilter(f);
		}
		
		
		if(image == null) throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
		
		Chromakey originalFilter = null;
		
		// The dialog edits chromakeyFilter in place, so this copy is the only way to tell
		// afterwards whether anything changed.
		originalFilter = (Chromakey)chromakeyFilter.clone();
		
		int value = FRChromakeyDialog.showDialog(this, image, chromakeyFilter);	
		
		
		// Re-caches a member that was cached before the preview work.
		if(cached) chromaMember.cache();
		
		// Preferences and the document change only for a dialog result of 1 with a changed filter.
		if(value == 1 && !chromakeyFilter.equals(originalFilter)) {
			PreferenceManager.roaming.setBoolean("filter.chromakey.global", chromakeyFilter.isGlobalKey());
			PreferenceManager.roaming.setColor("filter.chromakey.color", chromakeyFilter.getChromaKeyColor());
			PreferenceManager.roaming.setFloat("filter.chromakey.tolerance", chromakeyFilter.getChromaRange());
			
			try {
				com.t4l.action.Action a;
				
				// A global key goes on the document root; otherwise the filter is set on the one
				// member used for the preview.
				if(chromakeyFilter.isGlobalKey()) {
					a = new SetImageFilterAction(docEditor, new DocumentNode[] {realRoot}, chromakeyFilter, true, false);
				} else {
					a = new SetImageFilterAction(docEditor, new DocumentNode[] {chromaMember}, chromakeyFilter, false, false);
				}
				
				docEditor.getActionManager().perform(a);
			} catch(Exception e) { }
		} 
	}
	
	/**
	 * Search order: lead selection, any selected node, direct children of the canvas in the
	 * preview, then direct children of every canvas. Nested members are never searched. Returns
	 * null when nothing qualifies.
	 */
	private VisualMember getFirstChromaKeyableMember(boolean checkSelection) {
		if(checkSelection) {
			Object sel = selectionModel.getLeadingSelection();
			
			if(sel != null) {
				if(sel instanceof VisualImage) {
					return (VisualImage)sel;
				} else if(sel instanceof VisualGroup) {
					return (VisualGroup)sel;
				}
			}
			
			Object[] s = selectionModel.getSelection();
			
			for(int i = 0; i < s.length; i++) {
				sel = s[i];
				if(sel != null) {
					if(sel instanceof VisualImage) {
						return (VisualImage)sel;
					} else if(sel instanceof VisualGroup) {
						return (VisualGroup)sel;
					}
				}
			}
			
			VisualCanvas vc = vcp.getCanvas();
			int c = vc.getChildCount();
			for(int i = 0; i < c; i++) {
				DocumentNode node = vc.getChildAt(i);
				
				if(node instanceof VisualImage) {
					return (VisualImage)node;
				} else if(node instanceof VisualGroup) {
					return (VisualGroup)node;
				}
			}
		}
		
		Iterator iter = visualRoot.getCanvasIterator();
		
		while(iter.hasNext()) {
			VisualCanvas vc = (VisualCanvas)iter.next();
			int c = vc.getChildCount();
			for(int i = 0; i < c; i++) {
				DocumentNode node = vc.getChildAt(i);
				
				if(node instanceof VisualImage) {
					return (VisualImage)node;
				} else if(node instanceof VisualGroup) {
					return (VisualGroup)node;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * My Documents and Photos are always off by default, and My Pictures is off on Mac; every
	 * other key is on.
	 */
	public boolean getMediaLibraryDefaultState(String key) {
		if(key.equals(LibraryPanel.KEY_MYDOCUMENTS)) return false;
		
		if(OSTricks.usingMac && key.equals(LibraryPanel.KEY_MYPICTURES)) return false;

		if(key.equals(LibraryPanel.KEY_PHOTOS)) return false;
		
		return true;
	}
	
	public String[] getMediaLibraryKeys() {
		ArrayList keys = new ArrayList();
		
		keys.add(LibraryPanel.KEY_MYDOCUMENTS);
		keys.add(LibraryPanel.KEY_MYPICTURES);
		keys.add(LibraryPanel.KEY_MYMUSIC);
		keys.add(LibraryPanel.KEY_CAMERA);
		keys.add(LibraryPanel.KEY_CLIPART);
		keys.add(LibraryPanel.KEY_PHOTOS);
		keys.add(LibraryPanel.KEY_SOUNDS);
		// iTunes is left out on Linux and iPhoto is offered only on Mac.
		if(!OSTricks.usingLinux) keys.add(LibraryPanel.KEY_ITUNES);
		keys.add(LibraryPanel.KEY_TUTORIALS);
		keys.add(LibraryPanel.KEY_PICS4LEARNING);
		keys.add(LibraryPanel.KEY_DVCAMERA);
		keys.add(LibraryPanel.KEY_MEDIASERVER);
		
		if(OSTricks.usingMac) {
			keys.add(LibraryPanel.KEY_IPHOTO);
		}

		return (String[])keys.toArray(new String[keys.size()]);
	}
	
	/**
	 * Selects every node like the lead selection across all canvases and then gives focus to the
	 * canvas content panel.
	 */
	protected void selectSimilar() {
		DocumentNode cur = getSelectionModel().getLeadingSelection();
		
		boolean isText = TextBubbleEditor.isTextOrTextBubble(cur);
		// Text bubbles count as text, so they are kept out of the image-or-group match.
		boolean isImageOrGroup = !isText && (cur instanceof VisualImage || cur instanceof VisualGroup);
		boolean isTransition = cur instanceof TransitionCanvas;
		boolean isCanvas = !isTransition && cur instanceof VisualCanvas;
		
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		Vector list = new Vector();
		VisualCanvas[] canvii = visualRoot.getCanvases();
		
		for(int i = 0; i < canvii.length; i++) {
			VisualCanvas canvas = canvii[i];
			
			// A transition selects every transition canvas and a plain canvas selects every
			// non-transition canvas; any other node is matched against the children of each
			// canvas.
			if(isTransition && canvas instanceof TransitionCanvas) {
				list.add(canvas);
			} else if(isCanvas && !(canvas instanceof TransitionCanvas)) {
				list.add(canvas);
			} else {
				for(int a = 0; a < canvas.getChildCount(); a++) {
					DocumentNode c = canvas.getChildAt(a);
					if(isText && TextBubbleEditor.isTextOrTextBubble(c)) {
						list.add(c);
					} else if(c.getClass().equals(cur.getClass())) {
						list.add(c);
					} else if(isImageOrGroup && (c instanceof VisualImage || c instanceof VisualGroup) && !TextBubbleEditor.isTextBubble(c)) {
						list.add(c);
					}
				}
			}
		}
		
		getSelectionModel().setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
				
		vcp.getContentPanel().requestFocus();
	}
	
	protected Collection getDefinedPreferences() {
		Vector prefs = ApplicationFrame.makeGeneralPrefs(this);
		// Print handling is removed from the general preferences before the movie-specific ones
		// are added.
		CollectionUtils.filter(prefs, new NotPredicate(new InstanceofPredicate(PrintHandlingPreference.class)));
		prefs.add(new MoviePreference());
		prefs.add(new FramePreference());
		prefs.add(new DrawingShapePreference());
		prefs.add(new SoundAndVideoPreference(AudioUtilities.VALUE_QUALITY_LOW, false, true));
		return prefs;
	}
	
	protected void handlePreferencesUpdate() {
		if(library != null) {
			// The library refresh runs on the event dispatch thread.
			Runnable u = new Runnable() {
				public void run() {
					library.update();
				}
			};
			
			MiscAWT.runInEventDispatchThread(false, u);
		}
	}
	
	/**
	 * Inserts a transition canvas with the current canvas's size; a transition that is the current
	 * canvas or directly follows it is replaced.
	 */
	public void addTransition(Transition transition, TransitionOption option) {
		VisualCanvas oldCanvas = getCanvas();
		
		if(oldCanvas == null) return;
		
		VisualCanvas newCanvas = new TransitionCanvas(transition, option, oldCanvas.getWidth(), oldCanvas.getHeight());

		
		VisualCanvas toRemove = null;
		
		if(oldCanvas instanceof TransitionCanvas) {
			toRemove = oldCanvas;
		} else if(oldCanvas.getNextCanvas() instanceof TransitionCanvas) {
			toRemove = oldCanvas.getNextCanvas();
		}
		
		try {
			com.t4l.action.Action add = new AddAction(getDocumentEditor(), TreePosition.forSibling(oldCanvas), new DocumentNode[] {newCanvas}, false, 0);
	
			if(toRemove != null) {
				RemoveAction remove = new RemoveAction(getDocumentEditor(), new DocumentNode[] {toRemove});
				
				// Add and remove are combined into one action, and the new transition becomes the
				// selection afterwards.
				add = new CombinedAction(add, remove);
				add.setSelectionAfterAction(new DocumentNode[] {newCanvas});
			}
			
			getActionManager().perform(add);
			
			showEditingPanel();
		} catch(Exception e) {
			ErrorManager.println(e);
		}
	}
	
	/**
	 * Applies the recorded stroke and fill to a newly added node. Null, library members, canvases,
	 * canvas groups, freehand sketches and nodes loaded from a graphic file are returned
	 * unchanged.
	 */
	public Object assignRecordedAttributes(Object obj) {
		if(obj == null) return null;
		
		if(obj instanceof VisualMember && ((VisualMember)obj).getValue("library member") != null) return obj;
		
		if((obj instanceof VisualCanvas) || (obj instanceof VisualCanvasGroup)) return obj;
				
		getDocumentEditor();
				
		// Text pasted from an attributed string, or nodes marked "should not reassign", are marked
		// as adjusted but keep their own stroke and fill.
		boolean shouldIgnore = obj instanceof VisualTextBox && ((VisualTextBox)obj).getTransientValue("pasted from attributed string") != null; 
		shouldIgnore = shouldIgnore || (obj instanceof DocumentNode && ((DocumentNode)obj).getTransientValue("should not reassign") != null);
		
		boolean isFreeHandSketch = obj instanceof VisualShape && ((VisualShape)obj).getVectorizer() instanceof SimpleVectorizer;
		boolean isPolygon = obj instanceof VisualShape && ((VisualShape)obj).getVectorizer() instanceof PolygonVectorizer;

		if(isFreeHandSketch) return obj;
		
		Object src = null;
		
		if(obj instanceof DocumentNode) {
			src = ((DocumentNode)obj).getTransientValue("source");
		}
		
		// nodes that come straight from a graphic file keep their own attributes
		if(src instanceof File) {
			File file = (File)src;
			
			if(Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName())) return obj;
		}
		
		if(((DocumentNode)obj).getTransientValue("adjusted yet") == null) {
			((DocumentNode)obj).setTransientValue("adjusted yet", Boolean.TRUE);
		}
		
		if(obj instanceof HasStroke && !shouldIgnore) {
			StrokeEditor.assignRecordedStroke((HasStroke)obj, vcp);
		}
		
		if(obj instanceof HasOptionalFill && !shouldIgnore) {
			FillableEditor.assignRecordedPaint((HasOptionalFill)obj, vcp);
		}
		
		return obj;
	}
	
	public boolean isMemberSupported(VisualMember m) {
		if(m instanceof VisualNetcast || m instanceof VisualTable) return false;
		
		return true;
	}
	
	/**
	 * The recording is resampled to the quality stored in preferences, low by default. A failure
	 * is logged and nothing is added.
	 */
	private void recordAudio() {
		checkSpaceForNewAudio(true);
		
		AudioEntry r = AudioUtilities.record(this);
		
		if(r != null) {
			String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_LOW);

			try {
				AudioUtilities.resampleAudioEntry(r, quality);
				// A new entry is built after resampling so that the duration added reflects the
				// resampled file.
				AudioEntry resampled = new AudioEntry(r.getStartTime(), r.getFile(), r.getName(), r.getDuration());
				addAudioEntry(resampled, null);
			} catch(Exception e) {
				ErrorManager.println(e);
			}
		}
	}
	
	private boolean stopPlayback() {
		if(controller.isPlaying()) {
			controller.stop();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Moves the preview to the canvas at a timeline time. Past the end it shows the last canvas;
	 * at or before zero it shows the first canvas from its start.
	 */
	public void syncPlaybackToTimeline(double time) {
		VisualCanvas vc;
		
		vc = visualRoot.getCanvasAtTime(time);
		
		if(vc == null) {
			if(time > 0) {
				vc = visualRoot.getLastCanvas();
			} else {
				vc = visualRoot.getFirstCanvas();
				time = 0;
			}
		}
		
		float percent = 0;
		
		if(vc != null) {
			// The time is made relative to the canvas: a canvas starting at 4.0 with time 5.5
			// gives 1.5. With no canvas the percent stays 0.
			double canvasTime = time - visualRoot.getStartTimeOfCanvas(vc);
			percent = vc.getPercentForTime(canvasTime);
		}
		
		vcp.setPlaybackCanvas(vc, percent);
	}
	
	class AddActionListener implements ActionListener {
		ApplicationFrame frame;
		
		public AddActionListener(ApplicationFrame frame) {
			this.frame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			
			if(src instanceof AddAction) {
				AddAction action = (AddAction)src;
				
				// For type 0 each added object gets the recorded attributes; the inspector is not
				// refreshed in freehand mode.
				if(action.getType() == 0) {
					Object[] obj = action.getChangedObjects();
					
					for(int i = 0; i < obj.length; i++) {
						assignRecordedAttributes(obj[i]);
					}
					
					if(getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE) {
						inspector.updateSheet();
					}
				}
				
				if(action.getState() == 3) {
					VisualCanvasPanel vcp = getVisualCanvasPanel();
					if(vcp != null) {
						vcp.getContentPanel().repaint();
					}
				}
			}
		}
	}
}
