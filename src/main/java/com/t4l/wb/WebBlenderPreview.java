/*
 * Shows and edits a document's pages in a canvas panel, and also drives one shared full screen
 * playback window. Dropped items are first normalized: nested arrays are flattened, canvases
 * removed and URLs wrapped. They are then routed: shapes are rescaled, folders become new pages,
 * project files are opened, audio is attached, and other files or URLs become visual members;
 * anything left goes to the superclass. Changing page or mode rebuilds a list of animation members
 * from the master group and the current page, and reloads that page's audio entry; both play only
 * in playback mode. The static window and fullScreenPreview fields hold the full screen session
 * for every instance: showFullScreen refuses to run while they are set, and dismissFullScreen
 * clears them.
 */
package com.t4l.wb;

import com.obberex.window.WindowList;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.VisualAnimationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualNetcastControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WebBlenderPreview extends DroppableVisualCanvasPanel {
	private static final String EXIT_FULL_SCREEN_PREVIEW = "WebBlenderPreview.exitFullScreenPreview";
	public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";

	/**
	 * Owning frame; it supplies the page groups, master pages, inspector, storyboard and the
	 * navigation actions used below.
	 */
	protected WebBlenderFrame frame;

	@Override
	public boolean isDropEnabled() {
		// Drops are refused in playback mode even when the superclass would accept them.
		if(!super.isDropEnabled())
			return false;
		if(getMode()==PLAYBACK_MODE)
			return false;
		return true;
	}
	@Override
	public int getMouseWheelDefaultBehavior() {
		return MOUSE_WHEEL_SCROLLS;
	}	
	public WebBlenderPreview(WebBlenderFrame frame, VisualDocumentEditor d) {
		super(d);

		this.frame=frame;

		// Captured so ShowContextualMenuRunnable has a component to show the popup on.
		contents = getContentPanel();

		controls.add(new VisualAnimationControls(this,getDocumentEditor()));
		controls.add(new VisualNetcastControls(this,getDocumentEditor()));

		setClippingCanvas(true);
		setDragAlpha(1f);

		setRulerUnits(6);
		setScrollbarVisible(true);
		setBorder(BorderFactory.createLoweredBevelBorder());
		
		// Closing the frame pauses animations rather than stopping them.
		frame.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				pauseAnimations();
			}
		});
		
		// Bound through defineAction, so inside an ApplicationFrame the arrow keys turn pages only
		// in playback mode and only while no text box is being edited. Right goes to the next
		// page, left to the previous, up to the first and down to the last.
		defineAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0),frame.actions.nextPage);
		defineAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),frame.actions.prevPage);
		defineAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_UP,0),frame.actions.firstPage);
		defineAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0),frame.actions.lastPage);

		setClippingCanvas(true);
		setContentInsets(new Insets(18,18,18,18));
		
		// While the full screen preview is showing, any window list change that leaves a modal
		// dialog open ends full screen. Because fullScreenPreview is static, every instance
		// registers this check.
		WindowList.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(fullScreenPreview!=null&&fullScreenPreview.isShowing()) {
					Window[] windows = WindowList.getWindows(false,false);
					for(int i = 0; i < windows.length; i++) {
						if(windows[i] instanceof Dialog&&((Dialog)windows[i]).isModal()) {
							// The full screen page must be copied back before dismissFullScreen
							// runs, because that call nulls fullScreenPreview.
							setCanvas(fullScreenPreview.getCanvas());
							dismissFullScreen();
							break;
						}
					}
				}
			}
		});
		
		VisualTransformControls.get(this).setDoubleClickCyclingHandles(false);

		// The frame's zoom buttons set the "zoomMode" client property; the preview zooms by it.
		addPropertyChangeListener("zoomMode", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// A null new value, such as when the property is cleared, leaves the zoom
				// unchanged.
				if (e.getNewValue() != null)
					setZoom((String)e.getNewValue());
			}
		});
	}

	/**
	 * The zoom mode a document is shown in when it is opened.
	 */
	public String getDefaultBehavior() {
		// The full screen subclass built in showFullScreen returns ZOOM TO FIT instead.
		return "ZOOM TO WIDTH";
	}

	public String getDefaultZoom() {
		// Delegates, so overriding getDefaultBehavior also changes the default zoom.
		return getDefaultBehavior();
	}

	/**
	 * One menu is reused; showContextualMenu empties it on each request.
	 */
	JPopupMenu contextualMenu = new JPopupMenu();

	JComponent contents;
	/**
	 * Fetched from the inspector on the first menu request and kept for the life of the panel.
	 */
	Editor[] editors;

	@Override
	public boolean showContextualMenu(int mode, VisualComponent c, MouseEvent e) {
		// A click on empty space targets the frame's current page.
		if(c==null)
			c = frame.getCanvas();
		if(c==null){
			return false;
		}

		if(isPopupVisible()) {
			return true;
		}

		if(editors==null)
			editors = frame.getInspector().getEditorInspectorSheet().getEditors();

		contextualMenu.removeAll();

		// The menu is cleared before this return, so nothing stale can appear later.
		if(getMode()==PLAYBACK_MODE)
			return true;

		for(int editorIndex = 0; editorIndex < editors.length; editorIndex++) {
			// Suggestions are offered only for unlocked components, at the click point converted
			// to abstract canvas coordinates.
			if(editors[editorIndex] instanceof SpellCheckEditor&&!c.isLocked()) {
				((SpellCheckEditor)editors[editorIndex]).updateContextualMenuSuggestions(contextualMenu,c,transformToAbstract(e.getPoint()),e);
			}
		}

		SelectionModel s = getSelectionModel();

		// Right-clicking an unselected component makes it the only selection. Clicking inside an
		// existing multiple selection keeps that selection.
		if(!s.contains(c)) {
			s.setSingleSelection(c);
		}

		// Compound editors are expanded so that each visible sub-editor contributes its own
		// entries.
		if(contextualMenu.getComponentCount()==0) {
			for(int editorIndex = 0; editorIndex < editors.length; editorIndex++) {
				if(editors[editorIndex] instanceof CompoundObjectEditor) {
					Editor[] subEditors = ((CompoundObjectEditor)editors[editorIndex]).getEditors();
					for(int i = 0; i < subEditors.length; i++) {
						if(subEditors[i].shouldShow())
							subEditors[i].updateContextualMenu(contextualMenu,c,transformToAbstract(e.getPoint()));
					}
				} else if(editors[editorIndex].shouldShow())
					editors[editorIndex].updateContextualMenu(contextualMenu,c,transformToAbstract(e.getPoint()));
			}
		}

		if(contextualMenu.getComponentCount()>0){
			// The popup is sized now but shown on a later event queue turn. The raw event point is
			// used as the position on contents.
			contextualMenu.setSize(contextualMenu.getPreferredSize());
			Runnable runnable = new ShowContextualMenuRunnable(e.getPoint());
			SwingUtilities.invokeLater(runnable);
			return true;
		}

		return false;
	}
	
	class ShowContextualMenuRunnable implements Runnable{
		Point mouseLoc;
		public ShowContextualMenuRunnable(Point point){
			mouseLoc = point;
		}

		public void run() {
			contextualMenu.show(contents,mouseLoc.x,mouseLoc.y);
		}		
	}

	/** Expands nested arrays into one array and drops null entries. */
	private static Object[] flatten(Object[] array) {
		// ctr counts leaf items, and flat becomes false once a nested array survives or a null is
		// seen. Example: {a,{b},null} rewrites array[1] to b and counts 2; the null clears flat,
		// giving {a,b}. Example: {a,{b,c}} keeps the nested pair and counts 3, giving {a,b,c}.
		int ctr = 0;
		boolean flat = true;
		for(int i = 0; i<array.length; i++) {
			if(array[i] instanceof Object[]) {
				Object[] nested = (Object[])array[i];
				nested = flatten(nested);
				// A nested array that is empty after flattening adds nothing to ctr, so it
				// disappears from the result.
				if(nested.length==1) {
					array[i] = nested[0];
				} else {
					array[i] = nested;
					flat = false;
				}
				ctr += nested.length;
			} else if(array[i]!=null)
				ctr++;
			else
				flat = false;
		}
		// When no nested array or null entry remains, the input array itself is returned,
		// including the in-place rewrites made above.
		if(flat&&ctr==array.length)
			return array;

		Object[] result = new Object[ctr];
		ctr = 0;
		for(int i = 0; i<array.length; i++) {
			if(array[i] instanceof Object[]) {
				Object[] nestedItems = (Object[])array[i];
				for(int j = 0; j<nestedItems.length; j++)
					result[ctr++] = nestedItems[j];
			} else if(array[i]!=null)
				result[ctr++] = array[i];
		}
		return result;
	}

	private static Object[] removeCanvases(Object[] array) {
		// Counts the non-canvas entries. When none are canvases the same array is returned;
		// otherwise the result is a new array with canvases removed and order kept.
		int ctr = 0;
		for(int i = 0; i<array.length; i++)
			if(!(array[i] instanceof VisualCanvas))
				ctr++;
		if(ctr==array.length)
			return array;

		Object[] newArray = new Object[ctr];
		ctr = 0;
		for(int i = 0; i<array.length; i++)
			if(!(array[i] instanceof VisualCanvas))
				newArray[ctr++] = array[i];

		return newArray;
	}

	/**
	 * An empty array means the drop was consumed here: as a netcast episode, as audio, or by a
	 * controls object. Null means it was turned into pages, opened as a document, or abandoned at
	 * a dialog. A non-empty array gives the new members to the caller. All other cases fall
	 * through to the superclass.
	 */
	public VisualMember[] dropAtPoint(Object[] obj, Point p, int dropAction, FeedbackPanel fm) throws Exception {
		Point2D p2 = null;
		// p may be null; p2 then stays null and is passed on unchanged.
		if(p!=null)
			p2 = transformToAbstract(p);

		// The component under the drop point; it is used later to tell whether the drop landed on
		// a netcast.
		VisualComponent dropObject = getComponentAtPoint(p2,true,0,false,false,true,false);

		obj = flatten(obj);

		obj = removeCanvases(obj); // always ignore Canvases dropped onto the preview panel

		// For example, a drop made only of canvases ends here with an empty array, and the
		// superclass is not called.
		if(obj.length==0)
			return new VisualMember[0];

		// Plain URLs are wrapped so that the ExtendedURL branch below handles them.
		for(int i = 0; i<obj.length; i++)
			if(obj[i] instanceof URL) {
				URL url = (URL)obj[i];
				obj[i] = new ExtendedURL(url);
			}

		// Only the first entry's type chooses the branch. The File branch casts every entry, so it
		// requires all entries to be Files.
		if(obj[0] instanceof VisualShape){
			VisualShape shape = (VisualShape)obj[0];
			// After rescaling, the shape still goes to the superclass at the end of this method.
			rescaleVisualMember(shape);			
		}
		
		else if(obj[0] instanceof File) {
			// folderFiles gathers the supported files from folders plus any loose files.
			// folderMessage limits the confirmation dialog to one per drop. needToReturn records
			// that a folder was seen.
			Vector folderFiles = new Vector();
			boolean folderMessage = false;
			boolean needToReturn = false;
			for(int i = 0; i<obj.length; i++) {
				File file = (File)obj[i];
				if(file.isDirectory()) {
					File[] list = file.listFiles();
					// listFiles gives null on an I/O failure. That is treated as empty, which ends
					// the drop with the FolderEmpty message.
					if(list==null)
						list = new File[0];
					Arrays.sort(list,new NaturalFileComparator(true));
					// One empty folder aborts the whole drop, even if other entries were valid.
					if(list.length==0) {
						MessageDialog.showErrorDialog(frame,Strings.Get("FolderEmpty"));
						return null;
					}

					Vector fileList = new Vector();
					for(int j = 0; j<list.length; j++) {
						if(list[j].isFile()) {
							// Only direct child files that pass the image, movie, SWF or text
							// filters are taken. Subfolders are skipped, not searched.
							if(Tech4Learning.getGraphicImageMovieSWFFileFilter().accept(list[j].getParentFile(),list[j].getName())||Tech4Learning.getTextFileFilter().accept(list[j].getParentFile(),list[j].getName()))
								fileList.add(list[j]);
						}
					}
					if(fileList.size()==0) {
						MessageDialog.showErrorDialog(frame,Strings.Get("NoSupportedFiles"));
						return null;
					}

					if(!folderMessage) {
						folderMessage = true;

						// When the master list is visible, the user is warned, and on confirmation
						// the storyboard is switched to pages before adding them.
						if(frame.getStoryboard().isMasterListVisible()) {
							StringBuffer message = new StringBuffer();
							message.append(Strings.Get("WebBlenderPreview.DropFolderOnMasterPagesMessage"));
							message.append("\n\n");
							message.append(Strings.Get("WebBlenderPreview.DropFolderMessageOption"));
							int m = MessageDialog.showDialog(frame,Strings.Get("WebBlenderPreview.DropFolderMessageTitle"),MessageDialog.WARNING_ICON,message.toString(),null,MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS),null,null,null,true);
							// Any answer other than index 1 of the NO_YES options cancels the drop
							// and returns null.
							if(m!=1)
								return null;
							frame.getStoryboard().getPagesButton().doClick();
						} else {
							StringBuffer message = new StringBuffer();
							message.append(Strings.Get("WebBlenderPreview.DropFolderMessage"));
							message.append("\n\n");
							message.append(Strings.Get("WebBlenderPreview.DropFolderMessageOption"));
							int m = MessageDialog.showDialog(frame,Strings.Get("WebBlenderPreview.DropFolderMessageTitle"),MessageDialog.WARNING_ICON,message.toString(),null,MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS),null,null,null,true);
							if(m!=1)
								return null;
						}
					}

					for(int k = 0; k<fileList.size(); k++) {
						folderFiles.add(fileList.elementAt(k));
					}
					needToReturn = true;
				} else {
					// Loose files dropped together with a folder also become pages, in drop order.
					folderFiles.add(file);
				}
			}
			// Any folder in the drop turns the whole drop into new pages.
			if(needToReturn&&folderFiles.size()>0) {
				frame.addCanvas((File[])folderFiles.toArray(new File[folderFiles.size()]));
				return null;
			}
			// Past this point no folder was dropped; needToReturn is reused to mean that a project
			// file was opened.
			needToReturn = false;
			Vector ret = new Vector();
			
			for(int i = 0; i<obj.length; i++) {
				File file = (File)obj[i];
				String suffix = MiscIO.getSuffix(file.getName());
		
				// Project and template files are opened as documents instead of being inserted.
				if(suffix.equalsIgnoreCase(Tech4Learning.SHARE_3_FILE)||suffix.equalsIgnoreCase(Tech4Learning.SHARE_3_TEMPLATE)||suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_FILE)||suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_TEMPLATE)) {
					frame.open(file);
					needToReturn = true;
				} else {
					// A file dropped on a netcast becomes its first episode, added through an
					// undoable AddAction, and the drop ends there. If that fails the trace is
					// printed and the file gets no other handling.
					if(dropObject instanceof VisualNetcast) {
						try {
							VisualNetcastEpisode episode = new VisualNetcastEpisode(file);
							AddAction action = new AddAction(getDocumentEditor(),((VisualNetcast)dropObject).getChannel(),episode,0,false,0);
							getDocumentEditor().getActionManager().perform(action);
							return new VisualMember[0];
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					} 
					
					else if(WebBlender.SUPPORTED_AUDIO_FILES.accept(file)) {
						String fileName = file.getName();
						// A "name" left in the shared drag table overrides the file name. The
						// table is cleared either way, so a name applies to only one drop.
						String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
						VisualMember.DRAG_HASHTABLE.clear();
						if(name!=null)
							fileName = name;
						// If addAudio returns false, the file is not added to ret.
						if(frame.addAudio(file,fileName,true)) {
							return new VisualMember[0];
						}
					} 
					
					else if(!file.isDirectory()) {
						VisualMember[] nm = null;
						try {
							// Creation failures are ignored; the link text box fallback below
							// covers them.
							nm = VisualMember.createVisualMember(file,null,frame);
						} catch(Exception e) {

						}

						// The fallback is a scroll pane holding a text box with the file name,
						// linked to the file. Files named thumbs.db or starting with a dot get
						// nothing.
						if(nm==null||nm.length==0) {
							String n = file.getName();
							if(!n.equalsIgnoreCase("thumbs.db")&&!n.startsWith(".")) {
								VisualTextBox textBox = new VisualTextBox(n,false);
								textBox.setLink(new Hyperlink(file));
								VisualMember m = VisualScrollPane.create(textBox,false,false,null);
								nm = new VisualMember[]{m};
							}
						}

						if(nm!=null&&nm.length>0) {
							for(int k = 0; k<nm.length; k++) {
								// Text boxes are wrapped in a scroll pane, with a vertical
								// scrollbar where one is possible. Groups are marked as clip art.
								if(nm[k] instanceof VisualTextBox) {
									VisualScrollPane vsp = VisualScrollPane.create(nm[k],false,false,null);
									if(vsp.isVerticalScrollBarCapable())
										vsp.setVerticalScrollBarVisible(true);
									nm[k] = vsp;
								} else if(nm[k] instanceof VisualGroup) {
									((VisualGroup)nm[k]).setClipArt(true);
								}
							}
						}

						if(nm!=null) {
							// Controls are offered the drop from last to first; the first to
							// accept ends the drop. The table controls are asked after them.
							VisualComponentControls[] c = getVisualComponentControls();
							for(int k = c.length - 1; k>=0; k--) {
								if(c[k].drop(obj,nm,p,dropAction))
									return new VisualMember[0];
							}
							VisualTableControls vtc = VisualTableControls.get(this);
							if(vtc.drop(obj,nm,p,dropAction))
								return new VisualMember[0];
						}

						// Only the first member created for each file is kept.
						if(nm!=null&&nm.length>0)
							ret.add(nm[0]);
					}
				}

				// Once a project file has been opened, the remaining files are skipped and only
				// the members collected so far are returned.
				if(needToReturn) {
					VisualMember[] v = (VisualMember[])ret.toArray(new VisualMember[ret.size()]);
					for(int k = 0; k<v.length; k++) {
						if(v[k] instanceof VisualGroup)
							((VisualGroup)v[k]).setClipArt(true);
					}
					return v;
				}
			}

			// should be a graphic of some kind

			if(ret.size()>0) {
				VisualMember[] v = (VisualMember[])ret.toArray(new VisualMember[ret.size()]);
				for(int i = 0; i<v.length; i++) {
					if(v[i] instanceof VisualGroup)
						((VisualGroup)v[i]).setClipArt(true);
				}
				return v;
			}
		} 
		
		else if(obj[0] instanceof ExtendedURL) {
			ExtendedURL url = (ExtendedURL)obj[0];
			String ext = MiscIO.getSuffix(url.getFile());

			// The extension of the URL's file part decides whether the URL is treated as audio.
			if(WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(ext)) {
				try {
					String type = MiscIO.getFileType(url.getURL(),true);

					String s = url.toString();
					// Takes the text after the last slash; a URL ending in /song.mp3 gives
					// song.mp3 before the suffix is removed.
					String fileName = s.substring(s.lastIndexOf("/")+1);
					fileName = MiscIO.getFileNameWithoutSuffix(fileName);

					File file = FileManager.createTempFile(-1,null,fileName,type,true);

					// A feedback monitor is created only if the caller did not pass one.
					if(fm==null)
						fm = getApplicationFrame().showFeedbackMonitor(Strings.Get("DroppablePanel.DropMessage"),Strings.Get("DroppablePanel.DropTitle"));
					MiscIO.downloadURL(url.getURL(),file,fm);

					// Cancelling the download is reported as UserCancelledException, which is
					// rethrown past the generic catch.
					if(fm!=null&&fm.isCancelled()) {
						fm.finish();
						throw new UserCancelledException();
					}

					fm.finish();

					String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
					VisualMember.DRAG_HASHTABLE.clear();
					if(name!=null)
						fileName = name;

					if(frame.addAudio(file,fileName,true)) {
						return new VisualMember[0];
					}
				} catch(UserCancelledException uce) {
					throw uce;
				} catch(Exception e) {
				} finally {
					if(fm!=null)
						fm.finish();
				}
			} 
			
			else {
				if(fm==null)
					fm = getApplicationFrame().showFeedbackMonitor(Strings.Get("DroppablePanel.DropMessage"),Strings.Get("DroppablePanel.DropTitle"));

				VisualMember[] nm = null;
				Vector ret = new Vector();
				// Cancellation propagates to the caller. Other errors leave nm null, which leads
				// to a text box linked to the URL string.
				try {
					nm = VisualMember.createVisualMember(url,fm,frame);
				} catch(UserCancelledException uce) {
					throw uce;
				} catch(Exception e) {

				}

				if(nm!=null) {
					VisualComponentControls[] c = getVisualComponentControls();
					for(int k = c.length - 1; k>=0; k--) {
						if(c[k].drop(obj,nm,p,dropAction)) {
							fm.finish();
							return new VisualMember[0];
						}
					}
					VisualTableControls vtc = VisualTableControls.get(this);
					if(vtc.drop(obj,nm,p,dropAction)) {
						fm.finish();
						return new VisualMember[0];
					}
				}

				if(nm!=null&&nm.length>0) {
					ret.add(nm[0]);
				} 
				else {
					String s = url.toString();
					String fileName = s.substring(s.lastIndexOf("/")+1);
					fileName = MiscIO.getFileNameWithoutSuffix(fileName);
					if(!fileName.equalsIgnoreCase("thumbs.db")&&!fileName.startsWith(".")) {
						VisualTextBox textBox = new VisualTextBox(fileName,false);
						textBox.setLink(new Hyperlink(s));
						VisualMember m = VisualScrollPane.create(textBox,false,false,null);
						ret.add(m);
					}
				}
				fm.finish();

				if(ret.size()>0) {
					VisualMember[] v = (VisualMember[])ret.toArray(new VisualMember[ret.size()]);
					for(int i = 0; i<v.length; i++) {
						if(v[i] instanceof VisualGroup)
							((VisualGroup)v[i]).setClipArt(true);
					}
					return v;
				}
			}
		}

		// Handles shapes, entries not consumed above, and all other drop types.
		return super.dropAtPoint(obj,p,dropAction,fm);
	}

	public void rescaleVisualMember(VisualMember shape) {
		// Only shapes marked with the Rescale value RescaleToMagnify are changed. Width and height
		// are divided by the zoom while the position stays the same; at zoom 2, a 200×100 shape
		// becomes 100×50.
		if("RescaleToMagnify".equals(shape.getTransientValue("Rescale"))){
			Rectangle2D oldBounds = shape.getBounds();
			Rectangle2D newBounds = new Rectangle2D.Double(oldBounds.getX(),oldBounds.getY(),oldBounds.getWidth()/getZoom(),oldBounds.getHeight()/getZoom());
			shape.setBounds(newBounds);
		}
	}

	@Override
	protected VisualComponent[] getVisualComponents(boolean canvasOnly) {
		// When the contents master page is shown, the background, contents and foreground master
		// pages and their children are all listed. For the foreground master page only the
		// background and foreground are listed. Every other case uses the superclass.
		if(!canvasOnly)  {
			VisualCanvas vc = getCanvas();
			if(vc==frame.getContentsMasterPage())
				return merge(new VisualCanvas[]{frame.getBackgroundMasterPage(),frame.getContentsMasterPage(),frame.getForegroundMasterPage()});
			else if(vc==frame.getForegroundMasterPage())
				return merge(new VisualCanvas[]{frame.getBackgroundMasterPage(),frame.getForegroundMasterPage()});
		}
		return super.getVisualComponents(canvasOnly);
	}

	private static VisualComponent[] merge(VisualCanvas[] canvases) {
		// Each canvas is followed by its direct children only, one level deep, in canvas order.
		Vector v = new Vector();
		for(int i = 0; i<canvases.length; i++) {
			v.add(canvases[i]);
			for(int j = 0; j<canvases[i].getChildCount(); j++)
				v.add(canvases[i].getChildAt(j));
		}

		return (VisualComponent[])v.toArray(new VisualComponent[v.size()]);
	}

	@Override
	public void gotoLink(Hyperlink link) {
		try{
			VisualCanvasGroup pages = frame.doc.getGroup();
			// A null link is treated as TYPE_NONE and still reaches super.gotoLink as null.
			int type = link!=null?link.getType():Hyperlink.TYPE_NONE;
			
			try{
				if(type==Hyperlink.TYPE_FIRST){
					// Navigation types are resolved to a concrete page link and re-entered.
					VisualCanvas next = pages.getCanvas(0);
					gotoLink(new Hyperlink(next));
					return;
				}
				if(type==Hyperlink.TYPE_NEXT){
					VisualCanvas next = pages.getNextCanvas(getCanvas());
					gotoLink(new Hyperlink(next));
					return;
				}
				else if(type==Hyperlink.TYPE_PREVIOUS){
					VisualCanvas next = pages.getPreviousCanvas(getCanvas());
					gotoLink(new Hyperlink(next));
					return;
				}
				else if(type==Hyperlink.TYPE_LAST){
					VisualCanvas next = pages.getLastCanvas();
					gotoLink(new Hyperlink(next));
					return;
				}
				else if(type==Hyperlink.TYPE_JAVASCRIPT){
					// fullScreenPreview is static, so this holds for any panel while full screen
					// is up, not only for the full screen panel.
					if(fullScreenPreview!=null){
						String text = link.getObject().toString();
						// alert links are ignored during full screen playback
						if(text.indexOf("javascript:alert(")!=-1){
							return;
						}
					}
				}
				else if(type==Hyperlink.TYPE_FILE) {
					File file = (File)link.getObject();
					if(!file.exists()) {
						// look for the file next to the saved document
						FileDocumentEditor docEditor = (FileDocumentEditor)getDocumentEditor();
						File savedFile = docEditor.getSavedFile();
						if(savedFile!=null) {
							// For example, a link to /old/pic.png with the document saved as
							// /docs/a.wb tries /docs/pic.png.
							File possibleReplacement = new File(savedFile.getParentFile(),file.getName());
							if(possibleReplacement!=null&&possibleReplacement.exists()) {
								file = possibleReplacement;
								link = new Hyperlink(file);
							}
						}
						if(!file.exists())
							throw new UserFriendlyException(Strings.Get("Tech4Learning.filenotfound",file.getName()));
					}
					if(window!=null&&!OSTricks.usingWindows) {
						dismissFullScreen();
					}
				}
				else if((type==Hyperlink.TYPE_URL||type==Hyperlink.TYPE_MAILTO)&&window!=null&&!OSTricks.usingWindows) {
					dismissFullScreen();
				}
			}catch(IllegalArgumentException e){
				if(Debugger.isDebugging())
					throw e;
				else
					ErrorManager.println(e);
			}
	
			super.gotoLink(link);
		}catch(RuntimeException e){
			if(window!=null) // some hyperlinks always fail; just beep at the user while in full screen preview
				Toolkit.getDefaultToolkit().beep();
			else{
				throw e;
			}
		}
	}
	@Override
	public void setMode(int mode) {
		// Setting the same mode again does nothing. Moving between two modes other than playback
		// only stops and clears animations.
		int oldMode = getMode();
		if(oldMode==mode)
			return;
		super.setMode(mode);
		clearRepaintables();
		// Entering playback repaints, then starts the autoplay animations and the page's audio;
		// leaving playback stops both.
		if(mode==PLAYBACK_MODE) {
			repaint();
			startAnimations();
			playSound();
		} else if(oldMode==PLAYBACK_MODE) {
			repaint();
			stopAnimations();
			stopSound();
		}
	}
	@Override
	public boolean isConstrainingGuidesToContents() {
		return true;
	}

	@Override
	public void setCanvas(VisualCanvas canvas, boolean addToHistory) {
		if(canvas!=null) {
			DocumentNode root = canvas.getDocument().getRoot();
			if(root!=frame.doc.getRoot()) { // a canvas from another document falls back to the first page
				canvas = frame.getGroup().getCanvas(0);
			}
		}
		if(getCanvas()==canvas)
			return;

		clearRepaintables();
		clearSound();
		try{
			// Pauses the calling thread for 50 ms after the sound is cleared; if interrupted, it
			// yields instead.
			Thread.sleep(50);
		}catch(InterruptedException e){
			Thread.yield();
		}
		if(canvas!=null){
			boolean locked = canvas.isLocked();
			// The page is unlocked while the panel and super.setCanvas set it up, and its previous
			// lock state is restored afterward.
			canvas.setLocked(false);
			setRulerUnits(canvas.getUnits());

			Dimension d = new Dimension(canvas.getWidth(),canvas.getHeight());

			// The maximum size is set to the page's width and height.
			setMaximumSize(d);
			
			super.setCanvas(canvas, addToHistory);
			canvas.setConstrainingChildren(false);
			
			clearRepaintables();			
			clearSound();			
			setRepaintables(new DocumentNode[] {frame.getMasterGroup(),canvas},getRepaintable());	

			setSound(canvas);
			
			canvas.setLocked(locked);
			
			if(getMode()==PLAYBACK_MODE) {
				startAnimations();
				playSound();
			} else {
				stopAnimations();
				stopSound();
			}
		} else {
			super.setCanvas(canvas, addToHistory);			
		}

		if(fullScreenPreview != null && this != fullScreenPreview){//Make sure canvas changes are mirrored on fullscreen preview
			// This is skipped when this panel is itself the full screen one, so the mirroring does
			// not loop.
			fullScreenPreview.setCanvas(canvas, addToHistory);
		}
	}


	/**
	 * Holds the VisualAnimationMember nodes of the master group and the current page. It is
	 * rebuilt by startAnimations and setCanvas and emptied by clearRepaintables.
	 */
	Vector animations = new Vector();

	public void clearRepaintables(){
		// Stopping first means no member is left running after it leaves the list.
		stopAnimations();
		animations.clear();
	}

	private void setRepaintables(DocumentNode[] nodes, Repaintable repaintable) {
		for(int i = 0; i<nodes.length; i++) {
			DocumentNode child = nodes[i];
			setRepaintables(child,repaintable);
		}
	}

	private void setRepaintables(DocumentNode node, Repaintable repaintable) {
		// Depth-first walk: animation members at any depth get the repaintable and are listed, and
		// their children are visited too.
		if(node instanceof VisualAnimationMember) {
			((VisualAnimationMember)node).setRepaintable(repaintable);
			animations.add(node);
		}
		if(node.getChildCount()>0)
			setRepaintables(node.getChildArray(),repaintable);
	}

	public void startAnimations() {
		// The list is rebuilt first, so repeated calls do not add duplicates. Only members marked
		// autoplay are started.
		animations.clear();
		setRepaintables(new DocumentNode[] {frame.getMasterGroup(),getCanvas()},getRepaintable());
		for(int i = 0; i<animations.size(); i++) {
			if(((VisualAnimationMember)animations.get(i)).isAutoplay())
				((VisualAnimationMember)animations.get(i)).start();
		}
	}

	public void stopAnimations() {
		for(int i = 0; i<animations.size(); i++) {
			((VisualAnimationMember)animations.get(i)).stop();
		}
	}

	public void pauseAnimations() {
		for(int i = 0; i<animations.size(); i++) {
			((VisualAnimationMember)animations.get(i)).pause();
		}
	}

	AudioEntry audioEntry = null;

	public void setSound(VisualCanvas canvas) {
		// Any previous entry is stopped and dropped first. The canvas's audio value must be an
		// AudioEntry or null.
		Object obj = canvas.getValue(AudioUtilities.KEY_AUDIO);
		if(audioEntry!=null) {
			clearSound();
		}

		audioEntry = (AudioEntry)obj;
	}

	public void playSound() {
		setSound(getCanvas());

		if(audioEntry!=null) {
			// Stops the current playback now and restarts it on a later event queue turn, passing
			// a time 250 ms ahead.
			audioEntry.stop();
			Runnable r = new Runnable() {
				public void run() {
					// The field is read again when the task runs, so a clearSound in between
					// cancels the play.
					if(audioEntry!=null)
						audioEntry.play(false,System.currentTimeMillis()+250);
				}
			};
			SwingUtilities.invokeLater(r);
		}
	}

	public void stopSound() {
		if(audioEntry!=null) {
			audioEntry.stop();
		}
	}

	public void clearSound() {
		stopSound();
		audioEntry = null;
	}

	/**
	 * Static, so only one full screen session exists across all panels; window is non-null while
	 * it is shown.
	 */
	static FullScreenWindow window = null;
	static WebBlenderPreview fullScreenPreview = null;
	/**
	 * Throws IllegalStateException if a session is already open. Builds a black window holding a
	 * preview subclass that fits the page with no insets and no focus painting. Escape and the
	 * frame's next and previous page accelerators are bound on that preview.
	 */
	public static void showFullScreen(WebBlenderFrame frame, VisualDocumentEditor docEditor, VisualCanvas startCanvas) {
		if(window!=null) {
			throw new IllegalStateException();
		}

		window = new FullScreenWindow(frame);
		window.getWindow().setBackground(Color.black);
		window.getWindow().setLayout(new GridBagLayout());
		
		fullScreenPreview = new WebBlenderPreview(frame, docEditor) {
			public String getDefaultBehavior() {
				return "ZOOM TO FIT";
			}
			public Insets getContentInsets(int viewableWidth, int viewableHeight) {
				return new Insets(0,0,0,0);
			}
			public boolean isPaintingFocus() {
				return false;
			}
		};
		fullScreenPreview.setPanelBackground(Color.black);
		fullScreenPreview.setBorder(null);
		fullScreenPreview.setIncludeLineBorders(false);
		// A master page cannot be the starting page; the first real page is used instead.
		if(startCanvas.getParent()==frame.getMasterGroup())
			startCanvas = frame.getGroup().getFirstCanvas();

		fullScreenPreview.setCanvas(startCanvas);
		fullScreenPreview.setSize(window.getWindowWidth(),window.getWindowHeight());
		// Entering playback here starts the animations and audio of the start page.
		fullScreenPreview.setMode(VisualCanvasPanel.PLAYBACK_MODE);
		
		GridBagConstraints c = new GridBagConstraints();		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		window.getWindow().add(fullScreenPreview, c);

		
		fullScreenPreview.setScrollbarVisible(false);
		fullScreenPreview.setZoom("ZOOM TO FIT");
		defineAction(fullScreenPreview,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),fullScreenExitAction);
		
		// Both menu items must have accelerators, because their key codes and modifiers are read
		// directly.
		KeyStroke nextStroke = frame.nextPageItem.getAccelerator();
		KeyStroke prevStroke = frame.prevPageItem.getAccelerator();
		
		// If the full screen window is not an ApplicationFrame, defineAction runs these without
		// the playback check.
		defineAction(fullScreenPreview,KeyStroke.getKeyStroke(nextStroke.getKeyCode(),nextStroke.getModifiers()),frame.actions.nextPage);
		defineAction(fullScreenPreview,KeyStroke.getKeyStroke(prevStroke.getKeyCode(),prevStroke.getModifiers()),frame.actions.prevPage);

		window.activate(null);
	}

	/**
	 * Gives each binding its own Integer key across all components, so entries in action maps
	 * never collide.
	 */
	private static int actionCtr = 0;

	/**
	 * Binds the keystroke both for the focused window and for ancestors of the focused component.
	 * Inside an ApplicationFrame the action runs only in playback mode with no text box being
	 * edited; elsewhere it always runs. The action receives a new event with itself as the source.
	 */
	protected static void defineAction(final JComponent jc, final KeyStroke keyStroke, final Action action) {
		Integer id = new Integer(actionCtr++);
		jc.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke,id);
		jc.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke,id);
		jc.getActionMap().put(id,new AbstractAction() {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {

				Window window = SwingUtilities.getWindowAncestor(jc);
				boolean consume = true;
				if(window instanceof ApplicationFrame){
					ApplicationFrame af = (ApplicationFrame)window;
					consume = !af.isTextBoxInEditingMode()&&af.getVisualCanvasPanel().getMode()==VisualCanvasPanel.PLAYBACK_MODE;
				}
				if(consume)
					action.actionPerformed(new ActionEvent(action, 0, null));
			}
		});
	}

	private static void dismissFullScreen() {
		// Leaving playback first stops the animations and audio. The statics are cleared last so
		// showFullScreen can run again. An open session is required, or fullScreenPreview is null
		// here.
		fullScreenPreview.setMode(VisualCanvasPanel.NO_MODE);
		fullScreenPreview.processHeavyweightComponents();
		window.deactivate();
		window.getWindow().dispose();
		window = null;
		fullScreenPreview = null;
	}

	@Override
	public boolean duplicateSelection(DocumentEditor docEditor, boolean offset) {
		SelectionModel m = docEditor.getSelectionModel();
		m.getSelection();
		Object currentLead = m.getLeadingSelection();
		if(!(currentLead instanceof VisualCanvas)) {
			return super.duplicateSelection(docEditor,offset);
		}
		VisualCanvas c = (VisualCanvas)currentLead;
		int index = -1;
		VisualCanvasGroup group = frame.getGroup();
		index = group.getIndexOfCanvas(c);

		VisualCanvas clone = (VisualCanvas)c.cloneNode();

		try {
			AddAction addAction = new AddAction(docEditor,group,new VisualCanvas[]{clone},index+1,false,2);
			docEditor.getActionManager().perform(addAction);
			docEditor.getActionManager().waitForActionsToFinish();
			return true;
		} catch(LockedException e) {
			e.printStackTrace();
		}

		return false;
	}

	boolean cacheAccept = false;
	/**
	 * Shared exit action that showFullScreen binds to Escape.
	 */
	private static Action fullScreenExitAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			dismissFullScreen();
		}
	};
	
	Transferable cachcetf;
	@Override
	public boolean isDropFillable(VisualComponent c,Transferable tf,DataFlavor[] df, int dropAction){
		// Locked components never accept a fill. Groups accept only when they are buttons or clip
		// art, and scroll panes and text boxes never accept.
		if(c.isLocked())
			return false;
		if(c instanceof VisualGroup) {
			if(((VisualGroup)c).isButton()) {
				return true;
			} else if(((VisualGroup)c).isClipArt()) {
				return true;
			} 
			return false;
		} 
		else if((c instanceof VisualScrollPane)||(c instanceof VisualTextBox)||(c instanceof VisualGroup)) {
			return false;
		}		
		return super.isDropFillable(c, tf, df, dropAction);
	}
	public boolean areGuidesEditable() {
		// Guides are editable in every mode except playback.
		boolean val = true;
		int mode = getMode();
		if(mode==VisualCanvasPanel.PLAYBACK_MODE)
			val = false;
		return val;
	}
	
	protected PageTransitionObj resolvePageTransition(VisualCanvas nextCanvas){
		// The background master page is passed along so the transition can be resolved against it.
		return PageTransition.resolvePageTransition(nextCanvas,frame.getBackgroundMasterPage());
	}
}
