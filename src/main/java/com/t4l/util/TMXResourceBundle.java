package com.t4l.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The texts of one language from a TMX translation memory: each translation unit's tuid is a key,
 * and the seg of its tuv in that language is the value.
 */
public class TMXResourceBundle extends java.util.ResourceBundle {
  private final Hashtable table = new Hashtable();

  public TMXResourceBundle(File tmx, String language) throws IOException {
    Document doc;
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tmx);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
    NodeList units = doc.getElementsByTagName("tu");
    for (int i = 0; i < units.getLength(); i++) {
      Element tu = (Element)units.item(i);
      String key = tu.getAttribute("tuid");
      NodeList variants = tu.getElementsByTagName("tuv");
      for (int j = 0; j < variants.getLength(); j++) {
        Element tuv = (Element)variants.item(j);
        String lang = tuv.getAttribute("xml:lang");
        if (lang.length() == 0)
          lang = tuv.getAttribute("lang");
        if (!lang.equalsIgnoreCase(language))
          continue;
        NodeList segs = tuv.getElementsByTagName("seg");
        if (segs.getLength() > 0)
          table.put(key, segs.item(0).getTextContent());
      }
    }
  }

  protected Object handleGetObject(String key) {
    return table.get(key);
  }

  public Enumeration getKeys() {
    return Collections.enumeration(table.keySet());
  }

  /**
   * Returns def when the key has no text in this language.
   */
  public String getString(String key, String def) {
    String s = (String)table.get(key);
    return s == null ? def : s;
  }
}
