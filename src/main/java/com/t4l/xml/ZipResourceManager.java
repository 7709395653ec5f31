package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.CRC32OutputStream;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** This class consolidates duplicate references to objects into one
  * reference. It maintains a table of resources to save and flushes them all
  * to a given output stream when you call the {@link #flush(ZipOutputStream)}
  * method. In the meantime, this class considers each call to {@link
  * #addUniqueResource(String,ResourceWriter)} and determines if an identical
  * resource (same size and checksum) already exists. If so, no new entry is
  * created and the name of the existing resource is returned.
  * <p>This class also creates a sequence of entry names that are guaranteed
  * to have no duplicates among everything added through {@link
  * #addUniqueResource(String,ResourceWriter)}. With this class, you must use
  * {@link #addUniqueResource(String,ResourceWriter)} to add all referenced
  * objects that may not be unique.</p>
  * <p>The table of resources is traversed in priority order (4 down to 0)
  * when flushing. This allows you to order the contents so that, for
  * instance, brushes show up before any of the shapes that may refer to
  * them, etc.</p>
  * <p>When a name is already taken, a number is inserted before its
  * extension, so "Image.png" becomes "Image 2.png". If the extension dot
  * comes before {@link #MINIMUM_RESOURCE_KEY_ROOT_LENGTH}, the number is
  * appended to the whole name instead.</p>
  */
public class ZipResourceManager implements ResourceManager {

    /** The smallest index of the extension dot for the extension to be kept
      * separate when renaming resources. For instance, "Image.png" is renamed
      * to "Image 2.png", but "A.xml" is renamed to "A.xml 2".
      */
    private final static int MINIMUM_RESOURCE_KEY_ROOT_LENGTH = 2;

    /**
     * May be null; every use below checks for null first.
     */
    FeedbackMonitor feedbackMonitor;

    /** Does it make sense to compare resources for identity. Normally, this is
     * a good idea, but when you trust that the resources will be unique, set
     * this to false and the ZipResourceManager will just add the resources
     * without checking. */
    boolean compareResources = true;

    public ZipResourceManager() {
    }
    public ZipResourceManager(FeedbackMonitor feedbackMonitor) {
        this.feedbackMonitor = feedbackMonitor;
    }
    public ZipResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources) {
        this.feedbackMonitor = feedbackMonitor;
        this.compareResources = compareResources;
    }

    /**
     * Counts only real writers, not placeholders, and is used as the progress maximum. Flush never
     * resets it.
     */
    int resourceCount = 0;
    private int method = ZipEntry.DEFLATED;
    public final static int DEFLATED = ZipOutputStream.DEFLATED;
    public final static int STORED = ZipOutputStream.STORED;

    public void setCompressionMethod(int method) {
        this.method = method;
    }
    public int getCompressionMethod() {
        return method;
    }

    /** A dummy object to denote that an object already exists with that name */
    private static Object placeHolder = new Object();

    /**
     * Holds upper-case names, so name clashes are found regardless of case.
     */
    Vector entryNames = new Vector();
    /**
     * Maps each queued name to its writer or to placeHolder. priorityTable always gets the same
     * keys as this table.
     */
    Hashtable writerTable = new Hashtable();
    Hashtable priorityTable = new Hashtable();

    /**
     * Each instance takes the next value of this shared counter, starting at 0.
     */
    private static long idCtr = 0;
    public final long id = idCtr++;
    public long getID() { return id; }

    /** Write all queued resources to the given stream, highest priority first. */
    public void flush(ZipOutputStream out) throws IOException {
        // The maximum counts only real writers, so placeholders do not advance the bar.
        if (feedbackMonitor != null) {
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setMaximum(resourceCount);
            feedbackMonitor.setIndeterminate(false);
        }

        int ctr = 0;
        // Entries are removed while the tables are being enumerated, so whole priority passes
        // repeat until nothing is left.
        while (writerTable.size() != 0) {
            for (int priority = 4; priority >= 0; priority--) {
                Integer priorityKey = new Integer(priority);

                for (Enumeration keys = writerTable.keys();
                     keys.hasMoreElements();) {
                    Object key = keys.nextElement();

                    // Every key put in writerTable is put in priorityTable at the same time, so
                    // this lookup finds an Integer.
                    if (priorityTable.get(key).equals(priorityKey)) {
                        String name = (String) key;
                        Object value = writerTable.get(key);

                        // A placeholder only reserves a name. It produces no zip entry and does
                        // not advance the counter.
                        if (value == placeHolder) { // nothing to write for a place holder
                        }
                        else {
                            ctr++;

                            ResourceWriter writer = (ResourceWriter) value;
                            // A deflated entry can be opened before its data is known. A stored
                            // entry is opened further down, once its size and CRC are known.
                            if (method == ZipOutputStream.DEFLATED)
                                out.putNextEntry(new ZipEntry(name));

                            if (feedbackMonitor != null) {
                                if (feedbackMonitor.isCancelled())
                                    throw new UserCancelledException();
                                feedbackMonitor.setProgress(ctr);
                                feedbackMonitor.setMaximum(resourceCount);
                                feedbackMonitor.setNote(
                                    Strings.Get("XMLZipWriter.SaveProgressWritingNote")+" "+name);
                            }

                            // Save the individual resource
                            if (method == ZipOutputStream.DEFLATED) {
                                writer.outputResource(out);
                            }
                            else if (method == ZipOutputStream.STORED) {
                                // A stored entry must have its size, compressed size and CRC set
                                // before putNextEntry. So the whole resource is buffered in memory
                                // first.
                                ByteArrayOutputStream bos =
                                    new ByteArrayOutputStream();
                                CRC32OutputStream crc = new CRC32OutputStream(bos);
                                writer.outputResource(crc);
                                bos.close();
                                crc.close();
                                byte[] bytes = bos.toByteArray();
                                ZipEntry ze = new ZipEntry(name);
                                ze.setMethod(ZipOutputStream.STORED);
                                ze.setCompressedSize(bytes.length);
                                ze.setSize(bytes.length);
                                ze.setCrc(crc.getChecksum());
                                out.putNextEntry(ze);
                                out.write(bytes);
                            }

                            // The exception is rethrown after logging which writer's entry failed
                            // to close.
                            try {
                                out.closeEntry();
                            }
                            catch (IOException ex) {
                                System.err.println(
                                    "Error occurred while trying to close zip entry \""+
                                    name+"\" with a "+
                                    writer.getClass().getName());
                                throw ex;
                            }
                        }

                        // Make certain to remove this writer
                        writerTable.remove(name);
                        // Keeps priorityTable's keys matching writerTable's, so the loop can end.
                        priorityTable.remove(name);
                    }
                }
            }
        }

        // Erase the lookup cache because we have seen all the contents
        sizeTable.clear();
    }

    /** Return a unique name for a resource. If the base name is unused, this
     * function will return that. If the base name is already used, a space
     * and a number starting at 2 are inserted before the extension. */
    public String getUniqueResourceName(String name) {
        // If we already have this entry in the list, pick a new name
        if (entryNames.contains(name.toUpperCase())) {
            // Split off the extension only if the dot is far enough into the name
            String root;
            String suffix;
            // Example: "Image.png" becomes "Image 2.png". In "A.xml" the dot is at index 1, below
            // the minimum of 2, so it becomes "A.xml 2".
            int i = name.lastIndexOf(".");
            if ((i == -1) ||
                (i < MINIMUM_RESOURCE_KEY_ROOT_LENGTH)) {
                root = name;
                suffix = "";
            }
            else {
                root = name.substring(0, i);
                suffix = name.substring(i);
            }
            root += " ";

            // Start counting at 2 so that Image 2.png goes with Image.png
            int ctr = 2;
            String newName = root+Integer.toString(ctr)+suffix;
            // Counting goes up from 2 until the upper-cased candidate is free, e.g. "Image 3.png"
            // when "IMAGE 2.PNG" is taken.
            while (entryNames.contains(newName.toUpperCase())) {
                ctr++;
                newName = root+Integer.toString(ctr)+suffix;
            }
            name = newName;
        }

        // Every returned name is reserved here. This includes a name that addUniqueResource then
        // drops because resourceCompare found a match.
        entryNames.add(name.toUpperCase());

        return name;
    }

    /** Add a resource under a unique name with the default priority of 2.
     * If an identical resource already exists, its name is returned instead.
     */
    public String addUniqueResource(String name, ResourceWriter writer) {
        return addUniqueResource(name, writer, 2);
    }

    /** Remove characters at or above 0x100 and whitespace from a string,
     * prefix names shorter than 3 characters with "rsrc" and keep at most the
     * last 60 characters. */
    private String strip(String s) {
        StringBuffer sb = new StringBuffer();

        for (int index = 0; index < s.length(); ++index) {
            char c = s.charAt(index);

            // Characters at or above 0x100 are dropped, as are space, tab and newline. Carriage
            // return is kept.
            if ((c >= 0x100) || isWhitespace(c)) {
                // continue; do nothing
            }
            else {
                sb.append(c);
            }
        }

        s = sb.toString();
        if (s.length() < 3) {
            // This check runs after stripping. "ab" becomes "rsrcab", and an empty result becomes
            // "rsrc".
            s = "rsrc"+s;
        }

        final int MAXLEN = 60;
        if (s.length() > MAXLEN) {
            // The tail is kept so the extension survives. A 75-character name loses its first 15
            // characters.
            s = s.substring(s.length() - MAXLEN);
        }

        return s;
    }

    /** Return true if this is a space, tab or newline. */
    private boolean isWhitespace(char c) {
        return ((c == ' ') ||
                (c == '\t') ||
                (c == '\n'));
    }

    /** Add the named resource with the given priority. If the named resource
     * already exists, this method will search for a name in the form name 2.ext,
     * name 3.ext, etc. until that name doesn't exist then store the writer there.
     * If an identical resource already exists, its name is returned instead.
     */
    public String addUniqueResource(
            String name,
            ResourceWriter writer,
            int priority) {
        // Clean the name first.
        name = strip(name);

        // The name is reserved before the comparison, even when an identical resource is found.
        String key = getUniqueResourceName(name);

        // When a match is found, nothing is queued and the caller gets the earlier resource's
        // name.
        String resourcename = resourceCompare(key, writer);
        if (resourcename != null) {
            return resourcename;
        }

        // A null writer reserves the name with a placeholder and is not counted.
        if (writer == null) {
            writerTable.put(key, placeHolder);
        } else {
            resourceCount++;
            writerTable.put(key, writer);
        }

        // Flush only visits priorities 4 down to 0.
        priorityTable.put(key, new Integer(priority));

        return key;
    }

    public String addResource(String name, ResourceWriter writer) {
        // Clean the name first.
        name = strip(name);

        // This does not touch entryNames, so getUniqueResourceName does not see this name. When
        // the exact key is already queued, the new writer is not stored and the name is returned
        // anyway.
        if (!writerTable.containsKey(name)) {
            if (writer == null) {
                writerTable.put(name, placeHolder);
            } else {
                resourceCount++;
                writerTable.put(name, writer);
            }

            priorityTable.put(name, new Integer(2));
        }
        return name;
    }

    // Names of compared resources, keyed by size and then by checksum
    Hashtable sizeTable = new Hashtable();

    public String resourceCompare(String name, ResourceWriter writer) {
        // Returning null means "no match", so the caller queues the writer under name.
        if (!compareResources) return null;

        if (writer == null || ! writer.isComparable()) {
            // No comparison reference, so quit without further comparison
            return null;
        }

        if (writer instanceof EncodedResourceWriter) {
            ((EncodedResourceWriter) writer).setCachingActive(true);
        }

        try {
            if (feedbackMonitor != null) {
                if (feedbackMonitor.isCancelled() || feedbackMonitor.isDone())
                    throw new UserCancelledException();
                feedbackMonitor.setIndeterminate(true);
                feedbackMonitor.setNote(
                    Strings.Get("XMLZipWriter.SaveProgressComparingNote")+" "+
                    name);
            }

            // The resource is output once here only to measure its size and checksum. It is output
            // again when flushed.
            CRCFakeOutputStream out = new CRCFakeOutputStream();
            writer.outputResource(out);
            out.close();
            int size = out.size();

            // Entries are looked up by size first, then by checksum. A match on both is taken as
            // identical without comparing bytes.
            Object key = new Integer(size);
            Hashtable innerTable = (Hashtable) sizeTable.get(key);
            if (innerTable == null) {
                // Size not seen yet, so start a table for it
                innerTable = new Hashtable();
                // The first resource of a given size records its checksum and reports no match.
                innerTable.put(new Long(out.getChecksum()), name);
                sizeTable.put(key, innerTable);
                return null;
            } else {
                key = new Long(out.getChecksum());
                Object v = innerTable.get(key);
                if (v != null) {
                    // An identical resource exists; reuse its name
                    return (String) v;
                } else {
                    // Same size with a new checksum: remember this name for later comparisons.
                    innerTable.put(key, name);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return null;
    }
}
