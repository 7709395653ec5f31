package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

// writes an XMLSerializable object out as a resource

class XMLResourceWriter implements ResourceWriter
{
    XMLSerializable xml;
    ResourceManager rm;

    public XMLResourceWriter(XMLSerializable xml, ResourceManager rm)
    {
        this.xml = xml;
        this.rm = rm;
    }

    public boolean isComparable() { return false; }

    /**
     * Writes in the platform charset, which XMLParser reads with. Leaves out open; the caller
     * owns the stream.
     */
    public void outputResource(OutputStream out) throws IOException
    {
        PrintStream ps = new PrintStream(out);
        xml.outputXML(ps,"",rm);
        ps.flush();
        if(ps.checkError()) throw new IOException("The document could not be written.");
    }
}
