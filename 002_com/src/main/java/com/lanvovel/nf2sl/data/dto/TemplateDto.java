/*
 * Flow template carrying an id, name, fingerprint, editable flag and ordered field list. Jackson
 * picks the subclass from the JSON "type" property: NFV9 yields NFTemplateDto and IPFIX yields
 * IpfixTemplateDto. A missing or unlisted type falls back to a plain TemplateDto.
 */
package com.lanvovel.nf2sl.data.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Flow template. Subclasses tell NetFlow v9 from IPFIX; a plain instance carries a template
 * received from a client.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = TemplateDto.class)
@JsonSubTypes({@JsonSubTypes.Type(value = NFTemplateDto.class, name = "NFV9"),
        @JsonSubTypes.Type(value = IpfixTemplateDto.class, name = "IPFIX")})
public class TemplateDto implements ITemplate {

    private long id;
    private String name;
    private String fingerprint;
    private boolean editable;
    // Order is the template's field order; null until set.
    private List<TemplateField> fields;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public List<TemplateField> getFields() {
        return fields;
    }

    public void setFields(List<TemplateField> fields) {
        this.fields = fields;
    }

    // The editable flag is left out of the text. A NetFlow v9 template with id 3 and name web
    // prints as "NFTemplateDto [id=3, name=web, ...]", with the fields shown through
    // TemplateField.toString.
    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", fingerprint=" + fingerprint
                + ", fields=" + fields + "]";
    }
}
