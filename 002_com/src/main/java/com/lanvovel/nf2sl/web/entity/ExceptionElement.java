package com.lanvovel.nf2sl.web.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error body of a failed request: the status code, the simple class name of the exception and its
 * message. Peers read it back, so unknown fields are skipped.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExceptionElement {

    private URI href;
    private int code;
    private String type;
    private String message;

    private ExceptionElement() {
    }

    public ExceptionElement(int code, Throwable t) {
        this.code = code;
        this.type = t.getClass().getSimpleName();
        this.message = t.getMessage();
    }

    public void setHref(URI href) {
        this.href = href;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
