/*
 * A Swing component that plays an Animation by turning elapsed time into a frame index and asking
 * the animation to paint that frame, scaled to fill the component. Each frame's length in seconds
 * is stored in time[], and a runnable scheduled through ActionManager turns elapsed wall-clock
 * time into currentTime and currentFrame. Rendered frames can be kept as images in memory or
 * written to cache files, chosen by the caching flag. The shared state is guarded by locking on
 * the current animation object. A window listener pauses playback when the window is deactivated
 * and resumes it on activation.
 */
package com.t4l.swing;

import com.t4l.action.ActionManager;
import com.t4l.animation.Animation;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBufferedImageFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class AnimationPanel extends JComponent {
  /**
   * Demo entry point that shows a looping, caching panel in a frame.
   */
  public static void main(String[] args) {
    javax.swing.JFrame frame = new javax.swing.JFrame();
    com.t4l.animation.DummyAnimation dummy = new com.t4l.animation.DummyAnimation();
    frame.getContentPane().add(new AnimationPanel(dummy, true, true));
    frame.pack();
    frame.show();
  }

  Animation animation;
  boolean looping;
  boolean caching;
  /**
   * images and file are parallel arrays with one slot per frame. A frame counts as rendered when
   * either of its slots is non-null.
   */
  BufferedImage[] images = new BufferedImage[0];
  File[] file = new File[0];
  /**
   * Frame lengths are in seconds; totalTime is their sum, and currentTime is the play position in
   * seconds.
   */
  float[] time = new float[0];
  int currentFrame = 0;
  float totalTime = 0;
  float currentTime = 0;
  
  SimpleBufferedImageFactory imageFactory = new SimpleBufferedImageFactory();

  public AnimationPanel(Animation animation, boolean looping, boolean caching) {
    // setAnimation runs first so the later setters can lock on the animation. With a null
    // animation the arrays stay empty and playback is not started.
    setAnimation(animation);
    setLooping(looping);
    setCaching(caching, true);
    if (looping && animation != null) start();
    setOpaque(true);
    setBackground(Color.white);
  }

  Runnable runnable = new Runnable() {
    public void run() {
      long t = System.currentTimeMillis();
      // Time is measured from the last start(), so resuming after a pause starts again at time 0.
      t -= lastStartedAt;
      if (looping) {
        // The period is in ms; it is forced to 1 because a long % 0 would throw. For example,
        // totalTime 2.5 gives 2500, and t = 6200 wraps to 1200, which is 1.2 s. When not looping,
        // setCurrentTime clamps times past the end to the last frame.
        long period = (long)(totalTime * 1000);
        if (period == 0)
          period = 1;
        t = t % (period);
      }
      float seconds = t / 1000f;
      setCurrentTime(seconds);
    }
  };
  long lastStartedAt = 0;
  
  boolean addedWindowListener = false;
  WindowListener windowListener = new WindowListener() {
    // Set only if the panel was playing when deactivated, so activation never starts a panel the
    // user had stopped.
    boolean paused = false;

    public void windowActivated(WindowEvent e) {
      if (paused)
        AnimationPanel.this.start();
      paused = false;
    }

    public void windowDeactivated(WindowEvent e) {
      if (AnimationPanel.this.isPlaying()) {
        AnimationPanel.this.stop();
        paused = true;
      }
    }

    public void windowClosed(WindowEvent e) {}

    public void windowClosing(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowIconified(WindowEvent e) {}

    public void windowOpened(WindowEvent e) {}
  };

  public void start() {
    synchronized (animation) {
      int timeScale = animation.getPreferredTimeScale();
      int delay = 1000 / timeScale;
      
      if (delay < 40) {
        delay = 40;
      }
      // The listener is added once, and only when the component already has a window ancestor; a
      // later start() retries if it had none.
      if (!addedWindowListener) {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
          addedWindowListener = true;
          window.addWindowListener(windowListener);
        }
      }
      ActionManager.scheduleTimedRunnable(runnable, 40);
      // This is set after scheduling, so a tick that runs first sees a negative time, which
      // setCurrentTime clamps to 0.
      lastStartedAt = System.currentTimeMillis();
    }
    
  }

  public boolean isPlaying() {
    return ActionManager.isRunning(runnable);
  }

  public void stop() {
    synchronized (animation) {
      ActionManager.stopRunnable(runnable);
    }
  }

  public int getFrameCount() {
    synchronized (animation) {
      return animation.getFrameCount();
    }
  }

  public int getFrame() {
    synchronized (animation) {
      return currentFrame;
    }
  }

  /**
   * frame must be in [0, time.length). currentTime is kept if it already lies within that frame's
   * span, else it snaps to the frame's start. With times {0.5, 0.5, 1} and frame 2, the span is
   * 1.0 to 2.0, so a currentTime of 0.3 becomes 1.0.
   */
  public boolean setCurrentFrame(int frame) {
    synchronized (animation) {
      if (currentFrame == frame) {
        return false;
      }

      float minimumTime = 0;
      for (int j = 0; j < frame; j++) {
        minimumTime += time[j];
      }

      if (currentTime < minimumTime || currentTime > minimumTime + time[frame]) {
        currentTime = minimumTime;
      }

      currentFrame = frame;
      repaint();
    }
    return true;
  }

  public float getTime() {
    synchronized (animation) {
      return currentTime;
    }
  }

  /**
   * Frame lengths are subtracted until the remainder goes negative. With {0.5, 0.5, 1} and t =
   * 0.7, the remainder is 0.2 after frame 0 and -0.3 at frame 1, so frame 1 is chosen. It repaints
   * only when the frame changes.
   */
  public boolean setCurrentTime(float t) {
    synchronized (animation) {
      if (t == currentTime) {
        return false;
      }
      
      if (t < 0)
        t = 0;
      
      float x = t;
      for (int j = 0; j < time.length; j++) {
        x -= time[j];
        if (x < 0) {
          if (j != currentFrame)
            repaint();
          currentTime = t;
          currentFrame = j;
          return true;
        }
      }

      // t reached or passed the end, so the time is clamped to the total and the last frame is
      // chosen.
      currentTime = totalTime;

      if (currentFrame != time.length - 1) {
        repaint();
      }
      currentFrame = time.length - 1;
      return true;
    }
  }

  protected int getRenderedFrameClosestTo(float t) {
    float elapsed = 0;
    int index = time.length - 1;
    for (int j = 0; j < time.length; j++) {
      if (elapsed + time[j] > t) {
        index = j;
        // Setting j past the end exits the loop once the frame containing t is found. A t at or
        // beyond the total keeps the last index.
        j = time.length;
      } else {
        elapsed += time[j];
      }
    }
    
    // Fall back to the first frame if this one hasn't been rendered yet.
    if (images[index] == null && file[index] == null) {
      return 0;
    }
    
    return index;
  }
  protected int getFrameClosestTo(float t) {
    float elapsed = 0;
    int index = time.length - 1;
    for (int j = 0; j < time.length; j++) {
      if (elapsed + time[j] > t) {
        index = j;
        j = time.length;
      } else {
        elapsed += time[j];
      }
    }
    return index;
  }

  boolean rendering = true;

  SimpleTextBox textBox = new SimpleTextBox("Default", 14, com.t4l.util.Strings.Get("AnimationPanel.Rendering"), Color.black, true);

  protected void paintComponent(Graphics g) {
    // / Important: we call the superclass in order to get opacity, borders, and such.
    super.paintComponent(g);

    // / But since we are doing all the drawing ourselves
    // / We have to handle opacity.
    if (isOpaque()) {
      Color background = getBackground();
      g.setColor(background);
      Insets insets = new Insets(0, 0, 0, 0);
      Border border = getBorder();
      if (border != null) {
        insets = border.getBorderInsets(this);
      }
      // Fills only the area inside the border's insets so the border stays visible.
      g.fillRect(insets.left, insets.top, getWidth() - insets.right - insets.left, getHeight()
          - insets.top - insets.bottom);
    }

    
    try {
      synchronized (animation) {
        int w = animation.getWidth();
        int h = animation.getHeight();
        Graphics2D g2 = (Graphics2D)g;
        // Stretches the animation's own size to the component. For example, a 100x50 animation in
        // a 200x200 panel scales by 2 and 4.
        g2.scale((float)this.getWidth() / (float)w, (float)getHeight() / (float)h);
        g2.setRenderingHints(ImageUtilities.qualityHints);
        int frame = this.getFrameClosestTo(currentTime);
        animation.paint(g2,frame);
        
      }
    } catch(Exception e) {
      com.t4l.error.ErrorManager.println(e);
      //The animation couldn't paint itself, so show an error message instead.
      textBox.setText(com.t4l.util.Strings.Get("AnimationPanel.Error"));
      // The error box covers the whole component.
      textBox.setBounds(0, 0, getWidth(), getHeight());
      super.paintComponent(g);
      textBox.draw((Graphics2D)g, false, false);
      
    }
  }

  public boolean setAnimation(Animation newAnimation) {
    if (animation == newAnimation) {
      return false;
    }

    // Locks the old animation, or the new one if there was none. newAnimation must be non-null,
    // since its methods are called at once.
    synchronized (animation != null ? animation : newAnimation) {
      totalTime = 0;
      int timeScale = newAnimation.getPreferredTimeScale();
      time = new float[newAnimation.getFrameCount()];
      // Replacing the arrays discards every frame rendered for the previous animation.
      images = new BufferedImage[time.length];
      file = new File[time.length];
      for (int i = 0; i < time.length; i++) {
        // Frame lengths come in time-scale units. With time scale 600, a length of 300 gives 0.5
        // s.
        time[i] = (float)newAnimation.getFrameLength(i, timeScale) / (float)timeScale;
        totalTime += time[i];
      }
      setMinimumSize(new Dimension(newAnimation.getWidth(), newAnimation.getHeight()));
      setPreferredSize(new Dimension(newAnimation.getWidth(), newAnimation.getHeight()));
      animation = newAnimation;
   
      rendering = true;
      repaint();
    }
    return true;
  }

  public Dimension getAnimationSize() {
    return new Dimension(animation.getWidth(), animation.getHeight());
  }

  public boolean setLooping(boolean loop) {
    if (looping == loop) {
      return false;
    }

    synchronized (animation != null ? animation : this) {
      looping = loop;
    }
    return true;
  }

  public void setPreferredSize(Dimension d) {
    super.setPreferredSize(d);
    Container parent = getParent();
    if (parent != null) {
      parent.invalidate();
    }
  }

  /**
   * With doWorkNow, already rendered frames are moved between memory and cache files at once.
   * Otherwise only the flag changes, which decides where frames rendered later are stored.
   */
  public void setCaching(boolean cache, boolean doWorkNow) {
    try {
      synchronized (animation != null ? animation : this) {
        if (doWorkNow) {
          if (cache) {
            // Move the rendered frames from memory into cache files
            for (int i = 0; i < images.length; i++) {
              if (images[i] != null) {
                // The cache key is the animation's hash plus the frame index; the image is then
                // handed back to the factory for reuse.
                file[i] = MiscAWT.cache(animation.hashCode() + i, images[i]);
                images[i].flush();
                imageFactory.putImage(images[i]);
                images[i] = null;
              }
            }
          } else {
            // Load the cached frames back into memory
            for (int i = 0; i < images.length; i++) {
              if (file[i] != null) {
                images[i] = MiscAWT.uncache(imageFactory.getImage(new Dimension(animation.getWidth(), animation.getHeight())), file[i], null);
              }
            }
          }
        }

        caching = cache;
      }
    } catch (Exception e) {
      ErrorManager.println(e);
      // Any failure is logged and rethrown unchecked, keeping only the message.
      throw new RuntimeException(e.getMessage());
    }
  }
  
  
  /**
   * Renders one frame of the animation it was built for. It rejects zero width or height at
   * construction and runs with priority 50.
   */
  class RenderFrameJob  extends com.t4l.job.Job
  {
    int index;
    Animation anim;

    public RenderFrameJob(Animation animation, int i) {
      index = i;
      anim = animation;

      if(anim.getWidth() == 0 || anim.getHeight() == 0)
      {
        throw new IllegalArgumentException("The width and height of an animation must be greater than 0.  ("+anim.getWidth() + "x" + anim.getHeight() + ")");
      }

      setPriority(50);
    }

    public void run()
    {
      synchronized (animation) {
        // Drops the work if the panel has switched to another animation since this job was
        // created.
        if(anim != animation)
        {
          return;
        }
        
        Dimension size = new Dimension(animation.getWidth(), animation.getHeight());
        BufferedImage image = imageFactory.getImage(size);
        Graphics2D g = image.createGraphics();
        animation.paint(g, index);
        g.dispose();
        if (caching) {
          try {
            file[index] = MiscAWT.cache(animation.hashCode() + index, image);
            imageFactory.putImage(image);
          } catch (Exception e) {
            e.printStackTrace();
            // If writing the cache file fails, the frame is kept in memory so it still counts as
            // rendered.
            images[index] = image;
          }
        } else {
          images[index] = image;
        }
        boolean allFinished = true;
        for (int i = 0; i < images.length; i++) {
          if (images[i] == null && file[i] == null) {
            allFinished = false;
          }
        }
        // When every frame has an image or a file, rendering is cleared and the panel repaints.
        rendering = !allFinished;
        if (allFinished)
          repaint();
      }
    } 
  }
}
