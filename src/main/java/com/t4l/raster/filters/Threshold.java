/*
 * Reduces each colour channel to fully on or fully off by comparing it with a cut-off set by
 * amount, keeps alpha unchanged, and writes the result back into the same image. amount acts as a
 * fraction of 255.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.ThresholdEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Threshold extends SourceFilter{
	
	static public float DEFAULT_AMOUNT = 0.5f;

	float amount;
	transient ThresholdEditor editor;
		
	public Threshold(){this(DEFAULT_AMOUNT);}
	
	public Threshold(float amount){
		this.amount = amount;
	}
	
	public String getName(){return "fxThreshold";}
		
	public void setAmount(float amount){ 
		this.amount = amount;
	}
	public float getAmount(){return amount;}
	
	public boolean previewFilter(BufferedImage bi,BufferedImage preview,Rectangle2D rect, double maginification){
		// The preview gets the full filter whatever the magnification, because a per-pixel cut-off
		// looks the same at any scale.
		synchronized(syncLock){filter(preview);}
		return true;
	}
	
	public void filterSource(BufferedImage bi){
		final int width = bi.getWidth();
		final int height = bi.getHeight();
		final WritableRaster raster = bi.getRaster();
		final int arraySize = width * height;
		int[] savePixels= Closet.getIntArray(arraySize);
		raster.getDataElements(0,0,width, height,savePixels);
		int r, g, b, pixel, alpha;
		// Channels strictly above step become 255 and the rest become 0: amount 0.5 gives step
		// 127, so 128 becomes 255 and 127 becomes 0; amount 1 turns every channel off.
		final int step = (int)(255*amount);
		for (int i = 0; i < savePixels.length; i++){
			pixel = savePixels[i];
			alpha = (pixel >> 24) & 0xff;
			r = (pixel >> 16) & 0xff;
			g = (pixel >> 8) & 0xff;
			b = (pixel >> 0) & 0xff;
			if (r > step) { r = 255; }else{ r = 0; }
			if (g > step) { g = 255; }else{ g = 0; }
			if (b > step) { b = 255;}else{ b = 0; }
			int rgb = (alpha << 24)|(r << 16)|(g << 8)|(b << 0);  
			savePixels[i] = rgb;
		}
		raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
		Closet.putIntArray(savePixels);		
	}
	
	public ImageFilterEditor getEditor(){
		if(editor==null) editor = new ThresholdEditor(this);
		return editor;
	}
	
	public void setEditor(ImageFilterEditor editor){
		if (editor instanceof ThresholdEditor) {
			this.editor = (ThresholdEditor) editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new ThresholdEditor(this);
		}
	}
	
	public Object clone(){
		return new Threshold(amount);
	}
}
