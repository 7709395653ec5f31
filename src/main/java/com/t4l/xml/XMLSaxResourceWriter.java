/*
 * Adapts an XMLSaxSerializable and its ResourceManager to ResourceWriter. outputResource encodes
 * the object as UTF-8 through a StAX writer and flushes without closing, so the caller still owns
 * the stream.
 */
package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

// writes an XMLSaxSerializable object out as a resource

class XMLSaxResourceWriter implements ResourceWriter
{
    XMLSaxSerializable xml;
    ResourceManager rm;

    public XMLSaxResourceWriter(XMLSaxSerializable xml, ResourceManager rm)
    {
        this.xml = xml;
        this.rm = rm;
    }

    public boolean isComparable() { return false; }

    public void outputResource(OutputStream out) throws IOException
    {
        try
        {
            OutputStreamWriter osw = new OutputStreamWriter(out,"UTF-8");
            XMLStreamWriter writer = StaxFactory.getStreamWriter(osw,"UTF-8");
            xml.outputXML(writer,rm);

            writer.flush();
            osw.flush();
        }
        catch(XMLStreamException e)
        {
            // Stream errors are rethrown as IOException carrying only their message.
            throw new IOException(e.getMessage());
        }
    }
}
