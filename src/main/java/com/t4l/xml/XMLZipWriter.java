/*
 * Saves an XMLSerializable object as a zip archive whose main entry is "main.xml", the other name
 * XMLZipSaxReader accepts as the document. run() stages the archive in a system temp file, copies
 * it beside the destination, and compares the lengths. It then releases any caller-supplied lock
 * and swaps the copy in for the old file by delete and rename. The steps match XMLZipSaxWriter;
 * only the serializer type, the resource writer and the entry name differ.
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

public class XMLZipWriter {
  public final File file;
  public final XMLSerializable obj;
  boolean compareResources = true;

  /**
   * Not final, so other code in the package can change the entry name before run(). The reader
   * recognises only names containing "document.xml" or "main.xml" as the document.
   */
  String originalXMLEntryName = "main.xml";

  /**
   * Lock held by the caller on the destination; it is released only once a verified copy is ready
   * to replace the file.
   */
  FileLock lock = null;
  FeedbackMonitor feedbackMonitor;

  public XMLZipWriter(final File destination, final XMLSerializable object) throws IOException {
    this(destination, object, true);
  }

  public XMLZipWriter(final File destination, final XMLSerializable object, final boolean compareResources) throws IOException {
    this(destination, object, compareResources, null);
  }

  public XMLZipWriter(final File destination, final XMLSerializable object, final boolean compareResources,
      final FileLock lock) throws IOException {
    // Fails at construction so that run() can assume file is non-null.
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

    // Staging archive in the system temp directory; the destination is not touched until the copy
    // below has been verified.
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
      // Registers the serialized object under the name "main.xml"; flush writes every registered
      // entry into the zip stream.
      zipResourceManager.addUniqueResource(this.originalXMLEntryName, new XMLResourceWriter(this.obj, zipResourceManager), 4);
      zipResourceManager.flush(out);

      out.close();
    }
    catch (final Exception e) {
      // Any write failure closes the stream quietly, deletes the staging file and rethrows the
      // original exception.
      try {
        fileOut.close();
      }
      catch (final IOException e2) {}
      temp.delete();
      throw (e);
    }

    // Checked once, after the archive is complete, so a save cancelled during writing never
    // reaches the destination.
    if (this.feedbackMonitor != null && this.feedbackMonitor.isCancelled()) {
      temp.delete();
      throw new UserCancelledException();
    }

    // Finished writing data. Copy file to real file, or else handle appropriately
    String errmsg = null;

    // Placed next to the destination so that renameTo moves it within one directory.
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
      errmsg = e.getLocalizedMessage();
    }

    final long tempSize = temp.length();
    temp.delete();

    // Example: a staged archive of 4096 bytes is swapped in only when the copy also measures 4096
    // bytes and the copy did not throw.
    if (copied && tempSize == tempFile.length()) {
      // Releasing the lock and closing its channel comes before the delete; errors are logged and
      // the lock reference is cleared either way.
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

      // A destination that cannot be deleted ends in FileLockException after the copy is removed;
      // a failed rename after a successful delete throws IOException.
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
      // Prints the state of all three files for diagnosis before deleting the copy.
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
      // When the monitor reports cancellation, run() returns quietly and leaves the destination as
      // it was.
      if (this.feedbackMonitor == null || !this.feedbackMonitor.isCancelled()) {
        throw new RuntimeException(errmsg);
      }
    }
  }

  public void setFeedbackMonitor(final FeedbackMonitor feedbackMonitor) {
    this.feedbackMonitor = feedbackMonitor;
  }
}
