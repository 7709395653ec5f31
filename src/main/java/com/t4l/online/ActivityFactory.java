package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Node;

/**
 * Builds Activity objects from XML nodes using XPath.
 */
public class ActivityFactory extends ProjectBaseFactory
{
    // XPath expression constants
    private final static String ACTIVITY_EXPR = "//Activity";
    /**
     * Relative path, evaluated against each activity node rather than the document root.
     */
    private final static String ROSTERS_EXPR = "Rosters";

    /**
     * Creates the Activity instance represented by the input Node.
     * 
     * @param the_node - the Node which contains information for the Activity.
     * @return an instance of Activity.
     */
    public Activity createActivity( final Node the_node )
    {
        // The cast relies on createOnlineEntityFromTargetNode in this class producing an Activity.
        return (Activity) createOnlineEntity(the_node, ACTIVITY_EXPR);
    }

    /**
     * Creates an array of Activity instances represented by the input XML fragment.
     * 
     * @param the_node - root Node for the XML fragment.
     * @return an array of Activity instances.
     */
    public Activity[] createActivityList( final Node the_node )
    {
        // Get the array
        return (Activity[]) createOnlineEntityList(the_node, ACTIVITY_EXPR, Activity.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.online.OnlineEntityFactory#createOnlineEntityFromTargetNode(org.w3c.dom.Node)
     */
    protected OnlineEntity createOnlineEntityFromTargetNode( final Node the_node )
    {
        Activity activity = null;
        // A new XPath is made per call because XPath objects are not thread-safe.
        final XPathFactory xPathFactory = XPathFactory.newInstance();
        final XPath xpath = xPathFactory.newXPath();

        // A STRING evaluation of a missing child gives an empty string, not null; a NODE
        // evaluation gives null.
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
            // Preview URL
            final String previewURL = (String) xpath.evaluate("previewUrl", the_node, XPathConstants.STRING);
            // Date Last Modified
            final String dateLastModified = (String) xpath.evaluate("dateLastModified", the_node, XPathConstants.STRING);
            // Size
            final String size = (String) xpath.evaluate("size", the_node, XPathConstants.STRING);
            // Language
            final Node languageNode = (Node) xpath.evaluate("Language", the_node, XPathConstants.NODE);
            // languageNode is null when the Language element is absent, and it is passed on as is.
            final Language language = new LanguageFactory().createLanguage(languageNode);
            // TODO Rosters
            final Node rostersNode = (Node) xpath.evaluate(ROSTERS_EXPR, the_node, XPathConstants.NODE);
            // The Activity always gets an empty roster array, never null.
            final Roster[] rosters = new Roster[0];

            // Only title and desc are HTML-unescaped, e.g. "&amp;" becomes "&". The other values
            // are kept as read.
            activity = new Activity(id, type, StringEscapeUtils.unescapeHtml(title), StringEscapeUtils.unescapeHtml(desc), previewURL, dateLastModified, size, language, rosters);
        }
        catch (XPathExpressionException xpe)
        {
            // ignore for now, return null
            xpe.printStackTrace();
        }

        // Null when any XPath expression fails.
        return activity;
    }
}
