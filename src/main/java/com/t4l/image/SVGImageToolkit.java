/*
 * Reads SVG files by rasterizing them into an image, and writes a raster image into a new SVG
 * document that holds it at its own size. Both rely on batik classes being on the class path: the
 * constructor fails without the SVG generator, and RASTERIZE_OK tells callers whether reading can
 * work.
 */
package com.t4l.image;

import com.t4l.svg.SVGRasterizer;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * Reads SVG files by rasterizing them with batik, and writes an image as an SVG file that holds
 * it.
 */
public class SVGImageToolkit extends ImageToolkit {
    /**
     * Whether batik's rasterizer is there to read SVG files.
     */
    public static final boolean RASTERIZE_OK = isPresent("org.apache.batik.transcoder.SVGAbstractTranscoder");

    /**
     * Throwable is caught, not only ClassNotFoundException, so a class that is found but fails to
     * load or link also counts as absent.
     */
    private static boolean isPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @throws ClassNotFoundException when batik's SVG generator is not there.
     */
    public SVGImageToolkit() throws ClassNotFoundException {
        Class.forName("org.apache.batik.svggen.SVGGraphics2D");
    }

    public String[] getReadableFileTypes() {
        return new String[] {"svg"};
    }

    protected Image createImage(InputStream in, String suffix) throws IOException {
        try {
            return new SVGRasterizer(in).getImage();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException e2 = new IOException("The SVG file could not be read");
            e2.initCause(e);
            throw e2;
        }
    }

    public void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings, FeedbackMonitor monitor)
            throws IOException {
        Document document = GenericDOMImplementation.getDOMImplementation().createDocument(null, "svg", null);
        SVGGraphics2D g = new SVGGraphics2D(document);
        g.setSVGCanvasSize(new java.awt.Dimension(bi.getWidth(), bi.getHeight()));
        g.drawImage(bi, 0, 0, null);
        // The output is written as UTF-8 and flushed, not closed, so the caller's stream stays
        // open for the caller to close.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        g.stream(writer, false);
        writer.flush();
    }
}
