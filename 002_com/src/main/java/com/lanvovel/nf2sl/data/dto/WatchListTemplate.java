/*
 * Wraps a stored TemplateDto for one watch list and pairs it with that list's WLFieldOption
 * entries. The id, fields and fingerprint it exposes as an ITemplate are read from, or written to,
 * the origin template. Only dtoId and the field options belong to this object. Those three derived
 * getters are XmlTransient, so XML binding leaves them out of the output.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Template of one watch list: a stored template (originTemplate) with the watch list's own column
 * names. dtoId identifies this object; id, fields and fingerprint are those of the origin template.
 */
public class WatchListTemplate implements ITemplate {

    private int dtoId;
    private TemplateDto originTemplate;
    private List<WLFieldOption> fieldOptions;

    public WatchListTemplate() {
    }

    /**
     * Leaves fieldOptions null, so readers of getFieldOptions must allow for a missing list.
     */
    public WatchListTemplate(TemplateDto originTemplate) {
        this.originTemplate = originTemplate;
    }

    public WatchListTemplate(TemplateDto originTemplate, List<WLFieldOption> fieldOptions) {
        this.originTemplate = originTemplate;
        this.fieldOptions = fieldOptions;
    }

    public int getDtoId() {
        return dtoId;
    }

    public void setDtoId(int dtoId) {
        this.dtoId = dtoId;
    }

    public TemplateDto getOriginTemplate() {
        return originTemplate;
    }

    public void setOriginTemplate(TemplateDto originTemplate) {
        this.originTemplate = originTemplate;
    }

    public List<WLFieldOption> getFieldOptions() {
        return fieldOptions;
    }

    public void setFieldOptions(List<WLFieldOption> fieldOptions) {
        this.fieldOptions = fieldOptions;
    }

    /**
     * 0 without an origin template.
     */
    @XmlTransient
    public long getId() {
        return originTemplate != null ? originTemplate.getId() : 0;
    }

    @Override
    @XmlTransient
    public List<TemplateField> getFields() {
        // Unlike getId, this getter and both fingerprint accessors need originTemplate to be set.
        // An instance built with the no-argument constructor throws NullPointerException here
        // until setOriginTemplate is called.
        return originTemplate.getFields();
    }

    @Override
    @XmlTransient
    public String getFingerprint() {
        return originTemplate.getFingerprint();
    }

    public void setFingerprint(String fingerprint) {
        // Writes through to the referenced origin template, so every holder of that same
        // TemplateDto sees the new fingerprint.
        originTemplate.setFingerprint(fingerprint);
    }
}
