package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.ITemplateAware;
import com.lanvovel.nf2sl.service.entity.IVersionAware;

/**
 * Converter of a converter module. A converter with an output template writes the fields chosen
 * in the data set of its output watch list, whose id is the converter's dfsId; the output shows
 * that choice and is not stored.
 */
public class ConverterDto implements ITemplateAware, IVersionAware {

    private int id;
    private int dfsId;
    private String name;
    private String fingerprint;
    private String version;
    private TemplateDto template;
    private OutputTemplateDto outputTemplate;
    private ModuleOutput output;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDfsId() {
        return dfsId;
    }

    public void setDfsId(int dfsId) {
        this.dfsId = dfsId;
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

    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public TemplateDto getTemplate() {
        return template;
    }

    @Override
    public void setTemplate(TemplateDto template) {
        this.template = template;
    }

    public OutputTemplateDto getOutputTemplate() {
        return outputTemplate;
    }

    public void setOutputTemplate(OutputTemplateDto outputTemplate) {
        this.outputTemplate = outputTemplate;
    }

    public boolean hasOutputTemplate() {
        return outputTemplate != null && outputTemplate.getFields() != null && !outputTemplate.getFields().isEmpty();
    }

    public ModuleOutput getOutput() {
        return output;
    }

    public void setOutput(ModuleOutput output) {
        this.output = output;
    }
}
