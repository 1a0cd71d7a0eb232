/*
 * Binds one template field element: a type name, an int value, an optional enterprise number and a
 * length. propOrder fixes the child element order on output to type, value, enterpriseNumber,
 * length.
 */
package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Definition of template field that can be stored in xml format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"type", "value", "enterpriseNumber", "length"})
@XmlRootElement(name = "field")
public class TmplField {

    // Gets the same whitespace trimming and collapsing as the template name.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringAdapter.class)
    private String type;

    @XmlElement(required = true)
    private int value;

    // Boxed so that a missing element can stay null. Its text is converted through IntegerAdapter.
    @XmlElement
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer enterpriseNumber;

    @XmlElement(required = true)
    private int length;

    // The no-argument constructor lets JAXB create instances while unmarshalling.
    public TmplField() {
    }

    // Arguments come as value then length, while the XML order puts enterpriseNumber before
    // length.
    public TmplField(String type, int value, int length, Integer enterpriseNumber) {
        this.type = type;
        this.value = value;
        this.length = length;
        this.enterpriseNumber = enterpriseNumber;

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public Integer getEnterpriseNumber() {
        return enterpriseNumber;
    }

    public void setEnterpriseNumber(Integer enterpriseNumber) {
        this.enterpriseNumber = enterpriseNumber;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

}
