package com.t4l.xml;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Creates StAX writers.
 */
public class StaxFactory
{
    private static XMLOutputFactory outputFactory;

    /**
     * @param encoding the encoding the writer's output will be stored in
     */
    public static synchronized XMLStreamWriter getStreamWriter(Writer writer, String encoding) throws XMLStreamException
    {
        if(outputFactory==null) outputFactory = XMLOutputFactory.newInstance();
        return outputFactory.createXMLStreamWriter(writer);
    }
}
