/*
 * Wraps a document node so it is written as a complete XML document. outputXML starts the document
 * and writes selected system properties as comments. It then opens a "document" root with type,
 * creator, date and internal_version attributes plus a creator key/value pair, lets the wrapped
 * object write its content inside that root, and closes the root. The wrapped object's name is
 * used when it is Nameable, otherwise the wrapper's own. getInternalVersion reads the version back
 * from a DOM.
 */
package com.t4l.xml;

import com.t4l.Application;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSaxDocumentWrapper implements XMLSaxSerializable,Nameable
{
    /**
     * The wrapped object; the three-argument constructor refuses any type other than DocumentNode.
     */
    XMLSaxSerializable obj;
    /**
     * Used only when the wrapped object is not Nameable.
     */
    String name = "Untitled";

    public XMLSaxDocumentWrapper(XMLSaxSerializable s) { this(s,null,null); }
    public XMLSaxDocumentWrapper(XMLSaxSerializable s, String name) { this(s,name,null); }

    // returns the internal version stored in the document, or 0.0 if none is found.

    public static float getInternalVersion(Node node)
    {
        try
        {
            // Scans only the element children of the owning document, i.e. its root element, for an
            // internal_version attribute or key="internal_version". Any exception, such as non-numeric text, is logged and gives
            // 0.0.
            Document doc = node.getOwnerDocument();

            float writtenVersion = 0.0f;

            // For a node that is itself a Document, getOwnerDocument returns null, so this throws
            // and the catch gives 0.0.
            NodeList children = doc.getChildNodes();
            for(int i=0, l=children.getLength() ; i<l ; i++)
            {
                if(children.item(i).getNodeType()==Node.ELEMENT_NODE)
                {
                    Element e = (Element)children.item(i);
                    // An internal_version attribute wins over a key attribute on the same element;
                    // outputXML writes "0.2" there.
                    if(e.hasAttribute("internal_version"))
                        return Float.parseFloat(e.getAttribute("internal_version"));
                    // getAttribute returns an empty string when the attribute is missing, so
                    // elements without a key fail this test.
                    if(e.getAttribute("key").equalsIgnoreCase("internal_version"))
                    {
                        writtenVersion = Float.parseFloat(e.getTextContent());
                        return writtenVersion;
                    }
                }
            }

            return writtenVersion;
        }
        catch(Exception e)
        {
            ErrorManager.println(e);
            return 0.0f;
        }
    }

    /**
     * name goes through setName, so a Nameable object is renamed; path is stored as the node's
     * "save_path" value. A non-DocumentNode throws even when no path is given.
     */
    public XMLSaxDocumentWrapper(XMLSaxSerializable s, String name, String path)
    {
        obj = s;
        if(name!=null) setName(name);

        if(s instanceof DocumentNode)
        {
            if(path!=null) ((DocumentNode)s).setValue("save_path",path);
        }
        else
        {
            throw new IllegalArgumentException( "Unknown serializable type, unable to set properties of object:"+s.getClass() );
        }
    }

    public String getName()
    {
        if(obj instanceof Nameable)
        {
            return ((Nameable)obj).getName();
        }
        else
        {
            return name;
        }
    }

    public boolean isRenameable()
    {
        if(obj instanceof Nameable)
            return ((Nameable)obj).isRenameable();
        else
            return true;
    }

    /**
     * Returns the wrapped object's answer, or true after storing the name locally.
     */
    public boolean setName(String s)
    {
        if(obj instanceof Nameable)
            return ((Nameable)obj).setName(s);
        else
            name = s;

        return true;
    }

    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException
    {
        // Comments may come before the root element. The root's attributes must follow
        // writeStartElement directly, before any child is written.
        writer.writeStartDocument();

        addSystemProperty(writer,"java.vm.version");
        addSystemProperty(writer,"java.vm.vendor");
        addSystemProperty(writer,"os.name");
        addSystemProperty(writer,"os.version");
        addSystemProperty(writer,"user.name");
        addSystemProperty(writer,"user.country");
        addSystemProperty(writer,"user.language");

        writer.writeStartElement("document");
        writer.writeAttribute("type",obj.getXMLObjectType());
        writer.writeAttribute("creator",Application.getApplicationName());
        writer.writeAttribute("creator_version",Application.getApplicationMinorVersion()+"");
        writer.writeAttribute("date",getDateTime());
        writer.writeAttribute("internal_version","0.2");
        // The creator is written as a key/value element pair, the form XMLParser.buildDocument
        // turns into a property element.
        writer.writeStartElement("key");
        writer.writeCharacters("creator");
        writer.writeEndElement();
        writer.writeStartElement("value");
        writer.writeCharacters("\""+Application.getApplicationName()+" "+Application.getApplicationMinorVersion()+"\"");
        writer.writeEndElement();
        // Flushed before the wrapped object writes into the still open root element.
        writer.flush();

        obj.outputXML(writer,rm);

        writer.writeEndElement();
        writer.flush();
    }

    public String outputXMLasResource( ResourceManager rm) throws XMLStreamException { return null; }

    /**
     * Makes a new formatter on each call, using the default time zone and locale.
     */
    protected String getDateTime()
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss 'GMT-'Z yyyy");
        final Date date = new Date();

        return dateFormat.format(date);
    }

    /**
     * Unset properties are skipped, since Hashtable rejects null values.
     */
    public static void addSystemProperty(String property, Hashtable table)
    {
        if(System.getProperty(property)!=null) table.put(property,System.getProperty(property));
    }

    public String getXMLObjectType() { return "document"; }

    protected static void addSystemProperty(XMLStreamWriter writer, String property) throws XMLStreamException
    {
        if(System.getProperty(property)!=null) writer.writeComment(property+"="+System.getProperty(property));
    }

    /**
     * Each entry becomes one comment line indented by offset; the order follows Hashtable
     * enumeration, not insertion.
     */
    public static void outputXML(Hashtable properties, PrintStream out, String offset)
    {
        Enumeration e = properties.keys();
        while(e.hasMoreElements())
        {
            String k = e.nextElement().toString();
            Object v = properties.get(k);

            out.println(offset+"<!-- "+k+" = "+v+" -->");
        }
    }
}
