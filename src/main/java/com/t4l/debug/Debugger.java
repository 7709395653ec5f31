/*
 * Keeps a global debugging switch and a bit mask of feature flags, and notifies registered
 * ChangeListeners whenever either changes. The static initializer registers the built-in listeners
 * and then loads the mask from roaming preferences, so each listener reacts to the stored flags.
 * Listeners can act on flag changes, for example by swapping in a timing EventQueue and a logging
 * RepaintManager, or by installing a hotkey on the foremost frame. The class also provides
 * diagnostic helpers that print pixels, show an image in a window, or outline nested components
 * with coloured borders. The image helpers do nothing unless DEBUG_MASK is set.
 */
package com.t4l.debug;

import com.obberex.graphics.GraphicsWriterDebugger;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.WeakReferenceKey;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

/**
*  This is a static class which checks or sets the debugging state of a
*  program.
*  <br><br>
*  You can use this class to include debugging functionality in your programs
*  without the need to rebuild (or skip building) your program every time.
*/
public class Debugger
{
	/**
	 * Once set true by a non-zero mask, setMask never clears this; only setDebugging(false) does.
	 */
	private static boolean isDebugging = false;
	/**
	 * Starts at 1 and is doubled before each flag is assigned, so the first flag is 2 and bit 0 is
	 * never used.
	 */
	private static long maskCtr=1;
	/*
	*  Standard debugger flags, each one a separate bit.
	*/
	public static final long DEBUG_MASK                     = (maskCtr*=2);
	/**
	 * Each flag doubles the previous one: DEBUG_MASK is 2, BMP_MASK 4, and so on up to
	 * RENDERING_FOREMOST_MASK at 2^23.
	 */
	public static final long BMP_MASK                       = (maskCtr*=2);
	public static final long REPAINT_MASK                   = (maskCtr*=2);
	public static final long WINDOW_MANAGER_MASK            = (maskCtr*=2);
	public static final long CLIPBOARD_MASK                 = (maskCtr*=2);
	public static final long UNREGISTER_MASK                = (maskCtr*=2);
	public static final long MEMORY_MASK                    = (maskCtr*=2);
	public static final long ZIP_MASK                       = (maskCtr*=2);
	public static final long ENLARGE_AND_CROP_MASK          = (maskCtr*=2);
	public static final long IMAGE_OUTPUT_MASK              = (maskCtr*=2);
	public static final long SHUTDOWN_CHECKOUT_IMAGE_MASK   = (maskCtr*=2);
	public static final long CLOSET_TIMER_DISABLED_MASK     = (maskCtr*=2);
	public static final long ACTION_LOG_MASK                = (maskCtr*=2);
	public static final long SELECTION_MASK                 = (maskCtr*=2);
	public static final long WARP_IMAGE_MASK                = (maskCtr*=2);
	public static final long ROBOT_MASK						= (maskCtr*=2);
	public static final long LOCALIZATION_MASK				= (maskCtr*=2);
	public static final long VERBOSE_EVENT_QUEUE_MASK		= (maskCtr*=2);
	public static final long VCP_FPS_MASK					= (maskCtr*=2);
	public static final long SLIDESHOW_FPS_MASK				= (maskCtr*=2);
	public static final long RASTERIZE_PRINTING_MASK		= (maskCtr*=2);
	public static final long EDITING_PANEL_MASK				= (maskCtr*=2);
	public static final long RENDERING_FOREMOST_MASK		= (maskCtr*=2); // watch the foremost frame for rendering-connected hotkeys

	/**
	 * Current flag bits; it is read through getMask and changed only through setMask so listeners
	 * are notified.
	 */
	private static long           mask =0;
	/**
	 * Holds either a ChangeListener (kept alive) or a WeakReferenceKey wrapping one. The vector is
	 * created lazily by addChangeListener.
	 */
	private static Vector listeners = null;
	
	static
	{
		// Whenever the foremost-rendering flag is on at a change, binds F4 on the current foremost
		// frame.
		addStaticChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if(getMask(RENDERING_FOREMOST_MASK))
				{
					Frame foremost = WindowManager.getForemostFrame();
					if(foremost != null)
					{
						GraphicsWriterDebugger.installDebugHotkey(foremost,KeyEvent.VK_F4);
					}
					else
					{
						System.err.println("the WindowManager had no foremost frame");
					}
				}
			}
		});
		{
			// When no roaming preferences exist, EDT monitoring defaults to on.
			boolean monitorEDT = (PreferenceManager.roaming == null ? true : PreferenceManager.roaming.getBoolean("monitorEDT", true));
			if(monitorEDT)
			{
				new AWTBlockChangeListener();
			}
		}
		addChangeListener(new RobotChangeListener(),true);
		if(PreferenceManager.roaming != null)
		{
			// Listeners added above this point are notified by this load; the verbose-queue
			// listener below is not registered yet.
			setMask(PreferenceManager.roaming.getLong("debugger.flags",0));
		}
		verboseEventQueue = null;
		addStaticChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				try
				{
					if(getMask(VERBOSE_EVENT_QUEUE_MASK))
					{
						startVerboseEventQueue(1);
					}
					else
					{
						stopVerboseEventQueue();
					}
				}
				catch(Exception ex)
				{
					System.out.println(ex);
				}
			}
		});
		if(PreferenceManager.roaming != null)
		{
			// The default is the current mask cast to int. If the key is missing, the value
			// usually matches the mask, and setMask then returns without notifying anyone.
			setMask(PreferenceManager.roaming.getInt("debuggerMask",(int)mask));
		}
	}  // static
	
	/**
	 * Does nothing when the value is unchanged. Otherwise it stores the value, turns debugging on
	 * if the mask is positive, and notifies every listener.
	 */
	public static void setMask(long value)
	{
		if(value == mask) return;
		mask = value;
		isDebugging = isDebugging || mask > 0;
		fireChangeListeners();
	}
	public static void addDebugBorders(JComponent c)
	{
		addDebugBorders(c,0);
	}
	/**
	 * Outlines c and recurses into child JComponents, cycling the colour by depth: level 0 green,
	 * 1 blue, 2 dark gray, 3 green again. If setBorder throws, that subtree is left unvisited.
	 */
	private static void addDebugBorders(JComponent c,int level)
	{
		try
		{
			if(level%3==0)
			{
				c.setBorder(new LineBorder(Color.green));
			}
			else if(level%3==1)
			{
				c.setBorder(new LineBorder(Color.blue));
			}
			else if(level%3==2)
			{
				c.setBorder(new LineBorder(Color.darkGray));
			}
		}
		catch(RuntimeException e)
		{
			return;
		}
		for(int index=0; index < c.getComponentCount();index++)
		{
			if(c.getComponent(index) instanceof JComponent)
			{
				JComponent jc = (JComponent)c.getComponent(index);
				addDebugBorders(jc,level+1);
			}
		}
	}
	/**
	 * Adds or removes a flag by arithmetic only when its state actually changes. For example, with
	 * mask 6 (DEBUG|BMP), setMask(BMP_MASK,false) gives 6-4=2, and a repeat call returns early.
	 */
	public static void setMask(long modifier, boolean state)
	{
		if((mask & modifier) > 0)
		{
			if(state) return; // already true
			setMask(mask - modifier);
		}
		else
		{
			if(!state) return; // already false
			setMask(mask + modifier);
		}
	}
	/**
	 * Prints each entry with the runtime class of both key and value; a null key or value throws
	 * NullPointerException.
	 */
	public static void println(Map map)
	{
		Iterator iterator = map.keySet().iterator();
		while(iterator.hasNext())
		{
			Object key = iterator.next();
			System.out.println(key+" ("+key.getClass().getName()+") -> "+map.get(key)+" ("+map.get(key).getClass().getName()+")");
		}
	}
	/**
	 * True when any bit of modifier is set in the mask.
	 */
	public static boolean getMask(long modifier)
	{
		return (mask & modifier) > 0;
	}
	public static long getMask() {return mask;}
	/**
	*  Checks to see if the debugger state is active or not.
	*/
	public static boolean isDebugging()
	{
		return isDebugging;
	}
	/**
	*  Displays a password dialog for the user to enter their password.  If
	*  the user is to have access to the debugger, this is the method to use.
	*  The method will create a dialog, ask the user for the password, and
	*  set the debugging state as needed.  The dialog will be modal around
	*  the Frame that is passed in, and the dialog will be centered on the
	*  Frame.
	*/
	public static void askPassword(Frame host)
	{
		// The dialog is modal, so setVisible blocks until the user presses OK or Cancel.
		PasswordDialog d = new PasswordDialog(host);

		d.setVisible(true);

		// On Cancel, or if the dialog is closed, this is still the dialog's initial empty string,
		// so the error dialog is shown.
		String password = d.getPassword();

		// The comparison ignores case.
		if(password.equalsIgnoreCase("xanadu"))
		{
			setDebugging(true);
		}
		else
		{
			MessageDialog.showErrorDialog(host,"The password you entered was incorrect.");
		}
	}
	/**
	*  Sets the debugging state.
	*/
	public static void setDebugging(boolean b)
	{
		isDebugging = b;
		fireChangeListeners();
	}
	public static void addStaticChangeListener(ChangeListener l)
	{
		addChangeListener(l,true);
	}
	public static void addInstanceChangeListener(ChangeListener l)
	{
		addChangeListener(l,false);
	}
	/**
	 * Permanent listeners are held directly. Other listeners are wrapped so the registry does not
	 * keep them alive.
	 */
	private static void addChangeListener(ChangeListener l, boolean permanent)
	{
		if(listeners == null)
		{
			listeners = new Vector();
		}
		if(permanent)
		{
			listeners.add(l);
		}
		else
		{
			listeners.add(new WeakReferenceKey(l));
		}
	}
	/**
	 * Tries both stored forms, because the caller does not say whether l was added as a static or
	 * an instance listener.
	 */
	public static void removeChangeListener(ChangeListener l)
	{
		if(listeners == null) return;
		listeners.remove(l);
		listeners.remove(new WeakReferenceKey(l));
	}
	private static void fireChangeListeners()
	{
		if(listeners == null) return;

		// Walks by index. Entries whose weak referent has been cleared are skipped but not
		// removed. An exception in one listener is printed and does not stop the rest.
		for(int index = 0; index < listeners.size(); index++)
		{
			Object element = null;
			ChangeListener l = null;
			
			element = listeners.get(index);
			if(element instanceof ChangeListener)
			{
				l = (ChangeListener)element;
			}
			else
			{
				l = (ChangeListener)((Reference)element).get();
			}

			if(l != null)
			{
				try
				{
					// Each listener gets a new event whose source is a fresh Object, not this
					// class.
					l.stateChanged(new ChangeEvent(new Object()));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void printImage(BufferedImage image)
	{
		printImage(image,0,0,image.getWidth(),image.getHeight());
	}
	public static void printImage(BufferedImage image, Rectangle rectangle)
	{
		printImage(image,rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}
	/**
	 * The raster must store each pixel as one int, because the data elements are cast to int[].
	 * Each pixel is decoded as ARGB with the default RGB model and printed as "a,r,g,b"
	 * left-padded to 16 characters; an opaque red pixel prints as 255,255,0,0.
	 */
	public static void printImage(BufferedImage image, int x, int y, int w, int h)
	{
		if(!getMask(DEBUG_MASK)) return;
		
		System.out.println("Printing image: "+image+" -- "+x+","+y+" "+w+"x"+h);
		System.out.println("is premultiplied? "+image.isAlphaPremultiplied());
		
		ColorModel colorModel = ColorModel.getRGBdefault();
		
		for(int print_y=y;print_y<y+h;print_y++)
		{
			for(int print_x=x; print_x < x+w;print_x++)
			{
				int[] pixels = (int[])image.getRaster().getDataElements(print_x,print_y,null);
				int pixel = pixels[0];
				
				int alpha = colorModel.getAlpha(pixel);
				int red   = colorModel.getRed(pixel);
				int green = colorModel.getGreen(pixel);
				int blue  = colorModel.getBlue(pixel);
				String pstring = alpha+","+red+","+green+","+blue;
				pstring = StringUtils.leftPad(pstring,16);
				System.out.print(pstring);
			}
			System.out.println();
		}
		System.out.println();
	}
	public static void showImage(BufferedImage image)
	{
		showImage(image,"Image");
	}
	public static void showImage(final BufferedImage image, final String labelText)
	{
		if(!getMask(DEBUG_MASK)) return;
		
		// Scaling happens on the calling thread; only the window is built on the event dispatch
		// thread.
		final BufferedImage iconImage = ImageUtilities.createScaledImage(image,500,500,true,false);
		
		MiscAWT.runInEventDispatchThread(true,false,new Runnable()
		{
			public void run()
			{
				JFrame frame = new JFrame();
				JLabel label = new JLabel();
				label.setPreferredSize(new Dimension(600,600));
				frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
				// The title shows the original image size, not the scaled icon size.
				frame.setTitle(labelText+" "+image.getWidth()+"x"+image.getHeight());
				label.setText(labelText);
				ImageIcon icon = new ImageIcon(iconImage);
				label.setIcon(icon);
				label.setVerticalTextPosition(SwingConstants.TOP);
				label.setHorizontalTextPosition(SwingConstants.CENTER);
				
				frame.getContentPane().add(label);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
 	static int count = 1;
	static VerboseEventQueue verboseEventQueue;
	static void startVerboseEventQueue()
	{
		startVerboseEventQueue(0);
	}
	/**
	 * minimumTime is in milliseconds. A single queue instance is pushed while active and dropped on stop.
	 */
	static void startVerboseEventQueue(long minimumTime)
	{
		if(verboseEventQueue==null)
		{
			verboseEventQueue = new VerboseEventQueue();
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(verboseEventQueue);
		}
		verboseEventQueue.setMinimumTime(minimumTime);
		RepaintManager.setCurrentManager(new VerboseRepaintManager());
	}
	/**
	 * Pops the pushed queue so normal dispatch resumes, and puts back a plain RepaintManager.
	 */
	static void stopVerboseEventQueue()
	{
		if(verboseEventQueue!=null)
		{
			verboseEventQueue.pop();
			verboseEventQueue = null;
		}
		RepaintManager.setCurrentManager(new RepaintManager());
	}
	private static class VerboseEventQueue extends EventQueue
	{
		long minimumTime = 0;
		/**
		 * Times each dispatch and prints it only when it took at least minimumTime ms. The
		 * listener above passes 1, which hides events that take under a millisecond.
		 */
		protected void dispatchEvent(AWTEvent event)
		{
			long startTime = System.currentTimeMillis();
			super.dispatchEvent(event);
			long elapsedTime = System.currentTimeMillis()-startTime;
			if(elapsedTime >= minimumTime)
			{
				System.out.println("dispatch: "+(System.currentTimeMillis()-startTime)+" "+event);
			}
		}
		/**
		 * EventQueue.pop is protected; this override makes it public so stopVerboseEventQueue can
		 * call it.
		 */
		public void pop()
		{
			super.pop();
		}
		public void setMinimumTime(long minimumTime)
		{
			this.minimumTime = minimumTime;
		}
	}
	/**
	 * Caches the RepaintManager class so later VerboseRepaintManager instances skip the lookup.
	 */
	static Class repaintManagerClass;
	private static class VerboseRepaintManager extends RepaintManager
	{
		Field dirtyComponentsField = null;
		Field dirtyHWComponentsField = null;
		Field invalidComponentsField = null;

		/**
		 * Reads three private RepaintManager fields by reflection. If any step fails,
		 * dirtyComponentsField is nulled, which turns off logging in paintDirtyRegions.
		 */
		private VerboseRepaintManager()
		{
		super();
		try
		{
			Class c = repaintManagerClass!=null ? repaintManagerClass :
				(repaintManagerClass=loadClass("javax.swing.RepaintManager"));
			dirtyComponentsField = c.getDeclaredField("dirtyComponents");
			dirtyHWComponentsField = c.getDeclaredField("hwDirtyComponents");
			invalidComponentsField = c.getDeclaredField("invalidComponents");
			dirtyComponentsField.setAccessible(true);
			dirtyHWComponentsField.setAccessible(true);
			invalidComponentsField.setAccessible(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dirtyComponentsField = null;
		}
		}
		/**
		 * Lists the dirty, heavyweight-dirty and invalid components, then always paints through
		 * the superclass, so painting happens even if logging fails.
		 */
		public void paintDirtyRegions() // completely for debugging purposes
		{
		if(dirtyComponentsField != null)
		{
			try
			{
				System.out.println("repainting (dispatch time below):");
				Map dc = (Map)dirtyComponentsField.get(this);
				if(dc!=null)
				{
					for(Iterator iter=dc.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry e = (Map.Entry)iter.next();
						System.out.println("   d:"+(e.getKey())+" -- "+(e.getValue()));
					}
				}
				Map hwc = (Map)dirtyHWComponentsField.get(this);
				if(hwc != null)
				{
					for(Iterator iter=hwc.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry e = (Map.Entry)iter.next();
						System.out.println("  hw:"+(e.getKey())+" -- "+(e.getValue()));
					}
				}
				List ic = (List)invalidComponentsField.get(this);
				if(ic != null)
				{
					for(Iterator iter=ic.iterator(); iter.hasNext();)
					{
						System.out.println("   i:"+iter.next());
					}
				}
			}
			catch(Exception e)
			{
				System.out.println(e);
			}
		}
		super.paintDirtyRegions();
		}
	}
	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError, keeping the original
	 * exception as its cause.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
