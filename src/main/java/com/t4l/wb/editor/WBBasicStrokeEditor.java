/*
 * Stroke editor for four canvas modes. It leaves objects that WBTextStrokeEditor accepts to that
 * editor, and removes tables from the members whose strokes it edits.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;

/**
 * WB-specific extensions to the default {@link BasicStrokeEditor}.
 */
public class WBBasicStrokeEditor extends BasicStrokeEditor {

  public WBBasicStrokeEditor(ApplicationFrame f) {
    super(f, new int[] {
                         VisualCanvasPanel.NO_MODE,
                         VisualCanvasPanel.SHAPE_MODE,
                         VisualCanvasPanel.FREEHAND_MODE,
                         VisualCanvasPanel.POLYGON_MODE
                       }
    );
  }

  public boolean acceptsObject(DocumentNode obj) {
    // objects handled by the text stroke editor are skipped here
    if (WBTextStrokeEditor.accepts(obj)) {
      return false;
    } else {
      return super.acceptsObject(obj);
    }
  }

  /**
   *  Hides table strokes.
   */
  protected VisualMember[] getHasStrokes() {
    VisualMember[] allStrokes = super.getHasStrokes();
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size, while
    // CollectionUtils.filter removes rejected items in place.
    ArrayList filteredStrokes = new ArrayList(Arrays.asList(allStrokes));
    // Keeps every member that is not a VisualTable. Example: [shape, table, line] becomes [shape,
    // line].
    CollectionUtils.filter(filteredStrokes, PredicateUtils.notPredicate(PredicateUtils.instanceofPredicate(VisualTable.class)));
    return (VisualMember[]) filteredStrokes.toArray(new VisualMember[filteredStrokes.size()]);
  }
}
