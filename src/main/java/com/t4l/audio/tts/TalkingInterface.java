/*
 * Speaks aloud a description of whatever Swing component the mouse rests on. eventDispatched
 * records the latest mouse event and its time. A background thread polls every half second. Once
 * no event has arrived for longer than eventTimer, the thread finds the component under the
 * pointer, picks text for it from a chain of sources and hands that text to TTS. currentEvent and
 * lastEvent are shared between the two threads, and currentEvent is guarded by the instance lock.
 * Nothing is spoken until setRunning(true) starts the thread.
 */
package com.t4l.audio.tts;

import com.t4l.debug.Debugger;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Nameable;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleSelection;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

public class TalkingInterface implements AWTEventListener {
	
	/**
	 * Quiet period in milliseconds. Combined with the 500 ms poll below, speech begins roughly 0.5
	 * to 1 second after the mouse stops.
	 */
	long eventTimer = 500;
	long lastEvent = -1;
	MouseEvent currentEvent;
	private static TalkingInterface runtimeInterface;
	
	/**
	 * Lazily creates one shared instance; the thread is not started here.
	 */
	final public static TalkingInterface getDefaultInterface()
	{
		if (runtimeInterface == null)
			runtimeInterface = new TalkingInterface();
		return runtimeInterface;
	}

	TalkingInterface()
	{
	}
	/**
	 * A null source means the first text found is always spoken.
	 */
	Object lastTextSource = null;
	String lastText = "";
	boolean run = true;
	Runnable r = new Runnable(){
		boolean output = false;
		public void run()
		{
			// The loop ends once setRunning(false) clears talkingThread or a newer thread replaces
			// this one, so a stopped thread exits within one poll without being interrupted.
			while (run && Thread.currentThread() == talkingThread)
			{
				long current = System.currentTimeMillis();
				if (currentEvent != null)
				{

					long difference = current - lastEvent;
					if (difference > eventTimer)
					{
						// Kept so the clearing step below can tell whether a newer event arrived
						// meanwhile.
						MouseEvent handled = currentEvent;
						Object src = handled.getSource();
						Point p = handled.getPoint();
						String text = null;
						if (src instanceof JDialog)
						{
							src = ((JDialog)src).getContentPane();
						}
						if (src instanceof JComponent) {
							Object foundComponent = ((JComponent)src).findComponentAt(p);
							if (foundComponent != null)
								src = foundComponent;
						}
						if (src instanceof JComponent)
						{
							JComponent jc = (JComponent)src;
							
							if (output) {
								Class cls = src.getClass();
								String indent = "";
								while (cls != Object.class)
								{
									System.out.println(indent+cls.getName());
									cls = cls.getSuperclass();
									indent += "\t";
								}
							}
							// Sources are tried in order while text is still null: list selection,
							// tooltip, component name, accessible selection names, accessible
							// name, then accessible description.
							if (src instanceof JList) {
								Object v = ((JList)src).getSelectedValue();
								if (v instanceof String)
									text = (String)v;
								else if (v instanceof JLabel)
									text = ((JLabel)v).getText();
								else if (v instanceof Nameable)
									text = ((Nameable)v).getName();
								else if (v instanceof LocalizedString)
									text = ((LocalizedString)v).getLocalizedText();
								else if (output)
									if (v != null)
										System.out.println("\t"+v.getClass().getName());
								if (output)
									System.out.println("\tlist: \""+text+"\"");
							}
							if (text == null && jc.getToolTipText() != null && !jc.getToolTipText().equals(""))
							{
								text = jc.getToolTipText();
								if (output)
									System.out.println("\ttooltip: \""+text+"\"");
							}
							else if (text == null)
							{
								text = jc.getName();
								if (output)
									System.out.println("\tname: \""+text+"\"");
								if (text != null)
								{
									// names that look like identifiers (dots, no spaces) aren't worth reading aloud
									boolean foundWhiteSpace = false;
									boolean foundPeriod = false;
									for (int a = 0; a < text.length(); a++)
									{
										char c = text.charAt(a);
										if (Character.isWhitespace(c))
											foundWhiteSpace = true;
										else if (c == '.')
											foundPeriod = true;
									}
									// For example "com.app.SaveButton" is dropped, while "Save
									// file." is kept because it contains a space.
									if (foundPeriod && !foundWhiteSpace)
									{
										text = null;
									}
								}
							}
							AccessibleContext ac = jc.getAccessibleContext();
							if (text == null && ac != null)
							{
								AccessibleSelection as = ac.getAccessibleSelection();
								if (as != null)
								{
									int c = as.getAccessibleSelectionCount();
									for (int i = 0; i < c; i++)
									{
										if (as.getAccessibleSelection(i) != null)
										{
											AccessibleContext sc = as.getAccessibleSelection(i).getAccessibleContext();
											if (sc != null)
											{
												text = sc.getAccessibleName();
												if (text != null)
													break;
											}
										}
									}
								}
								if (text == null)
									text = ac.getAccessibleName();
								if (output)
								System.out.println("\taccessible: \""+text+"\"");
							}
							if (text == null && ac != null)
							{
								text = ac.getAccessibleDescription();
								if (output)
									System.out.println("\taccessible description: \""+text+"\"");
							}
						}
						// A text component is read by its contents, which replace any text chosen
						// above.
						if (src instanceof JTextComponent)
						{
							JTextComponent te = (JTextComponent)src;
							text = te.getText();
							if (output)
								System.out.println("\ttextcomponent: \""+text+"\"");
						}
						// Combo arrow buttons are matched by class name, and getComboBox is found
						// by reflection so that the selected item can be read.
						if ((text == null || text.length() == 0) && src.getClass().getName().indexOf("ComboBoxButton") != -1)
						{
							try {
								Method m = src.getClass().getDeclaredMethod("getComboBox");
								Object comp = m.invoke(src);
								if (comp instanceof JComboBox) {
									Object item = ((JComboBox)comp).getSelectedItem();
									if (item instanceof JLabel)
										text = ((JLabel)item).getText();
									else if (item instanceof String)
										text = (String)item;
								}
							} catch (Throwable t) {
								// we're just trying so don't worry about errors
							}
							if (output)
								System.out.println("\tcomboboxbutton: \""+text+"\"");
						}
						if (text == null && Debugger.isDebugging())
							System.err.println("Couldn't read anything for "+src);
						// The same source with text equal ignoring case, such as "OK" after "ok",
						// is not spoken again; a new source or new text is.
						if (text != null 
								&& (lastTextSource == null || lastTextSource != src || !lastText.equalsIgnoreCase(text)))
						{
							lastTextSource = src;
							lastText = text;
							// check for html code
							if (text.indexOf("<html>") != -1)
							{
								text = HTMLUtils.HTMLtoText(text);
							}
							// Speech in progress is always stopped. New speech starts only if the
							// foremost frame has focus, but lastText is updated either way, so the
							// text is not retried.
							TTS.stop();
							if (WindowManager.isForemostFrameFocused()) {
								TTS.setText(text);
								TTS.start();
							}
						}
						// The event is cleared only if it is unchanged, so one that arrived during
						// processing is handled on the next poll.
						synchronized (TalkingInterface.this) {
							if (currentEvent == handled)
								currentEvent = null;
						}
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	volatile Thread talkingThread;
	/**
	 * After setRunning(false) nulls talkingThread, a fresh thread is created, since a finished
	 * Thread cannot be restarted.
	 */
	private void startThread() {
		if (talkingThread == null)
			talkingThread = new Thread(r,"Talking Interface");
		if (talkingThread.isAlive())
			return;
		talkingThread.start();
	}
	public void setRunning(boolean b)
	{
		run = b;
		if (run)
			startThread();
		else
			talkingThread = null;
	}
	/**
	 * Only the event and its time are recorded here; the lookup and speech are left to the polling
	 * thread.
	 */
	public void eventDispatched(AWTEvent event) {
		lastEvent = System.currentTimeMillis();
		synchronized (this) {
			currentEvent = (MouseEvent)event;
		}
	}
}
