package com.t4l.xml;

/**
 * Hears the elements a SAXContentHandler reads.
 */
public interface SAXContentListener
{
    public void elementStarted(String key);

    public void elementComplete(String key, String value);
}
