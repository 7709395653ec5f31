/*
 * Changes named properties of the Look of one or more VisualMember objects, across a set of mouse
 * states, and can undo the change. newValues maps property names to new values. The first doWork
 * records each member's old Look as XML keyed by member ID and mouse state, then applies every
 * property to every member and state through setLookProperty and marks each member dirty. undoWork
 * rebuilds Looks from the saved XML. Merging needs equal non-null event keys and the same set of
 * mouse states, and combines both value maps, with this action's values winning.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookBorder;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Paint;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Used to change properties of a Look.
 */
public class ChangeLookAction extends Action
{
   public static final String KEY_BORDER_COLOR  = "borderColor";
   public static final String KEY_BORDER_SIZE   = "borderSize";
   /**
    * Passed as a value to mean "no value"; setLookProperty turns it into null, which for border
    * keys sets the first fill's width to 0.
    */
   public static final Object VALUE_NO_FILE     = "no-file";

   // Old look XML, keyed by "<id> <mouseState>".
   Hashtable oldLooks;
   /**
    * Property name to new value; a Hashtable, so it never holds null values.
    */
   Hashtable newValues = new Hashtable();
   Object eventKey;
   /**
    * Every mouse state whose Look is changed; must not be null.
    */
   int[] mouseStates;


   /**
    * Set a single property that is to be changed.
    * A null value is ignored.
    */
   public ChangeLookAction( DocumentEditor docEditor,
                            VisualMember[] members,
                            String propertyName, Object value,
                            int[] mouseStates,
                            Object eventKey)
                            throws LockedException
   {
      super( docEditor, members);

      // A null value adds no entry, so doWork changes no property for this action.
      if (value != null)
         newValues.put( propertyName, value);

      this.eventKey = eventKey;

      if (mouseStates==null)
         throw new NullPointerException();
      this.mouseStates = mouseStates;
   }


   /**
    * Properties should have KEYS as the name of the change, and the VALUE
    * to be the object that the property is changed to.
    */
   public ChangeLookAction( DocumentEditor docEditor,
                           VisualMember member,
                           Hashtable properties,
                           int mouseState,
                           Object eventKey)
                           throws LockedException
   {
      // Wraps the single member and mouse state in arrays and delegates.
      this( docEditor, new VisualMember[]{member}, properties, new int[]{mouseState}, eventKey);
   }


   /**
    * You can select multiple objects for this action.
    *
    * Properties should have KEYS as the name of the change, and the VALUE
    * to be the object that the property is changed to.
    */
   public ChangeLookAction( DocumentEditor docEditor,
                           VisualMember[] members,
                           Hashtable properties,
                           int[] mouseStates,
                           Object eventKey)
                           throws LockedException
   {
      super( docEditor, members);

      // The caller's table is copied into this action's own map, so later edits to it do not
      // affect the action.
      this.newValues.putAll( properties);
      this.eventKey = eventKey;

      if (mouseStates==null)
         throw new NullPointerException();
      this.mouseStates = mouseStates;
   }


   @Override
   protected boolean concatenateAfter( Action earlierAction)
   {
      ChangeLookAction earlier = (ChangeLookAction)earlierAction;

      if ( earlier.eventKey==null || this.eventKey == null)
         return false;

      if ( !earlier.eventKey.equals( this.eventKey) )
         return false;

      // Order does not matter: states {2,1} match {1,2}, but lists of different length never
      // match.
      if ( !setEquals( this.mouseStates, earlier.mouseStates) )
      {
         // The mouse states don't match.
         return false;
      }

      // If the earlier action has no snapshot yet, this action keeps its own.
      if ( earlier.oldLooks != null)
         this.oldLooks = earlier.oldLooks;

      // Earlier values go in first so this action's values overwrite them; earlier {borderColor,
      // borderSize=2} plus this {borderSize=4} gives {borderColor, borderSize=4}.
      Hashtable values = new Hashtable();
      values.putAll( earlier.newValues);
      values.putAll( this.newValues);

      this.newValues.clear();
      this.newValues.putAll( values);

      return true;
   }


   /**
    * Compares two int arrays as multisets by length and then element by element after sorting;
    * sorting is done in place, so both arrays passed in end up in ascending order.
    */
   static protected boolean setEquals( int[] a1, int[] a2)
   {
      if (a1.length != a2.length)
         return false;

      java.util.Arrays.sort( a1);
      java.util.Arrays.sort( a2);

      int b;
      for ( b=0; b<a1.length; b++)
      {
         if (a1[b] != a2[b])
            return false;
      }

      return true;
   }


   @Override
   protected void doWork() throws Exception
   {
      DocumentNode[] n = this.getChangedObjects();

      // Taken once, so a redo does not replace the original looks with already changed ones.
      if (this.oldLooks == null)
      {
         this.oldLooks = new Hashtable();

         int index;
         for ( index=0; index<n.length; index++)
         {
            int b;
            for ( b=0; b<mouseStates.length; b++)
            {
               Look oldLook = ((VisualMember)n[index]).getLook( this.mouseStates[b]);
               // A state with no Look gets no entry, so undoWork leaves it alone.
               if ( oldLook != null)
               {
                  // Key is the member ID and mouse state joined by a space, for example ID 42 and
                  // state 1 give "42 1"; undoWork builds the same key.
                  String propName = new StringBuffer().append( n[index].getID()).append( " ").append( this.mouseStates[b]).toString();
                  String propValue = oldLook.getXML();

                  this.oldLooks.put( propName, propValue);
               }
            }
         }
      }

      // Properties are applied in the table's enumeration order; border color then size, or size
      // then color, both end with the given paint and width on the first fill.
      Enumeration keys = newValues.keys();
      while (keys.hasMoreElements())
      {
         String propertyName = (String)keys.nextElement();
         Object newValue = newValues.get( propertyName);

         int index;
         for ( index=0; index<n.length; index++)
         {
            int b;
            for ( b=0; b<mouseStates.length; b++)
            {
               this.setLookProperty( (VisualMember)n[index], propertyName, this.mouseStates[b], newValue);
            }

            // We've changed the look, so ask that it is redrawn.
            ((VisualMember)n[index]).setDirty( true);
         }
      }

      return;
   }


   /**
    * Prints each member's MOUSE_NULL look to standard output.
    */
   protected void debug()
   {
      DocumentNode[] n = this.getChangedObjects();

      int index;
      for ( index=0; index<n.length; index++)
      {
         VisualMember m = (VisualMember)n[index];
         Look look = m.getLook(VisualMember.MOUSE_NULL);

         System.out.println(  "look: " + look);
      }

      return;
   }


   @Override
   protected void undoWork() throws Exception
   {
      // Expects oldLooks to have been filled by a doWork run.
      DocumentNode[] n = this.getChangedObjects();

      int index;
      for ( index=0; index<n.length; index++)
      {
         int b;
         for ( b=0; b<mouseStates.length; b++)
         {
            String lookName = new StringBuffer().append( n[index].getID()).append( " ").append( this.mouseStates[b]).toString();
            Object lookValue = oldLooks.get( lookName);

            if (lookValue != null)
            {
               // A fresh Look is built from the saved XML and replaces the current one instead of
               // editing it.
               Look newLook = new Look( (String)lookValue);
               ((VisualMember)n[index]).setLook( this.mouseStates[b], newLook);
            }

            // We've changed the look, so ask that it is redrawn.
            ((VisualMember)n[index]).setDirty( true);
         }
      }

      return;
   }


   // Border color and size are applied to the first border fill; other properties go straight to the look.
   private void setLookProperty( VisualMember m, String propertyName, int mouseState, Object value)
   {
      Look look = m.getLook( mouseState);

      if ( value.equals( VALUE_NO_FILE))
      {
         // It's ok to have a null value here.
         value = null;
      }

      if (propertyName.equals( KEY_BORDER_COLOR))
      {
         LookBorder border = look.getBorder();

         // With no value the first fill is kept but given width 0; with no fill at all nothing
         // changes.
         if (value==null)
         {
            if (border.getFillCount() != 0)
               border.getFill(0).width = 0;
         }
         else if (border.getFillCount() == 0)
            border.addFill( (Paint)value, 10);
         else
            border.getFill( 0).fill = (Paint)value;

         return;
      }

      else if (propertyName.equals( KEY_BORDER_SIZE))
      {
         LookBorder border = look.getBorder();

         if (value==null)
         {
            if (border.getFillCount() != 0)
               border.getFill(0).width = 0;
         }
         else if (border.getFillCount() == 0)
            border.addFill( Color.black, ((Number)value).floatValue());
         else
            border.getFill( 0).width = ((Number)value).floatValue();

         return;
      }

      // For the general case
      else
         look.setProperty( propertyName, value);

      return;
   }
}
