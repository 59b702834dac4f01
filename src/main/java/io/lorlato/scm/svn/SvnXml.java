package io.lorlato.scm.svn;

import io.lorlato.api.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Small helpers over the JDK's DOM for reading the `--xml` output of svn commands. */
final class SvnXml {

    private SvnXml() {
    }

    /** Parses svn's XML output; output that is not well-formed becomes an SVN_ERROR naming the problem. */
    static Document parse(byte[] xml) throws ScmException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new ScmException(ErrorCode.SVN_ERROR, "cannot parse svn XML output: " + e.getMessage());
        }
    }

    /** Every element of that name at any depth, in document order. */
    static List<Element> all(Document d, String name) {
        NodeList nodes = d.getElementsByTagName(name);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    /** The direct child elements of that name. */
    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(name)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The first direct child element of that name, or null. */
    static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The text of that child, or null when the parent is null or has no such child. */
    static String text(Element parent, String name) {
        Element c = parent == null ? null : child(parent, name);
        return c == null ? null : c.getTextContent();
    }

    /** The attribute's value, or null when it is absent. */
    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
