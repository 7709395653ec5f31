package com.t4l.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers between DOM trees and StAX writers.
 */
public class StaxUtils
{
    /**
     * Writes the element, its attributes, text and child elements.
     */
    public static void writeNode(XMLStreamWriter writer, Element element) throws XMLStreamException
    {
        writer.writeStartElement(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for(int i=0;i<attributes.getLength();i++)
        {
            Attr a = (Attr)attributes.item(i);
            writer.writeAttribute(a.getName(),a.getValue());
        }
        NodeList children = element.getChildNodes();
        for(int i=0;i<children.getLength();i++)
        {
            Node child = children.item(i);
            if(child.getNodeType()==Node.ELEMENT_NODE) writeNode(writer,(Element)child);
            else if(child.getNodeType()==Node.TEXT_NODE || child.getNodeType()==Node.CDATA_SECTION_NODE) writer.writeCharacters(child.getNodeValue());
        }
        writer.writeEndElement();
    }
}
