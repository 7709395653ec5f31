package com.t4l.xml;

import com.t4l.Application;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Wraps a serializable object as a complete document in the form XMLParser reads: a "document"
 * tag carrying the internal version, system properties as comments, the creator key and value,
 * then the object itself.
 */
public class XMLDocumentWrapper implements XMLSerializable,Nameable
{
    XMLSerializable obj;
    String name = "Untitled";

    /**
     * Returns the internal version stored on the "document" tag above the given tag, or 0.0 if
     * none is found.
     */
    public static float getInternalVersion(XMLTag tag)
    {
        while(tag!=null && !"document".equals(tag.getName())) tag = tag.getParent();
        if(tag==null) return 0.0f;
        String version = tag.getAttribute("internal_version");
        if(version==null) return 0.0f;
        try
        {
            return Float.parseFloat(version);
        }
        catch(NumberFormatException e)
        {
            return 0.0f;
        }
    }

    /**
     * Only DocumentNode is accepted; a null path leaves "save_path" untouched.
     */
    public XMLDocumentWrapper(XMLSerializable s, String name, String path)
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
        if(obj instanceof Nameable) return ((Nameable)obj).getName();
        return name;
    }

    public boolean isRenameable()
    {
        if(obj instanceof Nameable) return ((Nameable)obj).isRenameable();
        return true;
    }

    public boolean setName(String s)
    {
        if(obj instanceof Nameable) return ((Nameable)obj).setName(s);
        name = s;
        return true;
    }

    public void outputXML(PrintStream out, String offset, ResourceManager rm)
    {
        out.println(offset+"<document internal_version=\"0.2\">");

        Hashtable properties = new Hashtable();
        XMLSaxDocumentWrapper.addSystemProperty("java.vm.version",properties);
        XMLSaxDocumentWrapper.addSystemProperty("java.vm.vendor",properties);
        XMLSaxDocumentWrapper.addSystemProperty("os.name",properties);
        XMLSaxDocumentWrapper.addSystemProperty("os.version",properties);
        XMLSaxDocumentWrapper.addSystemProperty("user.name",properties);
        XMLSaxDocumentWrapper.addSystemProperty("user.country",properties);
        XMLSaxDocumentWrapper.addSystemProperty("user.language",properties);
        XMLSaxDocumentWrapper.outputXML(properties,out,offset+"\t");

        out.println(offset+"\t<key>creator</key>");
        out.println(offset+"\t<value>\""+Application.getApplicationName()+" "+Application.getApplicationMinorVersion()+"\"</value>");

        // The object's type, keys and children land inside "document", after the creator.
        obj.outputXML(out,offset+"\t",rm);

        out.println(offset+"</document>");
    }
}
