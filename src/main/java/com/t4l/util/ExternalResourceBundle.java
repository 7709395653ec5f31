/*
 * Loads resource bundles from .properties files outside the class path. read returns null for a
 * missing or unreadable file. getBundle(File) turns that null into a MissingResourceException.
 * getBundle(File, Locale) chains base, language and language_country files, each found file taking
 * the previous bundle as its parent, and returns the most specific one.
 */
package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A resource bundle read from a .properties file outside the class path, such as
 * "Tutorials/index.properties". For a locale, "index_fr_CA.properties" and "index_fr.properties"
 * beside it are consulted first, each falling back to the next.
 */
public class ExternalResourceBundle extends PropertyResourceBundle {

  public ExternalResourceBundle(InputStream in) throws IOException {
    super(in);
  }

  /**
   * Reads the file itself.
   */
  public static ResourceBundle getBundle(File file) {
    ResourceBundle b = read(file);
    if (b == null)
      throw new MissingResourceException("Can't read " + file, ExternalResourceBundle.class.getName(), "");
    return b;
  }

  public static ResourceBundle getBundle(File file, Locale locale) {
    // Throws MissingResourceException when the base file is unreadable, even if localized files
    // exist.
    ExternalResourceBundle bundle = (ExternalResourceBundle)getBundle(file);
    if (locale == null)
      return bundle;
    String name = file.getName();
    String suffix = "";
    // A name without ".properties" gets an empty suffix, so "index" with French tries "index_fr".
    if (name.endsWith(".properties")) {
      suffix = ".properties";
      name = name.substring(0, name.length() - suffix.length());
    }
    String language = locale.getLanguage();
    String country = locale.getCountry();
    if (language.length() > 0) {
      // For fr_CA and "index.properties", this tries "index_fr.properties", then
      // "index_fr_CA.properties"; lookups then go fr_CA, fr, base.
      ExternalResourceBundle b = read(new File(file.getParentFile(), name + "_" + language + suffix));
      if (b != null) {
        b.setParent(bundle);
        bundle = b;
      }
      if (country.length() > 0) {
        b = read(new File(file.getParentFile(), name + "_" + language + "_" + country + suffix));
        if (b != null) {
          b.setParent(bundle);
          bundle = b;
        }
      }
    }
    return bundle;
  }

  private static ExternalResourceBundle read(File f) {
    // A missing file or a folder gives null without an error.
    if (!f.isFile())
      return null;
    InputStream in = null;
    try {
      in = new FileInputStream(f);
      return new ExternalResourceBundle(in);
    } catch (IOException e) {
      // A read failure counts as missing: the locale variant is skipped.
      e.printStackTrace();
      return null;
    } finally {
      // Errors on close are ignored because the bundle has already been read.
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {
      }
    }
  }
}
