/*
 * Reads GIF files and writes images as still GIFs, both through javax.imageio; ImageToolkit's file
 * and byte methods pass their stream to the reader here.
 */
package com.t4l.image;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes still GIF files through javax.imageio, which reduces the colours to a palette.
 */
public class GifImageToolkit extends ImageToolkit {
    public static final GifImageToolkit instance = new GifImageToolkit();

    public String[] getReadableFileTypes() {
        return new String[] {"gif"};
    }

    protected Image createImage(InputStream in, String suffix) throws IOException {
        return ImageIO.read(in);
    }

    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings, FeedbackMonitor monitor)
            throws IOException {
        // ImageIO.write returns false when it finds no writer for "gif", which becomes an
        // IOException; the suffix, settings and monitor are not used.
        if (!ImageIO.write(bi, "gif", out))
            throw new IOException("No GIF writer");
    }
}
