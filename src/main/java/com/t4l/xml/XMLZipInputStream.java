package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The stream a saved document's zip is read through: it buffers the source, so the zip reader's
 * many small reads do not each reach the file or the network.
 */
public class XMLZipInputStream extends BufferedInputStream
{
    public XMLZipInputStream(InputStream in)
    {
        super(in, 64*1024);
    }
}
