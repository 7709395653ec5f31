package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Builds Category objects from XML nodes using XPath.
 */
public class CategoryFactory extends ProjectBaseFactory
{
    // XPath expression constants
    private final static String CATEGORY_EXPR = "//Category";
    /**
     * Matches only Categories nested inside a Category's Categories element, at any depth; the
     * enclosing Category itself is not matched.
     */
    private final static String CATEGORY_LIST_EXPR = "//Category/Categories/Category";
    private final static String PARENT_ID_EXPR = "parentId";

    /**
     * Creates the Category instance represented by the input Node.
     * 
     * @param the_node - the Node which contains information for the Category.
     * @return an instance of Category.
     */
    public Category createCategory( final Node the_node )
    {
        // //Category matches a Category element at any depth in the document.
        return (Category) createOnlineEntity(the_node, CATEGORY_EXPR);

    }

    /**
     * Creates an array of Category instances represented by the input XML fragment.
     * 
     * @param the_node - root Node for the XML fragment.
     * @return an array of Category instances.
     */
    public Category[] createCategoryList( final Node the_node )
    {

        return (Category[]) createOnlineEntityList(the_node, CATEGORY_LIST_EXPR, Category.class);
    }

    /**
     * Creates a Category instance from a "target" node. A "target" node is a node that contains the information we are
     * looking for but is not necessarily the node that XPATH returned via our search.
     * 
     * @param the_node - the the resulting node from our XPATH search.
     * @return - an instance of Category
     */
    protected OnlineEntity createOnlineEntityFromTargetNode( Node the_node )
    {
        Category category = null;
        final XPathFactory xPathFactory = XPathFactory.newInstance();
        final XPath xpath = xPathFactory.newXPath();

        try
        {
            // A missing child element gives an empty string, not null.
            final String id = (String) xpath.evaluate("id", the_node, XPathConstants.STRING);
            final String type = (String) xpath.evaluate("type", the_node, XPathConstants.STRING);
            final String name = (String) xpath.evaluate("name", the_node, XPathConstants.STRING);
            final String desc = (String) xpath.evaluate("desc", the_node, XPathConstants.STRING);
            // Empty for a Category that has no parentId element.
            final String parentId = (String) xpath.evaluate(PARENT_ID_EXPR, the_node, XPathConstants.STRING);

            category = new Category(id, parentId, name, type, desc);
        }
        catch (XPathExpressionException xpe)
        {
            // for now, return null to calling method
            xpe.printStackTrace();
        }

        // Null when any XPath expression fails.
        return category;
    }
}
