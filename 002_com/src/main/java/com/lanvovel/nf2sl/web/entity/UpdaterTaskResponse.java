/*
 * Reads an updater's answer from JSON or XML and gives the same getContent for both formats.
 * Jackson fills content directly through the named type wrapper. In XML, an unmapped child element
 * lands in xmlContent, and afterUnmarshal converts it into content, so callers never touch the DOM
 * form.
 */
package com.lanvovel.nf2sl.web.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.glassfish.jersey.linking.InjectLinkNoFollow;
import org.w3c.dom.Element;

/**
 * An updater's answer to an {@link UpdaterTask}: the task id, an optional log message and an
 * optional result content.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class UpdaterTaskResponse<T> {

    /**
     * A primitive, so an answer without an id reads as 0 rather than null.
     */
    @XmlElement
    @JsonProperty
    private long taskId;

    /**
     * The only field with a setter; the others are filled only from the parsed message.
     */
    @XmlElement
    @JsonProperty
    private String updaterId;

    @XmlElement
    @JsonProperty
    private UpdaterLogDto logMessage;

    @JsonProperty
    @JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonTypeIdResolver(TypedContent.JsonNames.class)
    private T content;

    /**
     * Receives whatever child element JAXB does not map to a named field; it is ignored for JSON
     * and not followed by the link processor.
     */
    @XmlAnyElement
    @JsonIgnore
    @InjectLinkNoFollow
    private Element xmlContent;

    public long getTaskId() {
        return taskId;
    }

    public String getUpdaterId() {
        return updaterId;
    }

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }

    public UpdaterLogDto getLogMessage() {
        return logMessage;
    }

    public T getContent() {
        return content;
    }

    /**
     * JAXB calls this after unmarshalling the element. The cast to T is unchecked, so a content of
     * another type fails only where a caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        content = (T) TypedContent.fromXml(xmlContent);
    }
}
