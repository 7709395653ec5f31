/*
 * Reads PNG files through javax.imageio and writes them as PNG, either to a stream or as a byte
 * array. The toolkit's write methods always keep alpha; exportPNG with includeAlpha false first
 * copies the image into an opaque RGB image.
 */
package com.t4l.image;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes PNG files, with or without their alpha channel.
 */
public class PngImageToolkit extends ImageToolkit {
    public static final PngImageToolkit instance = new PngImageToolkit();

    public String[] getReadableFileTypes() {
        return new String[] {"png"};
    }

    protected Image createImage(InputStream in, String suffix) throws IOException {
        return ImageIO.read(in);
    }

    /**
     * A shorter form of the write below for callers with no progress monitor, which passes null
     * for it.
     */
    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings) throws IOException {
        writeImage(bi, out, suffix, settings, null);
    }

    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings, FeedbackMonitor monitor)
            throws IOException {
        exportPNG(bi, out, true);
    }

    /**
     * Writes bi to out as a PNG; without alpha, transparent pixels come out black.
     */
    public static void exportPNG(BufferedImage bi, OutputStream out, boolean includeAlpha) throws IOException {
        // Only images whose colour model has alpha need copying; an opaque image is written as it
        // is.
        if (!includeAlpha && bi.getColorModel().hasAlpha()) {
            BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(bi, 0, 0, null);
            g.dispose();
            bi = rgb;
        }
        if (!ImageIO.write(bi, "png", out))
            throw new IOException("No PNG writer");
    }

    /**
     * The image as PNG data, alpha included.
     */
    public static byte[] exportPNG(BufferedImage bi) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes are complete once exportPNG returns, because ImageIO.write has finished
        // writing into the array stream by then.
        exportPNG(bi, out, true);
        return out.toByteArray();
    }
}
