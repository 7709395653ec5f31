package com.t4l.frames;
import com.t4l.action.ActionManager;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Paint;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * Main window. updateControls recomputes the enabled, selected and visible state of menus, toolbar
 * and labels from the document, the selection and the clipboard.
 */
public class FRWindow extends ApplicationFrame implements PreferenceHandler {

	ToolbarButton groupButton;
	ToolbarButton ungroupButton;
	ToolbarButton addShapeButton;
	ToolbarButton arrowToolButton;
	ToolbarButton pencilToolButton;
	ToolbarButton penToolButton;
	LocalizedLabel durationLabel = new LocalizedLabel();
	LocalizedLabel sizeLabel = new LocalizedLabel();
	FRActions actions = new FRActions(true, actionListener);
	SimpleDocumentManager docManager;
	FRSelectionModel selectionModel;
	ActionManager actionManager;
	FRDocumentEditor docEditor;
	FRPreview vcp;
	CardLayout cardLayout = new CardLayout();
	JPanel cardPanel = new JPanel(cardLayout);
	public VisualCanvasGroup visualRoot;
	FRFrameTree frameTree;
	HorizontalToolbar toolbar = new HorizontalToolbar();
	public FRController controller;
	OnionSkinPanel onionSkin = new OnionSkinPanel();
	LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();
	LocalizedMenuItem chromaItem;
	LocalizedMenuItem collapseItem;
	LocalizedMenuItem expandItem;
	public LocalizedCheckBoxMenuItem showRulersItem;
	public LocalizedCheckBoxMenuItem showGuidesItem;
	LocalizedCheckBoxMenuItem snapGuidesItem;
	LocalizedCheckBoxMenuItem lockGuidesItem;
	LocalizedMenuItem clearGuidesItem;
	LocalizedMenuItem cropToGuidesItem;
	public LocalizedMenuItem selectSimilarItem;
	public LocalizedCheckBoxMenuItem fillHandlesItem;
	public LocalizedCheckBoxMenuItem nodeHandlesItem;
	LocalizedMenu editMenu;
	LocalizedMenu frameMenu;
	LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu");
	LocalizedMenu fileMenu = new LocalizedMenu("FileMenuName");
	SelectionComparator selectionComparator;

	public void updateControls() {
		if (editMenu == null) {
			return; // needs to be constructed first
		}

		// In capture mode the shown card is left as it is.
		if (visualRoot.getCanvasCount() == 0 && !isCaptureMode()) {
			cardLayout.show(cardPanel, "empty");
		} else if (!isCaptureMode()) {
			cardLayout.show(cardPanel, "vcp");
		}

		DocumentNode[] obj = getSelectionModel().getSelection();
		DocumentNode lead = getSelectionModel().getLeadingSelection();

		boolean isAnythingLocked = false;

		boolean containsAnyShapes = false;
		boolean containComplicatedFills = false;
		int groupCount = 0;
		boolean multipleCanvases = false;
		boolean canvasPresent = false;
		int unGroupedCanvasCount = 0;
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualComponent) {
				VisualComponent vc = (VisualComponent) obj[a];
				if (vc.isLocked()) {
					isAnythingLocked = true;
				}
			}
			// Selected canvases and canvas groups are counted together. A group with exactly one
			// canvas counts like a single canvas, so two such groups count as multiple. An empty
			// group counts as none.
			if (obj[a] instanceof VisualCanvas) {
				unGroupedCanvasCount++;
				if (!canvasPresent) {
					canvasPresent = true;
				} else {
					multipleCanvases = true;
				}
			} else if (obj[a] instanceof VisualCanvasGroup) {
				int i = ((VisualCanvasGroup) obj[a]).getCanvasCount();
				if (i > 1) {
					multipleCanvases = true;
				} else if (i == 1) {
					if (!canvasPresent) {
						canvasPresent = true;
					} else {
						multipleCanvases = true;
					}
				}
			}
			if (obj[a] instanceof VisualShape) {
				containsAnyShapes = true;
			}
			// A fill that is not a plain Color, including a null fill, counts as complicated and
			// enables the fill handles.
			if (obj[a] instanceof Fillable) {
				Paint p = ((Fillable) obj[a]).getFill();
				if (!(p instanceof Color)) {
					containComplicatedFills = true;
				}
			}
			if (obj[a] instanceof VisualCanvasGroup) {
				groupCount++;
			}
		}

		fillHandlesItem.setEnabled(containComplicatedFills);
		nodeHandlesItem.setEnabled(containsAnyShapes);

		boolean saveable = actionManager.isDirty();
		// "windowModified" is the root pane property the macOS look and feel reads to mark unsaved
		// changes.
		getRootPane().putClientProperty("windowModified", new Boolean(saveable));

		boolean isDocumentEmpty = visualRoot.getChildCount() == 0;
		boolean isDocumentWithoutCanvases = visualRoot.getCanvasCount() == 0;

		// Save needs unsaved changes and at least one child. Save-as needs only a child.
		MiscAWT.setEnabled(fileMenu, actions.saveAnimation, saveable && !isDocumentEmpty);
		MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);
		MiscAWT.setEnabled(fileMenu, actions.printMenu, !isDocumentWithoutCanvases);
		MiscAWT.setEnabled(fileMenu, actions.printStoryboardMenu, !isDocumentWithoutCanvases);
		MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);

		toolbar.setEnabled(actions.saveAnimation, saveable && !isDocumentEmpty);

		MiscAWT.setEnabled(fileMenu, actions.makeAnimation, visualRoot.getCanvasCount() > 0);
		toolbar.setEnabled(actions.makeAnimation, visualRoot.getCanvasCount() > 0);

		MiscAWT.setEnabled(editMenu, actions.undo, actionManager.canUndo());
		MiscAWT.setEnabled(editMenu, actions.redo, actionManager.canRedo());

		toolbar.setEnabled(actions.undo, actionManager.canUndo());

		// Counts must be refreshed before the expand and collapse items read them below.
		frameTree.updateCollapsibleCounts();

		// Expand and collapse apply only while the first tab is selected.
		expandItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getExpandableNodeCount() > 0);
		collapseItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getCollapsibleNodeCount() > 0);

		boolean canvasVisible = vcp.getCanvas() != null;
		// A transition canvas can be shown but not edited. Audio recording, resize, new group and
		// rulers need only a visible canvas.
		boolean canvasEditable = (vcp.getCanvas() != null) && !(vcp.getCanvas() instanceof TransitionCanvas);

		updateModeButtons();

		toolbar.setEnabled(actions.addShape, canvasEditable);
		toolbar.setEnabled(actions.arrowTool, canvasEditable);
		toolbar.setEnabled(actions.pencilTool, canvasEditable);
		toolbar.setEnabled(actions.penTool, canvasEditable);
		toolbar.setEnabled(actions.addText, canvasEditable);
		toolbar.setEnabled(actions.addAudioRecord, canvasVisible);

		boolean pasteEnabled;

		// With a canvas visible, paste is always enabled. Otherwise it is enabled only when the
		// clipboard holds a PaintableVector.
		if (canvasVisible) {
			pasteEnabled = true;
		} else {
			Object clipboardObj = ClipboardManager.getClipboardContents(null);
			if (clipboardObj instanceof PaintableVector) {
				pasteEnabled = true;
			} else {
				pasteEnabled = false;
			}
		}

		toolbar.setEnabled(actions.paste, pasteEnabled);

		MiscAWT.setEnabled(editMenu, actions.paste, pasteEnabled);
		MiscAWT.setEnabled(frameMenu, actions.addText, canvasEditable);
		MiscAWT.setEnabled(frameMenu, actions.addImage, canvasEditable);

		double duration = visualRoot.getDuration();

		// Rounds the duration to two decimals, e.g. 3.14159 becomes 314.159 + 0.5, truncated to
		// 314, divided by 100 to give 3.14. The leading space separates the value from the first
		// label part.
		String s = " " + ((int) (duration * 100.0 + .5)) / 100.f;
		durationLabel.setText(new LocalizedString.Complex().append(new LocalizedString.Basic("durationLabel1")).append(s).append(
																					   new LocalizedString.Basic("durationLabel2")));
		durationLabel.setEnabled(duration > 0);

		int width = visualRoot.getWidth();
		int height = visualRoot.getHeight();
		sizeLabel.setEnabled(duration > 0);
		sizeLabel.setText(new LocalizedString.Basic("sizeLabelCombined", new String[]{width + "", height + ""}));

		// Revert needs unsaved changes and a file to revert to.
		MiscAWT.setEnabled(fileMenu, actions.revertAnimation, actionManager.isDirty() && docEditor.getSavedFile() != null);

		toolbar.setEnabled(actions.resize, canvasVisible);

		MiscAWT.setEnabled(frameMenu, actions.newGroup, canvasVisible);
		showRulersItem.setEnabled(canvasVisible);

		// Select-all is disabled only when there is nothing to undo and the document has no
		// children.
		if (!actionManager.canUndo() && visualRoot.getChildCount() == 0) {
			MiscAWT.setEnabled(editMenu, actions.selectAll, false);
		} else {
			MiscAWT.setEnabled(editMenu, actions.selectAll, true);
		}

		MiscAWT.setEnabled(editMenu, actions.unselect, obj.length > 0);

		// Onion skin needs at least two frames, or one in capture mode.
		int minCanvasCountForOS = 2;
		if (isCaptureMode()) {
			minCanvasCountForOS = 1;
		}
		onionSkin.setEnabled(visualRoot.getCanvasCount() >= minCanvasCountForOS);

		if (obj.length > 0) {
			MiscAWT.setEnabled(editMenu, actions.copy, true);
			toolbar.setEnabled(actions.copy, true);
			MiscAWT.setEnabled(editMenu, actions.duplicate, true);
			toolbar.setEnabled(actions.duplicate, true);

			// Copy and duplicate need only a selection. Cut and delete also need no locked member
			// and isDeleteAllowed.
			MiscAWT.setEnabled(editMenu, actions.cut, !isAnythingLocked && isDeleteAllowed());
			toolbar.setEnabled(actions.cut, !isAnythingLocked && isDeleteAllowed());
			MiscAWT.setEnabled(editMenu, actions.delete, !isAnythingLocked && isDeleteAllowed());
		} else {
			MiscAWT.setEnabled(editMenu, actions.copy, false);
			toolbar.setEnabled(actions.copy, false);
			MiscAWT.setEnabled(editMenu, actions.cut, false);
			toolbar.setEnabled(actions.cut, false);
			MiscAWT.setEnabled(editMenu, actions.duplicate, false);
			toolbar.setEnabled(actions.duplicate, false);
			MiscAWT.setEnabled(editMenu, actions.delete, false);
		}

		// Group and ungroup share one toolbar slot, and exactly one of the two buttons is visible.
		// When neither applies, the group button is shown disabled.
		if (frameTree.groupEditor.canGroup(obj)) {
			groupButton.setVisible(true);
			ungroupButton.setVisible(false);
			toolbar.setEnabled(actions.group, true);
		} else if (frameTree.groupEditor.canUngroup(obj)) {
			groupButton.setVisible(false);
			ungroupButton.setVisible(true);
			toolbar.setEnabled(actions.ungroup, true);
		} else {
			groupButton.setVisible(true);
			ungroupButton.setVisible(false);
			toolbar.setEnabled(actions.group, false);
		}

		Guides guides = null;
		if (vcp != null) {
			if (vcp.getCanvas() != null) {
				guides = vcp.getCanvas().getGuides();
			}
		}

		if (guides == null) {
			showGuidesItem.setEnabled(false);
			clearGuidesItem.setEnabled(false);
			snapGuidesItem.setEnabled(false);
			lockGuidesItem.setEnabled(false);
			cropToGuidesItem.setEnabled(false);
		} else {
			if (guides.areVisible()) {
				// Visible guides with no guides and no rulers leave every guide item disabled,
				// including show-guides.
				if (guides.getGuidesCount() == 0 && !vcp.areRulersVisible()) {
					showGuidesItem.setEnabled(false);
					clearGuidesItem.setEnabled(false);
					snapGuidesItem.setEnabled(false);
					lockGuidesItem.setEnabled(false);
					cropToGuidesItem.setEnabled(false);
				} else {
					showGuidesItem.setSelected(true);
					snapGuidesItem.setSelected(guides.isGuideSnapOn());

					showGuidesItem.setEnabled(true);
					clearGuidesItem.setEnabled(guides.getGuidesCount() > 0);
					lockGuidesItem.setEnabled(guides.getGuidesCount() > 0);
					snapGuidesItem.setEnabled(guides.getGuidesCount() > 0);
					// Cropping needs two guides in at least one direction.
					cropToGuidesItem.setEnabled(guides.getHorizontalGuideCount() >= 2 ||
												guides.getVerticalGuideCount() >= 2);
				}
			} else {
				// With guides hidden, only show-guides stays enabled.
				showGuidesItem.setSelected(false);
				snapGuidesItem.setSelected(false);
				lockGuidesItem.setEnabled(false);

				showGuidesItem.setEnabled(true);
				clearGuidesItem.setEnabled(false);
				snapGuidesItem.setEnabled(false);
				cropToGuidesItem.setEnabled(false);
			}

			zoomMenu.setEnabled(vcp != null && vcp.getCanvas() != null);
		}

		VisualCanvas vc = vcp.getCanvas();

		controller.updateEnabledState();

		// Stepping is disabled with no canvas shown, and otherwise depends on a neighbouring
		// canvas existing.
		if (vc == null) {
			MiscAWT.setEnabled(frameMenu, actions.stepNext, false);
			MiscAWT.setEnabled(frameMenu, actions.stepPrev, false);
		} else {
			MiscAWT.setEnabled(frameMenu, actions.stepNext, vc.getNextCanvas() != null);
			MiscAWT.setEnabled(frameMenu, actions.stepPrev, vc.getPreviousCanvas() != null);
		}

		boolean textBoxFound = false;

		boolean multipleFramesSelected = false;

		Object[] sel = getSelectionModel().getSelection(); // note we don't sort

		VisualCanvas fCanvas = null;
		for (int i = 0; i < sel.length; i++) {
			Object o = sel[i];
			if (o instanceof VisualComponent) {
				o = ((VisualComponent) o).getCanvas();
			}
			if (o instanceof VisualCanvas) {
				if (fCanvas != null && fCanvas != o) {
					multipleFramesSelected = true;
					break;
				}
				fCanvas = (VisualCanvas) o;
			}
		}

		if (fCanvas != null && !multipleFramesSelected) {
			for (int a = 0; a < fCanvas.getChildCount(); a++) {
				VisualMember m = (VisualMember) fCanvas.getChildAt(a);
				if (m instanceof VisualScrollPane) {
					m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
				}
				if (m instanceof VisualTextBox) {
					textBoxFound = true;
				}
			}
		}

		chromaItem.setEnabled(getFirstChromaKeyableMember(false) != null);

		boolean show = false;
		// Select-similar is shown only when exactly one node is selected. The first matching type
		// picks the label, so the order of these tests matters.
		if (obj.length == 1) {
			if (TextBubbleEditor.isTextOrTextBubble(lead) || lead instanceof VisualTextBox) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_TEXT"));
			} else if (lead instanceof VisualImage || lead instanceof VisualGroup) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_GRAPHICS"));
			} else if (lead instanceof VisualShape) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_SHAPES"));
			} else if (lead instanceof TransitionCanvas) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_TRANSITIONS"));
			} else if (lead instanceof VisualCanvas) {
				show = true;
				selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " +
										  Strings.Get("SELECT_ALL_FRAMES"));
			}
		}
		selectSimilarItem.setVisible(show);
	}

	/**
	 * Sets the canvas panel mode for a tool action, then syncs the toolbar toggles.
	 */
	private void setMode(AbstractAction src) {
		vcp.setAction(src);
		if (src == actions.arrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else if (src == actions.scaleArrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			setTransformControlsMode(VisualTransformControls.MODE_SCALING);
		} else if (src == actions.rotateArrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			setTransformControlsMode(VisualTransformControls.MODE_ROTATING);
		} else if (src == actions.skewArrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			setTransformControlsMode(VisualTransformControls.MODE_SHEARING);
		} else if (src == actions.pencilTool) {
			// Drawing tools select the shown canvas so that new content is drawn onto it.
			vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
			selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
		} else if (src == actions.penTool) {
			vcp.setMode(VisualCanvasPanel.POLYGON_MODE);
			selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
		} else if (src == actions.addShape) {
			vcp.setMode(VisualCanvasPanel.SHAPE_MODE);
			selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
			// With no shape chosen yet, shape mode starts with the first shape of the global list.
			if (vcp.getShape() == null) {
				vcp.setShapeMode(CoolShapes.global.getVisualShapes()[0]);
			}
		}
		updateModeButtons();
	}

	/**
	 * Does nothing when there is no selected editor or it has no transform controls. Repaints only
	 * when vtc.setMode returns true.
	 */
	private void setTransformControlsMode(int mode) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null) {
			VisualTransformControls vtc = (VisualTransformControls) docEditor.get("visualTransformControls", null);
			if (vtc != null) {
				if (vtc.setMode(mode)) {
					vcp.repaint();
				}
			}
		}
	}

	/**
	 * Returns -1 when there is no selected editor or no transform controls.
	 */
	private int getTransformControlsMode() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null) {
			VisualTransformControls vtc = (VisualTransformControls) docEditor.get("visualTransformControls", null);
			if (vtc != null) {
				return vtc.getMode();
			}
		}
		return -1;
	}

	/**
	 * The arrow button stays selected for scale, rotate and skew too, since those all use NO_MODE.
	 */
	public void updateModeButtons() {
		arrowToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.NO_MODE);
		addShapeButton.setSelected(vcp.getMode() == VisualCanvasPanel.SHAPE_MODE);
		pencilToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE);
		penToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.POLYGON_MODE);
	}

	private DocumentNode[] getSortedSelection() {
		// The comparator is created on first use and reused afterwards.
		if (selectionComparator == null) {
			selectionComparator = new SelectionComparator();
		}

		DocumentNode[] obj = selectionModel.getSelection();
		// A null selection gives null, not an empty array.
		if (obj == null) {
			return null;
		}

		// Arrays.asList is backed by obj, so this sort also reorders the array that getSelection
		// returned.
		List selection = Arrays.asList(obj);
		Collections.sort(selection, selectionComparator);
		obj = DocumentNodeUtils.toDocumentNodeArray(selection);
		return obj;
	}

	protected void deleteSelection(boolean fromKey) {
		deleteSelection(fromKey, false);
	}

	protected boolean isDeleteAllowed() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		DocumentNode[] s = docEditor.getSelectionModel().getSelection();
		// the only frame of the document may not be deleted
		if (s.length == 1 && visualRoot.getChildCount() == 1) {
			// Blocks deletion only when the single selected node is the document's only child and
			// that child is a VisualCanvas.
			if (s[0] == visualRoot.getChildAt(0) && s[0] instanceof VisualCanvas) {
				return false;
			}
		}
		return true;
	}


}
