package com.t4l.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text encodings for web requests.
 */
public class EncodingUtils {
  /**
   * Encodes text as JavaScript's encodeURIComponent does: UTF-8 bytes as %XX, except letters,
   * digits and - _ . ! ~ * ' ( ).
   */
  public static String encodeURIComponent(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20").replaceAll("%21", "!")
          .replaceAll("%27", "'").replaceAll("%28", "(").replaceAll("%29", ")").replaceAll("%7E", "~");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
