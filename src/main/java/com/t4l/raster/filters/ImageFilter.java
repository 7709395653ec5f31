/*
 * Base type for the filters: subclasses supply the name, the pixel work, clone and filtered
 * bounds, while the persistence, editor and reset hooks default to doing nothing. Preview calls
 * lock on a per-instance object that is transient and rebuilt after deserialization.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class ImageFilter implements Cloneable, Serializable {
    public static String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global.key";

    public abstract String  getName();  

    public boolean isUsed() {
	return true;
    }

    public abstract BufferedImage  filter(BufferedImage bi);
    public abstract Object  clone();
    
    // convenience
    public String getLocalizedName() {
	    return ImageFilterUtilities.getLocalizedName(getName());
    }
    
    public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name=").append(getName());
		return sb.toString();
    }
	
    public void fromString(String string) {
    }
    
    public ImageFilterEditor getEditor() {
	return null;
    }

    public void setEditor(ImageFilterEditor editor) {
    }

    public void reset() {
    }
    public void loadDefaults() {
    }
    
    /**
     * Transient fields come back null when deserialized, so readObject makes a new lock; without
     * it the synchronized blocks would throw NullPointerException.
     */
    transient Object syncLock = new Object();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	syncLock = new Object();
    }
    // filters the full image; no preview is produced, so returns false
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
	synchronized (syncLock) {
	    filter(bi);
	}
		return false;
    }

    public boolean supportsPreview() {
    	return true;
    }
    
	 public abstract Rectangle getFilteredBounds(Rectangle bounds);
    /**
     * Not serialized, and readObject does not restore it, so it is null after deserialization
     * until setFrame is called.
     */
    transient Frame frame = null;
    
    public void setFrame(Frame frame) {
		this.frame = frame;
    }
    
    public Frame getFrame() {
    	return frame;
    }	

}
