package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.IConverterModule;
import com.lanvovel.nf2sl.service.entity.ITemplateAware;

import java.util.List;

/**
 * Converter module with its input template and the converters it holds.
 */
public class ConverterModuleDto extends ModuleDto implements IConverterModule, ITemplateAware {

    private String fingerprint;
    private TemplateDto template;
    private List<ConverterDto> converters;

    public ConverterModuleDto() {
    }

    public ConverterModuleDto(List<ConverterDto> converters) {
        this.converters = converters;
    }

    @Override
    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public TemplateDto getTemplate() {
        return template;
    }

    @Override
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
