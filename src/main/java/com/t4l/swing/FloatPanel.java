/*
 * Wraps a float-editing control in a one-cell GridBagLayout panel. The control is either a spinner
 * over a BoundedSpinnerNumberModel, built through reflection, or a FloatTextField fallback.
 * Whichever widget is built is stored in component and driven through a FloatController subclass,
 * so the public getters and setters delegate to controller without checking which kind is present.
 * Changes in either widget become fireListeners calls, which notify the ActionListeners and
 * ChangeListeners kept together in one Vector. The static spinnersAvailable flag is computed once
 * at class load and is cleared if building a spinner throws, which sends this and every later
 * panel down the text field path.
 */
package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FloatPanel
extends JPanel
{
    /**
     * Evaluated when the class loads; the constructor sets it to false if spinner construction
     * throws, and that change applies to every instance built afterwards.
     */
    public static boolean spinnersAvailable = isSpinnerAvailable();
    /**
     * Per-instance opt-out, combined with spinnersAvailable to tell which widget was built, both
     * in the constructor and in setNumberFormat and setShowDecimals.
     */
    boolean useSpinners = true;

    /**
     * Returns true when javax.swing.JSpinner can be loaded; classForName turns
     * ClassNotFoundException into NoClassDefFoundError, and the Throwable catch turns that into
     * false. The loaded class is cached in jSpinnerClass for the constructor and setShowDecimals.
     */
    public static boolean isSpinnerAvailable()
    {
        try
        {
            Class c = jSpinnerClass ==
            null ? (jSpinnerClass = classForName("javax.swing.JSpinner")):jSpinnerClass;
            if (c != null)
            {
                return true;
            }
        }
        catch (Throwable t)
        {
            return false;
        }
        return false;
    }

    /**
     * Either a JSpinner or a FloatTextField, set once by the constructor; the controllers and
     * several public methods cast it to the type chosen there.
     */
    public JComponent component;
    FloatController controller;
    private int cols;
    /**
     * The panel's own copy of the bounds, returned by getMaximum and getMinimum; the widget keeps
     * its own bounds, updated through the controller.
     */
    float max;
    float min;
    /**
     * Stored by setNumberFormat and setShowDecimals but only passed on to the widget on the text
     * field path.
     */
    NumberFormat formatter;
    /**
     * Created on the first add; ActionListeners and ChangeListeners share this one list, so
     * fireListeners tests each entry against both types.
     */
    Vector listeners;
    public FloatPanel(int c, float min, float max)
    {
        this(c, min, max, true);
    }

    /**
     * Starts at the midpoint with step 1, e.g. min 0 and max 10 give a starting value of 5.
     */
    public FloatPanel(final int columns, final float min, float max, boolean useSpin)
    {
        this(columns, min, max, (min + max) / 2f, 1, useSpin);
    }

    public JComponent getComponent()
    {
        return component;
    }

    public FloatPanel(int cols, float min, float max, float current, float increment)
    {
        this(cols, min, max, current, increment, true);
    }

    /**
     * Builds the widget, then adds it so it stretches to fill the panel's single cell.
     */
    public FloatPanel(int cols, final float min, final float max, final float current, final float increment, boolean useSpin)
    {
        super(new GridBagLayout());
        this.cols = cols;
        this.min = min;
        this.max = max;
        useSpinners = useSpin;

        if (spinnersAvailable && useSpin)
        {
            try
            {
                // The model class is loaded by name and built through its four-double constructor,
                // taking value, minimum, maximum and step in the order shown below.
                Class modelClass = boundedSpinnerNumberModelClass ==null?
                (boundedSpinnerNumberModelClass = classForName("com.t4l.swing.BoundedSpinnerNumberModel")):
                    boundedSpinnerNumberModelClass;

                Constructor modelConstructor = modelClass.getConstructor(new Class[]
                {
                double.class, double.class, double.class, double.class});

                Object model = modelConstructor.newInstance(new Object[]
                {
                new Double(current), new Double(min), new Double(max), new Double(increment)});

                Class spinnerClass = jSpinnerClass == null ? (jSpinnerClass = classForName(
                "javax.swing.JSpinner")):jSpinnerClass;
                // Looks up the JSpinner(SpinnerModel) constructor by its parameter type.
                Constructor spinnerConstructor = spinnerClass.getConstructor(new Class[]
                {
                spinnerModelClass == null ?
                (spinnerModelClass = classForName("javax.swing.SpinnerModel")):spinnerModelClass});
                Object spinner = spinnerConstructor.newInstance(new Object[]
                {
                model});
                component = (JComponent)spinner;
                Dimension d = component.getPreferredSize();
                // Keeps the spinner's preferred height but derives the width from the column
                // count, 10 pixels per column plus 30, e.g. 5 columns give 80.
                d.width = cols * 10 + 30;
                component.setPreferredSize(d);

                // Spinner controller that reads and writes through the spinner's model. Its own
                // min and max fields are set only by its setMinimum and setMaximum, so setFloat
                // clamps to a bound only after that bound has been set.
                controller = new FloatController()
                {
                    float max;
                    float min;
                    boolean minDefined = false;
                    boolean maxDefined = false;

                    public float getFloat()
                    {
                        BoundedSpinnerNumberModel m = getModel();
                        return m.getNumber().floatValue();
                    }

                    // commitEdit parses the editor's text into the model; a parse failure is
                    // logged through ErrorManager and reported as false.
                    public boolean commit()
                    {
                        try
                        {
                            ((JSpinner)component).commitEdit();
                            return true;
                        }
                        catch (Exception e)
                        {
                            ErrorManager.println(e);
                        }
                        return false;
                    }

                    public float getStepSize()
                    {
                        BoundedSpinnerNumberModel m = getModel();
                        return m.getStepSize().floatValue();
                    }

                    public void setStepSize(float f)
                    {
                        BoundedSpinnerNumberModel m = getModel();
                        m.setStepSize(new Float(f));
                    }

                    // The format is not applied to the spinner; its display pattern is changed by
                    // setShowDecimals replacing the editor.
                    public void setNumberFormat(NumberFormat n)
                    {
                    }

                    private BoundedSpinnerNumberModel getModel()
                    {
                        return (BoundedSpinnerNumberModel)((JSpinner)component).getModel();
                    }

                    // e.g. after setMinimum(2), setFloat(1) sends 2.0 to the spinner.
                    public void setFloat(float f)
                    {
                        if (minDefined)
                        {
                            f = Math.max(f, min);
                        }
                        if (maxDefined)
                        {
                            f = Math.min(f, max);
                        }
                        Double d = new Double(f);
                        ((JSpinner)component).setValue(d);
                    }

                    public void setMinimum(float f)
                    {
                        min = f;
                        minDefined = true;
                        BoundedSpinnerNumberModel m = getModel();
                        m.setMinimum(new Double(f));
                    }

                    public void setMaximum(float f)
                    {
                        max = f;
                        maxDefined = true;
                        BoundedSpinnerNumberModel m = getModel();
                        m.setMaximum(new Double(f));
                    }

                    // Builds a one-line dump of the model, with each property read in its own try
                    // so one failing getter does not stop the others.
                    private void println(BoundedSpinnerNumberModel m)
                    {
                        String s = "";
                        try
                        {
                            s += " value=" + m.getNumber();
                        }
                        catch (Exception e)
                        {;
                        }
                        try
                        {
                            s += " minimum=" + m.getMinimum();
                        }
                        catch (Exception e)
                        {;
                        }
                        try
                        {
                            s += " maximum=" + m.getMaximum();
                        }
                        catch (Exception e)
                        {;
                        }
                        try
                        {
                            s += " stepsize=" + m.getStepSize();
                        }
                        catch (Exception e)
                        {;
                        }
                        try
                        {
                            s += " nextValue=" + m.getNextValue();
                        }
                        catch (Exception e)
                        {;
                        }
                        try
                        {
                            s += " previousValue=" + m.getPreviousValue();
                        }
                        catch (Exception e)
                        {;
                        }
                        System.out.println("BoundedSpinnerNumberModel[" + s.trim() + "]");
                    }
                };

                // FloatPanel changes every time a Spinner does
                ((JSpinner)spinner).addChangeListener(new ChangeListener()
                {
                    // Every spinner change reaches all panel listeners, including changes made
                    // through setFloat.
                    public void stateChanged(ChangeEvent e)
                    {
                        fireListeners();
                    }
                });

                ((JSpinner)spinner)
                .setEditor(new BoundedSpinnerNumberEditor((JSpinner)spinner));
                // Committing on focus loss pushes text that was typed but never confirmed into the
                // model.
                component.addFocusListener(new FocusListener()
                {
                    public void focusGained(FocusEvent e)
                    {;
                    }

                    public void focusLost(FocusEvent e)
                    {
                        commit();
                    }
                });
            }
            catch (Exception e)
            {
                // Any reflection or construction failure disables spinners for all panels, and the
                // check below then builds the text field in this same constructor call.
                spinnersAvailable = false;
            }
        }
        if (!spinnersAvailable || !useSpin)
        {
            // The text field gets its own copies of the bounds, value and step; the panel's min
            // and max fields stay separate.
            final FloatTextField t = new FloatTextField(cols, min, max);
            t.setFloat(current);
            t.setStepSize(increment);

            // Decorate and initialize a controller in the spinnersunavailable case
            controller = new FloatController()
            {
                public float getFloat()
                {
                    return ((FloatTextField)component).getFloat();
                }

                // FloatTextField.commit returns nothing, so this path always reports success.
                public boolean commit()
                {
                    ((FloatTextField)component).commit();
                    return true;
                }

                public float getStepSize()
                {
                    return ((FloatTextField)component).getStepSize();
                }

                public void setStepSize(float f)
                {
                    ((FloatTextField)component).setStepSize(f);
                }

                public void setNumberFormat(NumberFormat n)
                {
                    ((FloatTextField)component).setNumberFormat(n);
                }

                public void setFloat(float f)
                {
                    ((FloatTextField)component).setFloat(f);
                }

                public void setMaximum(float f)
                {
                    ((FloatTextField)component).setMaximum(f);
                }

                public void setMinimum(float f)
                {
                    ((FloatTextField)component).setMinimum(f);
                }
            };
            // The text field fires action events when a commit stores a value and when a new bound
            // moves the value; each one is forwarded to the panel's listeners.
            t.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    fireListeners();
                }
            });
            component = t;
        }
        // One cell with weight 1 in both directions and BOTH fill, so the widget grows and shrinks
        // with the panel.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        add(component, c);
        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);
        f.setGroupingUsed(false);
    }

    public float getMaximum()
    {
        return max;
    }

    /**
     * Returns false only when the spinner's commitEdit throws.
     */
    public boolean commit()
    {
        return controller.commit();
    }

    public float getMinimum()
    {
        return min;
    }

    /**
     * The min and max fields are set by the constructor, here and in setMaximum, and they are what
     * getMinimum and getMaximum return.
     */
    public void setMinimum(float f)
    {
        this.min = f;
        controller.setMinimum(f);
    }
    
    public void setToolTipText(String s) {
      component.setToolTipText(s);
    }

    public float getStepSize()
    {
        return controller.getStepSize();
    }

    public void setStepSize(float f)
    {
        controller.setStepSize(f);
    }

    public void setNumberFormat(NumberFormat n)
    {
        formatter = n;
        // On the spinner path the format is only stored, because that display is controlled by
        // setShowDecimals.
        if (!spinnersAvailable || !useSpinners)
        {
            ((FloatTextField)component).setNumberFormat(formatter);
        }
    }

    /**
     * Builds a DecimalFormat pattern of "#" alone, or "#." followed by places '#' characters when
     * b is true and places is positive; e.g. (true, 2) gives "#.##" and (true, 0) gives "#".
     */
    public void setShowDecimals(boolean b, int places)
    {
        String f = "#";

        if (b && places > 0)
        {
            f += ".";
            for (int a = 0; a < places; a++)
            {
                f += "#";
            }
        }
        if (spinnersAvailable && useSpinners)
        {
            try
            {
                // Replaces the spinner's editor with a JSpinner.NumberEditor built from the
                // pattern, found and invoked through reflection; a failure is printed and leaves
                // the old editor in place.
                Class numbereditor = Class.forName("javax.swing.JSpinner$NumberEditor");
                Constructor editorConstructor =
                numbereditor.getConstructor(new Class[]
                {
                jSpinnerClass == null ? (jSpinnerClass =
                classForName("javax.swing.JSpinner")):jSpinnerClass,
                stringClass == null ? (stringClass = classForName("java.lang.String"))
                :stringClass});
                Object editor = editorConstructor.newInstance(new Object[]
                {
                component, f});
                Method m = component.getClass().getMethod(
                "setEditor",
                new Class[]
                {
                jComponentClass == null ? (jComponentClass = classForName("javax.swing.JComponent"))
                :jComponentClass});
                m.invoke(component, new Object[]
                {
                editor});
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // On the text field path the pattern becomes the stored formatter and is passed to the
            // field.
            formatter = new DecimalFormat(f);
            ((FloatTextField)component).setNumberFormat(formatter);
        }
    }

    public void setMaximum(float f)
    {
        max = f;
        controller.setMaximum(f);
    }

    public float getFloat()
    {
        return controller.getFloat();
    }

    public void setFloat(float f)
    {
        // Nothing happens when the value is unchanged. The spinner reports a change through its
        // own ChangeListener, while FloatTextField.setFloat fires nothing, so only the text field
        // path fires here.
        if (f != getFloat())
        {
            controller.setFloat(f);
            if (!(component instanceof JSpinner))
            {
                fireListeners();
            }
        }
    }

    public void addActionListener(ActionListener l)
    {
        if (listeners == null)
        {
            listeners = new Vector();
        }
        listeners.add(l);
    }

    public void addChangeListener(ChangeListener l)
    {
        if (listeners == null)
        {
            listeners = new Vector();
        }
        listeners.add(l);
    }

    public void removeActionListener(ActionListener l)
    {
        if (listeners == null)
        {
            return;
        }
        listeners.remove(l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        if (listeners == null)
        {
            return;
        }
        listeners.remove(l);
    }

    /**
     * Reads the value once so every listener sees the same number. Each call has its own try, so
     * one failing listener is printed and the rest still run, and an object implementing both
     * interfaces receives both events.
     */
    protected void fireListeners()
    {
        if (listeners == null)
        {
            return;
        }
        final float f = getFloat();
        for (int a = 0; a < listeners.size(); a++)
        {
            final Object obj = listeners.get(a);
            if (obj instanceof ActionListener)
            {
                try
                {
                    ((ActionListener)obj).actionPerformed(new ActionEvent(this, 0,
                        "value changed to " + f));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (obj instanceof ChangeListener)
            {
                try
                {
                    ((ChangeListener)obj).stateChanged(new ChangeEvent(this));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Class objects loaded on first use and reused after that.
     */
    static Class jSpinnerClass;
    static Class boundedSpinnerNumberModelClass;
    static Class spinnerModelClass;
    static Class stringClass;
    static Class jComponentClass;

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError with the original as its cause, so
     * callers need no checked exception handling.
     */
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

    /**
     * Inner abstract class with one anonymous implementation per widget kind, chosen in the
     * constructor.
     */
    abstract class FloatController
    {
        public abstract float getFloat();

        public abstract boolean commit();

        public abstract void setFloat(float f);

        public abstract void setMinimum(float f);

        public abstract void setMaximum(float f);

        public abstract float getStepSize();

        public abstract void setStepSize(float f);

        public abstract void setNumberFormat(NumberFormat n);
    }
}
