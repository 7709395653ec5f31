/*
 * Maps filter keys to ImageFilter classes, builds filters by reflection, hands out one cached
 * instance per key, and converts filters to and from settings text. getImageFilter checks the
 * static cache and otherwise calls buildFilter. buildFilter normalizes legacy names with
 * convert_webblender_key, picks a class name and constructor arguments, and creates the filter
 * through Reflection. The three-argument getImageFilter then applies the settings and, for
 * MergeImage and MultiFilter, loads the image named by the resource entry from the resources map.
 * encodeImageFilter goes the other way, storing those images as PNG resources and returning the
 * settings text, optionally wrapped in a filter tag.
 */
package com.t4l.raster.filters;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.reflect.Reflection;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

// wraps creation and locality things.
public class ImageFilterUtilities 
{
	// artistic
 	public static final String fxColoredPencil = "fxColoredPencil";
	public static final String fxCrosshatch    = "fxCrosshatch";
  	public static final String fxGraphicPen    = "fxGraphicPen";
  	public static final String fxMosaic        = "fxMosaic";
  	public static final String fxOilPaint      = "fxOilPaint";
 	public static final String fxPastels      = "fxPastels";
  	public static final String fxScribble      = "fxScribble";
  	public static final String fxStainedGlass  = "fxStainedGlass";
 	public static final String fxStipple      = "fxStipple";
 	public static final String fxWaterColor    = "fxWaterColor";
    // distort
    public static final String fxBevel = "fxBevel";
    public static final String fxCool3D = "fxCool3D";
    public static final String fxCoolEdge = "fxCoolEdge";
    public static final String fxExplode = "fxExplode";
    public static final String fxJumble = "fxJumble";
    public static final String fxPageCurl = "fxPageCurl";
    public static final String fxPinch = "fxPinch";
    public static final String fxRipple = "fxRipple";
    public static final String fxScatter = "fxScatter";
    public static final String fxSwirl = "fxSwirl";
    // lighten
    public static final String fxAutoEnhance = "fxAutoEnhance";
    public static final String fxBrightness = "fxBrightness";
    public static final String fxHSL = "fxHSL";
    public static final String fxHSB = "fxHSB";
    public static final String fxLevels =  "fxLevels";
    public static final String fxRemoveNoise = "fxRemoveNoise";
    public static final String fxSharpen =  "fxSharpen";
    public static final String fxSoften = "fxSoften";        
    // photo
    public static final String fxBlur = "fxBlur";
    public static final String fxDuotone = "fxDuotone";
    public static final String fxGrayscale = "fxGrayscale";
    public static final String fxLensFlare = "fxLensFlare";
    public static final String fxMotionBlur = "fxMotionBlur";
    public static final String fxNegative = "fxNegative";
    public static final String fxRedEyeReduction = "fxRedEyeReduction";
    public static final String fxSepia = "fxSepia";
    public static final String fxSolarize = "fxSolarize";
    public static final String fxBlockPrint = "fxBlockPrint";
    public static final String fxEdge = "fxEdge";
    public static final String fxEmboss = "fxEmboss";
    public static final String fxNoise      = "fxNoise";
    public static final String fxSeamless = "fxSeamless";
    public static final String fxTexture = "fxTexture";
    public static final String fxThreshold   = "fxThreshold";
    // special ones..
    public static final String fxMergeImage = "fxMergeImage";
    public static final String fxOpacity = "fxOpacity";
    public static final String fxPoster = "fxPoster";
    public static final String fxMulti = "fxMulti";
    public static final String fxChromakey = "fxChromakey";
    
    // cache of built filters by key
    static Hashtable filters = new Hashtable();
    
    /**
     * A null key makes Hashtable.get throw NullPointerException before buildFilter is reached. The
     * cache is keyed by the caller's string before conversion, so "hsl" and "fxHSL" each get their
     * own HSLAdjust. A key that fails to build throws and is not cached.
     */
    public static ImageFilter getImageFilter(String key) {
	    if (filters.get(key) != null) {
		return (ImageFilter) filters.get(key);
	    }
  	    ImageFilter n = buildFilter(key);
	    filters.put(key, n);
	    return n;
    }       
	
    /**
     * The filter comes from the shared cache, so fromString changes it for every holder of that
     * key; null settings keep its current values.
     */
    public static ImageFilter getImageFilter(String name, String settings, Map resources) {
	    ImageFilter f = getImageFilter(name);
	    if (f == null) {
		    throw new RuntimeException("Unable to create and image filter: " + name);
	    }
	    if (settings != null) {
		    f.fromString(settings);
	    }
	    
	// The resource entry of the settings names an entry in resources; a File or URL is decoded
	// into the MergeImage, while anything else, a missing name included, is only logged and the
	// previous image stays.
	if (f instanceof MergeImage && resources != null) {
		Hashtable hash = MiscIO.readTable(settings);
	    	String resourceName = (String)hash.get("resource");
	    		Object obj = resources.get(resourceName);
	    		if (obj instanceof File) {
		    		((MergeImage)f).setImage(ImageUtilities.createBufferedImage((File)obj));
	    		} else if (obj instanceof URL) {
		    		((MergeImage)f).setImage(ImageUtilities.createBufferedImage((URL)obj));
	    		} else {
		    		// Logged to standard error only; the filter is still returned with its
		    		// settings applied.
		    		System.err.println("Unable to load up the file for MergeImage filter resourceName="+resourceName+ " obj="+obj);
	    		}
	    	} else if (f instanceof MultiFilter && resources != null) {
	    		Hashtable hash = MiscIO.readTable(settings);
	    		String resourceName = (String)hash.get("resource");
	    		if (resourceName != null) {
			    		Object obj = resources.get(resourceName);
		    			if (obj instanceof File) {
		    				((MultiFilter)f).setImage(ImageUtilities.createBufferedImage((File)obj));
		    			} else if (obj instanceof URL) {
		    				((MultiFilter)f).setImage(ImageUtilities.createBufferedImage((URL)obj));
		    			} else {
		    				System.err.println("Unable to load up the file for MultiFilter filter resourceName="+resourceName+ " obj="+obj);
				}
	    		} else {
			    	// no resource: clear the sub image
			    	((MultiFilter)f).setImage(null);
	    		}
	    	}
		    return f;
   }	

	    /**
	     * Encloses text in a tag of the given type, e.g. wrap("name=fxHSL", "filter") gives
	     * "<filter>name=fxHSL</filter>".
	     */
	    private static String wrap(String text, String type) {
		    return new StringBuffer().append("<").append(type).append(">").append(text).append("</").append(type).append(">").toString();
	    }
	
	    /**
	     * Produces the text that getImageFilter reads back. MergeImage and MultiFilter images are
	     * added to the resource manager with "pattern.png" as the suggested name, and the name it
	     * returns goes into the resource entry. Any failure there is logged and yields "" or, when
	     * wrapping, "<null></null>".
	     */
	    public static String encodeImageFilter(ImageFilter filter,ResourceManager rm,boolean wrap) {
		if (filter instanceof MergeImage) {
			try {
				MergeImage mergeImage = (MergeImage)filter;
				final BufferedImage bi = mergeImage.getImage();
				// The writer captures bi and encodes it as PNG whenever the resource manager calls
				// encodeResource.
				String resourceName = rm.addUniqueResource("pattern.png",new EncodedResourceWriter() {
					public void encodeResource(OutputStream out) throws IOException { 
						ImageUtilities.writePNG(bi,out);
					}
					public boolean isComparable() { return true; }
				});
				// MergeImage text is built by hand rather than from toString, carrying only the
				// resource name and the alpha as opacity.
				String s = "fxMergeImage resource="+resourceName + " opacity=" + mergeImage.getAlpha();
				if (!wrap) return s;
				return wrap(s,"filter");
			} catch (Exception e) {
				ErrorManager.println(e);
				if (wrap) return wrap("","null");
				return "";
			}
		} else if (filter instanceof MultiFilter) {
			try {
				MultiFilter multiFilter = (MultiFilter)filter;
				final BufferedImage bi = multiFilter.getImage();
				// Without a sub image no resource entry is written, which getImageFilter reads
				// back as a cleared image.
				if (bi != null) {
					// has a sub image, so store it as a resource
					String resourceName = rm.addUniqueResource("pattern.png",new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi,out);
						}
						public boolean isComparable() { return true; }
					});
					String s = multiFilter.toString() + " resource="+resourceName;
					if (wrap) return wrap(s,"filter");
					return s;
				} else {
					String s = multiFilter.toString();
					if (!wrap) return s;
					return wrap(s,"filter");
				}			
			} catch(Exception e) {
				ErrorManager.println(e);
				if (wrap) return wrap("","null");
				return "";
		    }
	    }
	    // Any other filter is written from its own toString; the base class gives only name=<key>.
	    String s = filter.toString();
	    if (wrap) return wrap(s,"filter");
	    return s;
    }
    
    
    /**
     * Legacy names are converted first, so null is the only input rejected here; unknown keys fail
     * in getClassName. Example: "hsl" becomes fxHSL, maps to com.t4l.raster.filters.HSLAdjust and
     * is created with an empty argument array.
     */
    public static ImageFilter buildFilter(String key) {
        key = convert_webblender_key(key);
        if (key == null) {
            throw new IllegalArgumentException("Asked to create null filter key.");
    	}
        String className = getClassName(key);
        Object[] args = getArguments(key);
        return (ImageFilter)Reflection.create(className,args);
    }
 
    // constructor arguments for filter classes shared by several keys
    private static Object[] getArguments(String key) {
        if (key.equals(fxExplode)) {
            return new Object[] {fxExplode};
        } else if (key.equals(fxPinch)) {
            return new Object[] {fxPinch};
        }
        return new Object[] {};
    }
    
    /**
     * Exact, case-sensitive match of the converted key to a fully qualified class name; FishEye is
     * the one class reached by two keys.
     */
    private static String getClassName(String key) {
        if (key.equals(fxAutoEnhance)) {
            return "com.t4l.raster.filters.AutoEnhance";
        } else if (key.equals(fxBevel)) {
            return "com.t4l.raster.filters.Bevel";
        } else if (key.equals(fxBlockPrint)) {
            return "com.t4l.raster.filters.BlockPrint";
        } else if (key.equals(fxBlur)) {
            return "com.t4l.raster.filters.Blur";
        } else if (key.equals(fxBrightness)) {
            return "com.t4l.raster.filters.BrightnessContrast";
        } else if (key.equals(fxChromakey)) {
            return "com.t4l.raster.filters.Chromakey";
    	} else if (key.equals(fxColoredPencil)) {
            return "com.t4l.raster.filters.ColoredPencil";
        } else if (key.equals(fxCool3D)) {
            return "com.t4l.raster.filters.Cool3D";
        } else if (key.equals(fxCoolEdge)) {
            return "com.t4l.raster.filters.CoolEdge";
        } else if (key.equals(fxCrosshatch)) {
            return "com.t4l.raster.filters.Crosshatch";
        } else if (key.equals(fxDuotone)) {
            return "com.t4l.raster.filters.DuoTone";
        } else if (key.equals(fxEmboss)) {
            return "com.t4l.raster.filters.Emboss";
        } else if (key.equals(fxEdge)) {
            return "com.t4l.raster.filters.Edge";
        } else if (key.equals(fxExplode)) {
            return "com.t4l.raster.filters.FishEye";
        } else if (key.equals(fxGraphicPen)) {
            return "com.t4l.raster.filters.GraphicPen";
        } else if (key.equals(fxGrayscale)) {
            return "com.t4l.raster.filters.GrayScale";    
        } else if (key.equals(fxHSB)) {
            return "com.t4l.raster.filters.HSBAdjust";    
        } else if (key.equals(fxHSL)) {
            return "com.t4l.raster.filters.HSLAdjust";    
        } else if (key.equals(fxLensFlare)) {
            return "com.t4l.raster.filters.LensFlare";    
        } else if (key.equals(fxLevels)) {
            return "com.t4l.raster.filters.Levels";    
        } else if (key.equals(fxJumble)) {
            return "com.t4l.raster.filters.Jumble";            
        } else if (key.equals(fxOpacity)) {
            return "com.t4l.raster.filters.Opacity";    
        } else if (key.equals(fxNegative)) {
            return "com.t4l.raster.filters.Negative";    
        } else if (key.equals(fxMergeImage)) {
            return "com.t4l.raster.filters.MergeImage";    
        } else if (key.equals(fxMosaic)) {
            return "com.t4l.raster.filters.Mosaic";    
        } else if (key.equals(fxMotionBlur)) {
            return "com.t4l.raster.filters.MotionBlur";    
        } else if (key.equals(fxMulti)) {
            return "com.t4l.raster.filters.MultiFilter";
    	} else if (key.equals(fxNoise)) {
            return "com.t4l.raster.filters.Noise";
        } else if (key.equals(fxOilPaint)) {
            return "com.t4l.raster.filters.OilPaint";
        } else if (key.equals(fxPageCurl)) {
            return "com.t4l.raster.filters.PageCurl";
        } else if (key.equals(fxPastels)) {
            return "com.t4l.raster.filters.Pastel";
        } else if (key.equals(fxPinch)) {
            return "com.t4l.raster.filters.FishEye";
        } else if (key.equals(fxRedEyeReduction)) {
            return "com.t4l.raster.filters.RedEyeReduction";           
        } else if (key.equals(fxRemoveNoise)) {
            return "com.t4l.raster.filters.RemoveNoise";
        } else if (key.equals(fxRipple)) {
            return "com.t4l.raster.filters.Ripple";
        } else if (key.equals(fxScatter)) {
            return "com.t4l.raster.filters.Scatter";
        } else if (key.equals(fxScribble)) {
            return "com.t4l.raster.filters.Scribble";
        } else if (key.equals(fxSeamless)) {
            return "com.t4l.raster.filters.Seamless";
        } else if (key.equals(fxSepia)) {
            return "com.t4l.raster.filters.Sepia";
        } else if (key.equals(fxSharpen)) {
            return "com.t4l.raster.filters.Sharpen";
        } else if (key.equals(fxSoften)) {
            return "com.t4l.raster.filters.Soften";
        } else if (key.equals(fxSolarize)) {
            return "com.t4l.raster.filters.Solarize";
        } else if (key.equals(fxStainedGlass)) {
            return "com.t4l.raster.filters.StainedGlass";
        } else if (key.equals(fxStipple)) {
            return "com.t4l.raster.filters.Stipple";
        } else if (key.equals(fxSwirl)) {
            return "com.t4l.raster.filters.Swirl";
        } else if (key.equals(fxTexture)) {
            return "com.t4l.raster.filters.Texture";
        } else if (key.equals(fxThreshold)) {
            return "com.t4l.raster.filters.Threshold";
        } else if (key.equals(fxWaterColor)) {
            return "com.t4l.raster.filters.WaterColor";
    	}
    	// Reached for any key without a branch; the exception propagates out of getImageFilter, so
    	// nothing is cached.
    	throw new IllegalArgumentException("Asked to create unknown filter: " + key);
    }
    
    /**
     * Falls back to the key with an asterisk when Strings.Get returns null, e.g. "fxBlur" becomes
     * "fxBlur*".
     */
    public static String getLocalizedName(String name) {
		String ret = Strings.Get(name);
		if (ret == null) {
	    		ret = name + "*";
		}
	    return ret;
    }
    
    /**
     * Translates older lowercase names into fx keys; null stays null so buildFilter can reject it,
     * and any other name, every fx key included, passes through unchanged.
     */
    static String convert_webblender_key(String name) {
	    if (name == null) {
	    	return null;
	    } else if (name.equals("brightness_contrast")) {
	    	return fxBrightness;
	    } else if (name.equals("opacity")) {
	    	return fxOpacity;
	    } else if (name.equals("merge_image")) {
	    	return fxMergeImage;
	    } else if (name.equals("negative")) {
	    	return fxNegative;
	    } else if (name.equals("hsl")) {
	    	return fxHSL;   
	    } else if (name.equals("hsb")) {
	    	// The legacy "hsb" name also resolves to fxHSL and so builds HSLAdjust; only the exact
	    	// key fxHSB reaches HSBAdjust.
	    	return fxHSL; 
	    } 
	    return name;
    }    
}
