package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintStream;

/**
 * An object that writes itself as XML text, in the form XMLParser reads back.
 */
public interface XMLSerializable
{
    /**
     * @param offset the indentation of each line
     * @param rm where binary resources the object refers to are written
     */
    public void outputXML(PrintStream out, String offset, ResourceManager rm);
}
