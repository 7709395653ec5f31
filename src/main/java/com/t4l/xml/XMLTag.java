package com.t4l.xml;

import java.util.Vector;

/**
 * An element read by XMLParser: a name, attributes, and children that are either XMLTags or
 * XMLValues (text), in document order.
 */
public class XMLTag
{
    String name;
    XMLTag parent;
    Vector attributes = new Vector();
    Vector children = new Vector();
    Vector tags = new Vector();
    Vector values = new Vector();
    /** Position of this tag in a walk of the whole tree from the root; -1 until counted. */
    int offset = -1;

    public XMLTag(String name, XMLTag parent)
    {
        this.name = name;
        this.parent = parent;
    }

    public String getName() { return name; }

    public void setName(String s) { name = s; }

    public XMLTag getParent() { return parent; }

    public void addAttribute(XMLAttribute a) { attributes.add(a); }

    public int getAttributeCount() { return attributes.size(); }

    public XMLAttribute getAttribute(int i) { return (XMLAttribute)attributes.get(i); }

    /**
     * Returns the value of the named attribute, or null.
     */
    public String getAttribute(String attributeName)
    {
        for(int i=0;i<attributes.size();i++)
        {
            XMLAttribute a = (XMLAttribute)attributes.get(i);
            if(a.name.equals(attributeName)) return a.attr;
        }
        return null;
    }

    public void addTag(XMLTag tag)
    {
        tag.parent = this;
        tags.add(tag);
        children.add(tag);
    }

    public void addValue(String s)
    {
        XMLValue v = new XMLValue(s);
        values.add(v);
        children.add(v);
    }

    /**
     * Moves every child of the tag to the end of this tag's children.
     */
    public void stealChildren(XMLTag tag)
    {
        for(int i=0;i<tag.children.size();i++)
        {
            Object child = tag.children.get(i);
            if(child instanceof XMLTag) addTag((XMLTag)child);
            else
            {
                values.add(child);
                children.add(child);
            }
        }
        tag.children.clear();
        tag.tags.clear();
        tag.values.clear();
    }

    public int getTagCount() { return tags.size(); }

    public XMLTag getTag(int i) { return (XMLTag)tags.get(i); }

    /**
     * Returns the first child tag with that name, or null.
     */
    public XMLTag getTag(String tagName)
    {
        for(int i=0;i<tags.size();i++)
        {
            XMLTag t = (XMLTag)tags.get(i);
            if(tagName.equals(t.name)) return t;
        }
        return null;
    }

    public int getChildCount() { return children.size(); }

    /**
     * Returns an XMLTag or an XMLValue.
     */
    public Object getChild(int i) { return children.get(i); }

    public int getValueCount() { return values.size(); }

    /**
     * Returns the text of this tag, its values joined, or null if it has none. The parser skips
     * the space in front of a piece that follows a quoted string or an empty "key=" value; that
     * space is put back, so "horizontal= vertical=" stays as it was written.
     */
    public String getValue()
    {
        if(values.size()==0) return null;
        if(values.size()==1) return values.get(0).toString();
        StringBuffer sb = new StringBuffer();
        String previous = "";
        for(int i=0;i<values.size();i++)
        {
            String s = values.get(i).toString();
            boolean key = s.indexOf(' ')<0 && i+1<values.size() && values.get(i+1).toString().equals("=");
            if(!s.equals("=") && (previous.startsWith("\"") || previous.equals("=") && key)) sb.append(' ');
            sb.append(s);
            previous = s;
        }
        return sb.toString();
    }

    /**
     * Counts the tags below this one, at any depth.
     */
    public int getDescendantCount()
    {
        int count = 0;
        for(int i=0;i<tags.size();i++) count += 1+((XMLTag)tags.get(i)).getDescendantCount();
        return count;
    }

    /**
     * Returns how many tags come before the given tag in a walk of the whole tree from its root,
     * which runs up to the root's getDescendantCount().
     */
    public static int getOffsetFromRoot(XMLTag tag)
    {
        if(tag.offset<0)
        {
            XMLTag root = tag;
            while(root.parent!=null) root = root.parent;
            root.number(0);
        }
        return tag.offset;
    }

    private int number(int next)
    {
        offset = next++;
        for(int i=0;i<tags.size();i++) next = ((XMLTag)tags.get(i)).number(next);
        return next;
    }

    /**
     * The tag as markup: its attributes, then its children in document order, for example
     * <a x="1">text<b/></a>.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("<"+name);
        for(int i=0;i<attributes.size();i++) sb.append(" "+attributes.get(i));
        if(children.size()==0) return sb.append(name != null && name.endsWith("/") ? ">" : "/>").toString();
        sb.append(">");
        for(int i=0;i<children.size();i++) sb.append(children.get(i));
        return sb.append("</"+name+">").toString();
    }
}
