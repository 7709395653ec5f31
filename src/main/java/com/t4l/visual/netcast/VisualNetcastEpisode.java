/*
 * Represents one netcast episode as a drawable member. Its properties (file, size, MIME type,
 * name, description, dates) live in the keyed value store inherited from VisualMember. An episode
 * is built from a local file, from a copy, or from saved XML, and is drawn as a styled text box
 * showing its name and description in its channel's font, size and fill. Setters that change drawn
 * text raise a dirty flag, which deserialization also sets; paintMember then calls setTextBox,
 * which rebuilds the text and resizes the bounds to fit. Writing XML can embed the file as a
 * resource, clearing file values around the superclass write and then restoring the file.
 */
package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.Hyperlink;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public
class VisualNetcastEpisode extends VisualMember implements Serializable {
	public
	static final long serialVersionUID = -2913267541060785775L;
	
	/**
	 * Keys for setValue/getValue: FILE_SIZE holds the byte length as a decimal string, and
	 * FILE_TYPE holds a MIME string or "unknown".
	 */
	public final static String BOUNDS_KEY = "bounds";
	public final static String FILE_KEY = "file";
	public final static String FILE_SIZE = "file.size";
	public final static String FILE_TYPE = "file.type";
	public final static String ORIGINAL_FILE_NAME = "original.file.name";

	/**
	 * These three are transient and rebuilt lazily after deserialization; dirty starts true so the
	 * first setTextBox fills in the text.
	 */
	transient StyledTextBox textBox;
	transient boolean dirty = true;
	transient FontRenderContext frc;
	
	/**
	 * Left inset between the member bounds and the text; both getTextBounds and getBounds(boolean,
	 * double) subtract it from the width.
	 */
	private double padding_left = 8.0;
	
	/**
	 * Built lazily because the field is transient; it uses an identity transform with both
	 * antialiasing and fractional metrics on.
	 */
	private FontRenderContext getFRC() {
		if (this.frc == null) {
			this.frc = new FontRenderContext(new AffineTransform(), true, true);
		}
		
		return this.frc;
	}
	
	public StyledTextBox getTextBox() {
		if (this.textBox == null) this.textBox = getDefaultTextBox();
		
		return this.textBox;
	}
	
	private static StyledTextBox getDefaultTextBox() {
		StyledTextBox textBox = new StyledTextBox();
		textBox.setAttributes(0, 0, (Paint)null,
							  Color.BLACK, "Arial", 14f, Boolean.FALSE,
							  Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
							  Boolean.FALSE, Boolean.FALSE, null, null, null);

		textBox.setVerticalAlignment(0.0f);
		textBox.setHorizontalAlignment(0.0f);
		
		return textBox;
	}

	/**
	 * assign(null) copies nothing and only makes sure a default text box exists.
	 */
	public VisualNetcastEpisode() {
		super();
		this.assign(null);
	}
	
	/**
	 * Name, original name and description all start as the file name. For "show.mp3" of 1024
	 * bytes, FILE_SIZE becomes "1024" and FILE_TYPE "audio/mpeg". The file must not be null.
	 */
	public VisualNetcastEpisode(File file) {
		super();
		this.setValue(FILE_KEY, file);
		this.setValue(FILE_SIZE, file.length() + "");
		this.setName(file.getName());
		this.setOriginalFileName(file.getName());
		this.setDescription(file.getName());
		this.setType(file);
		this.assign(null);
	}
	
	public VisualNetcastEpisode(VisualNetcastEpisode episode) {
		super();
		this.assign(episode);
	}
	
	/**
	 * Cancellation is checked before and after loading. If no file value was loaded, a "file:" URL
	 * under "episode" is turned back into a File, so an episode saved as a link to a local file
	 * regains its FILE_KEY.
	 */
	public VisualNetcastEpisode(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		super();
		if(cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		this.assign(null);
		this.loadKeys(docReader, resources);
		if(this.getValue(FILE_KEY) == null) {
			URL url = (URL)this.getValue("episode");
			if((url != null) && url.toString().startsWith("file:")) this.setValue(FILE_KEY, MiscFile.getFile(url));
		}
		if(cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
	}

	/**
	 * Same steps as the StAX constructor, reading keys from an already parsed tag.
	 */
	public VisualNetcastEpisode(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		super();
		if(cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		this.assign(null);
		this.loadKeys(tag, resources);
		if(this.getValue(FILE_KEY) == null) {
			URL url = (URL)this.getValue("episode");
			if((url != null) && url.toString().startsWith("file:")) this.setValue(FILE_KEY, MiscFile.getFile(url));
		}
		if(cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
	}
	
	/**
	 * When no original name is stored, a file must be set, because its name is used instead.
	 */
	public String getOriginalFileName() {
		String name = (String)this.getValue(ORIGINAL_FILE_NAME);
		if(name == null) name = this.getFile().getName();
		return name;
	}
	
	public void setOriginalFileName(String name) {
		this.setValue(ORIGINAL_FILE_NAME, name);
	}
	
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		boolean embed = PreferenceManager.roaming.getBoolean("embed.media", true);
		File f = this.getFile();
		// Embeds a local file when the preference is on, or when this episode was embedded before. The flag set
		// below keeps it embedded in later saves even if the preference is turned off.
		if (f != null && (embed || (this.getValue("episode_embedded") != null))) {
			// The resource name comes from the manager and may differ from the file name if that
			// name is already taken.
			String resourceName = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			writer.writeStartElement("property");
			writer.writeAttribute("key", "episode");
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(resourceName);
			writer.writeEndElement();
			// File and episode values are cleared so the superclass write does not emit them
			// again. Only the file is put back after super.outputXML; the episode value stays
			// cleared and the embedded flag stays set.
			this.setValue("file", null);
			this.setValue("episode", null);
			this.setValue("episode_embedded", Boolean.TRUE);
		}
		super.outputXML(writer, rm);
		this.setValue("file", f);
	}

	/**
	 * Same embedding steps as the StAX writer, printing key and resource lines at the given indent
	 * instead.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		boolean embed = PreferenceManager.roaming.getBoolean("embed.media", true);
		File f = this.getFile();
		if(f != null && (embed || (this.getValue("episode_embedded") != null))) {
			String resourceName = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			out.println(offset + "<key>episode</key>\n" + offset + "<resource type=\"url\">" + resourceName + "</resource>");
			this.setValue("file", null);
			this.setValue("episode", null);
			this.setValue("episode_embedded", Boolean.TRUE);
		}
		super.outputXML(out, offset, rm);
		this.setValue("file", f);
	}
	
	/**
	 * Returns null when the value is absent or holds a non-File, such as a URL left from loading.
	 */
	public File getFile() {
		Object f = this.getValue(FILE_KEY);
		if(f instanceof File) return (File)f;
		return null;
	}
	
	public String getFileSize() {
		return (String)this.getValue(FILE_SIZE);
	}
	
	public String getFileType() {
		return (String)this.getValue(FILE_TYPE);
	}
	
	public VisualNetcastChannel getChannel() {return (VisualNetcastChannel)this.getParent();}
	public VisualNetcast getNetcast() {return ((VisualNetcastChannel)this.getParent()).getNetcast();}
	
	/**
	 * Always ensures a text box exists. A non-null argument is copied through assignMember before
	 * the episode type check, and it must be a VisualMember for the cast to succeed.
	 */
	public void assign(Object obj) {
		if (this.textBox == null) {
			this.textBox = getDefaultTextBox();
		}
		if (obj != null) {
			this.assignMember((VisualMember)obj, true);
			if (!(obj instanceof VisualNetcastEpisode)) {
				throw new IllegalArgumentException("Was expecting a VisualNetcastEpisode, instead received a " + obj.getClass().getName());
			}
			VisualNetcastEpisode t = (VisualNetcastEpisode)obj;
		}
	}

	/// Locking
	
	public boolean isLockable() {return false;}

	/**
	 * Missing bounds default to a copy of the channel's preferred episode size. A non-rectangular
	 * stored shape is replaced by its bounding rectangle and written back. A clone is returned so
	 * callers cannot alter the stored value.
	 */
	public Rectangle2D getUntransformedBounds() {
		Shape s = (Shape)this.getValue(BOUNDS_KEY);
		if(s == null) s = (Rectangle2D)VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		if(!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			this.setBounds((Rectangle2D)s);
		}
		Rectangle2D r = (Rectangle2D)s;
		return (Rectangle2D)r.clone();
	}

	/**
	 * The width argument replaces the stored width, and the height is the text height wrapped at
	 * width minus padding. For width 200, text wraps at 192. The result, transformed when asked,
	 * is stored through setBounds.
	 */
	public Rectangle2D getBounds(boolean transform, double width) {
		Shape s = (Shape)this.getValue(BOUNDS_KEY);
		if(s == null) s = (Rectangle2D)VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		if(!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			this.setBounds((Rectangle2D)s);
		}
		Rectangle2D r = (Rectangle2D)s;
		if(transform) r = this.getTransform().createTransformedShape(r).getBounds2D();
		Rectangle2D b = (Rectangle2D)r.clone();

		if (this.textBox == null) {
			this.textBox = getDefaultTextBox();
		}

		double h = this.textBox.getHeight(this.getFRC(), (float)(width - padding_left));
 		b.setRect(b.getX(), b.getY(), width, h);

  		this.setBounds(b);
		
		return b;
	}
	
	// State of being
	
	public Shape getUntransformedOutline(boolean includeStroke) {
		return this.getBounds();
	}
	
	/**
	 * The even-odd rule is set only when a path is reused; a new GeneralPath keeps its default
	 * rule. Unlike getBounds, a non-rectangular stored shape is appended as is.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) dest = new GeneralPath();
		else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		Shape s = (Shape)this.getValue(BOUNDS_KEY);
		if(s == null) s = (Rectangle2D)VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		dest.append(s, true);
		return dest;
	}
	
	// Drawing
	
	public void paintMember(float frame, Graphics2D g) {  
		// Common values
		
		VisualNetcastChannel channel = this.getChannel();
		if(channel == null) throw new IllegalArgumentException("Cannot paint an episode outside it's channel"); 
		
		// The text box is built with the channel's styles before bounds are read, since setTextBox
		// can resize them.
		if (this.textBox == null) this.setTextBox(null);
		
		Rectangle2D bounds = this.getBounds();
		Rectangle2D textBounds = this.getTextBounds(bounds);
		this.textBox.setBounds(textBounds);
		  
		// The second call rebuilds only if the channel's styles changed since the first; a null
		// link skips both link comparisons.
		this.setTextBox(null);
		try {
			this.textBox.draw(g, false, false); 
		} catch ( RuntimeException e ) {
			throw e;
		}
	}

	/**
	 * For bounds (10, 20, 200, 50), the text area is (18, 20, 192, 50).
	 */
	public Rectangle2D getTextBounds(Rectangle2D bounds) {
		Rectangle2D textBounds = new Rectangle2D.Double(bounds.getX() + padding_left, bounds.getY(),
				bounds.getWidth() - padding_left, bounds.getHeight());
		return textBounds;
	}
	
	/**
	 * Compares the attributes of the first text run with the channel's font family, size and fill.
	 * Any difference, or a dirty flag, rebuilds the text and then the member height. A missing
	 * channel throws, and the channel fill must be a Color or null; null falls back to black.
	 */
	public void setTextBox(Object link) {

		VisualNetcastChannel channel = this.getChannel();
		if (channel == null) throw new IllegalArgumentException("Cannot have an episode outside it's channel");
		String channelFont = channel.getFont().getFamily();
		Color channelFill = (Color)channel.getFill();
		if (channelFill == null) channelFill = Color.BLACK;
		float channelFontSize = channel.getFontSize();
		if (this.textBox == null) {
			this.textBox = getDefaultTextBox();
			dirty = true;
		}
		Hyperlink newLink = new Hyperlink(link);
		newLink.setColor(channelFill);
		newLink.setUnderline(false);
		
		if (!dirty) {
			String  tfont = (String)textBox.getAttributes(0).getAttribute(BasicElement.FontFamily);
			// -1 stands for a missing size, so it never equals the channel size and forces a
			// rebuild.
			float  tfontsize = -1.0f;
			if (textBox.getAttributes(0).getAttribute(BasicElement.FontSize) != null) {
				tfontsize = (Float)textBox.getAttributes(0).getAttribute(BasicElement.FontSize);
			}
			
			Color  tcolor = (Color)textBox.getAttributes(0).getAttribute(BasicElement.Foreground);
			Hyperlink tlink = (Hyperlink)textBox.getAttributes(0).getAttribute(BasicElement.Hyperlink);
			Object       tlinkcolor = BasicElement.getLinkForeground(textBox.getAttributes(0));
			
			if (!channelFont.equals(tfont)) dirty = true;
			else if (channelFontSize != tfontsize) dirty = true;
			else if (!channelFill.equals(tcolor)) dirty = true; 
			else if ((link != null) && (!link.equals(tlink))) dirty = true;
			else if ((link != null) && (!channelFill.equals(tlinkcolor))) dirty = true;			
		}
		
		 
		if (dirty) {
			String name = this.getName();
			String desc = this.getDescription();
			// The text is the name, a newline only when both exist, then the description. Name "Ep
			// 1" with description "Intro" gives "Ep 1\nIntro".
			String t = "";
			if (name != null) {
				t += name; 
				if (desc != null) t += "\n";
			}
			if (desc != null) t += desc;
			this.textBox.setText(t);
			this.textBox.setAttributes(0, t.length(), (Paint)null,
									   channelFill, channelFont, channelFontSize, Boolean.FALSE,
									   Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
									   Boolean.FALSE, Boolean.FALSE, null, newLink, null);
			
			if (name != null) {			
				// Over the name's characters only, the first boolean style flag is set to TRUE, so
				// the name is styled apart from the description.
				this.textBox.setAttributes(0, name.length(), (Paint)null,
					channelFill, channelFont, channelFontSize, Boolean.TRUE,
					Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
					Boolean.FALSE, Boolean.FALSE, null, newLink, null);
			}
			
			// The flag is cleared before getBounds so the resize runs at most once per rebuild;
			// the height fits the text at the bounds width minus padding.
			dirty = false;
			Rectangle2D b = this.getBounds();
			double w = b.getWidth();
			double h = this.textBox.getHeight(this.getFRC(), (float)this.getTextBounds(b).getWidth());
			b.setRect(b.getX(), b.getY(), w, h);
			this.setBounds(b);
		}
	}
	
	private BufferedImage getNetcastImage() {
		return null;
	}

	// Translation
	
	public void translateMember(double dx, double dy){
		// Locked members ignore moves, and setUntransformedBounds likewise ignores changes.
		if(this.isLocked()) return;
		Rectangle2D r = this.getBounds();
		r = (Rectangle2D)MiscAWT.translate(r, dx, dy);
		this.setBounds(r);
	}
	
	public void setUntransformedBounds(Rectangle2D bounds) {
		if(this.isLocked()) return;
		// Cloned so later changes to the caller's rectangle do not alter the stored bounds.
		this.setValue(BOUNDS_KEY, bounds.clone());
	}
	
	// DocumentNode interface
	
	public DocumentNode cloneNode() {
		return new VisualNetcastEpisode(this);
	}
	
	public String getXMLObjectType() {
		return "netcast_episode";
	}
	
	// Unimplemented Transformation Methods

	public void flipHorizontal(Rectangle2D r) {}
	public void flipVertical(Rectangle2D r) {}
	
	public String getNetcastLink() {return (String)this.getValue(VisualNetcast.LINK);}
	public void setNetcastLink(String s) {
		this.setValue(VisualNetcast.LINK, s);
		this.dirty = true;
	}
	
	public Hyperlink getLink(Point2D p){
		Hyperlink superLink = super.getLink(p);
		if(superLink != null) return superLink;
		// Falls back to a hyperlink built from the episode's file, which is null when no file is
		// set.
		return new Hyperlink(this.getFile()); // return this episode's file
	}
	
	public String getDescription() {return (String)this.getValue(VisualNetcast.DESCRIPTION);}
	public void setDescription(String s) {
		this.setValue(VisualNetcast.DESCRIPTION, s);
		this.dirty = true;
	}
	
	public String getCopyright() {return (String)this.getValue(VisualNetcast.COPYRIGHT);}
	public void setCopyright(String s) {
		this.setValue(VisualNetcast.COPYRIGHT, s);
		this.dirty = true;
	}
	
	public String getPubDate() {
		// On first read, a date from RFCDateFormat.formatDate(null) is stored, so later reads
		// return that same string.
		if(this.getValue(VisualNetcast.PUBDATE) == null) this.setPubDate(RFCDateFormat.formatDate(null));
		return (String)this.getValue(VisualNetcast.PUBDATE);
	}
	public void setPubDate(String s) {
		this.setValue(VisualNetcast.PUBDATE, s);
		this.dirty = true;
	}
	
	public String getEmail() {return (String)this.getValue(VisualNetcast.EMAIL);}
	public void setEmail(String s) {
		this.setValue(VisualNetcast.EMAIL, s);
	}
	
	public String getAuthor() {return (String)this.getValue(VisualNetcast.AUTHOR);}
	public void setAuthor(String s) {
		this.setValue(VisualNetcast.AUTHOR, s);
		this.dirty = true;
	}
	
	/**
	 * The name is part of the drawn text, so changing it forces a rebuild.
	 */
	public boolean setName(String s) {
		this.dirty = true;
		return super.setName(s);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);
		// The transient dirty flag reads back as false, so it is set true here to make the next
		// setTextBox rebuild the text.
		this.dirty = true;
	}
	
	/**
	 * The suffix is matched without regard to case, so "clip.M4V" gives "video/x-m4v". Any other
	 * suffix is logged to standard error and stored as "unknown".
	 */
	private void setType(File file) {
		String e = MiscIO.getSuffix(file);
		if(e.equalsIgnoreCase("mp3")) this.setValue(FILE_TYPE, "audio/mpeg");
		else if(e.equalsIgnoreCase("m4a")) this.setValue(FILE_TYPE, "audio/x-m4a");
		else if(e.equalsIgnoreCase("mp4")) this.setValue(FILE_TYPE, "video/mp4");
		else if(e.equalsIgnoreCase("m4v")) this.setValue(FILE_TYPE, "video/x-m4v");
		else if(e.equalsIgnoreCase("mov")) this.setValue(FILE_TYPE, "video/quicktime");
		else if(e.equalsIgnoreCase("pdf")) this.setValue(FILE_TYPE, "application/pdf");
		else {
			System.err.println("Unknown Netcast Episode Type: " + file.getName());
			this.setValue(FILE_TYPE, "unknown");
		}
	}
}
