/*
 * Carries one data set to and from the REST layer as a plain bean, filled and read through its
 * setters and getters with no checks or derived values, so whoever builds it decides which parts
 * are present. The records sit in a ListElement, so they can travel inline or as a bare link with
 * a total. The modules and services are service-layer objects nested as they are.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.SimpleUserDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.Service;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A data set with its template, its records collection and the modules and services that use it.
 */
@XmlRootElement
public class DataSetElement {

    /**
     * Primitive, so an element built without setId reports 0 rather than null.
     */
    private long id;
    private String name;
    private TemplateDto template;
    private List<WLFieldOption> fieldOptions;
    /**
     * May hold only a link and total with null items, as ListElement allows, so readers must check
     * getItems for null before iterating.
     */
    private ListElement<DataRecordDto> dataRecords;
    private List<PolicyModule> ruleModules;
    private List<ConverterModule> converterModules;
    private List<Service> services;
    private boolean editable;
    /**
     * Nothing here ties this count to the template or the records; it is whatever the builder set,
     * and 0 if unset.
     */
    private int slotCount;
    private Date modifiedDate;
    private SimpleUserDto user;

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

    public TemplateDto getTemplate() {
        return template;
    }

    public void setTemplate(TemplateDto template) {
        this.template = template;
    }

    public List<WLFieldOption> getFieldOptions() {
        return fieldOptions;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show up
     * here.
     */
    public void setFieldOptions(List<WLFieldOption> fieldOptions) {
        this.fieldOptions = fieldOptions;
    }

    public ListElement<DataRecordDto> getDataRecords() {
        return dataRecords;
    }

    public void setDataRecords(ListElement<DataRecordDto> dataRecords) {
        this.dataRecords = dataRecords;
    }

    public List<PolicyModule> getRuleModules() {
        return ruleModules;
    }

    public void setRuleModules(List<PolicyModule> ruleModules) {
        this.ruleModules = ruleModules;
    }

    public List<ConverterModule> getConverterModules() {
        return converterModules;
    }

    public void setConverterModules(List<ConverterModule> converterModules) {
        this.converterModules = converterModules;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }

    /**
     * Returns the stored Date itself, which is mutable, so a caller that changes it changes this
     * element too.
     */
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
