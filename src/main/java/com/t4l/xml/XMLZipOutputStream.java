package com.t4l.xml;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * The stream a saved document's zip is written through: it buffers the destination, so the zip
 * writer's many small writes do not each reach the file.
 */
public class XMLZipOutputStream extends BufferedOutputStream
{
    public XMLZipOutputStream(OutputStream out)
    {
        super(out, 64*1024);
    }
}
