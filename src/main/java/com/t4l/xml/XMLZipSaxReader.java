/*
 * Unpacks a zipped document. The entry whose name contains "document.xml" or "main.xml" is copied
 * to a temporary file and wrapped in a StaxDocumentReader. Every other entry that is not filtered
 * out is extracted to its own temporary file and recorded in resourceMap. read() chooses between
 * two routes. On a Mac with a writable file it lists the entries from a ZipFile and hands them to
 * four polling worker threads; otherwise, or if that route throws, it walks a ZipInputStream in
 * order. Both routes send each entry through readEntry, so claimDocument, resourceMap and the
 * monitor are shared across threads, and getDocumentReader() returns null until read() has found
 * the document.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads a T4L Stax (zip) file
 */
public class XMLZipSaxReader {
  /**
   * Rejects a directory with UnsupportedFileException and otherwise returns the same File, so the
   * call can sit inline in the constructor chain and in read().
   */
  private static File checkFile(final File file) {
    if (file.isDirectory()) {
      throw new UnsupportedFileException("The file \"" + file.getName() + "\" is actually a directory, and so it cannot be loaded as a saved document.");
    }
    return file;
  }

  /**
   * Maps each extracted entry's last path segment to a file URL of its temporary copy, for example
   * "pic.png" from "res/pic.png". On the zip route it is filled from worker threads, and
   * Hashtable's own locking covers those concurrent puts.
   */
  public final Hashtable resourceMap = new Hashtable();
  private StaxDocumentReader documentReader;
  /**
   * Used for progress. It holds the file length or the caller's estimate: a negative value makes
   * the monitor indeterminate, only a positive one sets a maximum, and zero sets neither.
   */
  private final long estimatedSize;
  private InputStream inputStream;
  private File file;
  private AuthenticatingURLConnection urlConnection;
  private final FeedbackMonitor monitor;
  private Cancellable cancellable;
  private final String[] ignorableEntries;
  private File resolveAgainst;

  /**
   * Reads just far enough to learn the document type. The "*" filter stops every non-document
   * entry from being extracted. Any failure returns null instead of throwing, including an archive
   * with no document entry, because doc is then null. The document reader is closed before
   * returning.
   */
  public static String getFileType(final File file) {
    try {
      final XMLZipSaxReader reader = new XMLZipSaxReader(file, null, new String[] { "*" }, true, null);
      reader.read();
      final StaxDocumentReader doc = reader.getDocumentReader();
      final String type = doc.getDocumentType();
      doc.close();
      return type;
    } catch (final Exception e) {
      return null;
    }
  }

  public StaxDocumentReader getDocumentReader() {
    return this.documentReader;
  }

  /**
   * Lets exactly one entry become the document, even when workers reach several matching names at
   * once. The check and the set run under the instance lock, so the first caller gets true and
   * every later one gets false until read_zipfile resets the flag.
   */
  private synchronized boolean claimDocument() {
    if (this.foundXMLFileYet) {
      return false;
    }
    this.foundXMLFileYet = true;
    return true;
  }

  private final void readEntry(final ZipEntry entry, final InputStream in) throws IOException {
    // Handle legacy case, where entry name is not constant.
    //
    String name = entry.getName();
    // This is a substring match, so "old/main.xml" also counts. claimDocument is evaluated last,
    // so a name that doesn't match never claims. A second matching name falls through to the
    // resource branch and is extracted like any other entry.
    if ((name.indexOf("document.xml") != -1 || name.indexOf("main.xml") != -1) && claimDocument()) {
      try {
        final File tempFile = FileManager.createTempFile(-1, null, "doc", "xml", true);
        MiscIO.readFileFromInputStream(tempFile, in, -1, "xml");
        this.documentReader = new StaxDocumentReader(tempFile, this.file);
        foundXMLFileYet = true;
      }
      catch (final Exception e) {
        // Any failure, including one from StaxDocumentReader, is rethrown as an IOException
        // carrying only the message, so the callers' IOException handling applies.
        throw new IOException(e.getMessage());
      }
    }
    else if (!(name.endsWith(".DS_Store") || name.startsWith("__MACOSX/"))) {
      // Check the 'no extract' list, if it's not there, then extract the resource.
      //
      boolean shouldUnzip = true;
      // An entry is skipped when its name without suffix, or its full name, equals a non-null list
      // item, or when the first item is "*", which skips everything. For example, the list
      // {"thumb.png"} skips the entry "thumb.png". A null list extracts everything.
      if (this.ignorableEntries != null) {
        final String nameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(name);
        for (int i = 0; i < this.ignorableEntries.length; i++) {
          final String ignoreThisEntry = this.ignorableEntries[i];
          if (ignoreThisEntry != null && (nameWithoutSuffix.equals(ignoreThisEntry) || this.ignorableEntries[0].equals("*") || name.equals(ignoreThisEntry))) {
            shouldUnzip = false;
          }
        }
      }
      if (shouldUnzip) {
        String suffix = "";
        // Only the last path segment is kept. Entries with the same file name in different folders
        // therefore share one resourceMap key, and whichever is stored last wins.
        if (name.indexOf("/") != -1) {
          name = name.substring(name.lastIndexOf("/") + 1);
        }

        final StringBuffer sb = new StringBuffer();

        // Builds the root for the temp file name. Spaces, letters and digits are kept, and a dot
        // is kept only at the position of the last dot in name. Example: "my-pic (1).png" becomes
        // "mypic 1.png".
        for (int i = 0; i < name.length(); i++) {
          final char c = name.charAt(i);
          if (c == ' ' || Character.isLetterOrDigit(c) || c == '.' && i == name.lastIndexOf('.')) {
            sb.append(c);
          }
        }
        String rootName = sb.toString();

        // The suffix is split off only when the last dot lies within the final five characters.
        // Example: "mypic 1.png" has length 11 and its dot at 7, which is above 5, giving root
        // "mypic 1" and suffix ".png". A name of six characters or fewer, such as "a.jpeg", keeps
        // the suffix "" and the root "a.jpeg".
        if (rootName.length() > 6 // Otherwise, rootName.length() - 6 might be a negative number
            && rootName.lastIndexOf(".") > rootName.length() - 6) {
          suffix = rootName.substring(rootName.lastIndexOf("."));
          rootName = rootName.substring(0, rootName.length() - suffix.length());
        }

        final File tempFile = FileManager.createTempFile(-1, null, rootName, suffix, true);
        try {
          MiscIO.readFileFromInputStream(tempFile, in, -1, suffix);
          // The key is the unsanitized segment name, while the URL points at the sanitized temp
          // file.
          this.resourceMap.put(name, tempFile.toURI().toURL());
        }
        catch (final IOException e) {
          // Printed before propagating so the log shows which entry failed.
          System.err.println(entry);
          throw e;
        }
      }
    }
  }

  // This set of objects is used specifically to carry out zlib decompression in as quick a manner as possible.
  //

  boolean foundXMLFileYet = false;
  /**
   * Shared by the dispatcher and the workers; each worker opens its own entry stream from it.
   */
  ZipFile zipFile;
  /**
   * Work stack, filled completely before the workers start. Only the dispatching thread pops it,
   * so entries are handed out in reverse of the archive's listing.
   */
  Stack zipEntries = new Stack();
  /**
   * Cleared by the dispatcher when the stack empties or the monitor is done. Workers keep looping
   * while it is set or while they still hold an entry.
   */
  volatile boolean reading = false;
  /**
   * Holds the last IOException any worker hit; read_zipfile rethrows it after all the threads have
   * ended.
   */
  volatile IOException workerFailure;

  /**
   * Polls a one-entry slot. The dispatcher fills the slot only when it is null, and the worker
   * clears it in finally after processing, so a null slot marks the worker as idle.
   */
  class WorkerRunnable implements Runnable {
    volatile ZipEntry entry;

    public void setEntry(final ZipEntry entry) {
      this.entry = entry;
    }

    @Override
    public void run() {
      // The loop exits only once reading is false and the slot is empty. An entry handed over just
      // before reading drops is therefore still processed.
      while (XMLZipSaxReader.this.reading || this.entry != null) {
        if (this.entry != null) {
          try {
            readEntry(this.entry, XMLZipSaxReader.this.zipFile.getInputStream(this.entry));

            // Cancellation is noticed only after an entry is done. Progress counts finished
            // entries, and the read-then-set runs under the outer instance lock so concurrent
            // workers do not lose increments.
            if (XMLZipSaxReader.this.monitor != null) {
              if (XMLZipSaxReader.this.monitor.isDone()) {
                throw new UserCancelledException();
              }
              synchronized (XMLZipSaxReader.this) {
                XMLZipSaxReader.this.monitor.setProgress(XMLZipSaxReader.this.monitor.getProgress() + 1);
              }
            }
          }
          catch (final IOException e1) {
            e1.printStackTrace();
            // The failure is recorded rather than thrown, so the thread keeps serving entries; a
            // later failure overwrites an earlier one.
            XMLZipSaxReader.this.workerFailure = e1;
          }
          finally {
            // Clearing the slot even after a failure frees the worker for its next entry and lets
            // its loop end once reading drops.
            this.entry = null; // mark it done
          }
        }
        else {
          try {
            Thread.sleep(50);
          }
          catch (final InterruptedException e1) {
            Thread.yield();
          }
        }
      }
    }
  }

  /**
   * Returns the stream route's checksum, or -1 when the multi-threaded zip route succeeded. The
   * zip route is tried only on a Mac, for a file-based reader whose file is writable. Any
   * Throwable from it is logged, and the whole archive is then read again as a stream.
   */
  public long read() throws IOException {
    boolean hasRead = false;

    // This little hack will allow for the reading with multiple threads, perhaps with much faster performance.
    //
    try {
      if (OSTricks.usingMac && this.inputStream == null && checkFile(this.file).canWrite()) {
        read_zipfile();
        hasRead = true;
      }
    }
    catch (final Throwable e) {
      // Log it and fall back to reading as a stream.
      //
      ErrorManager.println(e);
      hasRead = false;
    }
    if (!hasRead) {
      try {
        if (this.inputStream == null) {
          // Opened only for file-based readers; stream and URL readers arrive with inputStream
          // already set.
          this.inputStream = new FileInputStream(checkFile(this.file));
        }

        return read_inputstream();
      }
      catch (final IOException e) {
        // An IOException whose message contains this locking text is rethrown as
        // FileLockedException naming the file; every other IOException propagates unchanged.
        if (e.getMessage() != null && e.getMessage().indexOf("another process has locked a portion of the file") != -1) {
          throw new FileLockedException(e, this.file);
        }

        throw e;
      }
      finally {
        // Closes the source on every outcome, including a stream that was passed in to a stream or
        // URL reader.
        if (this.inputStream != null) {
          try {
            this.inputStream.close();
          }
          catch (final IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return -1;
  }

  // Read the file as an input stream, one entry after another.
  //
  private long read_inputstream() throws IOException {
    // Counting wrapper: its byte count drives progress, and its checksum becomes the return value.
    final MeasuredInputStream measured = new MeasuredInputStream(this.inputStream);

    if (this.monitor != null) {
      if (this.monitor.isCancelled()) {
        throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
      }

      // Progress on this route is measured in bytes, so the maximum is the estimated size, cast to
      // int.
      this.monitor.setIndeterminate(this.estimatedSize < 0L);
      if (this.estimatedSize > 0L) {
        this.monitor.setMaximum((int) this.estimatedSize);
        this.monitor.setProgress(0);
      }
    }

    final ZipInputStream zipIn = new ZipInputStream(new XMLZipInputStream(measured));
    ZipEntry entry = zipIn.getNextEntry();
    while (entry != null) {
      // Both the monitor and cancellable are checked between entries, so an entry already being
      // extracted finishes first.
      if (this.monitor != null) {
        if (this.monitor.isCancelled()) {
          throw new UserCancelledException();
        }
        this.monitor.setProgress((int) measured.getBytesRead());
      }
      if (this.cancellable != null && this.cancellable.isCancelled()) {
        throw new UserCancelledException();
      }
      readEntry(entry, zipIn);
      // closeEntry skips any unread bytes of the entry, so getNextEntry starts at the next header.
      zipIn.closeEntry();
      entry = zipIn.getNextEntry();
    }

    if (this.monitor != null) {
      this.monitor.setProgress(this.monitor.getMaximum());
    }

    measured.close();
    this.inputStream.close();
    if (this.urlConnection != null) {
      this.urlConnection.disconnect();
    }

    // Checksum over the bytes read through the measuring stream.
    return measured.getChecksum().getValue();
  }

  /**
   * Resets the shared flags, pushes every entry onto the stack and starts four workers. It then
   * dispatches at most one entry per 10 ms pass to the first idle worker; when all four are busy,
   * the pass just sleeps. Finally it polls until every thread has ended and rethrows any recorded
   * worker failure.
   */
  private void read_zipfile() throws IOException {
    try {
      this.foundXMLFileYet = false;
      this.workerFailure = null;
      this.reading = true;
      final WorkerRunnable w1 = new WorkerRunnable();
      final WorkerRunnable w2 = new WorkerRunnable();
      final WorkerRunnable w3 = new WorkerRunnable();
      final WorkerRunnable w4 = new WorkerRunnable();
      final Thread t1 = new Thread(w1, "Worker 1");
      final Thread t2 = new Thread(w2, "Worker 2");
      final Thread t3 = new Thread(w3, "Worker 3");
      final Thread t4 = new Thread(w4, "Worker 4");
      final WorkerRunnable[] workers = { w1, w2, w3, w4 };
      final Thread[] threads = { t1, t2, t3, t4 };

      // Opening through OurZipFile also writes its marker byte when the file is writable.
      this.zipFile = new OurZipFile(this.file);
      final Enumeration e = this.zipFile.entries();
      while (e.hasMoreElements()) {
        final ZipEntry ze = (ZipEntry) e.nextElement();
        this.zipEntries.push(ze);
        // cancellable is consulted only while the entries are listed; once the workers start, only
        // the monitor stops the run.
        if (this.cancellable != null && this.cancellable.isCancelled()) {
          throw new UserCancelledException();
        }
      }

      if (this.monitor != null) {
        if (this.monitor.isDone()) {
          throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
        }

        this.monitor.setIndeterminate(this.estimatedSize < 0L);
        if (this.estimatedSize > 0L) {
          // Unlike the stream route, progress here counts entries, which matches the one-step
          // increments in WorkerRunnable.
          this.monitor.setMaximum(this.zipEntries.size());
          this.monitor.setProgress(0);
        }
      }

      // Start threads
      for (int i = 0; i < threads.length; i++) {
        threads[i].start();
      }

      // Dispatch entries
      while (this.reading) {
        // reading is cleared before throwing so that idle workers leave their loops.
        if (this.monitor != null && this.monitor.isDone()) {
          this.reading = false;
          throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
        }

        // Find open worker
        this.reading = !this.zipEntries.empty();
        if (this.reading) {
          search: for (int i = 0; i < workers.length; i++) {
            final WorkerRunnable w = workers[i];
            if (w.entry == null) {
              w.setEntry((ZipEntry) this.zipEntries.pop());
              break search;
            }
          }
          // Idle briefly.
          try {
            Thread.sleep(10);
          }
          catch (final InterruptedException e1) {
            Thread.yield();
          }
        }
      }

      // Idle-wait until all working threads are done
      boolean threadalive = true;
      // Polls the four threads with 10 ms sleeps instead of joining them, and ends only when none
      // is alive.
      while (threadalive) {
        boolean ttest = false;
        for (int i = 0; i < threads.length; i++) {
          if (threads[i].isAlive()) {
            ttest = true;
          }
        }
        threadalive = ttest;

        try {
          Thread.sleep(10);
        }
        catch (final InterruptedException e1) {
          Thread.yield();
        }
      }

      // Thrown after every worker has stopped, so the catch block below closes the zip while no
      // worker is reading it.
      if (this.workerFailure != null) {
        throw this.workerFailure;
      }

      // The normal close goes through OurZipFile.close and so also writes its closing marker byte.
      this.zipFile.close();
      if (this.monitor != null) {
        this.monitor.setProgress(this.monitor.getMaximum());
      }
    }
    catch (final Exception e) {
      // foundXMLFileYet is cleared so the stream fallback in read() can claim the document entry
      // again. The zip is released before the exception is rethrown.
      this.reading = false;
      this.foundXMLFileYet = false;
      if (this.zipFile != null) {
        try {
          // Released without the closed mark, so the stream read that follows still finds a zip.
          final OurZipFile z = (OurZipFile) this.zipFile;
          if (z.r != null) {
            z.r.close();
            z.r = null;
          }
          z.close();
        }
        catch (final IOException e2) {
          ErrorManager.println(e2);
        }
      }
      throw e;
    }
  }

  /**
   * File-based reader. inputStream stays null, so read() picks its route from the file and checks
   * then that the file is not a directory.
   */
  public XMLZipSaxReader(final File file, final FeedbackMonitor monitor,
      final String[] ignorableEntries, final boolean resolveFiles, final Cancellable cancellable) throws IOException {
    this.file = file;
    this.estimatedSize = file.length();
    this.monitor = monitor;
    this.ignorableEntries = ignorableEntries;
    this.cancellable = cancellable;
    this.inputStream = null;
    if (resolveFiles) {
      this.resolveAgainst = file;
    }
  }

  /**
   * Stream-based reader. Because inputStream is set, read() skips the zip route, reads the given
   * stream and closes it afterwards.
   */
  public XMLZipSaxReader(final InputStream in, final long estimatedSize,
      final FeedbackMonitor monitor, final String[] ignorableEntries, final Cancellable cancellable) throws IOException {
    this.estimatedSize = estimatedSize;
    this.inputStream = in;
    this.monitor = monitor;
    this.ignorableEntries = ignorableEntries;
    this.cancellable = cancellable;
    this.file = null;
    this.resolveAgainst = null;
  }

  /**
   * Validates the file before delegating, then sets the monitor's indeterminate flag.
   * read_inputstream or read_zipfile set that flag again from estimatedSize.
   */
  public XMLZipSaxReader(final File file, final FeedbackMonitor monitor, final boolean makeIndeterminate,
      final String[] ignorableEntries, final boolean resolveFiles, final Cancellable cancellable) throws IOException {
    this(checkFile(file), monitor, ignorableEntries, resolveFiles, cancellable);
    if (monitor != null) {
      monitor.setIndeterminate(makeIndeterminate);
    }
  }

  public XMLZipSaxReader(final URL url, final long estimatedSize,
      final FeedbackMonitor monitor, final String[] ignorableEntries, final Cancellable cancellable) throws Exception {
    this(new AuthenticatingURL(url), estimatedSize, monitor, ignorableEntries, cancellable);
  }

  /**
   * Opens the connection during construction, so connection errors surface here; read_inputstream
   * disconnects it after the last entry.
   */
  public XMLZipSaxReader(final AuthenticatingURL url, final long estimatedSize,
      final FeedbackMonitor monitor, final String[] ignorableEntries, final Cancellable cancellable) throws Exception {
    this((InputStream) null, estimatedSize, monitor, ignorableEntries, cancellable);

    this.urlConnection = url.openConnection();
    this.inputStream = this.urlConnection.getInputStream();
  }

  /**
   * A ZipFile that, when the file is writable, also holds a read-write handle and writes a marker
   * byte at offset 0. It writes one on open and another on close. If that handle cannot be set up,
   * the error is rethrown as IOException, which sends read() to the stream route.
   */
  class OurZipFile extends ZipFile {
    RandomAccessFile r;

    public OurZipFile(final File file) throws ZipException, IOException {
      super(file);
      if (file.canWrite()) {
        try {
          r = new RandomAccessFile(file, "rw");
          r.write('P'); // P means opened
        }
        catch (final Exception e) {
          r = null;
          throw new java.io.IOException(e.toString());
        }
      }
    }

    @Override
    public void close() throws IOException {
      // The zip itself is closed first; the marker is written afterwards through the separate
      // handle.
      super.close();
      if (r != null) {
        r.seek(0L);
        r.write('O'); // O means closed
        r.close();
      }
    }
  }
}
