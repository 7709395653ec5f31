/*
 * Wraps URLs as ExtendedURL objects for AWT data transfer. A request for the list flavor returns
 * them as a java.util.List, and a request for the stream flavor, typed by the given or guessed
 * MIME type, opens the first one. All three constructors funnel into the ExtendedURL[] one, which
 * sets the MIME type, the stream flavor and the set that getTransferDataFlavors and
 * isDataFlavorSupported consult.
 */
package com.t4l.datatransfer;

import com.t4l.io.MimeTypes;
import com.t4l.net.ExtendedURL;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

public class URLTransferable
	implements Transferable, ClipboardOwner
{
	public static DataFlavor javaURLListFlavor;
	ExtendedURL[] url;
	String mimeType;
	HashSet<DataFlavor> set;
	DataFlavor inputStreamFlavor, listFlavor = javaURLListFlavor;

	static
	{
		try
		{
			javaURLListFlavor = new DataFlavor("application/x-java-url-list; class=java.util.List", null);
		}
		catch (Exception e)
		{}
	}

	public URLTransferable(URL url, String mimeType)
	{
		this(new URL[] {url}, mimeType);
	}
	public URLTransferable(URL[] url, String mimeType)
	{
		this(toExtendedURLs(url), mimeType);
	}
	private static ExtendedURL[] toExtendedURLs(URL[] url)
	{
		ExtendedURL[] t = new ExtendedURL[url.length];
		for (int i = 0; i < url.length; i++)
			t[i] = new ExtendedURL(url[i]);
		return t;
	}
	/**
	 * The array is kept as passed, not copied. When mimeType is null, the array must hold at least
	 * one entry, and the file name of that first entry picks the type.
	 */
	public URLTransferable(ExtendedURL[] url, String mimeType)
	{
		this.url = url;
		this.mimeType = mimeType;
		if (this.mimeType == null) this.mimeType = MimeTypes.getMimeType(this.url[0].getFileName());
		set = new HashSet<DataFlavor>();
		try
		{
			inputStreamFlavor = new DataFlavor(this.mimeType);
		}
		catch (java.lang.ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		set.add(listFlavor);
	}
	public Object getTransferData(java.awt.datatransfer.DataFlavor flavor)
		throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException
	{
		if (flavor.equals(inputStreamFlavor))
		{
			try
			{
				// Only the first URL is streamed, opened through its authenticating form; an
				// IOException leaves as a RuntimeException that carries only a message.
				return url[0].getAuthenticatingURL().openStream();
			}
			catch (java.io.IOException e)
			{
				throw new RuntimeException("The url \"" + url[0] + "\" could not be read.");
			}
		}
		else if (flavor.equals(listFlavor))
		{
			// A fresh Vector on each call, holding the same ExtendedURL objects in array order,
			// matching the java.util.List class the flavor declares.
			Vector<ExtendedURL> v = new Vector<ExtendedURL>();
			for (int i = 0; i < url.length; i++)
				v.add(url[i]);
			return v;
		}
		else throw new UnsupportedFlavorException(flavor);
	}
	public DataFlavor[] getTransferDataFlavors()
	{
		return set.toArray(new DataFlavor[set.size()]);
	}
	public boolean isDataFlavorSupported(DataFlavor dataFlavor)
	{
		return set.contains(dataFlavor);
	}
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
}
