/*
 * Adds a converter module's own data to the shared module state inherited from Module: the
 * fingerprint text, the template and the list of converters. Each is a plain getter and setter
 * pair with no checks, so a null is stored and returned as given.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A converter module: the flows of its template are turned into outputs by its converters.
 */
@XmlRootElement(name = "converterModule")
@XmlType(name = "converterModule")
public class ConverterModule extends Module implements IConverterModule {

    private String fingerprint;
    private TemplateDto template;
    /**
     * The setter keeps the caller's list by reference without copying it, so later changes to that
     * list show here.
     */
    private List<ConverterDto> converters;

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public TemplateDto getTemplate() {
        return template;
    }

    public void setTemplate(TemplateDto template) {
        this.template = template;
    }

    public List<ConverterDto> getConverters() {
        return converters;
    }

    public void setConverters(List<ConverterDto> converters) {
        this.converters = converters;
    }
}
