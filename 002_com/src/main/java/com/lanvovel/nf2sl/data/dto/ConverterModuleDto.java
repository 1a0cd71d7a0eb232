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

    /**
     * A module as its library describes it: the converters it holds, the first one giving the module's id, name,
     * version, fingerprint and template.
     */
    public ConverterModuleDto(List<ConverterDto> converters) {
        this.converters = converters;
        ConverterDto first = converters.get(0);
        setModuleId(first.getId());
        setName(first.getName());
        setVersion(first.getVersion());
        this.fingerprint = first.getFingerprint();
        this.template = first.getTemplate();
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
