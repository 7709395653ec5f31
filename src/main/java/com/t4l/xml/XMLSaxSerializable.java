package com.t4l.xml;

import com.t4l.io.ResourceManager;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An object that writes itself through a StAX writer, in the form StaxDocumentReader reads back.
 */
public interface XMLSaxSerializable
{
    /**
     * The type written in the "type" attribute, e.g. "canvas".
     */
    public String getXMLObjectType();

    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException;

    /**
     * Writes the object as a resource of its own.
     * @return the name of the resource, or null if the object is written inline
     */
    public String outputXMLasResource(ResourceManager rm) throws XMLStreamException;
}
