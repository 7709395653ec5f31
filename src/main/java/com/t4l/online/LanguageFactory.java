/*
 * Builds Language objects from parsed XML responses. Both public methods pass the //Language XPath
 * expression to the OnlineEntityFactory base class, and this class supplies the per-node step that
 * reads the id, code and name children.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class LanguageFactory extends OnlineEntityFactory {
    private static final String LANGUAGE_EXPR = "//Language";
    
    public Language createLanguage(Node node) {
        return (Language)createOnlineEntity(node, LANGUAGE_EXPR);    
    }
    
    public Language[] createLanguageList(Node response) {
        return (Language[])createOnlineEntityList(response, LANGUAGE_EXPR, Language.class);    
    }
    
    protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        
        try {
            // Each field is the string value of a child element relative to node, so a missing
            // child yields an empty string rather than an error; an XPathExpressionException is
            // printed and leads to null.
            String id = (String)xpath.evaluate("id", node, XPathConstants.STRING);
            String code = (String)xpath.evaluate("code", node, XPathConstants.STRING);
            String name = (String)xpath.evaluate("name", node, XPathConstants.STRING);
            return new Language(id, code, name);
        } catch(XPathExpressionException e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
