/*
 * Assigns export resources their output file names and keeps a table from each name to the writer
 * that will produce it. Names pass through type filters that place each file in a folder by suffix
 * and reduce the name to letters, digits and dots. Unique additions get a numeric suffix on
 * collision and can be merged with an earlier resource whose output has the same size and
 * checksum.
 */
package com.t4l.export.html;

import com.t4l.export.AbstractExportWriter;
import com.t4l.xml.CRCFakeOutputStream;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.util.Hashtable;

/**
 * sizeTable maps output size to an inner table of checksum to the first name seen with that
 * content; only resourceCompare fills it.
 */
public class HTMLResourceManager implements ResourceManager {
	FeedbackMonitor feedbackMonitor;
	boolean compareResources = true;
	Hashtable resourceTable = new Hashtable();
	Hashtable sizeTable = new Hashtable();
	Hashtable bytesTable = new Hashtable();
	Hashtable byteDumpTable = new Hashtable();
	Hashtable typeFilterTable = new Hashtable();
	
	public void addTypeFilter(String type, String dir) {
		typeFilterTable.put(type, dir);
	}
	
	public void clearTypeFilter() {
		typeFilterTable.clear();
	}
	
	/**
	 * For example, "My Photo.JPG" has the suffix jpg and becomes "images/myphoto.jpg". Stripping
	 * also drops slashes, so "pics/a.png" becomes "images/picsa.png". A name that already starts
	 * with its folder is left unchanged.
	 */
	public String filterName(String name) {
		String resourceName = stripResourceName(name);
		String suffix = MiscIO.getSuffix(name).toLowerCase();
		if (typeFilterTable.containsKey(suffix)) {
			String dir = (String)typeFilterTable.get(suffix);
			if (!name.startsWith(dir)) name = dir+resourceName;
		} else if (typeFilterTable.containsKey("*")) {
			String dir = (String)typeFilterTable.get("*");
			if (!name.startsWith(dir)) name = dir+resourceName;
		}
		return name;
	}
	
	public HTMLResourceManager() {
	}

	public HTMLResourceManager(FeedbackMonitor feedbackMonitor) {
		this.feedbackMonitor = feedbackMonitor;
	}

	public HTMLResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources) {
		this.feedbackMonitor = feedbackMonitor;
		this.compareResources = compareResources;
	}

	public Hashtable getResourceTable() {
		return resourceTable;
	}
	
	private static long idCtr = 0;
	/**
	 * Each instance takes the next value of a static counter, starting at 0.
	 */
	private long myID = idCtr++;
	public long getID() { return myID; }

	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority) {
		return addUniqueResource(resourceName, writer);
	}

	/**
	 * On a collision, the counter 2, 3, … is inserted before the suffix and the result is filtered
	 * again, until a free name appears. If resourceCompare finds identical content already
	 * registered, that earlier name is returned and nothing new is stored.
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer) {		
		resourceName = filterName(resourceName);
		String name = resourceName;
		int ctr = 2;
		while (resourceTable.containsKey(name)) {
			String suffix = MiscIO.getSuffix(resourceName);
			String fname = MiscIO.getFileNameWithoutSuffix(resourceName);
			name = filterName(fname+(ctr)+"."+suffix);
			ctr++;
		}
		
		String comparedName = resourceCompare(name, writer);
		if (comparedName!=null) return comparedName;
		
		// A null writer still reserves the name, using the placeholder object.
		if (writer!=null) 
			resourceTable.put(name, writer);
		else
			resourceTable.put(name, AbstractExportWriter.placeHolder);
		return name;
	}
	
	public static String stripResourceName(String name) {
		return stripResourceName(name, true);
	}
	
	/**
	 * Only ASCII letters, digits and dots survive. An empty result or one starting with a dot gets
	 * "Untitled" in front, so ".png" becomes "untitled.png" when lowercased.
	 */
	public static String stripResourceName(String name, boolean toLower) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ((c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9') ||
				c=='.')
				sb.append(c);
		}
		if (sb.indexOf(".")==0 || sb.length()==0) sb.insert(0,"Untitled");
		if (toLower)
			return sb.toString().toLowerCase();
		else
			return sb.toString();
	}
	
	/**
	 * Unlike addUniqueResource, a name that is already present keeps its first writer, and the
	 * later writer is dropped while the same name is still returned.
	 */
	public String addResource(String resourceName, ResourceWriter writer) {
		resourceName = filterName(resourceName);
		if (!resourceTable.containsKey(resourceName)) {
			if (writer!=null)
				resourceTable.put(resourceName, writer);
			else
				resourceTable.put(resourceName, AbstractExportWriter.placeHolder);
		}
		return resourceName;
	}
	
	/**
	 * Returns null whenever the resource counts as new: comparison is off, the writer is missing
	 * or not comparable, or an exception occurs while reading it. Duplicates are judged by equal
	 * byte count and checksum only, not by comparing the bytes themselves.
	 */
	public String resourceCompare(String name, ResourceWriter writer) {
		if (!compareResources) return null;
		
		if (writer==null || !writer.isComparable()) {
			return null;
		}

		//this bit of code is to prevent the data from having to be retrieved 2x
		if (writer instanceof EncodedResourceWriter) {
			((EncodedResourceWriter)writer).setCachingActive(true);
		}

		try {
			if (feedbackMonitor!=null)
				feedbackMonitor.setNote(Strings.Get("HTMLWriter.ComparingResources")+": "+name);
				
			CRCFakeOutputStream out = new CRCFakeOutputStream();
			// The whole resource is written through a stream that only counts bytes and computes a
			// checksum.
			writer.outputResource(out);
			out.close();
		
			int size = out.size();
			Object key = new Integer(size);
			Hashtable innerTable = (Hashtable)sizeTable.get(key);
			// The first resource of a given size is recorded and treated as new.
			if (innerTable==null) {
				innerTable = new Hashtable();
				innerTable.put(new Long(out.getChecksum()), name);
				sizeTable.put(key, innerTable);
				return null;
			}
			key = new Long(out.getChecksum());
			String v = (String)innerTable.get(key);
			// A same-size, same-checksum match returns the earlier name, so both references share
			// one file.
			if (v!=null)
				return v;
			innerTable.put(key, name);
		} catch (Exception e) {
		}
		return null;
	}
	
}
