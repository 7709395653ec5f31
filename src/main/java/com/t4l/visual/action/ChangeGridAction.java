/*
 * Records and reverses changes to the grid settings of one or more VisualCanvas objects: grid
 * color, grid size, grid visibility, print state and snap-to-grid. Each constructor fixes one
 * change type and the new value for it. The first doWork snapshots every canvas's current value
 * into a table keyed by canvas ID, then applies the new value to each canvas; later runs reuse
 * that snapshot. undoWork walks the snapshot, finds each canvas by ID in the document of the first
 * changed canvas, and puts the stored value back. concatenateAfter lets successive actions of the
 * same type and event key share one snapshot, so a single undo returns to the state before the
 * first of them.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Change properties of a VisualCanvas for use in an UndoManager.
 */
public class ChangeGridAction extends Action
{
  /**
   * Change kinds held in type; the boolean constructors accept only STATE, PRINTSTATE and
   * AUTOALIGN, while the color and size constructors set COLOR and SIZE themselves.
   */
  public static final int TYPE_CHANGE_STATE=0;
  public static final int TYPE_CHANGE_COLOR=1;
  public static final int TYPE_CHANGE_SIZE=2;
  public static final int TYPE_CHANGE_PRINTSTATE=3;
  public static final int TYPE_CHANGE_AUTOALIGN=4;

  int type;
  /**
   * Merge key compared with equals in concatenateAfter; a null key on either action means the two
   * never merge.
   */
  Object eventKey;
  /**
   * Canvas ID (as Long) to prior value: a Color, a MeasuredDimension2D, a Boolean snap flag, or an
   * Integer packing visible and permanent bits, depending on type.
   */
  Hashtable originals;
  Color newColor;
  /**
   * Meaning depends on type: grid visibility for STATE, the permanent flag for PRINTSTATE,
   * snapping for AUTOALIGN.
   */
  boolean newBoolean;
  MeasuredDimension2D newGridSize;

  DocumentEditor docEditor;

  public ChangeGridAction( DocumentEditor docEditor,
                                VisualCanvas canvas,
                                int type,
                                boolean newState)
                                throws LockedException
  {
    this( docEditor, new VisualCanvas[]{canvas}, type, newState);
  }

  public ChangeGridAction( DocumentEditor docEditor,
                                VisualCanvas[] docs,
                                int type,
                                boolean newState)
                                throws LockedException
  {
    super( docEditor, docs);

    // Any other type value, including COLOR or SIZE, is rejected here because those types need a
    // Color or size rather than a boolean.
    if ( type!=TYPE_CHANGE_PRINTSTATE && type!=TYPE_CHANGE_STATE && type!=TYPE_CHANGE_AUTOALIGN)
      throw new IllegalArgumentException( "The type should be either TYPE_CHANGE_PRINTSTATE or TYPE_CHANGE_STATE");

    this.type = type;
    this.docEditor = docEditor;
    this.newBoolean = newState;
  }

  public ChangeGridAction( DocumentEditor docEditor,
                                VisualCanvas canvas,
                                Color newColor,
                                Object eventKey)
                                throws LockedException
  {
    this( docEditor, new VisualCanvas[]{canvas}, newColor, eventKey);
  }

  public ChangeGridAction( DocumentEditor docEditor,
                                VisualCanvas[] docs,
                                Color newColor,
                                Object eventKey)
                                throws LockedException
  {
    super( docEditor, docs);

    type=TYPE_CHANGE_COLOR;
    this.docEditor = docEditor;
    this.eventKey = eventKey;
    this.newColor = newColor;
  }

  public ChangeGridAction( DocumentEditor docEditor,
                                VisualCanvas canvas,
                                MeasuredDimension2D newGridSize,
                                Object eventKey)
                                throws LockedException
  {
    this( docEditor, new VisualCanvas[]{canvas}, newGridSize, eventKey);
  }

  public ChangeGridAction( DocumentEditor docEditor,
                                VisualCanvas[] docs,
                                MeasuredDimension2D newGridSize,
                                Object eventKey)
                                throws LockedException
  {
    super( docEditor, docs);

    type=TYPE_CHANGE_SIZE;
    this.docEditor = docEditor;
    this.eventKey = eventKey;
    // Keeps the result of clone() rather than the caller's instance.
    this.newGridSize = (MeasuredDimension2D)newGridSize.clone();
  }

  /**
   * Merges this action onto an earlier one by adopting its snapshot, so undoing this action
   * restores the values from before the earlier action rather than the intermediate ones.
   */
  public boolean concatenateAfter( Action earlierAction)
  {
    // The earlier action is assumed to be a ChangeGridAction; any other class fails this cast.
    ChangeGridAction earlier = (ChangeGridAction)earlierAction;

    if ( earlier.eventKey==null || eventKey == null)
      return false;

    if ( this.type != earlier.type)
      return false;

    if ( !earlier.eventKey.equals( this.eventKey) )
      return false;

    // The type and key checks above ensure the adopted table holds the same kind of value this
    // type restores.
    this.originals = earlier.originals;

    return true;
  }

  public void doWork()
  {
    Object[] s = this.getChangedObjects();

    if ( type == TYPE_CHANGE_COLOR)
    {
      // The snapshot is taken only once, so a redo after an undo does not overwrite the pre-change
      // values.
      if ( originals==null)
      {
        originals = new Hashtable();
        for ( int index=0; index<s.length; index++)
        {
          VisualCanvas c = (VisualCanvas)s[index];

          Color color = c.getGridColor();
          // Canvases with a null color get no entry, so undoWork leaves their color as it is.
          if ( color != null)
            originals.put( new Long(c.getID()), color);
        }
      }

      for ( int index=0; index<s.length; index++)
      {
        VisualCanvas c = (VisualCanvas)s[index];

        c.setGridColor( this.newColor);
      }
    }

    else if ( type == TYPE_CHANGE_SIZE)
    {
      if (originals==null)
      {
        originals = new Hashtable();
        for ( int index=0; index<s.length; index++)
        {
          VisualCanvas c = (VisualCanvas)s[index];

          MeasuredDimension2D d = c.getGridSize();
          if (d != null)
            originals.put( new Long( c.getID()), d);
        }
      }

      for ( int index=0; index<s.length; index++)
      {
        VisualCanvas c = (VisualCanvas)s[index];

        c.setGridSize( this.newGridSize);
        // The guides are given the same grid size plus the canvas resolution so snapping follows
        // the new grid.
        c.getGuides().setGrid( newGridSize, c.getResolution());
      }
    }
    else if ( type == TYPE_CHANGE_STATE)
    {
      if (originals==null)
      {
        originals = new Hashtable();
        for ( int index=0; index<s.length; index++)
        {
          VisualCanvas c = (VisualCanvas)s[index];

          boolean b1 = c.isGridVisible();
          boolean b2 = c.isGridPermanent();

          // Packs two flags into one int: visible adds 1, permanent adds 2; for example visible
          // and permanent gives 3, hidden but permanent gives 2.
          int k = 0;
          if ( b1)
            k = 0x01;
          if ( b2)
            k += 0x02;

          originals.put( new Long( c.getID()), new Integer(k));
        }
      }

      for (int index=0; index<s.length; index++)
      {
         VisualCanvas c = (VisualCanvas)s[index];
         // Only visibility is changed, but both flags are saved and undoWork restores both.
         c.setGridVisible( this.newBoolean);
      }
    }
    else if ( type == TYPE_CHANGE_AUTOALIGN)
    {
      if (originals==null)
      {
        originals = new Hashtable();
        for (int index=0; index<s.length; index++)
        {
           VisualCanvas c = (VisualCanvas)s[index];
           // What is stored is whether snapping to the grid was on, as a Boolean per canvas ID.
           if ( c.getGuides().isGridSnapOn())
             originals.put( new Long( c.getID()), Boolean.TRUE);
           else
             originals.put( new Long( c.getID()), Boolean.FALSE);
        }
      }

      for ( int index=0; index<s.length; index++)
      {
         VisualCanvas c = (VisualCanvas)s[index];
         // The guides' grid is refreshed from the canvas's current size and resolution before
         // snapping is switched.
         c.getGuides().setGrid( c.getGridSize(), c.getResolution());
         c.getGuides().setGridSnapOn( this.newBoolean);
      }
    }
    else if ( type == TYPE_CHANGE_PRINTSTATE)
    {
      if (originals==null)
      {
        originals = new Hashtable();
        for (int index=0; index<s.length; index++)
        {
          VisualCanvas c = (VisualCanvas)s[index];

          boolean b1 = c.isGridVisible();
          boolean b2 = c.isGridPermanent();

          // Same packing as the STATE branch, so undoWork decodes both types in one branch.
          int k = 0;
          if (b1)
            k = 0x01;
          if (b2)
            k += 0x02;

          originals.put( new Long( c.getID()), new Integer(k));
        }
      }

      for (int index=0; index<s.length; index++)
      {
         VisualCanvas c = (VisualCanvas)s[index];
         // The grid is forced visible while the permanent flag takes newBoolean; with a saved
         // value of 0, undo hides the grid and clears permanent again.
         c.setGridVisible(true);
         c.setGridPermanent( this.newBoolean);
       }
    }
  }

  public void undoWork()
  {
    // s[0] must exist because its document is used to resolve every stored ID below.
    Object[] s = this.getChangedObjects();

    VisualCanvas c;
    // Expects doWork to have run at least once, since originals is created there.
    Enumeration keys = originals.keys();

    if ( type == TYPE_CHANGE_COLOR)
    {
      while( keys.hasMoreElements())
      {
        Long l = (Long)keys.nextElement();

        // Look the canvas up by ID; fall back to the single changed canvas.
        c = (VisualCanvas)((VisualCanvas)s[0]).getDocument().getObjectID( l.longValue());
        if (c==null && s.length==1)
          c = (VisualCanvas)s[0];

        c.setGridColor( (Color)originals.get( l));
      }
    }
    else if ( type == TYPE_CHANGE_AUTOALIGN)
    {
      while( keys.hasMoreElements())
      {
        Long l = (Long)keys.nextElement();

        // Look the canvas up by ID; fall back to the single changed canvas.
        c = (VisualCanvas)((VisualCanvas)s[0]).getDocument().getObjectID( l.longValue());
        if ( c==null && s.length==1)
          c = (VisualCanvas)s[0];

        boolean b = ( (Boolean)originals.get( l)).booleanValue();

        c.getGuides().setGrid( c.getGridSize(), c.getResolution());
        c.getGuides().setGridSnapOn(b);
      }
    }
    else if (type == TYPE_CHANGE_SIZE)
    {
      while ( keys.hasMoreElements())
      {
        Long l = (Long)keys.nextElement();

        // Look the canvas up by ID; fall back to the single changed canvas.
        c = (VisualCanvas)((VisualCanvas)s[0]).getDocument().getObjectID( l.longValue());
        if (c==null && s.length==1)
          c = (VisualCanvas)s[0];

        MeasuredDimension2D d = (MeasuredDimension2D)originals.get( l);

        c.setGridSize( d);
        // The guides are reset to the restored size so snapping matches the canvas grid again.
        c.getGuides().setGrid( d, c.getResolution());
      }
    }
    else if (type == TYPE_CHANGE_STATE || type == TYPE_CHANGE_PRINTSTATE)
    {
      while ( keys.hasMoreElements())
      {
        Long l = (Long)keys.nextElement();

        // Look the canvas up by ID; fall back to the single changed canvas.
        c = (VisualCanvas)((VisualCanvas)s[0]).getDocument().getObjectID( l.longValue());
        if (c==null && s.length==1)
          c = (VisualCanvas)s[0];

        // Decodes the packed flags; for example 2 gives (2 & 1) = 0, so not visible, and (2 & 2) =
        // 2, so permanent.
        int i = ( (Integer)originals.get( l)).intValue();

        c.setGridVisible( (i & 0x01)>0);
        c.setGridPermanent( (i & 0x02)>0);
      }
    }
  }
}
