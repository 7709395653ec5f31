/*
 * Sets up the document inspector for the WebBlender frame. The constructor points the
 * locked-selection sheet at its message, button and tooltip keys. createEditors builds the full
 * ordered list of property editors, and getMaximumWidth reads the panel width from roaming
 * preferences. Each editor receives the same WebBlenderFrame, obtained by casting the inherited
 * appFrame, so appFrame must be that type. Related editors are bundled into CompoundObjectEditor
 * groups, and areNoDocuments reports whether the frame's preview currently lacks a canvas.
 */
package com.t4l.wb;

import com.t4l.awt.FontList;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.ConvertToGroupEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.GroupingEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.gui.BasicCellBackgroundEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicTextBoxEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FontComboBox;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.wb.editor.WBAltTagEditor;
import com.t4l.wb.editor.WBAnimationMemberEditor;
import com.t4l.wb.editor.WBBasicStrokeEditor;
import com.t4l.wb.editor.WBButtonCreateEditor;
import com.t4l.wb.editor.WBButtonFillableEditor;
import com.t4l.wb.editor.WBButtonFontEditor;
import com.t4l.wb.editor.WBCanvasDimensionEditor;
import com.t4l.wb.editor.WBCanvasFillableEditor;
import com.t4l.wb.editor.WBCanvasNameEditor;
import com.t4l.wb.editor.WBCanvasViewEditor;
import com.t4l.wb.editor.WBColorFilterEditor;
import com.t4l.wb.editor.WBCropImageEditor;
import com.t4l.wb.editor.WBDirectionEditor;
import com.t4l.wb.editor.WBEditMenuEditor;
import com.t4l.wb.editor.WBExportVisualMemberEditor;
import com.t4l.wb.editor.WBExternalWebContentEditor;
import com.t4l.wb.editor.WBGradientFillableEditor;
import com.t4l.wb.editor.WBHTMLEditor;
import com.t4l.wb.editor.WBHandleEditor;
import com.t4l.wb.editor.WBLinkEditor;
import com.t4l.wb.editor.WBLockEditor;
import com.t4l.wb.editor.WBLookEditor;
import com.t4l.wb.editor.WBMasterPageEditor;
import com.t4l.wb.editor.WBNetcastChannelEditor;
import com.t4l.wb.editor.WBNetcastEditor;
import com.t4l.wb.editor.WBNetcastEpisodeEditor;
import com.t4l.wb.editor.WBObjAnimationEditor;
import com.t4l.wb.editor.WBPageTransitionEditor;
import com.t4l.wb.editor.WBSWFEditor;
import com.t4l.wb.editor.WBShadowEditor;
import com.t4l.wb.editor.WBSitePreferenceEditor;
import com.t4l.wb.editor.WBSoundEditor;
import com.t4l.wb.editor.WBTableBorderColorEditor;
import com.t4l.wb.editor.WBTableCellEditor;
import com.t4l.wb.editor.WBTableCellFillableEditor;
import com.t4l.wb.editor.WBTableMergeEditor;
import com.t4l.wb.editor.WBTableRowColumnEditor;
import com.t4l.wb.editor.WBTableScrollPaneEditor;
import com.t4l.wb.editor.WBTextBoxEditor;
import com.t4l.wb.editor.WBTextCellVerticalAlignmentEditor;
import com.t4l.wb.editor.WBTextColorEditor;
import com.t4l.wb.editor.WBTextListEditor;
import com.t4l.wb.editor.WBTextStrokeEditor;
import com.t4l.wb.editor.WBTextStyleEditor;
import com.t4l.wb.editor.WBUngroupEditor;

import java.util.Vector;

public class WebBlenderInspector extends Inspector {

	/**
	 * Assigned only in createEditors, so it is null until that method runs and is replaced by a
	 * new group on each later call.
	 */
	CompoundObjectEditor textBoxEditor;
	
	public WebBlenderInspector(WebBlenderFrame appFrame) {
		super(appFrame);
		// The sheet receives string keys rather than literal text, so its wording comes from the
		// localized strings.
		lockedSelectionSheet.setTextKey("lockEditorSomeLockedMessage");
		lockedSelectionSheet.setButtonKey("lockEditorUnlockLabel");
		lockedSelectionSheet.setButtonToolTipKey("lockEditorUnlockLabelTooltip");
	}

	public boolean areNoDocuments() {
		WebBlenderFrame webBlenderFrame = (WebBlenderFrame)appFrame;
		// Returns false, not true, when the frame or its preview is missing, so a frame that is
		// not fully set up is never reported as empty. For example, a preview that exists but
		// whose getCanvas() returns null gives true.
		if ((webBlenderFrame==null) || (webBlenderFrame.preview==null)) {
			return false;
		}
		return  webBlenderFrame.preview.getCanvas()==null;
	}

	public Editor[] createEditors() {
		WebBlenderFrame webBlenderFrame = (WebBlenderFrame)appFrame;
		WBLockEditor lockEditor = new WBLockEditor(webBlenderFrame);
		// The order of the add calls is the order of the returned array: lockEditor is at index 0,
		// the canvas view editor at 1 and the edit menu editor at 2.
		Vector editorList = new Vector();
		editorList.add(lockEditor);		
		editorList.add(new WBCanvasViewEditor(webBlenderFrame));
		editorList.add(new WBEditMenuEditor(webBlenderFrame));
		// fillable is built here but added only after textBoxEditor, so its place in the list
		// follows the text group rather than this point.
		CompoundObjectEditor fillable = new CompoundObjectEditor(
			new Editor[] {
				new WBTableCellFillableEditor(webBlenderFrame),
				new WBGradientFillableEditor(webBlenderFrame),
				new WBBasicStrokeEditor(webBlenderFrame),
				new WBLookEditor(webBlenderFrame),
				new WBColorFilterEditor(webBlenderFrame)
		});
		editorList.add(new WBAnimationMemberEditor(webBlenderFrame));
		editorList.add(new WBSWFEditor(webBlenderFrame));
		editorList.add(new WBExternalWebContentEditor(webBlenderFrame));
		
		Editor buttonEditor[] =  {
			new WBButtonFontEditor(webBlenderFrame),
			new WBButtonFillableEditor(webBlenderFrame)
		};
		CompoundObjectEditor buttonAppearance = new CompoundObjectEditor(buttonEditor);
		
		// The first member is an anonymous BasicFontEditor that changes the font choices and the
		// way text targets are found.
		textBoxEditor = new CompoundObjectEditor(
				new BasicFontEditor(webBlenderFrame,true,true) {
					protected FontComboBox createFontComboBox() {
						// The combo box is given three font lists in the order recent, web-safe,
						// basic.
						return new FontComboBox("fontEditor.SelectFontTip",new FontList[]{FontList.recentFontList,FontList.websafeFontList,FontList.basicFontList});
					}
					public HasText[] getHasTexts() {
						// Gathers the text boxes within the current selection by letting
						// BasicTextBoxEditor.getTextBoxes fill a raw Vector. The Vector is then
						// copied into an array typed HasText[], which is why the cast succeeds;
						// every collected element must be a HasText for the copy to work.
						DocumentNode[] selection = getSelectionModel().getSelection();
						Vector strings = new Vector();
						BasicTextBoxEditor.getTextBoxes(selection,strings);
						return (HasText[])strings.toArray(new HasText[strings.size()]);
					}
				},
			   new WBTextStyleEditor(webBlenderFrame),
			   new WBTextListEditor(webBlenderFrame),
			   new WBTextCellVerticalAlignmentEditor(webBlenderFrame),
			   new WBTextColorEditor(webBlenderFrame));
		
		// Created here but added near the end of the list, after the export snippet editor.
		Editor canvasEditor = new WBCanvasFillableEditor(webBlenderFrame);
		editorList.add(new WBSitePreferenceEditor(webBlenderFrame));
		editorList.add(new WBLinkEditor(webBlenderFrame));
		editorList.add(buttonAppearance);
		editorList.add(textBoxEditor);					
		editorList.add(fillable);
		// An unnamed group that pairs the text box editor with the text stroke editor.
		editorList.add(new CompoundObjectEditor( new Editor[] { new WBTextBoxEditor(webBlenderFrame), new WBTextStrokeEditor(webBlenderFrame) }));
		editorList.add(new WBTableBorderColorEditor(webBlenderFrame));
		editorList.add(new WBHTMLEditor(webBlenderFrame));
		editorList.add(new ConvertToGroupEditor(webBlenderFrame));
		editorList.add(new WBShadowEditor(webBlenderFrame));
		editorList.add(new SpellCheckEditor(webBlenderFrame,false,true));
		editorList.add(new OrderEditor(webBlenderFrame));
		editorList.add(new WBDirectionEditor(webBlenderFrame));
		editorList.add(new WBCropImageEditor(webBlenderFrame));
		editorList.add(new GroupingEditor(webBlenderFrame,false));
		// The netcast and channel editors share one group, while the episode editor is added
		// separately after it.
		CompoundObjectEditor netcastEditor = new CompoundObjectEditor(new WBNetcastEditor(webBlenderFrame),
				new WBNetcastChannelEditor(webBlenderFrame));
		editorList.add(netcastEditor);
		editorList.add(new WBNetcastEpisodeEditor(webBlenderFrame));
		editorList.add(new WBTableCellEditor(webBlenderFrame));
		editorList.add(new WBTableRowColumnEditor(webBlenderFrame));
		editorList.add(new WBTableMergeEditor(webBlenderFrame));
		editorList.add(new CompoundObjectEditor(new WBTableScrollPaneEditor(webBlenderFrame),new BasicCellBackgroundEditor(webBlenderFrame)));
		editorList.add(new WBCanvasNameEditor(webBlenderFrame));
		editorList.add(new WBAltTagEditor(webBlenderFrame));
		editorList.add(new AlignmentEditor(webBlenderFrame));
		editorList.add( new WBButtonCreateEditor(webBlenderFrame,false) );
		// menuExportMemberSnippet is a string key passed to the export editor.
		editorList.add( new WBExportVisualMemberEditor(webBlenderFrame,"menuExportMemberSnippet") );
		editorList.add( canvasEditor);
		editorList.add(new WBCanvasDimensionEditor(webBlenderFrame) );
		editorList.add( new WBPageTransitionEditor(webBlenderFrame));
		WBMasterPageEditor masterPageEditor = new WBMasterPageEditor(webBlenderFrame);
		editorList.add(masterPageEditor);
		editorList.add(new WBSoundEditor(webBlenderFrame));
		WBObjAnimationEditor animEd = new WBObjAnimationEditor(webBlenderFrame);
		editorList.add(animEd);
		// The instructional text entries come from editors built above, so they can only be
		// created after those editors exist. The animation text is added before the master page
		// text, after both editors themselves.
		editorList.add(animEd.createInstructionalText());
		editorList.add(masterPageEditor.createInstructionalText());
		editorList.add( new WBUngroupEditor(webBlenderFrame) );
		editorList.add( new WBHandleEditor(webBlenderFrame,false) );
		// Returns a new array on every call, and each call also constructs fresh editor instances.
		Editor[] editorArr =  (Editor[])editorList.toArray(new Editor[editorList.size()]);
		return editorArr;
	}
	
	/**
	 * @see com.t4l.doc.swing.Inspector#getMaximumWidth()
	 */
	protected int getMaximumWidth() {
		// Reads inspector.width from the roaming preferences, with 275 passed as the default.
		return PreferenceManager.roaming.getInt("inspector.width", 275);
	}
	
}
