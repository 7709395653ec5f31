package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.online.K12Share;
import com.t4l.tree.DocumentNode;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.StringUtils;

public class VisualNetcastChannel
              extends    VisualMember
              implements BackgroundFillable, Serializable {

	public static final long serialVersionUID = -7593524644476965855L;
	
    /**
     * Keys under which bounds, the two paints, the fill flag and the font settings are kept
     * through setValue and getValue.
     */
    public static final String BOUNDS_KEY          = "bounds";
    public static       String FILL_KEY            = "fill";
    public static       String BACKGROUND_FILL_KEY = "background.fill";
    public static       String FILL_ACTIVE_KEY     = "fill active";
    public static       String FONT_FAMILY_KEY     = "font family";
    public static       String FONT_SIZE_KEY       = "font size";
    
	
	/**
	 * Holds K12_SHARE or WEB; when it is unset, getPublishType computes a default instead.
	 */
	private static final String PUBLISH_TYPE_KEY = "publish type";
	
    /**
     * Default channel bounds of 200 by 1; the height is replaced once episodes are stacked by
     * insert or resizeToScrollingPane. It is always cloned before being handed out, so the shared
     * constant is never changed through a returned rectangle.
     */
    public static final Rectangle2D PREFERRED_EPISODE_SIZE = new Rectangle2D.Double(0, 0, 200, 1);
    /**
     * Added above and below every episode, so each episode takes its height plus 8 in the stack.
     */
    public static final double      PREFERRED_PADDING = 4;

    
    public static final String K12_SHARE = "K12_SHARE";
    public static final String WEB       = "WEB";
	

    public VisualNetcastChannel(VisualNetcast netcast) {
    	super();
    	if (netcast != null) {
    		// Only the netcast's ID is stored; getNetcast resolves it later through the canvas
    		// document. A null netcast leaves no link.
    		setValue("netcast", new Long(netcast.getID()));
    	}
    	setBounds((Rectangle2D)PREFERRED_EPISODE_SIZE.clone());
    	updateChildrenBounds();
    }

    /**
     * Create a clone of a netcast channel.
     * @param channel VisualNetcastChannel
     */
    public VisualNetcastChannel(VisualNetcastChannel channel) {
    	// Copies member data and then relays the children through assign.
    	assign(channel);
    }
    
    
    
    /**
     * Reads this channel's keys, then consumes XML events until the end tag of the child element
     * that encloses this channel, building a member for each nested child element.
     */
    public VisualNetcastChannel(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
    	if (cancellable != null && cancellable.isCancelled()) {
    		throw new UserCancelledException();
    	}
        
    	loadKeys(docReader, resources);
    	
    	Vector v = new Vector();
    	
    	try {
    	    // True while the reader is inside a nested child element, so an end "child" tag stops
    	    // the loop only when it belongs to this channel.
    	    boolean childNode = false;
    	    while (docReader.hasNext()) {
    	        // peek rather than nextEvent leaves this channel's closing tag in the stream for
    	        // the caller that opened the element.
    	        XMLEvent e = docReader.peek();
    	        
    	        // stop at the closing tag of this channel, not of a nested child
    	        if (e.isEndElement()) {
    	            EndElement ee = e.asEndElement();
        	        if (!childNode && ee.getName().getLocalPart().equals("child")) {
        	            break;
        	        }
    	        }
        	    
        	        
        	    e = docReader.nextEvent();
    	        if (e.isStartElement()) {
    	            StartElement se = e.asStartElement();
    	            if (se.getName().getLocalPart().equals("child")) {
        	            childNode = true;
	    	            // Nested members get a null cancellable, so cancellation is checked only
	    	            // before loading and after all children are added.
	    	            VisualMember m = VisualMember.createVisualMember(docReader, resources, null);
	    	            v.add(m);
 	                    if (m instanceof VisualImage) {
 		        	        ((VisualImage)m).resampleCachedPreview(true);
 	                    }
        	        }
    	        } else
    	        if (e.isEndElement()) {
    	            EndElement se = e.asEndElement();
        	        if (se.getName().getLocalPart().equals("child")) {
        	            childNode = false;
        	        }
    	        }
        	    
    	    }
    	} catch (XMLStreamException e) {
    	    // A stream error ends the load. No children are added and the error is passed on.
    	    throw new RuntimeException(e);
    	}	
    	
    	// Children are gathered in v while the stream is read and added in a single call
    	// afterwards.
    	addAll(-1, v);
    	
    	// A cancel noticed after loading throws, so the caller never receives the built channel.
    	if (cancellable != null && cancellable.isCancelled()) {
    		throw new UserCancelledException();
    	}
	        
        for (int i=0; i<getChildCount(); i++) {
        	if (getChildAt(i) instanceof VisualNetcastEpisode) {
        		VisualNetcastEpisode m = (VisualNetcastEpisode)getChildAt(i);
        	}
        }
        
	    // Stacks the loaded children using the current bounds.
	    updateChildrenBounds();
	}

	
    /**
     * Same steps as the streaming constructor, but it scans only the direct subtags of a parsed
     * tag tree.
     */
    public VisualNetcastChannel(XMLTag tag, Hashtable resources, Cancellable cancellable) {
    	if (cancellable != null && cancellable.isCancelled()) {
    		throw new UserCancelledException();
    	}
        
    	loadKeys(tag, resources);
    	
    	Vector v = new Vector();
    	
    	for (int tagIndex=0; tagIndex<tag.getTagCount(); tagIndex++) {
        	XMLTag t = tag.getTag(tagIndex);
    	    // The name is lower-cased, so "Child" or "CHILD" also match; the streaming path
    	    // compares "child" exactly.
    	    if (t.getName().toLowerCase().equals("child")) {
	            VisualMember m = VisualMember.createVisualMember(t, resources, null);
	            v.add(m);
        	}
    	}

    	addAll(-1, v);
    	
    	if (cancellable != null && cancellable.isCancelled()) {
    		throw new UserCancelledException();
    	}
	        
        for (int i=0; i<getChildCount(); i++) {
        	if (getChildAt(i) instanceof VisualNetcastEpisode) {
        		VisualNetcastEpisode m = (VisualNetcastEpisode)getChildAt(i);
        	}
        }
        
	    updateChildrenBounds();
	}

	
    /**
     * Copies member data through assignMember, then restacks the children. A non-channel
     * VisualMember throws IllegalArgumentException only after its data has been copied.
     */
    public void assign(Object obj) {
		assignMember((VisualMember)obj, true);
		
		if (obj instanceof VisualNetcastChannel) {
			VisualNetcastChannel t = (VisualNetcastChannel)obj;
			updateChildrenBounds();
		} else {
			throw new IllegalArgumentException("Was expecting a VisualNetcast, instead received a " + obj.getClass().getName());
		}
	}
	
		
	/**
	 * getUntransformedBounds
	 *
	 * @return Rectangle2D
	 */
	public Rectangle2D getUntransformedBounds() {
		// The bounds may be stored as any Shape. A non-rectangle is replaced by its bounding
		// rectangle, so later calls find a Rectangle2D. A clone is returned so callers can change
		// it without altering the stored bounds.
		Shape s = (Shape)getValue(BOUNDS_KEY);
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setValue(BOUNDS_KEY, s);
		}
		Rectangle2D r = (Rectangle2D)s;
		return (Rectangle2D)r.clone();
	}
	
	
	/**
	 * getUntransformedOutline
	 *
	 * @param includeStroke boolean
	 * @return Shape
	 */
	public Shape getUntransformedOutline(boolean includeStroke) {
	    // includeStroke is ignored; the outline is simply the bounds rectangle.
	    return getBounds();
	}

		
	/**
	 * getUntransformedOutline
	 *
	 * @param includeStroke boolean
	 * @param dest GeneralPath
	 * @return GeneralPath
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		// A new path keeps GeneralPath's default winding rule, while a reused path is emptied and
		// set to even-odd.
		if (dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();		
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		
		Shape s = (Shape)getValue(BOUNDS_KEY);
		dest.append(s, true);
		
		return dest;
 	}

	
	/**
	 * Places each child at the channel's x, measured at the channel width, with 4 of padding above
	 * and below. Example: channel y=10, episodes of height 20 and 30: the first lands at 14, then
	 * y becomes 38, and the second lands at 42. Every child is cast to VisualNetcastEpisode.
	 */
	protected void updateChildrenBounds() {
        Rectangle2D r = getBounds();
        float w = (float)r.getWidth();
        float y = (float)r.getY();
            	
		for (int i=0; i<getChildCount(); i++) {
            y += PREFERRED_PADDING;
        	VisualNetcastEpisode e = ((VisualNetcastEpisode)getChildAt(i));
    		e.setTextBox(null);
        	Rectangle2D r2 = e.getBounds(false, w);
        	// Only x and y are replaced; the measured width and height are kept.
        	r2.setFrame(r.getX(), y, r2.getWidth(), r2.getHeight());
			e.setBounds(r2);
			y += PREFERRED_PADDING;
			y += (float)r2.getHeight();
		}
	}


	/**
	 * paintMember
	 *
	 * @param frame float
	 * @param g Graphics2D
	 */
	public void paintMember(float frame, Graphics2D g) {
		Rectangle2D bounds = getBounds();
		// When the fill is active it reaches 2 pixels past each edge. Example: bounds
		// (10,20,100,50) fill the rectangle (8,18,104,54).
		if (isBackgroundFillActive()) {
			Paint fill = getBackgroundFill();
			if (fill != null) {
				g.setPaint(fill);
				g.fillRect((int)bounds.getX()-2, (int)bounds.getY()-2, (int)bounds.getWidth()+4, (int)bounds.getHeight()+4);
			}
		}
		
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1.0f));
		
		double x = bounds.getX();
		double y = bounds.getY();
		
		for (int i=0; i<getChildCount(); i++) {
        	if (getChildAt(i) instanceof VisualNetcastEpisode) {
            	VisualNetcastEpisode m = (VisualNetcastEpisode)getChildAt(i);
            	Rectangle2D b = m.getBounds();
            	
            	// The selection outline is drawn only when the Graphics carries the
            	// include-controls hint, so renders without that hint show no outline.
            	boolean paintingControls = (
            					g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).
            								equals(
            					VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE));
        	    
            	
        		if (m.isSelected() && paintingControls) {
        			// A translucent blue 3-pixel outline is drawn before the episode, so the
        			// episode paints over its inner half.
        			g.setColor(new Color(0, 0, 255, 100));
        			g.setStroke(new BasicStroke(3.0f));
        			g.draw(b);
        		}
        		
        		m.paintMember(g);
        		
        		// separator line between episodes
        		if (i != 0) {
        			g.setColor(Color.black);
        			g.setStroke(new BasicStroke(1.0f));
        			g.drawLine((int)bounds.getX() + 2, (int)y, (int)bounds.getMaxX() - 2, (int)y);
        		}

            	// Advances by the episode height plus both paddings, matching the spacing of
            	// updateChildrenBounds.
            	y += b.getHeight() + PREFERRED_PADDING*2d;
        	}
		}
	}

	
	public Rectangle2D getEpisodeBounds() {
		return (Rectangle2D)PREFERRED_EPISODE_SIZE.clone();
	}
	
	
	/**
	 * Returns the first selected child in child order, or null. Every child is cast to
	 * VisualNetcastEpisode.
	 */
	public VisualNetcastEpisode getSelectedEpisode() {
		for (int i=0; i<getChildCount(); i++) {
			VisualNetcastEpisode episode = (VisualNetcastEpisode)getChildAt(i);
			if (episode.isSelected()) {
				return episode;
			}
		}
		return null;
	}
	
	
	public void insert(DocumentNode node, int position) {
		// Non-episodes are rejected before super.insert, so a rejected node never joins the tree.
		if (!(node instanceof VisualNetcastEpisode)) {
			throw new IllegalArgumentException("Childrend nodes must be a VisualNetcastEpisode: " + node.getClass());
		}
		
		super.insert(node, position);
		
		if (node instanceof VisualNetcastEpisode) {
			VisualNetcastEpisode e = (VisualNetcastEpisode)node;
			e.setBounds(e.getBounds(false, getWidth()));			
		}
		
		// Re-measures every episode at the channel width and sets the channel height to the sum of
		// (height + 8). Example: episodes of 20 and 30 give 66. Only sizes change here; y
		// positions are left for updateChildrenBounds.
		double prefHeight = 0;
		double prefWidth = getWidth();

        for (int i=0; i<getChildCount(); i++) {
        	if (getChildAt(i) instanceof VisualNetcastEpisode) {
            	VisualNetcastEpisode e = (VisualNetcastEpisode)getChildAt(i);
            	e.setBounds(e.getBounds(false, prefWidth));
            	prefHeight += e.getHeight() + 2*PREFERRED_PADDING;
        	}
        }

        // With no episode children the sum stays 0 and the bounds are left unchanged.
        if (prefHeight > 0) {
            Rectangle2D b = getBounds();
            b.setRect(b.getX(), b.getY(), b.getWidth(), prefHeight);
            setBounds(b);
		}
	}

	
	/**
     * paintMemberChildren
     *
     * @param frame float
     * @param g Graphics
     * @param previewMode boolean
     */
    protected void paintMemberChildren(float frame, Graphics g, boolean previewMode) {
	}    


    /**
     * Shifts x and y by dx and dy and keeps the size. It goes through setUntransformedBounds, so a
     * locked member does not move.
     */
    public void translateMember(double dx, double dy) {
        Rectangle2D bounds = getUntransformedBounds();
        bounds.setFrame(
            bounds.getX()+dx,
            bounds.getY()+dy,
            bounds.getWidth(),
            bounds.getHeight()
        );
        setUntransformedBounds(bounds);
    }

    
    /**
	 * setUntransformedBounds
	 *
	 * @param newBounds Rectangle2D
	 */
	public void setUntransformedBounds(Rectangle2D newBounds) {
		// A locked member ignores bounds changes.
		if (isLocked()) return;

		setValue(BOUNDS_KEY, newBounds);
	}
	

	
	public DocumentNode cloneNode() {
        return new VisualNetcastChannel(this);
    }

	
	/**
	 * Element type name this member is written under in XML.
	 */
	public String getXMLObjectType() {
		return "netcast_channel";
	}
	

	public String getNetcastLink() {
		// Each metadata getter returns null until its value is set; only getPubDate fills in a
		// default.
		return (String)getValue(VisualNetcast.LINK);
	}
	public void setNetcastLink(String s) {
		setValue(VisualNetcast.LINK, s);
	}


	public String getDescription() {
		return (String)getValue(VisualNetcast.DESCRIPTION);
	}
	public void setDescription(String s) {
		setValue(VisualNetcast.DESCRIPTION, s);
	}
	
	
	public String getCopyright() {
		return (String)getValue(VisualNetcast.COPYRIGHT);
	}
	public void setCopyright(String s) {
		setValue(VisualNetcast.COPYRIGHT, s);
	}
	
	
	public String getPubDate() {
		// An unset date is filled with RFCDateFormat.formatDate(null) and stored, so later calls
		// return the same string.
		if (getValue(VisualNetcast.PUBDATE) == null) {
			setPubDate(RFCDateFormat.formatDate(null));
		}
		return (String)getValue(VisualNetcast.PUBDATE);
	}
	public void setPubDate(String s) {
		setValue(VisualNetcast.PUBDATE, s);
	}
	
	
	public String getEmail() {
		return (String)getValue(VisualNetcast.EMAIL);
	}
	public void setEmail(String s) {
		setValue(VisualNetcast.EMAIL, s);
	}
	
	
	public String getAuthor() {
		return (String)getValue(VisualNetcast.AUTHOR);
	}
	public void setAuthor(String s) {
		setValue(VisualNetcast.AUTHOR, s);
	}
	
	
	/**
	 * Loads the image into the field first; with no image, no property is written. Otherwise the
	 * image is registered under a unique name derived from "netcastimage.png", and a resource
	 * property holding that name is written before the inherited output.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
	    String resourceName = null;
	    netcastImage = getNetcastImage();
	    if (netcastImage != null) {
			resourceName = rm.addUniqueResource("netcastimage.png", new EncodedResourceWriter() {
	    		public boolean isCachingActive() { return true; }
	    		public String getName() { return VisualNetcastChannel.this.getName(); }
	            // Encodes the image as PNG when the resource manager asks for it. If isCached()
	            // was true beforehand, cache() is called again after the image is fetched.
	            public void encodeResource(OutputStream out) throws IOException {
	                boolean wasCached = isCached();
	            	BufferedImage bi = getNetcastImage();
	            	ImageUtilities.writePNG(bi, out);
	            	if (wasCached) {
	            	    cache();
	            	}
	            }
	            public boolean isComparable() { return true; }
			});

	        writer.writeStartElement("property");
            writer.writeAttribute("key", VisualNetcast.IMAGE);
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(resourceName);
            writer.writeEndElement();
	    }

        super.outputXML(writer, rm);
	}

	
	/**
	 * Same image handling as the stream form, but it prints key and resource lines at the given
	 * offset.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
	    String resourceName = null;
	    netcastImage = getNetcastImage();
	    if (netcastImage != null) {
			resourceName = rm.addUniqueResource("netcastimage.png", new EncodedResourceWriter() {
	    		public boolean isCachingActive() { return true; }
	    		public String getName() { return VisualNetcastChannel.this.getName(); }
	            public void encodeResource(OutputStream out) throws IOException {
	                boolean wasCached = isCached();
	            	BufferedImage bi = getNetcastImage();
	            	ImageUtilities.writePNG(bi, out);
	            	if (wasCached) {
	            	    cache();
	            	}
	            }
	            public boolean isComparable() { return true; }
			});
			out.println(offset + "<key>" + VisualNetcast.IMAGE + "</key>" + "\n" +
						offset + "<resource>" +	resourceName + "</resource>");
	    }

	    super.outputXML(out, offset, rm);
	}

	
	/**
	 * Not serialized; after a load it is rebuilt from the cache file or the image key on the first
	 * getNetcastImage call.
	 */
	transient BufferedImage netcastImage;
	/**
	 * Tries the cached file first. Otherwise it reads the IMAGE value as a path String, URL or
	 * File and stores a cache of the result as a transient value. Any exception is printed, and
	 * the method returns whatever the field holds.
	 */
	public BufferedImage getNetcastImage() {
		if (netcastImage == null) {
			try {
				if (getValue(VisualNetcast.IMAGE + ".cache") != null) {
					netcastImage = MiscAWT.uncache(
				        netcastImage, 
				        (File)getValue(VisualNetcast.IMAGE + ".cache"),
				        null
			        );				
				} else
				if (getValue(VisualNetcast.IMAGE) != null) {
					Object obj = getValue(VisualNetcast.IMAGE);
					if (obj instanceof String) {
						netcastImage = ImageUtilities.createBufferedImage(new File((String)obj));
					} else
					if (obj instanceof URL) {
						netcastImage = ImageUtilities.createBufferedImage((URL)obj);
					} else 
					if (obj instanceof File) {
						netcastImage = ImageUtilities.createBufferedImage((File)obj);
					}
					setTransientValue(VisualNetcast.IMAGE + ".cache", MiscAWT.cache(-1L, netcastImage));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return netcastImage;
	}


	public void setNetcastImage(BufferedImage image) {
		// An image wider or taller than 300 is scaled through createScaledImage with 300 by 300
		// limits before caching.
		if (image.getWidth() > 300 || image.getHeight() > 300) {
			image = ImageUtilities.createScaledImage(image, 300, 300, true, false);
		}
		
		try {
			setTransientValue(VisualNetcast.IMAGE + ".cache", MiscAWT.cache(-1L, image));
			netcastImage = image;
			// The source key is cleared so getNetcastImage keeps the new image instead of
			// reloading the old source. If caching throws, the field and the key stay as they
			// were.
			setValue(VisualNetcast.IMAGE, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Serialization goes through the base class data methods; the transient image and font
		// start null after reading.
		super.writeObjectData(out);    
	}


	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);    
	}
	
	
	/**
	 * The channel takes the viewport's x, y and width. Its height becomes the sum of (episode
	 * height + 8) at that width, and then the children are restacked. With no episodes, the bounds
	 * are left unchanged.
	 */
	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
		double x = viewportBounds.getX();
		double y = viewportBounds.getY();
		double width = viewportBounds.getWidth();
        double prefHeight = viewportBounds.getHeight();
		prefHeight = 0;

		for (int i=0; i<getChildCount(); i++) {
        	if (getChildAt(i) instanceof VisualNetcastEpisode) {
            	VisualNetcastEpisode e = (VisualNetcastEpisode)getChildAt(i);
            	e.setBounds(e.getBounds(false, width));
            	prefHeight += e.getHeight() + 2*PREFERRED_PADDING;
        	}
        }

        if (prefHeight > 0) {
            Rectangle2D b = getBounds();
            b.setRect(x, y, width, prefHeight);
            setBounds(b);
		}

	    updateChildrenBounds();
	}

	
    public Paint getFill() {
        return (Paint)getValue(FILL_KEY);
    }

	
    public void setFill(Paint paint) {
	    if (isLocked()) return;
	    
	    setValue(FILL_KEY, paint);    
	}
    

    transient private Font cacheFont;
    /**
     * Family defaults to Arial and size to 14. The cached Font is reused while both match;
     * otherwise a plain 14-point font is built and derived to the requested size.
     */
    public Font getFont() {
        String f = (String)getValue(FONT_FAMILY_KEY);
        if (f == null) {
            f = "Arial";
        }
        float size = getFontSize();
        if (cacheFont != null &&
            cacheFont.getFamily().equals(f) &&
            cacheFont.getSize2D() == size) {
            
            return cacheFont;
        }
        Font font = new Font(f, Font.PLAIN, 14);
        cacheFont = font.deriveFont(size);
        return cacheFont;
    }
    
    
    public void setFont(Font font) {
        // Only the family is kept; the font's style and size are not stored.
        setValue(FONT_FAMILY_KEY, font.getFamily());
    }
    
    
    public void setFontName(String name) {
        setValue(FONT_FAMILY_KEY, name);
    }


    public void setFontSize(float size) {
        setValue(FONT_SIZE_KEY, new Float(size));
    }
        
	
    public float getFontSize() {
        Number f = (Number)getValue(FONT_SIZE_KEY);
        if (f == null) {
            return 14;
        }
        return f.floatValue();
    }

    
	/**
	 * Underline always reads false and the style setters store nothing, so the channel font is
	 * always plain.
	 */
	public boolean isFontUnderline() {
	    return false;
	}
	

	public void setFontBold(boolean b) {
	}
	

	public void setFontItalic(boolean b) {
	}
	
	
	public void setFontUnderline(boolean b) {
	}

	
	public void setNetcast(VisualNetcast netcast) {
		setValue("netcast", new Long(netcast.getID()));
	}


    public VisualNetcast getNetcast() {
        Object o = getValue("netcast");
        if (o instanceof Long) {
            // Resolves the stored ID in the canvas's document; this needs a canvas. Returns null
            // when no ID is stored.
            return (VisualNetcast)getCanvas().getDocument().getObjectID(((Long)o).longValue());
        }
        return null;
    }

    public Color getBackgroundFill() {
        // The first read stores white. On a locked member that store is skipped and null is
        // returned.
        if (getValue(BACKGROUND_FILL_KEY) == null) {
            setBackgroundFill(Color.white);
        }
        
        return (Color)getValue(BACKGROUND_FILL_KEY);
    }
    
    public boolean isBackgroundFillActive() {
        Boolean b = (Boolean)getValue(FILL_ACTIVE_KEY);
        if (b == null) {
            return false;
        }
        return b.booleanValue();
    }

    public void setBackgroundFill(Color paint) {
        if (isLocked()) return;
        
        setValue(BACKGROUND_FILL_KEY, paint);
    }
    
	public void setBackgroundFillActive(boolean active) {
        if (isLocked()) return;
        
        // Unchanged values are not stored again.
        if (active == isBackgroundFillActive()) return;
        
        setValue(FILL_ACTIVE_KEY, new Boolean(active));
	}

	
	public void setPublishType(String value) {
		if (isLocked()) return;
		
		// Compares against the effective value, defaults included, so setting the computed default
		// while unset stores nothing and the value keeps being computed.
		if (getPublishType().equals(value)) return;
		
        setValue(PUBLISH_TYPE_KEY, value);
	}
	
	
	public String getPublishType() {
	    String value = (String)getValue(PUBLISH_TYPE_KEY);
	    if (value == null) {
	        // Defaults to K12_SHARE only when the link is empty and K12Share is enabled, otherwise
	        // WEB. The default is recomputed on every call and never stored.
	        value = (StringUtils.isEmpty(getNetcastLink()) && K12Share.isEnabled()) ? K12_SHARE : WEB;
	    }

	    return value;
	}
}
