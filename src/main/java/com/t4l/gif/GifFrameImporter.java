/*
 * Wraps a VisualGIFAnimationMember and hands out its frames one at a time. Each nextFrame paints
 * the member at a running time, then advances that time by the frame's length in the member's
 * preferred time scale. Frames come strictly in order, and nothing resets the position.
 */
package com.t4l.gif;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Reads the frames of an animated GIF in order, each drawn over the ones before it, with the
 * delays the file gives, in hundredths of a second.
 */
public class GifFrameImporter implements FrameImporter {
    final VisualGIFAnimationMember gif;
    /**
     * Index of the frame nextFrame will return.
     */
    int next = 0;
    /**
     * Start time of the next frame, the sum of the earlier frame lengths.
     */
    int time = 0;

    public GifFrameImporter(File file) throws IOException {
        gif = new VisualGIFAnimationMember(null, file, null);
    }

    public Dimension getSize() {
        BufferedImage first = gif.getMediaTypeImage();
        return new Dimension(first.getWidth(), first.getHeight());
    }

    public int getImageType() {
        return BufferedImage.TYPE_INT_ARGB;
    }

    public boolean hasNext() {
        return next < gif.getFrameCount();
    }

    public BufferedImage nextFrame(BufferedImage dest) {
        if (!hasNext())
            return null;
        if (dest == null) {
            Dimension d = getSize();
            // Without a buffer, a new ARGB image the size of the first frame is made; otherwise
            // dest is painted over and returned.
            dest = new BufferedImage(d.width, d.height, getImageType());
        }
        Graphics2D g = dest.createGraphics();
        // Src replaces the pixels the member paints, alpha included, instead of blending them over
        // a reused buffer's old content.
        g.setComposite(AlphaComposite.Src);
        gif.paint(g, time);
        g.dispose();
        // With lengths 10 and 20, frame 0 paints at 0, frame 1 at 10 and frame 2 at 30.
        time += getFrameLength(next++);
        return dest;
    }

    public int getFrameLength(int n) {
        return gif.getFrameLength(n, getTimeScale());
    }

    public int getTimeScale() {
        return gif.getPreferredTimeScale();
    }

    public AudioTrack[] getAudioTracks() {
        return new AudioTrack[0];
    }

    public void dispose() {
    }
}
