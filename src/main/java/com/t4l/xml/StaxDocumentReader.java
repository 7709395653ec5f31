package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a saved document one StAX event at a time, and remembers the event last read. The type
 * and internal version of the document come from the attributes of its first element.
 */
public class StaxDocumentReader
{
    private static XMLInputFactory inputFactory;

    File file;
    File sourceFile;
    InputStream in;
    Reader reader;
    XMLEventReader events;
    XMLEvent current;
    String documentType;
    float internalVersion = -1;

    private static synchronized XMLInputFactory getInputFactory()
    {
        if(inputFactory==null)
        {
            inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_COALESCING,Boolean.TRUE);
        }
        return inputFactory;
    }

    public StaxDocumentReader(File file) throws IOException, XMLStreamException
    {
        this(file,file);
    }

    /**
     * @param file the XML file to read
     * @param sourceFile the file the document was stored in, e.g. the zip the XML came from
     */
    public StaxDocumentReader(File file, File sourceFile) throws IOException, XMLStreamException
    {
        this.file = file;
        this.sourceFile = sourceFile;
        open(new FileInputStream(file));
    }

    /**
     * @param sourceFile the file the document was stored in; may be null
     */
    public StaxDocumentReader(URL url, File sourceFile) throws IOException, XMLStreamException
    {
        this.sourceFile = sourceFile;
        open(url.openStream());
    }

    public StaxDocumentReader(InputStream in) throws IOException, XMLStreamException
    {
        open(in);
    }

    public StaxDocumentReader(Reader reader) throws XMLStreamException
    {
        this.reader = reader;
        events = getInputFactory().createXMLEventReader(reader);
    }

    /**
     * Reads the first element's attributes, then rewinds, so no event is taken from this reader.
     */
    private void open(InputStream raw) throws IOException, XMLStreamException
    {
        BufferedInputStream buffered = new BufferedInputStream(raw);
        buffered.mark(HEADER_LIMIT);
        readHeader(buffered);
        buffered.reset();
        in = buffered;
        events = getInputFactory().createXMLEventReader(in);
    }

    /**
     * How far ahead of the first element the header may lie.
     */
    private static final int HEADER_LIMIT = 1 << 20;

    /**
     * A stream whose start is not well-formed XML (XMLParser reads more than StAX does) gives no
     * type and no version.
     */
    private void readHeader(InputStream headerIn)
    {
        try
        {
            XMLEventReader header = getInputFactory().createXMLEventReader(headerIn);
            while(header.hasNext())
            {
                XMLEvent e = header.nextEvent();
                if(e.isStartElement())
                {
                    StartElement se = e.asStartElement();
                    Attribute type = se.getAttributeByName(QName.valueOf("type"));
                    if(type!=null) documentType = type.getValue();
                    Attribute version = se.getAttributeByName(QName.valueOf("internal_version"));
                    if(version!=null)
                    {
                        try
                        {
                            internalVersion = Float.parseFloat(version.getValue());
                        }
                        catch(NumberFormatException ex) {}
                    }
                    break;
                }
            }
            header.close();
        }
        catch(XMLStreamException e)
        {
            documentType = null;
        }
    }

    public File getSourceFile() { return sourceFile; }

    /**
     * The XML file read, or null when reading from a Reader.
     */
    public File getFile() { return file; }

    /**
     * The "type" attribute of the first element, or null.
     */
    public String getDocumentType() { return documentType; }

    /**
     * The "internal_version" attribute of the first element, or 0 if there is none.
     */
    public float getDocumentInternalVersion() { return internalVersion<0 ? 0.0f : internalVersion; }

    /**
     * The length of the XML file in bytes, to compare with currentPosition(); -1 when not read
     * from a file.
     */
    public long getSize() { return file==null ? -1 : file.length(); }

    /**
     * The character offset of the event last read.
     */
    public int currentPosition()
    {
        if(current==null || current.getLocation()==null) return 0;
        return Math.max(0,current.getLocation().getCharacterOffset());
    }

    public boolean hasNext() { return events.hasNext(); }

    public boolean hasNextEvent() { return events.hasNext(); }

    public XMLEvent nextEvent() throws XMLStreamException
    {
        current = events.nextEvent();
        return current;
    }

    public XMLEvent peek() throws XMLStreamException { return events.peek(); }

    /**
     * The event last returned by nextEvent(), or null before the first.
     */
    public XMLEvent currentEvent() { return current; }

    public void close() throws XMLStreamException
    {
        events.close();
        try
        {
            if(in!=null) in.close();
            if(reader!=null) reader.close();
        }
        catch(IOException e)
        {
            throw new XMLStreamException(e);
        }
    }

    /**
     * Reads the next element, with everything inside it, into a DOM element. Events before it
     * are skipped; the reader is left on the element's end.
     */
    public static Element readNextElement(StaxDocumentReader docReader) throws XMLStreamException
    {
        Document doc;
        try
        {
            doc = DomFactory.newDocument();
        }
        catch(ParserConfigurationException e)
        {
            throw new XMLStreamException(e);
        }
        while(docReader.hasNext() && !docReader.peek().isStartElement())
        {
            if(docReader.peek().isEndElement()) return null;
            docReader.nextEvent();
        }
        if(!docReader.hasNext()) return null;
        Element root = null;
        Node parent = doc;
        int depth = 0;
        do
        {
            XMLEvent e = docReader.nextEvent();
            if(e.isStartElement())
            {
                StartElement se = e.asStartElement();
                Element element = doc.createElement(se.getName().getLocalPart());
                Iterator iter = se.getAttributes();
                while(iter.hasNext())
                {
                    Attribute a = (Attribute)iter.next();
                    element.setAttribute(a.getName().getLocalPart(),a.getValue());
                }
                parent.appendChild(element);
                if(root==null) root = element;
                parent = element;
                depth++;
            }
            else if(e.isEndElement())
            {
                parent = parent.getParentNode();
                depth--;
            }
            else if(e.isCharacters())
            {
                parent.appendChild(doc.createTextNode(e.asCharacters().getData()));
            }
        }
        while(depth>0 && docReader.hasNext());
        return root;
    }
}
