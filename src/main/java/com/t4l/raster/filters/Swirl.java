/*
 * Twists the pixels inside a circle around a chosen point and leaves everything outside it
 * untouched. Position and size are stored as fractions of the image, and angle is a fraction where
 * 0.5 means no twist. filterSource turns these into pixel values, reads a snapshot of the raster
 * and writes the swirled result back in place. getEditor and setEditor keep one SwirlEditor bound
 * to this filter.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SwirlEditor;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Swirl extends SourceFilter {
	static public float DEFAULT_TARGETLOCX = 0.50f;
	static public float DEFAULT_TARGETLOCY = 0.50f;
	static public float DEFAULT_DIAMETER = 0.50f;
	static public float DEFAULT_ANGLE = 0.75f;

	float locx, locy;
	float diameter;
	float angle;
	
	transient SwirlEditor editor;
	
	public String getName() {
		return "fxSwirl";
	}

	public Swirl() {
		this(
			DEFAULT_TARGETLOCX,
			DEFAULT_TARGETLOCY,
			DEFAULT_DIAMETER,
			DEFAULT_ANGLE);
	}

	public Swirl(float locx, float locy, float diameter, float angle) {
		this.locx = locx;
		this.locy = locy;
		this.diameter = diameter;
		this.angle = angle;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getDiameter() {
		return diameter;
	}

	public void setDiameter(float diameter) {
		this.diameter = diameter;
	}

	public float getLocx() {
		return locx;
	}

	public void setLocx(float locx) {
		this.locx = locx;
	}

	public float getLocy() {
		return locy;
	}

	public void setLocy(float locy) {
		this.locy = locy;
	}
	

	public ImageFilterEditor getEditor(){
		if(editor==null) editor = new SwirlEditor(this);
		return editor;
	}
	
	public void setEditor(ImageFilterEditor editor){
		if (editor instanceof SwirlEditor) {
			this.editor = (SwirlEditor) editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new SwirlEditor(this);
		}
	}

	public void filterSource(BufferedImage bi){
		final int width = bi.getWidth();
		final int height = bi.getHeight();
		
		// Fractions become pixels: on a 200x100 image with the defaults the centre is (100,50),
		// the diameter is 0.5*100=50, and fangle is -(0.75-0.5)*2π = -π/2.
		final Point targetLoc = new Point((int)(width * locx),(int)(height * locy));
		final float fdiameter=Math.min(width,height)*diameter;
		final float fangle = -(float)((angle-0.5f)*Math.PI*2);
		
		final WritableRaster raster = bi.getRaster();
		final int arraySize = width * height;
		int[] savePixels= Closet.getIntArray(arraySize);
		raster.getDataElements(0,0,width, height,savePixels);
		// Every lookup reads from this unchanged copy, so output already written never feeds back
		// into later samples.
		int[] pixels = Closet.getIntArray(savePixels.length);
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

		final float circum = fdiameter/2;
		int startx = (int)(targetLoc.x-circum);
		int starty = (int)(targetLoc.y-circum);
		int endx = (int)(startx+fdiameter);
		int endy = (int)(starty+fdiameter);
		
		// Work only inside the circle's bounding square (75..125 across in the example), clipped
		// to the image.
		if (startx < 0) startx = 0;
		if (starty < 0) starty = 0;				
		if (endx > width) endx = width;
		if (endy > height) endy = height;
		
		final float radius = fdiameter * 0.5f;
		final float radius2 =(float) Math.pow(radius,2);
		for (int py = starty; py < endy; ++py) {
			for (int px = startx; px < endx; ++px){
				float distance = (float)((Math.pow(px - targetLoc.x,2) + Math.pow(py - targetLoc.y,2)));
				int nx,ny;
				// Squared distances are compared so that pixels outside the circle need no square
				// root.
				if (distance > radius2){
					// outside the circle: the pixel stays where it is
					nx = px;
					ny = py;
				} else {
					distance = (float) Math.sqrt(distance);
					final float baseAngle = (float) Math.atan2(py - targetLoc.y, px - targetLoc.x);
					// The turn shrinks linearly from fangle at the centre to zero at the rim; in
					// the example a pixel 12.5 from the centre samples the spot turned by -π/4.
					final float theta = baseAngle + fangle * (radius - distance) / radius;
					nx = (int)(targetLoc.x + distance * (float) Math.cos(theta));
					ny = (int)(targetLoc.y + distance * (float) Math.sin(theta));
				}
				
				int newpixel = width * ny + nx;
				// The index is clamped into the array, so a sample pushed past the first or last
				// pixel reads an end pixel instead of throwing.
				if (newpixel < 0) { newpixel = 0; }
				if (newpixel >= pixels.length){
					newpixel = pixels.length-1;
				}
				savePixels[py*width+px]=pixels[newpixel];
			}
		}
		raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
		Closet.putIntArray(savePixels);
		Closet.putIntArray(pixels);
	}

	public Object clone(){
		return new Swirl(locx,locy,diameter,angle);
	}
}
