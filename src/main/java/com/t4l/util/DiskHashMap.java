package com.t4l.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map whose values live in a file, so large tables (such as a spelling dictionary) need not
 * stay in memory. Keys and file positions are kept in memory, and recently read values are kept
 * in a cache of limited size. Values must be Serializable.
 */
public class DiskHashMap {
  private final RandomAccessFile file;
  private final Map index = new HashMap();
  private final long cacheLimit;
  private long cacheSize = 0;
  private final LinkedHashMap cache = new LinkedHashMap(16, 0.75f, true);
  private long end = 0;

  /**
   * Uses a new temporary file, deleted when the program ends.
   */
  public DiskHashMap(int initialFileLength, int cacheBytes) throws IOException {
    this(createTempFile(), initialFileLength, cacheBytes);
  }

  /**
   * @param initialFileLength space reserved in the file at once
   * @param cacheBytes how many bytes of values to keep in memory
   */
  public DiskHashMap(File f, int initialFileLength, int cacheBytes) throws IOException {
    file = new RandomAccessFile(f, "rw");
    try {
      file.setLength(Math.max(file.length(), initialFileLength));
    } catch (IOException e) {
      file.close();
      throw e;
    }
    cacheLimit = cacheBytes;
  }

  private static File createTempFile() throws IOException {
    File f = File.createTempFile("diskhashmap", ".dat");
    f.deleteOnExit();
    return f;
  }

  /**
   * Closes the file; the map cannot be used afterwards.
   */
  public synchronized void close() throws IOException {
    file.close();
  }

  /**
   * Stores the value at the end of the file; an older value for the key is left unused there.
   */
  public synchronized Object put(Object key, Object value) {
    Object old = get(key);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      out.close();
      byte[] data = bytes.toByteArray();
      file.seek(end);
      file.writeInt(data.length);
      file.write(data);
      index.put(key, new Long(end));
      end += 4 + data.length;
      remember(key, value, data.length);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return old;
  }

  /**
   * Returns null for a key that was never put.
   */
  public synchronized Object get(Object key) {
    Object[] cached = (Object[])cache.get(key);
    if (cached != null)
      return cached[0];
    Long position = (Long)index.get(key);
    if (position == null)
      return null;
    try {
      file.seek(position.longValue());
      byte[] data = new byte[file.readInt()];
      file.readFully(data);
      Object value = new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
      remember(key, value, data.length);
      return value;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void remember(Object key, Object value, int length) {
    Object[] old = (Object[])cache.remove(key);
    if (old != null)
      cacheSize -= ((Integer)old[1]).intValue();
    cache.put(key, new Object[] { value, new Integer(length) });
    cacheSize += length;
    while (cacheSize > cacheLimit && cache.size() > 1) {
      Object eldest = cache.keySet().iterator().next();
      cacheSize -= ((Integer)((Object[])cache.remove(eldest))[1]).intValue();
    }
  }
}
