/*
 * Builds the frames window's inspector from an ordered list of object editors returned by
 * createEditors. A camera sheet is added when the platform or the QuickTime bridge allows it.
 * References to the text box editor and the canvas duration editor are kept for later access.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.editor.gui.BasicShadowEditor;
import com.t4l.frames.editor.CanvasAnimationEditor;
import com.t4l.frames.editor.FRAudioEntryEditor;
import com.t4l.frames.editor.FRAudioMultipleEditor;
import com.t4l.frames.editor.FRCanvasApplyToAllEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupPreview;
import com.t4l.frames.editor.FRContextualMenuEditor1;
import com.t4l.frames.editor.FRContextualMenuEditor2;
import com.t4l.frames.editor.FRCropImageEditor;
import com.t4l.frames.editor.FRExportVisualMemberEditor;
import com.t4l.frames.editor.FRFlipEditor;
import com.t4l.frames.editor.FRFontEditor;
import com.t4l.frames.editor.FRLockEditor;
import com.t4l.frames.editor.FRMultiFilterEditor;
import com.t4l.frames.editor.FRRotatableEditor;
import com.t4l.frames.editor.FRShapeHandleEditor;
import com.t4l.frames.editor.FRShapesGradientFillEditor;
import com.t4l.frames.editor.FRStrokeEditor;
import com.t4l.frames.editor.FRTextStyleEditor;
import com.t4l.frames.editor.FramesGradientFillEditor;
import com.t4l.frames.editor.FramesGroupingEditor;
import com.t4l.frames.editor.FramesTextBubbleEditor;
import com.t4l.frames.editor.FramesTextFillEditor;
import com.t4l.frames.editor.FramesTransitionEditor;
import com.t4l.frames.editor.ObjectAnimationEditor;
import com.t4l.qt.QTMiddleMan;

import java.util.Vector;

public class FRInspector extends Inspector
{
    private static final long serialVersionUID = 1L;

    public FRInspector(FRWindow frame)
    {
        super(frame);

        // The camera sheet is added on Windows or Linux, or anywhere QTMiddleMan reports QuickTime
        // for Java working.
        if (OSTricks.usingWindows || QTMiddleMan.isQTJavaWorking() || OSTricks.usingLinux)
        {
            addSheet(new FRCameraInspectorSheet(frame));
        }

        // Gives the sheet shown for a locked selection its localization keys for the unlock text,
        // button and tooltip.
        lockedSelectionSheet.setTextKey("UNLOCK_TEXT");
        lockedSelectionSheet.setButtonKey("UNLOCK_BUTTON");
        lockedSelectionSheet.setButtonToolTipKey("LOCK_UNLOCK_BUTTON_TIP");
    }


    /**
     * Returns null until createEditors has run.
     */
    protected FRCanvasDurationEditor getCanvasDurationEditor()
    {
        return canvasDurationEditor;
    }

    /**
     * Both fields are assigned inside createEditors, so they stay null until the inspector asks
     * for its editors.
     */
    CompoundObjectEditor textBoxEditor;
    FRCanvasDurationEditor canvasDurationEditor;

    /**
     * The editors are returned in the order they are added here. Each CompoundObjectEditor bundles
     * several editors into one entry.
     */
    protected Editor[] createEditors()
    {
        FRWindow w = (FRWindow) appFrame;
        w.getSelectionModel();
        w.getDocumentManager();

        Editor lockEditor = new FRLockEditor(w);

        // textBoxEditor is kept as a field, and the same instance is also added to the list below.
        textBoxEditor = new CompoundObjectEditor(new FRFontEditor(w), new FramesTextFillEditor(w), new FRTextStyleEditor(w),
                                        new VisualTextBoxEditor(w));
        CompoundObjectEditor transformEditor = new CompoundObjectEditor(new FRFlipEditor(w), new FRRotatableEditor(w), null);
        CompoundObjectEditor appearanceEditor = new CompoundObjectEditor(new Editor[] { new FramesGradientFillEditor(w),
                                                          new FRMultiFilterEditor(w),
                                                          new FramesTextBubbleEditor(w),
                                                          new BasicShadowEditor(w),
                                                          new FRCanvasApplyToAllEditor(w),
                                                          new FRCropImageEditor(w) });

        Vector objectEditors = new Vector();
        objectEditors.add(new FRContextualMenuEditor1(w));
        objectEditors.add(textBoxEditor);
        objectEditors.add(new SpellCheckEditor(w, false, false));

        objectEditors.add(lockEditor);

        objectEditors.add(new OrderEditor(w));

        objectEditors.add(new FRContextualMenuEditor2(w));
        objectEditors.add(new FRStrokeEditor(w));
        objectEditors.add(new FRShapesGradientFillEditor(w));
        objectEditors.add(appearanceEditor);
        objectEditors.add(transformEditor);
        objectEditors.add(new FRAudioEntryEditor(w));
        objectEditors.add(new FRAudioMultipleEditor(w));
        objectEditors.add(new FRShapeHandleEditor(w));
        objectEditors.add(new FRCanvasGroupPreview(w));
        objectEditors.add(new AlignmentEditor(w));
        objectEditors.add(new ObjectAnimationEditor(w));
        objectEditors.add(new CanvasAnimationEditor(w));
        objectEditors.add(new FramesGroupingEditor(w));
        objectEditors.add(new FramesTransitionEditor(w));
        // canvasDurationEditor is stored in a field before being added, so getCanvasDurationEditor
        // returns the same instance the inspector uses.
        canvasDurationEditor = new FRCanvasDurationEditor(w);
        objectEditors.add(canvasDurationEditor);
        objectEditors.add(new FRExportVisualMemberEditor(w, "menuExportMemberSnippet"));

        return (Editor[]) objectEditors.toArray(new Editor[objectEditors.size()]);
    }
}
