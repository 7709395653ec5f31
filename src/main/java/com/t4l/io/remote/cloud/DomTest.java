/*
 * Parses a fixed XML error response into a DOM and prints it to standard error, as a standalone
 * check run from main. The constructor does all the work: it builds the document with parseXML and
 * prints it through DomUtils.
 */
package com.t4l.io.remote.cloud;

import com.t4l.xml.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomTest {

    public DomTest() {
            String response =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!--Acme CloudApp-->"+
                "<!--http://dev.cloud.example-->"+
                "<!--c2010 Acme, Inc. All rights reserved-->"+
                "<Wixie>"+
            "<Errors><Error>Incorrect login, please try again.</Error></Errors>"+
            "</Wixie>";
        Document xml = parseXML(response);
        System.err.println(DomUtils.nodeToString(xml));
    }

    /**
     * Walks nodes depth first, printing each node's name and value. It recurses into any node with
     * children, and for a childless text node it also prints the text content. Indentation is
     * fixed and does not grow with depth.
     */
    private void listNodes(NodeList nl) {
        for(int nNode=0; nNode<nl.getLength(); nNode++) {
            System.err.println(nl.item(nNode).getNodeName());
            System.err.println("    "+nl.item(nNode).getNodeValue());
            short type = nl.item(nNode).getNodeType();
            if(nl.item(nNode).hasChildNodes()) {
                listNodes(nl.item(nNode).getChildNodes());
            } else if(type==Node.TEXT_NODE) {
                System.err.println("    "+nl.item(nNode).getTextContent());
            }
        }
    }
    
    private Document parseXML(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // refuse DOCTYPE declarations so no external entities are resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Encodes as UTF-8 to match the encoding that the XML declaration states, so the
            // parser decodes the same characters.
            InputStream is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args) {

        new DomTest();
        // Exits explicitly so the program ends after printing.
        System.exit(0);
    }

}
