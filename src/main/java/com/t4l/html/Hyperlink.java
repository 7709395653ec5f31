/*
 * Holds a link's object together with its display settings (a target string, a delay, a delay
 * flag, a color and an underline flag) and converts it between three forms: a Hashtable of KEY_
 * entries, an XML hyperlink element, and Java serialization. Every constructor and every load
 * overload ends in load(Hashtable), which applies each entry through the setters, so setObject's
 * String conversion runs for all input. getXML writes the reverse form, and writeObject and
 * readObject carry only that XML text, so a round trip depends on getXML and setObject spelling
 * each object type the same way. getType classifies the stored object, and getResolvedObject turns
 * navigation markers and numeric ids into canvases or document objects for a given canvas.
 */
package com.t4l.html;

import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.DomFactory;
import com.t4l.xml.XMLUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Hyperlink implements Serializable {
    /**
     * Constants
     */
         //values for getType()
    public static final int TYPE_NONE = 0;
    /**
     * Type codes returned by getType; getTypeName gives each of them a short name.
     */
    public static final int TYPE_NEXT = 1;
    public static final int TYPE_PREVIOUS = 2;
    public static final int TYPE_FIRST = 3;
    public static final int TYPE_LAST = 4;
    public static final int TYPE_FILE = 7;
    public static final int TYPE_ANOTHER_PAGE = 8;
    public static final int TYPE_MAILTO = 9;
    public static final int TYPE_JAVASCRIPT = 10;
    public static final int TYPE_URL = 11;
    
    /**
     * Any int other than the ten TYPE_ constants throws IllegalArgumentException rather than
     * getting a default name.
     */
    public static String getTypeName(int type) {
        if (type == TYPE_NONE) return "none";
        else if (type == TYPE_NEXT) return "next";
        else if (type == TYPE_PREVIOUS) return "previous";
        else if (type == TYPE_FIRST) return "first";
        else if (type == TYPE_LAST) return "last";
        else if (type == TYPE_FILE) return "file";
        else if (type == TYPE_ANOTHER_PAGE) return "page";
        else if (type == TYPE_MAILTO) return "mailto";
        else if (type == TYPE_JAVASCRIPT) return "javascript";
        else if (type == TYPE_URL) return "url";
        else throw new IllegalArgumentException("unrecognized type ("+type+")");
    }

    /**
     * Keys of the Hashtable that load(Hashtable) reads and getValues writes; the XML attributes
     * use the same strings as literals.
     */
    public static final String KEY_OBJECT = "object";
    public static final String KEY_TARGET = "target";
    public static final String KEY_DELAY = "delay";
    public static final String KEY_DELAY_ACTIVE = "delay-active";
    
	public static final String KEY_COLOR = "color";

	public static final String KEY_UNDERLINE = "underline";
    
    //navigation targets, identified by reference
	public static final Object LINK_NEXT = new Object() { public String toString() { return "next"; } };
    /**
     * These markers are plain anonymous Objects, so equals on them is identity; their toString
     * text is what getXML writes, and setObject maps that text back to the same instance.
     */
    public static final Object LINK_PREVIOUS = new Object() { public String toString() { return "previous"; } };
    public static final Object LINK_FIRST = new Object() { public String toString() { return "first"; } };
    public static final Object LINK_LAST = new Object() { public String toString() { return "last"; } };
    
    /**
     * Fields
     */
    Object object;
    float delay;
    boolean delayActive;
    String target;
    Color color;
    /**
     * Field initializers run for new instances but not during deserialization, which is why
     * load(Element) always supplies an underline value.
     */
    boolean underline = true;

    /**
     * With an empty table no setter runs, so delay is 0, delayActive is false, underline is true,
     * and object, target and color are null.
     */
    public Hyperlink() {
        this(new Hashtable());
    }
    public Hyperlink(Object obj) {
        Hashtable t = new java.util.Hashtable();
        if (obj != null) t.put(KEY_OBJECT, obj);
        load(t);
    }

    /**
     * obj goes through setObject like any loaded value, so "next" passed here is stored as
     * LINK_NEXT.
     */
    public Hyperlink(Object obj, String target, float delay, boolean delayActive, Color color, boolean underline) {
        Hashtable t = new java.util.Hashtable();
        if (obj != null) t.put(KEY_OBJECT, obj);
        if (target != null) t.put(KEY_TARGET, target);
        t.put(KEY_DELAY, new Float(delay));
        t.put(KEY_DELAY_ACTIVE, new Boolean(delayActive));
        if (color != null) t.put(KEY_COLOR, color);
        t.put(KEY_UNDERLINE, new Boolean(underline));
        load(t);
    }
  
    public Hyperlink(Hashtable values) {
        load(values);
    }

    /**
     * Two links that equals reports as equal still get different ids, so this identifies an
     * instance, not a value.
     */
    public int id() {
        return System.identityHashCode(this);
    }
    
    /**
     * The stored object is already converted; only a String is converted again, and it converts
     * the same way as before.
     */
    public Object clone() {
        return new Hyperlink(object, target, delay, delayActive, color, underline);
    }
    
    /**
     * Equal links hold equal objects and so share a type; with only ten possible results, hashed
     * collections put many links in one bucket.
     */
    public int hashCode() {
        return getType();
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof Hyperlink == false){
            return false;
        }
        if (obj == this){
            return true;
        }
        Hyperlink first = this;
        Hyperlink second = (Hyperlink)obj;
        // Each reference field is compared through the null-safe static helper below.
        if (!equals(first.object,second.object)) return false;
        if (first.delay != second.delay) return false;
        if (first.delayActive != second.delayActive) return false;
        if (!equals(first.target,second.target)) return false;
        if (!equals(first.color,second.color)) return false;
        return true;
    }

    /**
     * True when both are null, or both are non-null and equal by their own equals.
     */
    private static boolean equals(Object obj1, Object obj2) {
        if ((obj1 == null) && (obj2 == null))
            return true;
        else if ((obj1 != null) && (obj2 != null))
            return obj1.equals(obj2);
        else
            return false;
    }

    ////////////////////////////////////////////////////////
    // getters
    ////////////////////////////////////////////////////////
    
    public Object getObject() {
        return object;
    }
    
    public String getTarget() {
        return target;
    }
    
    public float getDelay() {
        return delay;
    }
    
    public boolean isDelayActive() {
        return delayActive;
    }
    
    /**
     * Like the other setters, returns whether the value actually changed; load(Hashtable) ignores
     * that result.
     */
    public boolean setDelayActive(boolean active) {
        if (active == delayActive) return false;
        delayActive = active;
        return true;
    }
    
    public java.awt.Color getColor() {
        return color;
    }
    
    /**
     * The hand cursor is returned for every link, whatever its type.
     */
    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }
    
    /**
     determine the type of this hyperlink.
     */
    public int getType() {
        // An empty String also counts as no link, although setObject already stores it as null.
        if ((object == null) || ("").equals(object)) {
            return TYPE_NONE;
        }
        // Keyword Strings become markers only in setObject, so a raw "next" String reaching this
        // method falls through to TYPE_URL.
        if (object.equals(LINK_NEXT)) {
            return TYPE_NEXT;
        }
        if (object.equals(LINK_PREVIOUS)) {
            return TYPE_PREVIOUS;
        }
        if (object.equals(LINK_FIRST)) {
            return TYPE_FIRST;
        }
        if (object.equals(LINK_LAST)) {
            return TYPE_LAST;
        }
        if (object instanceof File) {
            return TYPE_FILE;
        }
        // Numeric ids, such as the Long that setObject makes from "42" or that getXML writes for a
        // DocumentNode, count as links to another page, as do components.
        if ((object instanceof Number) || (object instanceof VisualComponent)) {
            return TYPE_ANOTHER_PAGE;
        }
        String objectString = object.toString();
        // Any text containing '@' is classed as mailto, with or without a mailto: prefix, and this
        // test runs before the javascript: test.
        if (objectString.indexOf('@') != -1) {
            return TYPE_MAILTO;
        }
        if (objectString.startsWith("javascript:")) {
            return TYPE_JAVASCRIPT;
        }
        // Everything left, including a URL object or a String that matched no rule, is a URL link.
        return TYPE_URL;
    }

    public String getUserReadableName(){
        if (object==null){
            return Strings.Get("Links.None");
        }
		// Navigation markers map to localized labels looked up through Strings.
		if (object.equals(LINK_NEXT)) {
			return Strings.Get("Links.NextPage");
		}
		if (object.equals(LINK_FIRST)) {
			return Strings.Get("Links.FirstPage");
		}
		if (object.equals(LINK_PREVIOUS)) {
			return Strings.Get("Links.PreviousPage");
		}
		if (object.equals(LINK_LAST)) {
			return Strings.Get("Links.LastPage");
		}
        if (object instanceof File) {
            return ((File)object).getName();
        }
        if (object instanceof VisualComponent){
            return ((VisualComponent)object).getName();
        }
        // Numbers and URLs fall through to toString, so a page id of 42 displays as "42".
        String objectString = object.toString();
        //strip the mailto: and javascript: prefixes for display
        if (objectString.startsWith("mailto:")){
            return objectString.substring("mailto:".length());
        }
        if (objectString.startsWith("javascript:")){
            return objectString.substring("javascript:".length());
        }
        return objectString;
    }

	public boolean setDelay(float f) {
	    if (delay == f) return false;
		delay = f;
	    return true;
	}

	    public boolean setUnderline(boolean f) {
		if (f == underline) return false;
		underline = f;
	    return true;
	}

	/**
	 * Changing between null and non-null counts as a change; two nulls or two equal strings return
	 * false.
	 */
	public boolean setTarget(String target) {
	    if ((this.target == null) && (target == null)) return false;
	    boolean b = true;
	    if ((this.target !=  null) && (target !=  null))
	        b = !this.target.equals(target);
	    this.target = target;
	    return b;
	}	

    /**
     * Same change rule as setTarget, with Color.equals deciding for two non-null colors.
     */
    public boolean setColor(Color c) {
        if ((color == null) && (c == null)) return false;
        boolean b = true;
        if ((color !=  null) && (c !=  null))
            b = !color.equals(c);
        color = c;
        return b;
    }

    public boolean isUnderline(){
        return underline;
    }

	/**
	 * String input is converted before storing: the four keywords become LINK_ markers, http:,
	 * mailto: and file: strings become a URL (a File for file:), and other strings that parse as a
	 * long become a Long page id. Non-String objects are stored as given.
	 */
	public boolean setObject(Object object) {
        if (object instanceof String){
            String objectString = (String)object;
            if ("next".equals(objectString)){
                object = LINK_NEXT;
            }
            else if ("first".equals(objectString)){
                object = LINK_FIRST;
            }
            else if ("last".equals(objectString)){
                object = LINK_LAST;
            }
            else if ("previous".equals(objectString)){
                object = LINK_PREVIOUS;
            }
            else if (
                    objectString.startsWith("http://") ||
                    objectString.startsWith("mailto:") ||
                    objectString.startsWith("file:")
                    ){
				// If URL or URI parsing fails, the stack trace is printed and object stays the
				// original String, which getType then classifies from its text.
				try{
					URL url = new URL(objectString);
					if (objectString.startsWith("file:")){
						// Going through toURI lets a file: URL written by getXML turn back into a
						// File.
						object = new File(url.toURI());
					}
					else{
						object = url;
					}
				}
				catch (MalformedURLException e){
					e.printStackTrace();
				}
				catch (URISyntaxException e){
					e.printStackTrace();
				}
				catch (IllegalArgumentException e){
					e.printStackTrace();
				}
            }
            else{
                try{
                    // For example "42" becomes Long 42, while "abc" throws NumberFormatException
                    // and stays a String.
                    object = new Long(Long.parseLong((String)object));
                }
                catch (NumberFormatException ex){
                    //that's okay
                }
            }
        }
        // An empty String, including the one load(Element) passes for a missing object attribute,
        // is stored as null after its Long parse fails and is ignored.
        if ("".equals(object)){
            object = null;
        }
        if ((this.object == null) && (object == null))
            return false;
        boolean b = true;
        // Change detection uses the converted value, so setting "next" twice returns true the
        // first time and false the second.
        if ((this.object !=  null) && (object !=  null))
            b = !this.object.equals(object);
        this.object = object;
        return b;
    }
    
    ////////////////////////////////////////////////////////
    // serialization
    ////////////////////////////////////////////////////////
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the XML text is written and no field is written directly, so a field survives
        // serialization only if getXML records it.
        out.writeObject(toString());
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        String xml = (String)in.readObject();
        try {
            // If getXML had failed and written an empty string, load wraps it into an empty
            // hyperlink element and the link reads back with no object.
            load(xml);
            return;
        }
        catch (ParserConfigurationException e) {
            // The unparsable text goes to standard error, and the parser exception becomes the
            // cause of an IOException because readObject may only throw IOException or
            // ClassNotFoundException.
            System.err.println("\""+xml+"\"");
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        }
        catch (SAXException e) {
            System.err.println("\""+xml+"\"");
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        }
    }
    
    //  parsing ////////////////////////////////////////////////
    
    public void load(String xml) throws UnsupportedEncodingException,
    ParserConfigurationException, SAXException, IOException {
        // Text without a hyperlink element is treated as bare attributes: " target=\"t\"" becomes
        // "<hyperlink target=\"t\"/>" with the XML declaration put in front, so the text needs a
        // leading space for its attributes to parse.
        if (xml.indexOf("<hyperlink") == -1) {
            //then this might be a hyperlink string without any XML;
            //let's do our best effort to catch this and recover
            //with it anyway
            xml = "<hyperlink"+xml+"/>";
            if (!xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
                xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+xml;
        }
        // The bytes are encoded as UTF-8 to match the declaration, and parseElement closes the
        // stream afterwards.
        load(parseElement(new ByteArrayInputStream(xml.getBytes("UTF-8")), true));
    }

    /**
     * Returns the root element; any error from close is discarded so it cannot replace a parse
     * exception already in flight.
     */
    private static Element parseElement(InputStream is, boolean closeStreamWhenComplete)
	throws ParserConfigurationException, SAXException, IOException {
        try {
            // Parse the document with DOM
	    Document dom = DomFactory.parse(is);
            Element root = dom.getDocumentElement();
            return root;
        }
        finally {
            if (closeStreamWhenComplete) {
                try {
                    is.close();
                }
                catch (Throwable t) {}
            }
        }
    }

    /**
     * Null or empty text yields null so the caller can skip the key; other non-numeric text throws
     * NumberFormatException.
     */
    public static Number getNumber(String s) {
        if ((s == null) || (s.length() == 0)) return null;
        return new Float(Float.parseFloat(s));
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, which is why each value is
     * checked for length before it is added.
     */
    public void load(Element e) {
	Hashtable t = new Hashtable();
        String target = e.getAttribute("target");
        if ((target != null) && (target.length() > 0))
           t.put(KEY_TARGET, target);
        String color = e.getAttribute("color");
        if ((color != null) && (color.length() > 0))
           t.put(KEY_COLOR, XMLUtils.parseColor(color));
        String delayActive = e.getAttribute("delay-active");
        if ((delayActive != null) && (delayActive.length() > 0))
           t.put(KEY_DELAY_ACTIVE, Boolean.valueOf(delayActive));
        Number n = getNumber(e.getAttribute("delay"));
        if (n != null)
           t.put(KEY_DELAY, n);
        String obj = e.getAttribute("object");
	   // object is added even when empty, so setObject always runs and turns the empty string into
	   // null.
	   t.put(KEY_OBJECT, obj);
        String underline = e.getAttribute("underline");
	// A missing attribute means true, matching getXML, which writes underline only when it is
	// false; this also sets it for deserialized instances, whose field initializer has not run.
	if (underline != null && underline.length() > 0){
	    t.put(KEY_UNDERLINE, Boolean.valueOf(underline));
	}
	else{
	    t.put(KEY_UNDERLINE, Boolean.TRUE);
	}
        load(t);
    }

    /**
     * Keys are copied out first, then each entry is applied through its setter in the table's own
     * order. An unrecognized key throws IllegalArgumentException after earlier keys are already
     * applied, and a value of the wrong class fails at its cast.
     */
    public void load(Hashtable elements) {
        Enumeration e = elements.keys();
        Vector keys = new Vector();
        while (e.hasMoreElements()) {
            keys.add(e.nextElement());
        }
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            if (KEY_COLOR.equals(key)) {
                setColor((Color) elements.get(KEY_COLOR));
            }
            else if (KEY_DELAY.equals(key)) {
                // Any Number is accepted, such as the Float from getNumber or from the
                // constructor.
                setDelay(((Number) elements.get(KEY_DELAY)).floatValue());
            }
            else if (KEY_DELAY_ACTIVE.equals(key)) {
                setDelayActive(((Boolean) elements.get(KEY_DELAY_ACTIVE)).booleanValue());
            }
            else if (KEY_OBJECT.equals(key)) {
                setObject(elements.get(KEY_OBJECT));
            }
            else if (KEY_TARGET.equals(key)) {
                setTarget((String) elements.get(KEY_TARGET));
            }
            else if (KEY_UNDERLINE.equals(key)) {
                setUnderline(((Boolean) elements.get(KEY_UNDERLINE)).booleanValue());
            }
            else {
                throw new IllegalArgumentException("unrecognized key \"" + key + "\"");
            }
        }
    }
    
    /**
     * The table is in the form load(Hashtable) accepts; color and target are included only when
     * non-null.
     */
    public Hashtable getValues() {
        Hashtable t = new Hashtable();
        if (color != null) t.put(KEY_COLOR, color);
        t.put(KEY_DELAY, new Float(delay));
        t.put(KEY_DELAY_ACTIVE, new Boolean(delayActive));
        t.put(KEY_OBJECT, object);
        if (target != null) t.put(KEY_TARGET, target);
        t.put(KEY_UNDERLINE, new Boolean(underline));
        return t;
    }
    
    public String toString() {
        return getXML();
    }
    
    public String getXML() {
        try {
            Document dom = DomFactory.newDocument();
            // Create the root element
            Element rootEle = dom.createElement("hyperlink");
            dom.appendChild(rootEle);
            if (target != null && target.length() > 0)
                rootEle.setAttribute("target",target);
            // Attributes holding defaults (delay 0, delay-active false, underline true, empty
            // target) are left out; loading a fresh instance yields those defaults again.
            if (delay != 0)
                rootEle.setAttribute("delay", Float.toString(delay));
            if (delayActive)
                rootEle.setAttribute("delay-active", Boolean.toString(delayActive));
            if (color != null)
                rootEle.setAttribute("color",XMLUtils.describeColor(color));
	    if (!underline)
                rootEle.setAttribute("underline", Boolean.toString(underline));
            if (object != null) {
                Object convertedObject = object;
                // A DocumentNode is written as its numeric ID; on reading, setObject parses it to
                // a Long, getType reports TYPE_ANOTHER_PAGE and getResolvedObject looks the id up
                // in the document.
                if (object instanceof DocumentNode) {
                    //then convert to a serialized Long, the id
                    convertedObject = new Long(((DocumentNode)object).getID());
                }
                // A File is written as a file: URL so that setObject's file: branch converts it
                // back into a File.
                if (object instanceof File) {
                    convertedObject = ((File)object).toURI().toURL();
                }
	            rootEle.setAttribute("object", convertedObject.toString());
            }
            OutputFormat format = new OutputFormat(dom);
            format.setIndenting(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLSerializer serializer = new XMLSerializer(out, format);
            serializer.serialize(dom);
            String s = new String(out.toByteArray(), "UTF-8");
            return s;
        }
        catch (Exception e) {
            // Any failure is reported to ErrorManager and yields an empty string, which
            // load(String) reads back as a link with no settings.
            ErrorManager.println(e);
            return "";
        }
    }
    
    /**
     * Throws NullPointerException when context or its canvas group is null, even for link types
     * that don't use them.
     */
    public Object getResolvedObject(VisualCanvas context) {
        if (context == null)
            throw new NullPointerException();
        VisualCanvasGroup group = context.getCanvasGroup();
        if (group == null)
            throw new NullPointerException();
        // Navigation markers resolve relative to context; LINK_NEXT, for example, gives the canvas
        // the group places after context.
        if (LINK_NEXT.equals(object)) {
            return group.getNextCanvas(context);
        }
        if (LINK_PREVIOUS.equals(object)) {
            return group.getPreviousCanvas(context);
        }
        if (LINK_FIRST.equals(object)) {
            return group.getFirstCanvas();
        }
        if (LINK_LAST.equals(object)) {
            return group.getLastCanvas();
        }
        // A numeric page id, such as Long 42 from setObject, is looked up in the group's document
        // by that id.
        if (object instanceof Number) {
            return group.getDocument().getObjectID(((Number)object).longValue());
        }
        // Files, URLs, components and Strings are returned as stored.
        return object;
    }
    
    /**
     * True only when the object is one of the four LINK_ markers.
     */
    public boolean isNavigationLinkType() {
        int type = getType();
        return (type == TYPE_NEXT || type == TYPE_PREVIOUS || type == TYPE_FIRST || type == TYPE_LAST);
    }
}
