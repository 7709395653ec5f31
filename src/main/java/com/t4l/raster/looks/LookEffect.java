/*
 * Holds a Look's shadow, glow or reflection effect, keeping settings for all three kinds while
 * effectType picks the one that renders. The parent-only constructor fills defaults for every
 * kind. The XML constructor starts from those defaults and overrides only what the element's
 * children supply, and createElement writes back only the selected kind. Setters store a value and
 * fire a named change on the parent Look. applyBounds, applyInverseBounds and apply each check
 * active, then build a new Reflection, Shadow or Glow from the fields and hand the work to it.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.math.MiscMath;
import com.t4l.raster.looks.filters.Glow;
import com.t4l.raster.looks.filters.Reflection;
import com.t4l.raster.looks.filters.Shadow;

import java.awt.Color;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LookEffect
  extends LookElement
{
  public boolean isDefault()
  {
    // True only when the effect is inactive, the effect type is null or "", the shadow type is "",
    // the glow color is white and each listed number equals exactly the value named here.
    // shadowColor is not compared.
    return ("".equals(shadowType)) && (!active) && (shadowAngle == 0.0) && (shadowOffset == 0.0) && (shadowAmount == 0.0) && (shadowOpacity == 1.0D) && (reflectionOpacity == 1.0D) && (reflectionAmount == 0.0) && (Color.white.equals(glowColor)) && (glowAmount == 0.0) && ((this.effectType == null) || (this.effectType.equals("")));
  }
  public boolean isShadow() {
    return (effectType != null) && (effectType.equals("shadow")); }

  /**
   * A reflection counts as used if either of its numbers is non-zero, so amount 0 with opacity 1.0
   * is still used. A shadow depends only on its opacity, not on its size or offset. Any other
   * effect type is unused.
   */
  public boolean isUsed(LookRenderingInfo info) {
    if (!active)
      return false;
    if (effectType == null)
      return false;
    if (effectType.equals("glow"))
      return glowAmount != 0.0;
    if (effectType.equals("reflection"))
      return (reflectionAmount != 0.0) || (reflectionOpacity != 0.0);
    if (effectType.equals("shadow"))
      return shadowOpacity != 0.0;
    return false;
  }
  /**
   * Starts from the field initializer's inactive state as a 50% black drop shadow of size 10 at
   * angle PI/4 and offset 20. It also prepares a white glow of 0.2 and a reflection of 0.5 at full
   * opacity, which take effect if effectType is switched later.
   */
  protected LookEffect(Look parent) {
    this.effectType = "shadow";
    this.shadowOpacity = 0.5D;

    this.shadowAmount = 10.0D;

    this.shadowAngle = (Math.PI / 4.0D);

    this.shadowOffset = 20.0D;

    this.shadowType = "drop";

    this.shadowColor = Color.black;

    this.glowColor = Color.white;

    this.glowAmount = 0.2D;

    this.reflectionAmount = 0.5D;

    this.reflectionOpacity = 1.0D;

    this.parent = parent;
  }

  protected LookEffect(Look parent, Element el)
  {
    this(parent);

    // Any value except exactly "false" turns the effect on here. The check after the loop can
    // still turn it off.
    active = (!"false".equals(el.getAttribute("effect-active")));
    boolean somethingFound = false;
    // Only direct children are read, in document order, and text or comment nodes are skipped.
    // Each recognized tag sets effectType, so the last one wins, while values read from earlier
    // tags stay in their fields.
    NodeList nl = el.getChildNodes();
    if ((nl != null) && (nl.getLength() > 0)) {
      for (int i = 0; i < nl.getLength(); i++) {
        Node n = nl.item(i);
        if (!(n instanceof Element))
          continue;
        Element e = (Element)n;
        if ("reflection".equals(e.getTagName())) {
          effectType = "reflection";

          String amount = e.getAttribute("reflection-amount");
          if ((amount != null) && (amount.length() > 0)) {
            try {
              // An unparseable number is logged and the constructor default is kept, as for every
              // numeric attribute below.
              reflectionAmount = Double.parseDouble(amount);
            }
            catch (Exception ex) {
              ErrorManager.println(ex);
            }
          }
          String opacity = e.getAttribute("reflection-opacity");
          if ((opacity != null) && (opacity.length() > 0)) {
            try {
              reflectionOpacity = Double.parseDouble(opacity);
            }
            catch (Exception ex) {
              ErrorManager.println(ex);
            }
          }
          somethingFound = true; continue;
        }

        if ("shadow".equals(e.getTagName())) {
          effectType = "shadow";

          // getAttribute returns "" for a missing attribute, which keeps "drop". A value other
          // than "drop" or "perspective" is reported and ignored, as setShadowType would reject it.
          String type = e.getAttribute("shadow-type");
          if ((type != null) && (type.length() > 0)) {
            if (type.equals("drop") || type.equals("perspective"))
              shadowType = type;
            else
              ErrorManager.println(new IllegalArgumentException(new StringBuffer().append("shadowType = \"").append(type).append("\"").toString()));
          }
          String amount = e.getAttribute("shadow-amount");
          if ((amount != null) && (amount.length() > 0)) {
            try {
              shadowAmount = Double.parseDouble(amount);
            }
            catch (Exception ex) {
              ErrorManager.println(ex);
            }
          }
          String angle = e.getAttribute("shadow-angle");
          if ((angle != null) && (angle.length() > 0)) {
            try {
              shadowAngle = Double.parseDouble(angle);
            }
            catch (Exception ex) {
              ErrorManager.println(ex);
            }
          }
          String offset = e.getAttribute("shadow-offset");
          if ((offset != null) && (offset.length() > 0)) {
            try {
              shadowOffset = Double.parseDouble(offset);
            }
            catch (Exception ex) {
              ErrorManager.println(ex);
            }
          }
          String opacity = e.getAttribute("shadow-opacity");
          if ((opacity != null) && (opacity.length() > 0)) {
            try {
              shadowOpacity = Double.parseDouble(opacity);
            }
            catch (Exception ex) {
              ErrorManager.println(ex);
            }
          }
          String color = e.getAttribute("shadow-color");
          if ((color != null) && (color.length() > 0)) {
            try {
              // Catching Throwable means any failure from LookUtils.parseColor is logged, and the
              // black default is kept.
              shadowColor = LookUtils.parseColor(color);
            } catch (Throwable t) {
              ErrorManager.println(t);
            }
          }
          somethingFound = true; continue;
        }

        // Tags other than reflection, shadow and glow are passed over without counting as found.
        if (!"glow".equals(e.getTagName()))
          continue;
        effectType = "glow";

        String amount = e.getAttribute("glow-amount");
        if ((amount != null) && (amount.length() > 0)) {
          try {
            glowAmount = Double.parseDouble(amount);
          }
          catch (Exception ex) {
            ErrorManager.println(ex);
          }
        }
        String color = e.getAttribute("glow-color");
        if ((color != null) && (color.length() > 0)) {
          try {
            // A color that fails to parse leaves the white default.
            glowColor = LookUtils.parseColor(color);
          } catch (Throwable t) {
            ErrorManager.println(t);
          }
        }
        somethingFound = true;
      }

    }

    // an effect without any recognized child element cannot be active
    if (!somethingFound)
      active = false;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean b) {
    if (active == b)
      return;
    active = b;
    parent.firePropertyChangeListeners("effect-active", new Boolean(!active), new Boolean(b));
  }

  public void assign(LookEffect e)
  {
    setActive(e.isActive());
    // Each setter fires its own event, so one copy can produce up to twelve property changes.
    setEffectType(e.getEffectType());
    setGlowAmount(e.getGlowAmount());
    setGlowColor(e.getGlowColor());
    setReflectionAmount(e.getReflectionAmount());
    setReflectionOpacity(e.getReflectionOpacity());
    setShadowOpacity(e.getShadowOpacity());
    setShadowAmount(e.getShadowAmount());
    setShadowAngle(e.getShadowAngle());
    setShadowOffset(e.getShadowOffset());
    setShadowType(e.getShadowType());
    setShadowColor(e.getShadowColor());
  }

  /**
   * Only the selected kind gets a child element, so settings of the other two kinds come back as
   * constructor defaults after a write and read. A null or "" effectType gives an effect element
   * with no child, which the constructor then reads as inactive.
   */
  public Element createElement(Document dom) {
    Element effect = dom.createElement("effect");
    effect.setAttribute("effect-active", new Boolean(active).toString());
    if ("reflection".equals(effectType)) {
      Element ref = dom.createElement("reflection");
      ref.setAttribute("reflection-amount", new StringBuffer().append(reflectionAmount).append("").toString());
      ref.setAttribute("reflection-opacity", new StringBuffer().append(reflectionOpacity).append("").toString());
      effect.appendChild(ref);
    }
    else if ("shadow".equals(effectType)) {
      Element shad = dom.createElement("shadow");
      // A "" shadow type is written as an empty attribute, which the constructor reads back as
      // "drop".
      shad.setAttribute("shadow-type", shadowType);
      shad.setAttribute("shadow-amount", new StringBuffer().append(shadowAmount).append("").toString());
      shad.setAttribute("shadow-angle", new StringBuffer().append(shadowAngle).append("").toString());
      shad.setAttribute("shadow-offset", new StringBuffer().append(shadowOffset).append("").toString());
      shad.setAttribute("shadow-opacity", new StringBuffer().append(shadowOpacity).append("").toString());
      shad.setAttribute("shadow-color", LookUtils.encodeColor(shadowColor));
      effect.appendChild(shad);
    }
    else if ("glow".equals(effectType)) {
      Element glow = dom.createElement("glow");
      glow.setAttribute("glow-amount", new StringBuffer().append(glowAmount).append("").toString());
      glow.setAttribute("glow-color", LookUtils.encodeColor(glowColor));
      effect.appendChild(glow);
    }

    return effect;
  }

  public String getEffectType()
  {
    return effectType;
  }

  public double getGlowAmount() {
    return glowAmount; } 
  public Color getGlowColor() { return glowColor; } 
  public double getReflectionAmount() { return reflectionAmount; } 
  public double getReflectionOpacity() { return reflectionOpacity; } 
  public double getShadowOpacity() { return shadowOpacity; } 
  public void applyBounds(LookRenderingInfo info) {
    if (!active)
      return;
    if ("reflection".equals(effectType)) {
      Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
      r.applyBounds(info);
    } else if ("shadow".equals(effectType)) {
      // The bounds use opacity 0.8 and black rather than the stored opacity and color, which only
      // apply passes on. The size is truncated to int, so 10.7 becomes 10.
      Shadow s = new Shadow(shadowType, (int)shadowAmount, shadowAngle, shadowOffset, 0.8D, Color.black);

      s.applyBounds(info);
    } else if ("glow".equals(effectType)) {
      // The glow size is truncated to int for both arguments, so the default 0.2 becomes 0.
      Glow g = new Glow((int)glowAmount, (int)glowAmount, glowColor);

      g.applyBounds(info);
    }
  }
  /**
   * Builds the same three filters as applyBounds, with the same fixed shadow opacity and color,
   * but asks each one for its inverse bounds.
   */
  public void applyInverseBounds(LookRenderingInfo info) {
    if (!active)
      return;
    if ("reflection".equals(effectType)) {
      Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
      r.applyInverseBounds(info);
    } else if ("shadow".equals(effectType)) {
      Shadow s = new Shadow(shadowType, (int)shadowAmount, shadowAngle, shadowOffset, 0.8D, Color.black);

      s.applyInverseBounds(info);
    } else if ("glow".equals(effectType)) {
      Glow g = new Glow((int)glowAmount, (int)glowAmount, glowColor);

      g.applyInverseBounds(info);
    }
  }

  public double getShadowAmount() {
    return shadowAmount; } 
  public double getShadowAngle() { return shadowAngle; } 
  public double getShadowOffset() { return shadowOffset; } 
  public String getShadowType() { return shadowType; }
  public Color getShadowColor() { return shadowColor; }

  public void apply(LookRendering rendering)
  {
    if (!active)
      return;
    if ("reflection".equals(effectType)) {
      Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
      r.apply(rendering);
    } else if ("shadow".equals(effectType)) {
      // This is the only place the stored shadowOpacity and shadowColor reach the Shadow filter.
      Shadow s = new Shadow(shadowType, (int)shadowAmount, shadowAngle, shadowOffset, shadowOpacity, shadowColor);

      s.apply(rendering);
    } else if ("glow".equals(effectType)) {
      Glow g = new Glow((int)glowAmount, (int)glowAmount, glowColor);

      g.apply(rendering);
    }
  }

  public void setEffectType(String effectType)
  {
    // Accepts null, "" and the three kind names. Anything else throws before the field changes or
    // the parent is notified.
    if ((effectType != null) && (!effectType.equals("shadow")) && (!effectType.equals("glow")) && (!effectType.equals("reflection")) && (!effectType.equals(""))) {
      throw new IllegalArgumentException(new StringBuffer().append("effectType (\"").append(effectType).append("\") must be NAME_SHADOW, NAME_GLOW, NAME_REFLECTION, or null").toString());
    }

    String oldValue = this.effectType;
    this.effectType = effectType;
    parent.firePropertyChangeListeners("effect", oldValue, effectType);
  }

  public void setGlowAmount(double glowAmount) {
    double oldValue = this.glowAmount;
    this.glowAmount = glowAmount;
    parent.firePropertyChangeListeners("glow-amount", oldValue, glowAmount);
  }

  public void setGlowColor(Color glowColor) {
    Color oldValue = this.glowColor;
    this.glowColor = glowColor;
    parent.firePropertyChangeListeners("glow-color", oldValue, glowColor);
  }

  public void setReflectionAmount(double reflectionAmount) {
    double oldValue = this.reflectionAmount;
    this.reflectionAmount = reflectionAmount;
    parent.firePropertyChangeListeners("reflection-amount", oldValue, reflectionAmount);
  }

  public void setReflectionOpacity(double reflectionOpacity)
  {
    double oldValue = this.reflectionOpacity;
    this.reflectionOpacity = reflectionOpacity;
    parent.firePropertyChangeListeners("reflection-opacity", oldValue, reflectionOpacity);
  }

  public void setShadowOpacity(double shadowOpacity) {
    double oldValue = this.shadowOpacity;
    this.shadowOpacity = shadowOpacity;
    parent.firePropertyChangeListeners("shadow-opacity", oldValue, shadowOpacity);
  }

  public void setShadowAmount(double shadowAmount) {
    double oldValue = this.shadowAmount;
    this.shadowAmount = shadowAmount;
    parent.firePropertyChangeListeners("shadow-amount", oldValue, shadowAmount);
  }

  public void setShadowAngle(double shadowAngle)
  {
    double oldValue = this.shadowAngle;
    this.shadowAngle = shadowAngle;
    parent.firePropertyChangeListeners("shadow-angle", oldValue, shadowAngle);
  }

  public void setShadowOffset(double shadowOffset) {
    double oldValue = this.shadowOffset;
    this.shadowOffset = shadowOffset;
    parent.firePropertyChangeListeners("shadow-offset", oldValue, shadowOffset);
  }

  public void setShadowColor(Color shadowColor) {
    Color oldValue = this.shadowColor;
    this.shadowColor = shadowColor;
    parent.firePropertyChangeListeners("shadow-color", oldValue, shadowColor);
  }

  public void setShadowType(String shadowType) {
    // null is stored as "", so this setter never leaves shadowType null. A rejected value is
    // printed to System.err and then thrown.
    if (shadowType == null)
      shadowType = "";
    if ((!"".equals(shadowType)) && (!shadowType.equals("drop")) && (!shadowType.equals("perspective"))) {
      System.err.println(new StringBuffer().append("shadowType = \"").append(shadowType).append("\"").toString());
      throw new IllegalArgumentException("shadowType must be VALUE_SHADOW_TYPE_DROP, VALUE_SHADOW_TYPE_OUTER, VALUE_SHADOW_TYPE_PERSPECTIVE, or \"\".");
    }

    String oldValue = this.shadowType;
    this.shadowType = shadowType;
    parent.firePropertyChangeListeners("shadow-type", oldValue, shadowType);
  }

  public boolean isEquivalentTo(LookEffect rhs)
  {
    // inactive effects are equivalent regardless of their settings
    if (!active) {
      return !rhs.active;
    }

    // Doubles are compared with a 1e-10 tolerance, and fields of all three kinds are compared, not
    // just the selected one. Colors and strings go through ObjectUtils.equals, which treats two
    // nulls as equal.
    return (this.active == rhs.active) && (ObjectUtils.equals(this.effectType, rhs.effectType)) && (MiscMath.equals(this.glowAmount, rhs.glowAmount, 1.0E-10F)) && (ObjectUtils.equals(this.glowColor, rhs.glowColor)) && (MiscMath.equals(this.reflectionAmount, rhs.reflectionAmount, 1.0E-10F)) && (MiscMath.equals(this.reflectionOpacity, rhs.reflectionOpacity, 1.0E-10F)) && (MiscMath.equals(this.shadowAmount, rhs.shadowAmount, 1.0E-10F)) && (MiscMath.equals(this.shadowAngle, rhs.shadowAngle, 1.0E-10F)) && (MiscMath.equals(this.shadowOffset, rhs.shadowOffset, 1.0E-10F)) && (MiscMath.equals(this.shadowOpacity, rhs.shadowOpacity, 1.0E-10F)) && (ObjectUtils.equals(this.shadowType, rhs.shadowType)) && (ObjectUtils.equals(this.shadowColor, rhs.shadowColor));
  }

  /**
   * Changed later only through setEffectType or the XML constructor, so it holds "shadow", "glow",
   * "reflection", "" or null.
   */
  private String effectType = "shadow";
  private double glowAmount;
  private Color glowColor;
  final Look parent;
  private double reflectionAmount;
  private double reflectionOpacity;
  private double shadowOpacity;
  private double shadowAmount;
  boolean active = false;

  private double shadowAngle;
  private double shadowOffset;
  private String shadowType;
  private Color shadowColor;
}
