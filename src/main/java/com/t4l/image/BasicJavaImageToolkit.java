/*
 * Reads GIF, PNG and JPEG by loading the whole stream into memory and letting ImageIcon decode the
 * bytes. Writing always fails with an IOException.
 */
package com.t4l.image;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Reads the types java.awt.Toolkit decodes itself; it writes none.
 */
public class BasicJavaImageToolkit extends ImageToolkit {

    public String[] getReadableFileTypes() {
        return new String[] {"gif", "png", "jpg"};
    }

    protected Image createImage(InputStream in, String suffix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int k;
        // Reads to the end of the stream, holding the whole file in memory; the stream is not
        // closed here.
        while ((k = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, k);
        }
        ImageIcon icon = new ImageIcon(bytes.toByteArray());
        // ImageIcon reports a width of -1 when decoding fails, so a bad or unsupported file gives
        // null rather than an exception.
        if (icon.getIconWidth() <= 0)
            return null;
        return icon.getImage();
    }

    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings, FeedbackMonitor monitor)
            throws IOException {
        throw new IOException("The basic toolkit writes no images");
    }
}
