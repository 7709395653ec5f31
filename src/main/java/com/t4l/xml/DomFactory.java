package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DomFactory is used to parse XML to a DOM document
 */
public class DomFactory
{

    /**
     * Shared, lazily created document builder
     */
    private static DocumentBuilder _builder;

    /**
     * Parse the specified xml in a string to a Document
     * 
     * @param xml
     * @return Document
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        return getDocBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException
    {
        return getDocBuilder().parse(stream);
    }

    public static Document newDocument() throws ParserConfigurationException
    {
        return getDocBuilder().newDocument();
    }

    /**
     * The builder is created once and reused by every later parse and newDocument call. The
     * factory settings below apply only at that first creation.
     */
    private static DocumentBuilder getDocBuilder() throws ParserConfigurationException
    {
        if (_builder == null)
        {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // These feature names are parser-specific URIs. setFeature throws
            // ParserConfigurationException if the implementation cannot support one, and that
            // surfaces from every public method here.
            dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbfac.setExpandEntityReferences(false);
            _builder = dbfac.newDocumentBuilder();
        }
        return _builder;
    }
}
