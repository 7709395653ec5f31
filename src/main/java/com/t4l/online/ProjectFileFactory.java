/*
 * Turns File elements into ProjectFile objects, singly or as an array, by reading id, type, key,
 * name, parentDirPath and size with XPath.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class ProjectFileFactory extends OnlineEntityFactory {

    private static final String PROJECT_FILE_EXPR = "//File";
    private static final String KEY_EXPR = "key";
    private static final String DIR_PATH_EXPR = "parentDirPath";

    public ProjectFile createProjectFile(Node node) {
        return (ProjectFile) createOnlineEntity(node, PROJECT_FILE_EXPR);  
    }

    public ProjectFile[] createProjectFileList(Node response) {
        return (ProjectFile[]) createOnlineEntityList(response, PROJECT_FILE_EXPR, ProjectFile.class);
    }
    
    /**
     * The element's id child becomes the project id; missing children give empty strings, and an
     * XPath failure is printed and returns null.
     */
    protected OnlineEntity createOnlineEntityFromTargetNode(final Node node) {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            final String projectId = (String) xpath.evaluate("id", node, XPathConstants.STRING);
            final String type = (String) xpath.evaluate("type", node, XPathConstants.STRING);
            final String key = (String) xpath.evaluate(KEY_EXPR, node, XPathConstants.STRING);
            final String name = (String) xpath.evaluate("name", node, XPathConstants.STRING);
            final String dirPath = (String) xpath.evaluate(DIR_PATH_EXPR, node, XPathConstants.STRING);
            final String size = (String) xpath.evaluate("size", node, XPathConstants.STRING);
            return new ProjectFile(projectId, type, key, name, dirPath, size);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }

}
