/*
 * Reads and writes TIFF files through javax.imageio, listing "tif" as its readable suffix.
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
 * Reads and writes TIFF files through javax.imageio.
 */
public class TiffImageToolkit extends ImageToolkit {

    public String[] getReadableFileTypes() {
        return new String[] {"tif"};
    }

    protected Image createImage(InputStream in, String suffix) throws IOException {
        return ImageIO.read(in);
    }

    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings, FeedbackMonitor monitor)
            throws IOException {
        // The writer is always asked for by the name "tiff", whatever the suffix; false means no
        // TIFF writer is registered, and the settings and monitor are not used.
        if (!ImageIO.write(bi, "tiff", out))
            throw new IOException("No TIFF writer");
    }
}
