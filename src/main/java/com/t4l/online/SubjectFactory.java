/*
 * Builds Subject objects from Subject elements, singly or as an array, by reading their id, code
 * and name children with XPath.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class SubjectFactory extends OnlineEntityFactory {

    private static final String SUBJECT_EXPR = "//Subject";

    public Subject createSubject(Node node) {
        return (Subject) createOnlineEntity(node, SUBJECT_EXPR);
    }

    public Subject[] createSubjectList(Node node) {
        return (Subject[]) createOnlineEntityList(node, SUBJECT_EXPR, Subject.class);
    }

    /**
     * Missing children come back as empty strings; an XPath error prints its stack trace and
     * yields null instead of a Subject.
     */
    protected OnlineEntity createOnlineEntityFromTargetNode(final Node node) {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            final String id = (String) xpath.evaluate("id", node, XPathConstants.STRING);
            final String code = (String) xpath.evaluate("code", node, XPathConstants.STRING);
            final String name = (String) xpath.evaluate("name", node, XPathConstants.STRING);
            return new Subject(id, code, name);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }
}
