/*
 * Wraps a movie file as a visual animation member that plays and renders through the QuickTime for
 * Java library. loadMovie opens the movie on demand and builds a MoviePlayer plus a Swing
 * component for it. Painting copies that component into a reused buffered image, and mouse events
 * are re-targeted to the same component. Playback is driven by a runnable scheduled through
 * ActionManager that counts ticks, requests repaints, and loops or stops at the movie's end.
 * Members are built from a file, from XML, from a key table or by deserialization, each of which
 * calls loadMovie, or by copying, which does not.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

import quicktime.QTException;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTFactory;
import quicktime.app.view.QTImageProducer;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;

public class VisualQTAnimationMember extends VisualAnimationMember {



	public static final long serialVersionUID = -7365657965015832973L;

	/**
	 * Cached extension list, null until the first getSupportedFileTypes call builds it.
	 */
	static String[] supported = null;

	/**
	 * Builds the list once: five extensions always, plus wmv only when QTUtils reports support.
	 * Later calls return the same array object, so a caller that edits it changes the cache.
	 */
	public static String[] getSupportedFileTypes() {
		if (supported == null) {

			Vector v = new Vector();
			v.add("avi");
			v.add("mov");
			v.add("mp4");
			v.add("mpg");
			v.add("mpeg");
			if (QTUtils.supportsWMV()) {
				v.add("wmv");
			}
			supported = (String[]) v.toArray(new String[v.size()]);
		}
		return supported;
	}
	/**
	 * Native pixel size read from the movie's bounds in loadMovie; used for default bounds, the
	 * component's size and the image buffer, and carried through copies and serialization.
	 */
	private int imageWidth, imageHeight;

	/**
	 * Advanced once per animator tick and reset to 0 by a fresh start; getCurrentTime reads it
	 * only when the player cannot report a time.
	 */
	int frameIndex = 0;

	/**
	 * Buffer that getCurrentImage paints the component into; transient, so it is rebuilt after
	 * deserialization.
	 */
	transient BufferedImage currentImage;

	transient MoviePlayer movie;

	transient JComponent qtjComponent;

	/**
	 * The one runnable that start schedules and stop unschedules. Deserialization does not run
	 * this initializer, so start and stop recreate it when null.
	 */
	transient AnimatorThread runnable = new AnimatorThread();

	transient long lastCall = 0L;

	/**
	 * Once a load fails, every later loadMovie returns at once, so a broken file is not reopened
	 * on each paint or event.
	 */
	private boolean loadFailed = false;

	transient int lastIndex = -1;

	/**
	 * Forwards the event to the QuickTime component, scaled to its size.
	 */
	public void processMouseEvent(Point2D p, MouseEvent e) {
		// Loads lazily; a failure is only printed, and the second null check then drops the event.
		if (movie == null) {
			try {
				loadMovie();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (movie == null) {
			return;
		}

		// re-map the report point.
		MouseEvent e2 = new MouseEvent(qtjComponent, e.getID(), e.getWhen(), e
				.getModifiers(), (int) (p.getX() * qtjComponent.getWidth()),
				(int) (p.getY() * qtjComponent.getHeight()), e.getClickCount(), false, e.getButton());
		// Component.processMouseEvent is protected, so it is reached through reflection with
		// setAccessible, and the Class objects are cached after the first lookup. p is scaled as a
		// fraction of the component: p = (0.5, 0.25) on a 320x240 component gives (160, 60).
		try {
			Class c = componentClass == null ? (componentClass = classForName("java.awt.Component"))
					: componentClass;
			Method m = c.getDeclaredMethod(
					"processMouseEvent",
					mouseEventClass == null ? (mouseEventClass = classForName("java.awt.event.MouseEvent"))
							: mouseEventClass);
			m.setAccessible(true);
			m.invoke(qtjComponent, new Object[] { e2 });
		} catch (Throwable t) {
			t.printStackTrace();
		}
		needToRepaint();
	}

	/**
	 * Loads the movie immediately, so an unreadable file throws from here, then sets bounds to the
	 * movie's native size.
	 */
	public VisualQTAnimationMember(Repaintable frame, File file,
			Cancellable cancellable) throws Exception {
		setRepaintable(frame);
		setOriginalFile(file);
		setName(MiscIO.getHumanReadableFileName(file));

		loadMovie();
		setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}

	/**
	 * Copy used by cloneNode: copies keys, file and size through assign and draws the source's
	 * frame into a freshly checked-out image instead of sharing the buffer. No movie is opened, so
	 * it loads on first use.
	 */
	public VisualQTAnimationMember(VisualQTAnimationMember v) {
		this.frame = v.getRepaintable();
		assign(v);
		imageWidth = v.imageWidth;
		imageHeight = v.imageHeight;
		if (v.currentImage != null) {
			currentImage = ImageUtilities.checkoutImage(v.currentImage.getWidth(), v.currentImage.getHeight());
			Graphics2D g = currentImage.createGraphics();
			g.drawImage(v.currentImage, 0, 0, null);
			g.dispose();
		}
	}

	/**
	 * Restores from XML with the lock cleared while the file and bounds are set. Unlike the
	 * key-table constructor, load errors propagate to the caller.
	 */
	public VisualQTAnimationMember(XMLTag tag, Hashtable resourceTable,
			FeedbackMonitor pm) throws Exception {
		if (pm != null && pm.isCancelled()) {
			throw new UserCancelledException();
		}

		loadKeys(tag, resourceTable);
		boolean wasLocked = isLocked();
		setLocked(false);

		File file = null;

		// first check for a file URL stored under "animation"
		URL url = (URL) getValue("animation");
		// A stored file: URL wins; any other URL, or none, falls back to the original file, used
		// only if it exists and is readable.
		if (url != null
				&& url.toString().startsWith("file:")) {
			file = MiscFile.getFile(url);
		} else {
			// if that didn't work, check for a file on disk.
			File f = getOriginalFile();
			if (f != null && f.exists() && f.canRead()) {
				file = f;
			}
		}

		if (file != null) {
			setOriginalFile(file);
			loadMovie();
			// Saved bounds are kept; the native movie size applies only when none were stored.
			if (getValue("bounds") == null) {
				Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth,
						imageHeight);
				this.setBounds(r);
			}

			setLocked(wasLocked);
			if (pm != null && pm.isCancelled()) {
				throw new UserCancelledException();
			}

		} else {
			throw new RuntimeException(
					"I couldn't read an image file.  It's possible that the "
							+ "machine this file was written on supports file formats that this "
							+ "machine doesn't support.  See the help files for more details.");
		}

	}

	/**
	 * Same file lookup as the XML constructor, but load errors are printed, not thrown. If loading
	 * fails early, imageWidth and imageHeight remain 0 and default bounds are empty.
	 */
	protected VisualQTAnimationMember(Hashtable memberKeys,
			FeedbackMonitor pm) {
		super(memberKeys);

		if (pm != null && pm.isCancelled()) {
			throw new UserCancelledException();
		}

		boolean wasLocked = isLocked();
		setLocked(false);

		File file = null;

		// first check for a file URL stored under "animation"
		URL url = (URL) getValue("animation");
		if (url != null
				&& url.toString().startsWith("file:")) {
			file = MiscFile.getFile(url);
		} else {
			// if that didn't work, check for a file on disk.
			File f = getOriginalFile();
			if (f != null && f.exists() && f.canRead()) {
				file = f;
			}
		}

		if (file != null) {
			setOriginalFile(file);
			try {
				loadMovie();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (getValue("bounds") == null) {
				Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth,
						imageHeight);
				this.setBounds(r);
			}

			setLocked(wasLocked);
			if (pm != null && pm.isCancelled()) {
				throw new UserCancelledException();
			}

		} else {
			throw new RuntimeException(
					"I couldn't read an image file.  It's possible that the "
							+ "machine this file was written on supports file formats that this "
							+ "machine doesn't support.  See the help files for more details.");
		}
	}

	/**
	 * Opens the original file read-only, wraps it in a MoviePlayer and a component placed at
	 * (-1000, -1000) with the movie's size, then registers movies for tasking. On any exception it
	 * records the failure, swaps in the broken placeholder image, clears movie and rethrows.
	 */
	private void loadMovie() throws Exception {
		if (loadFailed) {
			return;
		}
		try {
			QTFile f = new QTFile(getOriginalFile());
			OpenMovieFile omf = OpenMovieFile.asRead(f);
			Movie mov = Movie.fromFile(omf);
			movie = new MoviePlayer(mov);
			imageWidth = mov.getBounds().getWidth();
			imageHeight = mov.getBounds().getHeight();

			qtjComponent = QTFactory.makeQTJComponent(movie).asJComponent();
			qtjComponent.setBounds(-1000, -1000, imageWidth, imageHeight);
			TaskAllMovies.addMovieAndStart();
		} catch (Exception e) {
			loadFailed = true;
			currentImage = getBrokenCurrentImage();
			movie = null;
			throw e;
		}
	}

	/**
	 * Marks the member running and paused and halts playback at rate 0; start then resumes from
	 * the same position instead of rewinding.
	 */
	public void pause() {
		setRunning(true);
		setPaused(true);

		if (movie != null) {
			try {
				movie.setRate(0F);
			} catch (StdQTException e) {
				e.printStackTrace();
			}
		}
	}

	public void start() {
		if (movie == null) {
			try {
				loadMovie();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (movie == null) {
			return;
		}

		setRunning(true);

		// Resume path: rate 1 continues from the current time without rescheduling the animator.
		if (isPaused()) {
			setPaused(false);
			try {
				movie.setRate(1F);
			} catch (StdQTException e) {
				e.printStackTrace();
			}
			return;
		}

		// A fresh start resets the tick counter; only with a repaintable attached does it schedule
		// the animator with an interval of 25 and play from time 0. Without one the member is
		// marked running but nothing plays.
		frameIndex = 0;

		if (frame != null) {
			if (runnable == null) {
				runnable = new AnimatorThread();
			}
			ActionManager.scheduleTimedRunnable(runnable, 25);
			try {
				movie.setTime(0);
				movie.setRate(1F);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns early when not running; otherwise clears both flags, unschedules the animator and
	 * rewinds through setTime(0), which also requests a repaint.
	 */
	public void stop() {
		if (!isRunning()) {
			return;
		}

		setRunning(false);
		setPaused(false);

		if (runnable == null) {
			runnable = new AnimatorThread();
		}

		ActionManager.stopRunnable(runnable);

		if (movie != null) {
			try {
				movie.setRate(0F);
				setTime(0);
			} catch (StdQTException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies common member state, then file and native size only when the source is another member
	 * of this class; movie and image are not touched.
	 */
	public void assign(Object obj) {
		super.assignMember((VisualMember) obj, false);

		if (obj instanceof VisualQTAnimationMember) {
			VisualQTAnimationMember other = (VisualQTAnimationMember) obj;
			setOriginalFile(other.getOriginalFile());
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
		}
	}

	/** Create a clone */
	public DocumentNode cloneNode() {
		return new VisualQTAnimationMember(this);
	}

	public boolean canAdjustFps() {
		return false;
	}

	public AudioTrack getAudioTrack(int index) {
		return null;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	/**
	 * Movies expose no frame count; -1 makes the frame-summing loops in getLength run zero times.
	 */
	public int getFrameCount() {
		return -1;
	}

	public int getFrameLength(int which, int timescale) {
		return -1;
	}

	/**
	 * Returns the player's duration when a movie is available. Otherwise the loop adds nothing
	 * because getFrameCount is -1, giving 0 / 1000 = 0.
	 */
	public double getLength() {
		if (movie == null) {
			try {
				loadMovie();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (movie != null) {
			try {
				return movie.getDuration();
			} catch (StdQTException e) {
			}
		}
		double d = 0;
		for (int i = 0; i < getFrameCount(); i++) {
			d += (double) getFrameLength(i, getPreferredTimeScale());
		}
		d /= (double) getPreferredTimeScale();
		return d;
	}

	/**
	 * Divisor in the fallback sums; values from the player are returned without dividing by it.
	 */
	public int getPreferredTimeScale() {
		return 1000;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}

	/**
	 * Seeks to frame cast to int (12.7 becomes 12), refreshes the buffer and draws it into the
	 * member's bounds with g shifted by their origin. The dirty rectangle spans the member's width
	 * and height from 0,0; null means nothing was drawn.
	 */
	public Rectangle[] paint(Graphics2D g, float frame) {
		if (movie == null) {
			return null;
		}

		try {
			movie.setTime((int) frame);
			BufferedImage bi = getCurrentImage();
			if (bi == null) {
				return null;
			}
			Rectangle2D r = getBounds(false,true);
			g.translate(-r.getX(), -r.getY());
			drawImage(g, bi, r, null);
			
			// Reverses the shift so the caller's transform is unchanged.
			g.translate(r.getX(), r.getY());
			return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Ignored; canAdjustFps reports false.
	 */
	public void setFps(int i) {

	}

	/**
	 * Retrieve the current BufferedImage OWNED by the media. Do not try to
	 * dispose(). Not all media sources will return a proper image.
	 */
	public BufferedImage getCurrentImage() {
		try {
			if (movie == null) {
				loadMovie();
			}

			// On load failure the placeholder replaces the buffer and is returned.
			if (movie == null) {
				currentImage = getBrokenCurrentImage();
				return currentImage;
			}
			// Checked out once at native size, then repainted in place on each call, so callers
			// see the same object change.
			if (currentImage == null) {
				currentImage = ImageUtilities.checkoutImage(
						imageWidth, imageHeight);
			}
			Graphics2D g = currentImage.createGraphics();
			if(qtjComponent != null) {
				qtjComponent.paint(g);
			}
			g.dispose();

			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return currentImage;
	}

	/**
	 * Uses the passed movie, not the member's player. Copies the Pict at time into an array with
	 * 512 leading zero bytes, rewraps it, and runs it through a graphics importer and image
	 * producer sized to the importer's source rectangle. Returns null on QuickTime errors.
	 */
	public Image grabMovieImage(Movie movie, int time) {
		try {
			Pict pict = movie.getPict(time);
			byte[] newPictBytes = new byte[pict.getSize() + 512];
			pict.copyToArray(0, newPictBytes, 512, newPictBytes.length - 512);
			pict = new Pict(newPictBytes);
			// 'ftyp' data reference extension, read with a 'PICT' importer
			DataRef ref = new DataRef(pict, 1718909296, "PICT");
			GraphicsImporter gi = new GraphicsImporter(
					1346978644);
			GraphicsImporterDrawer gid = new GraphicsImporterDrawer(gi);
			gi.setDataReference(ref);
			QDRect rect = gi.getSourceRect();

			Dimension dim = new Dimension(rect.getWidth(), rect.getHeight());
			QTImageProducer ip = new QTImageProducer(gid, dim);
			return Toolkit.getDefaultToolkit().createImage(ip);
		} catch (QTException qte) {
			qte.printStackTrace();
		}
		return null;
	}

	/**
	 * Written first by writeObject; readObject reads and discards it.
	 */
	private static final float version = 1.1f;

	/**
	 * Stream order is version, base member data, width, height, then the File; readObject must
	 * read in exactly this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeFloat(version);
		super.writeObjectData(out);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeObject(getOriginalFile());
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// version, currently unused
		in.readFloat();
		super.readObjectData(in);
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		setOriginalFile((File) in.readObject());

		// Reopens the movie; failures are swallowed, and loadFailed then stops later retries.
		try {
			loadMovie();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 before a movie loads, otherwise player time. The fallback sum runs only if getTime
	 * throws: each frame adds -1, so frameIndex 40 gives -40 / 1000, truncated to 0.
	 */
	public int getCurrentTime() {
		if (movie == null) {
			return 0;
		}
		try {
			return movie.getTime();
		} catch (StdQTException e) {
		}
		double d = 0;
		for (int i = 0; i < frameIndex; i++) {
			d += (double) getFrameLength(i, getPreferredTimeScale());
		}
		d /= (double) getPreferredTimeScale();

		return (int) d;
	}

	/**
	 * Clamps to 0..duration (-5 becomes 0, a time past the end becomes the duration), seeks and
	 * requests a repaint; errors are ignored.
	 */
	public void setTime(int time) {
		if (movie == null) {
			try {
				loadMovie();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (movie == null) {
			return;
		}

		try {
			if (time < 0) {
				time = 0;
			}
			if (time > movie.getDuration()) {
				time = movie.getDuration();
			}
			movie.setTime(time);
			needToRepaint();
		} catch (Exception e) {

		}
	}

	/**
	 * Media-type icon loaded from resources on first call and cached.
	 */
	BufferedImage mtImage;
	public BufferedImage getMediaTypeImage() {
		if(mtImage == null) {
			mtImage = Tech4Learning.getImage("visual/animation/resources/qt_resource.png");
		}
		return mtImage;
	}
	/**
	 * Each tick does nothing without a repaintable or movie, or when hidden or paused. Otherwise
	 * it counts the tick, stamps lastCall and requests a repaint, then at the movie's end either
	 * replays from 0 when looping or calls stop, which unschedules this runnable.
	 */
	class AnimatorThread implements Runnable {
		public void run() {
			if (frame == null || movie == null) {
				return;
			}
			if (!isVisible()) {
				return;
			}
			if (isPaused()) {
				return;
			}

			frameIndex++;
			lastCall = System.currentTimeMillis();
			needToRepaint();
			try {
				if (movie.getMovie().isDone()
						|| movie.getTime() >= movie.getDuration()) {
					if (isLooping()) {
						movie.setTime(0);
						movie.setRate(1F);
					} else {
						stop();
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Filled on first use by processMouseEvent.
	 */
	static Class mouseEventClass;
	static Class componentClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, keeping the original exception as its
	 * cause.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
