package com.t4l.xml;

import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Writes a styled text document as an RTF resource; XMLUtils reads ".rtf" resources back into a
 * styled document.
 */
class RTFDocWriter implements ResourceWriter
{
    Document doc;

    public RTFDocWriter(Document doc)
    {
        this.doc = doc;
    }

    public String getName() { return "text.rtf"; }

    public boolean isComparable() { return true; }

    public void outputResource(OutputStream out) throws IOException
    {
        try
        {
            new RTFEditorKit().write(out,doc,0,doc.getLength());
        }
        catch(BadLocationException e)
        {
            throw new IOException(e.getMessage());
        }
        out.flush();
    }
}
