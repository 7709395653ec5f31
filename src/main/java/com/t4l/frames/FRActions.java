/*
 * Defines a fixed set of named Swing actions for the frames window. The constructor hands the mac
 * flag and listener to ActionList; only after that does Java run each field initializer, in
 * declaration order. Each initializer calls the inherited makeAction with a key starting with
 * "Frames." and either an icon path under frames/resources or null. The public final fields give
 * callers one stable handle per action for each instance. getPopupArrowIcon overrides the base
 * class to supply this package's popup arrow image.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class FRActions extends ActionList {
	/**
	 * The super call must complete before any field below is initialized, so every makeAction call
	 * runs against a fully constructed ActionList.
	 */
	public FRActions(boolean mac, ActionListener w) {
		super(mac, w);
	}

	/* arrow icon used for popup menus */
	@Override
	public ImageIcon getPopupArrowIcon() {
		// The path is relative and is resolved by Tech4Learning.getIcon.
		return Tech4Learning.getIcon("frames/resources/popupArrow.png");
	}
	
	/**
	 * The two step actions pass null where the others pass an icon path.
	 */
	public final AbstractAction stepNext           = makeAction("Frames.stepNext", null);
	public final AbstractAction stepPrev           = makeAction("Frames.stepPrev", null);
	public final AbstractAction newAnimation       = makeAction("Frames.newAnimation","frames/resources/new.png");
	public final AbstractAction openAnimation      = makeAction("Frames.openAnimation","frames/resources/toolbarOpen.png");
	public final AbstractAction closeAnimation     = makeAction("Frames.closeAnimation", null);
	public final AbstractAction saveAnimation      = makeAction("Frames.saveAnimation","frames/resources/toolbarSave.png");
	public final AbstractAction saveAnimationAs    = makeAction("Frames.saveAnimationAs", null);
	public final AbstractAction revertAnimation    = makeAction("Frames.revertAnimation", null);
	/**
	 * The key here is "Frames.make", which differs from the field name makeAnimation, so search by
	 * key when tracing its text or handling.
	 */
	public final AbstractAction makeAnimation      = makeAction("Frames.make","frames/resources/toolbarMake.png");
	public final AbstractAction exit               = makeAction("Frames.exit", null);
	/**
	 * The print actions pair the menu-level key with an icon, while the storyboard variant passes
	 * null.
	 */
	public final AbstractAction printMenu          = makeAction("Frames.printMenu",                 "frames/resources/print.png");
	public final AbstractAction printStoryboardMenu= makeAction("Frames.printStoryboardMenu",       null);
	public final AbstractAction group              = makeAction("Frames.group","frames/resources/toolbarGroup.png");
	public final AbstractAction ungroup            = makeAction("Frames.ungroup","frames/resources/toolbarUngroup.png");
	public final AbstractAction undo               = makeAction("Frames.undo","frames/resources/toolbarUndo.png");
	public final AbstractAction redo               = makeAction("Frames.redo", null);
	public final AbstractAction cut                = makeAction("Frames.cut","frames/resources/cut.png");
	public final AbstractAction copy               = makeAction("Frames.copy", "frames/resources/toolbarCopy.png");
	public final AbstractAction paste              = makeAction("Frames.paste", "frames/resources/toolbarPaste.png");
	public final AbstractAction pasteMultiple      = makeAction("Frames.pasteMultiple", null);
	public final AbstractAction delete             = makeAction("Frames.delete", null);
	public final AbstractAction duplicate          = makeAction("Frames.duplicate", "frames/resources/toolbarDuplicate.png");
	public final AbstractAction selectAll          = makeAction("Frames.selectAll", null);
	public final AbstractAction selectSimilar      = makeAction("Frames.selectSimilar", null);
	public final AbstractAction unselect           = makeAction("Frames.unselect", null);
	public final AbstractAction preferences        = makeAction("Frames.preferences", null);
	public final AbstractAction collapse           = makeAction("Frames.collapse", null);
	public final AbstractAction expand             = makeAction("Frames.expand", null);
	/**
	 * The generic addFrame action and its blank, file and folder variants each get their own icon.
	 */
	public final AbstractAction addFrame           = makeAction("Frames.addFrame", "frames/resources/toolbarFrame.png");
	public final AbstractAction addFrameBlank      = makeAction("Frames.addFrameBlank", "frames/resources/listBlank.png");
	public final AbstractAction addFrameFile       = makeAction("Frames.addFrameFile",  "frames/resources/listFile.png");
	public final AbstractAction addFrameFolder     = makeAction("Frames.addFrameFolder","frames/resources/listFolder.png");
	public final AbstractAction resize             = makeAction("Frames.resize","frames/resources/toolbarResize.png");
	/**
	 * The key "Frames.batch" does not match the field name openBatchConverter.
	 */
	public final AbstractAction openBatchConverter = makeAction("Frames.batch",    null);
	/**
	 * The key "Frames.chromakey" does not match the field name doChromakeying.
	 */
	public final AbstractAction doChromakeying     = makeAction("Frames.chromakey", "frames/resources/toolbarChromaKey.png");
	public final AbstractAction addText            = makeAction("Frames.addText", "frames/resources/toolbarText.png");
	public final AbstractAction addShape            = makeAction("Frames.addShape", "frames/resources/shape.png");
	/**
	 * The field is addImage, but the key it registers is "Frames.addImageFromFile".
	 */
	public final AbstractAction addImage           = makeAction("Frames.addImageFromFile", null);
	/**
	 * The arrow tool and its scale, rotate and skew variants each carry their own icon.
	 */
	public final AbstractAction arrowTool          = makeAction("Frames.arrowTool", "frames/resources/toolbarPointer.png");
	public final AbstractAction scaleArrowTool     = makeAction("Frames.scaleArrowTool", "frames/resources/shape_scale.png");
	public final AbstractAction rotateArrowTool    = makeAction("Frames.rotateArrowTool", "frames/resources/shape_rotate.png");
	public final AbstractAction skewArrowTool      = makeAction("Frames.skewArrowTool", "frames/resources/shape_skew.png");
	public final AbstractAction pencilTool         = makeAction("Frames.pencilTool", "frames/resources/toolbarPencil.png");
	public final AbstractAction penTool            = makeAction("Frames.penTool","frames/resources/toolbarPen.png");
	
	/**
	 * All six guide and ruler actions pass null for the icon.
	 */
	public final AbstractAction showRulers         = makeAction("Frames.showRulers", null);
	public final AbstractAction showGuides         = makeAction("Frames.showGuides", null);
	public final AbstractAction cropToGuides       = makeAction("Frames.cropToGuides", null);
	public final AbstractAction snapGuides         = makeAction("Frames.snapGuides", null);
	public final AbstractAction lockGuides         = makeAction("Frames.lockGuides", null);
	public final AbstractAction clearGuides        = makeAction("Frames.clearGuides", null);
	
	/**
	 * The three audio actions each carry an icon.
	 */
	public final AbstractAction addAudio           = makeAction("Frames.addAudio", "frames/resources/audio.png");
	public final AbstractAction addAudioFile       = makeAction("Frames.addAudioFile", "frames/resources/audio_file.png");
	public final AbstractAction addAudioRecord     = makeAction("Frames.addAudioRecord", "frames/resources/toolbarRecord.png");
	
	/**
	 * newGroup and rename are declared last and pass null for the icon.
	 */
	public final AbstractAction newGroup 		   = makeAction("Frames.newGroup", null);
	public final AbstractAction rename 		       = makeAction("Frames.rename", null);
	
}
