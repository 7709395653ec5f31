/*
 * Numeric text field holding a float clamped into [min, max]. commitData turns the text into a
 * number through makeValid() or, when the whole text fits, the formatter, then stores it through
 * setFloat, which rewrites the text and fires an action event. Arrow keys step by the increment,
 * ten times that with Shift, optionally snapping to multiples of the step, and then commit.
 * getFloat returns the stored value field, not a parse of the current text.
 */
package com.t4l.swing;

import com.t4l.awt.MeasuredDimension2D;

import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class FloatTextField
extends DataTextField
{
    NumberFormat formatter;
    /**
     * Negative means no rounding; otherwise the text shows the value rounded by
     * MeasuredDimension2D.roundString to this many digits.
     */
    int maxFractionDigits = -1;

    public void setMaximumFractionDigits(final int i)
    {
        maxFractionDigits = i;
        // Rewrites the text with the new digit count without firing listeners.
        setFloat(getFloat());
    }

    float min = 0;
    float max = 0;
    float increment = 10;
    NumberFormat format;
    private float value;
    private boolean constrainingSteps;

    public FloatTextField(int cols, float min, float max)
    {
        super(cols);
        // Bounds given in reverse are swapped, and the starting value becomes the minimum.
        setMinimum(Math.min(min, max));
        setMaximum(Math.max(min, max));
        setText(this.min + "");
        setFloat(this.min);
        setHorizontalAlignment(RIGHT);
    }

    public void setNumberFormat(NumberFormat n)
    {
        formatter = n;
    }

    /**
     * Raises the current value to the new minimum, firing an action event only if it moved; the
     * text is not rewritten.
     */
    public void setMinimum(float minimum)
    {
        min = minimum;
        float oldValue = value;
        value = Math.max(minimum, value);
        if (oldValue != value)
        {
            fireActionEvent();
        }
    }

    public void setMaximum(float maximum)
    {
        max = maximum;
        float oldValue = value;
        value = Math.min(maximum, value);
        if (oldValue != value)
        {
            fireActionEvent();
        }
    }

    public void setStepSize(float k)
    {
        // Stored as an absolute value, e.g. -0.5 becomes 0.5; the direction comes from the arrow
        // key pressed.
        if (k < 0)
        {
            k *= -1;
        }
        increment = k;
    }

    public float getStepSize()
    {
        return increment;
    }

    /**
     * Parses the text keeping only digits, '.', '/' and a leading minus sign; any other minus
     * sign is dropped. Empty text gives min, "3/4" gives 0.75, "5/0" gives 5, and
     * "1.2.3" falls back to strip and gives 1.2.
     */
    private float makeValid()
    {
        String s = getText();
        if (s == null || s.length() == 0)
        {
            return min;
        }
        StringBuffer sb = new StringBuffer();
        for (int a = 0; a < s.length(); a++)
        {
            char c = s.charAt(a);
            if (Character.isDigit(c) || c == '.' || c == '/' || (c == '-' && sb.length() == 0))
            {
                sb.append(c);
            }
        }
        s = sb.toString();
        float v;
        try
        {
            v = Float.parseFloat(s);
            return makeValid(v);
        }
        catch (NumberFormatException e)
        {
            // check for divide
            if (s.indexOf("/") != -1)
            {
                // Splits at the first '/' only, e.g. "1/2/4" gives "1" and "2/4", and strip turns
                // "2/4" into "24", so the result is 1/24.
                String s1 = s.substring(0, s.indexOf("/"));
                String s2 = s.substring(s.indexOf("/") + 1);
                try
                {
                    final float f1 = Float.parseFloat(strip(s1));
                    final float f2 = Float.parseFloat(strip(s2));
                    return makeValid((f2 != 0)?f1 / f2:f1);
                }
                catch (NumberFormatException e1)
                {
                }
            }
            // give up. Strip out only valid characters.
            return makeValid(strip(s));
        }
    }

    /**
     * Keeps digits and the first '.', drops everything else including minus signs, and removes a
     * trailing '.'; e.g. "-1.5.2" becomes "1.52".
     */
    private String strip(String s)
    {
        boolean foundDecimalYet = false;
        StringBuffer sb = new StringBuffer();
        for (int a = 0; a < s.length(); a++)
        {
            char c = s.charAt(a);
            if (Character.isDigit(c))
            {
                sb.append(c);
            }
            else if (c == '.' && !foundDecimalYet)
            {
                sb.append(c);
                foundDecimalYet = true;
            }
        }
        s = sb.toString();
        if (s.endsWith("."))
        {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public float getFloat()
    {
        return value;
    }

    /**
     * Clamps first. When replaceText is set it writes the text, rounded if maxFractionDigits >= 0
     * and then formatted if a formatter is set, and restores the old selection indices that still
     * fit the new text. The value is stored either way, and listeners are fired only on request.
     */
    private void setFloat(float v, boolean replaceText, boolean fireListeners)
    {
        v = makeValid(v);
        if (replaceText)
        {
            int oldStart = getSelectionStart();
            int oldEnd = getSelectionEnd();
            String newText;
            if (maxFractionDigits >= 0)
            {
                newText = MeasuredDimension2D.roundString(v, maxFractionDigits);
            }
            else
            {
                newText = "" + v;
            }
            if (formatter != null)
            {
                try
                {
                    // The formatter is applied to the rounded text parsed back to a float; if that
                    // parse fails, the unformatted text is kept.
                    float f = Float.parseFloat(newText);
                    newText = formatter.format(f);
                }
                catch (NumberFormatException e)
                {;
                }
            }
            setText(newText);
            if (oldStart <= newText.length())
            {
                setSelectionStart(oldStart);
            }
            if (oldEnd <= newText.length())
            {
                setSelectionEnd(oldEnd);
            }
        }
        value = v;
        if (fireListeners)
        {
            fireActionEvent();
        }
    }

    public void setFloat(float v)
    {
        // Never fires action events, so FloatPanel.setFloat fires its own listeners on the text
        // field path.
        setFloat(v, true, false);
    }

    private float makeValid(String s)
    {
        // Get rid of all non-digits and non-decimals
        StringBuffer sb = new StringBuffer();
        boolean hitDecimalYet = false;
        for (int a = 0; a < s.length(); a++)
        {
            char c = s.charAt(a);
            if (Character.isDigit(c))
            {
                sb.append(c);
            }
            else if (c == '.' && !hitDecimalYet)
            {
                hitDecimalYet = true;
                sb.append(c);
            }
        }
        if (sb.length() == 0)
        {
            return 0;
        }
        s = sb.toString();
        if (s.endsWith("."))
        {
            s = s.substring(s.length() - 1);
        }
        try
        {
            return Float.parseFloat(s);
        }
        catch (NumberFormatException e)
        {
            return 0.0f;
        }
    }

    private float makeValid(float v)
    {
        // NaN fails both comparisons and is returned unchanged.
        if (v < min)
        {
            v = min;
        }
        else if (v > max)
        {
            v = max;
        }
        return v;
    }

    public void commit()
    {
        commit(true);
    }

    protected void commitData(boolean shouldReplaceText)
    {
        // Starts from the lenient parse; when a formatter is set and it consumes the entire text,
        // its result wins. The value is then stored with listeners fired.
        float v = makeValid();
        String text = getText();
        if (formatter != null && text != null)
        {
            ParsePosition pos = new ParsePosition(0);
            Number n = formatter.parse(text, pos);
            if (n != null && pos.getIndex() == text.length())
            {
                v = makeValid(n.floatValue());
            }
        }
        setFloat(v, shouldReplaceText, true);
    }

    public Object getData()
    {
        return new Float(getFloat());
    }

    public boolean isConstrainingSteps()
    {
        return constrainingSteps;
    }

    public void setConstrainingSteps(boolean b)
    {
        constrainingSteps = b;
    }

    /**
     * With constrainingSteps, a value more than 0.01 of a step away from a multiple snaps to the
     * next multiple in the step's direction; otherwise the step is added. E.g. step 5 and value 7:
     * up gives ceil(1.4) * 5 = 10, down gives floor(1.4) * 5 = 5, and value 10 going up gives 15.
     * The result is clamped and written without firing.
     */
    private void increment(float i)
    {
        float t = getFloat();
        if (constrainingSteps)
        {// make sure doing it evenly divides the increment
            if ((Math.abs(t / i - Math.round(t / i))) > .01)
            {
                if (i < 0)
                {
                    t = (float)Math.floor(t / -i) * -i;
                }
                else
                {
                    t = (float)Math.ceil(t / i) * i;
                }
            }
            else
            {
                t += i;
            }
        }
        else
        {
            t += i;
        }
        t = Math.max(min, t);
        t = Math.min(max, t);
        setFloat(t, true, false);
    }

    protected void downArrow(KeyEvent e)
    {
        float multiplier = 1f;
        if (e.isShiftDown())
        {
            multiplier = 10;
        }
        // Shift multiplies the step by 10; the event is consumed so the field does not handle the
        // key itself.
        increment(-1 * increment * multiplier);
        e.consume();
        // Commit re-parses the rewritten text and fires the action event that increment skipped.
        commit(true);
    }

    protected void upArrow(KeyEvent e)
    {
        float multiplier = 1f;
        if (e.isShiftDown())
        {
            multiplier = 10;
        }
        increment(increment * multiplier);
        e.consume();
        commit(true);
    }

    protected void keyTyped(KeyEvent e)
    {
    }
}
