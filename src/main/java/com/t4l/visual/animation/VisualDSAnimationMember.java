/*
 * Plays a video file as a document member through a dsj DSFiltergraph. loadMovie opens the graph,
 * records its duration and display size, grabs the opening frame into currentImage and caches that
 * frame to a file. stop keeps the frame at time 0 and disposes the graph; getCurrentImage, start
 * and setTime reopen it when needed. While playing, an AnimatorThread scheduled every 25 units
 * requests repaints and loops or stops at the end. A failed load sets loadFailed, after which the
 * broken image is shown and loadMovie tries nothing more.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import de.humatic.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class VisualDSAnimationMember extends VisualAnimationMember {
    public final static long serialVersionUID = 1945377754037544447L;

    /**
     * Built on the first call and kept, so later calls return the same array.
     */
    static String[] supported = null;
    public static String[] getSupportedFileTypes() {
        if(supported == null) {
            Vector v = new Vector();
            v.add("avi");
            v.add("wmv");
            v.add("mp4");
            v.add("mpg");
            v.add("mpeg");
            v.add("flv");
            v.add("asf");

            v.add("divx");
            v.add("dv");
            v.add("3gp");

            // The list holds ten extensions, with no leading dots.
            supported = (String[])v.toArray(new String[v.size()]);
        }
        return supported;
    }

    /**
     * -1 means the display size is not yet known; movieGetImage refuses to grab a frame until both
     * are set.
     */
    private int imageWidth = -1, imageHeight = -1;
    int frameIndex = 0;
    transient BufferedImage currentImage;
    /**
     * File returned by MiscAWT.cache for the opening frame; it is written out with the member.
     */
    transient File keyframeImageCache;

    /**
     * Null before loading, after stop and after a failed load.
     */
    transient DSFiltergraph movie;

    transient int time = 0;
    /**
     * Graph duration read at load; getLength reports it.
     */
    int length = 0;

    transient AnimatorThread runnable = new AnimatorThread();
    transient long lastCall = 0L;

    /**
     * On each tick it returns early when there is no repaint target, the member is hidden or it is
     * paused; otherwise it requests a repaint and handles the end of the movie.
     */
    class AnimatorThread implements Runnable {
        public void run() {
            if(frame == null) { return; }
            if(!isVisible()) { return; }
            if(isPaused()) { return; }

            needToRepaint();

            // The field is read once, so the checks and calls below use one graph even if stop
            // clears the field meanwhile.
            DSFiltergraph m = movie;
            if(m == null) { return; }

            // at the end of the movie, either loop back to the start or stop
            if(
                (m.getTime()) >= m.getDuration()
            ) {
                // Looping seeks back to 0 and keeps playing; otherwise stop releases the graph.
                if(isLooping()) {
                    m.setTimeValue(0);
                } else {
                    stop();
                }
            }
        }
    }

    /**
     * Opens the file at once and lets loadMovie exceptions propagate. Bounds take the native size,
     * so a 640x480 video gets bounds (0, 0, 640, 480).
     */
    public VisualDSAnimationMember(Repaintable frame, File file, Cancellable cancellable) throws Exception {
        super();

        setRepaintable(frame);
        setOriginalFile(file);
        setName(MiscIO.getHumanReadableFileName(file));
        loadMovie(true);
        setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
    }

    /**
     * Copies the frame pixels into a freshly checked-out ARGB image, so the copy never draws into
     * the source's buffer. No graph is opened, and getCurrentImage returns the copied frame.
     */
    public VisualDSAnimationMember(VisualDSAnimationMember v) {
        super();
        this.frame = v.getRepaintable();
        assign(v);
        this.imageWidth = v.imageWidth;
        this.imageHeight = v.imageHeight;
        this.length = v.length;
        if(v.currentImage != null) {
            this.currentImage = ImageUtilities.checkoutImage(v.currentImage.getWidth(), v.currentImage.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = this.currentImage.createGraphics();
            g.drawImage(v.currentImage, 0, 0, null);
            g.dispose();
        }
    }

    /**
     * Prefers a file: URL stored under "animation", then the original file if it exists and is
     * readable. With neither, it throws.
     */
    public VisualDSAnimationMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm) throws Exception {
        if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }
        loadKeys(tag, resourceTable);

        boolean wasLocked = isLocked();
        setLocked(false);

        File file = null;
        URL url = (URL)getValue("animation");

        if(url != null && url.toString().startsWith("file:")) {
            file = MiscFile.getFile(url);
        } else {
            File f = getOriginalFile();
            if(f != null && f.exists() && f.canRead()) {
                file = f;
            }
        }
        if(file != null) {


            setOriginalFile(file);
            setOriginalFile(file);
            loadMovie(true);

            // Saved bounds are kept; only a member with no bounds gets the video's native size.
            if(getValue("bounds") == null) {
                Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
                setBounds(r);
            }

            setLocked(wasLocked);

            if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }
        } else {
            throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }
    }

    /**
     * Unlike the XML constructor, a failed load is printed and swallowed, so the member is still
     * created and shows the broken image.
     */
    public VisualDSAnimationMember(Hashtable memberKeys, FeedbackMonitor pm) {
        super(memberKeys);
        if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }

        boolean wasLocked = isLocked();
        setLocked(false);

        File file = null;
        URL url = (URL)getValue("animation");

        if(url != null && url.toString().startsWith("file:")) {
            file = MiscFile.getFile(url);
        } else {
            File f = getOriginalFile();
            if(f != null && f.exists() && f.canRead()) {
                file = f;
            }
        }
        if(file != null) {
            setOriginalFile(file);
            setOriginalFile(file);
            try {
                loadMovie(true);
            } catch(Exception  e) { e.printStackTrace(); }

            if(getValue("bounds") == null) {
                Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
                setBounds(r);
            }

            setLocked(wasLocked);

            if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }
        } else {
            throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }
    }

    /**
     * Once set, loadMovie returns at once and getCurrentImage returns the broken image; nothing in
     * this class clears it.
     */
    private boolean loadFailed = false;

    private void loadMovie(boolean stopAfterLoad) throws Exception {
        if(loadFailed) { return; }

        try {
            movie = DSFiltergraph.createDSFiltergraph(getOriginalFile().getAbsolutePath(),
                2, null);

            length = movie.getDuration();

            // Seeking to 0 and pausing before the grab makes currentImage the opening frame.
            movie.setTimeValue(0);
            movie.pause();
            Dimension d = movie.getDisplaySize();
            imageWidth = d.width;
            imageHeight = d.height;

            // The grab comes after the size is stored because movieGetImage needs both dimensions.
            currentImage = movieGetImage();
            keyframeImageCache = MiscAWT.cache(getUniqueID(), currentImage);
            if(stopAfterLoad) stop();
        } catch(Exception  e) { 
            // Disposes any partly opened graph, switches to the broken image, marks the failure
            // and rethrows.
            if(movie != null) { movie.dispose(); }
            movie = null;
            currentImage = getBrokenCurrentImage();
            loadFailed = true;
            throw(e);
        }
    }

    /**
     * Reuses the currentImage buffer, allocating one only when it is null, so callers receive that
     * same object.
     */
    private BufferedImage movieGetImage() {
        if(movie != null && imageWidth != -1 && imageHeight != -1) {
            if(currentImage == null)
                currentImage = ImageUtilities.checkoutImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB, true);

            movie.redraw();

            Graphics2D g = currentImage.createGraphics();
            g.drawImage(movie.getImage(), 0, 0, null);
            g.dispose();
            return currentImage;
        } else{
            throw new NullPointerException("Can't get movie image before loading movie.");
        }
    }

    /**
     * Marking the member paused lets a later start resume from the current position instead of
     * restarting.
     */
    public void pause() {
        setRunning(true);
        setPaused(true);
        if(movie != null) {
            movie.pause();
        }
    }

    public void start() {
        setRunning(true);

        // Resumes only when a graph is open and paused, without scheduling the timer again.
        if(movie != null && isPaused()) {
            setPaused(false);
            movie.play();
            return;
        }

        setPaused(false);

        frameIndex = 0;

        // After stop the graph is null, so it is reopened with stopAfterLoad false to keep it open
        // for playback.
        if(movie == null) {
            try {
                loadMovie(false);
            } catch(Exception  e) { e.printStackTrace(); }
        }

        if(movie != null) {
            movie.setTimeValue(0);
            // With no repaint target, the graph is only seeked; neither the timer nor playback
            // starts.
            if(frame != null) {
                if(runnable == null) { runnable = new AnimatorThread(); }
                ActionManager.scheduleTimedRunnable(runnable, 25);
                movie.play();
            }
        }
    }

    /**
     * Grabs the frame at time 0 before disposing the graph, so a stopped member shows its opening
     * frame; the next use reloads.
     */
    public synchronized void stop() {
        setRunning(false);
        if(runnable != null) { ActionManager.stopRunnable(runnable); }
        if(movie != null) {
            movie.pause();
            movie.setTimeValue(0);
            currentImage = movieGetImage();
            movie.stop();
            movie.dispose();
            movie = null;
        }
    }

    public void assign(Object obj) {
        super.assignMember((VisualMember)obj, false);
        // Only another DS member supplies the original file and size; other members contribute
        // just member data.
        if(obj instanceof VisualDSAnimationMember) {
            VisualDSAnimationMember i = (VisualDSAnimationMember)obj;
            setOriginalFile(i.getOriginalFile());
            imageWidth = i.imageWidth;
            imageHeight = i.imageHeight;
        }
    }

    public DocumentNode cloneNode() { return new VisualDSAnimationMember(this); }

    public boolean canAdjustFps() { return false; }

    public AudioTrack getAudioTrack(int index) {
        return null;
    }

    public int getAudioTrackCount() {
        return 0;
    }

    public int getFrameCount() {
        return -1;
    }

    public int getFrameLength(int which, int timescale) {
        return -1;
    }

    public double getLength() {
        return (double)length;
    }

    public int getPreferredTimeScale() {
        return 1000;
    }

    public boolean isFrameAlphaEnabled(int frame) { return true; }

    /**
     * Translates by the negative bounds origin around drawImage, then undoes the shift. Returns
     * one rectangle of the member's size at the origin, or null when there is no image or an
     * exception occurs.
     */
    public Rectangle[] paint(Graphics2D g, float frame) {
        try {
            // The frame argument is used as a graph time and truncated to an int. With no graph
            // open, the last grabbed frame is drawn.
            if(movie != null) { movie.setTimeValue((int)frame); }
            BufferedImage bi = getCurrentImage();
            if(bi != null) {
                Rectangle2D r = getBounds(false, true);
                g.translate(-r.getX(), -r.getY());
                drawImage(g, bi, r, null);
                g.translate(r.getX(), r.getY());
            } else {
                return null;
            }
            return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
        } catch(Exception  e) {
            e.printStackTrace();
            return null;
        }
    }
    public void setFps(int i) { }


    transient int lastIndex = -1;

    private final static float version = 1.1f;
    BufferedImage mtImage;


    /**
     * With the graph closed and a saved frame, that frame is returned; after a failed load, the
     * broken image. With the graph closed and no frame, it loads, which grabs the opening frame
     * and closes the graph. With the graph open, it grabs the current frame.
     */
    public BufferedImage getCurrentImage() {
        if(currentImage != null && movie == null) {
            return currentImage;
        } else {
            if(loadFailed) {
                return getBrokenCurrentImage();
            } else {
                try {
                    if(movie == null) {
                        loadMovie(true);
                    } else {
                        currentImage = movieGetImage();
                    }
                } catch(Exception  e) { e.printStackTrace(); }
                return currentImage;
            }
        }
    }

    /**
     * Stream order is version, superclass data, width, height, original file and cache file;
     * readObject must read in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(version);
        super.writeObjectData(out);
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
        out.writeObject(getOriginalFile());
        out.writeObject(keyframeImageCache);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The version is read and discarded.
        in.readFloat();
        super.readObjectData(in);
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        setOriginalFile((File)in.readObject());
        keyframeImageCache = (File)in.readObject();

        // Reloading grabs the opening frame; failures are ignored, leaving loadFailed set.
        try {
            loadMovie(true);
        } catch(Exception  e) { }
    }

    public int getCurrentTime() {
        if(movie == null) {
            return 0;
        }

        try {
            return movie.getTime();
        } catch(Exception e) { }
        return 0;
    }

    /**
     * Opens the graph and keeps it open if it was closed, then clamps the time to the range 0 to
     * duration. With a duration of 60000, -5 becomes 0 and 90000 becomes 60000. If no graph could
     * be opened, the resulting exception is swallowed.
     */
    public void setTime(int time) {
        if(movie == null) {
            try {
                loadMovie(false);
            } catch(Exception  e) { e.printStackTrace(); }
        }
        try {
            if(time < 0) { time = 0; }
            if(time > movie.getDuration()) { time = movie.getDuration(); }

            movie.setTimeValue(time);
            needToRepaint();
        } catch(Exception e) { }
    }

    /**
     * The icon is loaded once and kept in mtImage.
     */
    public BufferedImage getMediaTypeImage() {
        if(mtImage == null) {
            mtImage = Tech4Learning.getImage("visual/animation/resources/ds_resource.png");
        }
        return mtImage;
    }
}
