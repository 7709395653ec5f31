/*
 * Reads a RandomAccessFile through the InputStream interface while keeping its own logical
 * position, pos. Each read first seeks the file to pos if the file pointer has moved, then
 * advances pos by the bytes actually read. mark, reset and skip only change pos. size is the file
 * length captured when the stream is built.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A convenience class for turning a RandomAccessFile into an
 * InputStream.
 */
public class RandomAccessFileInputStream extends InputStream {

  byte[] b = new byte[ 4096 ];

  long size;
  RandomAccessFile r;
  private long pos = 0;

  public RandomAccessFileInputStream( File file )
      throws IOException {
    r = new RandomAccessFile( file, "r" );
    // size is captured once here and is read only by available.
    size = file.length();
  }

  public RandomAccessFileInputStream( File file, long position )
      throws IOException {
    this(file);
    // The start must lie in the range 0 to length minus 1. Otherwise the file opened by this(file)
    // is closed before the exception is thrown.
    if( position < file.length() && position >= 0 )
      this.pos = position;
    else {
      r.close();
      throw new IllegalArgumentException( "Requested position: " + position +
          " file length: " + file.length() );
    }
  }

  public int available()
      throws IOException {

    // The count is capped at 1024: a 5000-byte file at pos 100 reports 1024.
    long i = size - pos;
    if( i > 1024 )
      i = 1024;
    return (int)i;
  }

  public void close()
      throws IOException {
    r.close();
  }

  long lastMarked = 0;

  public synchronized void mark( int readLimit ) {
    // readLimit is ignored; reset returns to lastMarked no matter how much has been read since.
    lastMarked = pos;
  }

  public boolean markSupported() {
    return true;
  }

  public int read()
      throws IOException {
    // Seeking on demand lets skip and reset work by changing pos alone.
    if( r.getFilePointer() != pos )
      r.seek( pos );

    int i = r.read();
    if( i >= 0 )
      pos += 1;

    return i;
  }

  public int read( byte[] b, int offset, int len )
      throws IOException {
    if( r.getFilePointer() != pos )
      r.seek( pos );

    int i = r.read( b, offset, len );
    // -1 at the end of the file must not move the position back
    if( i > 0 )
      pos += i;
    return i;
  }

  public int read( byte[] b )
      throws IOException {
    return read( b, 0, b.length );
  }

  public synchronized void reset()
      throws IOException {
    pos = lastMarked;
  }

  public long skip( long k )
      throws IOException {
    // The position moves by exactly k with no check against size, and k is always reported as
    // skipped; the next read seeks there.
    pos += k;
    return k;
  }

}
