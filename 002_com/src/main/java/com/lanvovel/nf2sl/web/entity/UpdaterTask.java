/*
 * Carries an updater task in JSON or in XML. For JSON, Jackson writes the content wrapped in an
 * object whose name comes from TypedContent.JsonNames. JAXB cannot map the untyped content, so
 * before marshalling beforeMarshal converts it into a DOM element through TypedContent.toXml, and
 * that element is written in its place, next to the taskId attribute.
 */
package com.lanvovel.nf2sl.web.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.glassfish.jersey.linking.InjectLinkNoFollow;
import org.w3c.dom.Element;

/**
 * A message pushed to an updater. With a task id the updater answers with an
 * {@link UpdaterTaskResponse} of the same id; without one no answer is awaited.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class UpdaterTask {

    @XmlAttribute
    @JsonProperty
    private Long taskId;

    @JsonProperty
    @JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonTypeIdResolver(TypedContent.JsonNames.class)
    private Object content;

    /**
     * Holds only the XML form of content; it is ignored for JSON and not followed by the Jersey
     * link processor.
     */
    @XmlAnyElement
    @JsonIgnore
    @InjectLinkNoFollow
    private Element xmlContent;

    /**
     * JAXB and Jackson create instances through this no-argument constructor.
     */
    private UpdaterTask() {
    }

    public UpdaterTask(Object content, Long taskId) {
        this.content = content;
        this.taskId = taskId;
    }

    /**
     * JAXB calls this before each marshal, so the element always reflects the current content;
     * null content leaves no element.
     */
    void beforeMarshal(Marshaller marshaller) {
        xmlContent = content != null ? TypedContent.toXml(content) : null;
    }
}
