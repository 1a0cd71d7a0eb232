/*
 * Binds a template element: its name and type attributes and its repeated field elements as
 * TmplField entries. The JAXB template reader and writer convert between this object and the XML.
 */
package com.lanvovel.nf2sl.service.io;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Template definition that can be stored in xml format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "template")
public class TemplateDefinition {
    /**
     * StringAdapter trims the name and collapses each run of two or more whitespace characters to
     * one space, both on read and on write, so "  my   tmpl " becomes "my tmpl".
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(StringAdapter.class)
    private String name;

    @XmlAttribute(required = true)
    private TmplType type;

    /**
     * Field elements appear directly under template, with no wrapper element.
     */
    @XmlElement(name = "field")
    private List<TmplField> fields;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TmplType getType() {
        return type;
    }

    public void setType(TmplType type) {
        this.type = type;
    }

    public List<TmplField> getFields() {
        return fields;
    }

    public void setFields(List<TmplField> fields) {
        this.fields = fields;
    }

}
