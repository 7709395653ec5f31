/*
 * Defines the application's named Swing actions as public final fields and builds the Edit menu
 * from some of them. Each action comes from the inherited makeAction, given a resource key and an
 * icon path, or null where the action has no icon. These are instance field initializers, so every
 * makeAction call runs in declaration order, after the ActionList constructor has received the
 * events flag and listener. Several fields reuse one key with a different icon, giving toolbar and
 * whiteboard variants as separate action objects. makeEditMenu then wraps chosen actions into menu
 * items while holding the shared synchronization lock.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.prefs.FramePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;

public class WebBlenderActions extends ActionList {
    /**
     * Returns a constant path with no file extension, so every instance reports the same resource
     * location.
     */
    public String getResourceFilePath() {
        return "com/t4l/wb/resources/actionlist";
    }

	/**
	 * Constructor for WebBlenderActions.
	 */
	public WebBlenderActions(boolean events, ActionListener listener) {
		// Only forwards both arguments. The field initializers below run right after this super
		// call returns, so anything the base constructor sets up from these arguments is in place
		// before the first makeAction call.
		super(events, listener);
	}

	/**
	 * Keys follow a WebBlender.<name> pattern, which in most fields matches the field name; the
	 * second argument is an icon path fragment.
	 */
	public final AbstractAction zoomToWidth = makeAction("WebBlender.zoomToWidth", "wb/resources/zoomWidth.png");
	public final AbstractAction zoomToFit = makeAction("WebBlender.zoomToFit", "wb/resources/zoomFit.png");

	// Toolbar view change
	public final AbstractAction modePlayback = makeAction("WebBlender.modePlayback", null);
	public final AbstractAction modeEdit = makeAction("WebBlender.modeEdit", null);
	public final AbstractAction modeFullscreen = makeAction("WebBlender.modeFullscreen", "wb/resources/buttonFullScreen.png");

	public final AbstractAction addShape = makeAction("WebBlender.addShape", "wb/resources/shape.png");
	public final AbstractAction addTable = makeAction("WebBlender.addTable", "wb/resources/table.png");
	public final AbstractAction arrowTool = makeAction("WebBlender.arrowTool", "wb/resources/arrow.png");
    
    // Whiteboard objects
	public final AbstractAction whiteboardModePlayback = makeAction("WebBlender.modePlayback", "wb/resources/whiteboardHand.png");
	/**
	 * Unlike most icons here, this one and the two text icons below come from doc/swing/resources
	 * rather than wb/resources.
	 */
	public final AbstractAction whiteboardModeEdit = makeAction("WebBlender.modeEdit", "doc/swing/resources/whiteboardArrow.png");
	public final AbstractAction whiteboardAddShape = makeAction("WebBlender.addShape", "wb/resources/whiteboardShape.png");
	public final AbstractAction whiteboardAddTable = makeAction("WebBlender.addTable", "wb/resources/whiteboardTable.png");
	public final AbstractAction whiteboardAddNetcast = makeAction("WebBlender.addNetcast", "wb/resources/whiteboardNetcast.png");
	public final AbstractAction whiteboardAddImageMovieFile = makeAction("WebBlender.addImageMovieFile", "wb/resources/whiteboardImage.png");
	public final AbstractAction whiteboardAddText = makeAction("WebBlender.addText", "doc/swing/resources/whiteboardText.png");
	public final AbstractAction whiteboardAddButton = makeAction("WebBlender.addButton", "doc/swing/resources/whiteboardText.png");

	public final AbstractAction addImageMovieFile = makeAction("WebBlender.addImageMovieFile", "wb/resources/toolImage.png");
	public final AbstractAction addText = makeAction("WebBlender.addText", "wb/resources/text.png");
	public final AbstractAction addButton = makeAction("WebBlender.addButton", "wb/resources/toolbarButton.png");

	public final AbstractAction addNetcast = makeAction("WebBlender.addNetcast", "wb/resources/toolNetcast.png");
	
	/**
	 * print, printChooser and exportProjectToPrint all use print.png, while printCurrent and
	 * pageOptions have no icon.
	 */
	public final AbstractAction print = makeAction("WebBlender.print", "wb/resources/print.png");
	public final AbstractAction printChooser = makeAction("WebBlender.printChooser", "wb/resources/print.png");
	public final AbstractAction printCurrent = makeAction("WebBlender.printCurrent", null);
	public final AbstractAction pageOptions = makeAction("WebBlender.pageOptions", null);
	
	/**
	 * The page navigation actions are created without icons.
	 */
	public final AbstractAction nextPage = makeAction("WebBlender.nextPage", null);
	public final AbstractAction prevPage = makeAction("WebBlender.prevPage", null);
	public final AbstractAction firstPage = makeAction("WebBlender.firstPage", null);
	public final AbstractAction lastPage = makeAction("WebBlender.lastPage", null);
	
    public final AbstractAction addYouTube = makeAction("WebBlender.addYouTube", "wb/resources/youtubeicon.png");
    public final AbstractAction addWixie = makeAction("WebBlender.addWixie", "wb/resources/wixieicon.png");
    public final AbstractAction addTeacherTube = makeAction("WebBlender.addTeacherTube", "wb/resources/teachertubeicon.png");
    public final AbstractAction addT4LConnect = makeAction("WebBlender.addT4LConnect", "wb/resources/t4lconnecticon.png");
	
    public final AbstractAction closeProject = makeAction("WebBlender.closeProject", null);
	public final AbstractAction exportProject = makeAction("WebBlender.exportProject", "wb/resources/toolbarPublish.png");
	public final AbstractAction exportProjectToHTML  = makeAction("WebBlender.exportProjectToHTML", "wb/resources/icn_url.png");
	public final AbstractAction exportProjectToPDF = makeAction("WebBlender.exportProjectToPDF", "wb/resources/toolbarPDF.png");
	public final AbstractAction exportProjectToFlash = makeAction("WebBlender.exportProjectToFlash", "wb/resources/icn_flash.png");
	public final AbstractAction exportProjectToPrint = makeAction("WebBlender.exportProjectToPrint", "wb/resources/print.png");
	public final AbstractAction exportProjectToImages = makeAction("WebBlender.exportProjectToImages", "wb/resources/toolbarImages.png");
	
	public final AbstractAction batchConverterItem = makeAction("WebBlender.batchConverterItem", null);
	
	public final AbstractAction copy = makeAction("WebBlender.copy", "wb/resources/copy.png");
	public final AbstractAction cut = makeAction("WebBlender.cut", "wb/resources/cut.png");
	public final AbstractAction delete = makeAction("WebBlender.delete", null);
	public final AbstractAction duplicate = makeAction("WebBlender.duplicate", null);
	public final AbstractAction newProject = makeAction("WebBlender.newProject", "wb/resources/new.png");
	public final AbstractAction newThemeProject = makeAction("WebBlender.newThemeProject", null);
	public final AbstractAction openProject = makeAction("WebBlender.openProject", "wb/resources/open.png");
	public final AbstractAction paste = makeAction("WebBlender.paste", "wb/resources/paste.png");
	public final AbstractAction preferences = makeAction("WebBlender.preferences", null);
	public final AbstractAction redo = makeAction("WebBlender.redo", null);
	public final AbstractAction saveProject = makeAction("WebBlender.saveProject", "wb/resources/save.png");
	public final AbstractAction saveProjectAs = makeAction("WebBlender.saveProjectAs", null);
	public final AbstractAction saveProjectAsTemplate = makeAction("WebBlender.saveProjectAsTemplate",null);
	public final AbstractAction revertProject = makeAction("WebBlender.revertProject", null);
	public final AbstractAction selectAll = makeAction("WebBlender.selectAll", null);
	public final AbstractAction undo = makeAction("WebBlender.undo", "wb/resources/undo.png");
	public final AbstractAction unselect = makeAction("WebBlender.unselect", null);
	
	// Pages Menu
	public final AbstractAction addPageSub = makeAction("WebBlender.addPageSub", "wb/resources/toolbarPage.png");
	public final AbstractAction addPage = makeAction("WebBlender.addPage", "wb/resources/toolbarPage.png");
	public final AbstractAction addPageNew = makeAction("WebBlender.addPageNew", "wb/resources/new.png");
	public final AbstractAction addPageFile = makeAction("WebBlender.addPageFile", "wb/resources/frame_file.png");

	public final AbstractAction addPageFolder = makeAction("WebBlender.addPageFolder", "wb/resources/toolbarFrameFolder.png");
	public final AbstractAction addPageProjectFile = makeAction("WebBlender.addPageProjectFile", "wb/resources/ShareFile.png");

	public final AbstractAction pencilTool = makeAction("WebBlender.pencilTool", "wb/resources/toolbarPencil.png");
	public final AbstractAction polygonTool= makeAction("WebBlender.polygonTool", "wb/resources/toolbarPen.png");
	
    /**
     * The key ends in MenuItem, so unlike most fields it does not match the field name.
     */
    public final AbstractAction myK12ShareItem = makeAction("WebBlender.myK12ShareMenuItem", null);

    
    // Main Edit Menu
	public JMenu makeEditMenu(JFrame appFrame) {
		// The whole menu is built while holding the inherited synchronizationLock, so the build
		// cannot interleave with other code that takes that lock. The menu title comes from the
		// menuEdit key in the default strings. Items go in this order: undo and redo, a separator,
		// then the clipboard, delete, duplicate and selection actions.
		synchronized(synchronizationLock) {
			LocalizedMenu menuEdit = new LocalizedMenu(Strings.getDefaultStrings(), "menuEdit");
			menuEdit.add( makeMenuItem(undo,false) );
			menuEdit.add( makeMenuItem(redo,false) );
			menuEdit.addSeparator();
			menuEdit.add( makeMenuItem(cut,false) );
			menuEdit.add( makeMenuItem(copy,false) );
			menuEdit.add( makeMenuItem(paste,false) );
			menuEdit.add( makeMenuItem(delete,false) );
			menuEdit.add( makeMenuItem(duplicate,false) );
			menuEdit.add( makeMenuItem(selectAll,false) );
			menuEdit.add( makeMenuItem(unselect,false) );
			// On the Mac the preferences action is not added to the menu; instead a
			// FramePreferenceHandler for this frame is registered with PreferenceManager, and each
			// call registers another one. Elsewhere preferences is appended as the last Edit item,
			// after unselect.
			if (OSTricks.usingMac) {
				PreferenceManager.addPreferenceHandler(new FramePreferenceHandler(appFrame,preferences,true));
			} else {
				menuEdit.add( makeMenuItem(preferences,true) );
			}
			return menuEdit;
		}
	}

	/**
	 * Asks Tech4Learning.getIcon for the popup arrow image by path on every call.
	 */
	public ImageIcon getPopupArrowIcon() {
		return Tech4Learning.getIcon("wb/resources/popupArrow.png");
	}
}
