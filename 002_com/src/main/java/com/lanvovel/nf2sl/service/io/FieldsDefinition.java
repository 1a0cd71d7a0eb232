/*
 * Root JAXB type for a fieldsDefinition document; each repeated field element lands in one list,
 * and the list-taking constructor lets writers wrap an existing list for marshalling.
 */
package com.lanvovel.nf2sl.service.io;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "fieldsDefinition")
public class FieldsDefinition {

    @XmlElement(name = "field")
    private List<FieldElement> fields;

    public FieldsDefinition() {
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through here.
     */
    public FieldsDefinition(List<FieldElement> fields) {
        this.fields = fields;
    }

    public List<FieldElement> getFields() {
        return fields;
    }

    public void setFields(List<FieldElement> fields) {
        this.fields = fields;
    }
}
