/*
 * Builds a menu with one check box for each Debugger field whose name ends in _MASK, plus an item
 * that turns debugging off. Checking a box calls Debugger.setMask with that field's value. The
 * menu registers a listener with Debugger, and on each change syncWithDebugger puts the menu on
 * the bar or takes it off according to isDebugging, then refreshes every box from
 * Debugger.getMask.
 */
package com.t4l.debug;

import com.t4l.io.MiscIO;
import com.t4l.swing.BetterCheckBoxMenuItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DebugMenu
	extends JMenu
{
	JMenuItem exitItem = new JMenuItem("Remove This Menu");
	JMenuBar menuBar;
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
			if (src == exitItem)
			{
				// This only turns debugging off; the menu leaves the bar when syncWithDebugger
				// next runs while debugging is off.
				Debugger.setDebugging(false);
			}
		}
	};
	private DebuggerListener debuggerListener;

	public DebugMenu(JMenuBar mb)
	{
		super("...");
		menuBar = mb;
		debuggerListener = new DebuggerListener();
		Debugger.addInstanceChangeListener(debuggerListener);

		// one check box item for every *_MASK field of the Debugger
		Class cls = ( (debuggerClass == null) ?
					  (debuggerClass = loadClass("com.t4l.debug.Debugger")) :
					  debuggerClass );
		Field[] fields = cls.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			// The item constructor reads the field with getLong(null), so only static fields work.
			// A field that throws IllegalAccessException is simply left out of the menu.
			if (fields[i].getName().endsWith("_MASK"))
			{
				try
				{
					add(new DebugMenuItem(fields[i]));
				}
				catch (IllegalAccessException e)
				{}
			}

		}
		addSeparator();
		add(exitItem);
		// Runs after the items are added, so their check states match the Debugger from the start,
		// and the menu joins the bar only if debugging is already on.
		syncWithDebugger();
		exitItem.addActionListener(actionListener);
		setText("   ");
	}

	class DebugMenuItem
		extends BetterCheckBoxMenuItem
	{
		long myMask;

		public DebugMenuItem(Field theField)
			throws IllegalAccessException
		{
			super(parseName(theField.getName()));
			myMask = (theField.getLong(null));
			addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					Debugger.setMask(myMask, getState());
				}
			});
		}
		private void syncWithDebugger()
		{
			setState(Debugger.getMask(myMask));
		}
	}

	private static String parseName(String s)
	{
		// Turns a field name into a label: underscores become spaces, and each word is capitalised
		// with the rest lower case, so SHOW_PAINT_MASK gives "Show Paint Mask".
		s = MiscIO.replaceText(s, "_", " ");
		boolean begin = true;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == ' ') begin = true;
			else
			{
				if (begin) c = Character.toUpperCase(c);
				else c = Character.toLowerCase(c);
				s = s.substring(0, i) + c + s.substring(i + 1);
				begin = false;
			}
		}
		return s;
	}

	private void syncWithDebugger()
	{
		if (Debugger.isDebugging())
		{
			// contains compares by identity, so the menu is added at most once and is removed only
			// when it is present.
			if (!contains(menuBar, this))
			{
				menuBar.add(this);
			}
		}
		else
		{
			if (contains(menuBar, this))
			{
				menuBar.remove(this);
			}
		}
		for (int i = 0; i < getMenuComponentCount(); i++)
		{
			Component c = getMenuComponent(i);
			if (c instanceof DebugMenu.DebugMenuItem)
				((DebugMenu.DebugMenuItem)c).syncWithDebugger();

		}
	}

	private static boolean contains(JMenuBar mb, JMenu m)
	{
		Component[] c = mb.getComponents();
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] == m)
			{
				return true;
			}
		}

		return false;
	}
	static Class debuggerClass;

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe); }
	}

	class DebuggerListener
		implements ChangeListener
	{

	    public void stateChanged(ChangeEvent ce)
	    {
	        syncWithDebugger();
	    }

	}
}
