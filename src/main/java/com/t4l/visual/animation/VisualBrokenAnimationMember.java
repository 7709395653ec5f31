/*
 * Stands in for an animation member whose media cannot be played. It keeps the member's stored
 * keys and original file, so the document can still hold, copy and serialize it. Every playback
 * and media query returns zero, null or false, or does nothing. Painting runs the superclass paint
 * and then overlays paintBrokenMember. The current image comes from getBrokenCurrentImage, and the
 * media-type icon is a warning image loaded on first use.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;

public class VisualBrokenAnimationMember extends VisualAnimationMember {
    public VisualBrokenAnimationMember(Repaintable frame, File file, Cancellable cancellable) {
        // The file-based constructor always throws, so instances come only from copies, XML tags
        // or saved key tables.
        throw new IllegalArgumentException("Cannot create a VisualBrokenAnimationMember this way.");
    }

    public VisualBrokenAnimationMember(VisualAnimationMember v) {
        super();
        // The repaint target is taken from the source before assign copies its member data through
        // assignMember.
        this.frame = v.getRepaintable();
        assign(v);
    }

    public VisualBrokenAnimationMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm) {
        if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }
        loadKeys(tag, resourceTable);

        // setOriginalFile runs with the member unlocked, and the lock state read here is put back
        // afterward.
        boolean wasLocked = isLocked();
        setLocked(false);

        URL url = (URL)getValue("animation");
        // Only file: URLs become a File; any other scheme leaves the original file unset.
        if(url != null && url.toString().startsWith("file:")) {
            File file = MiscFile.getFile(url);
            setOriginalFile(file);
        }

        setLocked(wasLocked);

        // Cancellation is checked again after loading, so a cancel raised during loadKeys still
        // aborts construction.
        if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }
    }

    /**
     * Does the same work as the XML constructor, but starts from a key table handed to the
     * superclass.
     */
    protected VisualBrokenAnimationMember(Hashtable memberKeys, FeedbackMonitor pm) {
        super(memberKeys);
        if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }

        boolean wasLocked = isLocked();
        setLocked(false);

        URL url = (URL)getValue("animation");
        if(url != null && url.toString().startsWith("file:")) {
            File file = MiscFile.getFile(url);
            setOriginalFile(file);
        }


        setLocked(wasLocked);

        if(pm != null && pm.isCancelled()) { throw new UserCancelledException(); }
    }

    public void paintMember(float frame, Graphics2D g) {
        super.paintMember(frame, g);
        paintBrokenMember(g);
    }

    /**
     * The warning icon is transient, so it is rebuilt on first request after deserialization.
     */
    transient BufferedImage alertImage;

    public BufferedImage getCurrentImage() { return getBrokenCurrentImage(); }
    public int getCurrentTime() { return 0; }
    public BufferedImage getMediaTypeImage() {
        if(alertImage == null) {
            alertImage = ImageUtilities.createBufferedImage(VisualComponent.class.getResource("resources/iconWarning.png"));
        }
        return alertImage;
    }
    public void pause() {}
    public void setTime(int time) {}
    public void start() {}
    public void stop() {}

    public void assign(Object obj) {
        super.assignMember((VisualMember)obj, false);
    }
    public DocumentNode cloneNode() { return new VisualBrokenAnimationMember(this); }
    public boolean canAdjustFps() { return false; }
    public AudioTrack getAudioTrack(int index) { return null; }
    public int getAudioTrackCount() { return 0; }
    public int getFrameCount() { return 0; }
    public int getFrameLength(int which, int timescale) { return 0; }
    public double getLength() { return 0; }
    public int getPreferredTimeScale() { return 0; }
    public boolean isFrameAlphaEnabled(int frame) { return false; }
    public Rectangle[] paint(Graphics2D g, float frame) { return null; }
    public void setFps(int i) {}

    protected BufferedImage drawControlsImage(int width, int height, boolean enabled) {
        // controls are always drawn disabled and have no clickable areas
        BufferedImage r = super.drawControlsImage(width, height, false);

        if(controlRects != null) { controlRects.clear(); }
        return r;
    }

    /**
     * Adds no fields of its own, so the stream holds only what the superclass writes, and
     * readObject reads back exactly that.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        super.writeObjectData(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        super.readObjectData(in);
    }
}
