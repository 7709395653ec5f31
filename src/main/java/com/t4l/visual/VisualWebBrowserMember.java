/*
 * Models a document member that plays web video through a native browser component and paints a
 * still preview image in its bounds. Geometry lives in the inherited value store under BOUNDS_KEY,
 * while the preview image, its cached copy and the browser component are transient values.
 * getHeavyweightComponent builds the browser lazily: it picks an engine per OS, writes an HTML
 * page to a temp file and wraps the browser in a HeavyweightContainer. ExternalWebContentMember
 * subclasses get the preview URL, video source, SWF URL and embed markup from an HTTP interface,
 * keyed by a type string and an ID. Loading constructors check cancellation before and after
 * reading keys, then fetch the preview.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;

import org.jdesktop.jdic.browser.BrowserEngineManager;
import org.jdesktop.jdic.browser.IBrowserEngine;
import org.jdesktop.jdic.browser.IWebBrowser;
import org.jdesktop.jdic.browser.internal.WebBrowserUtil;

/**
 * Subclasses supply the playback page, embed markup and SWF URL; this class handles bounds,
 * preview painting and the native browser's lifetime.
 */
public abstract class VisualWebBrowserMember extends HeavyweightVisualMember
	implements java.io.Serializable
{	
	/**
	 * Every geometry method reads this Shape through getBounds2D, so only its bounding rectangle
	 * matters.
	 */
	public static final String BOUNDS_KEY = "bounds";
	public static final String SOURCE_FILE_KEY = "src_file";
	public static final String OBJECT_SOURCE_KEY = "object_src";
	/**
	 * PREVIEW_KEY holds the in-memory image; PREVIEW_FILE holds whatever cache(b, PREVIEW_FILE)
	 * recorded, from which getPreview restores the image.
	 */
	public static final String PREVIEW_KEY = "preview_image";
	public static final String PREVIEW_FILE = "preview_file";
	
	/**
	 * An absent value counts as looping; see isLooping.
	 */
	public static final String LOOPING_KEY = "looping";
	
	/**
	 * Transient key for the lazily built container; clearing it is how disposeHeavyweightComponent
	 * and assign drop the component.
	 */
	private static final String HEAVYWEIGHT_COMPONENT = "HEAVYWEIGHT_COMPONENT";
	
	/**
	 * writeObject writes this first, and readObject reads a float back before the superclass data,
	 * so both sides keep the stream aligned.
	 */
	private static final float version = 1.0f;
	
	/**
	 * Loaded once for the class and drawn at the lower-right corner only when controls are
	 * painted.
	 */
	private static BufferedImage FLASH_OVERLAY = Tech4Learning.getImage("visual/resources/flash.png");
	
	/**
	 * A null image clears both keys, so getPreview has nothing to reload. A non-null image is
	 * cached only if no cache entry exists yet, so restoring from the cache in getPreview does not
	 * write the cache again.
	 */
	public void setPreview(BufferedImage b)
	{
		setTransientValue(PREVIEW_KEY, b);
		if (b != null)
		{
			if (getTransientValue(PREVIEW_FILE) == null) cache(b, PREVIEW_FILE);
		}
		else setTransientValue(PREVIEW_FILE, null);
	}
	
	/**
	 * Copies the base member state, the bounds (as a new rectangle from getBounds2D), the source
	 * file and the preview cache reference. PREVIEW_KEY is not copied, so the copy reloads its
	 * image lazily through getPreview. The cast fails with ClassCastException for any other type.
	 */
	public void assign(Object source_member)
	{
		VisualWebBrowserMember source = (VisualWebBrowserMember)source_member;
		super.assignMember(source, false);
		Rectangle2D bounds = ((Shape)source.getValue(this.BOUNDS_KEY)).getBounds2D();
		this.setValue(BOUNDS_KEY, bounds);
		setValue(SOURCE_FILE_KEY, source.getValue(SOURCE_FILE_KEY));
		setTransientValue(PREVIEW_FILE, source.getTransientValue(PREVIEW_FILE));
		// Clearing the component and the vcp_heavyweight_added flag keeps the copy from sharing
		// the source's native component.
		this.setTransientValue(HEAVYWEIGHT_COMPONENT, null);
		this.setTransientValue("vcp_heavyweight_added", null);
	}
	
	/**
	 * Yields the bounding rectangle of the stored shape.
	 */
	public Rectangle2D getBounds(boolean transform, boolean considerClipping)
	{
		Shape bounds = (Shape)getValue(BOUNDS_KEY);
		return (transform == false ? bounds.getBounds2D() : bounds.getBounds2D());
	}
	
	public Shape getUntransformedOutline(boolean includeStroke)
	{
		Shape shape = (Shape)getValue(BOUNDS_KEY);
		return shape.getBounds2D();
	}
	
	/**
	* @param create - whether or not to create the component if it doesn't exist already
	* @return The core heavyweight component. If create == false and the component has not been created yet, null is returned
	*/
	public Component getHeavyweightComponent(boolean create)
	{
		// Read first, so a component that already exists is reused on each call.
		Component c = (Component)getTransientValue(HEAVYWEIGHT_COMPONENT);
		
		if (create == true && c == null)
		{
			try
			{
				// The browser is built only off Linux and when the roaming preference
				// suppressFlashPlayback is false. Otherwise null is stored and returned, and a
				// later call with create true tries again.
				if (OSTricks.usingLinux == false && PreferenceManager.roaming.getBoolean("suppressFlashPlayback", false) == false)
				{
					c = getBrowserComponent();
				}
				else c = null;
				setTransientValue(this.HEAVYWEIGHT_COMPONENT, c, true);
			}
			catch (java.net.MalformedURLException e)
			{
				// A malformed URL is rethrown unchecked with the original as its cause, so callers
				// need no throws clause.
				RuntimeException wrapper = new RuntimeException();
				wrapper.initCause(e);
				throw wrapper;
			}
		}
		return c;
	}
	
	public void disposeHeavyweightComponent()
	{
		setTransientValue(HEAVYWEIGHT_COMPONENT, null);
	}
	
	/**
	 * Picks the engine for the OS, gets a browser from it, loads content through setBrowserContent
	 * (which subclasses may override), and returns the browser's AWT component wrapped so that it
	 * fills its container.
	 */
	private Component getBrowserComponent() throws java.net.MalformedURLException
	{
		// Library debug output follows the application's debugging flag.
		if (Debugger.isDebugging()) WebBrowserUtil.enableDebugMessages(true);
		
		BrowserEngineManager bem = BrowserEngineManager.instance();
		if (OSTricks.usingWindows)
		{
			bem.setActiveEngine(BrowserEngineManager.IE);
		}
		else if (OSTricks.usingLinux)
		{
			bem.setActiveEngine(BrowserEngineManager.MOZILLA);
		}
		else if (OSTricks.usingMac)
		{
			bem.setActiveEngine(BrowserEngineManager.WEBKIT);
		}
		else throw new RuntimeException("Unknown OS");
		IBrowserEngine engine = bem.getActiveEngine();
		
		IWebBrowser webBrowser = engine.getWebBrowser();
		// On Mac the thread pauses 200 ms before content is set; an interruption during the pause
		// is only logged.
		if (OSTricks.usingMac)
		{
			try { Thread.sleep(200); }
			catch (Exception e) { ErrorManager.println(e); }
		}
		setBrowserContent(webBrowser);
		
		Component browser = webBrowser.asComponent();
		return new HeavyweightContainer(browser);
	}
	
	/**
	 * Must return a full HTML page; setBrowserContent passes isLooping() as loop.
	 */
	protected abstract String getFlashPreviewHTML(boolean loop) throws Exception;
	
	/**
	 * Writes the page to a new temp .html file and points the browser at the file's URL. Any
	 * failure, including one from the page builder, is printed, and the browser is left without
	 * content.
	 */
	protected void setBrowserContent(IWebBrowser webBrowser)
	{
		try {	
			String html = getFlashPreviewHTML(isLooping());
			File htmlFile = FileManager.createTempFile(-1, null, "tmp", "html", true);
			BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile));
			bw.write(html);
			bw.close();
			webBrowser.setURL(htmlFile.toURI().toURL());
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Traces the bounding box top-left, top-right, bottom-right, bottom-left and back, then closes
	 * the path. A supplied path is reset and reused. For example, bounds (10,20,100,50) give
	 * corners (10,20), (110,20), (110,70) and (10,70).
	 */
	public GeneralPath getUntransformedOutline(
		boolean includeStroke, GeneralPath dest)
	{	
		if (dest == null) dest = new GeneralPath();
		dest.reset();
		Rectangle2D bounds = ((Shape)getValue(this.BOUNDS_KEY)).getBounds2D();
		dest.moveTo((float)bounds.getX(), (float)bounds.getY());
		dest.lineTo((float)(bounds.getX() + bounds.getWidth()), (float)bounds.getY());
		dest.lineTo((float)(bounds.getX() + bounds.getWidth()), (float)(bounds.getY() + bounds.getHeight()));
		dest.lineTo((float)bounds.getX(), (float)(bounds.getY() + bounds.getHeight()));
		dest.lineTo((float)bounds.getX(), (float)bounds.getY());
		dest.closePath();
		return dest;
	}
	
	public void paintMember(float progress, Graphics2D g)
	{
		// The preview is painted first so that the overlay lands on top of it.
		paintSWFPreview(g);
		// the overlay is only drawn when controls are being painted
		if (VisualMember.VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS)))
		{
			paintSWFOverlay(g);
		}
	}
	
	/**
	 * The badge is drawn only when both sides exceed 100; the 2 px black frame, inset by 2, is
	 * drawn when both exceed 10. For bounds (0,0,320,240) the badge fills (270,190)-(320,240) and
	 * the frame is drawRect(2,2,316,236).
	 */
	private void paintSWFOverlay(Graphics2D g)
	{
		Rectangle2D bounds = getBounds();
		// The whole badge image is scaled into the 50x50 square ending at the maximum corner.
		if (bounds.getWidth() > 100 && bounds.getHeight() > 100)
			g.drawImage(this.FLASH_OVERLAY, (int)bounds.getMaxX() - 50, (int)bounds.getMaxY() - 50, 
				(int)bounds.getMaxX(), (int)bounds.getMaxY(), 0, 0, FLASH_OVERLAY.getWidth(), FLASH_OVERLAY.getHeight(), null);
			
		if (bounds.getWidth() > 10 && bounds.getHeight() > 10)
		{
			g.setStroke(new BasicStroke(2.0f));
			g.setColor(Color.black);
			g.drawRect((int)bounds.getMinX() + 2, (int)bounds.getMinY() + 2, (int)bounds.getWidth() - 4, (int)bounds.getHeight() - 4);
		}
	}
	
	/**
	 * With no preview, the bounds are filled dark gray; otherwise the whole image is scaled into
	 * the bounds, with dark gray behind any transparent pixels.
	 */
	private void paintSWFPreview(Graphics2D g)
	{
		Rectangle2D bounds = getBounds();
		BufferedImage img = getPreview();
		if (img == null) { g.setColor(Color.darkGray); g.fill(bounds); }
		else g.drawImage(img, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getMaxX(), (int)bounds.getMaxY(),
						0, 0, img.getWidth(), img.getHeight(), Color.darkGray, null);
	}
	
	/**
	 * When the in-memory image is gone but a cache entry exists, the image is restored from the
	 * cache and stored again. A read failure is printed and null is returned, so painting falls
	 * back to the gray fill.
	 */
	public BufferedImage getPreview()
	{
		BufferedImage preview = (BufferedImage)this.getTransientValue(PREVIEW_KEY);
		if (preview == null && this.getTransientValue(PREVIEW_FILE) != null)
		{
			try {
				preview = uncache(null, PREVIEW_FILE);
				setPreview(preview);
			} catch (IOException e) { e.printStackTrace(); }
		}
		return preview;
	}
	
	/**
	 * The rectangle from getBounds2D is shifted and stored back through setValue. For example,
	 * (0,0,320,240) moved by dx=5, dy=-3 becomes (5,-3,320,240).
	 */
	public void translateMember(double dx, double dy)
	{
		Rectangle2D bounds = ((Shape)getValue(this.BOUNDS_KEY)).getBounds2D();
		bounds.setFrame(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
		setValue(BOUNDS_KEY, bounds);
	}
	
	// Serialization
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeFloat(version);
		super.writeObjectData(out);
	}
	
	/**
	 * Reads the version float first to mirror writeObject, then the superclass data.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		float version = in.readFloat();
		super.readObjectData(in);
	}
	
	public void cache()
	{
		super.cache();
	}
	
	/**
	 * These members are leaves in the document tree.
	 */
	public boolean getAllowsChildren() { return false; }
	
	public abstract String getXMLObjectType();
	
	public abstract DocumentNode cloneNode();
	
	/**
	 * Flipping is refused in both directions with UnsupportedOperationException.
	 */
	public void flipHorizontal(Rectangle2D r) { throw new UnsupportedOperationException(); }
	
	public void flipVertical(Rectangle2D r) { throw new UnsupportedOperationException(); }
	
	/**
	 * An unset key means looping, so new members loop by default.
	 */
	public boolean isLooping()
	{
		Boolean b = (Boolean)getValue(LOOPING_KEY);
		if (b == null) return true;
		else return b;
	}
	
	/**
	 * Writes only on a change, so setLooping(true) on an unset key leaves it unset, which still
	 * reads as true.
	 */
	public void setLooping(boolean loop)
	{
		if (loop != isLooping())
		{
			setValue(LOOPING_KEY, (new Boolean(loop)));
		}
	}
	
	public void setUntransformedBounds(Rectangle2D bounds)
	{
		setValue(BOUNDS_KEY, bounds);
	}
	
	/**
	* @param width width of embed in html form
	* @param height height of embed in html form
	*/
	public abstract String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception;
	
	public abstract String getSWFURL() throws java.net.MalformedURLException, java.io.IOException, java.net.URISyntaxException;
	
	/**
	 * Sends the type Connect to the interface, with its ID kept under its own key.
	 */
	public static class T4LConnect extends VisualWebBrowserMember.ExternalWebContentMember
	{
		public static final String CONNECT_TYPE = "Connect";
		private static final String T4LCONNECT_ID_KEY = "t4lconnect_id";
		
		/**
		 * assign copies the state, then a new preview is fetched from the external interface.
		 */
		public T4LConnect(T4LConnect source)
		{
			assign(source);
			generatePreview();
		}
		
		/**
		 * New members start at 320x240 at the origin and fetch their preview during construction,
		 * which makes a network request.
		 */
		public T4LConnect(String fullURL, String id)
		{
			super(fullURL);
			setT4LConnectID(id);
			setBounds(new Rectangle2D.Double(0, 0, 320, 240));
			generatePreview();
		}
		
		/**
		 * A cancelled load throws UserCancelledException before the keys are read, or after
		 * reading but before the network preview fetch.
		 */
		public T4LConnect(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(docReader, resources);
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}
		
		public T4LConnect(XMLTag tag, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(tag, resources);
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}
		
		private void setT4LConnectID(String id)
		{
			this.setValue(this.T4LCONNECT_ID_KEY, id);
		}
		
		protected String getExternalID() { return (String)getValue(this.T4LCONNECT_ID_KEY); }
	
		public String getExternalType() { return CONNECT_TYPE; }
		
		public DocumentNode cloneNode() { return new T4LConnect(this); }
		
		public String getXMLObjectType() { return "t4lconnect_web_object"; }
	}
	
	/**
	 * Same construction order as its siblings; only the type string and the ID key differ.
	 */
	public static class TeacherTube extends VisualWebBrowserMember.ExternalWebContentMember
	{
		public static final String TEACHER_TUBE_TYPE = "TeacherTube";
		private static final String TEACHERTUBE_ID_KEY = "teachertube_id";
		
		public TeacherTube(TeacherTube source)
		{
			assign(source);
			generatePreview();
		}
		
		/**
		 * Default bounds of 320x240 at the origin, then an immediate preview fetch.
		 */
		public TeacherTube(String fullURL, String id)
		{
			super(fullURL);
			setTeacherTubeID(id);
			setBounds(new Rectangle2D.Double(0, 0, 320, 240));
			generatePreview();
		}
		
		public TeacherTube(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(docReader, resources);
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}
		
		public TeacherTube(XMLTag tag, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(tag, resources);
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}
		
		private void setTeacherTubeID(String id)
		{
			this.setValue(this.TEACHERTUBE_ID_KEY, id);
		}
		
		public String getExternalType() { return TEACHER_TUBE_TYPE; }
		
		protected String getExternalID() { return (String)getValue(this.TEACHERTUBE_ID_KEY); }
		
		public DocumentNode cloneNode() { return new TeacherTube(this); }
		
		public String getXMLObjectType() { return "teachertube_web_object"; }
		
	}
	
	/**
	 * Besides the ID, it records a root directory and may add a usertype parameter to interface
	 * queries.
	 */
	public static class Wixie extends ExternalWebContentMember
	{
		public static final String WIXIE_TYPE = "Wixie";
		public static final String WIXIE_ID_KEY = "wixie_id";
		public static final String WIXIE_USER_TYPE_KEY = "wixie_user_type";
		public static final String WIXIE_ROOT_KEY = "wixie_root_dir";
	
		public Wixie(Wixie source)
		{
			assign(source);
			generatePreview();			
		}
		
		/**
		 * With a null srcID, the ID is the last path segment, or the one before it when the last
		 * is wixie.html (case ignored). For example, x/abc/wixie.html gives abc.
		 */
		public Wixie(String fullURL, String srcID)
		{
			super(fullURL);
			if (srcID == null)
			{
				String[] parts = fullURL.split("/");
				int index = parts.length - 1;
				if (parts[index].equalsIgnoreCase("wixie.html")) index--;
				srcID = parts[index];
			}
			setWixieID(srcID);
			// record wixie root folder, i.e. up to the last slash in the URL
			int lastSlash = fullURL.lastIndexOf("/");
			// Keeps everything up to and including the last slash, so x/abc/wixie.html becomes
			// x/abc/.
			if (lastSlash < fullURL.length()) fullURL = fullURL.substring(0, lastSlash + 1);
			setValue(this.WIXIE_ROOT_KEY, fullURL);
			
			setBounds(new Rectangle2D.Double(0, 0, 320, 240));
			generatePreview();
		}
		
		public Wixie(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(docReader, resources);	
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}

		public Wixie(XMLTag tag, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(tag, resources);
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}
		
		private void setWixieID(String id)
		{
			this.setValue(WIXIE_ID_KEY, id);
		}
		
		public DocumentNode cloneNode() { return new Wixie(this); }
		
		public String getXMLObjectType() { return "wixie_web_object"; }

		public String getExternalType() { return WIXIE_TYPE; }

		protected String getExternalID() { return getWixieID(); }
		
		protected String getExternalUserType() { return getWixieUserType(); }
		
		/**
		 * Shows the external embed, sized to the on-screen bounds less a 20px margin.
		 */
		protected void setBrowserContent(IWebBrowser webBrowser)
		{
			try{
				// Converted to screen space so that the embed matches the size shown on the
				// canvas.
				Rectangle2D bounds = getVisualCanvasPanel().transformToScreen(getBounds());
				int w = (int)Math.round(bounds.getWidth()) - 20;
				int h = (int)Math.round(bounds.getHeight()) - 20;
				String content =
					new StringBuffer()
						.append("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />")
						.append("<title></title><style>body { margin: 0px; overflow:hidden }</style></head>")
						.append("<body scroll=\"no\">")
						.append(generateObjectEmbed(new StringBuffer().append("").append(w).toString(), new StringBuffer().append("").append(h).toString(), false))
						.append("</body></html>").toString();
				File htmlFile = FileManager.createTempFile(getID(), null, "tmp", "html", true);
				BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile));
				bw.write(content);
				bw.close();
				webBrowser.setURL(htmlFile.toURI().toURL());
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		
		private String getWixieUserType() { return (String)getValue(WIXIE_USER_TYPE_KEY); }
	
		private String getWixieID() { return (String)getValue(WIXIE_ID_KEY); }
	}

	/**
	 * Sends the type YouTube, with its ID kept under youtube_id.
	 */
	public static class YouTube extends VisualWebBrowserMember.ExternalWebContentMember
	{	
		public static final String YOU_TUBE_TYPE = "YouTube";
		public static final String YOUTUBE_ID_KEY = "youtube_id";
		
		public YouTube(YouTube source)
		{
			assign(source);
			generatePreview();
		}
		
		public YouTube(String fullURL, String id)
		{
			super(fullURL);
			setYouTubeID(id);
			setBounds(new Rectangle2D.Double(0, 0, 320, 240));
			generatePreview();
		}
		
		public YouTube(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(docReader, resources);
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}
		
		public YouTube(XMLTag tag, Hashtable resources, Cancellable cancellable)
		{
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			loadKeys(tag, resources);
			if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
			generatePreview();
		}
		
		private void setYouTubeID(String id)
		{
			this.setValue(YOUTUBE_ID_KEY, id);
		}
		
		private String getYouTubeID() { return (String)this.getValue(YOUTUBE_ID_KEY); }
		
		public DocumentNode cloneNode() { return new YouTube(this); }
		
		public String getXMLObjectType() { return "youtube_web_object"; }
		
		public String getExternalType() { return YOU_TUBE_TYPE; }
		
		protected String getExternalID() { return getYouTubeID(); }
	}

	/**
	 * Queries go to the interface as GET parameters type, method and id. The preview, SWF and
	 * embed queries add usertype when one is supplied. Each response body is read as text and
	 * trimmed.
	 */
	public abstract static class ExternalWebContentMember extends VisualWebBrowserMember
	{
		/**
		 * One player file shared by all instances, written on first use.
		 */
		private static File FLASH_PLAYER_TEMP_FILE = null;
		public static final String EXTERNAL_RESOURCE_INTERFACE = "http://media.publisher.example/external_content_interface/index.php?";
		/**
		 * Holds the URL passed at construction; getExternalURL returns it.
		 */
		private static final String URL_KEY = "ExternalWebContent.URL";
		
		public ExternalWebContentMember() {}
		
		public ExternalWebContentMember(String url)
		{
			this();
			setValue(URL_KEY, url);
		}
		
		public abstract String getExternalType();
		
		protected abstract String getExternalID();
		
		/** to be implemented by subclasses as necessary */
		protected String getExternalUserType() { return null; }
		
		public String getExternalURL() { return (String)getValue(URL_KEY); }
		
		/**
		 * Delegates to the interface, passing the current looping flag.
		 */
		public String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception
		{	
			return getEmbedFromExternal(width, height, allowFullscreen, isLooping());
		}
		
		/**
		 * With type T and ID 7, the query ends type=T&method=getSWF&id=7, plus &usertype=U when a
		 * user type exists; the trimmed body is returned.
		 */
		public String getSWFURL() throws java.net.MalformedURLException, java.io.IOException, java.net.URISyntaxException
		{
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + 
			"type=" + getExternalType() +
			"&method=getSWF" +
			"&id=" + getExternalID() +
			(getExternalUserType() == null ? "" : "&usertype=" + getExternalUserType()));
			StringBuffer ret = MiscIO.readFile(src);
			String trimmed = ret.toString().trim();
			return trimmed;
		}
		
		/**
		 * The body must parse as a URL. If it does not, the error is logged and null is returned,
		 * which generatePreview treats as no preview. I/O errors propagate.
		 */
		protected URL getPreviewFromExternal() throws java.net.MalformedURLException, java.io.IOException, java.net.URISyntaxException
		{
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE +
			"type=" + getExternalType() +
			"&method=getPreview" +
			"&id=" + getExternalID() +
			(getExternalUserType() == null ? "" : "&usertype=" + getExternalUserType()));
			StringBuffer ret = MiscIO.readFile(src);
			try { return new URL(ret.toString().trim()); }
			catch (Exception e) 
			{
				ErrorManager.println(e);
				return null;
			}
		}

		/**
		 * Unlike the other queries, this sends no usertype. The trimmed body becomes the {SRC}
		 * value in getFlashPreviewHTML.
		 */
		public String getFLVFromExternal() throws java.net.MalformedURLException, java.io.IOException, java.net.URISyntaxException
		{
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE +
			"type=" + getExternalType() +
			"&method=getFLV" +
			"&id=" + getExternalID());
			StringBuffer ret = MiscIO.readFile(src);
			String trimmed = ret.toString().trim();
			return trimmed;
		}
		
		/**
		 * Booleans are appended as true or false. For example, width 300, height 221, no
		 * fullscreen and looping add &width=300&height=221&allowFullscreen=false&loop=true.
		 */
		protected String getEmbedFromExternal(String width, String height, boolean allowFullscreen, boolean looping)
			throws java.net.MalformedURLException, java.io.IOException, java.net.URISyntaxException
		{
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE +
				"type=" + getExternalType() +
				"&method=getEmbed" +
				"&id=" + getExternalID() +
				"&width=" + width +
				"&height=" + height +
				"&allowFullscreen=" + allowFullscreen +
				"&loop=" + looping +
				(getExternalUserType() == null ? "" : "&usertype=" + getExternalUserType())
				);
			StringBuffer ret = MiscIO.readFile(src);
			return ret.toString().trim();
		}
		
		/**
		 * Loads the preview image whose URL is supplied by the external interface.
		 */
		protected void generatePreview()
		{
			try {
				URL url = getPreviewFromExternal();
				if (url == null) return;
				BufferedImage preview = ImageUtilities.createBufferedImage(url);
				setPreview(preview);
			}
			catch (Exception e) { e.printStackTrace(); }	
		}
		
		/**
		 * Copies the bundled SimpleFLVPlayer.swf into a temp .swf once; later calls return the
		 * same file.
		 */
		protected File getFlashPlayerFile()
		{
			if (FLASH_PLAYER_TEMP_FILE == null)
			{
				try {
					FLASH_PLAYER_TEMP_FILE =
						FileManager.createTempFile(-1, null, "tmp", "swf", true);
					// A nested class lives in the outer class's package, so this relative
					// resources/ path resolves to the same folder as the HTML template.
					InputStream in =
							VisualWebBrowserMember.YouTube.class.
									getResourceAsStream("resources/SimpleFLVPlayer.swf");
					FileOutputStream out = new FileOutputStream(FLASH_PLAYER_TEMP_FILE);
					long total = 0;
					byte[] buffer = new byte[1024];
					// Starting at 1 lets the loop run until read returns -1; a read of 0 bytes
					// writes nothing.
					int count = 1;
					while (count != -1)
					{
						count = in.read(buffer);
						if (count > 0)
						{
							out.write(buffer, 0, count);
							total += count;
						}
					}
					out.close();
					in.close();
				}
				catch (Exception e) { e.printStackTrace(); }
			}
			return FLASH_PLAYER_TEMP_FILE;
		}
		
		/**
		 * Fills the bundled template line by line: {MOVIE} becomes the player file's absolute
		 * path, {SRC} the video source and {LOOP} true or false. Only the first occurrence of each
		 * token on a line is replaced, and lines are rejoined with \n. For example, loop={LOOP}
		 * with loop false gives loop=false.
		 */
		protected String getFlashPreviewHTML(boolean loop) throws Exception
		{
			// The network query runs before the template is opened, so a failure here leaves no
			// reader open.
			String src = getFLVFromExternal();
			StringBuffer html = new StringBuffer();
			InputStream is = VisualWebBrowserMember.class.getResourceAsStream("resources/SimpleFLVPlayer.html");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// Ensures that the player file exists before the page refers to it.
			String playerPath = getFlashPlayerFile().getAbsolutePath();
			String line;
			String movieToken = "{MOVIE}";
			String srcToken = "{SRC}";
			String loopToken = "{LOOP}";
			int t = 0;
			while(null != (line = br.readLine()))
			{
				t = line.indexOf(movieToken);
				if (t > -1) line = new StringBuffer().append(line.substring(0, t)).
						append(playerPath).append(
						line.substring(t + movieToken.length(), line.length())).toString();
				t = line.indexOf(srcToken);
				if (t > -1) line = new StringBuffer().append(line.substring(0, t)).
					append(src).append(line.substring(t + srcToken.length(), line.length())).toString();
				t = line.indexOf(loopToken);
				if (t > -1) line = new StringBuffer().append(line.substring(0, t)).
					append(loop).append(line.substring(t + loopToken.length(), line.length())).toString();
				html.append(line);
				html.append("\n");
			}
			br.close();
			is.close();
			return html.toString();
		}
	}
	
	// HeavyWeightContainer
	
	/**
	 * A Container holding a single Component that is kept sized to fill it.
	 */
	static class HeavyweightContainer extends Container
	{
		/**
		 * The wrapped child, which the listener keeps at (0,0) with this container's width and
		 * height.
		 */
		Component comp;
		
		public HeavyweightContainer(Component c)
		{
			comp = c;
			add(c);
			// A plain Container has no layout manager, so the child is resized by hand. Moves and
			// shows also resize, while hides are ignored.
			addComponentListener(new java.awt.event.ComponentListener()
			{
				public void componentHidden(ComponentEvent e) {}
				
				public void componentMoved(ComponentEvent e) { componentResized(e); }
				
				public void componentShown(ComponentEvent e) { componentResized(e); }
				
				public void componentResized(ComponentEvent e)
				{
					int w = getWidth();
					int h = getHeight();
					comp.setBounds(new Rectangle(0, 0, w, h));
				}
			});
		}
	}
	
}
