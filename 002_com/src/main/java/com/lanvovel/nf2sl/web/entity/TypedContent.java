/*
 * Names content classes and converts content between objects and DOM elements for the generic
 * holders. ListElement and NfiRestMessage call toXml from their JAXB beforeMarshal callbacks and
 * fromXml from afterUnmarshal, and JsonNames gives Jackson the same names. The shared static state
 * is the name-to-class table for reading, a cache of one JAXBContext per class, and one
 * DocumentBuilderFactory.
 */
package com.lanvovel.nf2sl.web.entity;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.SnmpOid;

import java.beans.Introspector;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content of a generic holder (message, task, list) is named by its XML root element name, or its
 * class name with a lower-case first letter. In XML the content is written as an element of that
 * name; in JSON it is wrapped in an object with that one key. Only the names below are read back
 * into their classes: other XML content stays a DOM element, other JSON content a map.
 */
final class TypedContent {

    /**
     * Keys come from name(), the same function used when writing. toMap throws on a duplicate key,
     * so two listed classes with the same name would fail class initialization.
     */
    private static final Map<String, Class<?>> INBOUND = Stream.of(AgentTaskResult.class, ListElement.class,
            CertificateInfo.class, ApplicationLogDto.class, DataRecordDto.class, DataSetOps.class, SnmpOid.class)
            .collect(Collectors.toMap(TypedContent::name, Function.identity()));

    /**
     * Filled lazily with one context per class, which is then reused; marshallers and
     * unmarshallers are created from it per call.
     */
    private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

    private static final DocumentBuilderFactory documents = DocumentBuilderFactory.newInstance();

    private TypedContent() {
    }

    static String name(Class<?> type) {
        XmlRootElement root = type.getAnnotation(XmlRootElement.class);
        // JAXB reports ##default when no name is given, and then the simple name is decapitalized:
        // DataPoint gives dataPoint, while a name starting with two capitals, such as URLItem,
        // stays as it is.
        return root != null && !"##default".equals(root.name()) ? root.name()
                : Introspector.decapitalize(type.getSimpleName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Element toXml(Object value) {
        if (value instanceof Element) {
            return (Element) value;
        }
        try {
            Document doc = documents.newDocumentBuilder().newDocument();
            if (value instanceof Collection) {
                // Each item is built in its own document, so importNode makes a deep copy that can
                // sit under this list element; nested collections recurse.
                Element list = (Element) doc.appendChild(doc.createElement("list"));
                for (Object item : (Collection<?>) value) {
                    list.appendChild(doc.importNode(toXml(item), true));
                }
            } else {
                Class type = value.getClass();
                // Wrapping the value in a JAXBElement names the root explicitly, so classes
                // without @XmlRootElement marshal too, and the element name matches what fromXml
                // looks up.
                context(type).createMarshaller().marshal(new JAXBElement(new QName(name(type)), type, value), doc);
            }
            return doc.getDocumentElement();
        } catch (JAXBException | ParserConfigurationException e) {
            throw new IllegalStateException("XML content failed: " + value.getClass().getName(), e);
        }
    }

    static List<Element> toXml(List<?> values) {
        // Null stays null, so a holder with no items writes none.
        return values == null ? null : values.stream().map(TypedContent::toXml).collect(Collectors.toList());
    }

    static Object fromXml(Object xml) {
        Class<?> type = xml instanceof Element ? INBOUND.get(((Element) xml).getLocalName()) : null;
        if (type == null) {
            return xml;
        }
        try {
            // Unmarshals against the declared class, so the element name need not match the
            // class's own root name; getValue unwraps the JAXBElement.
            return context(type).createUnmarshaller().unmarshal((Element) xml, type).getValue();
        } catch (JAXBException e) {
            throw new IllegalStateException("XML content failed: " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> fromXml(List<Element> xml) {
        return xml == null ? null : xml.stream().map(e -> (T) fromXml(e)).collect(Collectors.toList());
    }

    private static JAXBContext context(Class<?> type) {
        // If creating the context throws, no cache entry is stored, so the next call for that
        // class tries again.
        return contexts.computeIfAbsent(type, t -> {
            try {
                return JAXBContext.newInstance(t);
            } catch (JAXBException e) {
                throw new IllegalStateException("No XML binding: " + t.getName(), e);
            }
        });
    }

    /**
     * Jackson side of the naming, used with {@code @JsonTypeInfo(use = CUSTOM, include = WRAPPER_OBJECT)}.
     */
    static final class JsonNames extends TypeIdResolverBase {

        @Override
        public String idFromValue(Object value) {
            return name(value.getClass());
        }

        @Override
        public String idFromValueAndType(Object value, Class<?> type) {
            // Falls back to the declared type when the value is null.
            return name(value != null ? value.getClass() : type);
        }

        @Override
        public JavaType typeFromId(DatabindContext context, String id) {
            // An unknown id such as systemStatisticsList, which is not in INBOUND, resolves to
            // Object, and Jackson then reads that content untyped.
            return context.constructType(INBOUND.getOrDefault(id, Object.class));
        }

        @Override
        public JsonTypeInfo.Id getMechanism() {
            return JsonTypeInfo.Id.CUSTOM;
        }
    }
}
