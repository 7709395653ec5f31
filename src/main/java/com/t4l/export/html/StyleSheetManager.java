/*
 * Collects text attribute sets, table border rules, raw CSS entries and RSS feed links, then
 * renders them as one CSS style block through toString and as RSS link tags through
 * getRSSHeaderString. add deduplicates attribute sets by comparing their rendered CSS and hands
 * back a class name built from the set's list index, which the caller uses in markup.
 * setBackground builds html and body rules, including gradient fallbacks, and stores them as raw
 * entries, so it must run before toString for them to appear. reset empties every collection so
 * the manager can serve another page.
 */
package com.t4l.export.html;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.WebSafeFont;
import com.t4l.text.BasicElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class StyleSheetManager
  {
  /**
   * Stored attribute sets; a set's position is the numeric suffix of its class name, so entries
   * must never be reordered or removed singly.
   */
  Vector        vector;
  /**
   * Table rules keyed by CSS class name; a later addTable with the same id replaces the earlier
   * entry.
   */
  Hashtable     tables;
  /**
   * RSS feed titles mapped to their links; a repeated title overwrites the previous link.
   */
  Hashtable     rssTables;
  String lf = "\r\n";
  /**
   * When true, formatAnchor also writes :link, :visited, :hover and :active rules for each
   * coloured hyperlink.
   */
  boolean hyperlinkColorStates = true;
  /**
   * Raw CSS strings written verbatim, each on its own line, after the table rules.
   */
  Vector miscEntries;
  
  public StyleSheetManager()
    {
    vector = new Vector();
    tables = new Hashtable();
    rssTables = new Hashtable();
    this.miscEntries = new Vector();
    }

  /**
   * Linear scan: if a stored set renders to the same CSS, that set's name is reused, e.g. a
   * duplicate of entry 2 returns "tech4learning_style2" and nothing is stored.
   */
  public String add(SimpleAttributeSet set)
    {
    for (int i = 0; i < vector.size(); i++)
      if (setsEqual((SimpleAttributeSet) vector.elementAt(i), set))
        return "tech4learning_style" + i;
        
    vector.add(set);

    return "tech4learning_style" + (vector.size() - 1);
    }
    
  public void addTable(String id, Color bg, Color border, Number width)
    {
    tables.put(id, new TableAttributes(bg, border, width));
    }

  public void addStyleEntry(String css) {
	  miscEntries.add(css);
	  
  }
  /**
   * Output order is class rules, anchor rules, table rules, raw entries, then a fixed list-indent
   * rule. Table rules come out in Hashtable enumeration order, which is not insertion order.
   */
  public String toString()
    {
    if ((vector.size() == 0) && (tables.size() == 0) && miscEntries.size() == 0)
      return "";

    String s = "";
    s += "<style type=\"text/css\">" + lf + "";
    s += "	<!--" + lf + "";
        
    for (int i = 0; i < vector.size(); i++)
      {
      // Each set yields a full rule and a "cache_" rule holding only the font size.
      String f = formatSet((SimpleAttributeSet) vector.elementAt(i), true);
      String cf = formatSet((SimpleAttributeSet) vector.elementAt(i), false);
      // A set with no attributes renders as "" and gets no rule, but it still keeps its index.
      if (!f.equals(""))
        {
        s += "	.tech4learning_style" + i + f;
        s += "	.cache_tech4learning_style" + i + cf;
        }
      }
      
	  for (int i = 0; i < vector.size(); i++)
	    {
	    String a = formatAnchor(".tech4learning_style" + i, (SimpleAttributeSet) vector.elementAt(i));
	    if (!a.equals(""))
	      s += a;
	    }
	    
    Enumeration e = tables.keys();
    while (e.hasMoreElements())
      {
      String t = (String) e.nextElement();
      TableAttributes a = (TableAttributes) tables.get(t);
      String bd = null;

      if (a.bd != null)
        bd = MiscAWT.RGBtoHex(a.bd);
      
      String bg = null;
      if (a.bg != null)
        bg = MiscAWT.RGBtoHex(a.bg);

      // The width is truncated to whole pixels, e.g. 2.7 becomes 2.
      int b = a.number.intValue();      
      s += "." + t + " {";
      s += "border-width: " + b + "px ;border-style:solid;";
      if (bd != null)
        s += "border-color: #" + bd + ";";
      if (bg != null)
        s += "background-color: #" + bg + ";";
      s += "}" + lf;
      }
      
      for(int i=0; i<this.miscEntries.size(); i++) {
    	  s += miscEntries.get(i);
    	  s += lf;
      }
      
      s += "ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }";
	  s += lf;

    s += "	-->" + lf + "";
    s += "</style>" + lf + "";
    
    return s;
    }
    
  /**
   * With allAttributes false only font-size is written, and without the subscript or superscript
   * multiplier, which stays 1.
   */
  private String formatSet(SimpleAttributeSet e, boolean allAttributes)
    {
    if (e.getAttributeCount() <= 0)
      return "";
      
    String style = " {";
    float sizeMultiplier = 1;
    if (allAttributes)
      {
      String textAlign = "left";  // default
      Object obj = null;
      obj = e.getAttribute(StyleConstants.Alignment);
      if (obj != null)
        {
        // The cast assumes Alignment holds an Integer. An unrecognised value falls through to
        // "left".
        int alignment = ((Integer) obj).intValue();

        if (alignment == StyleConstants.ALIGN_CENTER)
          textAlign = "center";
        else if (alignment == StyleConstants.ALIGN_JUSTIFIED)
          textAlign = "justify";
        else if (alignment == StyleConstants.ALIGN_RIGHT)
          textAlign = "right";
        }
      style += "text-align:" + textAlign + ";";
      
      // Subscript is checked first, so a set marked both subscript and superscript renders as
      // subscript.
      if (Boolean.TRUE.equals(e.getAttribute(BasicElement.Subscript)))
        {
        style += "vertical-align:sub;";
        sizeMultiplier = BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
        }
      else
        if (Boolean.TRUE.equals(e.getAttribute(BasicElement.Superscript)))
          {
          style += "vertical-align:super;";
          sizeMultiplier = BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
          }        
      
            
      String fontFamily = BasicElement.DEFAULT_FONT_FAMILY;
      if (e.isDefined(BasicElement.FontFamily))
        fontFamily = (String) e.getAttribute(BasicElement.FontFamily);
        
      WebSafeFont fontMaybe = WebSafeFont.getWebSafeFont(fontFamily);
      
      if(fontMaybe == null)
          fontMaybe = WebSafeFont.ARIAL;
      
      String fontType = fontMaybe.getFontType();
      // The stored family is listed first, the matched web-safe family second and its generic type
      // last, so browsers fall back in that order. An unknown family maps to Arial.
      style += "font-family:\"" + fontFamily + "\",\"" +  fontMaybe.getFontFamily() + "\"," + fontType +   ";";   
      
    }
    
    // font size
    int fontSize = 12; // default if not found.
    Object obj = e.getAttribute(BasicElement.FontSize);
    // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 13.4 gives 13 and 13.6 gives
    // 14.
    if (obj != null)
      fontSize = (int) (((Number) obj).floatValue() * sizeMultiplier + 0.5f);

    style += "font-size:" + fontSize + "px;";
    
    if (allAttributes)
      {
      // Boldness
      String fontWeight = "normal";  // default
      obj = e.getAttribute(BasicElement.Bold);
      if (obj != null)
        if (((Boolean) obj).booleanValue())
          fontWeight = "bold";
      style += "font-weight:" + fontWeight + ";";
      
      // Italic
      String fontStyle = "normal";  // default
      obj = e.getAttribute(BasicElement.Italic);
      if (obj != null)
        if (((Boolean) obj).booleanValue())
          fontStyle = "italic";
      style += "font-style:" + fontStyle + ";";
        
      // Color
      Color color = null;
      obj = e.getAttribute(BasicElement.Foreground);
      // A missing or non-Color foreground falls back to black.
      if ((obj != null) && (obj instanceof Color))
        color = (Color) obj;
      else
        color = Color.black;  // default if not found
      String colorString = "#" + MiscAWT.RGBtoHex(color);
      style += "color:" + colorString + ";";  
        
      // Underline
      String textDecoration = "none";  // default
      obj = e.getAttribute(BasicElement.Underline);
      if (obj != null)
        if (((Boolean) obj).booleanValue())
          textDecoration = "underline";
      style += "text-decoration:" + textDecoration + ";";
      }
    
    
    
    style += "}" + lf + "";
    
    return style;
    }
    
  // Anchor (A) rules for hyperlinks inside the given selector
  private String formatAnchor(String s, SimpleAttributeSet e)
    {
    // Returns "" unless the set carries a Hyperlink with a colour.
    if (e.getAttributeCount() <= 0)
      return "";
      
    String style = "";
    String textDecoration = "none";
    
    Hyperlink link = (Hyperlink) e.getAttribute(BasicElement.Hyperlink);
    if (link != null)
      if (link.isUnderline())
        textDecoration = "underline";
        
    if (link != null)
      {
      if (link.getColor() != null)
        {
        String a = "#" + MiscAWT.RGBtoHex(link.getColor());
        style += "	" + s + " A {" +
                    "color:" + a + ";" +
                    "text-decoration:" + textDecoration + ";" +
                    "}" + lf + "";
                    
        if (hyperlinkColorStates)
          {
          // Hover and pressed colours are derived from the link colour, while link and visited
          // reuse it unchanged.
          Color hColor = HTMLUtils.autoColorLink(link.getColor(), HTMLUtils.MOUSE_HOVER);
          String h = "#" + MiscAWT.RGBtoHex(hColor);
          Color pColor = HTMLUtils.autoColorLink(link.getColor(), HTMLUtils.MOUSE_PRESSED);
          String p = "#" + MiscAWT.RGBtoHex(pColor);
          
          style += "	" + s + " A:link {" +
                      "color:" + a + ";" +
                      "}" + lf + "";
          style += "	" + s + " A:visited {" +
                      "color:" + a +";" +
                      "}" + lf + "";
          style += "	" + s + " A:hover {" +
                      "color:" + h +";" +
                      "}" + lf + "";
          style += "	" + s + " A:active {" +
                      "color:" + p +";" +
                      "}" + lf + "";
          }
        }
       }

    return style;
    }
    
  /**
   * Two sets count as equal when their full CSS and their anchor CSS match. The fixed ".s"
   * selector keeps the anchor text independent of any index. Attributes that are never rendered do
   * not affect equality.
   */
  private boolean setsEqual(SimpleAttributeSet a, SimpleAttributeSet b)
    {
    String as = formatSet(a, true);
    String bs = formatSet(b, true);
    
    String aas = formatAnchor(".s", a);
    String bas = formatAnchor(".s", b);

    return (as.equals(bs) && aas.equals(bas));
    }

    /**
     * Candidate names for getWebSafeFont's prefix and substring matching.
     */
    String [] webSafe = new String [] {"Arial", "Comic Sans MS", "Courier", "Georgia", "Times New Roman", "Trebuchet MS", "Verdana"};
    
    /**
     * The lookup tries, in order, WebSafeFont, a list name starting with the given name, a list
     * name containing it, and then a retry with the name cut to five characters (or one shorter
     * when under five). Because ctr is compared before it is incremented, the fourth call returns
     * Arial. For example, "Georgiana", if WebSafeFont does not know it, matches nothing, is cut to
     * "Georg" and then prefix-matches "Georgia".
     */
    private String getWebSafeFont(String name, int ctr) {
      
      if(ctr++==3)
          return "Arial";
        
      if(name == null)
          return "Arial";
      
      WebSafeFont f = WebSafeFont.getWebSafeFont(name);
      if(f != null)
          return f.getFontName();
    
      for(int i=0; i<webSafe.length; i++) {
          String lo = webSafe[i].toLowerCase();
          String ln = name.toLowerCase();
          if(lo.startsWith(ln))
              return webSafe[i];
      }
      
      for(int i=0; i<webSafe.length; i++) {
    	String lo = webSafe[i].toLowerCase();
    	String ln = name.toLowerCase();
        if(lo.indexOf(ln)!=-1) {
            return webSafe[i];
        }
    }
      
      int trimLength = 5;
      if(name.length() <= 1)
          trimLength = name.length();
      else if(name.length() < 5)
          trimLength = name.length()-1;
      
      return getWebSafeFont(name.substring(0, trimLength), ctr);
    }
    
  /**
   * The index counter is restarted too, so class names handed out before the reset no longer match
   * future output.
   */
  public void reset()
    {
    vector.clear();
    tables.clear();
    rssTables.clear();
    miscEntries.clear();
    }
    
    public void addRSSFeed(String name, String link) {
    	this.rssTables.put(name, link);
    }
    
    /**
     * Emits one alternate-link tag per feed, with the title and link written exactly as given.
     */
    public String getRSSHeaderString() {
    	
    	if(rssTables.size() == 0) {
    		return "";
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	Enumeration e = rssTables.keys();
    	while(e.hasMoreElements()) {
    		String name =(String)e.nextElement();
    		String link = (String)rssTables.get(name);
    		sb.append("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"");
    		sb.append(name);
    		sb.append("\" href=\"");
    		sb.append(link);
    		sb.append("\">");
    		sb.append(lf);
    	}
    	
    	return sb.toString();
    }
    
  /**
   * bg is the background colour, bd the border colour and number the border width in pixels;
   * either colour may be null and is then omitted.
   */
  class TableAttributes
    {
    Color bg;
    Color bd;
    Number number;
    
    TableAttributes(Color bg, Color bd, Number n)
      {
      this.bg = bg;
      this.bd = bd;
      this.number = n;
      }
    }

public boolean isHyperlinkColorStates() {
	return hyperlinkColorStates;
}

/**
 * Changes only output rendered after the call. setsEqual reads the same flag for both sets, so
 * dedup stays consistent.
 */
public void setHyperlinkColorStates(boolean hyperlinkColorStates) {
	this.hyperlinkColorStates = hyperlinkColorStates;
}

/**
 * Builds html and body rules that share a background colour: the paint itself when it is a Color,
 * white otherwise. A gradient is layered on as background images, and a resource, when given,
 * becomes a body background image. Any exception is printed and swallowed, so a failure here adds
 * no rules.
 */
public void setBackground(Paint paint, String resource, Rectangle2D bounds) {
	try {
		LinefeedStringBuffer htmlStyle = new LinefeedStringBuffer();
		htmlStyle.append("html {");
		htmlStyle.append("  height: 100%;");
		LinefeedStringBuffer bodyStyle = new LinefeedStringBuffer(); 
		bodyStyle.append("body {");
		if(paint instanceof Color) {
			htmlStyle.append("  background: #" + MiscAWT.RGBtoHex((Color)paint) + ";");
			bodyStyle.append("  background: #" + MiscAWT.RGBtoHex((Color)paint) + ";");
 		} else {
 			htmlStyle.append("  background: #FFFFFF;");
 			bodyStyle.append("  background: #FFFFFF;");
 		}
		
		if(resource != null) {
			bodyStyle.append("  background-image: url('" + resource + "');");
		}
		
		if(paint instanceof GradientPaintExt || paint instanceof Color) {
			// Gradients are written for Firefox (-moz), WebKit and old IE (filter)
			if(paint instanceof GradientPaintExt) {
				
				GradientPaintExt g = (GradientPaintExt)paint;
				Point2D p1 = g.getStart();
				Point2D p2 = g.getEnd();
				Color [] c = g.getColors();
				float [] i = g.getIntervals();
				boolean cyclic = g.isCyclic();
				
				// Apply transform
				if(!g.getTransform().isIdentity()) {
					// Each point is transformed into itself, so p1 and p2 afterwards hold device
					// coordinates.
					p1 = g.getTransform().transform(p1,p1);
					p2 = g.getTransform().transform(p2,p2);
				}
				
				// Screen y grows downward, so the -moz angle is negated. Points (0,0) to (100,100)
				// give atan2 = 45 degrees, emitted as -45deg.
				double angle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
				double deg = (angle*180)/Math.PI;
				// Positions are percentages of the bounds size, e.g. x 50 in a width of 200 gives
				// 25%. The bounds origin is not subtracted.
				double x1 = (p1.getX() * 100) / bounds.getWidth();
				double y1 = (p1.getY() * 100) / bounds.getHeight();
				double x2 = (p2.getX() * 100) / bounds.getWidth();
				double y2 = (p2.getY() * 100) / bounds.getHeight();
				
				String moz = "  background-image: ";
				// Check for cyclic
				if(cyclic) {
					moz += "-moz-repeating-linear-gradient( ";
				} else {
					moz += "-moz-linear-gradient( ";
				}
				moz += x1 + "% " + y1 + "% " + (-deg) + "deg, ";
				
				// Color stops
				float sum = 0;
				// Stop positions are running totals of the intervals divided by their sum.
				// Intervals {1,3} with three colours give stops at 0%, 25% and 100%. This needs at
				// least c.length-1 intervals.
				for(int a=0; a<i.length; a++) {
					sum += i[a];
				}
				
				float progress = 0;
				for(int a=0; a<c.length; a++) {
					if(a==0) {
						moz += describeColor(c[a]) + " 0%";
					} else {
						progress += i[a-1];
						moz+= ", " + describeColor(c[a]) + " " + ((progress/sum) * 100) + "%";
					}
				}
				
				moz += ");";
				
				String web = "  background-image: -webkit-gradient(linear, ";
				web +=  x1 + "% " + y1 + "%, " + x2 + "% " + y2 + "%, ";
				progress = 0;
				for(int a=0; a<c.length; a++) {
					if(a==0) {
						web+= "color-stop(0.0, " + describeColor(c[a])+ ")";
					} else {
						progress += i[a-1];
						// WebKit takes stops as fractions, so the same example gives 0.0, 0.25 and
						// 1.0.
						web+= ", color-stop(" + (progress/sum) +", " + describeColor(c[a])+ ")";
					}
				}
				web += ");";
				
				String ie =  "  filter:progid:DXImageTransform.Microsoft.Gradient(";
				double dx = Math.abs(p2.getX() - p1.getX());
				double dy = Math.abs(p2.getY() - p1.getY());
				// The IE filter chooses horizontal (1) when the gradient is wider than tall,
				// otherwise vertical (0), and uses only the first and last colours.
				if(dx > dy) {
					ie+= "GradientType=1,";
				} else {
					ie+= "GradientType=0,";
				}
				
				ie += "StartColorStr='#"+ MiscAWT.RGBtoHex(c[0]) + "', ";
				ie += "EndColorStr='#"+ MiscAWT.RGBtoHex(c[c.length-1]) + "'";
				ie += ");";
				
				bodyStyle.append(moz);
				bodyStyle.append(web);
				bodyStyle.append(ie);
			}
		} else {
			// Other paint types keep the white fallback and are reported once.
			ErrorManager.printOnce("Cannot export to HTML fill type:" + paint.getClass());
		}
		
		htmlStyle.append("}");
		bodyStyle.append("}");
		
		// Entries accumulate in miscEntries, so calling setBackground twice emits both sets of
		// rules.
		addStyleEntry(htmlStyle.toString());
		addStyleEntry(bodyStyle.toString());
		
	} catch(Exception e) {
		e.printStackTrace();
	}
}

/**
 * Opaque colours become rgb(); anything with alpha below 255 becomes rgba() with alpha scaled to
 * 0..1, e.g. alpha 128 gives 0.5019608.
 */
private static String describeColor(Color c) {
	int i = c.getRGB();
	if(((i >> 24) & 0xFF) < 255 ) {
		// translucent color, include the alpha
		return "rgba(" + ((i >> 16) & 0xFF)  + "," +  ((i >> 8) & 0xFF) + "," + (i & 0xFF)  + "," + (((i >> 24) & 0xFF)/255f) + ")";
		
	} else {
		return "rgb(" + ((i >> 16)  & 0xFF) + "," +  ((i >> 8) & 0xFF) + "," +  (i & 0xFF) + ")";
	}
} 

/**
 * Each append writes its text followed by CRLF, so every declaration lands on its own line. The
 * append methods return the inner buffer, so chained appends skip the linefeeds.
 */
private static class LinefeedStringBuffer implements Appendable {
	
	private StringBuffer innerBuffer = new StringBuffer(); 
	private String lf = "\r\n";
	
	@Override
	public Appendable append(CharSequence csq) throws IOException {
		
		innerBuffer.append(csq);
		innerBuffer.append(lf);
		return innerBuffer;
		
	}

	@Override
	public Appendable append(char c) throws IOException {
		
		innerBuffer.append(c);
		innerBuffer.append(lf);
		return innerBuffer;
		
	}

	@Override
	public Appendable append(CharSequence csq, int start, int end)
			throws IOException {
		
		innerBuffer.append(csq, start, end);
		innerBuffer.append(lf);
		return innerBuffer;
		
	}
	
	public String toString() {
		
		return innerBuffer.toString();
		
	}
	
}
}
