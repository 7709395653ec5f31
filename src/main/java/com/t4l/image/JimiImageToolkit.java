/*
 * Writes images through the Jimi library for whatever type the suffix names, and reads nothing: it
 * lists no readable types and its stream reader always throws.
 */
package com.t4l.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes images through Jimi, for the types Jimi has writers for. It reads none.
 */
public class JimiImageToolkit extends ImageToolkit {
    public static final JimiImageToolkit instance = new JimiImageToolkit();

    public String[] getReadableFileTypes() {
        return new String[0];
    }

    protected Image createImage(InputStream in, String suffix) throws IOException {
        throw new IOException("Jimi reads no images here");
    }

    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings, FeedbackMonitor monitor)
            throws IOException {
        // The suffix becomes a MIME type, so "png" asks Jimi for an "image/png" writer; the
        // settings and monitor are not used.
        JimiWriter writer = Jimi.createJimiWriter("image/" + suffix, out);
        writer.setSource(bi);
        writer.putImage(out);
    }
}
