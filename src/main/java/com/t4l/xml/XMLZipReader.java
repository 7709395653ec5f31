package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

/**
 * Reads a saved document's zip like XMLZipSaxReader, and parses its XML entry with XMLParser into
 * a tree of XMLTags.
 */
public class XMLZipReader extends XMLZipSaxReader {
  private XMLTag mainTag;

  public XMLZipReader(final File file, final FeedbackMonitor monitor,
      final String[] ignorableEntries, final boolean resolveFiles, final Cancellable cancellable) throws IOException {
    super(file, monitor, ignorableEntries, resolveFiles, cancellable);
  }

  public XMLZipReader(final File file, final FeedbackMonitor monitor, final boolean makeIndeterminate,
      final String[] ignorableEntries, final boolean resolveFiles, final Cancellable cancellable) throws IOException {
    super(file, monitor, makeIndeterminate, ignorableEntries, resolveFiles, cancellable);
  }

  public XMLZipReader(final URL url, final long estimatedSize,
      final FeedbackMonitor monitor, final String[] ignorableEntries, final Cancellable cancellable) throws Exception {
    super(url, estimatedSize, monitor, ignorableEntries, cancellable);
  }

  public XMLZipReader(final AuthenticatingURL url, final long estimatedSize,
      final FeedbackMonitor monitor, final String[] ignorableEntries, final Cancellable cancellable) throws Exception {
    super(url, estimatedSize, monitor, ignorableEntries, cancellable);
  }

  /**
   * Returns the root of the parsed XML, whose "document" tag holds the saved object, or null if
   * read() found no XML entry. The XML is parsed on the first call.
   */
  public XMLTag getMainTag() throws IOException {
    if (this.mainTag == null) {
      final StaxDocumentReader documentReader = getDocumentReader();
      if (documentReader == null) {
        return null;
      }
      this.mainTag = new XMLParser(documentReader.getFile()).getTags();
      try {
        documentReader.close();
      }
      catch (final XMLStreamException e) {
        throw new IOException(e.getMessage());
      }
    }
    return this.mainTag;
  }
}
