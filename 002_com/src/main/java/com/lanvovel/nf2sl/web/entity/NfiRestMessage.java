/*
 * Wraps one value of any type as a single message. For JSON, Jackson writes the content under its
 * TypedContent name. For XML, the content is turned into a DOM element before JAXB writes it and
 * turned back after JAXB reads it.
 */
package com.lanvovel.nf2sl.web.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.glassfish.jersey.linking.InjectLinkNoFollow;
import org.w3c.dom.Element;

/**
 * Envelope of XML responses and of pushed messages: the content is named by its type (see
 * {@link TypedContent}), so one subscription can carry messages of any kind.
 */
@XmlRootElement(name = "message")
@XmlAccessorType(XmlAccessType.NONE)
public class NfiRestMessage<T> {

    @JsonProperty
    @JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonTypeIdResolver(TypedContent.JsonNames.class)
    private T content;

    @XmlAnyElement
    @JsonIgnore
    @InjectLinkNoFollow
    private Element xmlContent;

    public NfiRestMessage() {
    }

    public NfiRestMessage(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    void beforeMarshal(Marshaller marshaller) {
        // Null content leaves no child element, so the message element is written empty.
        xmlContent = content != null ? TypedContent.toXml(content) : null;
    }

    @SuppressWarnings("unchecked")
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // T is erased, so this cast checks nothing; a name TypedContent does not know yields the
        // DOM Element itself.
        content = (T) TypedContent.fromXml(xmlContent);
    }
}
