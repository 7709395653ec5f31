/*
 * Orders transitions by comparing their localized names with a NaturalStringComparator.
 */
package com.t4l.slideshow.editor;

import com.t4l.io.NaturalStringComparator;
import com.t4l.transition.Transition;

import java.util.Comparator;

public class TransitionComparator
    implements Comparator
{
    NaturalStringComparator nsc = new NaturalStringComparator();

    public int compare(Object lhs, Object rhs)
    {
        // Both arguments must be non-null Transitions, or this throws ClassCastException or
        // NullPointerException.
        return nsc.compare(((Transition) lhs).getLocalizedName(),
               ((Transition) rhs).getLocalizedName());
    }
}
