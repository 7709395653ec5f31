/*
 * Shows an integer picker that is either a JSpinner built by reflection over a SpinnerNumberModel
 * or, if that is unavailable or fails, an IntegerTextField. An IntController hides which one is in
 * use, so getInt and setInt work the same either way. Changes from whichever component is shown go
 * to fireListeners, which notifies every registered ActionListener and ChangeListener in one
 * shared Vector. The static usingSpinners flag is decided once when the class loads, and a failed
 * spinner construction clears it for every panel built afterwards.
 */
package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IntegerPanel extends JPanel {
	/**
	 * Static and shared by all panels; once a constructor sets it to false, later panels skip the
	 * spinner attempt.
	 */
	public static boolean usingSpinners = isSpinnerAvailable();

    public static boolean isSpinnerAvailable() {
        try {
            // loadClass reports a missing class as a NoClassDefFoundError, which the Throwable
            // handler below turns into false.
            Class c = spinnerClassCache == null?(spinnerClassCache = loadClass("javax.swing.JSpinner")):spinnerClassCache;
            if (c != null)
             return true;
        }
        catch (Throwable t) {       }
        return false;
    }

	public JComponent component;

	interface IntController {
		public abstract int getInt();
		public abstract void setInt(int value);
	}
	IntController controller;

	Vector listeners;

	public IntegerPanel(int min, int max) {
		// Starts at the midpoint with step 1; for example, min 0 and max 10 give a value of 5.
		this(min, max, (max + min) / 2, 1);
	}

    /**
     * The panel's own enabled state does not reach its child, so the inner component is set as
     * well.
     */
    public void setEnabled(boolean enabled) {
        component.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    static Class spinnerClassCache;
    static Class spinnerNumberModelClassCache;
    static Class spinnerModelClassCache;

	public IntegerPanel(int min, int max, int value, int stepSize) {
		super(new GridBagLayout());
		if (usingSpinners) {
			try {
				final Class modelClass = spinnerNumberModelClassCache == null?(spinnerNumberModelClassCache = loadClass("javax.swing.SpinnerNumberModel")):spinnerNumberModelClassCache;
			    // SpinnerNumberModel takes its arguments in the order value, min, max, step, which
			    // matches the array built below.
			    Constructor modelConstructor = modelClass.getConstructor(new Class[] { int.class, int.class, int.class, int.class});
			    Object model = modelConstructor.newInstance(new Object [] { new Integer(value), new Integer(min), new Integer(max), new Integer(stepSize)});

                final Class spinnerClass = spinnerClassCache == null?(spinnerClassCache = loadClass("javax.swing.JSpinner")):spinnerClassCache;
                // Uses JSpinner's constructor that takes a SpinnerModel, with the model class
                // loaded and cached the same way.
                Constructor spinnerConstructor = spinnerClass.getConstructor(new Class [] { spinnerModelClassCache == null?(spinnerModelClassCache = loadClass("javax.swing.SpinnerModel")):spinnerModelClassCache });
                final Object spinner = spinnerConstructor.newInstance(new Object[] { model });

				component = (JComponent)spinner;

				controller = new IntController() {
					public int getInt() {
						Object obj = ((JSpinner)component).getValue();
						// Spinner values are not guaranteed to be Integer, so any other object is
						// read through its string form.
						if (obj instanceof Integer)
							return ((Integer)obj).intValue();
						else {
							return Integer.parseInt(obj.toString());
						}
					}
					public void setInt(int newValue) {
						Integer boxed = new Integer(newValue);
						((JSpinner)component).setValue(boxed);
					}
				};

				((JSpinner)spinner).addChangeListener(new ChangeListener() {
					// Every spinner change, whether from the user or from setInt, is forwarded to
					// this panel's listeners.
					public void stateChanged(ChangeEvent e) {
						fireListeners();
					}
				});
			}
			catch (Exception e) {
				// Any reflective failure drops to the text field below, for this panel and all
				// panels built later.
				usingSpinners = false;
			}
		}
		// This is tested after the try block, so a spinner that failed to build still leaves the
		// panel with a working component.
		if (!usingSpinners) {
			IntegerTextField t = new IntegerTextField(min, max);
			t.setInt(value);
			t.setStepSize(stepSize);
			controller = new IntController() {
				public int getInt() { return ((IntegerTextField)component).getInt(); }
				public void setInt(int newValue) { ((IntegerTextField)component).setInt(newValue); }
			};
			// The text field's action events are forwarded as panel events.
			t.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { fireListeners(); }
			});
			component = t;
		}
		// One cell that stretches both ways, so the component fills the whole panel.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = c.BOTH;
		c.anchor = c.CENTER;
		add(component, c);

	}
	public int getInt() {
		return controller.getInt();
	}

	public void setInt(int newValue) {
		// An unchanged value does nothing and fires no event.
		if (newValue != getInt()) {
			controller.setInt(newValue);
			// The spinner already notifies through its ChangeListener, so only the text-field path
			// notifies here, which avoids a double notification.
			if (!(component instanceof JSpinner))
				fireListeners();
		}
	}

	/**
	 * Action and change listeners share one Vector; adding the same object twice makes it notified
	 * twice.
	 */
	public void addActionListener(ActionListener listener) {
		if (listeners == null)
			listeners = new Vector();
		listeners.add(listener);
	}
	public void addChangeListener(ChangeListener listener) {
		if (listeners == null)
			listeners = new Vector();
		listeners.add(listener);
	}
	public void removeActionListener(ActionListener listener) {
		if (listeners == null)
			return;
		listeners.remove(listener);
	}
	public void removeChangeListener(ChangeListener listener) {
		if (listeners == null)
			return;
		listeners.remove(listener);
	}
	/**
	 * Reads the value once, then calls each listener in registration order. An object that
	 * implements both interfaces gets both calls. A listener that throws has its stack trace
	 * printed, and the loop continues with the rest.
	 */
	protected void fireListeners() {
		if (listeners == null)
			return;
		int value = getInt();
		for (int index = 0; index < listeners.size(); index++) {
			Object obj = listeners.get(index);
			if (obj instanceof ActionListener)
				try {
					((ActionListener)obj).actionPerformed(new ActionEvent(this, 0, "value changed to " + value));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			if (obj instanceof ChangeListener)
				try {
				((ChangeListener)obj).stateChanged(new ChangeEvent(this));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
    /**
     * Turns ClassNotFoundException into a NoClassDefFoundError that carries it as the cause, so
     * the failure is an Error, not a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException nex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(nex);
        }
    }
}
