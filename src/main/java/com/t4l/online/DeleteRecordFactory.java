package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Builds DeleteRecord objects from File elements using XPath.
 */
public class DeleteRecordFactory extends ProjectBaseFactory
{
    // XPath expression constants
    private final static String DELETE_RECORD_EXPR = "//Files/File";
    /**
     * Relative path, evaluated against each File node.
     */
    private final static String DATE_DELETED_EXPR = "dateDeleted";

    /**
     * Creates the DeleteRecord instance represented by the input Node.
     * 
     * @param the_node - the Node which contains information for the DeleteRecord.
     * @return an instance of DeleteRecord.
     */
    public DeleteRecord createDeleteRecord( Node the_node )
    {
        // Matches File elements under any Files element at any depth.
        return (DeleteRecord) createOnlineEntity(the_node, DELETE_RECORD_EXPR);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.online.OnlineEntityFactory#createOnlineEntityFromTargetNode(org.w3c.dom.Node)
     */
    protected OnlineEntity createOnlineEntityFromTargetNode( final Node the_node )
    {
        DeleteRecord deleteRecord = null;
        final XPathFactory xPathFactory = XPathFactory.newInstance();
        final XPath xpath = xPathFactory.newXPath();

        // A missing child element gives an empty string, not null.
        try
        {
            // Id
            final String id = (String) xpath.evaluate("id", the_node, XPathConstants.STRING);
            // Asset Type
            final String type = (String) xpath.evaluate("type", the_node, XPathConstants.STRING);
            // Title
            final String title = (String) xpath.evaluate("title", the_node, XPathConstants.STRING);
            // Description
            final String desc = (String) xpath.evaluate("desc", the_node, XPathConstants.STRING);
            // Date Deleted
            final String dateDeleted = (String) xpath.evaluate(DATE_DELETED_EXPR, the_node, XPathConstants.STRING);

            // Title and desc are passed as read, without HTML unescaping.
            deleteRecord = new DeleteRecord(id, type, title, desc, dateDeleted);
        }
        catch (XPathExpressionException xpe)
        {
            // print stack trace
            xpe.printStackTrace();
        }

        // Null when any XPath expression fails.
        return deleteRecord;
    }
}
