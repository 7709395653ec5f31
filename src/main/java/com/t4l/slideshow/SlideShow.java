/*
 * Runs a full-screen slide show of Slide objects. A worker thread, started each time the
 * full-screen window is shown, watches requestedCanvasIndex, prepares the requested slide and its
 * two neighbours as window-sized images, and animates a transition from the image on screen to the
 * new one. Each frame is painted straight to the window's buffer strategy through paintNow. The
 * Controls listeners and the worker's timer move slideCtr through goNext and goPrevious, which
 * only record a requested index; the worker does the drawing. Slides that leave the three-canvas
 * window are written to static disk caches, and their images go back to a reusable pool. Call
 * start to show the window and stop to tear it down and cache everything.
 */
package com.t4l.slideshow;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.FileLabel;
import com.t4l.swing.MessageDialog;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class SlideShow extends JPanel
{
	/**
	 * When true, image checkout, checkin, render and cache events are printed to standard output.
	 */
	static boolean debug = false;
	
	/**
	 * Filled by the static block: the first index picks one of five 70-pixel button artworks, and
	 * the second picks the state strip it was cut from (0 normal, 1 hover, 2 pressed, as
	 * paintControls uses them).
	 */
	private static BufferedImage[][] buttons = new BufferedImage[5][3];
	FullScreenWindow window;
	boolean paused = false;
	/**
	 * Private copy of the slide order; shuffle and removeSlide replace the whole array, so an
	 * index means a position in whichever array is current.
	 */
	Slide[] slides;
	/**
	 * Position of the most recently requested slide, kept within 0..slides.length-1 by the modular
	 * arithmetic in goNext and goPrevious.
	 */
	int slideCtr = 0;
	/**
	 * Milliseconds the worker waits after a transition finishes before advancing on its own. Each
	 * transition resets it to the default duration or to the slide's sound length.
	 */
	long slideDuration; 
	/** whether the sound is muted (i.e. volume set to 0). */
	boolean muted = false;
	/** Set to the current time when the full screen window is shown. */
	long lastTimeCanvasChanged = -1; 
	/**
	 * While true, the button bar is painted and takes mouse input, and the worker never advances
	 * automatically; loadSettings sets it false for automatic shows.
	 */
	boolean controlsVisible = true;
	float volume = 1.0f;
	/**
	 * Set while the requested slide is not ready, so paintComponent overlays the loading box; the
	 * worker clears it once it has something to show.
	 */
	boolean idlerVisible = false;
	
	/**
	 * Image on screen: the blank start image, a transition frame buffer or a prepared slide image.
	 * Paint code locks on it while drawing.
	 */
	BufferedImage currentImage = null;
	
	Controls controls = new Controls();
	AudioEntry audio;
	
	VisualCanvasSlideShowSettings slideShowSettings;
	
	/**
	 * Answer from the previous isPlaying call; it is used only to print a line when the answer
	 * flips.
	 */
	static boolean lastValue;
	
	/**
	 * Kept in step with the debugger's FPS mask by the listener the constructor registers.
	 */
	boolean testingFPS = Debugger.getMask(Debugger.VCP_FPS_MASK);
	
	/**
	 * Paint counter for countFPS, which reports once every 100 frames using lastTime as the
	 * previous report's timestamp.
	 */
	int count = 1;
	long lastTime;
	
	public boolean isMuted()
	{
		return muted;
	}
	
	/**
	 * Applies the mute state to the background track, to every slide's own audio entry and to the
	 * audio entries of the three held canvases. Volume becomes 0 when muted and 1 otherwise.
	 */
	public void setMuted(boolean b)
	{
		muted = b;
		
		float volume = 1;
		
		if(muted)
			volume = 0;
		
		if(audio != null)
		{
			audio.setVolume(volume);
		}
		
		for(int i = 0; i < slides.length; i++)
		{
			AudioEntry e = slides[i].getAudioEntry();
			
			if(e == null)
				continue;
			
			e.setVolume(volume);
		}
		
		// A canvas restored from the disk cache builds its own AudioEntry from the cached file,
		// separate from the slide's entry, so these are updated as well.
		UncachedCanvas[] canvases = new UncachedCanvas[]{previousCanvas, currentCanvas, nextCanvas};
		
		for(int i = 0; i < canvases.length; i++)
		{
			if(canvases[i] != null && canvases[i].audioEntry != null)
				canvases[i].audioEntry.setVolume(volume);
		}
	}

	private void setSlideDurationInMillis(long ms)
	{
		slideDuration = ms;			
	}
	
	/**
	 * Copies the array so that later shuffles and removals never touch the caller's array; the
	 * Slide objects themselves are shared.
	 */
	public void setSlides(Slide[] slideArray)
	{
		slides = new Slide[slideArray.length];
		
		System.arraycopy(slideArray, 0, slides, 0, slideArray.length);
	}

	/**
	 * Static check across the whole application: true when any Frame owns a full-screen window
	 * that is visible, whichever SlideShow created it.
	 */
	public static boolean isPlaying()
	{
		Frame[] frames = Frame.getFrames();
		
		for(int i = 0; i < frames.length; i++)
		{
			Window[] windows = frames[i].getOwnedWindows();
			
			for(int j = 0; j < windows.length; j++)
			{
				if(!FullScreenWindow.isFullScreenWindow(windows[j]))
					continue;
				
				if(!windows[j].isVisible())
					continue;
				
				if(!lastValue)
					System.out.println("SWITCHED TO TRUE");
				
				lastValue = true;
				return true;
			}
		}
		
		if(lastValue)
			System.out.println("SWITCHED TO FALSE");
		
		lastValue = false;
		return false;
	}
	
	/**
	 * Fill behind each slide where its scaled picture does not cover the window; loadSettings
	 * takes it from the theme, falling back to black.
	 */
	private Color slideBackgroundColor = Color.black;
	private Color blankScreenColor = Color.black;
	
	/**
	 * Order matters: the slides must be set before loadSettings, which may shuffle them.
	 * setCanvas(0, false) only records the request; the worker renders slide 0 once the window is
	 * shown.
	 */
	public SlideShow(JFrame host, Slide[] slideArray, VisualCanvasSlideShowSettings settings)
	{
		this.host = host;
		slideShowSettings = settings;
		setSlides(slideArray);
		loadSettings();
		buildWindow();
		setCanvas(0, false);
		
		// Keeps testingFPS in step whenever the debugger's masks change, so FPS reporting can be
		// toggled while a show runs.
		Debugger.addInstanceChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				testingFPS = Debugger.getMask(Debugger.VCP_FPS_MASK);
			}
		});
	}
	
	/**
	 * Creates the full-screen window, makes this panel its content and attaches the Controls
	 * listeners to the panel, so input only arrives while the panel has focus.
	 */
	private void buildWindow()
	{
		this.setRequestFocusEnabled(true);
		window = new MyWindow(host);
		
		this.addKeyListener(controls.keyListener);
		this.addMouseListener(controls.mouseListener);
		this.addMouseMotionListener(controls.mouseListener);
		this.addFocusListener(controls.focusListener);
				
		// Frames are pushed actively by paintNow through the buffer strategy, so system repaint
		// requests for the window are ignored.
		window.getWindow().setIgnoreRepaint(true);
		
		((RootPaneContainer)window.getWindow()).getContentPane().add(this);
	}
	
	/**
	 * Reads the settings into fields. Shuffle needs slides to be set first. Only automatic shows
	 * get a slide duration and hidden controls, which are the two conditions the worker needs
	 * before it advances by itself.
	 */
	private void loadSettings()
	{
		if(slideShowSettings.getCurrentTheme() != null && slideShowSettings.getCurrentTheme().getBackgroundColor() != null)
			slideBackgroundColor = slideShowSettings.getCurrentTheme().getBackgroundColor();
		else
			slideBackgroundColor = Color.black;
		
		if(slideShowSettings.isUsingBackgroundSound())
			setAudioTrack(slideShowSettings.getBackgroundSoundFile(), slideShowSettings.getBackgroundSoundVolume());
		else
			setAudioTrack(null, 1.0f);
		
		if(slideShowSettings.isOrderRandom())
			shuffle();
		
		// For a manual show slideDuration stays 0, but the visible controls keep the worker from
		// advancing.
		if(slideShowSettings.isChangingAutomatically())
		{
			setSlideDurationInMillis(slideShowSettings.getDefaultSlideDurationInMillis());
			setControlsVisible(false);
		}
	}
	
	/**
	 * A null file clears the background track. Otherwise the file becomes a looping entry at the
	 * given volume. If constructing the entry throws, the trace is printed and audio keeps its
	 * earlier value.
	 */
	protected void setAudioTrack(File file, float volume)
	{
		if(file == null)
		{
			audio = null;
		}
		else
		{
			try
			{
				audio = new AudioEntry(0, file, file.getName());
				audio.setVolume(volume);
				audio.setLooping(true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The panel must be focusable so that the key listener added in buildWindow receives arrow,
	 * space and escape keys.
	 */
	public boolean isFocusTraversable()
	{
		return true;
	}
	
	/**
	 * Composes a full frame: the current image at the origin, the button bar if visible, the
	 * loading box if needed, and the FPS count. paintNow calls this with its off-screen image as
	 * well as Swing.
	 */
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
	
		// Before the first transition currentImage is null and the whole area is filled with
		// blankScreenColor; the button bar is not drawn then.
		if(currentImage == null)
		{
			g2.setColor(blankScreenColor);
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		else
		{
			// transition locks its frame buffer while rendering into it, and that buffer is
			// currentImage during a transition, so a half-drawn frame is not copied.
			synchronized(currentImage)
			{
				g2.drawImage(currentImage, 0, 0, null);
			
				if(controlsVisible)
					controls.paintControls(g2);
			}
		}
		
		if(idlerVisible)
			paintIdler(g2);
		
		if(testingFPS)
		{
			countFPS();
		}
	}
	
	/**
	 * Example: 100 frames painted in 2000 ms give a frame time of 2000/100 = 20 ms and 1000/20 =
	 * 50 fps. The post-increment fires when the old count is a multiple of 100.
	 */
	private void countFPS()
	{
		if(count++ % 100 == 0)
		{
			long now = System.currentTimeMillis();
			long delta = now-lastTime;
			lastTime = now;
			
			float frametime = ((float)delta)/100.0f;
			float fps = (1000.0f)/frametime;
			
			System.out.println(delta + " ms = " + fps + " fps");
		}
	}
		
	/**
	 * Layout of the loading box, built on the first paintIdler call from the window size at that
	 * time and reused afterwards.
	 */
	private SimpleTextBox stb;
	private Shape textBackground;
	private Shape backgroundOutline;
	private AlphaComposite controlComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f);
	private AlphaComposite controlComposite2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .8f);
	private java.awt.Color controlBackground = java.awt.Color.white;
	private java.awt.Color idlerTextColor = java.awt.Color.black;
	
	/**
	 * Draws a centred, half-transparent rounded box with a dark ring and the localized loading
	 * text at full opacity.
	 */
	protected void paintIdler(Graphics2D g) 
	{
		if(stb == null || textBackground == null || backgroundOutline == null)
		{
			stb = new SimpleTextBox("Arial", 16f, Strings.Get("VisualCanvasSlideShow.LoadingImages"), idlerTextColor, true);
			
			int x = window.getWindowWidth()/2;
			
			float w = stb.getWidth(g) + 10, h = stb.getHeight(g) + 2, strokeWidth = 10, inset = 5;
			
			// The box is the text size plus padding. Example: text 100 px wide gives w = 110 and a
			// box 120 px wide; its top is raised by half the stroke plus the inset (10 px).
			textBackground = new RoundRectangle2D.Float(x-(w/2) - inset, (window.getWindowHeight()/2)-(h/2) - (strokeWidth/2) - inset, w + (2*inset), h, 15, 15);
			
			BasicStroke stroke = new BasicStroke(strokeWidth);
			
			// Stroking the box with a 10-pixel pen and subtracting the box's interior leaves only
			// the outer 5-pixel half of the stroke as the ring.
			Area area = new Area(stroke.createStrokedShape(textBackground));
			
			area.subtract(new Area(textBackground));
			
			backgroundOutline = new GeneralPath(area);
	
			stb.setBounds(x-(w/2), (window.getWindowHeight()/2)-(h/2) - (strokeWidth/2) - inset, w, h);
		}

		// The box and ring use the 50% composite; the composite is reset to plain source-over so
		// the text is drawn opaque.
		g.setRenderingHints(VisualComponent.qualityHints);
		
		g.setComposite(controlComposite);
		
		g.setColor(controlBackground);
		
		g.fill(textBackground);
		
		g.setColor(idlerTextColor);
		
		g.fill(backgroundOutline);
		
		g.setComposite(AlphaComposite.SrcOver);
		
		stb.draw(g, false, false);
	}

	/**
	 * Holds the button bar's state and listeners. Slots are 0 previous, 1 mute, 2 stop and 3 next,
	 * as mousePressed dispatches them; -1 means no button. paintControls picks each button's image
	 * from these values.
	 */
	class Controls
	{
		/**
		 * The slot currently held down by a key, held down by the mouse, and under the mouse; each
		 * is -1 when none applies.
		 */
		int keyPressed = -1;
		int mousePressed = -1;
		int mouseOver = -1;
		
		/**
		 * Left, right and escape mark their button as pressed so it draws in the pressed state;
		 * space toggles pause without marking any button.
		 */
		KeyListener keyListener = new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				// Each repaint redraws the whole frame through paintNow, so it is done only when
				// the highlighted button actually changes.
				int oldKeyPressed = keyPressed;
				keyEvent(e);
				if(oldKeyPressed != keyPressed)
				{
					Controls.this.repaintButtons();
				}
			}
			
			public void keyReleased(KeyEvent e)
			{
				int oldKeyPressed = keyPressed;
				// Releasing any key clears the key highlight, even a key that never set one.
				keyPressed = -1;
				if(oldKeyPressed != keyPressed)
				{
					Controls.this.repaintButtons();
				}
			}

			public void keyTyped(KeyEvent e)
			{
			}
			
			// Navigation here passes userRequested = true, so setCanvas may show the loading box
			// right away when the target slide is not held.
			public void keyEvent(KeyEvent e)
			{
				int code = e.getKeyCode();
				
				if(code == KeyEvent.VK_LEFT)
				{
					keyPressed = 0;
					goPrevious(true);
				}
				else if(code == KeyEvent.VK_RIGHT)
				{
					keyPressed = 3;
					goNext(true);
				}
				else if(code == KeyEvent.VK_SPACE)
				{
					// Pausing only stops the worker's automatic timer; manual navigation keeps
					// working while paused.
					if(isPaused())
						resume();
					else
						pause();
				}
				else if(code == KeyEvent.VK_ESCAPE)
				{
					keyPressed = 2;
					stop();
				}
	 		}};
		
		/**
		 * Hit testing uses the bar shape built by paintControls, so the mouse is ignored on the
		 * bar until it has been painted once.
		 */
		MouseInputListener mouseListener = new MouseInputAdapter()
		{		
			public void mouseMoved(MouseEvent e)
			{
				if(!controlsVisible)
					return;
				
				Point p = e.getPoint();
				
				int oldMouseOver = mouseOver;
				
				if(background != null && background.contains(p))
				{
					// Turns the x position into a slot by subtracting the bar's left edge.
					// Example: window 1024 wide with 4 buttons has its left edge at 512 - 140 =
					// 372, so x = 450 gives 78 / 70 = slot 1, mute.
					int x = p.x - ((window.getWindowWidth()/2) - ((buttonCount*70)/2)); 
					
					mouseOver = x/70;
				}
				else
				{
					mouseOver = -1;
				}
				
				if(oldMouseOver != mouseOver)
				{
					Controls.this.repaintButtons();
				}
			}
			
			// Entering the panel only clears any hover state; the next mouseMoved sets the new
			// one.
			public void mouseEntered(MouseEvent e)
			{
				mouseExited(e);
			}
			
			public void mouseExited(MouseEvent e)
			{
				int oldMouseOver = mouseOver;
				
				mouseOver = -1;
				
				if(oldMouseOver != mouseOver)
				{
					Controls.this.repaintButtons();
				}
			}

			public void mousePressed(MouseEvent e)
			{
				if(!controlsVisible)
					return;
				
				if(background == null)
					return;
				
				// A press outside the bar leaves mousePressed at its previous value, which is -1
				// after any release, so no button fires.
				Point p = e.getPoint();
				
				if(background.contains(p))
				{
					int x = p.x - ((window.getWindowWidth()/2) - ((buttonCount*70)/2)); 
					
					mousePressed = x/70;
				}
				
				if(mousePressed == 0)
					goPrevious(true);
				else if(mousePressed == 1)
					setMuted(!isMuted());
				else if(mousePressed == 2)
					stop();
				else if(mousePressed == 3)
					goNext(true);
				
				Controls.this.repaintButtons();
			}
			
			// Clears the pressed slot so the button returns to its hover or normal image.
			public void mouseReleased(MouseEvent e)
			{
				if(!controlsVisible)
					return;
				
				mousePressed = -1;
				
				Controls.this.repaintButtons();			
			}				
		};
		
		/**
		 * Losing focus while a show runs ends it. stop clears runningSlideShow first, so a later
		 * focus loss does not call stop again.
		 */
		FocusListener focusListener = new FocusListener()
		{
			public void focusGained(FocusEvent e){}
			public void focusLost(FocusEvent e){
				if(!runningSlideShow)
					return;
				
				stop();}
		};
		
		/**
		 * Rounded bar shape, used both for painting and for mouse hit testing.
		 */
		private Shape background;
		
		/**
		 * Repaints synchronously on the calling thread through paintNow, rather than scheduling a
		 * Swing repaint.
		 */
		protected void repaintButtons() 
		{
			paintNow();
		}

		private Color controlBackgroundColor = Color.white;
		private Color controlBackgroundOutlineColor = Color.black;
		private AlphaComposite controlComposite, controlComposite2;
		private Shape backgroundOutline;
		/**
		 * paintControls rebuilds the bar shape whenever buttonCount differs from lastButtonCount.
		 */
		int buttonCount = 4;
		int lastButtonCount = 4;
		
		/**
		 * Draws the bar, then the four buttons left to right, each choosing its pressed, hover or
		 * normal image.
		 */
		protected void paintControls(Graphics2D g)
		{
			if(background == null || lastButtonCount != buttonCount)
			{
				int x = window.getWindowWidth()/2;
				
				int w = buttonCount*70, h = 70;
				
				float strokeWidth = 10, inset = 5;
				
				// The bar is buttonCount*70 wide and 70 high, with its bottom 10 px (half the
				// stroke plus the inset) above the window's bottom. Example: 768 px high puts its
				// top at 768 - 70 - 10 = 688.
				background = new RoundRectangle2D.Float(x-(w/2), window.getWindowHeight() - h - (strokeWidth/2) - inset, w, h, 15, 15);
				
				controlComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f);			
				controlComposite2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .8f);			
				
				BasicStroke stroke = new BasicStroke(strokeWidth);
				
				Area area = new Area(stroke.createStrokedShape(background));
				
				area.subtract(new Area(background));
				
				backgroundOutline = new GeneralPath(area);
				
				lastButtonCount = buttonCount;
			}

			g.setRenderingHints(VisualComponent.qualityHints);
			
			g.setComposite(controlComposite);
			
			g.setColor(controlBackgroundColor);
			
			g.fill(background);
			
			g.setColor(controlBackgroundOutlineColor);
			
			g.fill(backgroundOutline);
			
			g.setComposite(controlComposite2);
			
			// x is the left edge of the first button, the same origin the mouse code subtracts;
			// each button then moves 70 px right.
			int x = window.getWindowWidth()/2 - ((buttonCount*70)/2);
			
			int buttonToDraw = 0;
			
			// A button held by the mouse or a key gets its pressed image; otherwise it gets the
			// hover image if the mouse is over it, and the normal image if not.
			if(buttonToDraw != mousePressed && buttonToDraw != keyPressed)
			{
				if(buttonToDraw == mouseOver)
					g.drawImage(buttons[0][1], x, window.getWindowHeight()-82, null);
				else
					g.drawImage(buttons[0][0], x, window.getWindowHeight()-82, null);
			}
			else
				g.drawImage(buttons[0][2], x, window.getWindowHeight()-82, null);

			x += 70;
			
			buttonToDraw = 1;
			
			// Normal and hover images come from artwork row 4 while muted and from row 1
			// otherwise; the pressed image comes from the other row.
			if(isMuted())
			{
				if(buttonToDraw != mousePressed && buttonToDraw != keyPressed)
				{
					if(buttonToDraw == mouseOver)
						g.drawImage(buttons[4][1], x, window.getWindowHeight()-82, null);
					else
						g.drawImage(buttons[4][0], x, window.getWindowHeight()-82, null);
				}
				else
					g.drawImage(buttons[1][2], x, window.getWindowHeight()-82, null);
			}
			else
			{
				if(buttonToDraw != mousePressed && buttonToDraw != keyPressed)
				{
					if(buttonToDraw == mouseOver)
						g.drawImage(buttons[1][1], x, window.getWindowHeight()-82, null);
					else
						g.drawImage(buttons[1][0], x, window.getWindowHeight()-82, null);
				}
				else
					g.drawImage(buttons[4][2], x, window.getWindowHeight()-82, null);
			}
			
			x += 70;
			
			buttonToDraw = 2;
			
			if(buttonToDraw != mousePressed && buttonToDraw != keyPressed)
			{
				if(buttonToDraw == mouseOver)
					g.drawImage(buttons[2][1], x, window.getWindowHeight()-82, null);
				else
					g.drawImage(buttons[2][0], x, window.getWindowHeight()-82, null);
			}
			else
				g.drawImage(buttons[2][2], x, window.getWindowHeight()-82, null);

			x += 70;
			
			buttonToDraw = 3;
			
			if(buttonToDraw != mousePressed && buttonToDraw != keyPressed)
			{
				if(buttonToDraw == mouseOver)
					g.drawImage(buttons[3][1], x, window.getWindowHeight()-82, null);
				else
					g.drawImage(buttons[3][0], x, window.getWindowHeight()-82, null);
			}
			else
				g.drawImage(buttons[3][2], x, window.getWindowHeight()-82, null);
		}
	}
	
	/**
	 * Off-screen frame that paintNow composes into before copying it to the buffer strategy. It is
	 * taken from ImageUtilities on first use and handed back in stop.
	 */
	BufferedImage bufferImage;
	
	/**
	 * The worker idles while the two are equal and performs a transition when they differ.
	 * setCanvas writes the requested index; transition writes the displayed one.
	 */
	int requestedCanvasIndex = -1, displayedCanvasIndex = -1; 
	
	/**
	 * Time base for automatic advance; transition sets it when the new slide is in place.
	 */
	long lastTransitionFinished = 0;
	
	/**
	 * Worker loop run on its own thread, started by MyWindow each time the window is shown. It
	 * runs until the window is no longer visible.
	 */
	Runnable slideShowWorker = new Runnable()
	{
		public void run()
		{
			// Waits half a second after the window appears before starting, sleeping in 10 ms
			// steps.
			long startTime = System.currentTimeMillis();
			
			while(System.currentTimeMillis() - startTime < 500)
			{
				try
				{
					Thread.sleep(10);
				}
				catch(Exception e)
				{
					Thread.yield();
				}
			}
			
			int focusCtr = 0;
			
			{
				// The outer loop re-enters the inner loop after a logged exception, so a failing
				// pass does not end the worker.
				while(window.getWindow().isVisible())
				{
					try
					{
						while(window.getWindow().isVisible())
						{
							startTime = System.currentTimeMillis();
							
							try
							{
								Thread.sleep(5);
							}
							catch(Exception e)
							{
								Thread.yield();
							}
							
							if(requestedCanvasIndex == displayedCanvasIndex)
							{
								// Requests focus on the first ten idle polls, about 50 ms, so keys
								// reach the panel after the window appears; after that focus is
								// left alone.
								if(focusCtr < 10)
								{
									SlideShow.this.requestFocus();
									SlideShow.this.grabFocus();
									focusCtr++;
								}
								
								// The request was met while the loading box was up, so one more
								// frame is painted without it.
								if(idlerVisible)
								{
									idlerVisible = false;
									paintNow(); //repaint without the idler
								}
								else if(!controlsVisible && !paused)
								{
									// Automatic advance. Example: slideDuration 5000 and a
									// transition that finished at time t; the first idle poll at
									// or after t + 5000 calls goNext(false), which only sets the
									// next request for a later poll.
									long now = System.currentTimeMillis();
									
									if(now - lastTransitionFinished >= slideDuration)
									{
										goNext(false);
									}
								}
								
								continue;
							}
							
							// First display. The loading box is shown while a pool image is filled
							// with the blank colour and made the current image. Only the requested
							// slide is prepared, and it is blended in from blank; then the blank
							// image goes back to the pool and the neighbours are prepared.
							if(currentImage == null)
							{
								idlerVisible = true;
								paintNow(); //paint the idler
																	
								BufferedImage backgroundImage = checkoutImage();
								
								Graphics g = backgroundImage.createGraphics();
								
								g.setColor(blankScreenColor);
								g.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
								
								g.dispose();
									
								currentImage = backgroundImage; 
								
								uncacheCanvases(requestedCanvasIndex, false);
								
								idlerVisible = false;
								
								// With includeNeighbors false, uncacheCanvases places the
								// requested slide in currentCanvas, which is why that canvas is
								// the target here.
								transition(backgroundImage, currentCanvas.bi, BricTransitionRenderer.BLEND, requestedCanvasIndex);
								
								checkinImage(backgroundImage);
								
								uncacheCanvases(requestedCanvasIndex, true);
								
								continue;
							}
							
							// Remembers the outgoing image so it can go back to the pool once the
							// transition has replaced it.
							BufferedImage lastImage = currentImage;
							
							// Looks for the requested slide among the canvases held before
							// re-centring, so a move to a neighbour starts its transition before
							// new neighbours are rendered.
							UncachedCanvas[] canvases = new UncachedCanvas[]{previousCanvas, currentCanvas, nextCanvas};
							
							boolean transitioned = false;
							for(int i = 0; i < canvases.length; i++)
							{
								if(canvases[i] == null || canvases[i].index != requestedCanvasIndex)
									continue;
								
								// Only one transition per pass even when several canvases hold the
								// same index. With 2 slides the next and previous canvas share an
								// index; with 1 slide all three do.
								if(transitioned)
									break;
								
								idlerVisible = false;
								
								transition(currentImage, canvases[i].bi, slideShowSettings.getTransitionName(), requestedCanvasIndex);
								
								transitioned = true;
							}
							
							// Re-centres the three canvases on the requested index: canvases out
							// of range are cached and new neighbours are prepared.
							uncacheCanvases(requestedCanvasIndex, true);
							
							// The requested slide was not held before (a jump beyond the
							// neighbours); it exists now after uncacheCanvases, so the transition
							// to it happens here.
							if(!transitioned)
							{
								canvases = new UncachedCanvas[]{previousCanvas, currentCanvas, nextCanvas};
								
								for(int i = 0; i < canvases.length; i++)
								{
									if(canvases[i] == null || canvases[i].index != requestedCanvasIndex)
										continue;
																
									idlerVisible = false;
									
									transition(currentImage, canvases[i].bi, slideShowSettings.getTransitionName(), requestedCanvasIndex);
									
									transitioned = true;
								}
							}
							
							// The outgoing image is pooled only if no held canvas still refers to
							// it; otherwise the pool could hand out an image a canvas still
							// displays from.
							if((previousCanvas != null && lastImage == previousCanvas.bi) ||
								currentCanvas != null && lastImage == currentCanvas.bi ||
								nextCanvas != null && lastImage == nextCanvas.bi)
								continue;
							
							checkinImage(lastImage);
						}
					}
					catch(IllegalStateException e)
					{
						// IllegalStateException traces are logged once each; other exceptions are
						// logged every time.
						ErrorManager.printOnce(e);
						continue;
					}
					catch(Exception e)
					{
						ErrorManager.println(e);
						continue;
					}
				}
			}
		}};

	/**
	 * Pool of window-sized images shared by canvases, transition frames and the blank start image.
	 * checkoutImage creates a new one whenever the pool is empty.
	 */
	private Stack<BufferedImage> images = new Stack<BufferedImage>();
	/**
	 * Count of images created, printed only in debug output.
	 */
	private static int newImageCtr = 1;

	/**
	 * Static disk caches shared by every slide show: cachedFiles maps a canvas key to the image
	 * file written by MiscAWT.cache, and cachedAudioFiles maps the key plus " audio" to the
	 * slide's sound file.
	 */
	private static Hashtable cachedAudioFiles = new Hashtable();
	private static Hashtable cachedFiles = new Hashtable();
	
	/**
	 * One slide at one position in the show. bi is non-null only while the slide is prepared;
	 * cache writes it out and returns it to the pool, and prepImage renders it or reads it back.
	 */
	class UncachedCanvas
	{
		BufferedImage bi;
		AudioEntry audioEntry;
		Slide slide;
		int index;
		
		public UncachedCanvas(int canvasIndex)
		{
			index = canvasIndex;
			
			this.slide = slides[canvasIndex];
		}
		
		/**
		 * The key joins the window size and the slide hash, so the same slide on a differently
		 * sized window is rendered again. Example: hash 42 on a 1024x768 window gives "1024x768 42
		 * ".
		 */
		public Object getKey()
		{
			String s = "";
			
			s += window.getWindowWidth() + "x" + window.getWindowHeight() + " ";
			
			s += slide.getSlideHashCode() + " ";
			
			return s;
		}
		
		/**
		 * Reloads the slide's own data only when no image is held and none is on disk, since only
		 * rendering needs it. An exception propagates to uncacheCanvases, which drops the slide.
		 */
		public void uncache() throws RuntimeException
		{
			if(bi == null)
			{
				Object key = getKey();
				
				if(!cachedFiles.containsKey(key))
					slide.uncache(); 
			}
		}
		
		/**
		 * Does nothing if already prepared. Otherwise it takes a pool image and either renders the
		 * slide into it (using the slide's own audio) or reads the cached file (using an audio
		 * entry built from the cached sound file).
		 */
		public void prepImage()
		{
			if(bi != null)
				return;
			
			Object key = getKey();
			
			bi = checkoutImage();
			
			File file = (File)cachedFiles.get(key); 
			
			if(file == null)
			{
				if(debug)
					System.out.println("Rendered " + key);
				paintCanvas(slide, bi);
				audioEntry = slide.getAudioEntry();
			}
			else
			{
				if(debug)
					System.out.println("Uncached " + key);
				
				// If the cached image cannot be read, the slide is reloaded and painted instead;
				// the audio still comes from the audio cache below.
				try
				{
					bi = MiscAWT.uncache(bi, file, null);
				}
				catch(Exception e)
				{
					ErrorManager.printOnce(e);
					slide.uncache();
					paintCanvas(slide, bi);
				}
				
				Object audioKey = key + " audio";
				// Starts empty so that a slide with no cached sound has none. A new entry starts
				// at volume 0 while muted, matching setMuted.
				audioEntry = null;
				
				File audioFile = (File)cachedAudioFiles.get(audioKey);
				try
				{
					if(audioFile != null)
					{
						audioEntry = new AudioEntry(0, audioFile, audioFile.getName());
						if(muted)
							audioEntry.setVolume(0);
					}
				}
				catch(Exception e)
				{
					ErrorManager.println(e);
				}
			}
		}
		
		/**
		 * Always tells the slide to cache its data. If an image is held, it is written to disk
		 * once per key, the sound file is recorded, and the image goes back to the pool; bi is
		 * cleared so the next prepImage reads the file.
		 */
		public void cache()
		{
			slide.cache();
			
			Object key = getKey();
			
			// Without a held image nothing is written or recorded; only the slide's cache call
			// above takes effect.
			if(bi != null) 
			{				
				if(!cachedFiles.containsKey(key))
				{
					try
					{
						File file = MiscAWT.cache(slide.getSlideHashCode(), bi); 						
						
						if(debug)
							System.out.println("cached \"" + key + "\"");
						
						cachedFiles.put(key, file);
					}
					catch(Exception e)
					{
						ErrorManager.printOnce(e);
					}
				}
																
				Object audioKey = key + " audio";
				
				if(!cachedAudioFiles.containsKey(audioKey))
				{
					AudioEntry entry = slide.getAudioEntry();
					if(entry != null)
					{
						File file = entry.getFile();
						cachedAudioFiles.put(audioKey, file);
					}
				}
				
				checkinImage(bi);
				bi = null;
			}
		}
	}

	/**
	 * Hands out a window-sized image, popping a pooled one when possible and running fixTigerImage
	 * on it. When the debugger's shutdown mask is set, the pool is bypassed and a new image is
	 * always created.
	 */
	private BufferedImage checkoutImage()
	{
		if(images.size() > 0 && !Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK))
		{
			BufferedImage bi = images.pop();
			if(debug)
			System.out.println("checkout " + bi);
			ImageFactory.fixTigerImage(bi);
			return bi;
		}
		else
		{
			if(debug)
			System.out.println("Creating new image "+ (newImageCtr++) + ": " + images.size());
		}

		// On Linux and Windows 2000 new images come from ImageUtilities; elsewhere they are
		// created compatible with the window's graphics configuration.
		if(OSTricks.usingLinux || OSTricks.getOS() == OSTricks.WIN_2000)
			return ImageUtilities.checkoutImage(window.getWindowWidth(), window.getWindowHeight());
		
		return window.getGC().createCompatibleImage(window.getWindowWidth(), window.getWindowHeight());
	}
	
	/**
	 * Pushes the image back for reuse. With the shutdown mask set, images are dropped instead,
	 * which matches checkoutImage creating fresh ones in that mode.
	 */
	private void checkinImage(BufferedImage bi)
	{
		if(Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK))
		{
			return;
		}
		
		if(debug)
		System.out.println("checkin "+bi);
		ImageFactory.fixTigerImage(bi);
				
		images.add(bi);
	}
	
	/**
	 * The three held canvases. uncacheCanvases reassigns them, and the worker and transition read
	 * them.
	 */
	UncachedCanvas currentCanvas, previousCanvas, nextCanvas;

	/**
	 * Re-centres the held canvases on a slide and prepares them. Canvases already holding a wanted
	 * index are kept as they are; any others are cached; missing positions get new canvases.
	 */
	private void uncacheCanvases(int index, boolean includeNeighbors)
	{
		if(slides.length == 0)
		{
			System.out.println("called uncacheCanvases with no slides");
			return;
		}
		
		// Adding slides.length before the modulo keeps the result non-negative. Example: 5 slides
		// and index 0 give current 0, next 1 and previous (0 + 5 - 1) % 5 = 4.
		int currentIndex = (index+slides.length)%slides.length;
		int nextIndex = (index+slides.length + 1)%slides.length;
		int previousIndex = (index+slides.length-1)%slides.length;
		
		// The value -1 matches no slide, so the old neighbours fall into the cache branch and only
		// the current canvas is kept or created.
		if(!includeNeighbors)
		{
			nextIndex = -1;
			previousIndex = -1;
		}
		
		UncachedCanvas[] newSet = new SlideShow.UncachedCanvas[3];
		final int CURR = 0, NEXT = 1, PREV = 2; 
		UncachedCanvas[] oldSet = new SlideShow.UncachedCanvas[]{currentCanvas, nextCanvas, previousCanvas};
		
		for(int i = 0; i < oldSet.length; i++)
		{
			if(oldSet[i] == null)
				continue;
			
			int oldIndex = oldSet[i].index;
			
			if(oldIndex == currentIndex)
			{
				newSet[CURR] = oldSet[i];
			}
			else if(oldIndex == nextIndex)
			{
				newSet[NEXT] = oldSet[i];
			}
			else if(oldIndex == previousIndex)
			{
				newSet[PREV] = oldSet[i];
			}
			else
			{
				oldSet[i].cache();
			}
		}
		
		if(newSet[CURR] == null && currentIndex != -1)
			newSet[CURR] = new UncachedCanvas(currentIndex); 
		if(newSet[NEXT] == null && nextIndex != -1)
			newSet[NEXT] = new UncachedCanvas(nextIndex);
		
		if(newSet[PREV] == null && previousIndex != -1)
			newSet[PREV] = new UncachedCanvas(previousIndex);
		
		// Each new canvas loads its slide data and then prepares its image; the fields are
		// assigned only after all of them succeed.
		for(int i = 0; i < newSet.length; i++)
		{
			try
			{
				if(newSet[i] == null)
					continue;
				
				newSet[i].uncache();
			}
			catch(Exception e) //catch and remove slides that cause exceptions
			{
				// A slide whose data fails to load is removed, all three new canvases are cached
				// and dropped, and the whole step is retried. The modulo keeps the same index in
				// range for the shorter array.
				removeSlide(newSet[i].index);
				
				for(int k = 0; k < newSet.length; k++)
				{
					try
					{
						newSet[k].cache();
					}
					catch(Exception e2)
					{
						ErrorManager.println(e2);
					}
					
					newSet[k] = null;
				}
				
				// With no slides left the show stops and reports corrupt images to the user
				// instead of retrying.
				if(slides.length == 0)
				{
					stop();
					MessageDialog.showErrorDialog(host, Strings.getDefaultStrings().getString("VisualCanvasSlideShow.CorruptImages"));
					return;
				}
				
				uncacheCanvases(index, includeNeighbors);
				return;
			}
			
			if(newSet[i] == null)
				continue;
			
			newSet[i].prepImage();
		}
		
		currentCanvas = newSet[CURR];
		nextCanvas = newSet[NEXT];
		previousCanvas = newSet[PREV];
	}
	
	/**
	 * Builds a new array one shorter, skipping the given position; the order of the remaining
	 * slides is kept.
	 */
	private void removeSlide(int index)
	{
		Slide[] newArray = new Slide[slides.length - 1];
		
		int j = 0;
		for(int i = 0; i < slides.length; i++)
		{
			if(i == index)
				continue;
			
			newArray[j++] = slides[i];
		}
		
		this.slides = newArray;
	}
		
	/**
	 * Maps each option combo box to the transition whose options it holds, so repeated calls with
	 * the same transition leave the box and its selection alone.
	 */
	private static Map lastTransitions = new HashMap();

	/** Goes through the options of the transition and updates the transition option box.
	 * 
	 * @param selected the selected transition; nothing happens if this is null.
	 * @param transitionOptionBox Note: Previously set options in this box will be lost.
	 */
	public static void updateTransitionOptions(Transition selected, LocalizedComboBox transitionOptionBox)
	{
		if(selected == null)
			return;
		
		Object lastTransition = lastTransitions.get(transitionOptionBox); 
		
		if(selected == lastTransition)
			return;
		
		lastTransitions.put(transitionOptionBox, selected);
		
		TransitionOption[] options = selected.getOptions();
		
		// The previous selection is reselected if the new transition offers an equal option; with
		// no previous selection, the transition's first option is the one matched.
		TransitionOption lastOption = (TransitionOption)transitionOptionBox.getSelectedItem();
		
		if(lastOption == null)
		{
			if(options.length > 0)
				lastOption = options[0];
		}
		
		transitionOptionBox.removeAllItems();
		
		if(options.length > 0)
		{
			transitionOptionBox.setEnabled(true);
			
			for(int i = 0; i < options.length; i++)
			{
				transitionOptionBox.addItem(options[i]);
				
				if(options[i].equals(lastOption))
					transitionOptionBox.setSelectedIndex(i);
			}
		}
		else
		{
			// A transition without options shows the single NoOption entry in a disabled box.
			transitionOptionBox.setEnabled(false);
			transitionOptionBox.addItem(DefaultTransitions.NoOption);
		}
	}
	
	/**
	 * Sound of the slide on screen, stopped when the next transition ends and in stop.
	 */
	AudioEntry slide_audio = null;

	/**
	 * Blocks the calling worker for the transition's duration, rendering frames into a pool image
	 * that serves as currentImage and pushing each frame with paintNow. It ends with bi2 on screen
	 * and updates the displayed index, the timer, the slide sound and slideDuration.
	 */
	private void transition(BufferedImage bi1, BufferedImage bi2, Transition transitionName, int originalRequestedIndex)
	{
		try
		{
			TransitionOption transitionOption = slideShowSettings.getTransitionOption();
			
			// "Random" or null draws transitions from TransitionManager until the pick is neither.
			if(transitionName == null || transitionName.getName().equals("Random"))
			{
				Transition[] transitions;
				
				while(transitionName == null || transitionName.getName().equals("Random"))
				{
					transitions = TransitionManager.getTransitions(true, false, new int[]{0,1});
					
					transitionName = transitions[(int)(Math.random() * transitions.length)];
				}
			}
			
			// The configured option belongs to the configured transition, so any other transition,
			// such as a random pick, gets a random option of its own, or none if it has no
			// options.
			if(!transitionName.equals(slideShowSettings.getTransitionName()))
			{
				TransitionOption[] transitionOptions = transitionName.getOptions();
				
				if(transitionOptions == null || transitionOptions.length == 0)
					transitionOption = null;
				else
					transitionOption = transitionOptions[(int)(Math.random() * transitionOptions.length)];
			}
			
			BufferedImage dest = null;
			
			Dimension size = new Dimension(bi1.getWidth(), bi1.getHeight());
			
			if(transitionName != null)
			{
				TransitionManager.prepareTransition(transitionName, transitionOption, size);
				
				long startTime = System.currentTimeMillis();
				
				dest = checkoutImage();
				
				float progress = 0;
				
				boolean firstFrame = true;
				
				// "None" renders a single frame at full progress; that frame is never pushed on
				// its own, because bi2 replaces it below.
				if(transitionName.getName().equalsIgnoreCase("None"))
				{
					progress = 1.0f;
					
					Graphics2D g = dest.createGraphics();
					
					TransitionManager.paintTransition(g, bi1, bi2, transitionName, transitionOption, progress, firstFrame);
					firstFrame = false;
					
					g.dispose();
					
					currentImage = dest;
				}
				else
				{
					// Progress is elapsed time over the duration, clamped to 0..1. Example: 250 ms
					// into a 1000 ms transition gives 0.25. Frames repeat as fast as painting
					// allows, and a frame at exactly 1 is not guaranteed, hence bi2 is shown
					// afterwards.
					while(System.currentTimeMillis() - startTime < slideShowSettings.getTransitionDurationInMillis())
					{
						progress = System.currentTimeMillis() - startTime;
						progress /= slideShowSettings.getTransitionDurationInMillis();
						
						if(progress < 0)
							progress = 0;
						if(progress > 1)
							progress = 1;
							
						// Locks the frame buffer against paintComponent, which locks currentImage,
						// the same object after the first frame.
						synchronized(dest)
						{
							Graphics2D g = dest.createGraphics();
							
							TransitionManager.paintTransition(g, bi1, bi2, transitionName, transitionOption, progress, firstFrame);
							firstFrame = false;
							
							g.dispose();
						}
						
						currentImage = dest;

						paintNow();
					}
				}
			}
			
			// The slide image itself replaces the frame buffer on screen, so the buffer can go
			// back to the pool.
			currentImage = bi2;
			
			paintNow();
						
			if(dest != null)
				checkinImage(dest);
			
			// Matching indexes put the worker back into idle polling, and the finish time starts
			// the automatic advance timer.
			displayedCanvasIndex = originalRequestedIndex;
			lastTransitionFinished = System.currentTimeMillis();
			
			TransitionManager.finishedTransition(transitionName, transitionOption, size);
		}
		finally
		{
			// Runs even when rendering throws. It stops the previous slide's sound, then plays the
			// new slide's sound if the show is running and sets slideDuration to match.
			if(slide_audio != null)
				slide_audio.stopPlaying();
			
			// Finds the canvas whose index was just displayed, falling back to currentCanvas when
			// neither neighbour matches.
			UncachedCanvas displayedCanvas = currentCanvas;
			
			if(nextCanvas != null && nextCanvas.index == displayedCanvasIndex)
			{
				displayedCanvas = nextCanvas;
			}
			else if(previousCanvas != null && previousCanvas.index == displayedCanvasIndex)
			{
				displayedCanvas = previousCanvas;
			}
			
			Object obj = displayedCanvas.audioEntry;  
			
			if(obj != null && runningSlideShow)
			{
				slide_audio = (AudioEntry)obj;
				
				slide_audio.play(false, System.currentTimeMillis());
				
				System.out.println("Waiting: " + slideShowSettings.isWaitingForSound());
				System.out.println("Original: " + slideShowSettings.getDefaultSlideDurationInMillis());
				System.out.println("Audio: " + slide_audio.getDuration());
				
				// When waiting for sound, a clip longer than the default stretches the slide.
				// Example: default 5000 ms and a 7.5 s clip give 7500 ms; a 3 s clip keeps 5000
				// ms.
				if(slideShowSettings.isWaitingForSound() && (slide_audio.getDuration() * 1000) > slideShowSettings.getDefaultSlideDurationInMillis())
					setSlideDurationInMillis((long)(slide_audio.getDuration() * 1000));
				else
					setSlideDurationInMillis(slideShowSettings.getDefaultSlideDurationInMillis());
			}
			else
			{
				setSlideDurationInMillis(slideShowSettings.getDefaultSlideDurationInMillis());
			}
		}
	}
	
	/**
	 * Scales the slide uniformly to fit inside the image, centres it, and fills the uncovered
	 * bands with slideBackgroundColor.
	 */
	protected void paintCanvas(Slide slide, BufferedImage bi)
	{
		float wRatio = (float)bi.getWidth()/slide.getWidth();
		float hRatio = (float)bi.getHeight()/slide.getHeight();
		float ratio = wRatio; 
		// The smaller ratio makes the slide fit both ways. Example: an 800x400 slide in 1024x768
		// gives ratios 1.28 and 1.92, so 1.28 is used and the slide is drawn 1024x512 at y = 128.
		if(hRatio < ratio)
			ratio = hRatio;
		
		float w = (slide.getWidth() * ratio), h = (slide.getHeight() * ratio);
		
		// Maps slide coordinates onto the centred target rectangle, so slide.paint draws in its
		// own coordinates.
		AffineTransform stretch = AffineTransformUtils.createTransform(new Rectangle2D.Double(0, 0, slide.getWidth(), slide.getHeight()),
				   new Rectangle2D.Double(bi.getWidth()/2 - w/2f, bi.getHeight()/2 - h/2f, w, h));

		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		g.setColor(slideBackgroundColor);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

		g.setTransform(stretch);
		
		slide.paint(g, true);
		
		g.dispose();
	}
	
	/**
	 * Moves to the following slide. On the last slide it stops unless looping; when looping it
	 * reshuffles (random order only) and wraps. Example: 5 slides and slideCtr 4 give (4 + 1) % 5
	 * = 0.
	 */
	public void goNext(boolean userRequested)
	{
		if(slideCtr == slides.length-1)
		{
			if(!slideShowSettings.isLooping())
			{
				stop();
				return;
			}
			
			shuffle();
		}
		
		slideCtr = (slideCtr+1)%slides.length;

		setCanvas(slideCtr, userRequested);
	}
	
	/**
	 * Mirror of goNext: from slide 0 it stops unless looping, otherwise it wraps to (0 - 1 + 5) %
	 * 5 = 4 for 5 slides.
	 */
	public void goPrevious(boolean userRequested)
	{
		if(slideCtr == 0)
		{
			if(!slideShowSettings.isLooping())
			{
				stop();
				return;
			}

			shuffle();
		}
		
		slideCtr = (slideCtr-1+slides.length)%slides.length;

		setCanvas(slideCtr, userRequested);
	}
	
	/**
	 * Builds a random order by repeatedly removing a random element from a Vector of the slides.
	 * It does nothing unless random order is set.
	 */
	protected void shuffle()
	{
		if(!slideShowSettings.isOrderRandom())
			return;
		
		Slide[] copy = new Slide[slides.length];
		
		Vector v = new Vector();
		
		for(int i = 0; i < slides.length; i++)
		{
			v.add(slides[i]);
		}
		
		int ctr = 0;
		while(v.size() > 0)
		{
			copy[ctr++] = (Slide)v.remove((int)(Math.random() * v.size()));
		}
		
		slides = copy;
	}

	/**
	 * Records the requested index for the worker to act on. Only user requests go on to decide
	 * whether the loading box should appear at once.
	 */
	public void setCanvas(int index, boolean userRequested)
	{
		if(debug)
			System.out.println("requestedCanvasIndex = " + index);
		
		requestedCanvasIndex = index;
		
		// Automatic advances skip the check, so the loading box shows up only if the worker later
		// finds the current image missing.
		if(!userRequested)
			return;
		
		boolean available = false, almostAvailable = false;
		
		UncachedCanvas[] canvases = new UncachedCanvas[]{previousCanvas, currentCanvas, nextCanvas};
		
		for(int i = 0; i < canvases.length; i++)
		{
			if(canvases[i] == null)
				continue;
			
			if(canvases[i].index == requestedCanvasIndex)
				available = true;
			
			// Integer indexes differing by at most 1, or the wrap between 0 and the last slide,
			// count as adjacent. Example: 10 slides with 4, 5 and 6 held; a request for 7 is
			// adjacent, while 9 shows the loading box.
			if(Math.abs(canvases[i].index - requestedCanvasIndex) <= 1.5 || (canvases[i].index == 0 && requestedCanvasIndex == slides.length-1) ||
					(requestedCanvasIndex == 0 && canvases[i].index == slides.length-1))
				almostAvailable = true;
		}
		
		if(!available && !almostAvailable)
		{
			idlerVisible = true;
		}
	}
	
	/**
	 * Shows the settings dialog with no title and with open documents allowed.
	 */
	public static void showDialog(JFrame host, VisualCanvas[] openDocs)
	{
		showDialog(host, null, openDocs, true);
	}

	public static void showDialog(JFrame host, String title, VisualCanvas[] openDocs, boolean allowOpenDocs)
	{
		VCSSDialog vcssDialog = new VCSSDialog(host, title, openDocs, allowOpenDocs);
		
		vcssDialog.pack();
		
		WindowManager.centerWindow(vcssDialog);
		
		vcssDialog.show();
	}
	
	/**
	 * Starts a show straight from the dialog's settings without showing the dialog.
	 */
	public static void startSlideShow(JFrame host, VisualCanvas[] openDocs)
	{
		VCSSDialog vcssDialog = new VCSSDialog(host, null, openDocs, true);
		
		vcssDialog.startSlideShow();
	}
	
	/**
	 * Pushes one complete frame to the screen. It is synchronized so the worker and the event
	 * thread cannot interleave frames, and stop's release of bufferImage takes the same lock.
	 */
	protected synchronized void paintNow()
	{
		if(!window.getWindow().isVisible())
			return;
		
		// Waits in 5 ms steps until the window has a buffer strategy, which a newly shown window
		// may not have yet.
		while(window.getBufferStrategy() == null)
		{
			try
			{
				Thread.sleep(5);
			}
			catch(Exception e)
			{
				Thread.yield();
			}
		}
		
		if(bufferImage == null)
			bufferImage = ImageUtilities.checkoutImage(window.getWindow().getWidth(), window.getWindow().getHeight());
		
		// The frame is skipped when the buffer contents were lost; exceptions while copying to the
		// back buffer are ignored.
		if(!window.getBufferStrategy().contentsLost())
		{
			Graphics2D g2 = bufferImage.createGraphics();
			g2.clearRect(0, 0, window.getWindow().getWidth(), window.getWindow().getHeight());
			paintComponent(g2);
			g2.dispose();
			
			try
			{
				Graphics2D g = (Graphics2D)window.getBufferStrategy().getDrawGraphics();
				g.drawImage(bufferImage, 0, 0, null);
				window.getBufferStrategy().show();
				g.dispose();
			}
			catch(Exception e)
			{}
		}
	}
	
	protected void setControlsVisible(boolean b)
	{
		controlsVisible = b;
	}
	
	long lastStartedSlideShow = 0;
	
	/**
	 * Shows the window and begins playback. With looping enabled, a how-to-exit message comes
	 * first, followed by a 400 ms pause.
	 */
	public void start()
	throws Exception
	{
		if(slideShowSettings.isLooping())
		{
			MessageDialog.showDialog(host, "", MessageDialog.INFORMATION_ICON, Strings.getDefaultStrings().getString("VisualCanvasSlideShow.PressEscapeToEndSlideShow"), null, 
					new String[]{Strings.getDefaultStrings().getString("VisualCanvasSlideShow.OK")}, null, null, "slideshow.howToExit", true);
			
			try
			{
				Thread.sleep(400);
			}
			catch(Exception e)
			{}
		}
		
		// On Windows the host frame stops repainting while the show covers it; stop turns
		// repainting back on.
		if(OSTricks.usingWindows)
			host.setIgnoreRepaint(true);
		
		System.out.println(window);
		
		runningSlideShow = true;
		
		this.setMaximumSize(new Dimension(window.getWindowWidth(), window.getWindowHeight()));
		
		lastStartedSlideShow = System.currentTimeMillis();
		
		// Showing the window fires componentShown in MyWindow, which starts the worker thread.
		window.activate(slideShowSettings.getDisplayMode());

		resume();
		
		setCanvas(0, false);
		
		requestFocus();
		
		paintNow();
		
		if(audio != null)
		{
			//play the track for one week; the slide show is unlikely to be up that long
			long weekMillis = 1000*60*60*24*7;
			// 1000*60*60*24*7 is 604,800,000 ms, still within int range, and 604,800 s for
			// setDuration.
			double week = weekMillis/1000.0;
			audio.setDuration(week);
			AudioUtilities.play(audio, false, System.currentTimeMillis(), weekMillis);
		}
	}
	
	/**
	 * Tears the show down: it clears the running flag, stops both sounds, deactivates and disposes
	 * the window, releases bufferImage under paintNow's lock, and restores the host. Once the
	 * window is not visible, the worker's loops end.
	 */
	public void stop()
	{
		{
			runningSlideShow = false;
			
			pause();
			
			if(audio != null)
				AudioUtilities.stop(audio);
			
			if(slide_audio != null)
				slide_audio.stopPlaying();
			
			window.deactivate();
			
			synchronized(this)
			{
				if(bufferImage != null)
				{
					ImageUtilities.checkinImage(bufferImage);
					bufferImage = null;
				}
			}
			
			// Disposing the window means isVisible turns false, so paintNow does nothing from here
			// on.
			window.getWindow().dispose();
			
			if(OSTricks.usingWindows)
				host.setIgnoreRepaint(false);
			
			host.repaint();
		}	
		// Every slide caches its data, and each held canvas is written to disk and returns its
		// image to the pool.
		for(int i = 0; i < slides.length; i++)
		{
			slides[i].cache();
		}
		
		if(nextCanvas != null)
			nextCanvas.cache();
		if(currentCanvas != null)
			currentCanvas.cache();
		if(previousCanvas != null)
			previousCanvas.cache();
		
		ActionManager.cleanMemory();
	}
	
	/**
	 * Modes of the default screen device, for choosing the show's display mode.
	 */
	public static DisplayMode[] getDisplayModes()
	{
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment(). getDefaultScreenDevice();
		return gd.getDisplayModes();
	}
	
	public static DisplayMode getDefaultDisplayMode()
	{
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment(). getDefaultScreenDevice();
		return gd.getDisplayMode();
	}
	
	/**
	 * The pause flag only gates the worker's automatic advance.
	 */
	public boolean isPaused()
	{
		return paused;
	}
	
	public void pause()
	{
		paused = true;
	}
	
	public void resume()
	{
		paused = false;
	}
	
	/**
	 * Full-screen window that records the time and starts a new worker thread every time it is
	 * shown.
	 */
	class MyWindow extends FullScreenWindow
	{	
		public MyWindow(JFrame host)
		{
			super(host);
			getWindow().setFocusableWindowState(true);
			getWindow().addComponentListener(new ComponentAdapter()
				{
					public void componentShown(ComponentEvent arg0) 
					{
						lastTimeCanvasChanged = System.currentTimeMillis();
						
						{
							// A new thread is started on every show event; each one runs until the
							// window is no longer visible.
							Thread painter = new Thread(slideShowWorker, "Slide Show Worker");
							painter.start();
						}
					}});
		}
		
		/**
		 * Taken from the static idCtr so that toString tells windows apart.
		 */
		int id = idCtr++;
		
		public String toString()
		{
			return "MyWindow[id = " + id + " super = " + super.toString() + "]";
		}
	}	

	/**
	 * True between start and stop. It lets focus loss stop the show and gates playing each slide's
	 * sound.
	 */
	boolean runningSlideShow = false;
	
	public void setHost(JFrame host)
	{
		this.host = host;
	}
	
	JFrame host = null;
	
	/**
	 * Previews the transition and option selected in two combo boxes, animating between two
	 * 100x100 sample images and scaling each frame to the panel.
	 */
	public static class TransitionPreviewPanel extends JPanel
	{
		BufferedImage bi1, bi3, bi2;
		
		Transition lastName = null;
		
		TransitionOption lastOption = null;
		
		LocalizedComboBox transitionNameBox; 
		LocalizedComboBox transitionOptionBox;
		
		public TransitionPreviewPanel(LocalizedComboBox transitionNameBox, LocalizedComboBox transitionOptionBox)
		{
			this.transitionNameBox = transitionNameBox;
			this.transitionOptionBox = transitionOptionBox;
		}
		
		/**
		 * Progress of the previous frame, or -1 before the first frame; used to detect when a pass
		 * reaches an end.
		 */
		float lastP = -1;
		
		/**
		 * Makes sure the sample images exist whenever the panel's size is asked for.
		 */
		public Dimension getSize()
		{
			initialize();
			
			return super.getSize();
		}
		
		/**
		 * Stack traces already printed: a repeated failure prints the stored trace text, while a
		 * new one prints the exception's trace and is remembered.
		 */
		Vector printedErrors = new Vector();
		
		public void paintComponent(Graphics g)
		{
			if(bi1 == null)
				initialize();
			
			try
			{
				BufferedImage current = getCurrentImage();
				
				((Graphics2D)g).setRenderingHints(VisualComponent.qualityHints);
				
				g.drawImage(current, 0, 0, getWidth(), getHeight(), null);
			}
			catch(RuntimeException e)
			{
				String s = ErrorManager.getStackTrace();
				
				if(printedErrors.contains(s))
					System.err.println(s);
				else
				{
					printedErrors.add(s);
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * A 5000 ms cycle: 0 to 1300 ms plays A into B, B holds until 2500, then 2500 to 3800
		 * plays B into A, and A holds to the end. Example: 650 ms gives p = 0.5; 3150 ms gives
		 * (3150 - 2500) / 1300 = 0.5 reversed.
		 */
		public static int DEFAULT_CYCLES = 2;
		
		public long CYCLE_LENGTH = 5000;
		public long CYCLE_IN_SEGMENT = 1300;
		public long HALF_CYCLE = CYCLE_LENGTH/2;
		public long CYCLE_OUT_SEGMENT = HALF_CYCLE + CYCLE_IN_SEGMENT;
		
		boolean isAnimating = true;
		
		int cyclesRemaining = DEFAULT_CYCLES;
		
		long currentCycleStart;
		
		Transition currentCycleTransition, nextCycleTransition; 
		TransitionOption currentCycleOption, nextCycleOption;
		
		private void startCycle()
		{
			currentCycleStart = System.currentTimeMillis();
			
			currentCycleTransition = nextCycleTransition;
			currentCycleOption = nextCycleOption;
			
			isAnimating = true;
			
			TransitionManager.prepareTransition(currentCycleTransition, currentCycleOption, new Dimension(this.getWidth(), this.getHeight()));
			
			cyclesRemaining--;
		}
		
		private void endCycle()
		{
			currentCycleStart = -1;
			
			TransitionManager.finishedTransition(currentCycleTransition, currentCycleOption, new Dimension(this.getWidth(), this.getHeight()));
		}
		
		/**
		 * Renders the next preview frame into bi3 and returns it. The current selection is read on
		 * every call, so changing a combo box takes effect on the next frame.
		 */
		public BufferedImage getCurrentImage()
		{
			if(currentCycleStart == -1)
			{
				if(cyclesRemaining > 0)
					startCycle();
				else
					isAnimating = false;
			}
			
			// New frames are rendered only while the preview's window is active; otherwise the
			// last frame is returned unchanged.
			if(((Window)getTopLevelAncestor()).isActive())
			{
				BufferedImage img1 = bi1;
				BufferedImage img2 = bi2;
				
				Graphics2D g2 = bi3.createGraphics();
				
				// Position within the cycle from the wall clock; the branches below turn it into
				// progress and swap the images for the return pass.
				float p = System.currentTimeMillis() % CYCLE_LENGTH;
				
				if(p < CYCLE_IN_SEGMENT)
					p/=CYCLE_IN_SEGMENT;
				else if(p < HALF_CYCLE)
					p = 1;
				else if(p < CYCLE_OUT_SEGMENT)
				{
					p = (p - HALF_CYCLE)/CYCLE_IN_SEGMENT;
					img1 = bi2;
					img2 = bi1;
				}
				else
					p = 0;
				
								
				Transition transition = (Transition)transitionNameBox.getSelectedItem();
				
				TransitionOption option = (TransitionOption)transitionOptionBox.getSelectedItem();
								
				Dimension d = new Dimension(img1.getWidth(), img1.getHeight());
				
				// The first frame prepares the selected transition; a change of transition or
				// option finishes the old one and prepares the new one.
				if(lastP == -1)
				{
					TransitionManager.prepareTransition(transition, option, d);
				}
				else if(lastName == null || 
						!(lastName.equals(transition)) || 
						(lastOption == null && option != null) || 
						(lastOption != null && !(lastOption.equals(option))))
				{
					if(lastName != null)
						TransitionManager.finishedTransition(lastName, lastOption, d);
					
					TransitionManager.prepareTransition(transition, option, d);
				}
				
				lastName = transition;
				lastOption = option;
				
				// Speed-oriented rendering hints are used for the preview frame.
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				
				TransitionManager.paintTransition(g2, img1, img2, transition, option, p, true);
				
				// When progress reaches 0 or 1 after being mid-way, the transition is finished and
				// prepared again, so each pass starts from fresh state.
				if((p == 0 || p == 1) && lastP > 0 && lastP < 1)
				{
					TransitionManager.finishedTransition(transition, option, d);
					TransitionManager.prepareTransition(transition, option, d);
				}
				
				lastP = p;
				
				g2.dispose();
			}
			
			return bi3;
		}
		
		/**
		 * Creates the samples once: A on a red-to-yellow gradient, B on a green-to-blue gradient,
		 * each with 72-point localized text centred vertically. bi3 stays blank until the first
		 * frame.
		 */
		private void initialize()
		{
			if(bi1 != null)
				return;
			
			bi1 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			bi2 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			bi3 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			
			Color exampleTextColor = Color.black;
			
			SimpleTextBox text = new SimpleTextBox("Default", 72f, Strings.Get("VisualCanvasSlideShow.ExampleA"), exampleTextColor, true);
			
			text.setVerticalAlignment(0.5f);
			
			Graphics2D g = bi1.createGraphics();
			
			g.setPaint(new GradientPaint(0,0,Color.red,bi1.getWidth(),bi1.getHeight(),Color.yellow));
			
			g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
			
			text.setBounds(0.0, 0.0, bi1.getWidth(), bi1.getHeight());
			
			text.draw(g, false, false);
			
			g.dispose();
			
			g = bi2.createGraphics();
			
			g.setPaint(new GradientPaint(0,bi1.getHeight(),Color.green,bi1.getWidth(),0,Color.blue));
			
			g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
			
			text.setText(Strings.Get("VisualCanvasSlideShow.ExampleB"));
			
			text.draw(g, false, false);
			
			g.dispose();
		}
	}
	
	/**
	 * Collects labels for readable music files that pass the audio player's filter, starting at
	 * the media directory's Sounds/Music folder and descending into subfolders.
	 */
	public static class MusicList
	{
		File directory;
		Vector musicFiles = new Vector(); 
		
		public MusicList()
		{
			directory = MiscIO.getMediaDirectory("Sounds" + File.separator + "Music");

			FileFilter musicFilter = (FileFilter)SimpleAudioPlayer.getFileFilter();
			
			loadDirectory(directory, musicFilter);
		}
		
		/**
		 * A null or empty directory is skipped. Files are sorted naturally before labels are
		 * added, so the list follows that order.
		 */
		private void loadDirectory(File dir, FileFilter musicFilter) 
		{
			if(dir == null)
				return;
			
			File[] files = dir.listFiles();
			
			if(files == null || files.length == 0)
				return;
			
			Arrays.sort(files, new NaturalFileComparator(true));

			Strings strings = null;
			
			// An optional index.properties in each folder supplies display strings for its labels;
			// if it cannot be loaded, the labels get null.
			try
			{
				File localization = new File(dir, "index.properties");

				strings = Strings.loadStrings(localization, (Locale)null);
			}
			catch(Exception e){}
			
			// Files must pass the filter, be no directory, not be hidden and be readable;
			// subdirectories are searched whether or not the filter accepts them.
			for(int i = 0; i < files.length; i++)
			{
				if(musicFilter.accept(files[i]))
				{
					if(!files[i].isDirectory() && !files[i].isHidden() && files[i].canRead())
					{
						FileLabel l = new FileLabel(files[i], strings);
						
						l.updateIcon();
						l.setFont(l.getFont().deriveFont(12f));
						
						musicFiles.add(l);
					}
				}
				
				if(files[i].isDirectory())
					loadDirectory(files[i], musicFilter);
			}
		}

		public File getDirectory()
		{
			return directory;
		}

		/**
		 * Returns the list itself, so changes made by the caller affect this list.
		 */
		public Vector getMusicFiles()
		{
			return musicFiles;
		}
	}
	
	
	/**
	 * Class used to locate the control resources, resolved once by the static block.
	 */
	private static Class slideShowClass;

	/**
	 * Loads the three control strips at class load; a missing strip throws, so the class cannot be
	 * initialised without them.
	 */
	static 
	{
		ImageUtilities.initialize(true);

		BufferedImage[] bi = new BufferedImage[3];
		
		bi[0] = ImageUtilities.createBufferedImage((slideShowClass == null?(slideShowClass = classForName("com.t4l.slideshow.SlideShow")):slideShowClass).getResource("resources/controls0.png"));
		bi[1] = ImageUtilities.createBufferedImage((slideShowClass == null?(slideShowClass = classForName("com.t4l.slideshow.SlideShow")):slideShowClass).getResource("resources/controls1.png"));
		bi[2] = ImageUtilities.createBufferedImage((slideShowClass == null?(slideShowClass = classForName("com.t4l.slideshow.SlideShow")):slideShowClass).getResource("resources/controls2.png"));
		
		if(bi[0] == null)
			throw new RuntimeException("bi[0] is null");

		if(bi[1] == null)
			throw new RuntimeException("bi[1] is null");

		if(bi[2] == null)
			throw new RuntimeException("bi[2] is null");
		
		//cut the control strips into 70x70 buttons: first index is the button, second the state image
		for(int i = 0; i < buttons.length; i++)
		{
			for(int j = 0; j < buttons[i].length; j++)
			{
				buttons[i][j] = new BufferedImage(70, 70, BufferedImage.TYPE_INT_ARGB);
				
				Graphics2D g = buttons[i][j].createGraphics();
				// Button i in state j is the 70x70 square at x = 70*i of strip j. Example: button
				// 2's hover image is x 140 to 210 of controls1.
				g.drawImage(bi[j], 0, 0, 70, 70, 70*i, 0, 70*(i+1), 70, null);
				g.dispose();
			}	
		}
	}
	
	/**
	 * Counter behind MyWindow ids, shared by all instances.
	 */
	static int idCtr = 0;
	
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError with the original as its cause.
	 */
	static Class classForName(String fullyQualifiedClassName) 
	{
	    try 
	    {
	        return Class.forName(fullyQualifiedClassName); 
	    } 
	    catch(ClassNotFoundException t)
	    { 
	        throw (Error)(new NoClassDefFoundError().initCause(t));
	    } 
	}
}
