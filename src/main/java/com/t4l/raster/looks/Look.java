/*
 * Holds six drawing elements (image filter, mask, edge, border, transform and effect), each built
 * with a reference back to this look, and runs them in that fixed order over a rendering. The same
 * order drives the checks for use and defaults, the XML written by createElement and read by the
 * Element constructor, and copying through assign. Single settings can also be read and written by
 * name through getProperty and setProperty. Registered property listeners receive the events fired
 * through firePropertyChangeListeners.
 */
package com.t4l.raster.looks;

import com.t4l.raster.filters.MultiFilter;
import com.t4l.xml.DomFactory;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * How a member is drawn beyond its own painting: an image filter, a mask, an edge, a border, a
 * corner transform and an effect, applied to its rendering in that order. Every change of an
 * element is reported to the property listeners under the element's attribute name.
 */
public class Look
  implements Cloneable, LookConstants
{
  /**
   * Each field is replaced only while the XML constructor reads. The setters and assign pass new
   * values to the existing objects, so an element taken from a getter stays the one this look
   * uses.
   */
  LookImageFilter imageFilter;
  LookMask mask;
  LookEdge edge;
  LookBorder border;
  LookTransform transform;
  LookEffect effect;

  /**
   * PropertyChangeListeners in registration order, without duplicates.
   */
  Vector listeners = new Vector();

  public Look()
  {
    // Every element is made with its defaults and a reference to this look.
    imageFilter = new LookImageFilter(this);
    mask = new LookMask(this);
    edge = new LookEdge(this);
    border = new LookBorder(this);
    transform = new LookTransform(this);
    effect = new LookEffect(this);
  }

  /**
   * Reads the elements that createElement writes; an element that is not there keeps its
   * defaults.
   */
  public Look(Element el)
  {
    // Defaults come first so that an element without a tag still exists. Child nodes that are not
    // elements, and unknown tag names, are skipped, and a repeated tag replaces the one read
    // before it.
    this();
    NodeList nl = el.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (!(n instanceof Element))
        continue;
      Element e = (Element)n;
      String name = e.getTagName();
      if ("image-filter".equals(name))
        imageFilter = new LookImageFilter(this, e);
      else if ("mask".equals(name))
        mask = new LookMask(this, e);
      else if ("edge".equals(name))
        edge = new LookEdge(this, e);
      else if ("border".equals(name))
        border = new LookBorder(this, e);
      else if ("transform".equals(name))
        transform = new LookTransform(this, e);
      else if ("effect".equals(name))
        effect = new LookEffect(this, e);
    }
  }

  /**
   * @throws IllegalArgumentException when the text is not a look's XML.
   */
  public Look(String xml)
  {
    this(parse(xml));
  }

  private static Element parse(String xml)
  {
    // Any parse failure becomes an IllegalArgumentException, with the original exception kept as
    // its cause.
    try {
      return DomFactory.parse(xml).getDocumentElement();
    } catch (Exception e) {
      IllegalArgumentException e2 = new IllegalArgumentException("The look could not be read");
      e2.initCause(e);
      throw e2;
    }
  }

  public Look(URL url) throws Exception
  {
    // Exceptions from opening or parsing the URL reach the caller unchanged.
    this(read(url));
  }

  private static Element read(URL url) throws Exception
  {
    InputStream in = url.openStream();
    // The stream is closed even when parsing throws.
    try {
      return DomFactory.parse(in).getDocumentElement();
    } finally {
      in.close();
    }
  }

  public LookElement[] getElements()
  {
    // A new array on each call, in application order. apply, isUsed, isDefault and createElement
    // all walk it, so this order is also the order of the XML children.
    return new LookElement[] { imageFilter, mask, edge, border, transform, effect };
  }

  public LookImageFilter getImageFilter() {
    return imageFilter; }

  public LookMask getMask() {
    return mask; }

  public LookEdge getEdge() {
    return edge; }

  public LookBorder getBorder() {
    return border; }

  public LookTransform getTransform() {
    return transform; }

  public LookEffect getEffect() {
    return effect; }

  public void setImageFilter(LookImageFilter f) {
    // The argument is not kept; the element already held calls assign with it.
    imageFilter.assign(f); }

  public void setMask(LookMask m) {
    mask.assign(m); }

  public void setEdge(LookEdge e) {
    edge.assign(e); }

  public void setBorder(LookBorder b) {
    border.assign(b); }

  public void setTransform(LookTransform t) {
    transform.assign(t); }

  public void setEffect(LookEffect e) {
    effect.assign(e); }

  /**
   * The value of a property, named as the elements name it in their change events and XML.
   */
  public Object getProperty(String name)
  {
    if (name.equals("image-filter-active")) return new Boolean(imageFilter.isActive());
    if (name.equals("brightness")) return new Double(imageFilter.getBrightness());
    if (name.equals("contrast")) return new Double(imageFilter.getContrast());
    if (name.equals("hue")) return new Double(imageFilter.getHue());
    if (name.equals("lightness")) return new Double(imageFilter.getLightness());
    if (name.equals("saturate")) return new Double(imageFilter.getSaturate());
    if (name.equals("sepia")) return new Double(imageFilter.getSepia());
    if (name.equals("sharpen")) return new Double(imageFilter.getSharpen());
    if (name.equals("opacity")) return new Double(imageFilter.getOpacity());
    if (name.equals("chroma-range")) return new Double(imageFilter.getChromaKeyRange());
    if (name.equals("chroma-color")) return imageFilter.getChromaKeyColor();
    if (name.equals("image-file")) return imageFilter.getImageFile();
    if (name.equals("replacement-image")) return imageFilter.getReplacementImage();
    if (name.equals("mask-active")) return new Boolean(mask.isActive());
    if (name.equals("mask")) return mask.getMaskType();
    if (name.equals("mask-corner-radius")) return new Double(mask.getCornerRadius());
    if (name.equals("edge-active")) return new Boolean(edge.isActive());
    if (name.equals("edge")) return edge.getType();
    if (name.equals("bevel-amount")) return new Double(edge.getBevelAmount());
    if (name.equals("bevel-angle")) return new Double(edge.getBevelAngle());
    if (name.equals("softedge-amount")) return new Double(edge.getSoftedgeAmount());
    if (name.equals("effect-active")) return new Boolean(effect.isActive());
    if (name.equals("effect")) return effect.getEffectType();
    if (name.equals("glow-amount")) return new Double(effect.getGlowAmount());
    if (name.equals("glow-color")) return effect.getGlowColor();
    if (name.equals("reflection-amount")) return new Double(effect.getReflectionAmount());
    if (name.equals("reflection-opacity")) return new Double(effect.getReflectionOpacity());
    if (name.equals("shadow-opacity")) return new Double(effect.getShadowOpacity());
    if (name.equals("shadow-amount")) return new Double(effect.getShadowAmount());
    if (name.equals("shadow-angle")) return new Double(effect.getShadowAngle());
    if (name.equals("shadow-offset")) return new Double(effect.getShadowOffset());
    if (name.equals("shadow-type")) return effect.getShadowType();
    if (name.equals("border-active")) return new Boolean(border.isActive());
    if (name.equals("border-path")) return border.getPath();
    if (name.equals("border-fill")) return border.getFills();
    if (name.equals("transform-active")) return new Boolean(transform.isActive());
    if (name.equals("transform-perspective-active")) return new Boolean(transform.isPerspectiveActive());
    if (name.equals("perspective-x")) return new Double(transform.getPerspectiveX());
    if (name.equals("perspective-y")) return new Double(transform.getPerspectiveY());
    throw new IllegalArgumentException("Unknown look property \"" + name + "\"");
  }

  /**
   * Sets a property by the name getProperty reads; numbers may be any Number.
   */
  public void setProperty(String name, Object value)
  {
    // Any Number is widened to double, so an Integer 2 sets 2.0. A value that is not a Number
    // gives 0, and one that is not a Boolean gives false. Object properties are cast, so a value
    // of the wrong type throws ClassCastException, and null is passed on as null.
    double d = value instanceof Number ? ((Number)value).doubleValue() : 0;
    boolean b = value instanceof Boolean && ((Boolean)value).booleanValue();
    // Each branch changes one element setting, under the same name that getProperty reads.
    if (name.equals("image-filter-active")) imageFilter.setActive(b);
    else if (name.equals("brightness")) imageFilter.setBrightness(d);
    else if (name.equals("contrast")) imageFilter.setContrast(d);
    else if (name.equals("hue")) imageFilter.setHue(d);
    else if (name.equals("lightness")) imageFilter.setLightness(d);
    else if (name.equals("saturate")) imageFilter.setSaturate(d);
    else if (name.equals("sepia")) imageFilter.setSepia(d);
    else if (name.equals("sharpen")) imageFilter.setSharpen(d);
    else if (name.equals("opacity")) imageFilter.setOpacity(d);
    else if (name.equals("chroma-range")) imageFilter.setChromaKeyRange(d);
    else if (name.equals("chroma-color")) imageFilter.setChromaKeyColor((java.awt.Color)value);
    else if (name.equals("image-file")) imageFilter.setImageFile((java.io.File)value);
    else if (name.equals("replacement-image")) imageFilter.setReplacementImage((java.awt.image.BufferedImage)value);
    else if (name.equals("mask-active")) mask.setActive(b);
    else if (name.equals("mask")) mask.setMaskType((String)value);
    else if (name.equals("mask-corner-radius")) mask.setCornerRadius(d);
    else if (name.equals("edge-active")) edge.setActive(b);
    else if (name.equals("edge")) edge.setType((String)value);
    else if (name.equals("bevel-amount")) edge.setBevelAmount(d);
    else if (name.equals("bevel-angle")) edge.setBevelAngle(d);
    else if (name.equals("softedge-amount")) edge.setSoftedgeAmount(d);
    else if (name.equals("effect-active")) effect.setActive(b);
    else if (name.equals("effect")) effect.setEffectType((String)value);
    else if (name.equals("glow-amount")) effect.setGlowAmount(d);
    else if (name.equals("glow-color")) effect.setGlowColor((java.awt.Color)value);
    else if (name.equals("reflection-amount")) effect.setReflectionAmount(d);
    else if (name.equals("reflection-opacity")) effect.setReflectionOpacity(d);
    else if (name.equals("shadow-opacity")) effect.setShadowOpacity(d);
    else if (name.equals("shadow-amount")) effect.setShadowAmount(d);
    else if (name.equals("shadow-angle")) effect.setShadowAngle(d);
    else if (name.equals("shadow-offset")) effect.setShadowOffset(d);
    else if (name.equals("shadow-type")) effect.setShadowType((String)value);
    else if (name.equals("border-active")) border.setActive(b);
    else if (name.equals("border-path")) border.setPath((java.awt.Shape)value);
    else if (name.equals("border-fill")) border.setFills((Vector)value);
    else if (name.equals("transform-active")) transform.setActive(b);
    else if (name.equals("transform-perspective-active")) transform.setPerpsectiveActive(b);
    else if (name.equals("perspective-x")) transform.setPerspectiveX(d);
    else if (name.equals("perspective-y")) transform.setPerspectiveY(d);
    else throw new IllegalArgumentException("Unknown look property \"" + name + "\"");
  }

  public void setFilter(MultiFilter mf)
  {
    // Passed straight to the image-filter element.
    imageFilter.setFilter(mf);
  }

  public boolean isUsed(Rectangle2D bounds)
  {
    // Wraps the bounds in a LookRenderingInfo and asks each element.
    return isUsed(new LookRenderingInfo(bounds));
  }

  public boolean isUsed(LookRenderingInfo info)
  {
    LookElement[] e = getElements();
    // Stops at the first element in use; the result is false only when none is used.
    for (int a = 0; a < e.length; a++) {
      if (e[a].isUsed(info))
        return true;
    }
    return false;
  }

  public boolean isDefault()
  {
    LookElement[] e = getElements();
    // True only when every element reports its defaults.
    for (int a = 0; a < e.length; a++) {
      if (!e[a].isDefault())
        return false;
    }
    return true;
  }

  /**
   * Applies each element that is used, in order, to the rendering.
   */
  public void apply(LookRendering rendering)
  {
    // Elements run in getElements order, and each is first asked whether it is used for this
    // rendering; unused ones are skipped.
    LookElement[] e = getElements();
    for (int a = 0; a < e.length; a++) {
      if (e[a].isUsed(rendering))
        e[a].apply(rendering);
    }
  }

  public void assign(Look l)
  {
    // Each element is given its counterpart in l through assign. The fields themselves are not
    // replaced, and l must not be null.
    imageFilter.assign(l.imageFilter);
    mask.assign(l.mask);
    edge.assign(l.edge);
    border.assign(l.border);
    transform.assign(l.transform);
    effect.assign(l.effect);
  }

  public boolean isEquivalentTo(Look l)
  {
    // A null look is never equivalent; the comparison stops at the first pair of elements that
    // differs.
    return l != null && imageFilter.isEquivalentTo(l.imageFilter) && mask.isEquivalentTo(l.mask) && edge.isEquivalentTo(l.edge)
      && border.isEquivalentTo(l.border) && transform.isEquivalentTo(l.transform) && effect.isEquivalentTo(l.effect);
  }

  public Element createElement(org.w3c.dom.Document dom)
  {
    // A look root with one child per element, in application order; the Element constructor
    // matches these children by tag name.
    Element look = dom.createElement("look");
    LookElement[] e = getElements();
    for (int a = 0; a < e.length; a++) {
      look.appendChild(e[a].createElement(dom));
    }
    return look;
  }

  /**
   * The XML that the String constructor reads back.
   */
  public String getXML()
  {
    try {
      // A fresh document holds only this look's element. Any failure while building or serializing
      // is rethrown unchecked.
      org.w3c.dom.Document dom = DomFactory.newDocument();
      dom.appendChild(createElement(dom));
      org.apache.xml.serialize.OutputFormat format = new org.apache.xml.serialize.OutputFormat(dom);
      java.io.StringWriter writer = new java.io.StringWriter();
      new org.apache.xml.serialize.XMLSerializer(writer, format).serialize(dom);
      return writer.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Object clone()
  {
    // The copy is built with its own elements, which belong to it, and is then assigned from this
    // one; listeners are not copied.
    Look l = new Look();
    l.assign(this);
    return l;
  }

  public String toString()
  {
    // Returns the full XML, so it can throw as getXML does.
    return getXML();
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    // Adding a listener that is already present does nothing.
    if (!listeners.contains(l))
      listeners.add(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    listeners.remove(l);
  }

  protected void firePropertyChangeListeners(String name, Object oldValue, Object newValue)
  {
    // One event, with this look as its source, goes to each listener in registration order.
    PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
    for (int a = 0; a < listeners.size(); a++) {
      ((PropertyChangeListener)listeners.get(a)).propertyChange(e);
    }
  }
}
