package com.t4l.xml;

import java.io.StringWriter;
import java.util.Vector;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUtils
{
    /**
     * Returns only direct children whose node name is exactly "child". The result is a snapshot in
     * a Vector, not a live DOM list.
     */
    public static NodeList getChildNameNode(Node node)
    {
        NodeList children=node.getChildNodes();
        Vector childs=new Vector();
        children.getLength();
        for (int i = 0; i < children.getLength(); i++)
        {
            if (children.item(i).getNodeName().equals("child"))
                childs.add(children.item(i));
        }
        return new VectorNodeList(childs);
    }  
    
    /**
     * NodeList over a Vector. item() with an index out of range throws from Vector.get instead of
     * returning null.
     */
    static class VectorNodeList implements NodeList
    {
        private Vector vector;
    	public VectorNodeList(Vector vector)
        {
            this.vector=vector;
        }
        
        /**
         * @see org.w3c.dom.NodeList#getLength()
         */
        public int getLength()
        {
            return vector.size();
        }
        public Node item(int index)
        {
            return (Node) vector.get(index);
        }
    }
    /**
     * Return the content of the &lt;type&gt; tag child of <code>node</code>.
     * @param node
     * @return The type of the XML
     */
    public static String getDocumentType(Node node)
    {
        return DomUtils.getNodeByName(node, "type");
    }
    
    /**
     * <code>getDocumentCreator</code>
     * Get the creator of the document
     * @param node
     * @return String
     */
    public static String getDocumentCreator(Node node)
    {
        // Searches the root element of the node's owner document, not the node itself. Two layouts
        // are accepted: an element with a key="creator" attribute, or a <key>creator</key> element
        // directly followed by a <value> sibling. Every child of the root is examined.
        String creator=null;
        Element doc=node.getOwnerDocument().getDocumentElement();
        
        Node current=doc.getFirstChild();
        while (current!=null)
        {
            Node next=current.getNextSibling();
            if (current.getNodeType()==Node.ELEMENT_NODE)
            {
                Element element=(Element)current;
                String key=element.getAttribute("key");
                if (key!=null &&
                    key.equalsIgnoreCase("creator"))
                {
                    creator=element.getTextContent();
                    break;
                }
            }
            if (current.getNodeName().equalsIgnoreCase("key") &&
                current.getTextContent().equalsIgnoreCase("creator") &&
                next!=null && next.getNodeName().equalsIgnoreCase("value"))
            {
                creator=next.getTextContent();
                break;
            }
            current=next;
        }
        // When no creator is found, the result is "unknown".
        if (creator==null) creator="unknown";
        // strip quotes
        int start=0;
        int end=creator.length();
        
        // One leading quote and one trailing quote are removed independently. For example,
        // "\"abc\"" and "\"abc" both give abc.
        if (creator.startsWith("\"")) start=1;
        if (creator.endsWith("\"")) end--;
        
        creator=creator.substring(start, end);
        return creator;
    }

    /**
     * Gets the desired node (by name) - values of all the child tree is returned as a string
     * @param node
     * @param which name of the child node
     * @return String - the text content of the child node, or "unknown"
     */
    public static String getNodeByName(Node node, String which)
    {
        // Document nodes are searched from their root element. Only direct children are checked,
        // and names match case-insensitively. The first match with non-null text wins; otherwise
        // the result is "unknown".
        String type = "unknown";
        
        if (node.getNodeType() == Node.DOCUMENT_NODE)
        {
            node = ((Document) node).getDocumentElement();
        }

        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            list.item(i);
            if (list.item(i).getNodeName().equalsIgnoreCase(which))
            {
                type = (list.item(i).getTextContent());
                if (type != null)
                    return type;
            }
        }
        return type;
    }

    /**
     * <code>getOffsetFromRoot</code>
     * Returns the document position of the node relative to its parent, or 0 if it has no parent
     * @param node
     * @return int
     */
    public static int getOffsetFromRoot(Node node)
    {
       // The result is a DOM position bitmask. For any node with a parent it is CONTAINED_BY (16)
       // plus FOLLOWING (4), which is 20. For a node without a parent it is 0.
       Node current=node;
       int sum=0;
       if (current.getParentNode()!=null)
           sum=current.getParentNode().compareDocumentPosition(node);
       return sum;
    }
    
    /**
     * Parses an XML file from a <code>String</code> and converts it to a <code>Element</code> object.
     * 
     * @param xml an xml formatted string
     * @return a <code>Element</code> based on the parsed XML.
     */
    public static Element parseXML(String xml)
    {
        // Any parse failure is printed and returned as null, so callers must check for null.
        try
        {
            Document doc = DomFactory.parse(xml);
            return doc.getDocumentElement();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Gets a specific <code>Error</code> from a <code>Element</code> 
     * @param doc
     * @return Value of <Error></Error> from the docuement, null if not found
     */
    public static String getError(Element doc)
    {
        // DOM tag names are case-sensitive, so only these two spellings are matched.
        String ret = getElementValue(doc, "Error");
        if (ret == null)
        {
            ret = getElementValue(doc, "error");
        }
        return ret;
    }
    /** Gets element content from a <code>Element</code> 
     * @param doc
     * @param elementName
     * @return Value of &lt;elementName&gt; from the docuement, null if not found
     */
    public static String getElementValue(Element doc, String elementName)
    {
        // Takes the first matching descendant at any depth and returns its first child's node
        // value. If that child is an element the value is null. Text split over several nodes
        // yields only the first part. Any exception also gives null.
        try
        {
            NodeList nodelist = doc.getElementsByTagName(elementName);
            if (null == nodelist)
                return null;
            Element elem = (Element) nodelist.item(0);
            if (null == elem)
                return null;
            Node namechild = elem.getFirstChild();
            if (null == namechild)
                return null;
            return namechild.getNodeValue();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * <code>getNodeValue</code> This takes a Node element and fetches its
     * content, expecting it to be non-mixed.
     * 
     * @param node
     * 
     * @return String
     */
    public static String getNodeValue(Node node)
    {
        // Concatenates only direct TEXT_NODE children. CDATA sections and elements are skipped
        // with a warning on stderr. An element with no children gives "".
        if (node == null)
        {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node textChild = children.item(i);
            if (textChild.getNodeType() != Node.TEXT_NODE)
            {
                System.err.println("Mixed content! Skipping child element " + textChild.getNodeName());
            }
            else
                buf.append(textChild.getNodeValue());
        }
        return buf.toString();
    }
    
    /**
     * find a child node by name within a node
     * @param parent
     * @param name
     * @return Node child with name of Name
     */
    public static Node findChildNode(Node parent, String name)
    {
        NodeList list = parent.getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            // Names are compared by content.
            if (node.getNodeName().equals(name))
            {
                return node;
            }
        }
        return null;
    }
    
    /**
     * @param node
     * @return A String representation of the given node.
     */
    public static String nodeToString(Node node)
    {
        StringWriter sw = new StringWriter();
        try
        {
            // Output is indented UTF-8 with no XML declaration. Other node types serialize their
            // whole owner document. On error the text written so far is returned, which may be
            // empty.
            OutputFormat format = new OutputFormat("xml", "UTF-8", true);
            format.setOmitXMLDeclaration(true);
            XMLSerializer serializer = new XMLSerializer(sw, format);
            if (node.getNodeType() == Node.ELEMENT_NODE)
                serializer.serialize((Element) node);
            else if (node.getNodeType() == Node.DOCUMENT_NODE)
                serializer.serialize((Document) node);
            else
                serializer.serialize(node.getOwnerDocument());
        }
        catch (Exception te)
        {
            te.printStackTrace();
            System.out.println("DomUtils.nodeToString Exception");
        }
        return sw.toString();
    }

    /**
     * Returns whether two nodes are identical in memory,
     * or if the node and its children have the exact same qualities.
     * @param node0
     * @param node1
     * @return true if they are equal
     */
    public static boolean nodesEqual(Node node0, Node node1)
    {
        // Documents are compared through their root elements. Other non-element nodes compare by
        // type, name, value and text content.
        if (node1 == null)
            return false;
        if (node0.equals(node1))
            return true;

        if (node0.getNodeType() == node1.getNodeType())
        {
            if (node0.getNodeType() == Node.DOCUMENT_NODE)
            {
                node0 = ((Document) node0).getDocumentElement();
                node1 = ((Document) node1).getDocumentElement();
            }

            if (node0.getNodeType() == Node.ELEMENT_NODE)
            {
                return elementsEqual((Element) node0, (Element) node1);
            }
        }

        return node0.getNodeType() == node1.getNodeType() && node0.getNodeName().equals(node1.getNodeName())
                && (node0.getNodeValue() == null ? node1.getNodeValue() == null
                        : node0.getNodeValue().equals(node1.getNodeValue()))
                && node0.getTextContent().equals(node1.getTextContent());
    }
    
    /**
     * Both elements need the same number of attributes, each of element0's equal to element1's
     * of the same name. Children are compared ignoring order. Each child of element0 needs
     * some equal child in element1, and one child may match several times. For example, children
     * [a,a,b] and [a,b,b] compare equal.
     */
    public static boolean elementsEqual(Element element0, Element element1)
    {
        if (element0.hasAttributes() != element1.hasAttributes())
            return false;
        
        if (element0.hasChildNodes() != element1.hasChildNodes())
            return false;
        

        NamedNodeMap attr = element0.getAttributes();
        if (attr.getLength() != element1.getAttributes().getLength())
            return false;
        
        for (int i=0; i<attr.getLength(); i++)
        {
            Node node0 = attr.item(i);
            Node node1 = element1.getAttributeNode(node0.getNodeName());
            
            if (!nodesEqual(node0, node1))
                return false;
        }
        
        NodeList children0 = element0.getChildNodes();
        NodeList children1 = element1.getChildNodes();
        
        if (children0.getLength() != children1.getLength())
            return false;
        
        boolean childsEqual = true;
        for (int i=0; i<children0.getLength(); i++)
        {        
            Node node0 = children0.item(i);
            
            boolean matched = false;
            for (int j=0; j<children1.getLength(); j++)
            {
                Node node1 = children1.item(j);
    
                matched = nodesEqual(node0, node1);
                if (matched)
                    break;
            }
            
            if (!matched)
            {
                childsEqual = false;
                break;
            }
        }
        return childsEqual;
    }
}
