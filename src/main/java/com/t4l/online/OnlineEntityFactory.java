package com.t4l.online;

import java.lang.reflect.Array;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds OnlineEntity objects from the XML replies of the portal: an XPath expression finds the
 * target nodes, and the subclass reads one entity from each.
 */
public abstract class OnlineEntityFactory {

    /**
     * Builds one entity from a target node found by the factory's expression.
     */
    protected abstract OnlineEntity createOnlineEntityFromTargetNode(Node node);

    /**
     * Builds the entity of the first node that the expression finds, or null when there is none.
     * A node that is itself of the kind the expression looks for (such as a Language element
     * handed over from a Project) is taken as it is.
     */
    protected OnlineEntity createOnlineEntity(final Node node, final String expression) {
        if (node == null) {
            return null;
        }
        if (node.getNodeName().equals(expression.substring(expression.lastIndexOf('/') + 1))) {
            return createOnlineEntityFromTargetNode(node);
        }
        try {
            final XPath xpath = XPathFactory.newInstance().newXPath();
            final Node target = (Node) xpath.evaluate(expression, node, XPathConstants.NODE);
            if (target == null) {
                return null;
            }
            return createOnlineEntityFromTargetNode(target);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an entity for every node the expression finds, in an array of the given class.
     */
    protected OnlineEntity[] createOnlineEntityList(final Node node, final String expression, final Class entityClass) {
        if (node == null) {
            return (OnlineEntity[]) Array.newInstance(entityClass, 0);
        }
        try {
            final XPath xpath = XPathFactory.newInstance().newXPath();
            final NodeList nodes = (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
            final OnlineEntity[] entities = (OnlineEntity[]) Array.newInstance(entityClass, nodes.getLength());
            for (int i = 0; i < entities.length; i++) {
                entities[i] = createOnlineEntityFromTargetNode(nodes.item(i));
            }
            return entities;
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return (OnlineEntity[]) Array.newInstance(entityClass, 0);
        }
    }
}
