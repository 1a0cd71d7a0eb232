/*
 * Parses an XML string into a DOM Document with a factory built anew on each call, so no parser
 * state is shared between calls.
 */
package com.lanvovel.nf2sl.service.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML parsing with DTDs and external entities disabled.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    public static Document stringToDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Rejects any document carrying a DOCTYPE, so no DTD can declare entities; this
        // parser-specific feature makes setFeature throw ParserConfigurationException where it is
        // unsupported.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        // Malformed input surfaces here as SAXException.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
