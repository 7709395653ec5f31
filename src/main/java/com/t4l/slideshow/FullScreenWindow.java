/*
 * Creates a borderless window on the default screen device, puts it into full-screen presentation
 * with an optional display-mode change, and undoes both in deactivate. The window's root pane
 * carries a private client property, so isFullScreenWindow can recognize such windows anywhere.
 * The width and height fields start as the screen bounds and change to the new mode's size only
 * when a mode change succeeds. The buffer strategy is created in activate, so getBufferStrategy
 * returns null until activate has run.
 */
package com.t4l.slideshow;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferStrategy;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;

public class FullScreenWindow
{
  private static final String KEY_PRIVATE_ID = "com.t4l.slideshow.FullScreenWindowID";

  /**
   * Returns true only for root pane containers whose root pane holds Boolean.TRUE under the
   * private key; a missing property counts as false.
   */
  public static boolean isFullScreenWindow(Window w)
  {
    if(!(w instanceof RootPaneContainer))
      return false;
    RootPaneContainer c = (RootPaneContainer)w;
    Boolean b = (Boolean)c.getRootPane().getClientProperty(KEY_PRIVATE_ID);
    if(b == null)
    {
      b = Boolean.FALSE;
    }
    return b.booleanValue();
  }

  GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
  GraphicsConfiguration gc;
  int windowWidth;
  int windowHeight;
  BufferStrategy bufferStrategy;
  Window window;
  DisplayMode originalDisplayMode;

  @SuppressWarnings("boxing")
  public FullScreenWindow(JFrame host)
  {
    // On Windows the window is an undecorated JFrame that copies the host's icon. Elsewhere it is
    // a JWindow owned by the host. Both are marked with the key.
    if(OSTricks.usingWindows)
    {
      JFrame frame = new JFrame();
      frame.setUndecorated(true);
      frame.setIconImage(host.getIconImage());

      // The literal true is autoboxed to Boolean here, which the boxing suppression on the
      // constructor covers.
      frame.getRootPane().putClientProperty(KEY_PRIVATE_ID, true);
      window = frame;
    }
    else
    {
      JWindow w = new JWindow(host);
      w.getRootPane().putClientProperty(KEY_PRIVATE_ID, true);
      window = w;
    }
    gc = gd.getDefaultConfiguration();

    // The initial size is the default configuration's bounds, e.g. a 1920x1080 screen gives
    // windowWidth 1920 and windowHeight 1080.
    Rectangle bounds = gc.getBounds();
    windowWidth = bounds.width;
    windowHeight = bounds.height;
  }

  public Window getWindow()
  {
    return window;
  }

  public void activate(DisplayMode displayMode)
  {
    // Exclusive full-screen mode is used on Mac or on Java 1.5 and earlier. Otherwise the window
    // is simply placed over the screen bounds and shown.
    if(OSTricks.usingMac || SystemConfiguration.getJavaVersion() <= 1.5)
    {
      gd.setFullScreenWindow(window);
    }
    else
    {
      window.setBounds(gc.getBounds());
      window.setVisible(true);
    }

    // Change the display mode, except under Windows.
    if(!OSTricks.usingWindows && displayMode != null)
    {
      try
      {
        // The current mode is saved before switching, so deactivate reapplies it even if
        // setDisplayMode throws. The size fields change only after the switch succeeds.
        originalDisplayMode = gd.getDisplayMode();

        gd.setDisplayMode(displayMode);
        windowWidth = displayMode.getWidth();
        windowHeight = displayMode.getHeight();
      }
      catch(Exception e)
      {
        ErrorManager.println(e);
      }
    }

    // Applies the new mode's size when the switch succeeded, and the screen bounds otherwise.
    window.setSize(windowWidth, windowHeight);

    // An existing strategy is reused. Otherwise a strategy with two buffers is created and read
    // back, because createBufferStrategy returns nothing.
    bufferStrategy = window.getBufferStrategy();

    if(bufferStrategy == null)
    {
      window.createBufferStrategy(2);
      bufferStrategy = window.getBufferStrategy();
    }

    window.enableInputMethods(false);
  }

  public void deactivate()
  {
    // Debug output is off when no roaming preferences exist or the fullScreen.debug flag is unset.
    boolean debug = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean("fullScreen.debug", false);
    if(debug)
    {
      Thread.dumpStack();
    }

    try
    {
      if(debug)
      {
        System.err.println("originalDisplayMode = " + originalDisplayMode);
      }
      // The display mode is restored before leaving full-screen, and only when activate saved one.
      if(originalDisplayMode != null)
      {
        gd.setDisplayMode(originalDisplayMode);
      }
    }
    catch(Exception e)
    {
      if(debug)
      {
        ErrorManager.println(e);
      }
    }

    try
    {
      System.err.println("calling setFullScreenWindow(null)");
      gd.setFullScreenWindow(null);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    if(bufferStrategy != null)
    {
      System.err.println("bufferStrategy != null");
      try
      {
        // dispose is looked up by reflection. If the lookup or the call fails, the exception is
        // caught and printed only in debug mode, and the window is hidden anyway.
        Class c = bufferStrategy.getClass();
        Method m = c.getMethod("dispose", (Class[])null);
        m.invoke(bufferStrategy, (Object[])null);
        System.err.println("called dispose successfully");
      }
      catch(Exception e)
      {
        if(debug)
          ErrorManager.println(e);
      }
    }

    window.setVisible(false);

    if(debug)
      System.err.println("called setVisible(false) successfully");
  }

  public BufferStrategy getBufferStrategy()
  {
    return bufferStrategy;
  }

  public GraphicsConfiguration getGC()
  {
    return gc;
  }

  public int getWindowWidth()
  {
    return windowWidth;
  }

  public int getWindowHeight()
  {
    return windowHeight;
  }
}
