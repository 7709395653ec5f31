/*
 * Imitates a watercolour look by running three other filters on the image in turn: Scatter with
 * this filter's amount, then a light Blur (0.1) and a lighter Sharpen (0.05), each working in
 * place on the same image.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.WaterColorEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class WaterColor extends SourceFilter {
	static public float DEFAULT_AMOUNT = 0.5F;
	
	float amount;
	transient WaterColorEditor editor;

	/**
	 * The helper filters are built on first use and are transient, so they are recreated rather
	 * than saved with the filter.
	 */
	transient Scatter scatter;
	transient Blur blur;
	transient Sharpen sharpen;
	
	public String getName() {
		return "fxWaterColor";
	}

	public ImageFilterEditor getEditor() {
		if (editor == null){
			editor = new WaterColorEditor(this);
		}
		return editor;
	}
	
	public void setEditor(ImageFilterEditor editor){
		if (editor instanceof WaterColorEditor) {
			this.editor = (WaterColorEditor) editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new WaterColorEditor(this);
		}
	}
	
	public WaterColor() {
		this(DEFAULT_AMOUNT);
	}

	public WaterColor(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public boolean previewFilter(BufferedImage bi, BufferedImage preview,Rectangle2D rect,double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

	public void filterSource(BufferedImage bi) {
		if (scatter==null) scatter = new Scatter();
		scatter.setAmount(amount);
		scatter.filter(bi);

		if(blur==null) blur = new Blur();
		blur.setAmount(0.1f);
		blur.filter(bi);
		
		if(sharpen==null) sharpen = new Sharpen();
		sharpen.setAmount(0.05f);
		sharpen.filter(bi);
	}

	/**
	 * Only amount is copied; the editor and helper filters are built again on demand.
	 */
	public Object clone() {
		return new WaterColor(amount);
	}
	
	public String toString(){
		return "name="+getName()+" amount="+amount;
	}
	
	/**
	 * Only the amount entry is read; a missing entry, or a value that is not a number, leaves
	 * amount as it was.
	 */
	public void fromString(String string){
		try {
			Hashtable hash = MiscIO.readTable(string);
			String s = (String)hash.get("amount");
			if (s!=null) amount=Float.parseFloat(s);
		} catch (NumberFormatException e) {}
	}
}
