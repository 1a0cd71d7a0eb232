/*
 * Binds one field element of a fields definition XML document with JAXB. JAXB reads and writes the
 * private fields directly, in the propOrder sequence. code and description pass through
 * StringAdapter, and repeated enterpriseNumber elements collect into one list. The accessors give
 * plain, unchecked access.
 */
package com.lanvovel.nf2sl.service.io;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One field definition of a fields definition file. A field defined for several IPFIX enterprises
 * lists each enterprise number; a NetFlow v9 field lists none.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"id", "code", "typeCode", "length", "variableLength", "editable", "description", "enterpriseNumbers"})
@XmlRootElement(name = "field")
public class FieldElement {

    // Marked required for schema generation; without schema validation, a document lacking it
    // leaves the primitive at 0.
    @XmlElement(required = true)
    private int id;

    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringAdapter.class)
    private String code;

    // Bound to the XML element named type, not typeCode.
    @XmlElement(name = "type", required = true)
    private String typeCode;

    @XmlElement(required = true)
    private int length;

    // Optional; when the element is absent the field stays false.
    @XmlElement
    private boolean variableLength;

    // Optional like variableLength, so an absent element means false.
    @XmlElement
    private boolean editable;

    @XmlElement
    @XmlJavaTypeAdapter(StringAdapter.class)
    private String description;

    // Each number is its own enterpriseNumber element; with none present, the list may stay null
    // rather than empty.
    @XmlElement(name = "enterpriseNumber")
    private List<Integer> enterpriseNumbers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isVariableLength() {
        return variableLength;
    }

    public void setVariableLength(boolean variableLength) {
        this.variableLength = variableLength;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Integer> getEnterpriseNumbers() {
        return enterpriseNumbers;
    }

    public void setEnterpriseNumbers(List<Integer> enterpriseNumbers) {
        this.enterpriseNumbers = enterpriseNumbers;
    }
}
