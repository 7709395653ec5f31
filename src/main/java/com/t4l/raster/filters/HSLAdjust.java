/*
 * Shifts hue, offsets saturation and adds a lightness offset to every pixel of an image, writing
 * the result back into the same raster. filterSource unpacks each ARGB int and converts it with
 * PixelUtils.RGBtoHSB to components on a 0..255 scale. It moves hue with a single wrap, clamps
 * saturation, converts back, then adds lightness to each RGB channel and clamps. The three
 * settings are plain fields read on every pass, and toString and fromString round-trip them as
 * name=value text.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.HSLAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class HSLAdjust extends SourceFilter 
{
    /**
     * filterSource scales hue by 127.5, so the default of .5 shifts hue by 63.75 on the 0..255
     * scale; the zero saturation and lightness defaults add nothing.
     */
    public static float DEFAULT_HUE = .5f;
    public static float DEFAULT_SAT = 0.0f;
    public static float DEFAULT_LIG = 0.0f;

    float hue;
    float sat;
    float lig;

    transient HSLAdjustEditor editor;

    public String getName() {
	return ImageFilterUtilities.fxHSL;
    }

    public ImageFilterEditor getEditor() {
	if (editor == null) {
	    editor = new HSLAdjustEditor(this);
	}
	return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
	// A matching editor is pointed back at this filter; anything else, null included, fails
	// instanceof and is replaced by a fresh editor.
	if (editor instanceof HSLAdjustEditor) {
	    this.editor = (HSLAdjustEditor)editor;
	    editor.setImageFilter(this);
	} else {
	    this.editor = new HSLAdjustEditor(this);	
	}
    }

    public HSLAdjust() {
	this(DEFAULT_HUE, DEFAULT_SAT, DEFAULT_LIG);
    }

    public HSLAdjust(float hue, float sat, float lig) {
	this.hue = hue;
	this.sat = sat;
	this.lig = lig;
    }

    public float getLig() {
	return lig;
    }

    public void setLig(float lig) {
	this.lig = lig;
    }

    public float getHue() {
	return hue;
    }

    public void setHue(float hue) {
	this.hue = hue;
    }
    
    public float getSat() {
	return sat;
    }

    public void setSat(float sat) {
	this.sat = sat;
    }

    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification)
    {	
	// Only the preview image is filtered, under the lock shared through ImageFilter, and true
	// reports that a preview was produced.
	synchronized (syncLock) {
	    filter(preview);
	}
	return true;
    }

    public void filterSource(BufferedImage bi) {
	int w = bi.getWidth();
	int h = bi.getHeight();
	
	WritableRaster    raster = bi.getRaster();  

        int arraySize = w * h;
        int[] pixels = Closet.getIntArray(arraySize);
        // With an int array this reads one packed ARGB int per pixel, so the raster must store
        // each pixel as a single int; the array goes back to Closet after setDataElements.
        raster.getDataElements(0,0,w,h,pixels);
    
        int alpha, red, green, blue; 
        float[] hsl = new float[3];
        int[] newColor = new int[3];
        float nhue, nsat;
        int nr, ng, nb;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            alpha = ((pixel >> 24) & 0xff);            
            red = ((pixel >> 16) & 0xff);
            green = ((pixel >> 8) & 0xff);
            blue = ((pixel >> 0) & 0xff);
    
            // RGB to HSB, components in 0..255
            PixelUtils.RGBtoHSB(red, green, blue, hsl);

            // A hue setting of 1 moves 127.5, half the scale. Example: hsl[0]=200 and hue=.5 give
            // 263.75, which the wrap below turns into 8.75.
            nhue = hsl[0] + (127.5f * hue);
            nsat = hsl[1] + (255 * sat);
            // wrap the hue around
            if (nhue > 255.0f) {
                nhue -= 255.0f;
            }
            if (nhue < 0) {
                nhue = 255.0f + nhue;
            }            
            nhue = PixelUtils.clamp(nhue, 0.0f, 255.0f);
            nsat = PixelUtils.clamp(nsat, 0.0f, 255.0f);
            // HSB to RGB
            PixelUtils.HSBtoRGB(nhue, nsat, hsl[2], newColor);
            // Lightness is a flat offset on each channel, e.g. lig=.2 adds 51; the int cast
            // truncates before the clamp.
            nr = (int) (newColor[0] + (255 * lig));
            ng = (int) (newColor[1] + (255 * lig));
            nb = (int) (newColor[2] + (255 * lig));
            
            nr = PixelUtils.clamp(nr, 0, 255);
            ng = PixelUtils.clamp(ng, 0, 255);
            nb = PixelUtils.clamp(nb, 0, 255);
            
            // Alpha is written back unchanged.
            pixels[i] = ((alpha << 24) 
                      | (nr << 16) 
                      | (ng << 8) 
                      | (nb << 0));
        }

        raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(), pixels);
        
        Closet.putIntArray(pixels);
    }
    
    public Object clone() {
	return new HSLAdjust(hue, sat, lig);
    }
    
    public String toString() {
	return "name=" + getName() + 
	" hue=" + hue +
	" saturation=" + sat +
	" lightness=" + lig;
    }

    public void fromString(String string) {
	try {
	    // Parse failures are swallowed part-way: a missing saturation makes parseFloat throw after
	    // hue was already set, leaving saturation and lightness as they were.
	    Hashtable hash = MiscIO.readTable(string);
	    hue = Float.parseFloat((String)hash.get("hue"));
	    sat = Float.parseFloat((String)hash.get("saturation"));
	    
	    String s = (String)hash.get("lightness");
	    if (s == null) {
		s = (String)hash.get("brightness"); // fallback key
	    }
	    lig = Float.parseFloat(s);
	} catch (NumberFormatException e) {
	} catch (NullPointerException e) {
	}
    }

    
}
