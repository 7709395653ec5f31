/*
 * Reads a savesession reply: createOnlineEntity finds the first File element, or takes the node
 * itself when it is one, and this class turns its id, type and status children into a
 * SaveSessionResponse.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Builds the SaveSessionResponse from the File element of a savesession reply.
 */
public class SaveSessionFactory extends ProjectBaseFactory {

    private static final String FILE_EXPR = "//File";

    public SaveSessionResponse createSaveSessionResponse(final Node node) {
        // The cast holds because the target-node method builds only SaveSessionResponse; a reply
        // without a File element gives null.
        return (SaveSessionResponse) createOnlineEntity(node, FILE_EXPR);
    }

    protected OnlineEntity createOnlineEntityFromTargetNode(final Node node) {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // A STRING result is the empty string, not null, when the child is missing.
            final String id = (String) xpath.evaluate("id", node, XPathConstants.STRING);
            final String type = (String) xpath.evaluate("type", node, XPathConstants.STRING);
            final String status = (String) xpath.evaluate("status", node, XPathConstants.STRING);
            return new SaveSessionResponse(id, type, status);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            // A failed expression yields null rather than an exception.
            return null;
        }
    }
}
