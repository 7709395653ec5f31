/*
 * Turns SAX callbacks into events for registered SAXContentListener objects: each element start is
 * reported by name, and each element end other than key is reported with the element name and its
 * whitespace-trimmed text, while a key element only stores its text in currentKey. With blocking
 * set, each notification runs inside a synchronized block on a per-instance lock. The Searching
 * subclass stops at the first matching element by throwing from the callback.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reports started elements and completed element values to its listeners
 */
public class SAXContentHandler extends DefaultHandler
{

    String currentKey = null;

    private boolean blocking = false;

    private Object syncLock = new Object();

    private Vector listeners = new Vector();

    public SAXContentHandler()
    {
        this(false);
    }

    public SAXContentHandler(boolean blocking)
    {
        this.blocking = blocking;
    }

    public boolean isBlocking()
    {
        return blocking;
    }

    /**
     * Holds all character data since the last end tag and is cleared only in endElement, so a
     * value includes text before child elements: for <a>x<b>y</b>z</a>, b reports xy and a reports
     * z.
     */
    private StringBuffer buffer = new StringBuffer();

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        buffer.append(ch, start, length);
        super.characters(ch, start, length);
    }

    public void endDocument() throws SAXException
    {
        super.endDocument();
    }

    public void endElement(String uri, String localName, String name) throws SAXException
    {
        String currentValue = trimBuffer(buffer);
        buffer.delete(0, buffer.length());
        if (name.equals("key"))
        {
            currentKey = currentValue;
        }
        else
        {
            // Any text stored from a preceding key element is overwritten here, so listeners get
            // the element name rather than that text, and currentKey is cleared after the report.
            currentKey = name;
            if (blocking)
            {
                synchronized (syncLock)
                {
                    elementComplete(currentKey, currentValue);
                }
            }
            else
            {
                elementComplete(currentKey, currentValue);
            }
            currentKey = null;
        }
        super.endElement(uri, localName, name);
    }

    public void startDocument() throws SAXException
    {
        super.startDocument();
    }

    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        if (blocking)
        {
            synchronized (syncLock)
            {
                elementStarted(name);
            }
        }
        else
        {
            elementStarted(name);
        }
        super.startElement(uri, localName, name, attributes);
    }

    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
    {
        // Every external entity resolves to empty input, so nothing outside the document is read.
        return new InputSource(new StringReader(""));
    }

    private String trimBuffer(StringBuffer buffer)
    {
        int len = buffer.length();
        int st = 0;
        int off = 0;

        // Skips leading then trailing whitespace: for "  ab " st becomes 2 and len 4, giving "ab";
        // text that is all whitespace yields an empty string.
        while ((st < len) && Character.isWhitespace(buffer.charAt(off + st)))
        {
            st++;
        }
        while ((st < len) && Character.isWhitespace(buffer.charAt(off + len - 1)))
        {
            len--;
        }
        return ((st > 0) || (len < buffer.length())) ? buffer.substring(st, len) : buffer.toString();
    }

    public void cancel()
    {
        throw new UserCancelledException();
    }

    public void addContentListener(SAXContentListener l)
    {
        // A listener already present, judged by equals, is not added again, so it gets each event
        // once.
        if (!listeners.contains(l))
        {
            listeners.add(l);
        }
    }

    public void removeContentListener(SAXContentListener l)
    {
        listeners.remove(l);
    }

    public void removeContentListeners()
    {
        listeners.removeAllElements();
    }

    protected void elementStarted(String key)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((SAXContentListener) listeners.get(i)).elementStarted(key);
        }
    }

    protected void elementComplete(String key, String value)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((SAXContentListener) listeners.get(i)).elementComplete(key, value);
        }
    }

    public static class Searching extends SAXContentHandler
    {

        String findKey;

        String foundValue;

        public Searching(String findKey)
        {
            super(true);
            this.findKey = findKey;
        }

        /**
         * Replaces the dispatch to listeners, so registered listeners get no completion events; at
         * the first element whose name equals findKey it stores the trimmed text and throws
         * UserCancelledException out of endElement.
         */
        protected void elementComplete(String key, String value)
        {
            if (key.equals(findKey))
            {
                foundValue = value;
                cancel();
            }
        }
    }
}
