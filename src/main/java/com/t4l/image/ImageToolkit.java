package com.t4l.image;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Reads and writes images of the file types it names. ImageUtilities keeps one instance of each
 * toolkit and tries them in its own order of preference for each suffix.
 */
public abstract class ImageToolkit {

    /**
     * The suffixes, without the dot, of the files this toolkit reads.
     */
    public abstract String[] getReadableFileTypes();

    /**
     * Reads an image from a stream of the given type.
     *
     * @return the image, or null when the data could not be read.
     */
    protected abstract Image createImage(InputStream in, String suffix) throws IOException;

    public abstract void writeImage(BufferedImage bi, OutputStream out, String suffix, Map settings,
            FeedbackMonitor monitor) throws IOException;

    public Image createImage(File f, FeedbackMonitor monitor) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            String name = f.getName();
            return createImage(in, name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        } finally {
            in.close();
        }
    }

    public Image createImage(byte[] data, String suffix, FeedbackMonitor monitor) throws IOException {
        return createImage(new ByteArrayInputStream(data), suffix);
    }

    /**
     * The boolean stored under key in settings, or defaultValue when settings is null or holds
     * none. A Boolean or its text is accepted.
     */
    public static boolean getBoolean(Map settings, String key, boolean defaultValue) {
        Object value = settings == null ? null : settings.get(key);
        if (value == null)
            return defaultValue;
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : "true".equalsIgnoreCase(value.toString());
    }

    /**
     * The number stored under key in settings, or defaultValue.
     */
    public static float getFloat(Map settings, String key, float defaultValue) {
        Object value = settings == null ? null : settings.get(key);
        if (value == null)
            return defaultValue;
        return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
    }
}
