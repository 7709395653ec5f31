package com.t4l.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the RFC 822 form that RSS feeds use, e.g. "Tue, 15 Dec 2026 08:30:00 +0000".
 */
public class RFCDateFormat {
  /**
   * Formats the date, or the current time when it is null.
   */
  public static String formatDate(Date d) {
    if (d == null)
      d = new Date();
    return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(d);
  }
}
