package com.dorrano.basic.conf;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One element of a config file read by ConfigReader.
 */
public class Dom {

    private final Element element;

    public Dom(Element element) {
        this.element = element;
    }

    /**
     * First child element with this name, or null when there is none.
     */
    public Dom element(String name) {
        List<Dom> children = elements(name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Only direct children, in document order; text, comment and other non-element nodes are
     * skipped. No match gives an empty list, never null.
     */
    public List<Dom> elements(String name) {
        List<Dom> children = new ArrayList<Dom>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                children.add(new Dom((Element) node));
            }
        }
        return children;
    }

    /**
     * Trimmed text of the first child element with this name, or null when there is none.
     */
    public String elementText(String name) {
        Dom child = element(name);
        return child == null ? null : child.getSelfText();
    }

    public String getAttributeValue(String name) {
        return element.getAttribute(name);
    }

    public String getSelfText() {
        // getTextContent joins the text of all descendants, not just this element's own text
        // nodes.
        return element.getTextContent().trim();
    }
}
