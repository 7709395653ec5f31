/*
 * Converts program values (colors, geometry, paints, strokes, text documents, audio entries,
 * filters, numbers and number arrays) to and from short text forms stored in XML. There are two
 * encoders that test types in the same way. encode(XMLStreamWriter, ...) writes an element whose
 * "type" attribute names the kind and whose text holds the data. encode(Object, ResourceManager)
 * instead returns a string in which the tag name itself is the kind. Large or binary payloads go
 * to a ResourceManager and only the returned resource name is written, so on decode the caller
 * must supply a Map from those names to a File or URL. decodeNode(String type, String data, Map,
 * Map) is the central parser that the StAX and XMLTag entry points hand their type and text to,
 * and the paired describe/parse and toString/parse helpers fix the text formats that both sides
 * must agree on.
 */
package com.t4l.xml;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Guides;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.awt.WaveStroke;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.UnitConversion;
import com.t4l.net.URLResource;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.qt.QTMiddleMan;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.looks.Look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLDocument;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import lombok.SneakyThrows;

import org.apache.xml.serialize.OutputFormat;
import org.codehaus.stax2.evt.XMLEventFactory2;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds only static members; the one piece of static state is the event factory, built on first
 * use.
 */
public class XMLUtils {
	
	
	/**
	 * Unpacks the ARGB int from getRGB with shifts: bits 24-31 are alpha, 16-23 red, 8-15 green
	 * and 0-7 blue. Opaque red gives "rgb(255,0,0)". Color(255,0,0,128) gives
	 * "rgba(255,0,0,0.5019608)", because alpha is written as a 0-1 fraction, here 128/255.
	 */
	public static String describeColor(Color c) {
		int i = c.getRGB();
		// Only colors that are not fully opaque get the four-component form, so parseColor sees an
		// alpha token only when alpha differs from 1.
		if (((i >> 24) & 0xff) < 255) {
			return "rgba("+((i >> 16) & 0xff)+","+((i >> 8) & 0xff)+","+(i & 0xff)+","+(((float)((i >> 24) & 0xff))/255)+")";
		}
		else {
			return "rgb("+((i >> 16) & 0xff)+","+((i >> 8) & 0xff)+","+(i & 0xff)+")";
		}
	}
	
	/**
	 * Reads the forms made by describeColor. Everything up to the first '(' is dropped, so the
	 * prefix itself is not checked. "rgba(10,20,30,.5)" tokenizes to 10, 20, 30 and .5, giving
	 * Color(10,20,30,127), because 255*0.5=127.5 truncates to 127. Each component is
	 * range-checked, a non-numeric token becomes an IllegalArgumentException naming that
	 * component, and tokens after the fourth are ignored.
	 */
	public static Color parseColor(String s) throws NumberFormatException {
		// valid strings: rgb(r,g,b)   rgba(r,g,b,a)
		
		String s2 = s.substring(s.indexOf('(')+1);
		// Commas and both parentheses are delimiters, which StringTokenizer drops, so the trailing
		// ')' never reaches the parse calls.
		StringTokenizer t=new StringTokenizer(s2,",()");
		
		// -1 marks a component not yet read, and the if-chain fills red, green and blue in token
		// order. Text with fewer than three numbers leaves a -1 in place, and the Color
		// constructor then rejects it with IllegalArgumentException.
		int red=-1;
		int green=-1;
		int blue=-1;
		// Starts opaque, so the three-value rgb form needs no fourth token.
		float alpha=1;
	
		while (t.hasMoreTokens()) {
			String token = t.nextToken();
			if (token.equals(",")) continue;
			if (red==-1) {
				try {
					int i = Integer.parseInt(token);
					if ((i < 0) || (i > 255)) throw new IllegalArgumentException("The red component should be between 0 and 255.  Illegal value: "+i);
					red=i;
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find an integer for the red component of this color.");
				}
			}
			else if (green==-1) {
				try {
					int i = Integer.parseInt(token);
					if ((i < 0) || (i > 255)) throw new IllegalArgumentException("The green component should be between 0 and 255.  Illegal value: "+i);
					green=i;
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find an integer for the green component of this color.");
				}
			}
			else if (blue==-1) {
				try {
					int i = Integer.parseInt(token);
					if ((i < 0) || (i > 255)) throw new IllegalArgumentException("The blue component should be between 0 and 255.  Illegal value: "+i);
					blue=i;
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find an integer for the blue component of this color.");
				}
			}
			else if (alpha==1f) { // alpha
				try {
					float f = Float.parseFloat(token);
					if ((f < 0) || (f > 1.0)) throw new IllegalArgumentException("The alpha component color should be between 0.0 and 1.0.  Illegal value: "+f);
					alpha=f;
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find a fraction for the alpha component of this color.");
				}				
			}
						
		}
		// Alpha is scaled from 0-1 back to 0-255 and truncated: 1.0 gives 255 and 0.5 gives 127.
		return new Color(red,green,blue,(int)(255*alpha));
	}
	
	/**
	 * Parses the "x=.. y=.. width=.. height=.." text written by describeRectangle through
	 * MiscIO.readTable, so key order in the text does not matter. A missing key yields a null
	 * value, and Double.parseDouble then throws NullPointerException.
	 */
	private static Rectangle2D parseRectangle(String s) throws NumberFormatException {
		Hashtable t = MiscIO.readTable(s);
		double x = Double.parseDouble((String)t.get("x"));
		double y = Double.parseDouble((String)t.get("y"));
		double h = Double.parseDouble((String)t.get("height"));
		double w = Double.parseDouble((String)t.get("width"));
		return new Rectangle2D.Double(x,y,w,h);
	}
	
	/**
	 * Reads the four named edges written by describeInsets and rounds each half up to an int, so
	 * "left=2.5" gives 3. The Insets constructor takes top, left, bottom, right, which is not the
	 * order in the text.
	 */
	private static Insets parseInsets(String s) throws NumberFormatException {
		Hashtable t = MiscIO.readTable(s);
		int left = (int)(Double.parseDouble((String)t.get("left"))+.5);
		int right = (int)(Double.parseDouble((String)t.get("right"))+.5);
		int top = (int)(Double.parseDouble((String)t.get("top"))+.5);
		int bottom = (int)(Double.parseDouble((String)t.get("bottom"))+.5);
		return new Insets(top,left,bottom,right);
	}
	
	
	/**
	 * Uses Java's double formatting, for example "x=0.0 y=0.0 width=10.0 height=5.0". This keyed
	 * text is what parseRectangle and the cpattern, pattern and radial decoders read back.
	 */
	public static String describeRectangle(Rectangle2D r) {
		return "x="+r.getX()+" y="+r.getY()+" width="+r.getWidth()+" height="+r.getHeight();
	}
	
	/**
	 * Key names must match the ones parseInsets looks up; the order here does not matter to the
	 * parser.
	 */
	public static String describeInsets(Insets insets) {
		return "left="+insets.left+" top="+insets.top+" right="+insets.right+" bottom="+insets.bottom;
	}
	
	
	/**
	 * Pairs a gradient's colors with the gaps between neighbouring stops. i has one entry fewer
	 * than c, and i[k] is the fraction from stop k to stop k+1.
	 */
	private static class GradientStops {
		Color[] c;
		float[] i;
		
		public GradientStops(float[] intervals,Color[] colors) {
			i=intervals;
			c=colors;
		}
	}
	
	/**
	 * Scans every "offset=N% color=rgb(...)" pair in a gradient description and ignores all other
	 * keys. Example: "offset=0% color=rgb(255,0,0) offset=50.0% color=rgb(255,255,0)" gives stops
	 * (0, red) and (0.5, yellow), so colors [red, yellow] and intervals [0.5]. Stops are sorted by
	 * offset before the gaps are taken, so their order in the text does not matter. Text with no
	 * "offset" has zero stops, and the interval array of size -1 then throws
	 * NegativeArraySizeException.
	 */
	private static GradientStops parseGradientStops(String s) throws NumberFormatException {
		// offset=20% color=rgba(255,222,1,.5)
		
		String s2=s;
		Vector v = new Vector();
		
		float maxFraction=-1;
		// Each pass cuts s2 just past the color it consumed, so the next indexOf("offset") finds
		// the following stop.
		while (s2.indexOf("offset")!=-1) {
			s2 = s2.substring(s2.indexOf("offset")+"offset".length());
			s2 = s2.substring(s2.indexOf("=")+"=".length());
			String percentageString = s2.substring(0,s2.indexOf("%")).trim();
			// The percent becomes a 0-1 fraction: "50.0" gives 0.5.
			float fraction = Float.parseFloat(percentageString)/100;	
			maxFraction=Math.max(maxFraction,fraction);
			s2 = s2.substring(s2.indexOf("color")+"color".length());
			s2 = s2.substring(s2.indexOf("=")+"=".length());
			// The color text ends at the first ')', which closes both rgb(...) and rgba(...).
			String colorString = s2.substring(0,s2.indexOf(")")+1).trim();
			Color color = parseColor(colorString);
			v.add(new Object[]{new Float(fraction),color});
		}		
		Object[] array = v.toArray(new Object[v.size()]);
		// Sorts by ascending offset. The difference is scaled by 10000 and truncated, so offsets
		// closer than 0.0001 compare as ties; Arrays.sort on objects is stable, so ties keep their
		// order in the text.
		Arrays.sort(array, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				float f1 = ((Float)((Object[])obj1)[0]).floatValue();
				float f2 = ((Float)((Object[])obj2)[0]).floatValue();
				return (int)((f1-f2)*10000);
			}
			public boolean equals(Object obj1,Object obj2) {
				float f1 = ((Float)((Object[])obj1)[0]).floatValue();
				float f2 = ((Float)((Object[])obj2)[0]).floatValue();
				return (f1==f2);
			}
		});
		// Intervals are the differences between neighbouring sorted offsets. The first offset
		// itself is not kept, so stops at 20% and 70% decode the same as stops at 0% and 50%.
		float[] intervals = new float[array.length-1];
		Color[] colors = new Color[array.length];
		for (int a=0;a<array.length;a++) {
			colors[a]=(Color)((Object[])array[a])[1];
			if (a>0) {
				float f1=((Float)((Object[])array[a-1])[0]).floatValue();
				float f2=((Float)((Object[])array[a])[0]).floatValue();	
				intervals[a-1]=(f2-f1);
			}
		}
		
		return new GradientStops(intervals,colors);
	}
	
	/**
	 * Inverse of parseGradientStops. The intervals are summed, and each stop is written as its
	 * running total over that sum, so the first stop is always 0% and the last is 100%. Intervals
	 * [1, 3] with three colors give offsets 0%, 25.0% and 100.0%. The intervals array needs at
	 * least c.length-1 entries, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static String describeGradientStops(Color[] c,float[] i) {
		// offset=0% color=rgb(255,0,0) offset=50.0% color=rgb(255,255,0) offset=100.0% color=rgb(255,255,255)
		if (i==null) throw new NullPointerException("The intervals array is null");
		if (c==null) throw new NullPointerException("The colors array is null");
		float sum=0f;
		for (int a=0;a<i.length;a++) {
			sum+=i[a];
		}
		String s="";
		float progress=0f;
		for (int a=0;a<c.length;a++) {
			if (a==0) {
				s+="offset=0% color="+describeColor(c[0]);
			}
			else {
				progress+=i[a-1];
				s+=" offset="+((progress/sum)*100f)+"% color="+describeColor(c[a]);
			}
		}
		
		return s;
	}
	
	public static String encodeString(String s) {
		StringBuffer sb = new StringBuffer();
		for (int a=0;a<s.length();a++) {
			char c = s.charAt(a);
			if (c=='"') {
				sb.append("\\\"");
			}
			else if (c=='\\') {
				sb.append("\\\\");
			}
			else if ((c<256) && (c!='<') && (c!='>') && (c!='\n') && (c!='\r') && (c!='&')) {
				sb.append(c);
			}
			else {
				// We need to use a unicode sequence \\uxxxx
				sb.append("\\u");
				// A char is at most 0xffff, so the zero-padded hex is always exactly four digits,
				// the fixed width decodeString reads.
				int i=(int)c;
				String n = Integer.toString(i,16);
				while (n.length()<4) {
					n="0"+n;
				}
				sb.append(n);
			}
		}
		return "\""+sb.toString()+"\"";
	}

	/**
	 * Shared by all callers and created on the first call to getXMLEventFactory. There is no
	 * locking, so two threads racing on that first call may each build one.
	 */
	private static XMLEventFactory2 eventFactory = null;
	
	/**
	 * The cast needs the StAX implementation found by newInstance to supply a stax2
	 * XMLEventFactory2; otherwise it throws ClassCastException.
	 */
	public static XMLEventFactory getXMLEventFactory() {
		if(eventFactory == null) {
			eventFactory = (XMLEventFactory2) XMLEventFactory2.newInstance();
		}
		return eventFactory;
	}
	
	/**
	 * Builds a standalone Attribute suitable for the attributes array of the stream encode method.
	 */
	public static Attribute createAttribute(String name, String value) {
		return getXMLEventFactory().createAttribute(name, value);
	}
	
	
	/**
	 * Writes one element called name and copies any given attributes. It then adds a "type"
	 * attribute and text chosen by the first instanceof branch that matches obj. Order matters
	 * because later branches cover supertypes of earlier ones, for example HTMLDocument before
	 * Document and Rectangle2D before Shape. Resource-backed kinds register a writer with rm and
	 * write only the returned name. Lombok's SneakyThrows lets checked exceptions escape
	 * undeclared.
	 */
	@SneakyThrows
	public static void encode(XMLStreamWriter writer, String name, Attribute[] attributes, Object obj, final ResourceManager rm) throws XMLStreamException
	{

		writer.writeStartElement(name);

		// Caller attributes are written before "type", and the decoder looks type up by name, so
		// these extra attributes do not disturb it.
		if (attributes != null && attributes.length > 0)
		{
			// Only the local part of each name is used, so any prefix or namespace is dropped.
			for (int i = 0; i < attributes.length; i++)
				writer.writeAttribute(attributes[i].getName().getLocalPart(), attributes[i].getValue());
		}

		// An array of filters is encoded as its first filter only, and an empty array as null.
		if (obj instanceof ImageFilter[])
		{
			if (((ImageFilter[]) obj).length > 0)
				obj = ((ImageFilter[]) obj)[0];				
			else
				obj = null;
		}

		if (obj instanceof File)
		{
			String s = ((File) obj).getPath();
			writer.writeAttribute("type", "file");
			// The path is quoted and escaped so the file branch of decodeNode can restore it
			// through decodeString.
			writer.writeCharacters(encodeString(s));
		}

		else if (obj instanceof URL)
		{
			URL url = (URL) obj;
			writer.writeAttribute("type", "url");
			writer.writeCharacters(encodeString(url.toString()));
		}
		
		else if (obj instanceof URLResource)
		{
			final URLResource url = (URLResource) obj;
			// The writer is not run here. rm keeps it and calls encodeResource when it writes the
			// resource out, which is why url is captured as a final local.
			String resourceName = rm.addResource(
					url.getName(), 
					new EncodedResourceWriter()
					{
						public void encodeResource(OutputStream out) throws IOException
						{
							MiscIO.writeURLToOutputStream(url.getURL(), out);
						}

						public boolean isComparable()
						{
							return true;
						}
					});
			writer.writeAttribute("type", "urlresource");
			// The name is quoted but not escaped; the decoder drops one character from each end of
			// the value to remove these quotes.
			writer.writeCharacters("resource=\""+resourceName+"\" name=\""+url.getName()+"\"");
		}

		else if (obj instanceof java.awt.geom.Point2D)
		{
			java.awt.geom.Point2D p = (java.awt.geom.Point2D) obj;
			writer.writeAttribute("type", "point");
			// This keyed "x = .. y = .." form contains an x, which is what makes parsePoint hand
			// it to MiscIO.readTable.
			writer.writeCharacters("x = "+p.getX()+" y = "+p.getY());
		}
		
		else if(obj instanceof Guides) 
		{
			writer.writeAttribute("type", "guides");
			writer.writeCharacters(((Guides) obj).toString());
		}

		else if(obj instanceof MeasuredDimension2D)
		{ 
			// Checked before Dimension2D so the units name is kept; the decoder returns a
			// MeasuredDimension2D only when "units" is present.
			MeasuredDimension2D d = (MeasuredDimension2D) obj;
			writer.writeAttribute("type", "dimension");
			writer.writeCharacters(
					"width="+d.getWidth()
					+" height="+d.getHeight()
					+" units="+UnitConversion.english.getUnitsName(d.getUnits()));
		}
		else if (obj instanceof java.awt.geom.Dimension2D)
		{
			java.awt.geom.Dimension2D d = (java.awt.geom.Dimension2D) obj;
			writer.writeAttribute("type", "dimension");
			writer.writeCharacters(
					"width="+d.getWidth()
					+" height="+d.getHeight());
		}

		else if (obj instanceof CachingTexturePaint)
		{
			// Checked before IsTexturePaint, which CachingTexturePaint implements, so file-backed
			// textures copy their source file instead of re-encoding the pixels as PNG.
			CachingTexturePaint p = (CachingTexturePaint) obj;
			final File f = p.getFile();
			String n = p.getName();
			Rectangle2D r = p.getAnchorRect();
			String resourceName = rm.addUniqueResource(n, 
					new EncodedResourceWriter()
					{
						public void encodeResource(OutputStream out) throws IOException
						{
							MiscIO.writeFileToOutputStream(f, out);
						}

						public boolean isComparable()
						{
							return true;
						}
					});
			writer.writeAttribute("type", "cpattern");
			writer.writeCharacters("resource=\""+resourceName+"\" "+describeRectangle(r));
		}

		else if (obj instanceof IsTexturePaint)
		{
			IsTexturePaint p = (IsTexturePaint) obj;
			final BufferedImage bi = p.getImage();
			Rectangle2D r = p.getAnchorRect();
			// Pixel-only textures are stored as a PNG. addUniqueResource returns the name actually
			// used, and that name, not "pattern.png", is what gets written.
			String resourceName = rm.addUniqueResource("pattern.png", 
					new EncodedResourceWriter()
					{
						public void encodeResource(OutputStream out) throws IOException
						{
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable()
						{
							return true;
						}
					});
			writer.writeAttribute("type", "pattern");
			writer.writeCharacters("resource=\""+resourceName+"\" "+describeRectangle(r));
		}

		else if (obj instanceof Vectorizer)
		{
			// The points go into a ".points" resource; the resource decoder recognises that suffix
			// and rebuilds a SimpleVectorizer from it.
			final Vectorizer v = (Vectorizer) obj;
			String resourceName = rm.addUniqueResource("vectorizer.points", 
					new ResourceWriter()
					{
						public void outputResource(OutputStream out) throws IOException
						{
							v.output(out, "");
						}

						public boolean isComparable()
						{
							return true;
						}							
					});
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(resourceName);
		}

		else if (obj instanceof CircularGradientPaintExt)
		{
			CircularGradientPaintExt g = (CircularGradientPaintExt) obj;
			java.awt.geom.Point2D p1 = g.getPoint1();
			java.awt.geom.Point2D p2 = g.getPoint2();
			// Written as "type=circular point1=(x,y) point2=(x,y) offset=...". The gradient
			// decoder splits on the first "=" to get the kind, then reads each point up to its
			// closing parenthesis.
			String s = "type=circular"+
			" point1=("+p1.getX()+","+p1.getY()+")"+
			" point2=("+p2.getX()+","+p2.getY()+") "+
			describeGradientStops(g.getColors(),g.getIntervals());
			// An identity transform is left out. getTransform then returns null, and the decoder
			// substitutes a new identity AffineTransform.
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				// getMatrix fills m00, m10, m01, m11, m02, m12, the same order the
				// AffineTransform(double[]) constructor takes, so the six values round-trip
				// directly.
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			
			writer.writeAttribute("type", "gradient");
			writer.writeCharacters(s);
		}

		else if (obj instanceof RadialGradientPaintExt)
		{
			RadialGradientPaintExt g = (RadialGradientPaintExt) obj;
			Rectangle2D r = g.getBounds();
			String s = "type=radial"+
			" bounds="+describeRectangle(r)+" "+
			describeGradientStops(g.getColors(), g.getIntervals());
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			
			writer.writeAttribute("type", "gradient");
			writer.writeCharacters(s);
		}
		
		else if (obj instanceof AngularGradientPaint)
		{
			AngularGradientPaint g = (AngularGradientPaint) obj;
			java.awt.geom.Point2D p1 = g.getCenter();
			java.awt.geom.Point2D p2 = g.getPoint2();
			// The angle is followed by a space because the angular decoder cuts its value at the
			// next space character.
			String s = "type=angular"+
			" point1=("+p1.getX()+","+p1.getY()+")"+
			" point2=("+p2.getX()+","+p2.getY()+") " +
			"angle="+g.getInitialAngle()+" "+
			describeGradientStops(g.getColors(), g.getIntervals());
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			
			writer.writeAttribute("type", "gradient");
			writer.writeCharacters(s);
		}

		else if (obj instanceof GradientPaintExt)
		{
			GradientPaintExt g = (GradientPaintExt) obj;
			java.awt.geom.Point2D p1 = g.getStart();
			java.awt.geom.Point2D p2 = g.getEnd();
			// cyclic is written as true or false. The linear decoder treats anything other than
			// "true" as false, and uses false when the key is missing.
			String s = "type=linear"+
			" point1=("+p1.getX()+","+p1.getY()+")"+
			" point2=("+p2.getX()+","+p2.getY()+") "+
			"cyclic="+g.isCyclic()+" "+
			describeGradientStops(g.getColors(), g.getIntervals());
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			
			writer.writeAttribute("type", "gradient");
			writer.writeCharacters(s);
		}
		
		else if (obj instanceof javax.swing.text.html.HTMLDocument)
		{
			javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) obj;
			// HTML documents are checked before plain Documents because HTMLDocument is itself a
			// Document. The resource name's suffix later decides which editor kit the resource
			// decoder uses.
			HTMLDocWriter htmlwriter = new HTMLDocWriter(doc);
			String htmlname = rm.addUniqueResource(htmlwriter.getName(), htmlwriter);
			
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(htmlname);				
		}
		
		else if (obj instanceof javax.swing.text.Document)
		{
			javax.swing.text.Document doc = (javax.swing.text.Document) obj;
			RTFDocWriter rtfwriter = new RTFDocWriter(doc);
			String rtfname = rm.addUniqueResource(rtfwriter.getName(), rtfwriter);
	
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(rtfname);
		}
		
		else if (obj instanceof String)
		{
			writer.writeAttribute("type", "string");
			writer.writeCharacters(encodeString((String) obj));
		}
		
		else if (obj instanceof Color)
		{
			writer.writeAttribute("type", "color");
			writer.writeCharacters(describeColor((Color) obj));
		}
		
		else if (obj instanceof Rectangle2D)
		{
			writer.writeAttribute("type", "rectangle");
			writer.writeCharacters(describeRectangle((Rectangle2D) obj));
		}

		else if (obj instanceof java.awt.Shape)
		{
			writer.writeAttribute("type", "shape");
			writer.writeCharacters(MiscAWT.toString((java.awt.Shape) obj, null));
		}
		
		else if (obj instanceof Number)
		{
			writer.writeAttribute("type", "number");
			// Number.toString keeps the integer or decimal form, which the number decoder uses to
			// choose between Long and Double.
			writer.writeCharacters(obj.toString());
		}
		
		else if (obj instanceof Boolean)
		{
			writer.writeAttribute("type", "boolean");
			writer.writeCharacters(obj.toString());
		}
		
		else if (obj instanceof java.awt.Stroke)
		{
			writer.writeAttribute("type", "stroke");
			writer.writeCharacters(describeStroke(obj, false));
		}
		
		else if (obj instanceof java.awt.geom.AffineTransform)
		{
			// Stored as six bracketed values, which the transform decoder passes to
			// parseDoubleArray.
			java.awt.geom.AffineTransform t = (java.awt.geom.AffineTransform) obj;
			double[] d = new double[6];
			t.getMatrix(d);
			writer.writeAttribute("type", "transform");
			writer.writeCharacters(toString(d));
		}
		
		else if (obj instanceof TTSEntry)
		{
			// Long.MIN_VALUE means there is no text box id. When both an id and a string are set,
			// the string form is assigned second and replaces the id form. When neither is set,
			// the text is empty.
			TTSEntry tts = (TTSEntry)obj;
		    String ttsString = tts.getString();
		    String s="";
		    if (tts.getTextBoxID()>Long.MIN_VALUE) {
		    		s="type=\"tts.entry\" id="+tts.getTextBoxID()+" ";
		    }
		    if (ttsString!=null) {	    	    	
		    		s="type=\"tts.entry\" string=\""+tts.getString()+"\" ";
		    }
			// The outer type is always audio; the quoted kind inside the text tells the decoder
			// which entry to build.
			writer.writeAttribute("type", "audio");
			writer.writeCharacters(s);
		}
		
		else if (obj instanceof AudioEntry)
		{
			final AudioEntry a = (AudioEntry)obj;
			final File aefile = a.getFile();
			// The resource name keeps the audio file's suffix, so the stored copy has the same
			// extension.
			String resourceName = rm.addUniqueResource("audio."+MiscIO.getSuffix(aefile), 
					new ResourceWriter()
					{
						public void outputResource(OutputStream out) throws IOException
						{
							MiscIO.writeFileToOutputStream(aefile,out);
						}

						public boolean isComparable()
						{
							return true;
						}
					});
			// The name is quoted so readTable keeps it as one value. The durations are written so
			// the decoder can restore them, subject to the QTMiddleMan checks there.
			String s = "type=\"audio.entry\" resource=\""+resourceName+"\" name=\""+a.getName()+"\" startTime="+a.getStartTime()+" cachedNaturalDuration="+a.getNaturalDuration()+" duration="+a.getDuration()+" looping="+a.isLooping()+" ";
			writer.writeAttribute("type", "audio");
			writer.writeCharacters(s);
		}
		
		else if (obj instanceof ImageFilter)
		{
			ImageFilter f = (ImageFilter)obj;
			// Filter encoding is delegated. When it returns null, the element keeps no type
			// attribute and no text.
			String s = ImageFilterUtilities.encodeImageFilter(f, rm, false);
			if (s!=null)
			{
				writer.writeAttribute("type", "filter");
				writer.writeCharacters(s);
			}
		}
		
		else if (isNumberArray(obj)) {
			String s = encodeNumberArray(obj,false);
			writer.writeAttribute("type", "numbers");
			writer.writeCharacters(s);
		}
		
		
		else if (obj instanceof java.awt.Insets)
		{
			java.awt.Insets i = (java.awt.Insets)obj;
			writer.writeAttribute("type", "insets");
			writer.writeCharacters(describeInsets(i));
		}
		
		else if (obj instanceof Look)
		{
			// The string encoder quotes the look XML as text. This branch instead parses it and
			// writes its root element as a child, which the stream decoder reads with
			// StaxDocumentReader.readNextElement. A parse failure is printed, and the element is
			// left with only its type attribute.
			String lookXML = ((Look)obj).getXML();
			writer.writeAttribute("type", "look");
			try
			{
				// Parse the XML into a DOM and write its root element into the writer.
				org.w3c.dom.Document lookDoc = DomFactory.parse(lookXML);
				StaxUtils.writeNode(writer, lookDoc.getDocumentElement());
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		
		else if (obj instanceof ObjectAnimationSequence)
		{
			String lookXML = ((ObjectAnimationSequence)obj).getXML();
			writer.writeAttribute("type", "objectanimationsequence");
			try
			{
				// Parse the XML into a DOM and write its root element into the writer.
				org.w3c.dom.Document lookDoc = DomFactory.parse(lookXML);
				StaxUtils.writeNode(writer, lookDoc.getDocumentElement());
			} catch (Exception e)
			{
				e.printStackTrace();
			}		
		}
		
		else if (obj==null) {
			writer.writeAttribute("type", "null");
		}
		
		else
		{
			// The warning goes through ErrorManager.printOnce. Only the class name is written, so
			// the value cannot be rebuilt on decode.
			ErrorManager.printOnce("Warning: XMLUtils was asked to encode an unknown object.  XMLUtils cannot encode an object of type \""+obj.getClass().getName()+"\".");
			writer.writeAttribute("type", "unknown");
			writer.writeCharacters(obj.getClass().getName());
		}

		// Closes the element opened at the start, for every branch including null and unknown.
		writer.writeEndElement();
	}
	
	/**
	 * Returns one tag whose name is the type, for example "<color>rgb(255,0,0)</color>", so
	 * decode(XMLTag, Map) can pass the tag name straight to decodeNode. Each branch returns, so
	 * checks run in order and the first match wins. This encoder covers Hyperlink, which the
	 * stream encoder does not. It stores Look and ObjectAnimationSequence XML as an escaped quoted
	 * string rather than as child elements.
	 */
	@SneakyThrows
	public static String encode(Object obj, final ResourceManager rm) {
		
		if (obj instanceof ImageFilter[]) {
			if (((ImageFilter[])obj).length>0) {
				obj=((ImageFilter[])obj)[0];				
			}
			else {
				obj=null;
			}
		}

		// The path is quoted and escaped by encodeString, and the file branch of decodeNode undoes
		// that with decodeString.
		if (obj instanceof File) {
			String s = ((File)obj).getPath();
			return "<file>"+encodeString(s)+"</file>";
		}
		
		if (obj instanceof URL) {
			URL url = (URL)obj;
			return "<url>"+encodeString(url.toString())+"</url>";
		}

		if (obj instanceof Insets) {
			Insets i = (Insets)obj;
			return "<insets>"+describeInsets(i)+"</insets>";
		}

		if (obj instanceof Look) {
			Look look = (Look)obj;
			// The look XML is escaped into a quoted string so its markup does not become child
			// elements of the look tag.
			return "<look>"+encodeString(look.getXML())+"</look>";
		}
		
		if (obj instanceof ObjectAnimationSequence) {
			ObjectAnimationSequence seq = (ObjectAnimationSequence)obj;
			return "<objectanimationsequence>"+encodeString(seq.getXML())+"</objectanimationsequence>";
		}
		
		
		if (obj instanceof URLResource) {
			final URLResource url = (URLResource)obj;
			String resourceName = rm.addResource(url.getName(),new EncodedResourceWriter() {
				public void encodeResource(OutputStream out) throws IOException {
					MiscIO.writeURLToOutputStream(url.getURL(),out);
				}
				public boolean isComparable() {
					return true;
				}
			});
			return "<urlresource>"+"resource=\""+resourceName+"\" name=\""+url.getName()+"\""+"</urlresource>";
		}
		
		if (obj instanceof Point2D) {
			Point2D p = (Point2D)obj;
			// The unkeyed "(x,y)" form contains no x, so parsePoint tokenizes it on parentheses,
			// commas and spaces.
			return "<point>("+p.getX()+","+p.getY()+")</point>";
		}
		
		if (obj instanceof Guides) {
			return "<guides>"+((Guides)obj).toString()+"</guides>";
		}
				
		if (obj instanceof MeasuredDimension2D) {
			MeasuredDimension2D d = (MeasuredDimension2D)obj;
			return "<dimension>"+
			"width="+d.getWidth()
			+" height="+d.getHeight()
			+" units="+UnitConversion.english.getUnitsName(d.getUnits())
			+"</dimension>";
		}		
		if (obj instanceof Dimension2D) {
			Dimension2D d = (Dimension2D)obj;
			return "<dimension>"+
			"width="+d.getWidth()
			+" height="+d.getHeight()
			+"</dimension>";
		}
		
		if (obj instanceof CachingTexturePaint) {
			CachingTexturePaint p = (CachingTexturePaint)obj;
			final File f = p.getFile();
			String n = p.getName();
			Rectangle2D r = p.getAnchorRect();
			String resourceName = rm.addUniqueResource(n,new EncodedResourceWriter() {
				public void encodeResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(f,out);
				}
				public boolean isComparable() {
					return true;
				}
			});
			return "<cpattern>resource=\""+resourceName+"\" "+describeRectangle(r)+"</cpattern>";
		}
		
		if (obj instanceof IsTexturePaint) {
			IsTexturePaint p = (IsTexturePaint)obj;
			final BufferedImage bi = p.getImage();
			Rectangle2D r = p.getAnchorRect();
			String resourceName = rm.addUniqueResource("pattern.png",new EncodedResourceWriter() {
				public void encodeResource(OutputStream out) throws IOException {
					ImageUtilities.writePNG(bi,out);
				}
				public boolean isComparable() {
					return true;
				}
			});
			return "<pattern>resource=\""+resourceName+"\" "+describeRectangle(r)+"</pattern>";
		}
		
		
		if (obj instanceof Vectorizer) {
			final Vectorizer v = (Vectorizer)obj;
			String resourceName = rm.addUniqueResource("vectorizer.points",new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					v.output(out,"");
				}
				public boolean isComparable() {
					return true;
				}							
			});
			return "<resource>"+resourceName+"</resource>";
		}
		
		if (obj instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt)obj;
			Point2D p1 = g.getPoint1();
			Point2D p2 = g.getPoint2();
			String s = "<gradient>type=circular"+
			" point1=("+p1.getX()+","+p1.getY()+")"+
			" point2=("+p2.getX()+","+p2.getY()+") "+
			describeGradientStops(g.getColors(),g.getIntervals());
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			s+="</gradient>";
			return s;
		}
		
		if (obj instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt g = (RadialGradientPaintExt)obj;
			Rectangle2D r = g.getBounds();
			String s = "<gradient>type=radial"+
			" bounds="+describeRectangle(r)+" "+
			describeGradientStops(g.getColors(), g.getIntervals());
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			s+="</gradient>";			
			return s;
		}
		if (obj instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint)obj;
			Point2D p1 = g.getCenter();
			Point2D p2 = g.getPoint2();
			String s = "<gradient>type=angular"+
			" point1=("+p1.getX()+","+p1.getY()+")"+
			" point2=("+p2.getX()+","+p2.getY()+") " +
			"angle="+g.getInitialAngle()+" "+
			describeGradientStops(g.getColors(), g.getIntervals());
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			s+="</gradient>";			
			return s;
		}
		if (obj instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt)obj;
			Point2D p1 = g.getStart();
			Point2D p2 = g.getEnd();
			String s = "<gradient>type=linear"+
			" point1=("+p1.getX()+","+p1.getY()+")"+
			" point2=("+p2.getX()+","+p2.getY()+") "+
			"cyclic="+g.isCyclic()+" "+
			describeGradientStops(g.getColors(), g.getIntervals());
			if (!g.getTransform().isIdentity()) {
				double[] d = new double[6];
				g.getTransform().getMatrix(d);
				s+=" transform="+toString(d)+"";
			}
			s+="</gradient>";
			return s;
		}
		
		if (obj instanceof HTMLDocument) {
			HTMLDocument doc = (HTMLDocument)obj;
			HTMLDocWriter writer = new HTMLDocWriter(doc);
			String name = rm.addUniqueResource(writer.getName(),writer);
			return "<resource>"+name+"</resource>";
			
		}		
		if (obj instanceof Document) {
			Document doc = (Document)obj;
			RTFDocWriter writer = new RTFDocWriter(doc);
			String name = rm.addUniqueResource(writer.getName(),writer);
			return "<resource>"+name+"</resource>";
		}		
		if (obj instanceof String) {
			return "<string>"+encodeString((String)obj)+"</string>";
		}
		if (obj instanceof Color) {
			return "<color>"+describeColor((Color)obj)+"</color>";
		}
		
		// Written from toString and read back through Hyperlink.load on decode.
		if (obj instanceof Hyperlink) {
			return "<hyperlink>"+encodeString(obj.toString())+"</hyperlink>";
		}
		
		if (obj instanceof Rectangle2D) {
			return "<rectangle>"+describeRectangle((Rectangle2D)obj)+"</rectangle>";
		}
		if (obj instanceof Shape) {
			return "<shape>"+MiscAWT.toString((Shape)obj,null)+"</shape>";
		}
		if (obj instanceof Number) {
			return "<number>"+obj+"</number>";
		}
		if (obj instanceof Boolean) {
			return "<boolean>"+obj+"</boolean>";
		}
		if (obj instanceof Stroke) {
			return "<stroke>"+describeStroke(obj,false)+"</stroke>";
		}
		if (obj instanceof AffineTransform) {
			AffineTransform t = (AffineTransform)obj;
			double[] d = new double[6];
			t.getMatrix(d);
			return "<transform>"+toString(d)+"</transform>";
		}
		
		// The id form is returned first, so a string is written only when the id is
		// Long.MIN_VALUE. When neither is set, control falls through the later checks to the
		// unknown tag.
		if (obj instanceof TTSEntry) {
			TTSEntry tts = (TTSEntry)obj;
		    String ttsString = tts.getString();
		    if (tts.getTextBoxID()>Long.MIN_VALUE) {
		    	return "<audio>type=\"tts.entry\" id="+tts.getTextBoxID()+" </audio>";
		    }
		    if (ttsString!=null) {	    	    	
		    	return "<audio>type=\"tts.entry\" string=\""+tts.getString()+"\" </audio>";
		    }
		} else if (obj instanceof AudioEntry) {
			final AudioEntry a = (AudioEntry)obj;
			final File aefile = a.getFile();
			String resourceName = rm.addUniqueResource("audio."+MiscIO.getSuffix(aefile),new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(aefile,out);
				}
				public boolean isComparable() {
					return true;
				}
			});
			return "<audio>type=\"audio.entry\" resource=\""+resourceName+"\" name=\""+a.getName()+"\" startTime="+a.getStartTime()+" cachedNaturalDuration="+a.getNaturalDuration()+" duration="+a.getDuration()+" looping="+a.isLooping()+" </audio>";
		}
		if (obj instanceof ImageFilter) {
			// Passing true asks the filter encoder for a complete tag, whereas the stream path
			// passes false and writes only the text.
			return ImageFilterUtilities.encodeImageFilter((ImageFilter)obj, rm, true);
		}
		
		// Number arrays come after all the class tests, so only primitive arrays reach
		// encodeNumberArray.
		if (isNumberArray(obj)) {
			return encodeNumberArray(obj,true);
		}
		
		if (obj==null) {
			return "<null></null>";
		}
		
		ErrorManager.printOnce("Warning: XMLUtils was asked to encode an unknown object.  XMLUtils cannot encode an object of type \""+obj.getClass().getName()+"\".");
		return "<unknown>"+obj.getClass().getName()+"</unknown>";
	}
	
	/**
	 * Produces the stroke text that parseStroke reads. Values are separated by single spaces
	 * because parseStroke cuts each value at the next space. Example: a 2-wide BasicStroke with
	 * round caps and miter joins gives "type=basic width=2.0 cap=round join=miter miter
	 * limit=10.0". A stroke of any other class yields just "type=". The inner flag switches the
	 * prefix to "innertype=" for the stroke nested inside an arrow.
	 */
	private static String describeStroke(Object obj,boolean inner) {
		String txt="type=";
		if (inner) txt="innertype=";
		if (obj instanceof CalligraphyStroke) {
			CalligraphyStroke c = (CalligraphyStroke)obj;
			txt+="modern width="+c.width+" angle="+c.angle+"";
		} 
		else if (obj instanceof BasicStroke) {
			BasicStroke s = (BasicStroke)obj;
			float[] array = s.getDashArray();
			txt+="basic width="+s.getLineWidth()+" ";
			switch (s.getEndCap()) {
			case BasicStroke.CAP_BUTT: 
				txt+="cap=butt ";
				break;
			case BasicStroke.CAP_ROUND: 
				txt+="cap=round ";
				break;
			case BasicStroke.CAP_SQUARE: 
				txt+="cap=square ";
				break;
			}
			switch (s.getLineJoin()) {
			case BasicStroke.JOIN_BEVEL: 
				txt+="join=bevel ";
				break;
			case BasicStroke.JOIN_ROUND: 
				txt+="join=round ";
				break;
			case BasicStroke.JOIN_MITER: 
				txt+="join=miter ";
				break;
			}			
			txt+="miter limit="+s.getMiterLimit()+"";			
			// The dash keys are written only for dashed strokes; parseStroke checks for "dash" to
			// choose the six-argument BasicStroke constructor.
			if (array!=null) {
				txt+=" dash phase="+s.getDashPhase();
				txt+=" dash array="+toString(array);
			}
		}
		else if (obj instanceof WaveStroke) {
			WaveStroke s = (WaveStroke)obj;
			txt+="wave width="+s.getLineWidth()+" amplitude="+s.getWaveAmplitude()+" length="+s.getWaveLength();
		}
		else if (obj instanceof ArrowStroke) {
			ArrowStroke a = (ArrowStroke)obj;
			// The inner stroke's text is appended after the arrow keys, and parseStroke reads it
			// by calling itself with inner set.
			txt+="type=arrow arrowwidth="+a.getLineWidth()+" arrowtype="+a.getType()+" "+describeStroke(a.getInnerStroke(),true);
		}
		
		return txt;
	}
	
	/**
	 * Reads a stroke back from describeStroke text, ignoring case. The kind is chosen by keyword
	 * in a fixed order: arrow (only at the outer level), then "modern" for CalligraphyStroke, then
	 * "wave"; anything else is built as a BasicStroke. Values are found with indexOf on key names,
	 * so the first occurrence of each key name must be the one holding its value.
	 */
	private static Stroke parseStroke(String objectData, boolean inner)
	{
		objectData=objectData.toLowerCase();
		String fs;
		
		fs = objectData.substring(objectData.indexOf("width")+"width".length());
		fs = fs.substring(fs.indexOf("=")+"=".length());
		fs = fs.trim();
		// (char)32 is a space. width must be followed by a space; otherwise indexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		fs = fs.substring(0,fs.indexOf((char)32)).trim();
		float width = Float.parseFloat(fs);
		
		if (objectData.indexOf("arrow")!=-1&&inner==false)
		{
			fs = objectData.substring(objectData.indexOf("arrowwidth")+"arrowwidth".length());
			fs = fs.substring(fs.indexOf("=")+"=".length());
			fs = fs.trim();
			if (fs.indexOf((char)32)!=-1) fs = fs.substring(0,fs.indexOf((char)32)).trim();
			float arrowwidth = Float.parseFloat(fs);
			
			fs = objectData.substring(objectData.indexOf("arrowtype")+"arrowtype".length());
			fs = fs.substring(fs.indexOf("=")+"=".length());
			fs = fs.trim();
			if (fs.indexOf((char)32)!=-1) fs = fs.substring(0,fs.indexOf((char)32)).trim();
			int arrowtype = Integer.parseInt(fs);
			
			// Recursing with inner=true on the same text skips the arrow branch, so one of the
			// plain branches builds the inner stroke.
			Stroke innerStroke = parseStroke(objectData, true);
			
			if (innerStroke!=null) return new ArrowStroke(arrowtype,innerStroke); else return new ArrowStroke(arrowwidth,arrowtype);
		}
		
		if (objectData.indexOf("modern")!=-1) {	
			fs = objectData.substring(objectData.indexOf("angle")+"angle".length());
			fs = fs.substring(fs.indexOf("=")+"=".length()).trim();
			if (fs.indexOf((char)32)!=-1) fs = fs.substring(0,fs.indexOf((char)32)).trim();
			float angle = Float.parseFloat(fs);
			
			return new CalligraphyStroke(width,angle);
		}
		else if (objectData.indexOf("wave")!=-1) {	
			fs = objectData.substring(objectData.indexOf("length")+"length".length());
			fs = fs.substring(fs.indexOf("=")+"=".length()).trim();
			if (fs.indexOf((char)32)!=-1) fs = fs.substring(0,fs.indexOf((char)32)).trim();
			float length = Float.parseFloat(fs);			
			
			fs = objectData.substring(objectData.indexOf("amplitude")+"amplitude".length());
			fs = fs.substring(fs.indexOf("=")+"=".length()).trim();
			if (fs.indexOf((char)32)!=-1) fs = fs.substring(0,fs.indexOf((char)32)).trim();
			float amplitude = Float.parseFloat(fs);
			
			return new WaveStroke(width,length,amplitude);
		}
		else {

			// cap and join must each be followed by a space. Names other than those tested fall
			// back to CAP_BUTT and JOIN_MITER.
			fs = objectData.substring(objectData.indexOf("cap")+"cap".length());
			fs = fs.substring(fs.indexOf("=")+"=".length()).trim();
			fs = fs.substring(0,fs.indexOf((char)32)).trim();
			String capString = fs;
			int cap=BasicStroke.CAP_BUTT;
			if (capString.equals("round"))  cap=BasicStroke.CAP_ROUND;
			if (capString.equals("square")) cap=BasicStroke.CAP_SQUARE;

			fs = objectData.substring(objectData.indexOf("join")+"join".length());
			fs = fs.substring(fs.indexOf("=")+"=".length()).trim();
			fs = fs.substring(0,fs.indexOf((char)32)).trim();
			String joinString = fs;
			int join=BasicStroke.JOIN_MITER;
			if (joinString.equals("bevel")) join=BasicStroke.JOIN_BEVEL;
			if (joinString.equals("round")) join=BasicStroke.JOIN_ROUND;



			// Searches for "limit" so the two-word key "miter limit" written by describeStroke is
			// matched.
			fs = objectData.substring(objectData.indexOf("limit")+"limit".length());
			fs = fs.substring(fs.indexOf("=")+"=".length()).trim();
			if (fs.indexOf((char)32)!=-1) fs = fs.substring(0,fs.indexOf((char)32)).trim();
			float miterLimit = Float.parseFloat(fs);

			if (objectData.indexOf("dash")!=-1) {
				fs = objectData.substring(objectData.indexOf("phase")+"phase".length());
				fs = fs.substring(fs.indexOf("=")+"=".length()).trim();
				fs = fs.substring(0,fs.indexOf((char)32)).trim();
				float dashPhase = Float.parseFloat(fs);

				// Passes the text from '[' up to, but not including, ']'; parseFloatArray treats
				// the remaining bracket as a delimiter.
				float[] array = parseFloatArray(objectData.substring(objectData.indexOf('['),objectData.indexOf(']')));

				return new BasicStroke(width,cap,join,miterLimit,array,dashPhase);		
			}
			return new BasicStroke(width,cap,join,miterLimit);
		}
	}

	/**
	 * Follows component types down through each array level, so int[], double[][] and long[][][]
	 * count, while Integer[], Object[] and short[] do not. Null and non-arrays give false.
	 */
	public static boolean isNumberArray(Object obj)
	{
		if (obj==null) return false;
		Class c = obj.getClass();
		while (c.isArray()) {
			c = c.getComponentType();
			if (c.equals(Integer.TYPE)) return true;
			if (c.equals(Long.TYPE)) return true;
			if (c.equals(Float.TYPE)) return true;
			if (c.equals(Double.TYPE)) return true;
		}

		return false;
	}
	
	
	// ONLY supports long and float
	public static Object decodeNumberArray(String s)
	{
		// Parses encodeNumberArray text such as "[1 2 3]" or "[[1 2] [3]]" into long or float
		// arrays of depth one or two. Parsing starts at index 1, past the outer '[', so the outer
		// brackets form the top-level list. "[1 2.5]" gives float[]{1.0, 2.5}, and "[[1 2] [3]]"
		// gives long[][]{{1,2},{3}}. So int[] comes back as long[], and double[] as float[]. Depth
		// three or more throws RuntimeException.
		LinkedList l = new LinkedList();
		decodeNumberArray(l,s,1);
		
		int depth = getListDepth(l);
		// The test is on the whole text, so one dot anywhere makes every element a float. Text
		// without a dot goes to Long.parseLong, which throws NumberFormatException on exponent
		// forms.
		boolean floats = s.indexOf('.')!=-1;
		if (floats) {
			if (depth==1) {
				float[] t = new float[l.size()];
				for (int a=0;a<t.length;a++) {
					t[a]=Float.parseFloat((String)l.get(a));
				}
				return t;
			}
			else if (depth==2) {
				float[][] k = new float[l.size()][];
				for (int a=0;a<k.length;a++) {
					LinkedList l2 = (LinkedList)l.get(a);
					k[a]=new float[l2.size()];
					for (int b=0;b<k[a].length;b++) {
						k[a][b]=Float.parseFloat((String)l2.get(b));						
					}
				}
				return k;
			}
		}
		else {
			if (depth==1) {
				long[] t = new long[l.size()];
				for (int a=0;a<t.length;a++) {
					t[a]=Long.parseLong((String)l.get(a));
				}
				return t;
			}
			else if (depth==2) {
				long[][] k = new long[l.size()][];
				for (int a=0;a<k.length;a++) {
					LinkedList l2 = (LinkedList)l.get(a);
					k[a]=new long[l2.size()];
					for (int b=0;b<k[a].length;b++) {
						k[a][b]=Long.parseLong((String)l2.get(b));						
					}
				}
				return k;
			}
		}
		throw new RuntimeException("Unexpected depth: "+depth);
	}
	
	/**
	 * Measures depth by following only the first element downward, so "[[1] 2]" reports 2, and the
	 * later cast of "2" to LinkedList throws ClassCastException. An empty list counts as depth 1.
	 */
	private static int getListDepth(LinkedList l) {
		int i=1;
		if (l==null||l.size()==0) return i;
		Object t = l.get(0);
		if (t instanceof LinkedList) {
			i+=getListDepth((LinkedList)t);
		}
		return i;
	}

	/**
	 * Recursive scanner. A '[' opens a sublist, which a nested call fills and which returns the
	 * index just past its ']'. A ']' ends the current list, spaces are skipped, and any other run
	 * of characters up to the next space or ']' becomes one string token. Returns where scanning
	 * stopped so the caller resumes after the nested list.
	 */
	private static int decodeNumberArray(LinkedList l,String s,int ptr)
	{
		while (ptr<s.length()) {
			char c = s.charAt(ptr);
			if (c=='[') {
				LinkedList l2 = new LinkedList();
				ptr = decodeNumberArray(l2,s,ptr+1);
				l.add(l2); // add the sublist
				continue;				
			}
			else if (c==']') {
				return ptr+1;
			}
			else if (c==' ') {				
				ptr++;
				continue;
			}
			int i1 = s.indexOf(' ',ptr);
			int i2 = s.indexOf(']',ptr);
			
			if (i1==-1) i1=s.length();
			if (i2==-1) i2=s.length();			
			// Whichever comes first, the next space or ']', ends the token. So "2]" yields "2" and
			// leaves the bracket to close the list on the next pass.
			i1 = Math.min(i1,i2);
			
			l.add(s.substring(ptr,i1));
			ptr=i1;
		}

		return ptr;
	}
	
	/**
	 * Writes elements space-separated inside brackets, recursing into sub-arrays:
	 * int[][]{{1,2},{3}} becomes "[[1 2] [3]]". includeHeader adds the numbers tag for the string
	 * encoder, and nested calls pass false. Array.get boxes primitives, so toString gives their
	 * plain decimal form.
	 */
	public static String encodeNumberArray(Object obj,boolean includeHeader)
	{
		StringBuffer sb = new StringBuffer();
		
		if (includeHeader) sb.append("<numbers>");
		sb.append('[');
		
		int l = Array.getLength(obj);
		for (int a=0;a<l;a++) {
			if (a!=0) sb.append(' ');
			Object t = Array.get(obj,a);
			if (t.getClass().isArray()) {
				sb.append(encodeNumberArray(t,false));
			}
			else {
				sb.append(t.toString());
			}
		}
		
		sb.append(']');
		if (includeHeader) sb.append("</numbers>");
		return sb.toString();
	}

	/**
	 * Space-separated inside brackets: {1.5f, 2f} gives "[1.5 2.0]" and an empty array gives "[]".
	 * Used for dash arrays, which parseFloatArray reads back.
	 */
	public static String toString(float[] array)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int a = 0; a < array.length-1; a++)
        {
            sb.append(array[a]);
            sb.append(" ");
        }
        if (array.length>0) {
            sb.append(array[array.length-1]);
        }
        sb.append("]");
        return sb.toString();
    }

	/**
	 * Brackets and spaces are all delimiters, so "[1.0 2.5]" and "1.0 2.5" both give {1.0, 2.5}.
	 * Empty or bracket-only text gives an empty array.
	 */
	public static float[] parseFloatArray(String s) throws NumberFormatException
	{
		StringTokenizer t = new StringTokenizer(s,"[] ");
		float[] f = new float[t.countTokens()];
		int ctr = 0;
		while (t.hasMoreTokens()) {
			f[ctr++]=Float.parseFloat(t.nextToken());
		}
		return f;
	}
	
	public static double[] parseDoubleArray(String s) throws NumberFormatException
	{
		StringTokenizer t = new StringTokenizer(s,"[] ");
		double[] f = new double[t.countTokens()];
		int ctr = 0;
		while (t.hasMoreTokens()) {
			f[ctr++]=Double.parseDouble(t.nextToken());
		}
		return f;
	}
	
	public static long[] parseLongArray(String s) throws NumberFormatException
	{
		StringTokenizer t = new StringTokenizer(s,"[] ");
		long[] f = new long[t.countTokens()];
		int ctr = 0;
		while (t.hasMoreTokens()) {
			f[ctr++]=Long.parseLong(t.nextToken());
		}
		return f;
	}
	
	/**
	 * Finds the "transform=[...]" part of a gradient description and builds the transform. The
	 * tokenizer splits on brackets, so the first token is the "=" before '[' and the second holds
	 * the numbers. "transform=[1.0 0.0 0.0 1.0 5.0 6.0]" gives a translation by 5, 6. Returns null
	 * when there is no transform key, and also, after logging, when parsing fails.
	 */
	public static AffineTransform getTransform(String s)
	{
		s=s.toLowerCase();
		if (s.indexOf("transform")==-1) return null;
		try
		{
			s=s.substring(s.indexOf("transform")+"transform".length());
			StringTokenizer st=new StringTokenizer(s,"[]");
			String s2;
			st.nextToken();
			s2=st.nextToken();
			double[] d = parseDoubleArray(s2);
			return new AffineTransform(d);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
		return null;
	}

	/**
	 * Same format as the float version; this is the text stored for transforms and read back by
	 * parseDoubleArray.
	 */
	public static String toString(double[] array)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int a = 0; a < array.length-1; a++)
        {
            sb.append(array[a]);
            sb.append(" ");
        }
        if (array.length>0) {
            sb.append(array[array.length-1]);
        }
        sb.append("]");
        return sb.toString();
    }

	/**
	 * Same bracketed, space-separated format for longs.
	 */
	public static String toString(long[] array)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int a = 0; a < array.length-1; a++)
        {
            sb.append(array[a]);
            sb.append(" ");
        }
        if (array.length>0) {
            sb.append(array[array.length-1]);
        }
        sb.append("]");
        return sb.toString();
    }

	/*
	 * \\uxxxx  -> unicode character; parse hex until 4 digits found; populate into String
	 * \" --> " character
	 * \\ --> \ character
	 */

	public static Object decodeNode(StaxDocumentReader docReader, Map resources) 
		throws NumberFormatException, ParserConfigurationException, SAXException, IOException 
	{
		// Reads one encoded value from the StAX stream. If the current event is already a start
		// element with a type, that type is used, and look and objectanimationsequence are rebuilt
		// at once from the next DOM element. Otherwise events are consumed up to the first end
		// element: each later start element replaces name and type, and text is kept only once a
		// type is known. The type and text then go to decodeNode(String, String, Map, Map) with no
		// attributes. If either is missing, a message is printed and null is returned.
		try {
			String name = null;
			String type = null;
			String content = null;
			
			// The current event may already be the start element that carries the type.
			XMLEvent event = docReader.currentEvent();
			if (event.isStartElement()) {
				StartElement se = event.asStartElement();
				name = se.getName().getLocalPart();
				// A null default makes a missing attribute distinguishable from the "undefined"
				// default of the two-argument getAttribute.
				type = getAttribute(event, "type", null);
				if (type != null) {
					if (type.equals("look")) {			
						Element lookElement = StaxDocumentReader.readNextElement(docReader);
						return new Look(lookElement);
					}
					if (type.equals("objectanimationsequence")) {
						Element seqElement = StaxDocumentReader.readNextElement(docReader);
						return new ObjectAnimationSequence(seqElement);
					}
				} else {
					type = null;
				}			
			}		
			
			while (docReader.hasNextEvent()) {
				event = docReader.nextEvent();
	
				if (event.isStartElement()) {
					StartElement se = event.asStartElement();
					name = se.getName().getLocalPart();
					Attribute att = se.getAttributeByName(QName.valueOf("type"));
					if (att != null) {
						type = att.getValue();
						if (type.equals("look")) {			
							Element lookElement = StaxDocumentReader.readNextElement(docReader);
							return new Look(lookElement);
						}
						if (type.equals("objectanimationsequence")) {
							Element seqElement = StaxDocumentReader.readNextElement(docReader);
							return new ObjectAnimationSequence(seqElement);
						}
					}
				} 
		
				else if (type != null && event.isCharacters()) {
					// Each characters event replaces content, so text delivered in several events
					// keeps only the last one.
					content = event.asCharacters().getData();
				}
				else if (event.isEndElement()) {
					// The first end element ends the value, whether it closes the typed element or
					// one nested inside it.
					break;
				}			
			}
			
			if (type != null && content != null) {
				return decodeNode(type, content, null, resources);
			}
			
			System.err.println("Object cannot decode! name=" + name + " type=" + type + " content=" + content);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Returns the "key" attribute; under the DOM API an absent attribute gives an empty string
	 * rather than null.
	 */
	public static String getKey(Element node) {
		return node.getAttribute("key");
	}
	
	/**
	 * Serializes the whole owning document, not just the given node, as indented UTF-8 to out
	 * through the Xerces XMLSerializer.
	 */
	public static void println(java.io.PrintStream out, org.w3c.dom.Node node, String offset) {
		org.w3c.dom.Document doc;
		if (node.getNodeType()==node.DOCUMENT_NODE) doc = (org.w3c.dom.Document)node; else doc=node.getOwnerDocument();		
	    try {
	        StringWriter writer = new StringWriter();
	        OutputFormat format = new OutputFormat(doc,"UTF-8",true);
	        org.apache.xml.serialize.XMLSerializer serializer = new org.apache.xml.serialize.XMLSerializer(new java.io.OutputStreamWriter(out),format);
	        serializer.serialize(doc);
	    }
	    
		catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts both point forms. "(1.0,2.0)", from the string encoder and from gradients, is split
	 * on parentheses, commas and spaces. Text containing an x, such as "x = 1.0 y = 2.0" from the
	 * stream encoder, is read as a key table by MiscIO.readTable.
	 */
	private static Point2D parsePoint(String s) throws NumberFormatException {
		if (s.indexOf("x")==-1) {
			StringTokenizer t = new StringTokenizer(s,"(), ");
			return new Point2D.Double(Double.parseDouble(t.nextToken()),Double.parseDouble(t.nextToken()));			
		}
		else {
			Hashtable t = MiscIO.readTable(s);
			double x = Double.parseDouble((String)t.get("x"));
			double y = Double.parseDouble((String)t.get("y"));
			return new Point2D.Double(x,y);
		}
	}

	/**
	 * When encoding a string, XMLUtils wraps the string with double quotation marks and sometimes 
	 * escape codes to update troublesome characters, such as unicode characters.  If for 
	 * some reason a string does not have double quotations surrounding it, then this 
	 * method will just return the object data itself.  However, if the string should have a 
	 * set of quotations, and thus needs to be parsed, this method will attempt to parse out 
	 * the necessary characters.
	 * @param s The parsed string to decode.
	 * @return The read string, if it had encoding, the same as the previous string, if it did not
	 * have encoding.
	 */
	public static String decodeString(String s)
	{
		String objectData = s.trim();
		if (objectData.length()>0&&objectData.charAt(0)=='"') {
			boolean in=false;
			StringBuffer sb = new StringBuffer();
			for (int a=0;a<objectData.length();a++) {
				char c = objectData.charAt(a);
				if (c=='\"') {
					if (in==true) {
						return sb.toString();
					}
					else {
						in=true;
					}
				}
				else if (c=='\\'&&a!=objectData.length()-1) {
					char c2 = objectData.charAt(a+1);
					if (c2=='"') {
						sb.append('"');
						a++;
					}
					else if (c2=='\\') {
						sb.append('\\');
						a++;
					}
					else if (c2=='u') {
						try
						{
							int i=Integer.parseInt(objectData.substring(a+2,a+6),16);
							char c3 = (char)i;
							sb.append(c3);
							a+=5;
						}
						catch (Exception e)
						{
							sb.append(c);
						}
					}
					else {
						sb.append(c);
					}
				}
				else {
					sb.append(c);
				}				
			}
			// No closing quote was found. The warning is printed and the partial text is still
			// returned, so callers get a value rather than an exception.
			System.err.println("The following string could not be correctly parsed; was there an end quotation mark present?\n"
					+"Original string: "+s+"\n"
					+"Best guess conversion: "+sb.toString());
			return sb.toString();
		}
		else {
			return s;
		}
	}
	
	/**
	 * objectType is matched, ignoring case, against each kind the encoders write, and objectData
	 * is parsed in that kind's format. resources maps names written through a ResourceManager to a
	 * File or URL. Kinds whose resource is missing throw NullPointerException or RuntimeException.
	 * attributes is read only by the resource branch. "value" is accepted as another name for
	 * string.
	 */
	public static Object decodeNode(String objectType,String objectData,java.util.Map attributes, java.util.Map resources)
	throws NumberFormatException, ParserConfigurationException, SAXException, IOException
	{
		objectType=objectType.toLowerCase();

		if (objectType.equals("point")) {
			return parsePoint(objectData);
		}
		if (objectType.equals("file")) {
			String s = decodeString(objectData);
			return new File(s);
		}
		
		// In the string encoding, look and sequence XML is a quoted escaped string; decodeString
		// restores it before it is handed to the constructor.
		if (objectType.equals("look")) {
			String s = decodeString(objectData);
			return new Look(s);
			
		}
		
		if (objectType.equals("objectanimationsequence")) {
			String s = decodeString(objectData);
			return new ObjectAnimationSequence(s);
			
		}

		// A malformed URL is printed, and null is returned instead of an exception.
		if (objectType.equals("url")) {
			String s = decodeString(objectData);
			URL url=null;
			try {
				url = new URL(s);
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return url;
		}
		
		// One char is cut from each end of the resource and name values to drop the quotes the
		// encoder put around them. A File resource is turned into a URL so URLResource is always
		// given a URL.
		if (objectType.equals("urlresource"))
		{
			Hashtable t = MiscIO.readTable(objectData);

			String resourceName = (String)t.get("resource");
			resourceName = resourceName.substring(1,resourceName.length()-1);
			String name = (String)t.get("name");
			name = name.substring(1,name.length()-1);

			Object obj = resources.get(resourceName);
			URL url=null;
			if (obj instanceof URL) {
				url = (URL)obj;
			} else if (obj instanceof File) {
				File file = (File) obj;
				try {
					url = file.toURI().toURL();
				} catch (MalformedURLException e) {
				}
			}
			
			if (url == null)
			{
				throw new NullPointerException("No resource was available to recreate the resource:"+resourceName);
			}


			return new URLResource(url, name);
		}
		
		if (objectType.equals("guides"))
		{
			return new Guides(objectData);
		}
		
		if (objectType.equals("shape"))
		{
			return MiscAWT.inputShape(objectData);
		}
		
		// Lowercases the data and finds width and height by key, each value ending at the next
		// space. "width=10.6 height=4.0" has no units, so a java.awt.Dimension is returned with
		// each side rounded half up, here 11 by 4. With a units key, a MeasuredDimension2D keeps
		// both doubles and the unit name as a string.
		if (objectType.equals("dimension"))
		{
			objectData=objectData.toLowerCase();
			String s = objectData;
			if (s.indexOf("width")==-1) throw new RuntimeException("Could not isolate the width from the dimension: \""+objectData+"\"");
			s = s.substring(s.indexOf("width")+"width".length());
			s = s.substring(s.indexOf("=")+"=".length());
			s = s.trim();
			if (s.indexOf(" ")!=-1) s = s.substring(0,s.indexOf(" "));
			s = s.trim();
			double width=0;
			try {
				width = Double.parseDouble(s);
			}
			catch (NumberFormatException e) {
				throw new RuntimeException("Could not parse the width of the dimension: \""+s+"\".  Overall dimension data: \""+objectData+"\"");
			}

			s = objectData;
			if (s.indexOf("height")==-1) throw new RuntimeException("Could not isolate the height from the dimension: \""+objectData+"\"");
			s = s.substring(s.indexOf("height")+"height".length());
			s = s.substring(s.indexOf("=")+"=".length());
			s = s.trim();
			if (s.indexOf(" ")!=-1) s = s.substring(0,s.indexOf(" "));
			s = s.trim();
			double height=0;
			try {
				height = Double.parseDouble(s);
			}
			catch (NumberFormatException e) {
				throw new RuntimeException("Could not parse the height of the dimension: \""+s+"\".  Overall dimension data: \""+objectData+"\"");
			}

			if (objectData.indexOf("units")==-1) {
				if (Math.abs((int)(width+.5)-width)<.001&&Math.abs((int)(height+.5)-height)<.001) {
					return new java.awt.Dimension((int)(width+.5),(int)(height+.5));
				}
				else {
					return new java.awt.Dimension((int)(width+.5),(int)(height+.5));
				}
			} else {
				s = objectData;
				s = s.substring(s.indexOf("units")+"units".length());
				s = s.substring(s.indexOf("=")+"=".length());
				s = s.trim();
				if (s.indexOf(" ")!=-1) s = s.substring(0,s.indexOf(" "));
				s = s.trim();
				return new MeasuredDimension2D(width,height,s);
			}
		}		
		
		// Matches the null element both encoders write for a null value.
		if (objectType.equals("null")) {
			return null;
		}

		// Matches the unknown tag written for unsupported classes. objectData is then the class
		// name, and null is returned so loading can carry on.
		if (objectType.equals("unknown"))
		{
			ErrorManager.printOnce("Warning: XMLUtils was asked to decode an unknown object.  "+
				"XMLUtils cannot encode or decode an object of type \""+objectData+"\", "+
				"so the key \""+objectType+"\" is undefined.");
			return null;
		}
		// The resource name is taken from between the first and last double quote, and the
		// rectangle text is whatever follows that name and its closing quote. A URL resource is
		// turned into a File because CachingTexturePaint is built from a file. The paint gets the
		// resource name, and the encoder passes that name back to addUniqueResource.
		if (objectType.equals("cpattern")) {
			String resourceName = objectData.substring(objectData.indexOf('"')+1,objectData.lastIndexOf('"'));
			Object obj = resources.get(resourceName);
			File file = null;
			if (obj instanceof URL) {
				file = MiscFile.getFile((URL)obj);
			} else if (obj instanceof File) {
				file = (File) obj;			
			}
			
			if (file==null) throw new NullPointerException("No resource was available to recreate the pattern.");

			objectData = objectData.substring(objectData.indexOf(resourceName)+resourceName.length()+1);
			objectData=objectData.trim();
			Rectangle2D r = parseRectangle(objectData);

			IsTexturePaint p = new CachingTexturePaint(file,r);
			((CachingTexturePaint)p).setName(resourceName);
			return p;
		}
		// Unlike cpattern, the image is loaded into memory from the URL and wrapped in a
		// CachingTexturePaint built from the image, not from a file.
		if (objectType.equals("pattern")) {
			String resourceName = objectData.substring(objectData.indexOf('"')+1,objectData.lastIndexOf('"'));
			Object obj = resources.get(resourceName);
			URL url = null;
			if (obj instanceof URL) {
				url = (URL)obj;
			} else if (obj instanceof File) {
				try {
					url = ((File)obj).toURI().toURL();
				} catch (MalformedURLException e) {
					// continue
				}
			}
			
			if (url == null) throw new NullPointerException("No resource was available to recreate the pattern.");

			objectData = objectData.substring(objectData.indexOf(resourceName)+resourceName.length()+1);
			objectData=objectData.trim();			
			Rectangle2D r = parseRectangle(objectData);

			BufferedImage bi = ImageUtilities.createBufferedImage(url);
			return new CachingTexturePaint(bi,r);
		}

		// The kind is the word after the first "=" up to the next space, for example "circular" in
		// "type=circular point1=...". The data is then lowercased and that kind's keys are read
		// from it. All four kinds share the gradient-stop and optional-transform parsing.
		if (objectType.equals("gradient"))
		{
			String s = objectData.substring(objectData.indexOf("=")+1).trim();
			String type = s.substring(0,s.indexOf(" ")).toLowerCase();
			s=objectData.toLowerCase();
			if (type.equals("circular")) {
				String ps;
				ps = s.substring(s.indexOf("point1")+"point1".length());
				ps = ps.substring(ps.indexOf("=")+"=".length());
				// (char)41 is ')', so the point text runs through its closing parenthesis and
				// parsePoint gets "(x,y)".
				ps = ps.substring(0,ps.indexOf((char)41)+1).trim();
				Point2D p1 = parsePoint(ps);

				ps = s.substring(s.indexOf("point2")+"point2".length());
				ps = ps.substring(ps.indexOf("=")+"=".length());
				ps = ps.substring(0,ps.indexOf((char)41)+1).trim();
				Point2D p2 = parsePoint(ps);
				GradientStops gs = parseGradientStops(s);
				AffineTransform t = getTransform(s);
				if (t==null) t = new AffineTransform();
				return new CircularGradientPaintExt(p1, p2, gs.c, gs.i,t);
			}
			else if (type.equals("radial")) {
				String rs;
				rs = s.substring(s.indexOf("bounds")+"bounds".length());
				rs = rs.substring(rs.indexOf("=")+"=".length());
				// The bounds end where the first stop begins, so parseRectangle gets only the x,
				// y, width and height keys.
				rs = rs.substring(0,rs.indexOf("offset")).trim();
				Rectangle2D r= parseRectangle(rs);
				GradientStops gs = parseGradientStops(s);				
				AffineTransform t = getTransform(s);
				if (t==null) t = new AffineTransform();
				return new RadialGradientPaintExt (r, gs.c, gs.i,t);
			}
			else if (type.equals("angular")) {
				String ps;
				ps = s.substring(s.indexOf("point1")+"point1".length());
				ps = ps.substring(ps.indexOf("=")+"=".length());
				ps = ps.substring(0,ps.indexOf((char)41)+1).trim();
				Point2D p1 = parsePoint(ps);

				ps = s.substring(s.indexOf("point2")+"point2".length());
				ps = ps.substring(ps.indexOf("=")+"=".length());
				ps = ps.substring(0,ps.indexOf((char)41)+1).trim();
				Point2D p2 = parsePoint(ps);
				
				String as;
				as = s.substring(s.indexOf("angle")+"angle".length());
				as = as.substring(as.indexOf("=")+"=".length()).trim();
				as = as.substring(0,as.indexOf((char)32)).trim();
				float angle = Float.parseFloat(as);

				GradientStops gs = parseGradientStops(s);
				AffineTransform t = getTransform(s);
				if (t==null) t = new AffineTransform();
				return new AngularGradientPaint(p1, p2, gs.c, gs.i,t);
			}

			else if (type.equals("linear")) {
				String ps;
				ps = s.substring(s.indexOf("point1")+"point1".length());
				ps = ps.substring(ps.indexOf("=")+"=".length());
				ps = ps.substring(0,ps.indexOf((char)41)+1).trim();
				Point2D p1 = parsePoint(ps);

				ps = s.substring(s.indexOf("point2")+"point2".length());
				ps = ps.substring(ps.indexOf("=")+"=".length());
				ps = ps.substring(0,ps.indexOf((char)41)+1).trim();
				Point2D p2 = parsePoint(ps);

				boolean cyclic=false;
				if (s.indexOf("cyclic")!=-1)
				{
					String bs = s.substring(s.indexOf("cyclic")+"cyclic".length());
					bs = bs.substring(bs.indexOf("=")+"=".length()).trim();
					// The value is cut just past the next space. With no space after it the value
					// is empty, and cyclic stays false.
					bs = bs.substring(0,bs.indexOf((char)32)+1).trim();
					cyclic=bs.trim().toLowerCase().equals("true");					
				}

				GradientStops gs = parseGradientStops(s);
				AffineTransform t = getTransform(s);
				if (t==null) t = new AffineTransform();
				// GradientPaintExt takes intervals before colors, the reverse of the other
				// gradient constructors here.
				return new GradientPaintExt(p1, p2, gs.i, gs.c,cyclic,t);
			}
			else {
				throw new IllegalArgumentException("Unable to parse the gradient.  The type should be the first value defined, and \""+type+"\" is not a recognized gradient type.");
			}
		}

		// The data is unquoted by decodeString; text without a leading quote comes back as given.
		if (objectType.equals("string")||objectType.equals("value")) {
			return decodeString(objectData);
		}
		if (objectType.equals("color")) {
			return parseColor(objectData);
		}
		// The hyperlink text is unquoted and then parsed by Hyperlink.load.
		if (objectType.equals("hyperlink")) {
			String s=decodeString(objectData);
			com.t4l.html.Hyperlink o = new com.t4l.html.Hyperlink();
			o.load(s);
			return o;
		}
		if (objectType.equals("rectangle")) {
			return parseRectangle(objectData);
		}
		if (objectType.equals("insets")) {
			return parseInsets(objectData);
		}
		// Chooses Long or Double by both value and text. "2.5" gives Double 2.5 and "3" gives Long
		// 3. "3.0" has a whole value, so Long 3 is built; its text "3" differs, new Long("3.0")
		// throws, and Long 3 is returned. For "9007199254740993" the double rounds to
		// 9007199254740992, the text differs, and new Long parses the exact value, so large
		// integers keep full precision.
		if (objectType.equals("number")) {
			Double d = new Double(objectData);
			// A Double is returned only when the value is not a whole number and the text contains
			// a dot or an exponent.
			if (d.longValue()!=d.doubleValue()&&(objectData.indexOf('.')!=-1||objectData.indexOf('e')!=-1||objectData.indexOf('E')!=-1)) {
				return d;
			}
			else {
				Long l = new Long(d.longValue());
				if (!(l.toString().equals(objectData))) {
					try {
						return new Long(objectData);
					}
					catch (NumberFormatException e) {
						return l;
					}
				}
				return l;
			}
		}
		if (objectType.equals("numbers")) {
			return decodeNumberArray(objectData);
		}
		// Only the exact text "true", after trimming, gives true; "TRUE" or "yes" give false.
		if (objectType.equals("boolean")) {
			return new Boolean(objectData.trim().equals("true"));
		}
		// The data is a resource name looked up in resources, and a File is turned into a URL. A
		// missing resource throws, except for the two preview image names, which leave url null.
		// Unless attributes say type="url", the resource is loaded by suffix: .points as
		// SimpleVectorizer, .html and .rtf through MiscAWT's editor kits, .txt as plain styled
		// text, .path as a Shape. Other suffixes give back the URL itself.
		if (objectType.equals("resource")) {
			Object obj = resources.get(objectData);
			URL url = null;
			if (obj instanceof File) { 
				try
				{
					File file = (File)obj;
					url = file.toURI().toURL();
				}
				catch (Exception e)
				{
					ErrorManager.println(e);
					throw new RuntimeException("The file \""+((File)obj).getAbsolutePath()+"\" could not be converted to a URL.");
				}
			} else if (obj instanceof URL) {
				url = (URL)obj;
			} else if (obj != null){
				throw new RuntimeException("The resource \""+objectData+"\" did not map to a URL.  It mapped to a "+obj.getClass().getName());				
			} else {			
				if (objectData.equals("large_preview.png")||objectData.equals("preview.png")) {
					// a missing preview image is tolerated; the URL stays null
				}
				else {
					throw new RuntimeException("The resource \""+objectData+"\" did not map to a URL.");
				}
			}

			String type = null;
			if (attributes != null) {
				type = (String)attributes.get("type");
			}
			// Putting the literal first also covers a null type, so with no attribute table the
			// content is loaded.
			if (! "url".equals(type)) {
				try
				{
					Object objectToReturn=null;
					if (objectData.endsWith(".points"))
					{
						java.io.InputStream in = url.openStream();
						try {
							SimpleVectorizer v = new SimpleVectorizer(in);
							objectToReturn = v;
						} finally {
							in.close();
						}
					}
					else if (objectData.endsWith(".html")) 
					{
						javax.swing.text.html.HTMLDocument doc = new javax.swing.text.html.HTMLDocument();
						java.io.InputStream in = url.openStream();
						try {
							com.t4l.awt.MiscAWT.getHTMLEditorKit().read(in,doc,0);
						} finally {
							in.close();
						}
						objectToReturn = doc;
					}
					else if (objectData.endsWith(".rtf")) {
						DefaultStyledDocument doc = new javax.swing.text.DefaultStyledDocument();
						java.io.InputStream in = url.openStream();
						try {
							com.t4l.awt.MiscAWT.getRTFEditorKit().read(in,doc,0);
						} finally {
							in.close();
						}
						objectToReturn = doc;
					}
					else if (objectData.endsWith(".txt")) {
						DefaultStyledDocument doc = new DefaultStyledDocument();
						String s = MiscIO.readFile(url).toString();
						doc.insertString(0, s, new SimpleAttributeSet());
						objectToReturn = doc;
					}
					else if (objectData.endsWith(".path"))
					{
						String s = new String(MiscIO.download(url, null));
						Shape shape = MiscAWT.inputShape(s);
						objectToReturn = shape;
					}
	
					if (objectToReturn==null) return url;
					else return objectToReturn;
				}
				catch (IOException e)
				{
					ErrorManager.println(e);
					System.err.println("Attempted to read \""+objectData+"\", but an IOException occurred.  I ignored it and returned the URL to the resource.");
					return url;
				}
				catch (Exception e)
				{
					// Non-IO failures, such as a BadLocationException from insertString, also fall
					// back to the URL, without logging.
					return url;
				}
			} else {
				return url;
			}
		}
		if (objectType.equals("stroke")) {
			return parseStroke(objectData,false);
		}
		// Expects the six bracketed values written from getMatrix; the constructor also accepts
		// four values, which leave the translation at zero.
		if (objectType.equals("transform")) {
			double[] d = parseDoubleArray(objectData);
			return new java.awt.geom.AffineTransform(d);
		}	
		if (objectType.equals("id"))
		{
			// skip
		}
		else if (objectType.equals("audio")) {
			// The audio text names its own kind as a quoted type; "audio.entry" is checked before
			// "tts.entry".
			if (objectData.indexOf("audio.entry")!=-1)
			{ 
				Hashtable hash = MiscIO.readTable(objectData);

				String resourceName = (String)hash.get("resource");
				resourceName = resourceName.substring(1,resourceName.length()-1);
				Object obj = resources.get(resourceName);
				File file = null;
				// A URL resource is turned into a File because AudioEntry is built from a file.
				if (obj instanceof URL)
				{
					file = MiscFile.getFile((URL)obj);
				} else if (obj instanceof File) file = (File)obj;
				if (file==null) throw new NullPointerException("No resource was available to recreate the sound resource("+resourceName+").");

				String name = (String)hash.get("name");
				name = name.substring(1,name.length()-1);
				double start = Double.parseDouble((String)hash.get("startTime"));
				double d = Double.parseDouble((String)hash.get("cachedNaturalDuration"));
				AudioEntry ae=null;
				try
				{
					// When QTMiddleMan.isQTJavaWorking() is true, a cached duration of zero or
					// less becomes -1. When it is false, any duration becomes 0.
					if (d<=0&&QTMiddleMan.isQTJavaWorking()) d=-1; 
					if (!QTMiddleMan.isQTJavaWorking()) d=0d;
					ae = new AudioEntry(start,file,name,d);
				}
				catch (UnsupportedEncodingException e)
				{
					throw new IllegalArgumentException("I failed to recontruct type \""+objectType+"\".");
				}						
				if (ae!=null)
				{
					double dur = Double.parseDouble((String)hash.get("duration"));
					// The explicit duration is restored only when it is positive and the same
					// check passes. Looping is true only for the exact text "true".
					if (dur>0&&QTMiddleMan.isQTJavaWorking()) ae.setDuration(dur);

					String l = (String)hash.get("looping");
					ae.setLooping(l.equals("true")?true:false);
				}

				return ae;
			}
			else if (objectData.indexOf("tts.entry")!=-1) 
			{
				// Both keys are optional. string is set when present, and id is parsed as a long,
				// throwing NumberFormatException if it is not one.
				Hashtable hash = MiscIO.readTable(objectData);
				TTSEntry tts = new TTSEntry();
			    Object ttsString = hash.get("string");
			    if (ttsString!=null) tts.setString((String)ttsString);
			    Object id = hash.get("id"); 
			    if (id!=null) {
			    	long longid=Long.parseLong((String)id);
			    	tts.setTextBoxID(longid);	    	    	
			    }
			    return tts;
			}
		}
		else if (objectType.equals("filter")) {
			Hashtable hash = MiscIO.readTable(objectData);
			// The filter is looked up by its name key and a clone of the found filter is returned;
			// null is returned when none is found.
			ImageFilter f, o = ImageFilterUtilities.getImageFilter((String)hash.get("name"),objectData, resources);
			if (o==null) f=null; else {
				f=(ImageFilter)o.clone();
			}
			return f;
		}

		// Reached by any type not matched above. It is also reached by "id", and by audio data
		// with neither entry marker, because those branches do not return.
		throw new IllegalArgumentException("I didn't know how to decode an object of type \""+objectType+"\".");
	}

	/**
	 * Assumes <code>UTF-8</code> as the encoding type.
	 */
	public static String getEncodedString(Object obj, ResourceManager rm)
	{
		// Encodes obj as a complete one-element XML document whose root is named "child", using
		// the stream encoder; decodeNode(String, Map) reads such text back. Returns null if the
		// writer fails.
		try
		{
			StringWriter sw = new StringWriter();
			XMLStreamWriter writer = StaxFactory.getStreamWriter(sw, "UTF-8");
			writer.writeStartDocument();
			encode(writer, "child", null, obj, rm);
			writer.writeEndDocument();
			writer.flush();
			writer.close();
			return sw.toString();
		} catch (XMLStreamException e)
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	public static Object decodeNode(String xml, Map resources)
		throws NumberFormatException, ParserConfigurationException, SAXException, IOException
	{
		// Skips the prolog and any other leading events, using peek so the first start element
		// stays unread. The stream decodeNode then reads it and takes its type attribute.
		try
		{
			StringReader sr = new StringReader(xml);
			StaxDocumentReader docReader = new StaxDocumentReader(sr);
			while (docReader.hasNextEvent()) {
				XMLEvent e = docReader.peek();
				if (e.isStartElement())  
					break;
				else 
					docReader.nextEvent();
			}
			return decodeNode(docReader, resources);
		} catch (XMLStreamException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the tag's attributes into a table, left null when there are none. It then decodes
	 * with the tag name as the type and the tag value as the data, matching the string encoder's
	 * "<kind>data</kind>" form. The table lets a type="url" attribute stop resource loading.
	 */
	public static Object decode(XMLTag tag, Map resources)
		throws NumberFormatException, ParserConfigurationException, SAXException, IOException
	{
		Map table=null;
		if (tag.getAttributeCount()>0) {
			table = new Hashtable();
			for (int a=0;a<tag.getAttributeCount();a++) {
				XMLAttribute attr = tag.getAttribute(a);
				table.put(attr.name,attr.attr);
			}
		}
		return decodeNode(tag.getName(),tag.getValue(),table, resources);
	}

	/**
	 * Prints the tag's attributes and children, each child level one tab deeper through recursion.
	 * Any Throwable is swallowed, so output stops silently on error.
	 */
	public static void println(java.io.PrintStream out, XMLTag tag, String offset) {
		try {
			for (int a=0;a<tag.getAttributeCount();a++) {
				XMLAttribute b = tag.getAttribute(a);
				out.println(offset+"ATTR: "+b.toString());
			}		
			for (int a=0;a<tag.getChildCount();a++) {
				Object b = tag.getChild(a);
				if (b instanceof XMLValue) {
					out.println(offset+"VALUE: \""+b.toString()+"\"");
				}
				else {
					XMLTag g = (XMLTag)b;
					out.println(offset+"TAG: <"+g.getName()+">"+g.getValue()+"</"+g.getName()+">");
					println(out, g, offset+"\t");
				}
			}	
		}
		catch (Throwable t) {
			// ignore
		}
	}
	
	/**
	 * Gets the string value of the specified attribute. If the attribute cannot be resolved, "undefined" will be returned.
	 * @param event the XML Event
	 * @param attributeName the name of the attribute.
	 * @return the attribute string.
	 */
	public static String getAttribute(XMLEvent event, String attributeName) {
		// Same lookup with "undefined" as the default, so callers cannot tell an absent attribute
		// from one whose value is that word.
		return XMLUtils.getAttribute(event, attributeName, "undefined");
	}
	
	/**
	 * Gets the string value of the specified attribute.
	 * @param event the XML Event
	 * @param attributeName the name of the attribute.
	 * @param defaultValue the value returned if the attribute cannot be resolved.
	 * @return the attribute string.
	 */
	public static String getAttribute(XMLEvent event, String attributeName, String defaultValue) {
		// Works on a start element, by looking up the named attribute, or on an attribute event
		// itself. Any other event, a null event, or a missing attribute gives defaultValue.
		if (event == null)
			return defaultValue;
		
		// Assumes an element or an attribute
		Attribute attribute = null;
		if (event.isStartElement())
			attribute = event.asStartElement().getAttributeByName(QName.valueOf(attributeName));
		else if (event.isAttribute())
			attribute = (Attribute)event;

		// Set alternative.
		if (attribute == null) {
			return defaultValue;
		}
		return attribute.getValue();
	}
}
