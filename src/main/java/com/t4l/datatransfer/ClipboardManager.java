package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.text.HasAttributedString;
import com.t4l.text.Paragraph;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**Class for moving stuff in and out of the clipboard. */
public class ClipboardManager {
	/** Java object type for the clipboard.  Pass this type into getClipboardContents() if you want just java objects. */
	public static final String TYPE_JAVA_OBJECT = "java object";
	/** Files type for the clipboard.  Pass this type into getClipboardContents() if you want just files. */
	public static final String TYPE_FILES = "files";
	/** ALL types for the clipboard.  Pass this type into getClipboardContents() if you want anything. */
	public static final String TYPE_ALL = "all";
	/** Image type for the clipboard.  Pass this type into getClipboardContents() if you want just images to come back. */
	public static final String TYPE_IMAGE = "image";
	/** TEXT type for the clipboard.  Pass this type into getClipboardContents() if you want just text. */
	public static final String TYPE_PLAIN_TEXT = "plain text";
	/** Animation type for the clipboard.  Pass this type into getClipboardContents() if you want just animations to come back. */
	public static final String TYPE_ANIMATION = "animation";
	/** Styled text type for the clipboard.  Pass this type into getClipboardContents() if you want just styled text objects. */
	public static final String TYPE_STYLED_TEXT = "styled text";
	/** Image Files type for the clipboard.  Pass this type into getClipboardContents() if you want just image files. */
	public static final String TYPE_IMAGE_FILES = "image files";

	/** The object currently being posted to the clipboard by postClipboardContents().
	 * It is reset to null once the copy has finished.
	 */
	public static Object javaObjects = null;

	public static boolean debugging = true;
	protected static Clipboard clipboard;
	private static Vector toolkits = new Vector();

	static String mac_os_crap = "application/x-mac-ostype-";

	/**
	 * Toolkits are created only once, on the first call. Each is tried on its own, so one that
	 * fails to load on this JVM doesn't stop the rest. Order matters: the loops walk the list from
	 * the end, so the last toolkit added is asked first.
	 */
	protected static synchronized void initialize() {
		if (clipboard == null) {
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

			try {
				toolkits.add(new DefaultJavaClipboardToolkit());
			}
			catch (Throwable t) {}

			try {
				toolkits.add(new ImageTransferableToolkit());
			}
			catch (Throwable t) {}

			try {
				toolkits.add(new SerializedTransferableToolkit());
			}
			catch (Throwable t) {}

			try {
				toolkits.add(new FileTransferableToolkit());
			}
			catch (Throwable t) {}
			
			try {
				toolkits.add(new ClipboardJ141ImageToolkit());
			}
			catch (Throwable t) {}
			
			try {
				toolkits.add(new AttributedStringTransferableToolkit());
			}
			catch (Throwable t) {
				ErrorManager.println(t);
			}

			try {
				toolkits.add(new JavaClipboardToolkit());
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * Any exception while reading or decoding the clipboard is logged and returns null.
	 */
	public static Object getClipboardContents(String[] preferredTypes) {
		initialize();

		try {
			Transferable transferable = clipboard.getContents(null);
			return decodeTransferable(transferable, preferredTypes);
		}
		catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}
	
	/**Takes a list of types and expands it, if needed.
	 */
	private static String [] expandTypes (String [] types) {
		// TYPE_ALL is matched ignoring case. If it appears anywhere, the whole list is replaced
		// and the other entries are dropped.
		boolean hit = false;
		for (int index = 0; index < types.length; index++)
			if (types[index].equalsIgnoreCase(TYPE_ALL))
				hit = true;
				
		if (hit) {
			// This order sets priority: java objects are tried first and plain text last.
			return new String [] {TYPE_JAVA_OBJECT, TYPE_STYLED_TEXT, TYPE_IMAGE_FILES, TYPE_ANIMATION, TYPE_FILES, TYPE_IMAGE, TYPE_PLAIN_TEXT};
		}
		
		else
			return types;
	}

	/**Decodes the transferable into a java object, or returns "null" if none of the toolkits can decode it.

	The preferred types are tried in order; for each type the toolkits are asked in turn, and the
	first non-null result is returned.

	@param preferredTypes - A list of preferred types.  If this is null or empty, or contains TYPE_ALL,
	then all types are tried.
	@return The decoded object, or "null" if unable to decode the transferable.
	*/
	public static Object decodeTransferable(Transferable transferable, String[] preferredTypes) {
		initialize();

		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		String info = "";

		for (int index = 0; index < flavors.length; index++) {
			if (flavors[index] == null)
				info += "\nFlavor: " + (index + 1) + " / " + flavors.length + " : null";

			else {
				info += "\nFlavor: " + (index + 1) + " / " + flavors.length + " : " + flavors[index].getMimeType();
				
				String s = ImageTransferableToolkit.getMacFileType(flavors[index].getMimeType());
				
				// A result of "????" is treated as "no Mac file type".
				if (!s.equals("????"))
					info += "\n(Mac file type: \"" + s + "\")";
			}
		}

		if (Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
			if (preferredTypes != null) {
				info += "\n\n Looking for Preferred Types:";
				for (int i = 0; i < preferredTypes.length; i++)
					info += "\n  " + preferredTypes[i];
			}
			
			// The stack trace shows which caller asked for the decode.
			Thread.dumpStack();
			System.out.println("Asked to interpret one of the following data flavors:\n" + info);
		}
			

		// A null or empty list means every type.
		if (preferredTypes == null || preferredTypes.length == 0)
			preferredTypes = new String[] { TYPE_ALL };

		preferredTypes = expandTypes(preferredTypes);

		for (int i = 0; i < preferredTypes.length; i++) {
			// Toolkits are asked about one type at a time. So type order always outranks toolkit
			// order: a later type never wins over an earlier one that some toolkit can decode.
			String[] thisType = { preferredTypes[i]};

			for (int index = toolkits.size() - 1; index >= 0; index--) {
				// UnsupportedOperationException means the toolkit doesn't handle this case and is
				// ignored. Other throwables are logged, and the next toolkit is still tried.
				try {
					Object obj = ((TransferableToolkit) toolkits.elementAt(index)).decodeTransferable(transferable, thisType);

					if (obj == null)
						continue;

					if (Debugger.getMask(Debugger.CLIPBOARD_MASK))
						System.out.println("The toolkit \"" + toolkits.get(index) + "\" decoded the clipboard into a \"" + obj.getClass().getName() + "\".");

					return obj;
				}
				catch (UnsupportedOperationException e) {}
				catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		}

		if (Debugger.getMask(Debugger.CLIPBOARD_MASK))
			System.err.println("None of the available toolkits could decode the transferable object that came in the following flavors:" + info);

		return null;
	}

	/**
	 * Gathers several representations of obj and lets every toolkit encode each one. In the
	 * combined result, the representation added first serves a flavor that several share. Returns
	 * null if no toolkit produced any flavor.
	 */
	public static CombinedTransferable encodeTransferable(Object obj) {
		initialize();
		
		CombinedTransferable combination = new CombinedTransferable();
		final Vector objects = new Vector();
				
		// A Paragraph also yields its AttributedString and plain string. An AttributedString gets
		// a Paragraph copy placed ahead of it, so Paragraph flavors take precedence in both cases.
		if (obj instanceof Paragraph) {
			objects.add (obj);
			AttributedString attr = ((Paragraph) obj).createAttributedString();
			objects.add (attr);
			objects.add (MiscAWT.getString(attr));
		}
		else if (obj instanceof AttributedString) {
			objects.add (new Paragraph ((AttributedString) obj).clone());
			objects.add (obj);
			objects.add (MiscAWT.getString(obj));
		}
		else
			objects.add (obj);		
		
		if (obj instanceof HasAttributedString) {
			AttributedString as = ((HasAttributedString) obj).getAttributedString();
			
			objects.add (as);
			objects.add (MiscAWT.getString(as));
		}
		
		if (obj instanceof Paintable) {
			final Paintable p = (Paintable) obj;
			
			// Painting runs on the event dispatch thread. A paintable with zero width or height
			// adds no image.
			Runnable paintRunnable = new Runnable() {
				public void run() {
					if (p.getWidth() > 0 &&
						p.getHeight() > 0) {
						BufferedImage bi = MiscAWT.paint(new Object[] {p}, Color.white, false, false, false);
						objects.add(bi);
					}
				}
			};
					
			MiscAWT.runInEventDispatchThread(true, paintRunnable);
		}
		
		if (obj instanceof Cacheable)
			((Cacheable) obj).cache();

		for (int i = 0; i < objects.size(); i++) {
			// Toolkits are again asked last-added first. A null result is dropped by
			// addTransferable.
			for (int index = toolkits.size() - 1; index >= 0; index--) {
				try {
					combination.addTransferable(((TransferableToolkit) toolkits.elementAt(index)).encodeTransferable(objects.get(i)));
				}
				catch (UnsupportedOperationException e) {}
				catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		}

		if (combination.getDataFlavorCount() == 0)
			return null;

		return combination;
	}

	/**Returns a set that contains the class names the toolkits can decode the provided
	DataFlavors into.

	@param flavors The flavors being searched for.
	@return A set of String objects.
	*/
	public static Set getSupportingClassNames(DataFlavor[] flavors) {
		initialize();

		Set set = new HashSet();

		for (int index = toolkits.size() - 1; index >= 0; index--) {
			try {
				set.addAll(((TransferableToolkit) toolkits.elementAt(index)).getSupportingClassNames(flavors));
			}
			catch (UnsupportedOperationException e) {}
			catch (Throwable t) {
				ErrorManager.println(t);
			}
		}

		return set;
	}

	/**
	 * Any throwable while building or posting the transferable is printed and reported as false.
	 */
	public static boolean setClipboardContents(File file, String mimeType, boolean deleteWhenFinished) {
		initialize();

		try {
			Transferable t = new FileTransferable(file, mimeType, deleteWhenFinished);
			return setClipboardContents(t);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/** Posts an array of bytes to the clipboard.
	 * @param b the array of bytes to post
	 * @param mimeType the mime type of the array.
	 */
	public static boolean setClipboardContents(byte [] b, String mimeType) {
		initialize();

		try {
			Transferable t = new ByteArrayTransferable(b, mimeType);
			return setClipboardContents(t);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Holds String.class once it has been resolved through classForName.
	 */
	static Class stringClass;

	/**Creates an MRJ OSTypeFlavor for the given Mac OS type through reflection,
	 * or returns null if the MRJ classes are not available or the flavor can't be created.
	 */
	public static DataFlavor getMacFlavor(String type) {
		Class mrjOSTypeClass;
		Class OSTypeFlavorClass;
		
		
		// If the MRJ classes are absent this returns null without logging. Failures after this
		// point are logged.
		try {
			mrjOSTypeClass = Class.forName("com.apple.mrj.MRJOSType");
			OSTypeFlavorClass = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
		}
		catch (ClassNotFoundException e) {
			return null;
		}
			
		try {				
			Class[] pTypeList1 = {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
			Object[] pList1 = {type};			
			Constructor mrjOSTypeConstructor = mrjOSTypeClass.getConstructor(pTypeList1);
			Object mrjOSType = mrjOSTypeConstructor.newInstance(pList1);
			
			Class[] pTypeList2 = {mrjOSType.getClass()};
			Object[] pList2 = {mrjOSType};			
			Constructor OSTypeFlavorConstructor = OSTypeFlavorClass.getConstructor(pTypeList2);
			return (DataFlavor) OSTypeFlavorConstructor.newInstance(pList2);
		}
		catch (Exception e) {
			System.err.println("The Mac DataFlavor for the file type \"" + type + "\" could not be created.  See the error log for details.");
			ErrorManager.println(e);
			return null;
		}
	}

	/**Returns a mime type for the specified Macintosh file type, which is a four-letter code.
	 * Technically, this is not an official MIME type, but it does communicate the Macintosh file type to
	 * AWT unambiguously.<p>
	 * 
	 * This method can only be used where OSTricks.usingMac is true; otherwise it throws a RuntimeException.
	 * 
	 * @param fileType The four-letter Macintosh type code, eg., "TEXT", "RTF ", "HTML".
	 * @return "application/x-mac-ostype-" followed by the type code as a hexadecimal number.
	 */
	public static String getMacMimeType(String fileType) {
		// For example, "TEXT" gives bytes 0x54 0x45 0x58 0x54, so i = 0x54455854 and the result is
		// "application/x-mac-ostype-54455854". Lower case is folded to upper first. The code needs
		// at least four bytes; bytes past the fourth are ignored.
		if (OSTricks.usingMac) {
			fileType = fileType.toUpperCase();
			byte[]  b = fileType.getBytes();
			
			int     i = ((b[0] & 0xFF) << 24)  +
											((b[1] & 0xFF) << 16)  +
											((b[2] & 0xFF) << 8 )  +
											((b[3] & 0xFF) << 0 );
			// Integer.toString is signed. A first byte of 0x80 or more gives a leading '-', and
			// leading zero digits are not written.
			String mime = mac_os_crap + Integer.toString(i, 16);
			return mime;
		}
		else
			throw new RuntimeException("This method should only be called on Macintosh computers; my internal settings don't reflect this is a Macintosh.");
	}

	/**
	 * A Transferable is posted as it is; anything else is encoded first. Returns false if nothing
	 * could encode it or if setContents throws.
	 */
	public static boolean setClipboardContents(Object obj) {
		initialize();

		Transferable t;

		if (obj instanceof Transferable) {
			t = (Transferable) obj;
		}
		
		else {
			t = encodeTransferable(obj);
			
			if (t == null)
				return false;
		}

		if (Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
			DataFlavor[] f = t.getTransferDataFlavors();
			System.out.println("Copied " + obj.getClass().getName() + " using the following data flavors:");
			for (int index = 0; index < f.length; index++) {
				System.out.println("flavor[" + index + "] = " + f[index]);
			}
		}

		try {
			// Registering the transferable as owner lets it react to losing the clipboard. For
			// example, FileTransferable may then delete its file.
			if (t instanceof ClipboardOwner)
				clipboard.setContents(t, (ClipboardOwner) t);
			else
				clipboard.setContents(t, null);

			return true;
		}
		catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
		
		
	}

	
	/**
	 * javaObjects marks the pending copy until CopyThread clears it. The copy itself runs off the
	 * calling thread.
	 */
	public static void postClipboardContents(Object obj) {
		javaObjects = obj;
		Thread copyThread = new CopyThread(obj);
		copyThread.start();
	}

	public static void postClipboardContents(Object obj, ApplicationFrame af) {
		javaObjects = obj;
		Thread copyThread = new CopyThread(obj, af);
		copyThread.start();
	}
	
	static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an unchecked error, with the original kept as its
            // cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
	
}
