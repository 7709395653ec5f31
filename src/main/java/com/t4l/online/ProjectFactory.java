/*
 * Maps File elements of an XML reply to Project objects, singly or as an array, by reading each
 * element's child fields with XPath in createOnlineEntityFromTargetNode.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Node;

public class ProjectFactory extends ProjectBaseFactory {

    private static final String FILE_EXPR = "//File";
    private static final String IS_DEFAULT_EXPR = "isDefault";
    private static final String PUBLIC_URL_EXPR = "publicUrl";
    private static final String EXTENSION_EXPR = "extension";

    public Project createProject(Node node) {
         return (Project) createOnlineEntity(node, FILE_EXPR);
    }

    public Project[] createProjectList(Node node) {
        return (Project[]) createOnlineEntityList(node, FILE_EXPR, Project.class);
    }

    /**
     * Each call creates a fresh XPath; missing string fields come back as empty strings, and an
     * XPath error is printed and turned into a null result.
     */
    protected OnlineEntity createOnlineEntityFromTargetNode(final Node node) {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            final String id = (String) xpath.evaluate("id", node, XPathConstants.STRING);
            final String type = (String) xpath.evaluate("type", node, XPathConstants.STRING);
            final String title = (String) xpath.evaluate("title", node, XPathConstants.STRING);
            final String desc = (String) xpath.evaluate("desc", node, XPathConstants.STRING);
            final String previewURL = (String) xpath.evaluate("previewUrl", node, XPathConstants.STRING);
            final String dateLastModified = (String) xpath.evaluate("dateLastModified", node, XPathConstants.STRING);
            final String publicURL = (String) xpath.evaluate(PUBLIC_URL_EXPR, node, XPathConstants.STRING);
            final String size = (String) xpath.evaluate("size", node, XPathConstants.STRING);
            // Boolean.valueOf is true only for "true" in any letter case, so a missing or empty
            // isDefault gives false.
            final Boolean isDefault = Boolean.valueOf((String) xpath.evaluate(IS_DEFAULT_EXPR, node, XPathConstants.STRING));
            final String extension = (String) xpath.evaluate(EXTENSION_EXPR, node, XPathConstants.STRING);

            // A missing Language child yields a null node, which is passed to LanguageFactory
            // unchanged.
            Node languageNode = (Node) xpath.evaluate("Language", node, XPathConstants.NODE);
            Language language = new LanguageFactory().createLanguage(languageNode);

            // Title and description are HTML-unescaped, so "A &amp; B" becomes "A & B"; publicURL
            // is passed after language, following the constructor's parameter order.
            return new Project(id, type, StringEscapeUtils.unescapeHtml(title), StringEscapeUtils.unescapeHtml(desc),
                    previewURL, dateLastModified, size, language, publicURL, isDefault, extension);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }
}
