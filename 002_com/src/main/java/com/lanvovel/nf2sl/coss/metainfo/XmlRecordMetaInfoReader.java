/*
 * Reads record metadata from an XML document. The constructor parses the whole stream into a DOM
 * tree, closing the stream, and gathers every element named object in document order. readTypeId
 * reads the root element's type attribute, while getNextRecordMetadata turns one gathered object
 * per call into a TlvObjectMetaInfo and returns null once all are used. Parse failures surface as
 * RecordFormatException.
 */
package com.lanvovel.nf2sl.coss.metainfo;

import com.lanvovel.nf2sl.coss.TlvObjectMetaInfo;
import com.lanvovel.nf2sl.coss.TlvType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlRecordMetaInfoReader implements IRecordMetaInfoReader {

  private final Document document;
  private final NodeList objects;
  /**
   * Cursor into objects. Only getNextRecordMetadata advances it, so each object is returned once
   * and there is no rewind.
   */
  private int i = 0;

  public XmlRecordMetaInfoReader(final InputStream input) throws IOException {

    try (InputStream stream = input) {
      final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setExpandEntityReferences(false);
      // never resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setNamespaceAware(true);
      dbf.setValidating(false);
      final DocumentBuilder parser = dbf.newDocumentBuilder();
      document = parser.parse(input);
      // Matches at any depth, so nested object elements are collected too.
      objects = document.getElementsByTagName("object");
    } catch (ParserConfigurationException | SAXException e) {
      throw new RecordFormatException(e.getMessage(), e);
    }
  }

  @Override
  public int readTypeId() {
    try {
      // An absent attribute reads as an empty string, which parseInt rejects, so it also ends as
      // RecordFormatException.
      final String idStr = document.getDocumentElement().getAttribute("type");
      return Integer.parseInt(idStr);
    } catch (NumberFormatException e) {
      throw new RecordFormatException("Can't parse type id", e);
    }
  }

  @Override
  public TlvObjectMetaInfo getNextRecordMetadata() {
    if (i >= objects.getLength()) {
      return null;
    }
    final Node n = objects.item(i++);
    final TlvObjectMetaInfo rec = new TlvObjectMetaInfo();
    try {
      // With no id child, parseInt gets null and throws; the catch below wraps this like any other
      // failure.
      rec.setId(Integer.parseInt(getProperty((Element)n, "id")));
      rec.setName(getProperty((Element)n, "name"));
      final String isStaticStr = getProperty((Element)n, "static");
      rec.setStatic(Boolean.parseBoolean(isStaticStr));
      final String typeStr = getProperty((Element)n, "type");
      // A missing or empty type defaults to STRING. Otherwise the text is upper-cased with
      // Locale.ROOT, so "string" maps to STRING whatever the default locale, and an unknown name
      // throws.
      rec.setType(StringUtils.isEmpty(typeStr) ? TlvType.STRING
          : TlvType.valueOf(typeStr.toUpperCase(Locale.ROOT)));
    } catch (Exception e) {
      throw new RecordFormatException("Can't parse record", e);
    }
    return rec;
  }

  /**
   * Returns the text of the first descendant with the tag, at any depth, or null when there is
   * none.
   */
  private String getProperty(final Element record, final String tagName) {
    final NodeList list = record.getElementsByTagName(tagName);
    return list.getLength() > 0 ? list.item(0).getTextContent() : null;
  }
}
