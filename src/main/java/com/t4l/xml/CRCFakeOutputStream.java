/*
 * Discards every byte written to it while keeping a running CRC-32 and a count of the bytes taken
 * in, so callers can learn the checksum and length of some output without storing it; reset zeroes
 * both so the same stream can measure another run.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * FakeOutputStream keeps track of CRC and output size
 */
public class CRCFakeOutputStream extends OutputStream
{
    CRC32 checksum;
    
    boolean closed=false;
    
    int size=0;
    
    public CRCFakeOutputStream()
    {
        checksum=new CRC32();
    }
    
    public synchronized void reset()
    {
        checksum.reset();
        size=0;
    }
    
    public int size()
    {
        return size;
    }

    public String toString() 
    {
   		return "CRCFakeOutputStream[size="+size+" crc="+checksum.getValue()+"]";
    }
    
    /**
     * <code>getChecksum</code>
     *
     * @return the current CRC32 value
     */
    public long getChecksum()
    {
        return checksum.getValue();
    }
    
    public void close()
        throws IOException
    {
        // After this the three write methods drop their input without error, and reset does not
        // clear the flag, so the stream stays closed for good.
        closed=true;
    }
    
    public void write(byte[] b, int offset, int length)
    {
        if (!closed)
        {
            checksum.update(b, offset, length);
            size+=length;
        }
    }
    
    public synchronized void write(byte[] b)
        throws IOException
    {
        if (!closed)
        {
            checksum.update(b);
            size+=b.length;
        }
        
    }
    
    public synchronized void write(int i)
    {
        if (!closed)
        {
            checksum.update(i);
            size++;
        }        
    }
}
