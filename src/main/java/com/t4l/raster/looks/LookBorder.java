/*
 * Holds a border description made of an ordered list of fills (a paint plus a pixel width), an
 * outline path and an active flag, and applies it to a rendered image. It is read from and written
 * to a "border" DOM element. applyBounds and applyInverseBounds grow or shrink the rendering
 * geometry by the summed fill widths. apply enlarges the image, clears everything outside the path
 * scaled to the content area, and paints one ring per fill from the outside in. Changes made
 * through setActive, setFills and setPath are reported to the owning Look as property changes.
 */
package com.t4l.raster.looks;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Vector;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class to apply borders to an existing raster image.
 */
public class LookBorder extends LookElement
{
	/**
	 * Value holder for one border ring; equality and hashing use fill, width and src together.
	 */
	public static class BorderFill
	{
		/** Fill spec */
		public java.awt.Paint fill;
		/** Source URL, if image based */
		public URL src;
		/** Width in pixels*/
		public double width;

		public BorderFill()
		{
			// Default ring: black and zero pixels wide.
			this(null, null, 0);
		}
		public BorderFill(java.awt.Paint a_fill, double a_width)
		{
			this(a_fill, null, a_width);
		}
		public BorderFill(java.awt.Paint a_fill, URL a_srcURL, double a_width)
		{
			// The constructors never leave fill null; a missing paint becomes black.
			fill = (a_fill != null) ? a_fill : java.awt.Color.black;
			src = a_srcURL;
			width = a_width;
		}
		public boolean equals(Object obj)
		{
		    // A null argument fails the instanceof test and returns false before any field is
		    // read.
		    if (!(obj instanceof BorderFill))
		        return false;
		    if (obj == this)
		        return true;

		    BorderFill rhs = (BorderFill) obj;
		    return new EqualsBuilder()
		        .append(fill, rhs.fill)
		        .append(width, rhs.width)
		        .append(src, rhs.src) 
		        .isEquals();
		}  
		public int hashCode() {
		    // Uses the same three fields as equals, so equal fills always hash alike.
		    return new HashCodeBuilder()
		        .append(fill)
		        .append(width)
		        .append(src) 
		        .toHashCode();
		}
		
		public String toString()
		{
			return "BorderFill[ fill=" + fill + ", width=" + width + ", src=" + src + "]";
		}
	}

	/**
	 * Copies the given path; null stays null.
	 */
	private static GeneralPath clonePath(GeneralPath p)
	{
		if (p == null) return null;
    	GeneralPath ret = new GeneralPath();
    	// Passing false keeps the copied subpaths separate instead of joining them with line
    	// segments.
    	ret.append(p, false);
    	return ret;
	}
	
	/**
	 * Shallow copy of the given vector; null stays null.
	 */
	private static Vector cloneVector(Vector v)
	{
		if (v == null) return v;
		Vector r = new Vector();
		// Only the list is new; the BorderFill objects are shared, so changing a fill's fields
		// shows through both vectors.
		r.addAll(v);
		return r;
	}
	
	
	/**
	 * Elements are BorderFill, ordered from the outermost ring inward, as apply paints them.
	 */
	private Vector fills; //BorderFill;
	final Look parent;
	/**
	 * Only the path's proportions matter: apply and its masks scale it from its own bounds onto
	 * each target rectangle.
	 */
	private GeneralPath path;
	private boolean active;

	public boolean isDefault()
    {
		// True only when the border is inactive, has no fills, and has no path or an empty one.
		return (active == false && fills.size() == 0 && (path == null || MiscAWT.isEmpty(path)));   
    }
	
	public boolean isUsed(LookRenderingInfo info)
    {
		if (active == false) return false;
		return (fills.size() > 0);
    }
	
	public void addFill(Paint paint, float width)
	{
		// Unlike XML loading, this keeps fills whose width is zero or less.
		BorderFill newFill = new BorderFill(paint, width);
		fills.add(newFill);
	}
	public int getFillCount()
	{
		return fills.size();
		
	}
	public BorderFill getFill(int index)
	{
		return (BorderFill) fills.get(index);
	}


	protected LookBorder(Look _owner)
	{
		// Starts with a unit-square outline and one zero-width black fill.
		fills = new Vector();
		active = false;
		parent = _owner;
		//set default to a simple 1x1 square path and a black fill
		this.path = new GeneralPath();
		path.moveTo(0,0);
		path.lineTo(1,0);
		path.lineTo(1,1);
		path.lineTo(0,1);
		path.closePath();
		fills.add(new BorderFill());
	}
	
	protected LookBorder(Look _owner, Element el)
	{
		this(_owner);
		// Drops the default fill, so only fills read from the element remain.
		fills.clear();
		// DOM returns an empty string for a missing attribute, so the border is active unless the
		// attribute is exactly "false".
		this.active = !"false".equals(el.getAttribute("border-active"));
		
		NodeList nl = el.getElementsByTagName("border-path");
		if (nl != null && nl.getLength() > 0)
		{
			Element e = (Element)nl.item(0);
			// Only the first border-path is read; without one the unit square from the chained
			// constructor stays.
			this.path = LookUtils.parsePath(e.getTextContent());
		}
		
		nl = el.getElementsByTagName("border-fill");
		if (nl != null && nl.getLength() > 0)
		{
			Element fill = (Element)nl.item(0);
			// Every child element of the first border-fill becomes one candidate fill, in document
			// order.
			nl = fill.getChildNodes();
			if (nl != null && nl.getLength() > 0)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node node = nl.item(i);
					if (node instanceof Element)
					{
						Element e = (Element)node;
						String s = null;
						String type = e.getAttribute("fill-type");
						if (type == null || type.length() == 0) type = "solid";

						
						s = e.getAttribute("fill-width");
						double width = 0;
						Paint paint = null;
						URL url = null;
						// A missing fill-width comes back as an empty string, so parseDouble
						// throws, the error is logged and width becomes 0, which drops the fill
						// below.
						if (s == null) s = "0";
						try
						{
							width = Double.parseDouble(s);
						}
						catch (Throwable t)
						{
							ErrorManager.println(t);
							width = 0;
						}

						if (type.equals("solid"))
						{
							s = e.getAttribute("color");
							// A missing or unparsable color leaves paint null, and BorderFill then
							// turns it into black.
							if (s != null && s.length() > 0)
							{
								try
								{
									paint = LookUtils.parseColor(s);
								}
								catch (Throwable  t)
								{
									ErrorManager.println(t);
									paint = null;
								}
							}
						}
						
						if (type.equals("texture"))
						{
							s = e.getAttribute("texture-image");
							if (s != null && s.length() > 0)
							{
								try
								{
									BufferedImage image = LookUtils.parseImage(s);
									paint = new CachingTexturePaint(image, null);
								}
								catch (Throwable  t)
								{
									ErrorManager.println(t);
									paint = null;
								}
							}
							// When xlink:href is also present and loads, its texture replaces the
							// one from texture-image and the URL is kept, so createElement writes
							// the link instead of the image data.
							s = e.getAttribute("xlink:href");
							if (s != null && s.length() > 0)
							{
								try
								{
									url = new URL(s);
									BufferedImage image = ImageUtilities.createBufferedImage(url);
									paint = new CachingTexturePaint(image, null);
								}
								catch (Throwable  t)
								{
									ErrorManager.println(t);
									// On failure only the URL is cleared; a paint already built
									// from texture-image stays.
									url = null;
								}
							}
						}
						
						if (type.equals("linear-gradient") || type.equals("circular-gradient"))
						{
							// "*" matches every descendant element in document order, and each one
							// is treated as a gradient stop.
							NodeList gl = e.getElementsByTagName("*");
							Color gc[] = new Color[gl.getLength()];
							Point2D gp[] = new Point2D[2];
							
							// If parsing throws, the start point falls back to (0,0); the end
							// point falls back to (10,10) in the same way.
							try{gp[0] = LookUtils.parsePoint(e.getAttribute("point1"));}
							catch (Exception exception)
							{
							    exception.printStackTrace();
							    gp[0] = new Point2D.Float(0.0f, 0.0f);
							}
							
							try{gp[1] = LookUtils.parsePoint(e.getAttribute("point2"));}
							catch (Exception exception)
							{
							    exception.printStackTrace();
							    gp[1] = new Point2D.Float(10.0f, 10.0f);
							}
							// Stop i carries the interval before it, so the first stop's position is not used.
							float[] integers = new float[Math.max(0, gc.length - 1)];
							
							Element attrib;
							// Example: stops at positions 0, 0.3 and 0.7 give integers {0.3, 0.7}.
							for(int i1 = 0; i1 < gl.getLength(); i1++)
							{
								attrib = (Element)gl.item(i1);
								s = attrib.getAttribute("gradient-color");
								if (s != null && s.length() > 0)
								{
									try{gc[i1] = LookUtils.parseColor(s);}
									catch (Exception excep1){ErrorManager.println(excep1);}
								}
								// A missing or bad color makes the stop black, so the colors array
								// holds no nulls.
								if (gc[i1] == null) gc[i1] = Color.black;
								
								s = attrib.getAttribute("gradient-position");
								if (s != null && s.length() > 0)
								{
									// A missing position leaves that interval at 0.
									try{if (i1 > 0) integers[i1 - 1] = Float.parseFloat(s);}
									catch (Exception exception1){exception1.printStackTrace();}
								}
							}
							
							if(type.equals("linear-gradient"))
							    paint = new GradientPaintExt(gp[0], gp[1], integers, gc, true);
							else if(type.equals("circular-gradient"))
							    paint = (new CircularGradientPaintExt(gp[0], gp[1], gc, integers));
						} // end gradient
						BorderFill f = new BorderFill(paint, url, width);
						// A fill needs a positive width to be kept, so zero, negative or
						// unparsable widths are skipped.
						if (f.width > 0 && f.fill != null)
							fills.add(f);
						
					} //if(node instanceof Element)
				} //for each
			}
		}
	}
	
	public void assign(LookBorder b)
	{
		// Copies through the setters, so each change fires its own property event; the path is
		// appended into this border's own path object.
		setFills(b.getFills());
		setPath(b.getPath());
		setActive(b.isActive());
	}
	
	public Element createElement(Document dom)
	{
		// Writes the same structure the XML constructor reads, so the element round-trips.
		Element e = dom.createElement("border");
		e.setAttribute("border-active", new Boolean(active).toString());
    	if (path != null)
    	{
	    	Element p = dom.createElement("border-path"); 
	    	Text v = dom.createTextNode(LookUtils.encodePath(path));
	    	p.appendChild(v);
	    	e.appendChild(p);
    	}
    	
    	if (fills != null && fills.size() > 0)
    	{
	    	Element f = dom.createElement("border-fill");
	    	for (int i = 0; i < fills.size(); i++)
	    	{
		    	Element fe = dom.createElement("attribute");
		    	BorderFill bf = (BorderFill)fills.get(i);
		    	
		    	// Fills with zero or negative width are left out, matching the reader, which would
		    	// drop them anyway.
		    	if (!(bf.width > 0)) continue;
		    	
		    	// A paint of any other type adds an attribute element with no fill-type and no
		    	// width, which the reader then drops for lack of width.
		    	if (bf.fill instanceof Color) //solid fill
		    	{
		    		fe.setAttribute("fill-type", "solid");	    		
		    		fe.setAttribute("color", LookUtils.encodeColor((Color)bf.fill));
		    		fe.setAttribute("fill-width", bf.width + "");
		    	}
		    	else if (bf.fill instanceof CachingTexturePaint)//mem image has fill
		    	{
		    		fe.setAttribute("fill-type", "texture");
		    		fe.setAttribute("fill-width", bf.width + "");
		    		// A known source URL is written instead of embedding the image.
		    		if (bf.src != null)//url
		    		{
		    			fe.setAttribute("xlink:href", bf.src.toString());
		    		}
		    		else//mem image
		    		{
			    		BufferedImage bi = ((CachingTexturePaint)bf.fill).getImage();
			    		fe.setAttribute("texture-image", LookUtils.encodeImage(bi));
		    		}
		    	}
		    	else if (bf.fill instanceof GradientPaintExt)
		    	{
		    		fe.setAttribute("fill-type", "linear-gradient");
		    		fe.setAttribute("fill-width", bf.width + "");
		    		
		    		GradientPaintExt p = (GradientPaintExt)bf.fill;
		    		fe.setAttribute("point1", LookUtils.encodePoint(p.getStart()));
		    		fe.setAttribute("point2", LookUtils.encodePoint(p.getEnd()));
		    		
		    		Color[] colors = p.getColors();
		    		float[] intervals = p.getIntervals();
		    		for (int j = 0; j < colors.length; j++)
		    		{
		    			Element gradientStop = dom.createElement("attribute");
		    			gradientStop.setAttribute("gradient-color", LookUtils.encodeColor(p.getColors()[j]));
		    			// Reverses the reader's layout: the first stop gets 0 and stop j gets
		    			// interval j-1, so intervals {0.3, 0.7} become positions 0, 0.3, 0.7.
		    			gradientStop.setAttribute("gradient-position", Float.toString(j == 0 ? 0 : intervals[j - 1]));
		    			fe.appendChild(gradientStop);
		    		}
		    	}
		    	else if (bf.fill instanceof CircularGradientPaintExt)
		    	{
		    		fe.setAttribute("fill-type", "circular-gradient");
		    		fe.setAttribute("fill-width", bf.width + "");
		    		
		    		CircularGradientPaintExt p = (CircularGradientPaintExt)bf.fill;
		    		fe.setAttribute("point1", LookUtils.encodePoint(p.getPoint1()));
		    		fe.setAttribute("point2", LookUtils.encodePoint(p.getPoint2()));
		    		
		    		Color[] colors = p.getColors();
		    		float[] intervals = p.getIntervals();
		    		for (int j = 0; j < colors.length; j++)
		    		{
		    			Element gradientStop = dom.createElement("attribute");
		    			gradientStop.setAttribute("gradient-color", LookUtils.encodeColor(p.getColors()[j]));
		    			gradientStop.setAttribute("gradient-position", Float.toString(j == 0 ? 0 : intervals[j - 1]));
		    			fe.appendChild(gradientStop);		    			
		    		}
		    	}
		    	
		    	f.appendChild(fe);
	    	}
	    	e.appendChild(f);
    	}
    	return e;		
	}
	
	public Vector getFills()
	{
		// Callers get a new list and cannot change this border's fills list directly.
		return cloneVector(fills);
	}
	
	public void setActive(boolean b)
	{
		// Fires only on a real change, so the old value is always the negation of the new one.
		if (active == b) return;
		active = b;
		parent.firePropertyChangeListeners("border-active", new Boolean(!active), new Boolean(b));
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public GeneralPath getPath()
	{
		// Returns a copy; callers must use setPath to change the outline.
		return clonePath(path);
	}
	
	public void applyBounds(LookRenderingInfo info)
	{
		if (active == false) return;
		// dw is the border thickness on each side. Example: fills 3 and 2 give dw=5, so a 100x50
		// image bounds at (0,0) becomes 110x60 at (-5,-5).
		double dw = 0;
		for (int i = 0; i < fills.size(); i++)
		{
			dw += ((BorderFill)fills.get(i)).width;
		}
		java.awt.geom.Rectangle2D b = info.getImageBounds();
		//must adjust the binding rect
		info.setCorners(dw, dw, b.getWidth(), b.getHeight());

		b = info.getImageBounds();
		if (b.getWidth() != 0 && b.getHeight() != 0)
		{
			info.setImageBounds(
				b.getX()-dw, b.getY()-dw, b.getWidth()+2*dw, b.getHeight()+2*dw);
			// The pixel size is set here only for info objects that are not a LookRendering,
			// rounded to the nearest pixel.
			if (!(info instanceof LookRendering))
				info.setSize((int)(b.getWidth()+2*dw+0.5), (int)(b.getHeight()+2*dw+0.5));
		}
		else
		{
			// A zero-width or zero-height image cannot take a border.
			throw new RuntimeException(); //no size
		}
	}
	
	public void applyInverseBounds(LookRenderingInfo info)
	{
		if (active == false) return;
		double dw = 0;
		for (int i = 0; i < fills.size(); i++)
		{
			dw += ((BorderFill)fills.get(i)).width;
		}
		// Limits the shrink so some content is left. Example: a width of 10 gives a limit of
		// 10/2-1=4, so dw=8 is cut to 4.
		dw = Math.min(dw, (info.getWidth() / 2-1));
		dw = Math.min(dw, (info.getHeight() / 2-1));
		
		//!!! they must adjust the binding rect
		info.setCorners(0,0, info.getWidth()-2*dw, info.getHeight()-2*dw);

		java.awt.geom.Rectangle2D b = info.getImageBounds();
		// The exact reverse of applyBounds: the origin moves in by dw and each dimension loses
		// 2*dw.
		info.setImageBounds(b.getX()+dw, b.getY()+dw, b.getWidth()-2*dw, b.getHeight()-2*dw);
		if (!(info instanceof LookRendering))
			info.setSize((int)(b.getWidth()-2*dw+0.5), (int)(b.getHeight()-2*dw+0.5));
	}
	
	public void apply(LookRendering rendering)
	{
		if (active == false) return;
		
		if (path == null) return;
		if (fills == null || fills.size() == 0) return;
		
		BufferedImage im;
		im = rendering.getImage(true);
		BufferedImage buffer;
				
		double totalWidth = 0;
		
		for (int i = 0; i < fills.size(); i++)
		{
			totalWidth += ((BorderFill)fills.get(i)).width;
		}
		// Doubled so it is the total growth across both sides; the border per side is
		// totalWidth/2.
		totalWidth *= 2;
		
		Rectangle2D srcBounds = rendering.getCornerBounds2D();
		// Corner bounds of the current image, grown by the per-side border on every side, in the
		// old image's coordinates.
		Rectangle2D srcRelativeToImage = new Rectangle2D.Double(
			srcBounds.getX()-totalWidth/2, srcBounds.getY()-totalWidth/2,
			srcBounds.getWidth()+totalWidth, srcBounds.getHeight()+totalWidth);

		Rectangle2D pathBounds = MiscAWT.getBounds(path, null, null);

		// One mask per fill plus a final mask for the inner hole that holds the original content.
		GeneralPath masks[] = new GeneralPath[fills.size()+1];
		Rectangle2D targetRect = new Rectangle2D.Double();

		// Rounded to the nearest pixel for the new buffer size.
		int newWidth = (int)(srcRelativeToImage.getWidth() + 0.5);
		int newHeight = (int)(srcRelativeToImage.getHeight() + 0.5);

		//create proper image
		buffer = ImageUtilities.checkoutImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB, true);
				
		//paint image at correct offset - make sure origin is 0,0 and size is correct
		rendering.setImage(buffer, true);
		
		Graphics2D cg = buffer.createGraphics();
		cg.setRenderingHints(ImageUtilities.qualityHints);
		// Shifts the old image so its corner area starts at totalWidth/2 in the new buffer.
		cg.drawImage(im, 
			(int)(-srcRelativeToImage.getX() + 0.5),
			(int)(-srcRelativeToImage.getY() + 0.5), null);
		cg.dispose();
		
		Rectangle2D origImageBounds = rendering.getImageBounds();
		// The corners now mark the inner content area inside the border.
		rendering.setCorners(
			new Rectangle2D.Double(totalWidth/2, totalWidth/2,
				srcRelativeToImage.getWidth()-totalWidth,
				srcRelativeToImage.getHeight()-totalWidth));
		// Image bounds move by the same offset used to grow the rectangle, so positions relative
		// to the original image are kept.
		rendering.setImageBounds(new Rectangle2D.Double(
			srcRelativeToImage.getX()+origImageBounds.getX(), 
			srcRelativeToImage.getY()+origImageBounds.getY(), 
			buffer.getWidth(),
			buffer.getHeight()));
			
		//convert path to Image coords
		srcRelativeToImage.setFrame(0d, 0d, srcRelativeToImage.getWidth(), 
			srcRelativeToImage.getHeight());

		//cut source image with this path
		Area clearedArea = new Area(new Rectangle(0,0,buffer.getWidth(), buffer.getHeight()));
		// Target is the inner content area; the path is scaled into it and everything outside it
		// is erased with Clear, making image parts outside the outline transparent.
		targetRect.setRect(srcRelativeToImage.getX()+totalWidth/2, 
				srcRelativeToImage.getY()+totalWidth/2,
				srcRelativeToImage.getWidth()-totalWidth, 
				srcRelativeToImage.getHeight()-totalWidth);
		AffineTransform at = AffineTransformUtils.createTransform(
				pathBounds, targetRect);
		clearedArea.subtract(new Area(at.createTransformedShape(path)));

		cg = buffer.createGraphics();
		cg.setRenderingHints(ImageUtilities.qualityHints);
		cg.setComposite(AlphaComposite.Clear);
		//fill with outer Area - which is Area with Inner path removed
		cg.fill(clearedArea);
		cg.dispose();
		
		//get path for each fill in relation to matching image
		//so fill0 has path that matches image + fill0.width size
		//last path is alone and corresponds to inner hole

		totalWidth = 0;

		// Each mask is the path scaled into the buffer, inset by the widths of all earlier fills.
		// Example with fills 3 and 2 on a 110x60 buffer: masks are 110x60, 104x54 at 3, and 100x50
		// at 5.
		for (int i = 0; i < masks.length; i++)
		{
			targetRect.setRect(srcRelativeToImage.getX()+totalWidth, 
					srcRelativeToImage.getY()+totalWidth,
					srcRelativeToImage.getWidth()-totalWidth*2, 
					srcRelativeToImage.getHeight()-totalWidth*2);
			at = AffineTransformUtils.createTransform(
					pathBounds, targetRect);
			masks[i] = new GeneralPath(at.createTransformedShape(path));
			// The final hole mask has no fill, so it adds no width.
			double w = (i<fills.size()) ? ((BorderFill)fills.get(i)).width : 0;
			totalWidth += w;
		}

		cg = buffer.createGraphics();
		cg.setRenderingHints(ImageUtilities.qualityHints);
		cg.setComposite(AlphaComposite.SrcOver);

		Area frame;
		targetRect.setFrame(srcRelativeToImage);
		//pick colors from each fill with corresponding mask
		for (int i = 0; i < masks.length-1; i++)
		{
			cg.setComposite(AlphaComposite.SrcOver);
						
			// Ring i is mask i minus mask i+1, painted with SrcOver onto the area cleared above.
			Paint fill = ((BorderFill)fills.get(i)).fill;
			cg.setPaint(fill);

			//ring between this mask and the next inner one
			frame = new Area();
			Area a1 = new Area(masks[i]);
			Area a2 = new Area(masks[i+1]);
			a1.subtract(a2);
			frame.add(a1);
			
			//fill the ring with the fill's paint, fills in order from outside in
			cg.fill(frame);			
		}
		
		cg.dispose();
	} 

	public void setFills(Vector v)
	{
		// The old value is copied first because clear() empties the same list; the caller's vector
		// itself is passed as the new value.
		Object oldValue = cloneVector(fills); 
		fills.clear();
		// Elements are not checked; apply and the other methods cast each one to BorderFill.
		fills.addAll(v);
		parent.firePropertyChangeListeners("border-fill", oldValue, v);
	}
	
	public void setPath(Shape s)
	{
		// Copied before reset() because reset empties the same path object.
		Object oldValue = clonePath(path); 
		path.reset();
		path.append(s, false);
		parent.firePropertyChangeListeners("border-path", oldValue, s);
	}
	
	public boolean isEquivalentTo(LookBorder rhs)
	{
		// Any two inactive borders count as equivalent whatever their path or fills.
		if (active == false)
			return rhs.active == false;
		// Fills are compared in order with BorderFill.equals, and paths by shape.
		return ( 
			active == rhs.active &&
			(path == null ? rhs.path == null : ShapeUtils.shapesEqual(this.path, rhs.path)) &&
			this.fills.equals(rhs.fills)
		);
	}
}
