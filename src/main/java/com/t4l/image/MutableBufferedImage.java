package com.t4l.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * A BufferedImage whose properties can be changed after it is built. A property that is not set
 * reads as null.
 */
public class MutableBufferedImage extends BufferedImage {
    Hashtable properties = new Hashtable();

    public MutableBufferedImage(ColorModel cm, WritableRaster raster, boolean isRasterPremultiplied, Hashtable properties) {
        super(cm, raster, isRasterPremultiplied, properties);
        if (properties != null)
            this.properties.putAll(properties);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    public String[] getPropertyNames() {
        return (String[]) properties.keySet().toArray(new String[properties.size()]);
    }
}
