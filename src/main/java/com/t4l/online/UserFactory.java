/*
 * Turns an XML reply node into a User. createUser hands the node and the "//User" path to the
 * inherited createOnlineEntity, and the hook below reads the User element's child fields and its
 * nested Organization. Each field is read as an XPath string value, so a missing child element
 * comes back as an empty string rather than null.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Builds the User of a login or whoami reply.
 */
public class UserFactory extends OnlineEntityFactory {

    /**
     * A descendant path, so the User element is found at any depth of the reply, not only at its
     * root.
     */
    private static final String USER_EXPR = "//User";

    /**
     * Returns null when the reply holds no User.
     */
    public User createUser(final Node node) {
        return (User) createOnlineEntity(node, USER_EXPR);
    }

    protected OnlineEntity createOnlineEntityFromTargetNode(final Node node) {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // Each path is relative to the given User node, so only that element's own children
            // are read.
            final String id = (String) xpath.evaluate("id", node, XPathConstants.STRING);
            final String type = (String) xpath.evaluate("type", node, XPathConstants.STRING);
            final String displayName = (String) xpath.evaluate("displayName", node, XPathConstants.STRING);
            final String publicURL = (String) xpath.evaluate("publicUrl", node, XPathConstants.STRING);
            final String publicKey = (String) xpath.evaluate("publicKey", node, XPathConstants.STRING);
            // Read as a NODE so the whole Organization subtree goes to its own factory; when the
            // element is absent, the evaluation gives null.
            final Node organizationNode = (Node) xpath.evaluate("Organization", node, XPathConstants.NODE);
            final Organization organization = new OrganizationFactory().createOrganization(organizationNode);
            return new User(id, type, displayName, publicURL, publicKey, organization);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }
}
