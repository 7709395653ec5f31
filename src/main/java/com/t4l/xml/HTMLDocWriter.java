package com.t4l.xml;

import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Writes an HTMLDocument as an HTML resource; XMLUtils reads ".html" resources back into an
 * HTMLDocument.
 */
class HTMLDocWriter implements ResourceWriter
{
    HTMLDocument doc;

    public HTMLDocWriter(HTMLDocument doc)
    {
        this.doc = doc;
    }

    public String getName() { return "text.html"; }

    public boolean isComparable() { return true; }

    public void outputResource(OutputStream out) throws IOException
    {
        OutputStreamWriter writer = new OutputStreamWriter(out);
        try
        {
            new HTMLEditorKit().write(writer,doc,0,doc.getLength());
        }
        catch(BadLocationException e)
        {
            throw new IOException(e.getMessage());
        }
        writer.flush();
    }
}
