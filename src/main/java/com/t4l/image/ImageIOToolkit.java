/*
 * Reads the common raster formats through javax.imageio and writes them with the first registered
 * writer for the format the suffix names. Writing maps the suffix to a format name, flattens alpha
 * for formats that have none, then sets the JPEG quality from the settings before handing the
 * image to the writer.
 */
package com.t4l.image;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads and writes through javax.imageio. JPEG files are written at the "JPEG Quality" of the
 * settings (0 to 1, 0.85 when none is given).
 */
public class ImageIOToolkit extends ImageToolkit {
    public static final ImageIOToolkit instance = new ImageIOToolkit();

    public String[] getReadableFileTypes() {
        return new String[] {"jpg", "jpeg", "png", "bmp", "gif", "tif"};
    }

    protected Image createImage(InputStream in, String suffix) throws IOException {
        return ImageIO.read(in);
    }

    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings, FeedbackMonitor monitor)
            throws IOException {
        // Suffixes are matched in lower case, and the short forms map to writer names, so "JPG"
        // becomes "jpeg" and "tif" becomes "tiff".
        String format = suffix.toLowerCase();
        if (format.equals("jpg"))
            format = "jpeg";
        else if (format.equals("tif"))
            format = "tiff";
        boolean opaque = format.equals("jpeg") || format.equals("bmp");
        if (opaque && bi.getColorModel().hasAlpha()) {
            // these formats have no alpha: the image is flattened onto white
            BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            // Drawing over the white fill blends each pixel by its alpha, so a pixel at half
            // opacity comes out halfway between its colour and white.
            g.drawImage(bi, 0, 0, null);
            g.dispose();
            bi = rgb;
        }
        Iterator writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext())
            throw new IOException("No image writer for \"" + suffix + "\"");
        ImageWriter writer = (ImageWriter) writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (format.equals("jpeg")) {
                // Explicit mode must be set before a quality can be; a "JPEG Quality" of 0.5 or
                // "0.5" gives 0.5, and none gives 0.85.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(getFloat(settings, "JPEG Quality", .85f));
            }
            writer.write(null, new IIOImage(bi, null, null), param);
        } finally {
            // Both run whether or not the write fails, so the writer and the image stream are
            // released either way.
            writer.dispose();
            ios.close();
        }
    }
}
