/*
 * Serializes its items one way for JSON and another for XML. Jackson writes the typed items list
 * directly. JAXB binds only the annotated members, so it sees the items through a DOM copy that
 * TypedContent builds just before writing and converts back just after reading.
 */
package com.lanvovel.nf2sl.web.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.List;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.glassfish.jersey.linking.InjectLinkNoFollow;
import org.w3c.dom.Element;

/**
 * A collection resource: its link, the total number of items and the items themselves (null when
 * only the link is given). In XML each item is an element named by its type.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ListElement<T> {

    @XmlAttribute
    @JsonProperty
    private URI href;

    @XmlAttribute
    @JsonProperty
    private int total;

    /**
     * Has no XML annotation, so under NONE access JAXB skips it and XML goes through xmlItems
     * instead.
     */
    @JsonProperty
    private List<T> items;

    @XmlAnyElement
    @JsonIgnore
    @InjectLinkNoFollow
    private List<Element> xmlItems;

    public ListElement() {
    }

    public ListElement(URI href) {
        this(href, null);
    }

    public ListElement(URI href, List<T> items) {
        // With items null, total becomes 0 and items stays null.
        this(href, items != null ? items.size() : 0, items);
    }

    /**
     * Total is taken as given and may exceed the number of items, e.g. total 250 with 10 items.
     */
    public ListElement(URI href, int total, List<T> items) {
        this.href = href;
        this.total = total;
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public List<T> getItems() {
        return items;
    }

    void beforeMarshal(Marshaller marshaller) {
        xmlItems = TypedContent.toXml(items);
    }

    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        items = TypedContent.fromXml(xmlItems);
    }
}
