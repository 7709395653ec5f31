package com.t4l.jmf;

import com.t4l.animation.FrameIterator;
import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.swing.JFrame;

/**
 * This class utilizes the JMF to do the grunt work of getting the next frame
 * from whatever you throw at it (that JMF can read). This class reports no
 * audio tracks.
 */

public class JMFFrameIterator extends FrameIterator {

  /**
   * Reads frames in order from the first video stream only. One buffer is always read ahead, so
   * hasNext can answer without blocking.
   */
  Processor processor;
  PushBufferStream stream;
  Buffer buffer;
  VideoFormat videoFormat;
  PushBufferDataSource pbds;
  BufferConverter bufferToImage;
  int width;
  int height;

  public static void main(String[] args) {
    openFile(null, true);
  }

  private static void openFile(File f, boolean printException) {
    if (f == null) {
      JFrame host = new JFrame();
      FileDialog fd = new FileDialog(host);
      fd.setVisible(true);
      // Cancelling the dialog throws before any timing starts, outside the catch below.
      if (fd.getFile() == null) {
        throw new NullPointerException();
      }
      f = new File(fd.getDirectory() + fd.getFile());
    }
    if (f == null) {
      throw new RuntimeException();
    }

    try {
      long t = System.currentTimeMillis();
      JMFFrameIterator i = new JMFFrameIterator(f);

      BufferedImage bi = null;

      while (i.hasNext()) {
        // The same image is reused for every frame after the first.
        bi = i.nextFrame(bi);
      }
      t = System.currentTimeMillis() - t;

      System.err.println(f.getName());
      System.err.println("\ttime: " + t);
    }
    catch (Exception e) {
      if (printException) {
        e.printStackTrace();
      }
    }
  }

  private boolean disposed = false;

  /**
   * Instantiates the importer and initializes the plugins.
   */
  public JMFFrameIterator(File file) throws MalformedURLException,
      IOException,
      NoDataSourceException, NoProcessorException {
    URL url = file.toURL();
    MediaLocator mediaSource = new MediaLocator(url);
    DataSource dataSource = Manager.createDataSource(mediaSource);

    // Create the processor and wait for it to pre-configure
    processor = Manager.createProcessor(dataSource);

    // The processor must reach Configured before Realized. On either failure it is closed before
    // throwing.
    boolean boolResult = waitForState(processor, processor.Configured);
    if (boolResult == false) {
      processor.close();
      throw new RuntimeException();
    }

    boolResult = waitForState(processor, processor.Realized);
    if (boolResult == false) {
      processor.close();
      throw new RuntimeException();
    }

    // Start processing
    dataSource = processor.getDataOutput();
    processor.start();

    if (dataSource instanceof PushBufferDataSource == false) {
      processor.close();
      throw new RuntimeException();
    }
    pbds = (PushBufferDataSource) dataSource;
    pbds.connect();
    buffer = new Buffer();

    PushBufferStream[] streams = pbds.getStreams();

    // The loop stops at the first video stream; other streams are left unread.
    for (int i = 0; i < streams.length && stream == null; i++) {
      Format format = streams[i].getFormat();

      if (format instanceof VideoFormat) {
        videoFormat = (VideoFormat) format;
        stream = streams[i];

        // Finally, set the converter to convert to an AWT Image
        bufferToImage = new BufferConverter(videoFormat);
      }
    }

    if (bufferToImage == null) {
      dispose();
      throw new RuntimeException("Failed to identify video track.");
    }
    Dimension d = videoFormat.getSize();
    width = d.width;
    height = d.height;

    // This primes the read-ahead. Media with no frames disposes here and leaves hasNext false.
    loadNextBuffer();
  }

  public AudioTrack[] getAudioTracks() {
    // Audio tracks are not extracted from the JMF stream, so this is always
    // an empty array.
    return new AudioTrack[0];
  }

  public Dimension getSize() {
    return new Dimension(width, height);
  }

  /**
   * Failures are swallowed so that dispose can run twice, once at end of media and again on an
   * error path.
   */
  public synchronized void dispose() {
    disposed = true;
    try {
      pbds.disconnect();
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    try {
      processor.close();
    }
    catch (Throwable t) {}
  }

  public int getImageType() {
    return BufferedImage.TYPE_INT_RGB;
  }

  public boolean hasNext() {
    return buffer != null;
  }

  private void loadNextBuffer() throws IOException {

    stream.read(buffer);
    if(buffer.isEOM()) {
      dispose();
      buffer = null;
    }
  }

  /**
   * If the dest image is null, it will be initialized properly for you.
   */
  public BufferedImage nextFrame(BufferedImage dest) {
    // After end of media this returns null and leaves dest untouched.
    if(buffer == null)
      return null;

    if(dest == null) {
      Dimension d = getSize();
      dest = new BufferedImage(d.width, d.height, getImageType());
    }

    if (disposed) {
      throw new IllegalStateException(
          "This importer has already been disposed.");
    }

    try {
      bufferToImage.loadBufferedImage(buffer, dest);
      // updates buffer to the next buffer that is available before returning
      loadNextBuffer();
    }
    catch (Throwable t) {
      t.printStackTrace();
      dispose();
      return null;
    }

    return dest;
  }

  public int getFrameLength (int n) { return 1; }

  /**
   * Frames are sequenced by order rather than by time, so each lasts one
   * unit: the time scale is the format's frame rate, or 1 when it is unknown.
   */
  public int getTimeScale() { return Math.max(1, Math.round(videoFormat.getFrameRate())); }

  public double getFrameLenth() {
    // JMF durations are in nanoseconds, so this gives microseconds (33,366,667 ns gives
    // 33366.667). It throws once buffer is null at the end.
    return (buffer.getDuration()/1000.0);
  }

  public int getFrameRate() { return -1; }

  Object stateLock = new Object();
  boolean stateFailed = false;

  /**
   * ControllerClosedEvent covers the error events, so any close counts as failure. Every event
   * wakes the waiter to recheck the state.
   */
  class StateListener implements ControllerListener {

    public void controllerUpdate(ControllerEvent ce) {
      // if there was an error, flag it
      if (ce instanceof ControllerClosedEvent) {
        stateFailed = true;
      }

      // all events notify on the state lock
      if (ce instanceof ControllerEvent) {
        synchronized (stateLock) {
          stateLock.notifyAll();
        }
      }
    }
  }

  /**
   * A new listener is added on each call and never removed. An interrupt is reported as failure.
   */
  private synchronized boolean waitForState(Processor p, int state) {
    p.addControllerListener(new StateListener());
    stateFailed = false;

    if (state == Processor.Configured) {
      p.configure();
    }
    else if (state == Processor.Realized) {
      p.realize();
    }

    // wait for the specified state, or an error
    synchronized (stateLock) {
      while (p.getState() < state && stateFailed == false) {
        try {
          stateLock.wait();
        } catch (InterruptedException ie) {
          return false;
        }
      }
    }

    if (stateFailed) {
      return false;
    }

    return true;
  }

}
