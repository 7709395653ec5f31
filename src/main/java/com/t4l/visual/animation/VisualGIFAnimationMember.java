/*
 * Plays an animated GIF as a member: load reads every frame with ImageIO and draws it over a
 * running canvas, so each stored frame is a complete picture, and keeps each frame's delay in
 * hundredths of a second. start schedules a Runnable through ActionManager that advances
 * frameIndex once the current delay has passed, counting passes against repeats; stop and pause
 * unschedule it. getCurrentTime, setTime, getLength and paint all map between time and frame by
 * summing delays. Frames, delays and the loop count are transient, so they are rebuilt from the
 * original file after deserialization, and copies share the same arrays.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An animated GIF: its frames are read with ImageIO, each drawn over the ones before it, and
 * played with the delays and as often as the file gives.
 */
public class VisualGIFAnimationMember extends VisualAnimationMember {

	private static final long serialVersionUID = 1L;

	/**
	 * Finished composited frames; assign shares this array with copies rather than duplicating it.
	 */
	private transient BufferedImage[] frames;
	/**
	 * Parallel to frames, in hundredths of a second; load replaces any delay of zero or less with
	 * 10.
	 */
	private transient int[] delays;
	private transient int frameIndex;
	/**
	 * The Runnable scheduled last; older Runnables compare themselves with it and do nothing, so
	 * only one advances frames.
	 */
	private transient Runnable animator;
	/**
	 * Time in milliseconds when the current frame began; it is advanced by each delay rather than
	 * reset to now, so timing does not drift.
	 */
	private transient long frameStart;
	/** The plays after the first that the file's NETSCAPE2.0 block asks for, -1 for ever; 0 without one. */
	private transient int repeats;
	/**
	 * Plays finished so far, counted in scheduleNext and compared with repeats.
	 */
	private transient int passes;

	/**
	 * load must run before setBounds, since the bounds come from frames[0]; load throws when there
	 * are no frames, so that element exists.
	 */
	public VisualGIFAnimationMember(Repaintable frame, File file, Cancellable cancellable) throws IOException {
		setRepaintable(frame);
		setOriginalFile(file);
		setName(MiscIO.getHumanReadableFileName(file));
		load(cancellable);
		setBounds(new Rectangle2D.Float(0, 0, frames[0].getWidth(), frames[0].getHeight()));
	}

	protected VisualGIFAnimationMember(Hashtable memberKeys, FeedbackMonitor pm) {
		super(memberKeys);
		// The IOException is rethrown unchecked; VisualAnimationMember.read catches it and makes a
		// broken member instead.
		try {
			load(pm);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public VisualGIFAnimationMember(VisualGIFAnimationMember v) {
		assign(v);
		frame = v.frame;
	}

	public void assign(Object obj) {
		assignMember((VisualMember) obj, false);
		if (obj instanceof VisualGIFAnimationMember) {
			VisualGIFAnimationMember g = (VisualGIFAnimationMember) obj;
			// frameIndex and passes are not copied, so a copy starts on frame 0 and is not
			// playing.
			frames = g.frames;
			delays = g.delays;
			repeats = g.repeats;
		}
	}

	public DocumentNode cloneNode() {
		return new VisualGIFAnimationMember(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
		// The frames are transient, so they are read again from the file; with no Cancellable,
		// loading can't be cancelled here.
		load(null);
	}

	/** Reads every frame of the file, each drawn over the frames before it. */
	private void load(Cancellable cancellable) throws IOException {
		File file = getOriginalFile();
		if (file == null) throw new IOException("The animation has no file.");
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null) throw new IOException("Cannot read " + file);
		ImageReader reader = null;
		try {
			Iterator readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) throw new IOException("Not a picture: " + file);
			reader = (ImageReader) readers.next();
			reader.setInput(in);
			int count = reader.getNumImages(true);
			Vector images = new Vector();
			Vector times = new Vector();
			BufferedImage canvas = null;
			for (int i = 0; i < count; i++) {
				if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
				BufferedImage image = reader.read(i);
				// Defaults when a frame has no descriptor or control extension: drawn at the
				// origin and shown for 10 hundredths (0.1 s).
				int x = 0, y = 0, delay = 10;
				IIOMetadata meta = reader.getImageMetadata(i);
				Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					NamedNodeMap a = n.getAttributes();
					if (n.getNodeName().equals("ImageDescriptor")) {
						x = Integer.parseInt(a.getNamedItem("imageLeftPosition").getNodeValue());
						y = Integer.parseInt(a.getNamedItem("imageTopPosition").getNodeValue());
					} else if (n.getNodeName().equals("GraphicControlExtension")) {
						delay = Integer.parseInt(a.getNamedItem("delayTime").getNodeValue());
					} else if (n.getNodeName().equals("ApplicationExtensions")) {
						for (Node e = n.getFirstChild(); e != null; e = e.getNextSibling()) {
							byte[] b = (byte[]) ((IIOMetadataNode) e).getUserObject();
							if (((IIOMetadataNode) e).getAttribute("applicationID").equals("NETSCAPE") && b.length > 2) {
								// The loop count is little-endian in bytes 1 and 2; 0 means
								// forever, stored as -1. Bytes {1, 3, 0} give 3, so scheduleNext
								// plays the frames 4 times.
								int loops = (b[1] & 0xff) | (b[2] & 0xff) << 8;
								repeats = loops == 0 ? -1 : loops;
							}
						}
					}
				}
				if (canvas == null) {
					// The canvas is sized from the first frame plus its offset; later frames
					// drawing past it are clipped.
					canvas = new BufferedImage(image.getWidth() + x, image.getHeight() + y, BufferedImage.TYPE_INT_ARGB);
				}
				// A new image per frame keeps earlier stored frames unchanged while later ones are
				// drawn over a copy.
				BufferedImage next = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = next.createGraphics();
				g.drawImage(canvas, 0, 0, null);
				g.drawImage(image, x, y, null);
				g.dispose();
				canvas = next;
				images.add(next);
				times.add(new Integer(delay <= 0 ? 10 : delay));
			}
			frames = (BufferedImage[]) images.toArray(new BufferedImage[images.size()]);
			delays = new int[times.size()];
			for (int i = 0; i < delays.length; i++) {
				delays[i] = ((Integer) times.get(i)).intValue();
			}
			// Checked inside try, so the reader and stream are still released by finally.
			if (frames.length == 0) throw new IOException("No frames in " + file);
		} finally {
			if (reader != null) reader.dispose();
			in.close();
		}
	}

	public BufferedImage getCurrentImage() {
		if (frames == null || frames.length == 0) return getBrokenCurrentImage();
		// The modulo keeps the index inside the array.
		return frames[frameIndex % frames.length];
	}

	/** In hundredths of a second. */
	public int getCurrentTime() {
		// Sums the delays of the frames before the current one: with delays {10, 20, 30} and
		// frameIndex 2 this gives 30.
		int t = 0;
		for (int i = 0; i < frameIndex && i < delays.length; i++) {
			t += delays[i];
		}
		return t;
	}

	public void setTime(int time) {
		// Picks the first frame whose end is past the time: with {10, 20, 30}, time 25 gives frame
		// 1; 60 or more gives the last frame.
		int t = 0;
		for (int i = 0; i < delays.length; i++) {
			t += delays[i];
			if (time < t) {
				frameIndex = i;
				needToRepaint();
				return;
			}
		}
		frameIndex = delays.length - 1;
		needToRepaint();
	}

	public BufferedImage getMediaTypeImage() {
		return frames == null ? null : frames[0];
	}

	/** Shows the next frame after the current one's delay, until the last of the file's plays. */
	public void start() {
		// Resuming from a pause keeps frameIndex and continues from there.
		if (frames == null || (isRunning() && !isPaused())) return;
		// After a finished run passes is repeats + 1, so playing again starts from frame 0.
		if (repeats >= 0 && passes > repeats) {
			frameIndex = 0;
			passes = 0;
		}
		setRunning(true);
		setPaused(false);
		// Reset so the time spent paused is not counted as elapsed.
		frameStart = System.currentTimeMillis();
		scheduleNext();
	}

	private void scheduleNext() {
		final Runnable r = new Runnable() {
			public void run() {
				if (animator != this || !isRunning() || isPaused()) return;
				// Delays are hundredths, so ×10 gives milliseconds: a delay of 5 waits 50 ms.
				if (System.currentTimeMillis() - frameStart < delays[frameIndex] * 10) return;
				frameStart += delays[frameIndex] * 10;
				if (frameIndex + 1 >= frames.length) {
					// At the last frame a pass is counted; playing stops once repeats is reached,
					// and -1 never stops.
					if (repeats >= 0 && passes++ >= repeats) {
						setRunning(false);
						ActionManager.stopRunnable(this);
						return;
					}
					frameIndex = 0;
				} else {
					frameIndex++;
				}
				needToRepaint();
			}
		};
		animator = r;
		ActionManager.scheduleTimedRunnable(r, 10);
	}

	public void stop() {
		setRunning(false);
		setPaused(false);
		ActionManager.stopRunnable(animator);
		// Unlike pause, stop rewinds to frame 0 and clears the pass count.
		frameIndex = 0;
		passes = 0;
		needToRepaint();
	}

	public void pause() {
		setPaused(true);
		ActionManager.stopRunnable(animator);
	}

	/** A GIF is offered no options, so no controls are painted over it. */
	public boolean isShowingControls() {
		return false;
	}

	public boolean canAdjustFps() {
		return false;
	}

	public void setFps(int fps) {
		throw new UnsupportedOperationException("A GIF keeps the delays it was saved with.");
	}

	public AudioTrack getAudioTrack(int index) {
		throw new IndexOutOfBoundsException("A GIF has no audio.");
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public int getFrameCount() {
		return frames == null ? 0 : frames.length;
	}

	public int getFrameLength(int which, int timescale) {
		// Converts hundredths to the timescale with truncation: a delay of 7 at 600 gives 42, a
		// delay of 3 at 30 gives 0.
		return delays[which] * timescale / 100;
	}

	public double getLength() {
		// The sum of all delays in seconds: {10, 20, 30} gives 0.6.
		return getCurrentTimeOf(delays.length) / 100.0;
	}

	private int getCurrentTimeOf(int count) {
		int t = 0;
		for (int i = 0; i < count; i++) {
			t += delays[i];
		}
		return t;
	}

	public int getPreferredTimeScale() {
		return 100;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}

	/** Paints the frame showing at the time (in hundredths of a second) into the bounds. */
	public Rectangle[] paint(Graphics2D g, float time) {
		if (frames == null) return null;
		int t = 0, i = 0;
		// The last frame holds for any later time: with {10, 20, 30}, time 15 picks frame 1 and
		// time 100 stops at frame 2.
		while (i < delays.length - 1 && time >= t + delays[i]) {
			t += delays[i];
			i++;
		}
		Rectangle2D r = getBounds(false, false);
		VisualComponent.drawImage(g, frames[i], r, null);
		return new Rectangle[] { r.getBounds() };
	}
}
