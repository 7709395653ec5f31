package com.t4l.xml;

/**
 * One name="value" attribute of an XMLTag.
 */
public class XMLAttribute
{
    public String name;
    public String attr;

    public XMLAttribute(String name, String attr)
    {
        this.name = name;
        this.attr = attr;
    }

    public String getName() { return name; }

    public String getAttribute() { return attr; }

    public String toString() { return name+"=\""+attr+"\""; }
}
