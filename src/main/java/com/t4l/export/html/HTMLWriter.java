/*
 * Exports each object as an HTML page into a folder destination, together with the resources those
 * pages use. A map file under resources/ records each written file with its CRC. On the next
 * export, pages whose CRC is unchanged are not rewritten, and previously listed files that were
 * not produced again are deleted. The destination is closed only when the whole run succeeds;
 * otherwise it is cancelled.
 */
package com.t4l.export.html;

import com.obberex.swing.io.IOLocation;
import com.t4l.UserCancelledException;
import com.t4l.export.Exportable;
import com.t4l.export.FolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class HTMLWriter extends AbstractHTMLWriter{
	FolderWriterDestination destination; 

	public HTMLWriter(FolderWriterDestination destination) throws IOException {
		this.destination = destination;
	}
	
	public boolean isWriting() { return destination.isInitialized(); }
	
	/**
	 * Each line is a name, a tab and a CRC. A missing tab or an unparsable number records -1, and
	 * an IOException ends reading, keeping whatever entries were already loaded.
	 */
	private void readOldFiles() {
		try {
			Reader reader = destination.getReader("resources/site_files.map");
			// With no earlier map, every page is written.
			if (reader==null) return;
			BufferedReader in = new BufferedReader(reader);
			String TAB = "\t";
			String str;
			while ((str = in.readLine()) != null) {
				int tabIndex = str.indexOf(TAB);
				if (tabIndex==-1) {
					previousFiles.put(str, new Long(-1));
					continue;
				}
				String fileName = str.substring(0,tabIndex);
				long value = -1;
				try {
					value = Long.parseLong(str.substring(tabIndex+1, str.length()));
				} catch (Exception e) {}
				previousFiles.put(fileName, new Long(value));
			}
			in.close();
		} catch (IOException e) {
		}
	}
	
	public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable exportedObjects[], FeedbackMonitor feedbackMonitor) throws Exception
	{
		this.feedbackMonitor = feedbackMonitor;
		if (feedbackMonitor!=null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(Strings.Get("HTMLWriter.Step1"));
		}
		
		destination.open();
		boolean written = false;
		try {
		
		// This must run before the page loop, which both consults and removes entries in
		// previousFiles.
		readOldFiles();
		
		destination.mkdir();
		destination.mkdir("resources");
		destination.mkdir("images");
		destination.mkdir("scripts");

		
		for (int i = 0; i < exportedObjects.length; i++) {
			if (feedbackMonitor!=null) {
				// Cancelling throws, which skips every later step and leads the finally block to
				// cancel the destination.
				if (feedbackMonitor.isDone()) throw new UserCancelledException();
				feedbackMonitor.setProgress(i);
			}
			
			String filename = HTMLUtils.getPreferredHTMLName(exportedObjects[i]); 

			// The first page exported becomes the index unless an index URL already exists.
			if (destination.getIndexURL() == null) destination.setIndexResourceName(filename);
		 	StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);

			// Both managers accumulate per-page content that writePage emits into the head, so
			// they are cleared before each page.
			style.reset();
			javaScript.reset();
			
			VisualCanvas currentCanvas = null;
			if (exportedObjects[i] instanceof VisualCanvas) currentCanvas = (VisualCanvas)exportedObjects[i];
			
			String baseURL = destination.getBaseURL()==null?null:destination.getBaseURL().toURI().toString();
			String urlExtension = StringUtils.defaultString(destination.getURLExtension());
			HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext(html, "", rm, style, javaScript,
				baseURL, urlExtension,
				currentCanvas, background, foreground);

			HTMLExporter exporter = new HTMLExporter();
			exporter.export(exportedObjects[i], context);
			
			addWarnings(exporter.getWarnings());
			exporter.processErrors(this);
			
			StringWriter finalPage = new StringWriter();
			BufferedWriter finalWriter = new BufferedWriter(finalPage);
			
			writePage(finalWriter, exportedObjects[i], context, htmlString);
			finalWriter.close();
			// The CRC is taken over the platform-default encoding of the finished page.
			byte[] pbytes = finalPage.toString().getBytes();
			long pageCRC = MiscIO.getCRC(new java.io.ByteArrayInputStream(pbytes));
			boolean needToWrite = true;
			// The write is skipped only when the stored CRC equals a positive new CRC. For
			// example, "index.html\t12345" with a new CRC of 12345 is not rewritten, while a
			// stored -1 never matches.
			if (pageCRC>0 && previousFiles.get(filename)!=null) {
				long previousCRC = ((Long)previousFiles.get(filename)).longValue();
				needToWrite = previousCRC!=pageCRC;
			}
			if (needToWrite) {
				java.io.OutputStream fileOut = destination.getOutputStream(filename);
				try {
					BufferedWriter writer = new BufferedWriter(new java.io.OutputStreamWriter(fileOut));
					writer.write(finalPage.toString());
					writer.close();
				} finally {
					fileOut.close();
				}
			}
			finalPage.close();
			
			// The page is recorded even when its write was skipped, so the new map still lists it.
			// Removing it from previousFiles keeps it out of the deletion pass.
			writtenFiles.put(filename, new Long(pageCRC));
			if (previousFiles.containsKey(filename)) {
				previousFiles.remove(filename);
			}
				
		}
		
		flushResources();

		if (feedbackMonitor!=null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(Strings.Get("HTMLWriter.Step3"));
			feedbackMonitor.setIndeterminate(true);
		}

		// The map is built in memory and then written in one go; its line order follows Hashtable
		// enumeration and is unspecified.
		java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
		java.io.BufferedWriter out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(byteStream));
	    Enumeration e = writtenFiles.keys();
	    while(e.hasMoreElements()) {
	    	Object key = e.nextElement();
	    	Object value = writtenFiles.get(key);
	    	out.write(key.toString()+"\t"+value.toString());
	    	out.newLine();
	    }
		out.close();
		byte[] bytes = byteStream.toByteArray();
		java.io.OutputStream fos = destination.getOutputStream("resources/site_files.map");
		fos.write(bytes);
		fos.close();
		
		// delete files left over from a previous export that were not written this time
		Enumeration pe = previousFiles.keys();
	    while(pe.hasMoreElements()) {
	    	String key = (String)pe.nextElement();
	    	// Only names that stay under the destination folder are deleted: no leading slash, no
	    	// absolute path and no ".." segment.
	    	if (!isRelativeChildName(key))
	    		continue;
	    	IOLocation child = destination.getChildLocation(key);
	    	if (child!=null)
	    		child.delete();
	    }
	    
		// This flag is set only after every step above has completed.
		written = true;
		return true;
		} finally {
			// A cancelled or failed export ends the destination without publishing it.
			if (written) destination.close();
			else destination.cancel();
		}
	}
	
	/**
	 * For example, "images/x.png" passes, while "a/../b", "/x" and a drive-qualified absolute path
	 * fail.
	 */
	private static boolean isRelativeChildName(String name) {
		if (name==null || name.length()==0) return false;
		if (name.startsWith("/") || name.startsWith("\\")) return false;
		if (new java.io.File(name).isAbsolute()) return false;
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) return false;
		}
		return true;
	}
	
	public void flushResources() throws java.io.IOException {
		// The cast relies on rm holding the HTMLResourceManager that createResourceManager
		// returns.
		Hashtable resourceTable = ((HTMLResourceManager)rm).getResourceTable();
		flushResourcesToFiles(resourceTable, feedbackMonitor, destination, previousFiles, writtenFiles);
	}
	
	/**
	 * An empty string makes writePage emit a blank line right after the doctype.
	 */
	protected String getSavedFromString() {
		return "";
	}

	public URL getIndexURL() {
		return destination.getIndexURL();
	}
}
