/*
 * Base type for the parts of a Look. It declares the render, bounds and XML operations each part
 * supplies, and defines text form and equality through that XML: toString serializes createElement
 * into a new document, and equals compares two such strings.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.xml.DomFactory;

import java.io.ByteArrayOutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class LookElement
  implements LookConstants
{
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof LookElement))
      return false;
    // Two parts are equal when their indented XML text matches. Inactive elements with different
    // settings are therefore unequal, even though isEquivalentTo treats them alike.
    return obj.toString().equals(this.toString());
  }

  public abstract boolean isUsed(LookRenderingInfo info);

  public abstract boolean isDefault();

  public abstract void applyBounds(LookRenderingInfo info);

  public abstract void applyInverseBounds(LookRenderingInfo info);

  public abstract void apply(LookRendering rendering);

  public abstract Element createElement(Document dom);

  public String toString()
  {
    try
    {
      Document dom2 = DomFactory.newDocument();
      dom2.appendChild(this.createElement(dom2));
      OutputFormat format = new OutputFormat(dom2);
      format.setIndenting(true);
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();    
      XMLSerializer serializer = new XMLSerializer(bos, format);
      serializer.serialize(dom2);
      return new String(bos.toByteArray(), "UTF-8");
    }
    catch (Exception e)
    {
      ErrorManager.println(e);
    }
    String name = getClass().getName();
    name = name.substring(name.lastIndexOf('.') + 1);
    // Fallback after a logged failure, for example "LookEdge[ error ]". Two failing elements of
    // one class then compare equal.
    return new StringBuffer().append(name).append("[ error ]").toString(); }

}
