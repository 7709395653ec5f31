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
  LookImageFilter imageFilter;
  LookMask mask;
  LookEdge edge;
  LookBorder border;
  LookTransform transform;
  LookEffect effect;

  Vector listeners = new Vector();

  public Look()
  {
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

  public Look(String xml) throws Exception
  {
    this(DomFactory.parse(xml).getDocumentElement());
  }

  public Look(URL url) throws Exception
  {
    this(read(url));
  }

  private static Element read(URL url) throws Exception
  {
    InputStream in = url.openStream();
    try {
      return DomFactory.parse(in).getDocumentElement();
    } finally {
      in.close();
    }
  }

  public LookElement[] getElements()
  {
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

  public void setFilter(MultiFilter mf)
  {
    imageFilter.setFilter(mf);
  }

  public boolean isUsed(Rectangle2D bounds)
  {
    return isUsed(new LookRenderingInfo(bounds));
  }

  public boolean isUsed(LookRenderingInfo info)
  {
    LookElement[] e = getElements();
    for (int a = 0; a < e.length; a++) {
      if (e[a].isUsed(info))
        return true;
    }
    return false;
  }

  public boolean isDefault()
  {
    LookElement[] e = getElements();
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
    LookElement[] e = getElements();
    for (int a = 0; a < e.length; a++) {
      if (e[a].isUsed(rendering))
        e[a].apply(rendering);
    }
  }

  public void assign(Look l)
  {
    imageFilter.assign(l.imageFilter);
    mask.assign(l.mask);
    edge.assign(l.edge);
    border.assign(l.border);
    transform.assign(l.transform);
    effect.assign(l.effect);
  }

  public boolean isEquivalentTo(Look l)
  {
    return imageFilter.isEquivalentTo(l.imageFilter) && mask.isEquivalentTo(l.mask) && edge.isEquivalentTo(l.edge)
      && border.isEquivalentTo(l.border) && transform.isEquivalentTo(l.transform) && effect.isEquivalentTo(l.effect);
  }

  public Element createElement(org.w3c.dom.Document dom)
  {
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
    Look l = new Look();
    l.assign(this);
    return l;
  }

  public String toString()
  {
    return getXML();
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    if (!listeners.contains(l))
      listeners.add(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    listeners.remove(l);
  }

  protected void firePropertyChangeListeners(String name, Object oldValue, Object newValue)
  {
    PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
    for (int a = 0; a < listeners.size(); a++) {
      ((PropertyChangeListener)listeners.get(a)).propertyChange(e);
    }
  }
}
