/*
 * Loads and saves a PreferenceManager's values as Properties, and reports whether its store is
 * writable or hidden, its file, and external-resource support.
 */
package com.t4l.prefs;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Where a PreferenceManager reads and writes its values.
 */
public interface PreferenceStorageHandler {
  public Properties load() throws IOException;

  public void save(Properties info) throws IOException;

  public boolean canWrite();

  public boolean isHidden();

  public File getFile();

  public boolean supportExternalResources();
}
