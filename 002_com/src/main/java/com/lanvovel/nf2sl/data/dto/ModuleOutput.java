/*
 * Binds to the XML element "moduleOutput" and carries a converter's output choice. That choice is
 * the template of available fields, the chosen fields in their output order, and the time and user
 * of the last change.
 */
package com.lanvovel.nf2sl.data.dto;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Output fields chosen for a converter, in their order, with who changed the choice and when.
 */
@XmlRootElement(name = "moduleOutput")
public class ModuleOutput {

    /**
     * Public field, read and written directly with no accessor.
     */
    public URI href;

    private String name;
    private OutputTemplateDto outputTemplate;
    /**
     * The list order is the order the fields are written in.
     */
    private List<OutputTemplateField> fields;
    private Date modifiedDate;
    private SimpleUserDto user;

    public ModuleOutput() {
    }

    /**
     * Sets only the fields; name, template, date and user stay null.
     */
    public ModuleOutput(List<OutputTemplateField> fields) {
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OutputTemplateDto getOutputTemplate() {
        return outputTemplate;
    }

    public void setOutputTemplate(OutputTemplateDto outputTemplate) {
        this.outputTemplate = outputTemplate;
    }

    public List<OutputTemplateField> getFields() {
        return fields;
    }

    public void setFields(List<OutputTemplateField> fields) {
        this.fields = fields;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public SimpleUserDto getUser() {
        return user;
    }

    public void setUser(SimpleUserDto user) {
        this.user = user;
    }
}
