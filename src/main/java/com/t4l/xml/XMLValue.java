package com.t4l.xml;

/**
 * A piece of text among the children of an XMLTag.
 */
public class XMLValue
{
    String value;

    public XMLValue(String value)
    {
        this.value = value;
    }

    public String toString() { return value; }
}
