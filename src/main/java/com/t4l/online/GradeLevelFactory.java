package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Extends OnlineEntityFactory directly rather than ProjectBaseFactory.
 */
public class GradeLevelFactory extends OnlineEntityFactory
{
    // XPath expression constants
    private final static String GRADE_LEVEL_EXPR = "//GradeLevel";
    /**
     * Relative path, evaluated against each GradeLevel node.
     */
    private final static String READING_LEVEL_EXPR = "readingLevel";

    /**
     * Creates the GradeLevel instance represented by the input Node.
     * 
     * @param the_node - the Node which contains information for the GradeLevel object.
     * @return an instance of GradeLevel.
     */
    public GradeLevel createGradeLevel( final Node the_node )
    {
        // //GradeLevel matches a GradeLevel element at any depth in the document.
        return (GradeLevel) createOnlineEntity(the_node, GRADE_LEVEL_EXPR);
    }

    /**
     * Creates an array of GradeLevel instances represented by the input XML fragment.
     * 
     * @param the_node - root Node for the XML fragment.
     * @return an array of GradeLevel instances.
     */
    public GradeLevel[] createGradeLevelList( final Node the_node )
    {
        // Get the array
        return (GradeLevel[]) createOnlineEntityList(the_node, GRADE_LEVEL_EXPR, GradeLevel.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.online.OnlineEntityFactory#createOnlineEntityFromTargetNode(org.w3c.dom.Node)
     */
    protected OnlineEntity createOnlineEntityFromTargetNode( final Node the_node )
    {
        GradeLevel gradeLevel = null;
        final XPathFactory xPathFactory = XPathFactory.newInstance();
        final XPath xpath = xPathFactory.newXPath();

        // A missing child element gives an empty string, not null, so readingLevel may be empty.
        try
        {
            // Id
            final String id = (String) xpath.evaluate("id", the_node, XPathConstants.STRING);
            // Code
            final String code = (String) xpath.evaluate("code", the_node, XPathConstants.STRING);
            // Name
            final String name = (String) xpath.evaluate("name", the_node, XPathConstants.STRING);
            // Reading Level
            final String readingLevel = (String) xpath.evaluate(READING_LEVEL_EXPR, the_node, XPathConstants.STRING);

            // create a GradeLevel object
            gradeLevel = new GradeLevel(id, code, name, readingLevel);
        }
        catch (XPathExpressionException xpe)
        {
            // print stack trace
            xpe.printStackTrace();
        }

        // Null when any XPath expression fails.
        return gradeLevel;
    }
}
