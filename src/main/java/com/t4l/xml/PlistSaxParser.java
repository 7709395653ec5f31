package com.t4l.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>PlistSaxParser</code>
 * This class can be extended to load a PLIST (see apple spec) file into a
 * Map. It must be extended because there is no static way to determine if a type
 * is a Date or a String.
 */
public class PlistSaxParser
{

    /**
     * Reads data from the specified stream into XMLParser and then converts to a Map.
     * @param in
     * @return a Map from the keys/values of the Plist.
     * @throws Exception
     */
    public Map plistFromData(InputStream in) throws Exception
    {
        return plistFromData(new XMLParser(in));
    }

    /**
     * takes XMLParser as an input and returns a Map 
     * @param parser
     * @return a Map from the keys/values of the Plist.
     * @throws Exception
     */
    public Map plistFromData(XMLParser parser) throws Exception
    {
        // Get the first dict tag in the parser. Plist files only contain one dict tag, but we always
        // map the
        // first dict tag from though it might have other dict tags embedded within
        XMLTag main = getDict(parser.getTags());
        // prepare the container we'll return and start interpreting
        Map plist = new Hashtable();
        // If the parser holds no dict tag, main is null and mapTag throws NullPointerException.
        mapTag(main, plist);
        return plist;
    }

    /**
     * Recursively find the first tag named &lt;dict&gt;
     * @param tag
     * @return XMLTag
     */
    private XMLTag getDict(XMLTag tag)
    {
        // Depth-first pre-order search: returns this tag if it is a dict, otherwise the first dict
        // in the earliest child subtree, or null if there is none.
        if (tag.getName().equals("dict"))
        {
            return tag;
        }
        int c = tag.getTagCount();
        XMLTag ret = null;
        for (int i = 0; i < c; i++)
        {
            ret = getDict(tag.getTag(i));
            if (ret != null)
            {
                break;
            }
        }
        return ret;
    }

    /**
     * Given an &lt;array&gt; or &lt;dict&gt; tag and a corresponding container, map the
     * information between the two, recursively populating the container.<br>
     * In a dict, each &lt;key&gt; tag is followed by the tag holding its value;
     * in an array, every tag is a value and is appended to the list.
     * @param tag
     * @param map
     */
    private void mapTag(XMLTag tag, Object map)
    {
        XMLTag child;
        int c = tag.getTagCount();
        for (int i = 0; i < c; i++)
        {
            child = tag.getTag(i);
            String name = child.getName();
            if (map instanceof List)
            {
                name = "key"; // every list entry is treated as a value
            }
            if (name.equals("key"))
            {
                String key = child.getValue();
                if (!(map instanceof List))
                {
                    child = null; // in a dict the value is the next tag
                    // The value tag is skipped even when supportsKey rejects the key, so key and
                    // value stay paired on the next loop turn.
                    i++;
                }
                // In an array supportsKey is not consulted and key is unused.
                if ((key != null && supportsKey(key)) || (map instanceof List))
                {
                    if (child == null)
                    {
                        child = tag.getTag(i);
                    }
                    Object value = null;
                    String type = child.getName();
                    if (type.equals("integer"))
                    {
                        // Long.decode accepts decimal, 0x or # hex, and leading-zero octal, so
                        // "010" gives 8. A non-numeric value throws NumberFormatException out of
                        // plistFromData.
                        value = Long.decode(child.getValue());
                    }
                    else if (type.equals("string") || type.equals("date") || type.equals("data"))
                    {
                        // Dates and data are kept as raw text and are not converted here.
                        value = child.getValue();
                    }
                    else if (type.equals("true") || type.equals("true/"))
                    {
                        value = Boolean.TRUE;
                    }
                    else if (type.equals("false") || type.equals("false/"))
                    {
                        value = Boolean.FALSE;
                    }
                    else if (type.equals("dict"))
                    {
                        value = new Hashtable();
                        mapTag(child, value);
                    }
                    else if (type.equals("array"))
                    {
                        value = new ArrayList();
                        mapTag(child, value);
                    }
                    else if (type.equals("real"))
                    {
                        value = Double.valueOf(child.getValue());
                    }
                    else
                    {
                        // An unknown type leaves value null, so that entry is dropped.
                        System.err.println("What do I do with a type \"" + type + "\"?");
                        System.out.println(child.getName() + " " + child.getAttributeCount() + " "
                                + child.getChildCount() + " " + child.getValueCount() + " " + child.getDescendantCount());
                    }
                    // Hashtable rejects nulls. value is checked here and dict keys were checked
                    // above, so put never receives null.
                    if (value != null)
                    {
                        if (map instanceof Map)
                        {
                            ((Map) map).put(key, value);
                        }
                        else if (map instanceof List)
                        { // auto-add to a list
                            ((List) map).add(value);
                        }
                    }
                }
            }
            else
            {
                // A tag in a dict that is not a key is reported and skipped on its own.
                System.err.println("Got a tag with no preceding key: " + name);
            }
        }
    }

    /**
     * This method must be overridden in order to be useful.
     * @param key
     * @return boolean if supported
     */
    protected boolean supportsKey(String key)
    {
        // The default accepts every key. Subclasses filter entries by overriding this.
        return true;
    }

    /**
     * DEBUG
     */
    public static void main(String[] args)
    {
        // Debug entry point. Reads a fixed path, returns silently if the file is missing or
        // unreadable, then prints the tag tree and load time.
        Map map = null;
        try
        {
            System.out.println("Starting...");
            long start = System.currentTimeMillis();
            String pathToXML = "/Users/sample/Desktop/testpath.xml";
            File file = new File(pathToXML);
            if (!file.exists() || !file.canRead())
            {
                return;
            }
            FileInputStream fis = new FileInputStream(file);
            XMLParser parser = new XMLParser(fis);
            XMLUtils.println(System.out, parser.getDocumentElement(), "");

            PlistSaxParser p = new PlistSaxParser();
            map = p.plistFromData(parser);
            fis.close();
            System.out.println("Load: " + (System.currentTimeMillis() - start) + "ms");
            describeMap(map, "");

            Thread.sleep(10000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** 
     * <code>describeMap</code> (DEBUG)
     * Describe map
     * @param map
     * @param off
     */
    private static void describeMap(Map map, String off)
    {
        // Only nested maps are visited. Lists and their contents are not.
        if (map != null)
        {
            Set keys = map.keySet();
            Iterator k = keys.iterator();
            while (k.hasNext())
            {
                Object key = k.next();
                Object value = map.get(key);
                System.out.println(off + key + ": " + (value instanceof Map ? "" : value));
                if (value instanceof Map)
                {
                    describeMap((Map) value, off + " ");
                }
            }
        }
    }

}
