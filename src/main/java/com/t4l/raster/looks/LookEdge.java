/*
 * Holds the edge treatment of a Look, either a bevel or a soft edge, and links it to XML, change
 * events and rendering filters. The XML constructor and createElement use the same edge, bevel and
 * softedge tags and attributes, so an edge that is written out can be read back. Each setter
 * stores its value and then reports the change through the parent Look. Each rendering method
 * first needs the edge to be active with a non-null type, then builds a new Bevel or SoftEdge from
 * the stored fields and hands the work to it.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.raster.looks.filters.Bevel;
import com.t4l.raster.looks.filters.SoftEdge;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LookEdge
  extends LookElement
{
  public boolean isDefault()
  {
    // True only for the state a new edge starts in. The angle is compared with ==, and a value
    // that went through createElement and back still matches, because Double.toString and
    // parseDouble round-trip exactly.
    return (type == null || type.equals("")) && !active && bevelAngle == Math.PI / 4.0 && bevelAmount == 0.0 && softedgeAmount == 0.0;
  }

  /**
   * An edge counts as used only when it is active and its chosen kind has a non-zero amount. A
   * bevel with amount 0 is unused whatever its angle, and any other type, including "", is unused.
   */
  public boolean isUsed(LookRenderingInfo info) {
    if (!active)
      return false;
    if (type == null)
      return false;
    if (type.equals("bevel"))
      return bevelAmount != 0.0;
    if (type.equals("softedge"))
      return softedgeAmount != 0.0;
    return false;
  }

  protected LookEdge(Look parent) {
    this.parent = parent;
  }

  protected LookEdge(Look parent, Element el)
  {
    this(parent);

    // Any value except exactly "false" makes the edge active, including a missing attribute, for
    // which getAttribute returns "".
    active = (!"false".equals(el.getAttribute("edge-active")));

    // getElementsByTagName searches all descendants, and only the first match is read. Once a
    // bevel is found the constructor returns before it looks for a softedge, so bevel wins when
    // both are present.
    NodeList nl = el.getElementsByTagName("bevel");
    if ((nl != null) && (nl.getLength() > 0)) {
      Element e = (Element)nl.item(0);
      type = "bevel";

      String attrib = e.getAttribute("bevel-angle");
      if ((attrib != null) && (attrib.length() > 0)) {
        // A number that fails to parse is logged and the default is kept: PI/4 for the angle, 0
        // for the amounts.
        try {
          bevelAngle = Double.parseDouble(attrib);
        }
        catch (Exception ex) {
          ErrorManager.println(ex);
        }
      }
      attrib = e.getAttribute("bevel-amount");
      if ((attrib != null) && (attrib.length() > 0)) {
        try {
          bevelAmount = Double.parseDouble(attrib);
        }
        catch (Exception ex) {
          ErrorManager.println(ex);
        }
      }return;
    }

    nl = el.getElementsByTagName("softedge");
    if ((nl != null) && (nl.getLength() > 0)) {
      Element e = (Element)nl.item(0);
      type = "softedge";

      String attrib = e.getAttribute("softedge-amount");
      // A softedge element without an amount still sets the type and leaves softedgeAmount at 0,
      // which isUsed treats as unused.
      if ((attrib == null) || (attrib.length() <= 0))
        return;
      try {
        softedgeAmount = Double.parseDouble(attrib);
      }
      catch (Exception ex)
      {
        ErrorManager.println(ex);
      }
    }
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean b) {
    if (active == b)
      return;
    active = b;
    // By this point active already equals b, so !active is the previous value.
    parent.firePropertyChangeListeners("edge-active", new Boolean(!active), new Boolean(b));
  }

  /**
   * Copies through the public setters so the parent hears about each property in turn, with the
   * type set last.
   */
  public void assign(LookEdge e) {
    setActive(e.isActive());
    setBevelAmount(e.getBevelAmount());
    setBevelAngle(e.getBevelAngle());
    setSoftedgeAmount(e.getSoftedgeAmount());
    setType(e.getType());
  }

  public Element createElement(Document dom) {
    Element edge = dom.createElement("edge");
    edge.setAttribute("edge-active", new Boolean(active).toString());
    if (type != null) {
      if (type.equals("bevel")) {
        Element b = dom.createElement("bevel");
        // Doubles are written with Double.toString, which parseDouble reads back to the same
        // value. A null or "" type writes only the edge-active attribute.
        b.setAttribute("bevel-angle", new StringBuffer().append(bevelAngle).append("").toString());
        b.setAttribute("bevel-amount", new StringBuffer().append(bevelAmount).append("").toString());
        edge.appendChild(b);
      }
      else if (type.equals("softedge")) {
        Element b = dom.createElement("softedge");
        b.setAttribute("softedge-amount", new StringBuffer().append(softedgeAmount).append("").toString());
        edge.appendChild(b);
      }

    }

    return edge;
  }

  public double getBevelAmount()
  {
    return bevelAmount; } 
  public double getBevelAngle() { return bevelAngle; } 
  public void applyBounds(LookRenderingInfo info) {
    if (!active)
      return;
    if (type == null)
      return;
    if (type.equals("bevel")) {
      Bevel bf = new Bevel();
      bf.angle = bevelAngle;
      bf.distance = bevelAmount;
      bf.applyBounds(info);
    } else if (type.equals("softedge")) {
      // The amount is truncated to int for both SoftEdge arguments, so 2.9 becomes 2 and anything
      // below 1 becomes 0.
      SoftEdge se = new SoftEdge((int)softedgeAmount, (int)softedgeAmount);
      se.applyBounds(info);
    }
  }
  public void applyInverseBounds(LookRenderingInfo info) {
    if (!active)
      return;
    if (type == null)
      return;
    if (type.equals("bevel")) {
      Bevel bf = new Bevel();
      bf.angle = bevelAngle;
      bf.distance = bevelAmount;
      bf.applyBounds(info);
    } else if (type.equals("softedge")) {
      SoftEdge se = new SoftEdge((int)softedgeAmount, (int)softedgeAmount);
      se.applyBounds(info);
    }
  }

  public double getSoftedgeAmount() {
    return softedgeAmount; } 
  public String getType() { return type; }

  public void apply(LookRendering rendering)
  {
    if (!active)
      return;
    if (type == null)
      return;
    // The filters change the image in place: one the rendering doesn't own is copied first.
    if (!rendering.isImageThrowAway())
      rendering.setImage(LookMask.copy(rendering.getImage(true), null), true);
    if (type.equals("bevel")) {
      Bevel bf = new Bevel();
      bf.angle = bevelAngle;
      bf.distance = bevelAmount;
      bf.apply(rendering);
    } else if (type.equals("softedge")) {
      SoftEdge se = new SoftEdge((int)softedgeAmount, (int)softedgeAmount);
      se.apply(rendering);
    }
  }

  public void setBevelAmount(double bevelAmount) {
    double oldValue = this.bevelAmount;
    this.bevelAmount = bevelAmount;
    // Fires on every call, since unlike setActive there is no equality check here.
    parent.firePropertyChangeListeners("bevel-amount", oldValue, bevelAmount);
  }

  public void setBevelAngle(double bevelAngle) {
    double oldValue = this.bevelAngle;
    this.bevelAngle = bevelAngle;
    parent.firePropertyChangeListeners("bevel-angle", oldValue, bevelAngle);
  }

  public void setSoftedgeAmount(double softedgeAmount)
  {
    double oldValue = this.softedgeAmount;
    this.softedgeAmount = softedgeAmount;
    parent.firePropertyChangeListeners("softedge-amount", oldValue, softedgeAmount);
  }

  public void setType(String type)
  {
    // null and "" are both accepted and mean no edge. Any other string except the two kind names
    // throws before anything is stored or fired.
    if ((type != null) && (!type.equals("bevel")) && (!type.equals("softedge")) && (!type.equals(""))) {
      throw new IllegalArgumentException(new StringBuffer().append("type (\"").append(type).append("\") must be NAME_BEVEL or NAME_SOFTEDGE, \"\" or null").toString());
    }

    String oldValue = this.type;
    this.type = type;
    parent.firePropertyChangeListeners("edge", oldValue, type);
  }

  public boolean isEquivalentTo(LookEdge rhs)
  {
    // inactive edges are equivalent regardless of their settings
    if (!active)
      return !rhs.active;
    // Doubles are compared exactly here, unlike in LookEffect. Fields of the kind not selected are
    // still compared, so two bevel edges with different softedge amounts are not equivalent.
    return (this.active == rhs.active) && (this.bevelAmount == rhs.bevelAmount) && (this.bevelAngle == rhs.bevelAngle) && (this.softedgeAmount == rhs.softedgeAmount) && (ObjectUtils.equals(this.type, rhs.type));
  }

  private double bevelAmount = 0.0;

  private double bevelAngle = Math.PI / 4.0;
  final Look parent;
  boolean active = false;

  private double softedgeAmount = 0.0;

  private String type;
}
