/*
 * Builds Organization objects from XML nodes by reading their id, name and domain children with
 * XPath, and plugs into OnlineEntityFactory through createOnlineEntityFromTargetNode.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class OrganizationFactory extends OnlineEntityFactory {

    private static final String ORGANIZATION_EXPR = "//Organization";
    private static final String DOMAIN_EXPR = "domain";

    public Organization createOrganization(Node node) {
        return (Organization) createOnlineEntity(node, ORGANIZATION_EXPR);      
    }
    
    /**
     * A missing child converts to an empty string under XPath string rules, so id is never null;
     * an XPath error is printed and yields null instead of an entity.
     */
    protected OnlineEntity createOnlineEntityFromTargetNode(final Node node) {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            final String id = (String) xpath.evaluate("id", node, XPathConstants.STRING);
            final String name = (String) xpath.evaluate("name", node, XPathConstants.STRING);
            final String domain = (String) xpath.evaluate(DOMAIN_EXPR, node, XPathConstants.STRING);
            return new Organization(id, name, domain);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }
 
}
