package com.t4l.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ResourceLabel extends JLabel implements Comparable, MouseListener, MouseMotionListener {

	/**
	 * The label's content is a container, such as a folder or zip file
	 */
	boolean isContainer = false;
	boolean isContainerTested = false;

	/**
	 * Files can contain URL pointers which point to remotely hosted resources.
	 * Flag if this is the case.
	 */
	boolean isLocalResource = true;
	boolean isLocalResourceTested = false;

	/*
	 * If we have too many images in the queue rendering at the same time, the
	 * system will crawl. This stops overly large images from ruining our day.
	 */
	private static RenderQueue largeImageQueue = new RenderQueue();

	/**
	 * Updating allows thread locking and avoidance of multiple update calls
	 * when the component is repainted.
	 */
	boolean isUpdating = false;

	/**
	 * The default icon size.
	 */
	Dimension defaultIconDimension = new Dimension(32, 32);

	/**
	 * true if the object is currently selected
	 */
	boolean isSelected = false;

	/**
	 * Determines if audio playback is active for this label
	 */
	boolean isPreviewing = false;

	/**
	 * true if the mouse was pressed on the hotspot
	 */
	boolean isPressed = false;

	/**
	 * The bounding rectangle of the hotspot, or rollover event, e.g. the add
	 * button.
	 */
	Rectangle hotspot = new Rectangle(0, 0, 0, 0);

	/**
	 * true if the mouse was pressed on the playback icon
	 */
	boolean isPlayPressed = false;

	/**
	 * The bounding rectangle of the playback icon
	 */
	Rectangle playspot = new Rectangle(0, 0, 0, 0);

	/**
	 * Button images are resolved relative to the LibraryFileLabel class, not this one.
	 */
	public static BufferedImage addButton = ImageUtilities
			.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/buttonLibraryInsert.png"));

	static BufferedImage dirClosedButton = ImageUtilities
			.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/buttonLibraryFolder.png"));
	static BufferedImage dirOpenButton = ImageUtilities.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/buttonLibraryOFolder.png"));

	static BufferedImage playButton = ImageUtilities.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/buttonLibraryPlay.png"));
	static BufferedImage playUnselectedButton = ImageUtilities
			.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/buttonLibraryPlayUnselected.png"));
	static BufferedImage stopButton = ImageUtilities.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/buttonLibraryStop.png"));

	public static BufferedImage webResourceIcon14 = ImageUtilities.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/iconMediaServer14.png"));
	public static BufferedImage webResourceIcon18 = ImageUtilities.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/iconMediaServer18.png"));
	public static BufferedImage webResourceIcon14d = ImageUtilities.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/iconMediaServer14_d.png"));
	public static BufferedImage webResourceIcon18d = ImageUtilities.createBufferedImage(loadClass(
					"com.t4l.swing.library.LibraryFileLabel").getResource(
					"resources/iconMediaServer18_d.png"));

	private static int folderSizeOffset = 0;

	/**
	 * Used for signaling UI active events
	 */
	Vector listeners = new Vector();

	/**
	 * The playback volume for audio playback
	 */
	float volume = 1f;

	/**
	 * The audio player for playing audio files
	 */
	private static SimpleAudioPlayer audioPlayer;

	/**
	 * A listener which keeps track of play events
	 */
	ChangeListener audioPlayerChangeListener = new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			SimpleAudioPlayer obj = (SimpleAudioPlayer) e.getSource();
			try {
				if (obj.isPlaying()) {
					setPreviewing(true);
				} else {
					setPreviewing(false);
				}
			} catch (Exception ex) {}
		}
	};

	String tooltip;

	/**
	 * Tests to see if the point at the mouse is over the hotspot
	 */
	public boolean isHotspotClick(Point p) {
		if (!isSelected())
			return false;
		Rectangle h = getHotspot();
		return h.contains(p);
	}

	/**
	 * Tests to see if the point at the mouse is over the audio playback icon
	 */
	public boolean isPlayspotClick(Point p) {
		if (!isSelected())
			return false;
		Rectangle h = getPlayspot();
		return h.contains(p);
	}

	/**
	 * Updates the icon associated with the object. Usually there is no need to
	 * call this manually; use getPreview(...) instead. This method should
	 * return true if an actual icon was generated.
	 */
	public abstract boolean updateIcon();

	/**
	 * Flag to test if icon is already updated
	 */
	public abstract boolean isUpdated();

	/**
	 * The underlying object which acts as the source for this label
	 */
	public abstract Object getObject();

	/**
	 * Tests whether the object of this ResourceLabel is a container, such as a
	 * folder
	 */
	protected abstract boolean _isContainer();

	/**
	 * An object may be a container of files, such a zip file or a folder. This
	 * method returns true if the object is such.
	 */
	public boolean isContainer() {
		// The result is computed once and cached; later changes to the underlying object are not
		// re-tested.
		if (!isContainerTested) {
			isContainer = _isContainer();
			isContainerTested = true;
		}
		return isContainer;
	}

	/**
	 * Files can contain URL pointers which point to remotely hosted resources.
	 * Returns true unless the object is a non-file URL.
	 */
	public boolean isLocalResource() {
		if (!isLocalResourceTested) {
			URL u = null;
			if (getObject() instanceof ExtendedURL)
				u = ((ExtendedURL) getObject()).getURL();
			if (getObject() instanceof URL)
				u = (URL) getObject();
			// URLs with a file protocol count as local, so only non-file URLs mark the resource as
			// remote. Like isContainer(), the answer is cached after the first call.
			if (u != null && u.getProtocol().startsWith("file")) {
				u = null;
			}
			isLocalResource = u == null;
			isLocalResourceTested = true;
		}
		return isLocalResource;
	}

	/**
	 * Returns the preview image
	 */
	public abstract BufferedImage getPreview();

	/**
	 * The number of content items in the associated container. A value of -1
	 * indicates that the count was not calculated.
	 */
	public int getChildCount() {
		// -1 means the count was not calculated.
		return -1;
	}

	/**
	 * Assigns a rendering callback, which renders an content associated with
	 * the label
	 */
	public BufferedImage getPreview(RendererCallback callback) {
		// With a null callback this only returns the current preview and never starts a background
		// update.
		if (callback != null && !isUpdated()) { // update needed
			this.startIconUpdate(callback);
		}
		return getPreview();
	}

	/**
	 * Updates the preview icon for this resource in a background thread. This
	 * method could be invoked manually, if the preview must be updated before
	 * printing or writing out.
	 */
	public void startIconUpdate(RendererCallback callback) {
		if (isUpdated() || isUpdating) {
			return; // Prevent multiple calls from the renderer
		}
		// The flag is set here, before start(), so a second call made before the thread runs
		// returns at the guard above.
		isUpdating = true;
		Thread updater = new Thread(
				"Rendering: " + ResourceLabel.this.getText()) {
			public void run() {
				isUpdating = true;
				try {
					/**
					 * Default pause, don't surpass 500
					 */
					int defaultSleep = 200;
					// Files over 10240 bytes wait 500 ms before rendering, everything else 200 ms.
					// Containers always take the short pause.
					if (!isContainer()) {
						Object obj = getObject();
						if (obj instanceof File) {
							long l = ((File) obj).length();
							if (l > 10240)
								defaultSleep = 500;
						}
					}

					try {// make sure the renderer gets some clock time and
							// help system performance
						Thread.sleep(defaultSleep);
					} catch (InterruptedException e) {
						Thread.yield();
					}

					if (callback != null) {
						boolean isRenderable = callback.isRenderable(ResourceLabel.this);
						if (isRenderable) {
							Object obj = getObject();
							if (obj instanceof File) {
								File file = (File) obj;
								long l = System.currentTimeMillis();
								Dimension d = ImageUtilities
										.readImageDimensions(file);
								// test for images larger than 1024 pixels in
								// either dimension
								if (d != null
										&& (d.getWidth() > 1024 || d.getHeight() > 1024)) {
									// add to the stack
									largeImageQueue
											.addToQueue(ResourceLabel.this);
									// try and lock the queue
									while (isRenderable
											&& !largeImageQueue
													.lock(ResourceLabel.this)) {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											Thread.yield();
										}
										isRenderable = callback
												.isRenderable(ResourceLabel.this);
									}
								}
							}
							// The object render test
							isRenderable = callback
									.isRenderable(ResourceLabel.this);
							try {
								if (isRenderable) {
									updateIcon();
								}
							} finally {
								// This runs for every renderable label, including small images and
								// non-files, which relies on release leaving other holders' locks
								// alone.
								largeImageQueue.release(ResourceLabel.this);
							}
						}
					} else {
						updateIcon();
					}

					Object o = getObject();
					if (o instanceof ResourceObject) {
						// Both checks only ever disable the label; an already disabled label is
						// never re-enabled here.
						setEnabled(isEnabled() && !((ResourceObject) o).isMissing());
					}

					if (o instanceof File) { // selectable or not?
						File f = BetterFile.getBetterFile((File) o);
						setEnabled(isEnabled() && f.exists() && f.canRead());
					}

					if (callback != null) // update renderings
						callback.update(ResourceLabel.this);
				} finally {
					isUpdating = false;
				}
			}
		};
		updater.start();
	}

	/**
	 * Returns the size of the rendered icon, in pixels
	 */
	public Dimension getIconSize() {
		return defaultIconDimension;
	}

	/**
	 * Sets the default icon dimensions, in pixels
	 */
	public void setIconSize(Dimension iconSize) {
		this.defaultIconDimension = iconSize;
	}

	/**
	 * Comparable -- allows for listing and sorting
	 */
	@Override
	public int compareTo(Object obj) {
		// Ordering is by label text, ignoring case. A null argument fails with
		// NullPointerException from getClass(), not ClassCastException.
		if (!(obj instanceof ResourceLabel))
			throw new ClassCastException(
					"A ResourceLabel object expected, but got a "
							+ obj.getClass());
		return getText().compareToIgnoreCase(((ResourceLabel) obj).getText());
	}

	/**
	 * Sets selection
	 */
	public void setSelected(boolean selected) {
		// Audio stops only on a selected-to-unselected change; re-selecting or re-deselecting does
		// nothing.
		if (isSelected) {
			if (!selected) { // unselecting should stop all media
				stopAudio();
			}
		}
		isSelected = selected;
	}

	/**
	 * Tells if the resource is selected.
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Used to determine if the content is being previewed, like a sound
	 * preview.
	 */
	public void setPreviewing(boolean previewing) {
		isPreviewing = previewing;
		repaint();
	}

	/**
	 * Used to determine if the content is being previewed, like a sound
	 * preview.
	 */
	public boolean isPreviewing() {
		return isPreviewing;
	}

	/**
	 * Flags the mouse as being pressed on content
	 */
	public void setPressed(boolean pressed) {
		isPressed = pressed;
	}

	/**
	 * Returns true if the mouse is pressed on content
	 */
	public boolean isPressed() {
		return isPressed;
	}

	/**
	 * Sets the hotspot bounding rectangle
	 */
	public void setHotspot(Rectangle r) {
		hotspot = r;
	}

	/**
	 * Sets the hotspot bounding rectangle
	 */
	public void setHotspot(int x, int y, int w, int h) {
		hotspot.setRect(x, y, w, h);
	}

	/**
	 * Returns the hotspot bounding rectangle
	 */
	public Rectangle getHotspot() {
		return hotspot;
	}

	/**
	 * Flags the play button as being pressed on content
	 */
	public void setPlayPressed(boolean pressed) {
		isPlayPressed = pressed;
	}

	/**
	 * Returns true if the play button is pressed on content
	 */
	public boolean isPlayPressed() {
		return isPlayPressed;
	}

	/**
	 * Sets the play button bounding rectangle
	 */
	public void setPlayspot(Rectangle r) {
		playspot = r;
	}

	/**
	 * Sets the play button bounding rectangle
	 */
	public void setPlayspot(int x, int y, int w, int h) {
		playspot.setRect(x, y, w, h);
	}

	/**
	 * Returns the play button bounding rectangle
	 */
	public Rectangle getPlayspot() {
		return playspot;
	}

	/**
	 * Paint a base hotspot on a graphics object, such as an add or delete
	 * button Paints either an add button, directory button, or nothing
	 */
	public static void paintHotspot(Graphics g, ResourceLabel label,
			boolean isSelected, Rectangle bounds) {
		if (!label.isEnabled()) { // the object is disabled
			return;
		}
		boolean isDirectory = label.isContainer();
		if (isSelected) {
			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;
			int bw = w;
			int bh = h; // button width and height
			// A pressed button is drawn shifted one pixel down and right, and the recorded hotspot
			// moves with it.
			if (label.isPressed()) {
				x++;
				y++;
			}
			if (isDirectory) {
				bw = dirOpenButton.getWidth() ;
				bh = dirOpenButton.getHeight();
				bw += folderSizeOffset;
				bh += folderSizeOffset;
				// Buttons sit in the bottom-right corner: with bounds width 100 and a 16-pixel
				// button, x is bounds.x + 84.
				g.drawImage(dirOpenButton, x + (w - bw), y + (h - bh), bw, bh,
						null);
			} else {
				bw = addButton.getWidth();
				bh = addButton.getHeight();
				g.drawImage(addButton, x + (w - bw), y + (h - bh), null);
			}
			// The hotspot is recorded only when the label is selected; isHotspotClick() also
			// requires selection, so the closed-folder button below is not clickable.
			label.setHotspot(x + (w - bw), y + (h - bh), bw, bh);
		} else if (isDirectory) {
			int bw = dirClosedButton.getWidth();
			int bh = dirClosedButton.getHeight();
			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;
			bw += folderSizeOffset;
			bh += folderSizeOffset;
			g.drawImage(dirClosedButton, x + (w - bw), y + (h - bh), bw, bh,
					null);
		}
	}

	/**
	 * Paints a playback button for audio items; paints nothing for non-audio
	 * items
	 */
	public static void paintPlaybutton(Graphics g2, ResourceLabel label,
			boolean isSelected, Rectangle bounds, boolean listView) {
		if (!label.isEnabled()) { // the object is disabled
			return;
		}
		boolean isDirectory = label.isContainer();
		if (!isDirectory) { // only set-up for files, not folders
			Object obj = label.getObject();
			File file = getResourceFile(obj);
			if (file == null)
				return;
			if (!SimpleAudioPlayer.supportsFile(file))
				return;
			Graphics2D g = (Graphics2D) g2.create();

			BufferedImage icon = null;
			if (isSelected) {
				if (label.isPreviewing()) {
					icon = stopButton;
				} else {
					icon = playButton;
				}
			} else {
				icon = playUnselectedButton;
				// Unselected play buttons are drawn at 80% opacity on a copy of the graphics, so
				// the caller's composite is left untouched.
				g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.8f));
			}
			int bw = icon.getWidth();
			int bh = icon.getHeight();
			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;
			if (label.isPlayPressed()) {
				x++;
				y++;
			}
			if (listView) {
				// In list view the play button sits one button width plus 3 pixels left of the
				// corner. For width 200 and a 16-pixel icon, x is bounds.x + 165.
				g.drawImage(icon, x + (w - bw * 2 - 3), y + (h - bh), null);
				label.setPlayspot(x + (w - bw * 2 - 3), y + (h - bh), bw, bh);
			} else {
				g.drawImage(icon, x, y + (h - bh), null);
				label.setPlayspot(x, y + (h - bh), bw, bh);
			}
			g.dispose();
		}
	}

	/**
	 * Handles the cast for ResourceObjects and ResourceLabels and VisualImages
	 * into Files, in cases where the entry should contain a file
	 */
	public static File getResourceFile(Object obj) {
		// Unwrapping order matters: a label yields its object, a ResourceObject yields its object,
		// and a visual component yields its audio entry's file. Anything else ends as null.
		if (obj instanceof ResourceLabel) {
			obj = ((ResourceLabel) obj).getObject();
		}
		if (obj instanceof ResourceObject) {
			obj = ((ResourceObject) obj).getObject();
		}
		if (obj instanceof VisualComponent) {
			VisualComponent vi = ((VisualComponent) obj);
			Object ae = vi.getValue(AudioUtilities.KEY_AUDIO);
			if (ae != null && ae instanceof AudioEntry) {
				obj = ((AudioEntry) ae).getFile();
			}
		}
		if (!(obj instanceof File)) {
			return null;
		}
		return (File) obj;
	}

	/**
	 * Paints the web resource icon
	 */
	public static void paintWebResource(Graphics g, ResourceLabel label,
			boolean isSelected, boolean draggable, Rectangle bounds,
			boolean listView) {
		if (!label.isEnabled() || label.isLocalResource()) {
			return;
		}
		if (listView) {
			// Positions are fixed in the graphics' own coordinates, independent of bounds.
			g.drawImage(webResourceIcon14, 5, 2, 14, 14, null);
		} else {
			g.drawImage(webResourceIcon18, 2, 2, 18, 18, null);
		}
	}

	/**
	 * Adds an ActionListener to this label
	 */
	public void addActionListener(ActionListener actionListener) {
		listeners.add(actionListener);
	}

	/**
	 * Removes an ActionListener from this label
	 */
	public void removeListener(ActionListener actionListener) {
		listeners.remove(actionListener);
	}

	/**
	 * Calls all action listeners
	 */
	public void fireActionListeners(ActionEvent e) {
		for (int i = 0; i < listeners.size(); i++) {
			ActionListener a = (ActionListener) listeners.get(i);
			a.actionPerformed(e);
		}
	}

	/**
	 * Sets the currently playback volume for audio preview
	 */
	public void setPlaybackVolume(float volume) {
		// An unchanged volume skips the player update.
		if (this.volume == volume)
			return;
		this.volume = volume;
		if (audioPlayer != null)
			audioPlayer.setVolume(volume);
	}

	/**
	 * Gets the currently playback volume for audio preview
	 */
	public float getPlaybackVolume() {
		// When a player exists, its volume overrides and replaces the stored value.
		if (audioPlayer != null)
			volume = audioPlayer.getVolume();
		return volume;
	}

	/**
	 * Plays a file out to the audio device
	 */
	private void playFile(final ResourceLabel label) {
		final File file = getResourceFile(label);
		if (file == null) {
			return;
		}
		// Player work is done on the event dispatch thread. The same file toggles between stop and
		// start, and a different file is loaded into the existing player.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					if (audioPlayer == null) {
						audioPlayer = SimpleAudioPlayer.getAudioPlayer(file);
						audioPlayer.setVolume(getPlaybackVolume());
						audioPlayer.start();
					} else {
						audioPlayer.setVolume(getPlaybackVolume());
						// get file
						File af = audioPlayer.getFile();
						if (af != null && af.equals(file)) {
							if (audioPlayer.isPlaying()) {
								audioPlayer.stop();
							} else {
								audioPlayer.start();
							}
						} else {
							audioPlayer.setFile(file);
							audioPlayer.start();
						}
					}
					setPreviewing(true);
					audioPlayer.addChangeListener(audioPlayerChangeListener);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}

	private void stopAudio() {
		setPreviewing(false);
		if (audioPlayer != null) {
			try {
				audioPlayer.stop();
				audioPlayer.dispose();
				audioPlayer.removeChangeListener(audioPlayerChangeListener);
				// Clearing the shared field makes the next playFile() create a fresh player.
				audioPlayer = null;// removes references
			} catch (Exception e) {}
		}
	}

	public static void stopAllPlayback() {
		if (audioPlayer != null) {
			try {
				audioPlayer.stop();
				audioPlayer.dispose();
				// All labels' listeners are removed, so no label is told playback stopped and
				// their previewing flags keep their last value.
				audioPlayer.removeAllChangeListeners();
				audioPlayer = null;// removes references
			} catch (Exception e) {}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		setPressed(false);
		setPlayPressed(false);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		setPressed(false);
		setPlayPressed(false);
		if (isSelected()) { // show cursor hotspots
			if (isHotspotClick(e.getPoint())) {
				// The label's own tooltip is saved on the first hover over a button so it can be
				// restored when the mouse leaves the button.
				if (tooltip == null)
					tooltip = getToolTipText();
				if (isContainer()) {
					setToolTipText(Strings.Get("LibraryFileLabel.ClickToOpenFolderTip"));
				} else {
					setToolTipText(Strings.Get("LibraryFileLabel.ClickToAddFileTip"));
				}
			} else if (isPlayspotClick(e.getPoint())) {
				if (tooltip == null)
					tooltip = getToolTipText();
				if (isPreviewing()) {
					setToolTipText(Strings.Get("LibraryFileLabel.ClickToStopPreviewTip"));
				} else {
					setToolTipText(Strings.Get("LibraryFileLabel.ClickToPreviewTip"));
				}
			} else if (tooltip != null && !getToolTipText().equals(tooltip)) {
				setToolTipText(tooltip);
			}
		} else if (tooltip != null && !getToolTipText().equals(tooltip)) {
			setToolTipText(tooltip);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A click acts only if the press began on the same spot. Pressed flags are set in
		// mousePressed() and cleared by any move or drag.
		if (e.getClickCount() <= 1) {
			if (isPressed() && isHotspotClick(e.getPoint())) {
				ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_FIRST,
						getText());
				fireActionListeners(a);
				setPressed(false);
			} else if (isPlayPressed() && isPlayspotClick(e.getPoint())) {
				// The "play " prefix on the command lets listeners tell a play click from a
				// hotspot click; listeners run before playback is toggled.
				ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_FIRST,
						"play " + getText());
				fireActionListeners(a);
				setPlayPressed(false);
				// test for current playback
				if (!isPreviewing()) { // not previewing, so start playback
					playFile(this);
				} else {
					stopAudio();
				}
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getClickCount() == 1) {
			if (isHotspotClick(e.getPoint())) {
				setPressed(true);
			} else if (isPlayspotClick(e.getPoint())) {
				setPlayPressed(true);
			}
		}

	}

	@Override
	public void mouseReleased(MouseEvent e) {}

	static Class loadClass(String className) {
		try {
			// A missing class becomes an error. The icon fields call this during class
			// initialization, so ResourceLabel itself then fails to load.
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}

	/**
	 * Used to prevent massive amounts of "large" image rendering requests, so
	 * the application doesn't crawl. The most recently requested image gets
	 * rendered first.
	 */
	static class RenderQueue extends Stack {
		ResourceLabel lock = null;

		/**
		 * Pushes a request to the top of the stack
		 */
		public synchronized void addToQueue(ResourceLabel label) {
			// Removing an existing entry before pushing moves a repeated request to the top
			// instead of stacking duplicates.
			if (contains(label)) {
				remove(label);
			}
			push(label);
		}

		/**
		 * Attempts to lock the queue. If the lock cannot be obtained, returns
		 * false
		 */
		public synchronized boolean lock(ResourceLabel label) {
			// Granting the lock again to its current holder makes repeated polling by the same
			// label succeed instead of waiting on itself.
			if (lock == null || lock == label) {
				lock = label;
				return true;
			}
			return false;
		}

		/**
		 * The label always leaves the stack, but the lock is cleared only if this label holds it.
		 * A label that never queued or never got the lock leaves another label's lock in place.
		 */
		public synchronized void release(ResourceLabel label) {
			remove(label);
			if (lock == label) {// release lock
				lock = null;
			}
		}
	}
}
