/*
 * Offers one or more URIs to AWT data transfer in two flavors: the content of the first URI as a
 * stream typed by a MIME type, and all URIs as one text/uri-list string. The constructor wraps
 * each URI, settles the MIME type and fills set, which getTransferDataFlavors and
 * isDataFlavorSupported read; getTransferData matches the requested flavor against the same two
 * flavor fields.
 */
package com.t4l.datatransfer;

import com.t4l.io.MimeTypes;
import com.t4l.net.AuthenticatingURL;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Vector;

public class URITransferable
	implements Transferable, ClipboardOwner
{
	public static DataFlavor javaURIListFlavor;
	AuthenticatingURL[] url;
	File filePointer;
	String mimeType;
	HashSet<DataFlavor> set;
	/**
	 * listFlavor copies the static flavor as each instance is built; the static block has already
	 * run by then, because class initialization comes before any instance.
	 */
	DataFlavor inputStreamFlavor, listFlavor = javaURIListFlavor;

	static
	{
		try
		{
			javaURIListFlavor = new DataFlavor("text/uri-list;class=java.lang.String", null);
		}
		catch (Exception e)
		{}
	}

	public URITransferable(URI uri, String mimeType)
	{
		this(new URI[]
		{uri}, mimeType);
	}

	/**
	 * When mimeType is null, uri needs at least one entry. A first entry that is not a file: URI
	 * takes its MIME type from the name at the end of its URL.
	 */
	public URITransferable(URI[] uri, String mimeType)
	{
		url = new AuthenticatingURL[uri.length];
		for (int i = 0; i < uri.length; i++)
			url[i] = AuthenticatingURL.create(uri[i]);

		this.mimeType = mimeType;
		if (this.mimeType == null)
		{
			// filePointer is set only when no MIME type was passed, url[0] reports isFile and the
			// File exists. With a caller-supplied type, the stream always comes from
			// url[0].openStream().
			File f = url[0].isFile() ? new File(uri[0]) : null;
			if (f != null && f.exists())
			{
				filePointer = f;
				this.mimeType = MimeTypes.getMimeType(filePointer);
			}
			else this.mimeType = MimeTypes.getMimeType(url[0].getFile());
		}


		set = new HashSet<DataFlavor>();
		try
		{
			// A MIME type without a class parameter gets InputStream as its representation class.
			// If the class can't be loaded, the stream flavor is left out of set and only the list
			// is offered.
			inputStreamFlavor = new DataFlavor(this.mimeType);
			set.add(inputStreamFlavor);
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
				if (filePointer!=null)
					return new FileInputStream(filePointer);
				else
					return url[0].openStream();
			}
			catch (java.io.IOException e)
			{
				// The IOException becomes an unchecked exception whose message names only the URI;
				// the original exception is not attached as its cause.
				throw new RuntimeException("The uri \"" + url[0].getURI() + "\" could not be read.");
			}
		}
		else if (flavor.equals(listFlavor))
		{
			// A new String on every call, one URI per line.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < url.length; i++)
				sb.append(url[i].getURI()).append("\r\n");
			return sb.toString();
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
