/*
 * Wraps an SWF file as a visual member. setSourceFile parses the movie with the Flagstone library,
 * builds a still preview image and default bounds, and stores the file under "src_file". Members
 * are created from a file, from a copy, or from saved XML whose "file" key names an entry in the
 * supplied resources table. On save, the file is registered with the ResourceManager, and its
 * resource name is held in "file" only while the superclass writes. An HTML template turns the
 * same file into a local playback page.
 */
package com.t4l.visual;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineBinaryData;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSPlaceObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSShowFrame;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swf.SWFRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualSWFMember extends VisualWebBrowserMember
{
	/**
	 * Used while parsing movies; it prints each throwable through ErrorManager and returns true
	 * for every one.
	 */
	static ErrorHandler parsingHandler = new ErrorHandler()
	{
		public boolean handleThrowable(Object source, Throwable t)
		{
			ErrorManager.println(t);
			return true;
		}
	};
	
	
	public VisualSWFMember(VisualSWFMember other)
	{
		assign(other);
	}
	
	public VisualSWFMember(File swf)
	{
		setSourceFile(swf);
	}
	
	public File getSourceFile()
	{
		return (File) getValue("src_file");
	}
	
	/**
	 * The file is stored before parsing, so "src_file" keeps it even when parsing fails. Returns
	 * true on success; if anything is thrown while parsing or building the preview, it prints the
	 * stack trace and returns false.
	 */
	protected boolean setSourceFile(File file)
	{
		setValue("src_file", file);
		
		try
		{
			FSMovie movie = new FSMovie(file.getAbsolutePath(), parsingHandler);
			
			FSBounds bounds = movie.getFrameSize();
			float width = bounds.getWidth();
			float height = bounds.getHeight();
			
			// Frame size is given in twips, twenty per pixel, so an 8000 by 6000 twip frame
			// becomes 400 by 300 pixels.
			width /= 20;
			height /= 20;
			
			Vector displayList = getDisplayList(movie);
			
			int w = (int) (width + 0.5f);
			int h = (int) (height + 0.5f);
			
			AffineTransform transform = new AffineTransform();
			// A movie under 100 pixels in either direction is previewed at twenty times size. For
			// example, a 40 by 300 pixel movie gets an 800 by 6000 image and a matching scale
			// transform for rendering.
			if(w < 100 || h < 100)
			{
				w *= 20;
				h *= 20;
				
				transform = new AffineTransform(20, 0, 0, 20, 0, 0);
			}
			
			
			BufferedImage preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			
			// 87 is the DefineBinaryData tag type
			ArrayList blobs = movie.getObjectsOfType(87);
			
			// With exactly two binary data tags, the second is decoded as a PNG and replaces the
			// blank image, so no rendering happens.
			if(blobs.size() == 2)
			{
				FSDefineBinaryData previewBlob = (FSDefineBinaryData) blobs.get(1);
				byte[] previewData = previewBlob.getData();
				
				preview = ImageUtilities.createBufferedImage(previewData, "png");
			}
			else
			{
				Graphics2D g = preview.createGraphics();

				g.transform(transform);

				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				SWFRenderer.render(displayList, new Dimension(w, h), g);
				
				g.dispose();
			}
			
			// Bounds come from the computed and possibly enlarged size, but only when none were
			// already loaded.
			if(getValue("bounds") == null)
				setValue("bounds", new Rectangle2D.Float(0, 0, w, h));
			
			setPreview(preview);
			
			return true;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * The "file" key read from XML holds a resource name. It is resolved through the resources
	 * table to a URL and then to a File, then cleared so only "src_file" remains. The lock state
	 * is cleared around these value changes and restored afterward. Cancellation is checked before
	 * loading and again after the file is parsed.
	 */
	public VisualSWFMember(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
	{
		if(cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		
		loadKeys(docReader, resources);
		
		boolean wasLocked = isLocked();
		setLocked(false);
		
		String resourceName = (String) getValue("file");
		setValue("file", null);
		
		File swf = MiscFile.getFile((URL) resources.get(resourceName));
		setSourceFile(swf);
		
		setLocked(wasLocked);
		
		if(cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
	}
	
	/**
	 * Same steps as the reader constructor, with keys read from an XMLTag instead.
	 */
	public VisualSWFMember(XMLTag tag, Hashtable resources, Cancellable cancellable)
	{
		if(cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		
		loadKeys(tag, resources);
		
		boolean wasLocked = isLocked();
		setLocked(false);
		
		String resourceName = (String) getValue("file");
		setValue("file", null);
		
		File swf = MiscFile.getFile((URL) resources.get(resourceName));
		setSourceFile(swf);
		
		setLocked(wasLocked);
		
		if(cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
	}
	
	public DocumentNode cloneNode(){ return new VisualSWFMember(this);	}
	
	@Override public String getXMLObjectType()
	{
		return "swf";
	}
	
	/**
	 * Appends ".swf" to the member name if it is absent and registers the file as a unique
	 * resource; the writer reads "src_file" only when the resource is actually output. "file"
	 * holds the returned resource name just while the superclass writes the XML, then it is
	 * cleared.
	 */
	public void outputXML(XMLStreamWriter writer, final ResourceManager rm) throws XMLStreamException 
	{
		String name = getName();
		
		if(!name.toLowerCase().endsWith(".swf"))
			name += ".swf";
		
		String resourceName = rm.addUniqueResource(name, new ResourceWriter()
		{
			@Override public boolean isComparable(){ return true; }
			
			@Override public void outputResource(OutputStream out) throws IOException 
			{
				File swfFile = (File) getValue("src_file");
				MiscIO.writeFileToOutputStream(swfFile, out);
			}
		});

		setValue("file", resourceName, true);

		super.outputXML(writer, rm);

		setValue("file", null, true);


	}
	
	/**
	 * Same register, set, write and clear sequence as the XMLStreamWriter version, for PrintStream
	 * output.
	 */
	public void outputXML(PrintStream out, String offset, final ResourceManager rm)
	{
		String name = getName();
		
		if(!name.toLowerCase().endsWith(".swf"))
			name += ".swf";
		
		String resourceName = rm.addUniqueResource(name, new ResourceWriter()
		{
			@Override public boolean isComparable(){ return true; }
			
			@Override public void outputResource(OutputStream out) throws IOException 
			{
				File swfFile = (File) getValue("src_file");
				MiscIO.writeFileToOutputStream(swfFile, out);
			}
		});

		setValue("file", resourceName, true);

		super.outputXML(out, offset, rm);

		setValue("file", null, true);
	}
	
	protected String getFlashPreviewHTML(boolean isLooping) throws Exception
    {    	
		File file = (File)this.getValue("src_file");

    	StringBuffer template = MiscIO.readFile(VisualSWFMember.class.getResource("resources/LocalSWFPlayer.html"));
    		
    	String html = template.toString();
    	// quoteReplacement stops characters such as $ or a backslash in the file URL from being
    	// read as group references by replaceAll.
    	html=html.replaceAll("\\{MOVIE\\}", Matcher.quoteReplacement(file.toURI().toURL().toString()));
    	// The loop placeholder becomes the literal text true or false.
    	html=html.replaceAll("\\{LOOP\\}", Boolean.toString(isLooping));
    	
    	return html;
    }

	public String getSWFURL()
	{
		throw new IllegalArgumentException("Cannot call getSWFURL on VisualSWFMember");
	}
	
	/**
	 * Returns the movie's tags up to and including one chosen ShowFrame, for SWFRenderer to draw
	 * as the preview.
	 */
	private Vector getDisplayList(FSMovie movie)
	{
		// The target starts at frame 1, and reaching the target before any PlaceObject tag pushes
		// it forward by five. For example, if the first placement follows frame 3, frame 1 is
		// passed over, the target becomes 6, and the list ends at the sixth ShowFrame. If no
		// target is reached after a placement, every tag is kept.
		int frameToShow = 1;
		ArrayList list = movie.getObjects();
		int frameToShowIndex = list.size() - 1;
		
		boolean placedObject = false;
		int frameCounter = 0;
		
		for(int i=0; i < list.size(); i++)
		{
			Object obj = list.get(i);
			
			if(obj instanceof FSShowFrame)
			{
				frameCounter++;
				
				if(frameCounter == frameToShow)
				{
					if(placedObject)
					{
						frameToShowIndex = i;
						break;
					}
					else
					{
						frameToShow += 5;
					}
				}
			}
			
			if(obj instanceof FSPlaceObject || obj instanceof FSPlaceObject2)
				placedObject = true;
		}
		
		Vector displayList = new Vector();
		
		displayList.addAll(list.subList(0, frameToShowIndex + 1));
		
		return displayList;
	}

	public String generateObjectEmbed(String width, String height,
			boolean allowFullscreen)
	{
		throw new RuntimeException("Unimplemented function");
	}
}
