/*
 * Keeps one set of image adjustments (brightness, opacity, chroma key colour and range, contrast,
 * hue, lightness, saturation, sharpen, sepia, an image file and a replacement image) for a Look,
 * plus an on/off flag. Every value lives in a single MultiFilter. Each value setter writes into it
 * and then reports the old and new value to the parent Look's listeners. The settings are read
 * from and written to an "image-filter" DOM element. apply runs the filter in place on a
 * rendering's image.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.raster.filters.MultiFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LookImageFilter extends LookElement {
	/**
	 * Receives every change event; the setters dereference it, so it must be non-null.
	 */
	final Look parent;
	private boolean active = true;
	/**
	 * Sole store of the adjustment values; the getters read straight from it, so this object has
	 * no separate copy to keep in sync.
	 */
	private final MultiFilter filter = new MultiFilter();

	@Override
	public boolean isDefault() {
		// The default state is active with no adjustments set, so an inactive filter is never
		// default even when it has no adjustments.
		return active && !filter.isUsed();
	}

	protected LookImageFilter(Look parent) {
		this.parent = parent;
	}

	protected LookImageFilter(Look parent, Element el) {
		this(parent);
		// DOM getAttribute gives an empty string for a missing attribute, so only the exact text
		// "false" turns the filter off; an absent value or "FALSE" leaves it active.
		this.active = !"false".equals(el.getAttribute("image-filter-active"));
		String s = el.getAttribute("brightness");
		// Each attribute is parsed on its own. A malformed value is reported to ErrorManager and
		// leaves that setting unchanged while later attributes still load. The setters fire change
		// events on the parent even during construction.
		if (s != null && s.length() > 0)
			try {
				setBrightness(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("opacity");
		if (s != null && s.length() > 0)
			try {
				setOpacity(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("chroma-color");
		if (s != null && s.length() > 0)
			try {
				setChromaKeyColor(LookUtils.parseColor(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("chroma-range");
		if (s != null && s.length() > 0)
			try {
				setChromaKeyRange(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("contrast");
		if (s != null && s.length() > 0)
			try {
				setContrast(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("hue");
		if (s != null && s.length() > 0)
			try {
				setHue(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}

		s = el.getAttribute("image-file");
		if (s != null && s.length() > 0) {
			try {
				setImageFile(new File(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		}
		s = el.getAttribute("replacement-image");
		if (s != null && s.length() > 0) {
			try {
				// Decoded by LookUtils.parseImage, the counterpart of LookUtils.encodeImage in
				// createElement.
				setReplacementImage(LookUtils.parseImage(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		}
		s = el.getAttribute("lightness");
		if (s != null && s.length() > 0)
			try {
				setLightness(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("saturate");
		if (s != null && s.length() > 0)
			try {
				setSaturate(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("sharpen");
		if (s != null && s.length() > 0)
			try {
				setSharpen(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		s = el.getAttribute("sepia");
		if (s != null && s.length() > 0)
			try {
				setSepia(Double.parseDouble(s));
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
	}

	public MultiFilter createMultiFilter() {
		// Hands out a clone rather than the backing filter, so callers do not get this element's
		// MultiFilter itself.
		return (MultiFilter) this.filter.clone();
	}

	public void setActive(boolean b) {
		// The early return suppresses an event when the flag does not change. After the
		// assignment, !active is the previous value, which is reported as the old value.
		if (this.active == b)
			return;
		this.active = b;
		parent.firePropertyChangeListeners("image-filter-active", new Boolean(
				!this.active), new Boolean(b));
	}

	public boolean isActive() {
		return active;
	}

	public boolean isUsed(LookRenderingInfo info) {
		// True only when the filter has adjustments and is switched on.
		return filter.isUsed() && this.active;
	}

	public void assign(LookImageFilter f) {
		// Copies through the setters, so one change event fires per property and then one for the
		// flag if it differs.
		setFilter(f.filter);
		setActive(f.isActive());
	}

	public void setFilter(MultiFilter mf) {
		// The value setters do not compare old and new values, so each of these twelve calls fires
		// an event even when the value is identical.
		setBrightness(mf.getBrightness());
		setOpacity(mf.getOpacity());
		setChromaKeyColor(mf.getChromaKeyColor());
		setChromaKeyRange(mf.getChromaRange());
		setContrast(mf.getContrast());
		setHue(mf.getHue());
		setLightness(mf.getLightness());
		setImageFile(mf.getFile());
		setReplacementImage(mf.getImage());
		setSaturate(mf.getSaturate());
		setSharpen(mf.getSharpen());
		setSepia(mf.getSepia());
	}

	public Element createElement(Document dom) {
		// This local shadows the field; inside this method "filter" means the DOM element, and
		// values are read through the getters.
		Element filter = dom.createElement("image-filter");
		// Always written, so an inactive filter reads back as inactive rather than falling to the
		// active default.
		filter.setAttribute("image-filter-active", new Boolean(active)
				.toString());
		// Values of 0.0, or 1.0 for opacity, are omitted. When read back, the constructor skips
		// the matching setter and the MultiFilter keeps its own initial value.
		if (getBrightness() != 0.0)
			filter.setAttribute("brightness", "" + getBrightness());
		if (getChromaKeyColor() != null)
			filter.setAttribute("chroma-color", LookUtils
					.encodeColor(getChromaKeyColor()));
		if (getChromaKeyRange() != 0.0)
			filter.setAttribute("chroma-range", "" + getChromaKeyRange());
		if (getOpacity() != 1.0)
			filter.setAttribute("opacity", "" + getOpacity());
		if (getContrast() != 0.0)
			filter.setAttribute("contrast", "" + getContrast());
		if (getHue() != 0.0)
			filter.setAttribute("hue", "" + getHue());
		if (getImageFile() != null)
			filter.setAttribute("image-file", getImageFile().getAbsolutePath());
		if (getReplacementImage() != null)
			filter.setAttribute("replacement-image", LookUtils
					.encodeImage(getReplacementImage()));
		if (getLightness() != 0.0)
			filter.setAttribute("lightness", "" + getLightness());
		if (getSaturate() != 0.0)
			filter.setAttribute("saturate", "" + getSaturate());
		if (getSharpen() != 0.0)
			filter.setAttribute("sharpen", "" + getSharpen());
		if (getSepia() != 0.0)
			filter.setAttribute("sepia", "" + getSepia());

		return filter;
	}

	public void apply(LookRendering rendering) {
		// Passing true keeps the rendering's ownership flag. Source and destination are the same
		// image, so the rendering's pixels are replaced in place.
		BufferedImage bi = rendering.getImage(true);
		filter.filter(bi, bi);
	}

	public double getBrightness() {
		return filter.getBrightness();
	}

	public double getOpacity() {
		return filter.getOpacity();
	}

	public double getChromaKeyRange() {
		return filter.getChromaRange();
	}

	public double getContrast() {
		return filter.getContrast();
	}

	public double getHue() {
		return filter.getHue();
	}

	public double getSepia() {
		return filter.getSepia();
	}

	public double getLightness() {
		return filter.getLightness();
	}

	public double getSaturate() {
		return filter.getSaturate();
	}

	public double getSharpen() {
		return filter.getSharpen();
	}

	public Color getChromaKeyColor() {
		return filter.getChromaKeyColor();
	}

	public BufferedImage getReplacementImage() {
		return filter.getImage();
	}

	public void setBrightness(double bri) {
		double oldValue = this.filter.getBrightness();
		// Narrowed to float, so the event carries the double passed in while the getter returns
		// the float value. For example, 0.1 reads back as 0.10000000149011612.
		this.filter.setBrightness((float) bri);
		parent.firePropertyChangeListeners("brightness", oldValue, bri);
	}

	public void setChromaKeyRange(double cr) {
		double oldValue = this.filter.getChromaRange();
		this.filter.setChromaRange((float) cr);
		parent.firePropertyChangeListeners("chroma-range", oldValue, cr);
	}

	public void setContrast(double c) {
		double oldValue = filter.getContrast();
		filter.setContrast((float) c);
		parent.firePropertyChangeListeners("contrast", oldValue, c);
	}

	public void setHue(double h) {
		double oldValue = this.filter.getHue();
		this.filter.setHue((float) h);
		parent.firePropertyChangeListeners("hue", oldValue, h);
	}

	public void setImageFile(File file) {
		// Held as Object because the event takes objects; null is a legal old or new value.
		Object oldValue = filter.getFile();
		filter.setFile(file);
		parent.firePropertyChangeListeners("image-file", oldValue, file);
	}

	public File getImageFile() {
		return filter.getFile();
	}

	public void setOpacity(double h) {
		double oldValue = this.filter.getOpacity();
		this.filter.setOpacity((float) h);
		parent.firePropertyChangeListeners("opacity", oldValue, h);
	}

	public void setLightness(double l) {
		double oldValue = filter.getLightness();
		filter.setLightness((float) l);
		parent.firePropertyChangeListeners("lightness", oldValue, l);
	}

	public void setSaturate(double s) {
		double oldValue = filter.getSaturate();
		filter.setSaturate((float) s);
		parent.firePropertyChangeListeners("saturate", oldValue, s);
	}

	public void setSepia(double s) {
		double oldValue = filter.getSepia();
		filter.setSepia((float) s);
		parent.firePropertyChangeListeners("sepia", oldValue, s);
	}

	public void setSharpen(double s) {
		double oldValue = filter.getSharpen();
		filter.setSharpen((float) s);
		parent.firePropertyChangeListeners("sharpen", oldValue, s);
	}

	public void setChromaKeyColor(Color c) {
		Object oldValue = filter.getChromaKeyColor();
		filter.setChromaKeyColor(c);
		parent.firePropertyChangeListeners("chroma-color", oldValue, c);
	}

	public void setReplacementImage(BufferedImage bi) {
		Object oldValue = filter.getImage();
		filter.setImage(bi);
		parent.firePropertyChangeListeners("replacement-image", oldValue, bi);
	}

	public boolean isEquivalentTo(LookImageFilter rhs) {
		// When this filter is inactive, any inactive rhs counts as equivalent whatever its
		// settings. The filter contents are compared, null-safely via ObjectUtils.equals, only
		// when both are active.
		if (!active)
			return !rhs.active;
		return active == rhs.active && ObjectUtils.equals(this.filter, rhs.filter);
	}

	@Override
	public void applyInverseBounds(LookRenderingInfo info) {
	}

	@Override
	public void applyBounds(LookRenderingInfo info) {
	}
}
