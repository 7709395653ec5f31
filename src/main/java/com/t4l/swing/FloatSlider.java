/*
 * Maps a float range onto an integer JSlider range (0 to sliderRange, 1000 by default) by linear
 * interpolation, so the float getters and setters convert through getIntForFloat and
 * getFloatForInt. Labels are placed at integer positions computed the same way.
 * setFloatValueSafely clamps the value and suppresses change events through the adjusting counter.
 * Reflection finds a calculateGeometry method on the installed UI, which is used to recompute the
 * thumb position when the adjusting state changes.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.plaf.windows.VistaSliderUI;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;

public class FloatSlider
extends BetterSlider
{
    protected float min, max;
    /**
     * Nesting counter; while it is above zero, fireStateChanged drops events.
     */
    private int adjusting = 0;

    public FloatSlider()
    {
        this(0, 100);
    }

    public FloatSlider(float min, float max)
    {
        // Starts at the midpoint, e.g. 0 to 100 gives 50.
        this(JSlider.HORIZONTAL, min, max, (max - min) / 2 + min);
    }

    public FloatSlider(int orientation, float min, float max, float value)
    {
        this(orientation, min, max, value, 1000);
    }

    public FloatSlider(int orientation, float min, float max, float value, int sliderRange)
    {
        // The integer slider runs from 0 to sliderRange; its value is 0 until setFloatValue below
        // moves it.
        super(orientation, 0, sliderRange, 0);
        // Bounds given in reverse are swapped, so min <= max after construction.
        this.min = Math.min(min, max);
        this.max = Math.max(max, min);
        setFloatValue(value);
        if (OSTricks.usingVistaOrLater)
        {
            setUI(new VistaSliderUI(this));
        }
    }
    /**
     * Only the float bound changes; the integer range stays, so existing thumb positions map to
     * new float values.
     */
    public void setFloatMinimum(float f) {
      min = f;
    }
    
    public void setFloatMaximum(float f) {
      max = f;
    }

    public void setLabels(float[] v)
    {
        String[] s = new String[v.length];
        for (int a = 0; a < v.length; a++)
        {
            // Label text uses the value truncated to two decimals, e.g. 1.239 becomes "1.23".
            s[a] = round(v[a], 2) + "";
        }
        setLabels(v, s);
    }

    /**
     * Each label is keyed by the integer position of its float and uses a font 2 points smaller
     * than the slider's; s needs at least as many entries as f.
     */
    public void setLabels(float[] f, String[] s)
    {
        Hashtable hash = new Hashtable();
        for (int a = 0; a < f.length; a++)
        {
            int i = getIntForFloat(f[a]);
            JLabel label = new JLabel(s[a]);
            Font font = getFont();
            label.setFont(font.deriveFont(font.getSize2D() - 2));
            hash.put(new Integer(i), label);
        }
        setLabelTable(hash);
        setPaintLabels(true);
    }

    /**
     * Truncates toward zero rather than rounding: 3.14159 with 2 digits becomes 314.159, then 314,
     * then 3.14, and -1.239 gives -1.23.
     */
    public static float round(float f, int digits)
    {
        for (int a = 0; a < digits; a++)
        {
            f *= 10;
        }
        f = (int)f;
        for (int a = 0; a < digits; a++)
        {
            f /= 10;
        }
        return f;
    }

    public float getFloatMinimum()
    {
        return min;
    }

    public float getFloatMaximum()
    {
        return max;
    }

    /**
     * With float range 0 to 10 and integer range 0 to 1000, 2.5 gives p = 0.25 and position 250;
     * the cast truncates any fraction.
     */
    public int getIntForFloat(float value)
    {
        float p = (value - min) / (max - min);
        return (int)((getMaximum() - getMinimum()) * p + getMinimum());
    }

    /**
     * Inverse of getIntForFloat: position 250 gives p = 0.25 and 2.5.
     */
    public float getFloatForInt(int i)
    {
        float p = ((float)i - getMinimum()) / ((float)getMaximum() - getMinimum());
        return p * (max - min) + min;
    }

    protected void fireStateChanged()
    {
        if (adjusting > 0)
        {
            return;
        }
        super.fireStateChanged();
    }

    /**
     * Clamping first means setFloatValue cannot throw, and state-change events caused by the
     * resulting setValue are dropped while adjusting is raised.
     */
    public void setFloatValueSafely(float f)
    {
        adjusting++;
        f = Math.min(f, getFloatMaximum());
        f = Math.max(f, getFloatMinimum());
        setFloatValue(f);
        adjusting--;
    }

    public void setValueIsAdjusting(boolean b)
    {
        super.setValueIsAdjusting(b);
        recalculateThumbLocation();
    }

    /**
     * Re-reads the UI on every call; any failure in the reflective call is ignored.
     */
    private void recalculateThumbLocation()
    {
        innerUI = getUI();
        if (calculateGeometryMethod == null || innerUI == null)
        {
            return;
        }
        try
        {
            calculateGeometryMethod.invoke(innerUI);
            repaint();
        }
        catch (Exception e)
        {
        }
    }

    SliderUI innerUI = null;
    Method calculateGeometryMethod;
    /**
     * Last value passed to setValue, -1 before the first call.
     */
    int currentValue = -1;
    public void setValue(int i)
    {
        // The super call is skipped only when the value equals both the last request and the
        // current model value.
        if (i == currentValue && i == getValue())
        {
            return;
        }
        super.setValue(i);
        currentValue = i;
    }

    /**
     * Searches from the UI's class up to, but not including, Object for a declared no-argument
     * calculateGeometry, makes the first one found accessible and stops; if none is found it stays
     * null.
     */
    public void setUI(SliderUI u)
    {
        super.setUI(u);
        innerUI = u;
        Class c = u.getClass();
        calculateGeometryMethod = null;
        // walk up the UI's class hierarchy looking for a declared calculateGeometry()
        while (!c.equals(objectClass == null ? (objectClass = classForName("java.lang.Object"))
        :objectClass))
        {
            try
            {
                calculateGeometryMethod = c.getDeclaredMethod("calculateGeometry");
                calculateGeometryMethod.setAccessible(true);
                return;
            }
            catch (Exception e)
            {
                c = c.getSuperclass();
            }
        }
    }

    /**
     * Out-of-range values throw with a message naming the bound; callers whose values may fall
     * outside should use setFloatValueSafely.
     */
    public void setFloatValue(float f)
    {
        if (f < min)
        {
            throw new IllegalArgumentException("The minimum of this slider is " + min
                + ": Illegal attempt to set its value to " + f + ".");
        }
        if (f > max)
        {
            throw new IllegalArgumentException("The maximum of this slider is " + max
                + ": Illegal attempt to set its value to " + f + ".");
        }
        int i = getIntForFloat(f);
        setValue(i);
    }

    public float getFloatValue()
    {
        // Derived from the integer position, so the result moves in steps of (max - min) /
        // sliderRange.
        return getFloatForInt(getValue());
    }

    static Class objectClass;
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
