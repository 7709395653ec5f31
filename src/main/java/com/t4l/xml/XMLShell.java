/*
 * Holds an object's XML text together with the temporary-file resource manager it refers to, so
 * both can travel through Java serialization.
 */
package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class XMLShell implements Serializable
{
    String xml;
    TempFileResourceManager srm;

    public XMLShell(Object value, TempFileResourceManager rm)
    {
        // With the roaming "sax.parsing" preference on, value is encoded to XML text; otherwise it
        // must already be a String, or the cast throws.
        if(PreferenceManager.roaming.getBoolean("sax.parsing",false))
            xml = XMLUtils.getEncodedString(value,rm);
        else
            xml = (String)value;

        srm = rm;
    }

    public String toString()
    {
        return "XMLShell[ xml=\""+xml+"\" ]";
    }

    public ResourceManager getResourceManager()
    {
        return srm;
    }

    public Map getTable()
    {
        return srm.getTable();
    }

    public String getXML()
    {
        return xml;
    }

    /**
     * readObject must read the two fields in this same order, and srm must be serializable or
     * writing fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(xml);
        out.writeObject(srm);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        xml = (String)in.readObject();
        srm = (TempFileResourceManager)in.readObject();
    }
}
