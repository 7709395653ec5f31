/*
 * Saves an XMLSaxSerializable object as a zip archive whose main entry is "document.xml", one of
 * the names XMLZipSaxReader treats as the document. run() first builds the whole archive in a
 * system temp file through a ZipResourceManager. It then copies that file to a "~~~" temp file
 * beside the destination and checks that the lengths match. Only then does it release any lock
 * supplied by the caller, delete the old destination and rename the copy into place. A monitor
 * given through setFeedbackMonitor is used only if it is set before run().
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

/**
 * Writes an object, implementing the XMLSaxSerializable interface, to a T4L Stax (zip) file
 */
public class XMLZipSaxWriter {
  public final File file;
  public final XMLSaxSerializable obj;
  boolean compareResources = true;

  final String originalXMLEntryName = "document.xml";

  /**
   * Optional lock on the destination. run() releases it and closes its channel just before
   * replacing the file, then drops the reference.
   */
  FileLock lock = null;
  FeedbackMonitor feedbackMonitor;

  public XMLZipSaxWriter(final File destination, final XMLSaxSerializable object) throws IOException {
    this(destination, object, true);
  }

  public XMLZipSaxWriter(final File destination, final XMLSaxSerializable object, final boolean compareResources) throws IOException {
    this(destination, object, compareResources, null);
  }

  public XMLZipSaxWriter(final File destination, final XMLSaxSerializable object, final boolean compareResources,
      final FileLock lock) throws IOException {
    // A null destination is rejected at construction rather than failing later inside run().
    if (destination == null) {
      throw new NullPointerException(Strings.Get("XMLZipWriter.OutputDestinationNullError")); //$NON-NLS-1$
    }
    this.file = destination;
    this.obj = object;
    this.compareResources = compareResources;
    this.lock = lock;
  }

  public void run() throws IOException {
    if (this.file.isDirectory()) {
      throw new IOException(Strings.Get("XMLZipWriter.NameSameAsDirectoryError") + this.file.getName() + "\".");
    }

    // The archive is built in the system temp directory, so a write that fails or is cancelled
    // leaves the destination untouched.
    final File temp = File.createTempFile("xml", null);
    temp.createNewFile();

    FileOutputStream fileOut;

    try {
      fileOut = new FileOutputStream(temp);
    }
    catch (final IOException e) {
      System.err.println("exists: " + this.file.exists() + " size: " + this.file.length());
      throw (e);
    }

    try {
      final ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));
      out.setMethod(ZipOutputStream.DEFLATED);
      out.setLevel(Deflater.BEST_COMPRESSION);

      final ZipResourceManager zipResourceManager = new ZipResourceManager(this.feedbackMonitor, this.compareResources);
      // The XML document is registered under the name "document.xml", with a resource writer that
      // also receives the manager; flush then writes the registered entries into out.
      zipResourceManager.addUniqueResource(this.originalXMLEntryName, new XMLSaxResourceWriter(this.obj, zipResourceManager), 4);
      zipResourceManager.flush(out);

      out.close();
    }
    catch (final Exception e) {
      // On any failure the file stream is closed quietly and the partial archive deleted before
      // the exception is rethrown.
      try {
        fileOut.close();
      }
      catch (final IOException e2) {}
      temp.delete();
      throw (e);
    }

    // Cancellation is checked once, after the archive is complete, so a cancelled save discards it
    // without touching the destination.
    if (this.feedbackMonitor != null && this.feedbackMonitor.isCancelled()) {
      temp.delete();
      throw new UserCancelledException();
    }

    // Finished writing data. Copy file to real file, or else handle appropriately
    String errmsg = null;

    // Created in the destination's own directory, so the final renameTo stays within one
    // directory.
    final File tempFile = File.createTempFile("~~~", ".tmp", this.file.getParentFile());

    if (tempFile == null) {
      errmsg = Strings.Get("XMLZipWriter.CreateError");
    }

    boolean copied = false;
    try {
      MiscIO.copyFile(temp, tempFile, this.feedbackMonitor, Strings.Get("XMLZipWriter.FinishingMessage"));
      copied = true;
    }
    catch (final Exception e) {
      // Keeps the copy error's message for the RuntimeException thrown further down.
      errmsg = e.getLocalizedMessage();
    }

    final long tempSize = temp.length();
    temp.delete();

    // Replacement goes ahead only when the copy finished and its length equals the staged
    // archive's. For example, 10240 bytes staged but 8192 copied sends the run to the diagnostic
    // branch.
    if (copied && (tempSize == tempFile.length())) {
      // The lock is released and its channel closed before the destination is deleted; errors
      // there are only logged, and the field is cleared either way.
      if (this.lock != null) {
        try {
          this.lock.release();
          this.lock.channel().close();
        }
        catch (final IOException e) {
          ErrorManager.println(e);
        }
        finally {
          this.lock = null;
        }
      }
      boolean b = true;
      if (this.file.exists()) {
        b = this.file.delete();
      }

      // If the old file cannot be deleted, the copy is removed and FileLockException reports the
      // destination as locked.
      if (b) {
        if (!tempFile.renameTo(this.file)) {
          throw new IOException("Cannot rename " + tempFile.getAbsolutePath() + " to " + this.file.getAbsolutePath());
        }
      }
      else {
        System.err.println("Cannot delete file: " + this.file);
        tempFile.delete();
        errmsg = Strings.Get("XMLZipWriter.CouldNotDelete", this.file.getName());

        throw new FileLockException(this.file, errmsg);
      }
    }
    else {
      // Dumps the state of the copy, the destination and the staged archive, then deletes the
      // copy.
      System.err.println("copied: " + copied);
      System.err.println("tempsize before delete: " + tempSize);
      if (tempFile != null) {
        System.err.println("tempFile: " + tempFile.getAbsolutePath());
        System.err.println("tempFile.length(): " + tempFile.length() + " tempFile.exists(): " + tempFile.exists());
        System.err.println("tempFile.canRead(): " + tempFile.canRead() + " tempFile.canWrite(): " + tempFile.canWrite());
      }
      if (this.file != null) {
        System.err.println("file: " + this.file.getAbsolutePath());
        System.err.println("file.length(): " + this.file.length() + " file.exists(): " + this.file.exists());
        System.err.println("file.canRead(): " + this.file.canRead() + " file.canWrite(): " + this.file.canWrite());
      }
      if (temp != null) {
        System.err.println("temp: " + temp.getAbsolutePath());
        System.err.println("temp.length(): " + temp.length() + " temp.exists(): " + temp.exists());
        System.err.println("temp.canRead(): " + temp.canRead() + " temp.canWrite(): " + temp.canWrite());
      }
      tempFile.delete();

      if (errmsg == null) {
        errmsg = Strings.Get("XMLZipWriter.CopyTempFileError", this.file.getName());
      }
      // No error is thrown when the monitor reports cancellation, so run() returns normally and
      // the destination is unchanged.
      if (this.feedbackMonitor == null || !this.feedbackMonitor.isCancelled()) {
        throw new RuntimeException(errmsg);
      }
    }
  }

  public void setFeedbackMonitor(final FeedbackMonitor feedbackMonitor) {
    this.feedbackMonitor = feedbackMonitor;
  }
}
